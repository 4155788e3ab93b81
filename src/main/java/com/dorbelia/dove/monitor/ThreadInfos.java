/*
 * Snapshots the JVM's live threads as a list of wrappers, one for each thread in
 * Thread.getAllStackTraces at the time of the call.
 */
package com.dorbelia.dove.monitor;

import java.util.ArrayList;
import java.util.List;

/**
 * JVM 线程信息
 */
public final class ThreadInfos {

	private final Thread thread;

	private ThreadInfos(Thread thread) {
		this.thread = thread;
	}

	public static List<ThreadInfos> buildThreadInformationsList() {
		List<ThreadInfos> list = new ArrayList<ThreadInfos>();
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			list.add(new ThreadInfos(thread));
		}
		return list;
	}

	@Override
	public String toString() {
		// Reads name, state, daemon flag and priority when toString is called, not when the list
		// was built, so the thread may have changed or ended since.
		return "ThreadInfos[name=" + thread.getName() + ", id=" + thread.getId() + ", state=" + thread.getState()
				+ ", daemon=" + thread.isDaemon() + ", priority=" + thread.getPriority() + "]";
	}
}
