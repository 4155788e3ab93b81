/*
 * Reports debugging by a substring match on the JVM input arguments, so "-agentlib:jdwp=..." or
 * any other argument containing jdwp counts.
 */
package com.dorbelia.dove.util;

import java.lang.management.ManagementFactory;

/**
 * JVM 工具
 */
public class JVMUtil {

    /**
     * JVM 是否带调试代理(jdwp)运行
     */
    public static boolean isDebug() {
        for (String arg : ManagementFactory.getRuntimeMXBean().getInputArguments()) {
            if (arg.contains("jdwp")) {
                return true;
            }
        }
        return false;
    }
}
