package com.dorbelia.dove.util;

import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationContext;
import org.springframework.web.context.WebApplicationContext;

/**
 * 全局常量：Spring 上下文与日志上下文
 */
public class Const {

    /** 根上下文 */
    public static ApplicationContext Application_context;

    /** MVC 上下文 */
    public static WebApplicationContext Web_Application_context;

    /** logback 的 LoggerContext */
    public static Object LoggerContext = LoggerFactory.getILoggerFactory();
}
