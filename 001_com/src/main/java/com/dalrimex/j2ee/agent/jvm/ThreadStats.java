/*
 * Samples thread counts and thread-monitoring capability flags from the platform ThreadMXBean and
 * writes them as one comma-separated line into the inherited buffer, which getText and toBytes
 * then expose, so update must run first for current data. The started-thread delta relies on a
 * static previous total kept between update calls. Apart from that, countConnectorThreads tallies
 * HTTP and AJP connector threads by name, and static helpers return thread infos and deadlocked
 * thread ids.
 */
package com.dalrimex.j2ee.agent.jvm;

import com.dalrimex.j2ee.agent.config.Config;
import com.dalrimex.j2ee.agent.util.ByteUtil;

import java.io.ByteArrayOutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.management.ManagementFactory;
import java.lang.management.ThreadInfo;

public class ThreadStats extends AbstractStats {
	private static final ThreadStats instance = new ThreadStats();
	private long totalStartedCount = 0L;
	private long daemonCount = 0L;
	private long peakCount = 0L;
	private long startedDelta = 0L;
	private long liveCount = 0L;
	private boolean cpuTimeSupported = false;
	private boolean currentCpuTimeSupported = false;
	private boolean cpuTimeEnabled = false;
	private boolean contentionSupported = false;
	private boolean contentionEnabled = false;

	private int httpThreadCount = 0;
	private int ajpThreadCount = 0;

	private static long prevTotalStarted = 0L;
	private static long prevDaemonCount = 0L;
	private static long prevPeakCount = 0L;
	private static long prevLiveCount = 0L;

	public static ThreadStats getInstance() {
		if (instance == null)
			return new ThreadStats();
		return instance;
	}

	@Override
	public void update() {

		this.resetBuffer();

		// With thread tracing off the five counts are zeroed, but the capability flags keep the
		// values from the last traced update (false at first), so the line keeps its ten-field
		// layout, e.g. "false,false,false,false,false,0,0,0,0,0". prevTotalStarted is not reset,
		// so the next traced delta counts from the last traced update.
		if (!Config.wasjmxThreadTrace) {

			totalStartedCount = 0L;
			daemonCount = 0L;
			peakCount = 0L;
			liveCount = 0L;
			startedDelta = 0L;

			this.buffer.append(this.cpuTimeSupported).append(",");
			this.buffer.append(this.currentCpuTimeSupported).append(",");
			this.buffer.append(this.cpuTimeEnabled).append(",");
			this.buffer.append(this.contentionSupported).append(",");
			this.buffer.append(this.contentionEnabled).append(",");
			this.buffer.append(this.totalStartedCount).append(",");
			this.buffer.append(this.daemonCount).append(",");
			this.buffer.append(this.peakCount).append(",");
			this.buffer.append(this.liveCount).append(",");
			this.buffer.append(this.startedDelta);
			return;

		}

		this.totalStartedCount = getTotalStartedCount();
		this.peakCount = getPeakThreadCount4();
		long daemonCountNow = getDaemonThreadCount4();
		long liveCountNow = getThreadCount4();

		this.daemonCount = daemonCountNow;
		this.liveCount = liveCountNow;
		// threads started since the previous update
		this.startedDelta = (this.totalStartedCount - prevTotalStarted);

		prevDaemonCount = daemonCountNow;
		prevLiveCount = liveCountNow;
		prevTotalStarted = this.totalStartedCount;

		this.cpuTimeSupported = ManagementFactory.getThreadMXBean().isThreadCpuTimeSupported();
		this.currentCpuTimeSupported = ManagementFactory.getThreadMXBean().isCurrentThreadCpuTimeSupported();
		this.cpuTimeEnabled = ManagementFactory.getThreadMXBean().isThreadCpuTimeEnabled();
		this.contentionSupported = ManagementFactory.getThreadMXBean().isThreadContentionMonitoringSupported();
		this.contentionEnabled = ManagementFactory.getThreadMXBean().isThreadContentionMonitoringEnabled();

		this.buffer.append(this.cpuTimeSupported).append(",");
		this.buffer.append(this.currentCpuTimeSupported).append(",");
		this.buffer.append(this.cpuTimeEnabled).append(",");
		this.buffer.append(this.contentionSupported).append(",");
		this.buffer.append(this.contentionEnabled).append(",");
		this.buffer.append(this.totalStartedCount).append(",");
		this.buffer.append(this.daemonCount).append(",");
		this.buffer.append(this.peakCount).append(",");
		this.buffer.append(this.liveCount).append(",");
		this.buffer.append(this.startedDelta);
	}

	public static long getDaemonThreadCount4() {
		return ManagementFactory.getThreadMXBean().getDaemonThreadCount();
	}

	public static int getThreadCount4() {
		return ManagementFactory.getThreadMXBean().getThreadCount();
	}

