/*
 * Immutable pair of a property and a direction; toString gives the text of one order-by item, e.g.
 * property "age" with DESC gives "age DESC".
 */
package com.dorbelia.dove.dao;

/**
 * 排序条件，toString() 即 order by 中的一项
 */
public class Order {

    public enum Direction {
        ASC, DESC
    }

    private final String property;
    private final Direction direction;

    public Order(String property, Direction direction) {
        this.property = property;
        this.direction = direction;
    }

    public String getProperty() {
        return property;
    }

    public Direction getDirection() {
        return direction;
    }

    @Override
    public String toString() {
        return property + " " + direction.name();
    }
}
