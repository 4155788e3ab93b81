/*
 * Type annotation retained at runtime so its cron and description can be read by reflection; both
 * default to the empty string.
 */
package com.dorbelia.dove.schedule.simple;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 定时任务配置，标注在 SimpleScheduleTask 子类上
 */
@Target({ElementType.TYPE})
@Retention(RetentionPolicy.RUNTIME)
public @interface SimpleScheduled {

    String cron() default "";

    String description() default "";
}
