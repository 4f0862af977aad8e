package com.dalrimex.j2ee.agent.jvm;

import java.lang.management.ManagementFactory;
import java.lang.management.ThreadInfo;
import java.util.ArrayList;

/**
 * Static thread helpers; each call takes a fresh thread dump.
 */
public class ThreadInfoUtil extends ThreadStats {
	
	private final static ThreadInfoUtil INSTANCE = new ThreadInfoUtil();
	
	/**
	 * gets thread info statistics
	 * 
	 * @return ThreadInfoUtil instance
	 */
	public static ThreadInfoUtil getInstance2(){
		if(INSTANCE == null){
			return new ThreadInfoUtil();
		}
		return INSTANCE;
	}
	
	
	/**
	 * return a lists of all threads
	 * 
	 * @return ThreadInfo[]
	 */
	public static ThreadInfo[] getAllThreadInfos() {
		// Asking for locked monitors and synchronizers can throw UnsupportedOperationException on
		// a VM that does not support them.
		return ManagementFactory.getThreadMXBean().dumpAllThreads(true, true);
	}
	
	/**
	 * return thread info of the specified thread
	 * 
	 * @param threadId long
	 * @return ThreadInfo
	 */
	public static ThreadInfo getThreadInfo2(long threadId) {
		// Returns null when no live thread has the id; every call dumps all threads to find one.
		ThreadInfo result = null;
		ThreadInfo[] allThreads = getAllThreadInfos();
		for(ThreadInfo ti : allThreads){
			if(ti.getThreadId() == threadId){
				result = ti;
				break;
			}
		}
		return result;
	}
	
	
	/**
	 * return ids of deadlocked threads
	 * 
	 * @return locked threads
	 */
	public static long[] findDeadlockedThreads2() {
		// Null when no thread is deadlocked or the check throws.
		long[] dThreadIds = null;
		try{
			// Full detection also covers ownable synchronizers; otherwise only monitor deadlocks
			// are found.
			if(ManagementFactory.getThreadMXBean().isSynchronizerUsageSupported())
			{
				dThreadIds = ManagementFactory.getThreadMXBean().findDeadlockedThreads();
			}else{
				dThreadIds = ManagementFactory.getThreadMXBean().findMonitorDeadlockedThreads();
			}
		}catch(Exception e) {
			return dThreadIds;
		}
		return dThreadIds;
	}
	
	/**
	 * return ids of blocked or waiting threads whose lock has an owner, or null if none
	 * 
	 * @return ArrayList
	 */
	public static ArrayList getLockContendedThreadIds() {
		ArrayList<Long> lockThreadIds = new ArrayList<Long>();
		ThreadInfo[] allThreads = getAllThreadInfos();
		for(ThreadInfo ti : allThreads){
			// TIMED_WAITING threads are not counted even when their lock has an owner.
			if(ti.getLockOwnerName() != null && 
					((ti.getThreadState() == Thread.State.BLOCKED) || (ti.getThreadState() == Thread.State.WAITING))){
				lockThreadIds.add(new Long(ti.getThreadId()));
			}
		}
		if(lockThreadIds.size() > 0){
			return lockThreadIds;
		}
		// Returns null rather than an empty list, so callers must check, as countBlockedThreads
		// does.
		return null;
	}	
	
	/**
	 * count the number of lock contended threads
	 * 
	 * @return number int
	 */
	public static int countBlockedThreads() {
		ArrayList ids = getLockContendedThreadIds();
		if(ids != null){
			return ids.size();
		}
		return 0;
	}

	
	/**
	 * check for synchronization support from platforms
	 * 
	 * @return hasSync boolean
	 */
	public static boolean hasSynchronizerSupport() {
		return ManagementFactory.getThreadMXBean().isSynchronizerUsageSupported();
	}
}
