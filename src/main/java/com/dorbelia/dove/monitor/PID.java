/*
 * Reads the current JVM process id from the runtime MXBean name.
 */
package com.dorbelia.dove.monitor;

import java.lang.management.ManagementFactory;
import java.lang.management.RuntimeMXBean;

/**
 * 该工具类用于正确的获取程序进程的PID
 */
public final class PID {

	/**
	 * 使用java的管理bean MXBeans取得PID
	 */
	public static String getPID() {
		final RuntimeMXBean rtb = ManagementFactory.getRuntimeMXBean();
		// Keeps the text before the first '@'; a name without '@' is returned whole.
		return rtb.getName().split("@")[0];
	}
}
