/*
 * Runs as a daemon that wakes every five seconds, reads each live thread's CPU and user time from
 * the platform ThreadMXBean, and turns the growth since the previous wake-up into total, user and
 * system CPU percentages. The sampling history lives in instance fields used only by this thread.
 * The three results sit in static fields that other code reads through the static getters. When
 * the config flags turn sampling off, the published figures are reset to zero.
 */
package com.dalrimex.j2ee.agent.hook;

import com.dalrimex.j2ee.agent.config.Config;
import com.dalrimex.j2ee.agent.thread.CommonMonitorThread;
import com.dalrimex.j2ee.protocol.SleepUtil;

import java.lang.management.ManagementFactory;
import java.lang.management.ThreadMXBean;
import java.util.HashMap;
import java.util.Map;

public class CpuUsageThread extends Thread {
	
	private long prevSampleTime = 0;
	private long sampleTime = 0;
	private double prevCpuTotal = 0;
	private double prevUserCpuTotal = 0;
	/**
	 * Maps thread id to {total, user} CPU nanoseconds from the last sample. It is replaced by a
	 * fresh map each sample, so threads that have exited drop out.
	 */
	private Map<Long, long[]> prevThreadTimes = new HashMap<Long, long[]>();

	private static float cpuUsage = 0;
	private static float systemCpuUsage = 0;
	private static float userCpuUsage = 0;
	
	public CpuUsageThread() {
		super.setName("Quavilix-ThreadTimes");
		super.setDaemon(true);
	}
	
	@Override
	public void run() {
		while(true) {
			SleepUtil.sleep(5000);
			if(Config.isJDK56 && Config.wasjmxCpuUsageCalcEnable) {
				sampleCpuUsage();
			}else {
				cpuUsage = 0;
				systemCpuUsage = 0;
				userCpuUsage = 0;
			}
		}
	}

	/**
	 * Each thread's time is divided by the processor count before summing. Example: with 4
	 * processors and a 5,000,000,000 ns interval, a thread whose CPU time grew from 4e9 to 12e9 ns
	 * adds 3e9 - 1e9 = 2e9 per-processor ns. That gives 2e9 / 5e9 * 100 = 40 percent.
	 */
	private void sampleCpuUsage() {
		double cpuTotal = 0;
		double userCpuTotal = 0;
		long id = 0;
		long start = 0;
		// Previous-sample times of the threads that are still alive now.
		double prevLiveCpuTotal = 0;
		double prevLiveUserCpuTotal = 0;
		Map<Long, long[]> threadTimes = new HashMap<Long, long[]>();
		
		ThreadMXBean t = ManagementFactory.getThreadMXBean();
		// If per-thread CPU time is unsupported, this returns before touching any state, so the
		// last published figures stay.
		if (!t.isThreadCpuTimeSupported()) return;
			
		// Thread CPU usage calculation
		CommonMonitorThread.cpuCnt = ManagementFactory.getOperatingSystemMXBean().getAvailableProcessors();

		sampleTime = System.nanoTime();
		long[] threadIds = t.getAllThreadIds();
		if (threadIds == null) return;
		for (long tid : threadIds) {
			long cpu = t.getThreadCpuTime(tid);
			long userCpu = t.getThreadUserTime(tid);
			if (cpu != -1 && userCpu != -1) {
				cpuTotal += (double) (cpu / CommonMonitorThread.cpuCnt);
				userCpuTotal += (double) (userCpu / CommonMonitorThread.cpuCnt);
				long[] prev = prevThreadTimes.get(tid);
				if (prev != null) {
					prevLiveCpuTotal += (double) (prev[0] / CommonMonitorThread.cpuCnt);
					prevLiveUserCpuTotal += (double) (prev[1] / CommonMonitorThread.cpuCnt);
				}
				threadTimes.put(tid, new long[] {cpu, userCpu});
			}
		}
		// The first successful sample only records a baseline, because prevCpuTotal is still zero.
		if (prevCpuTotal > 0) {
			cpuUsage = userCpuUsage = systemCpuUsage;
			cpuUsage = (float) ((cpuTotal - prevLiveCpuTotal) / (sampleTime - prevSampleTime));
			cpuUsage *= 100;
			userCpuUsage = (float) ((userCpuTotal - prevLiveUserCpuTotal) / (sampleTime - prevSampleTime));
			userCpuUsage *= 100;
			systemCpuUsage = cpuUsage - userCpuUsage;

			// System usage is total minus user. Each thread counts only the time it used since the
			// last sample, so a thread exiting between samples does not lower the figures.
			if (cpuUsage > 100) cpuUsage = 100;
		} else
			cpuUsage = userCpuUsage = systemCpuUsage;

		prevCpuTotal = cpuTotal;
		prevUserCpuTotal = userCpuTotal;
		prevThreadTimes = threadTimes;
		prevSampleTime = sampleTime;
	}

	public static float getCpuUsage() {
		return cpuUsage;
	}

	public static float getSystemCpuUsage() {
		return systemCpuUsage;
	}

	public static float getUserCpuUsage() {
		return userCpuUsage;
	}
}
