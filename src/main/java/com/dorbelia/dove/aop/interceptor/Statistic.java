/*
 * Marker annotation kept at runtime for methods, types and packages. OperationLogBuilder.save
 * carries it.
 */
package com.dorbelia.dove.aop.interceptor;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target({ElementType.METHOD,ElementType.TYPE,ElementType.PACKAGE})
@Retention(RetentionPolicy.RUNTIME)
public @interface Statistic {
}
