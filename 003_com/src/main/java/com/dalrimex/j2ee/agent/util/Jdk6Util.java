/*
 * Builds plain-text thread dumps from the ThreadInfo snapshots that ThreadJMX6 returns, and ends
 * each dump with heap usage from MemoryJMX. The daemon flag and priority come from the live Thread
 * objects found through Thread.getAllStackTraces. dumpThread prints every thread once, then
 * repeats the deadlocked threads, the other threads blocked on a lock another thread owns, and the
 * threads holding ownable synchronizers, each in its own section. The four-argument
 * printThreadHeader fills the map of blocked threads during the first pass, so that pass must run
 * before those sections are printed. dumpCurrentThread does the same for one thread, with a memory
 * summary.
 */
package com.dalrimex.j2ee.agent.util;

import com.dalrimex.j2ee.agent.config.Config;
import com.dalrimex.j2ee.agent.jmx.MemoryJMX;
import com.dalrimex.j2ee.agent.jmx.ThreadJMX6;
import com.dalrimex.j2ee.agent.log.Logger;

import java.io.PrintStream;
import java.lang.management.LockInfo;
import java.lang.management.MonitorInfo;
import java.lang.management.ThreadInfo;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/** 
 * This class represents  Utility Method for Sun Java SE 6
 *
 **/
public class Jdk6Util {
	/**
	 * Dump All Threads
	 * 
	 * @param threadDumpPs
	 */
	public static void dumpThread(PrintStream threadDumpPs) {
		// The whole dump is built in memory and written to the stream in a single print at the
		// end.
		StringBuffer dump = new StringBuffer();
		// Ids of threads that held at least one ownable synchronizer during the first pass; the
		// last section prints them again.
		ArrayList<Long> syncThAl = new ArrayList<Long> ();
		// Thread objects keyed by id, used only for the daemon flag and priority; a thread missing
		// from this snapshot gets the short header without them.
		Map<Long, Thread> threadMap = getThread();
		// Filled by the four-argument printThreadHeader with every thread whose ThreadInfo names a
		// lock owner, keyed by that thread's own id.
		Map<Long, ThreadInfo> lockThMap = new HashMap<Long, ThreadInfo> ();
		ThreadInfo[] infos = ThreadJMX6.getAllThreadInfo();
		for (ThreadInfo th : infos) {
			// A new Long is built for the lookup; HashMap compares keys with equals, so value
			// equality with the stored key is enough.
			Thread ownerTh = threadMap.get(new Long(th.getThreadId()));
			printThreadHeader(ownerTh, lockThMap, th, dump);
			printStackTrace(th, dump);
			LockInfo[] syncs = th.getLockedSynchronizers();
			printLockInfo(syncs, dump);
			if (syncs.length > 0) {
				syncThAl.add(new Long(th.getThreadId()));
			}

		}
		// Both a null and an empty result skip the deadlock section; the count line is written
		// only for a non-empty array.
		long[] thId = ThreadJMX6.findDeadLock();
		if (thId != null) {
			if (thId.length > 0)
				dump.append("\n")
					.append(">>>> Found Java-level Dead Lock : "+ thId.length)
						.append("\n ");
			for (long id : thId) {
				Thread ownerTh = threadMap.get(new Long(id));
				ThreadInfo th = ThreadJMX6.getThreadInfo(id);
				// The three-argument header is used here so the deadlocked threads are not added
				// to lockThMap again.
				printThreadHeader(ownerTh, th, dump);
				printStackTrace(th, dump);
				LockInfo[] syncs = th.getLockedSynchronizers();
				printLockInfo(syncs, dump);
				// If threads 12 and 15 are deadlocked and thread 20 waits on a lock owned by 12,
				// and all three name a lock owner, the map holds 12, 15 and 20 after the first
				// pass and only 20 after this loop, so the next section leaves out the deadlocked
				// threads.
				lockThMap.remove(new Long(id));
			}
		}
		if (lockThMap.size() > 0)
			dump.append("\n")
				.append(">>>> Found Java-level on Lock Owner by : "+ lockThMap.size())
					.append("\n ");
		Iterator<Long> keys = lockThMap.keySet().iterator();
		while (keys.hasNext()) {
			Long key = keys.next();
			ThreadInfo th = lockThMap.get(key);
			Thread ownerTh = threadMap.get(new Long(th.getThreadId()));
			printThreadHeader(ownerTh, th, dump);
			printStackTrace(th, dump);
			LockInfo[] syncs = th.getLockedSynchronizers();
			printLockInfo(syncs, dump);
		}
		if (syncThAl.size() > 0)
			dump.append("\n")
				.append(">>>> Found Java-level Lock  Synchronize : "+  syncThAl.size())
					.append("\n ");
		for (Long id : syncThAl) {
			Thread ownerTh = threadMap.get(id);
			// The ThreadInfo is fetched again here, and a thread that has ended since the first
			// pass yields null and is skipped.
			ThreadInfo th = ThreadJMX6.getThreadInfo(id);
			if (th == null)
				continue;
			printThreadHeader(ownerTh, th, dump);
			printStackTrace(th, dump);
			LockInfo[] syncs = th.getLockedSynchronizers();
			printLockInfo(syncs, dump);
		}

		// false selects the full memory report rather than the summary used for a single thread.
		printHeapInfo(dump, false);
		threadDumpPs.print(dump.toString());
	}

