/*
 * Gives static access to thread dumps and lock checks from the platform ThreadMXBean, plus one
 * shared instance. The lookup and lock methods each take a fresh full dump with monitor and
 * synchronizer details, so each result reflects one moment and every call is costly.
 */
package com.dalrimex.j2ee.agent.jmx;

import java.lang.management.ManagementFactory;
import java.lang.management.ThreadInfo;
import java.util.ArrayList;

public class ThreadJMX6 extends ThreadJMX {

	private static final ThreadJMX6 threadJmx = new ThreadJMX6();
	
	public static ThreadJMX6 getIntance() {
		if(threadJmx == null) {
			return new ThreadJMX6();
		}
		return threadJmx;
	}
	
	/**
	 * dumpAllThreads(true,true) throws UnsupportedOperationException where the VM cannot report
	 * locked monitors or synchronizers.
	 */
	public static ThreadInfo[] getAllThreadInfo() {
		return ManagementFactory.getThreadMXBean().dumpAllThreads(true,true);
	}
	
	public static ThreadInfo getThreadInfo(long id) {
		ThreadInfo[] thArray = getAllThreadInfo();
		for(ThreadInfo thinfo : thArray) {
			if(thinfo.getThreadId() == id)
				return thinfo;
		}
		return null;
	}
	
	/**
	 * Uses the synchronizer-aware search when the VM supports it, else the monitor-only search;
	 * null means either no deadlock or a failed call.
	 */
	public static long[] findDeadLock() {
		try {
			boolean syncOwner = ManagementFactory.getThreadMXBean().isSynchronizerUsageSupported();
			if(syncOwner) {
				return ManagementFactory.getThreadMXBean().findDeadlockedThreads();
			}
			return ManagementFactory.getThreadMXBean().findMonitorDeadlockedThreads();
		} catch(Exception e) {
			return null;
		}
	}
	
	public static ArrayList<Long> findSyncLock() {
		ArrayList<Long> result = new ArrayList<Long>();
		ThreadInfo[] thinfo = getAllThreadInfo();
		for(ThreadInfo th : thinfo) {
			// A thread counts when some thread owns the lock it is blocked or waiting on; an empty
			// result is returned as null.
			if(th.getLockOwnerName() != null 
					&& (th.getThreadState() == Thread.State.BLOCKED
						|| th.getThreadState() == Thread.State.WAITING)) {
				result.add(new Long(th.getThreadId()));
			}
		}
		if(result.size() >0)
			return result;
		
		return null;
	}
	
	public static int getSyncLockCnt() {
		ArrayList<Long> result = findSyncLock();
		if(result != null) {
			return result.size();
		} 
		return 0;
	}
	
	public static boolean isSyncSupportd() {
		return ManagementFactory.getThreadMXBean().isSynchronizerUsageSupported();
	}
}
