/*
 * A HashMap of query parameters plus an ordered list of sort conditions. The sort conditions are
 * kept outside the map entries, so they take no part in equals, hashCode or iteration.
 */
package com.dorbelia.dove.util;

import com.dorbelia.dove.dao.Order;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 查询参数，附带排序条件
 */
public class ParamMap extends HashMap<String, Object> {

    private static final long serialVersionUID = 1L;

    private final List<Order> orders = new ArrayList<Order>();

    public ParamMap() {
    }

    /**
     * 以实体的字段值作为参数
     */
    public ParamMap(Object entity) {
        for (Class<?> c = entity.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                // The walk goes from the subclass upward and skips any name already present, so a
                // subclass field hides a superclass field of the same name; null field values are
                // still stored.
                if (Modifier.isStatic(field.getModifiers()) || containsKey(field.getName())) {
                    continue;
                }
                field.setAccessible(true);
                try {
                    put(field.getName(), field.get(entity));
                } catch (IllegalAccessException e) {
                    throw new RuntimeException(e);
                }
            }
        }
    }

    public List<Order> getOrders() {
        return orders;
    }

    public void addOrder(String property, String direction) {
        // The direction is case-insensitive, so "desc" gives DESC; any other word makes valueOf
        // throw IllegalArgumentException.
        orders.add(new Order(property, Order.Direction.valueOf(direction.toUpperCase())));
    }
}