	/**
	 * Dump Service(Current) Thread 
	 * 
	 * @param thread
	 * @return
	 */
	public static StringBuffer dumpCurrentThread(Thread thread) {
		// A null thread gives a null result, not an empty buffer.
		if (thread == null)
			return null;
		StringBuffer dump = new StringBuffer();
		try {
			Map<Long, Thread> threadMap = getThread();
			Thread ownerTh = threadMap.get(new Long(thread.getId()));
			ThreadInfo thInfo = ThreadJMX6.getThreadInfo(thread.getId());
			// When no ThreadInfo is returned, the output comes from ThreadDumps instead.
			if (thInfo != null) {
				printThreadHeader(ownerTh, thInfo, dump);
				printStackTrace(thInfo, dump);
				LockInfo[] syncs = thInfo.getLockedSynchronizers();
				printLockInfo(syncs, dump);
				printHeapInfo(dump, true);
				return dump;
			}
			else 
				return ThreadDumps.getThreadStackTrace(thread);
		} catch (Exception e) {
			Logger.error("getThreadStackTrace error : " + e.getMessage());
		}
		return null;
	}

	/** Get All Threads */
	private static Map<Long, Thread> getThread() {
		Map<Long, Thread> result = new HashMap<Long, Thread>();
		try {
			// One snapshot of the live threads, turned into an id-to-Thread map; if it throws, the
			// empty or partly filled map is returned.
			Map<Thread, StackTraceElement[]> allobj = Thread
					.getAllStackTraces();
			Set<Thread> key = allobj.keySet();
			Iterator<Thread> iter = key.iterator();
			while (iter.hasNext()) {
				Thread obj = iter.next();
				result.put(new Long(obj.getId()), obj);
			}
			return result;
		} catch (Exception e) {
		}
		return result;
	}

	/** Print StackTrace */
	private static void printStackTrace(ThreadInfo ti,
			StringBuffer dump) {
		StackTraceElement[] stacktrace = ti.getStackTrace();
		// Each locked monitor is printed under the frame whose index equals its locked stack
		// depth. A monitor at depth 0 follows the top frame, and a negative depth matches no
		// frame, so that monitor is not printed.
		MonitorInfo[] monitors = ti.getLockedMonitors();
		for (int i = 0; i < stacktrace.length; i++) {
			StackTraceElement ste = stacktrace[i];
			dump.append("\t").append("at " + ste.toString()).append('\n');
			for (int j = 0; j < monitors.length; j++) {
				MonitorInfo mi = monitors[j];
				if (mi.getLockedStackDepth() == i) {
					dump.append("\t").append("  - locked " + mi).append('\n');
				}
			}
		}
		dump.append("");

	}

