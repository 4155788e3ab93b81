/*
 * Marks methods whose results DoveCacheInteceptor caches. Runtime retention lets the interceptor
 * read it by reflection. cacheTime defaults to 60 * 60, which is 3600.
 */
package com.dorbelia.dove.cache.aop;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target({ElementType.METHOD})
@Retention(RetentionPolicy.RUNTIME)
public @interface DoveCache {
    //缓存ID，在整个系统内应该唯一
    String id();

    //动态的ID,基于service方法中某个参数的名称
    String idFromParamName() default "";

    //用于控制缓存过期的事件
    String expireOn() default "";

    //缓存有效期
    int cacheTime() default 60 * 60;
}