	public static long getTotalStartedCount() {
		return ManagementFactory.getThreadMXBean().getTotalStartedThreadCount();
	}

	public static int getPeakThreadCount4() {
		return ManagementFactory.getThreadMXBean().getPeakThreadCount();
	}

	@Override
	public byte[] toBytes() {
		// Writes the text length as an int, then the text bytes padded to that length. Any
		// exception is dropped, and the bytes written so far are returned.
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		int pos = 0;
		try {
			pos = getText().length();
			ByteUtil.writeInt(out, pos);
			ByteUtil.writePadded(out, getText().getBytes(), pos);
		} catch (Exception e) {
		}
		return out.toByteArray();
	}

	@Override
	public String getText() {
		return this.buffer.toString();
	}

	/**
	 * The counters are never reset, so each call adds to the totals from earlier calls. Names are
	 * upper-cased first: "http-nio-8080-exec-1" counts as HTTP, while a name with ACCEPTOR or
	 * MONITOR in it is skipped; every AJP- or TP-PROCESSOR name counts as AJP.
	 */
	public void countConnectorThreads() {
		long[] ids = ManagementFactory.getThreadMXBean().getAllThreadIds();
		for (long id : ids) {
			ThreadInfo info = ManagementFactory.getThreadMXBean().getThreadInfo(id);
			// A thread can end between reading the ids and asking for its info, in which case the
			// info is null.
			if (info == null)
				continue;
			String threadName = info.getThreadName().toUpperCase();
			int indexHttpAntr = -1;
			int indexHttpAcpt = -1;
			boolean isIgnore = false;

			// HTTP-APR is tested before the wider HTTP- prefix, but both branches count the same
			// way.
			if (threadName.startsWith("HTTP-APR")) {
				indexHttpAntr = threadName.indexOf("MONITOR");
				indexHttpAcpt = threadName.indexOf("ACCEPTOR");
				isIgnore = indexHttpAntr > -1 || indexHttpAcpt > -1;
				if (!isIgnore)
					httpThreadCount++;
			} else if (threadName.startsWith("HTTP-")) {
				indexHttpAntr = threadName.indexOf("MONITOR");
				indexHttpAcpt = threadName.indexOf("ACCEPTOR");
				isIgnore = indexHttpAntr > -1 || indexHttpAcpt > -1;
				if (!isIgnore)
					httpThreadCount++;
			} else if (threadName.startsWith("AJP-APR")) {
				ajpThreadCount++;
			} else if (threadName.startsWith("AJP-")) {
				ajpThreadCount++;
			} else if (threadName.startsWith("TP-PROCESSOR")) {
				ajpThreadCount++;
			}
		}
	}

	public int getHttpThreadCount() {
		return this.httpThreadCount;
	}

	public int getAjpThreadCount() {
		return this.ajpThreadCount;
	}

	public String toString() {
		StringWriter buf = new StringWriter();
		PrintWriter writer = new PrintWriter(buf);
		writer.print("isCputTime :");
		writer.println(this.cpuTimeSupported);
		writer.print("isCurrentCputTime :");
		writer.println(this.currentCpuTimeSupported);
		writer.print("isCpuTimeEnable :");
		writer.println(this.cpuTimeEnabled);
		writer.print("isContentionMonitor :");
		writer.println(this.contentionSupported);
		writer.print("isContentionMonitorEnable :");
		writer.println(this.contentionEnabled);
		writer.print("thTotalCnt :");
		writer.println(this.totalStartedCount);
		writer.print("thDamonCnt :");
		writer.println(this.daemonCount);
		writer.print("thPeakCnt :");
		writer.println(this.peakCount);
		writer.print("thLiveCnt :");
		writer.println(this.liveCount);
		writer.print("thStart :");
		writer.println(this.startedDelta);
		return buf.toString();
	}

	
	/**
	 * Captures at most 100 stack frames of the thread.
	 */
	public static ThreadInfo getThreadInfo2(long id) {
		return ManagementFactory.getThreadMXBean().getThreadInfo(id, 100);
	}

	
	public static ThreadInfo[] getAllThreadInfos() {

		long[] ids = ManagementFactory.getThreadMXBean().getAllThreadIds();

		// Entries are null for threads that ended after the ids were read.
		return ManagementFactory.getThreadMXBean().getThreadInfo(ids, 100);

	}

	/**
	 * Null both when no threads are deadlocked and when the call throws; countDeadlockedThreads
	 * turns either case into 0.
	 */
	public static long[] findDeadlockedThreads2() {

		try {
			return ManagementFactory.getThreadMXBean().findMonitorDeadlockedThreads();
		} catch (Exception e) {
		}

		return null;
	}

	public static int countDeadlockedThreads() {
		long[] tids = findDeadlockedThreads2();
		if (tids != null)
			return tids.length;
		return 0;
	}
}