	/** Print Thread Header */
	private static void printThreadHeader(Thread th, ThreadInfo ti,
			StringBuffer dump) {
		// With a Thread the header reads like "worker" daemon prio=5 Thread id=7 WAITING; a
		// non-daemon thread leaves two spaces before prio. Without a Thread, daemon and prio are
		// left out.
		StringBuilder sb = new StringBuilder();
		String defaultHeader = "";
		if (th != null) {
			defaultHeader = new StringBuilder()
					.append("\"")
					.append(ti.getThreadName())
					.append("\"")
					.append(" ")
					.append(th.isDaemon() ? "daemon" : "")
					.append(" prio=")
					.append(th.getPriority())
					.append(" Thread id=")
					.append(ti.getThreadId())
					.append(" ")
					.append(ti.getThreadState())
					.toString();
		} else {
			defaultHeader = new StringBuilder()
				.append("\"")
				.append(ti.getThreadName())
				.append("\"")
				.append(" Thread id=")
				.append(ti.getThreadId())
				.append(" ")
				.append(ti.getThreadState())
				.toString();
		}
		sb.append(defaultHeader);
		if (ti.isSuspended()) {
			sb.append(" (suspended)");
		}
		if (ti.isInNative()) {
			sb.append(" (running in native)");
		}
		dump.append(sb).append('\n');
		if (ti.getLockName() != null) {
			dump.append("   on lock object " + ti.getLockName())
					.append("\n");
		}
		if (ti.getLockOwnerName() != null) {
			dump.append("   ").append("on lock Owned by \""
					+ ti.getLockOwnerName() + "\"" + " Thread Id="
					+ ti.getLockOwnerId()).append("\n");
		}
	}

	/** Print Thread Header together getting Lock OwnerThread  */
	private static void printThreadHeader(Thread th,
			Map<Long, ThreadInfo> syncOwnerMap, ThreadInfo ti,
			StringBuffer dump) {
		StringBuilder sb = new StringBuilder();
		String defaultHeader = "";
		if (th != null) {
			defaultHeader = new StringBuilder()
					.append("\"")
					.append(ti.getThreadName())
					.append("\"")
					.append(" ")
					.append(th.isDaemon() ? "daemon" : "")
					.append(" prio=")
					.append(th.getPriority())
					.append(" Thread id=")
					.append(ti.getThreadId())
					.append(" ")
					.append(ti.getThreadState())
					.toString();
		} else {
			defaultHeader = new StringBuilder()
					.append("\"")
					.append(ti.getThreadName())
					.append("\"")
					.append(" Thread id=")
					.append(ti.getThreadId())
					.append(" ")
					.append(ti.getThreadState())
					.toString();
		}
		sb.append(defaultHeader);
		if (ti.isSuspended()) {
			sb.append(" (suspended)");
		}
		if (ti.isInNative()) {
			sb.append(" (running in native)");
		}
		dump.append(sb).append('\n');
		if (ti.getLockName() != null) {
			dump.append("   on lock object " + ti.getLockName())
					.append("\n");
		}
		if (ti.getLockOwnerName() != null) {
			dump.append("   ").append("on lock Owned by \""
					+ ti.getLockOwnerName() + "\"" + " Thread Id="
					+ ti.getLockOwnerId()).append("\n");
			// Only threads that name a lock owner enter the map, which dumpThread later prints as
			// its lock-owner section.
			syncOwnerMap.put(new Long(ti.getThreadId()), ti);
		}
	}

	/** Print Synchorinze Lock Info */
	private static void printLockInfo(LockInfo[] locks, StringBuffer dump) {
		// This newline is written even when there are no synchronizers, so it also separates one
		// thread's block from the next.
		dump.append("\n");
		if (locks.length == 0) {
			return;
		}
		dump.append("Locked synchronizers: count = "
				+ locks.length).append('\n');
		for (int i = 0; i < locks.length; i++) {
			LockInfo li = locks[i];
			dump.append("\t")
				.append("  - " + li).append('\n');
		}
		dump.append('\n');
	}

	/** Print Heap Memory usage */
	private static void printHeapInfo(StringBuffer dump, boolean isSummary) {
		// The summary form starts on a new line; the full form is appended directly.
		if (isSummary)
			dump.append("\n").append(MemoryJMX.toStringMemorySummary());
		else
			dump.append(MemoryJMX.toStringMemory());
	}

	/** Dump All Threads and SystemProperty for Manual Call */
	public static void makeFullThreadDump() {
		// When no stream is returned nothing is written. Otherwise system properties come first,
		// then the marker line, then the full thread dump.
		PrintStream threadDumpPs = Config.getServiceDumpStream(true);
		if (threadDumpPs != null) {
			Util.printSystemProperties(threadDumpPs);
			threadDumpPs.println();
			threadDumpPs
					.print(">>> Thread Dump List");
			dumpThread(threadDumpPs);
		}
	}
}
