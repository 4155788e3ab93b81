/*
 * Binds an SLF4J logger to a class once; every builder it hands out writes through that same
 * logger.
 */
package com.dorbelia.dove.common.log;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 日志入口：每次 getBuilder() 得到一个新的 LogBuilder，tag 只属于这一个 builder
 */
public class LogHelper {

    private final Logger logger;

    /**
     * Private, so instances come only from getLogger.
     */
    private LogHelper(Logger logger) {
        this.logger = logger;
    }

    public static LogHelper getLogger(Class<?> clazz) {
        return new LogHelper(LoggerFactory.getLogger(clazz));
    }

    public LogBuilder getBuilder() {
        return new LogBuilder(logger);
    }
}
