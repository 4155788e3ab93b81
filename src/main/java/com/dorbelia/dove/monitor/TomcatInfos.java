/*
 * Lists the thread pools registered in the platform MBeanServer under any domain with
 * type=ThreadPool. It reads each pool's maximum, current and busy thread counts once, when the
 * list is built. The attribute values are kept as the raw Objects the MBeans return and are only
 * printed by toString.
 */
package com.dorbelia.dove.monitor;

import java.lang.management.ManagementFactory;
import java.util.ArrayList;
import java.util.List;

import javax.management.MBeanServer;
import javax.management.ObjectName;

/**
 * Tomcat 连接器线程池信息，取自平台 MBeanServer 的 ThreadPool MBean
 */
public final class TomcatInfos {

	private final String name;
	private final Object maxThreads;
	private final Object currentThreadCount;
	private final Object currentThreadsBusy;

	/**
	 * Attributes are read eagerly, so a missing attribute fails here rather than later in
	 * toString.
	 */
	private TomcatInfos(MBeanServer server, ObjectName threadPool) throws Exception {
		this.name = threadPool.getKeyProperty("name");
		this.maxThreads = server.getAttribute(threadPool, "maxThreads");
		this.currentThreadCount = server.getAttribute(threadPool, "currentThreadCount");
		this.currentThreadsBusy = server.getAttribute(threadPool, "currentThreadsBusy");
	}

	public static List<TomcatInfos> buildTomcatInformationsList() {
		List<TomcatInfos> list = new ArrayList<TomcatInfos>();
		MBeanServer server = ManagementFactory.getPlatformMBeanServer();
		try {
			// If no MBean matches, the list is empty; a failure on any one pool aborts the whole
			// list with IllegalStateException.
			for (ObjectName threadPool : server.queryNames(new ObjectName("*:type=ThreadPool,*"), null)) {
				list.add(new TomcatInfos(server, threadPool));
			}
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
		return list;
	}

	/** 线程池名，如 "http-bio-8080"（含引号） */
	public String getName() {
		return name;
	}

	@Override
	public String toString() {
		return "TomcatInfos[name=" + name + ", maxThreads=" + maxThreads + ", currentThreadCount="
				+ currentThreadCount + ", currentThreadsBusy=" + currentThreadsBusy + "]";
	}
}
