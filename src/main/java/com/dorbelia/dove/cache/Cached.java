/*
 * Marks a method whose result the caching proxy stores. With toJVM set, the in-process map is used
 * and cacheTime has no effect.
 */
package com.dorbelia.dove.cache;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ ElementType.METHOD})
public @interface Cached {
    // objType 为空时，默认 类名(去掉com.dorbelia.前缀)：方法名

    public String objType() default "";

    public boolean toJVM() default false;

    public int cacheTime() default 3600;
}
