/*
 * Field annotation kept at runtime, so reflection can read its dbTrigger flag, which defaults to
 * false.
 */
package com.dorbelia.dove.aop;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target({ElementType.FIELD})
@Retention(RetentionPolicy.RUNTIME)
public @interface AutoIncrease {
	boolean dbTrigger() default false;
}
