/*
 * Describes one cache entry to preload at startup: the business type and key that name it, the
 * entity class and query parameter used to load it, its timeout, and a list of orders.
 * EntityCacheBooter reads these fields, and when param is null it builds an entity instance to use
 * instead.
 */
package com.dorbelia.dove.cache;

import com.dorbelia.dove.dao.Order;

import java.util.ArrayList;
import java.util.List;

public class CacheItem {
    private String key;
    private String bizType;
    private Class<?> entityClazz;
    private int timeoutSeconds;
    /**
     * Starts as an empty list for each item and has no setter, so callers add orders to the list
     * that the getter returns.
     */
    private List<Order> orders = new ArrayList<>();
    private Object param;
    
    public Object getParam() {
        return param;
    }

    public void setParam(Object param) {
        this.param = param;
    }

    public int getTimeoutSeconds() {
        return timeoutSeconds;
    }

    public void setTimeoutSeconds(int timeoutSeconds) {
        this.timeoutSeconds = timeoutSeconds;
    }

    public CacheItem(){
    }
       
    public CacheItem(String bizType,String key,Class<?> entityClazz, int timeoutSeconds){
        this.key = key;
        this.bizType = bizType;
        this.entityClazz = entityClazz;
        this.timeoutSeconds = timeoutSeconds;
    }
    
    public String getKey() {
        return key;
    }
    
    public void setKey(String key) {
        this.key = key;
    }

    public String getBizType() {
        return bizType;
    }

    public void setBizType(String bizType) {
        this.bizType = bizType;
    }

    public Class<?> getEntityClazz() {
        return entityClazz;
    }

    public void setEntityClazz(Class<?> entityClazz) {
        this.entityClazz = entityClazz;
    }

    public List<Order> getOrders() {
        return orders;
    }
  
}
