/*
 * Static helpers over the platform ThreadMXBean: each lookup takes a fresh full thread dump and
 * filters it, and deadlock detection uses the fuller check when the JVM supports it.
 */
package com.dalrimex.j2ee.agent.memory;

import com.dalrimex.j2ee.agent.jmx.ThreadJMX;

import java.lang.management.ManagementFactory;
import java.lang.management.ThreadInfo;
import java.lang.management.ThreadMXBean;
import java.util.ArrayList;

public class ThreadMonitor extends ThreadJMX {

	private static final ThreadMonitor instance = new ThreadMonitor();

	public static ThreadMonitor getInstance() {
		if (instance == null) {
			return new ThreadMonitor();
		} else {
			return instance;
		}
	}

	public static ThreadInfo[] dumpAllThreads2() {
		ThreadMXBean mxbean = java.lang.management.ManagementFactory.getThreadMXBean();
		// With both flags true the dump also collects locked monitors and ownable synchronizers
		// for every thread, so each call is a full and costly dump.
		return mxbean.dumpAllThreads(true, true);
	}

	/**
	 * Scans a fresh dump in order and returns null when no live thread has that id.
	 */
	public static ThreadInfo findThreadInfo(long threadId) {
		ThreadInfo[] info = dumpAllThreads2();
		for (ThreadInfo t : info) {

			if (t.getThreadId() == threadId) {
				return t;
			}
		}
		return null;
	}

	/**
	 * 잠금 소유자가 있는 BLOCKED, WAITING 상태의 쓰레드 Id 목록, 없으면 null
	 * 
	 * @return 쓰레드 Id 목록 또는 null
	 */
	public static ArrayList getBlockedThreadIds() {
		ArrayList blockedThread = new ArrayList();

		ThreadInfo[] info = dumpAllThreads2();
		for (ThreadInfo t : info) {

			// Only threads whose lock has a known owner are counted; TIMED_WAITING threads are
			// left out even when an owner exists.
			if (t.getLockOwnerName() != null) {
				if (t.getThreadState() == Thread.State.BLOCKED
						|| t.getThreadState() == Thread.State.WAITING) {
					blockedThread.add(new Long(t.getThreadId()));
				}
			}
		}

		// Returns null rather than an empty list, so callers must check for null;
		// countBlockedThreads turns that null into 0.
		if (blockedThread.size() > 0) {
			return blockedThread;
		} else {
			return null;
		}

	}

	/** getBlockedThreadIds 에 해당하는 쓰레드의 수 */
	public static int countBlockedThreads() {
		ArrayList t = getBlockedThreadIds();
		if (t != null) {
			return t.size();
		} else {
			return 0;
		}

	}

	public static long[] findDeadlockedThreads2() {

		try {
			// findDeadlockedThreads also covers ownable synchronizers and is used when supported;
			// otherwise only monitor deadlocks are found. A null result means either no deadlock
			// or a failed call.
			if (java.lang.management.ManagementFactory.getThreadMXBean().isSynchronizerUsageSupported()) {
				return java.lang.management.ManagementFactory.getThreadMXBean().findDeadlockedThreads();
			} else {
				return java.lang.management.ManagementFactory.getThreadMXBean().findMonitorDeadlockedThreads();
			}
		} catch (Exception ex) {
			return null;
		}

	}

	public static boolean isSynchronizerUsageSupported2() {
		return java.lang.management.ManagementFactory.getThreadMXBean().isSynchronizerUsageSupported();
	}

}
