/*
 * Daemon thread that samples the CPU time of every JVM thread every five seconds through
 * ThreadMXBean. It turns the growth since the previous sample into total, user and system
 * percentages of all processors. Results are published in static fields that the static getters
 * read. Per-thread times from the last sample are kept so that threads which ended between samples
 * drop out of the comparison. When the configuration turns the calculation off, the percentages
 * are reset to zero.
 */
package com.dalrimex.j2ee.agent.jmx.jdk5;

import com.dalrimex.j2ee.agent.config.Config;
import com.dalrimex.j2ee.agent.thread.CommonMonitorThread;
import com.dalrimex.j2ee.common.util.ThreadUtil;

import java.lang.management.ManagementFactory;
import java.lang.management.ThreadMXBean;
import java.util.HashMap;
import java.util.Map;

public class ThreadTimes extends Thread {
	private long prevSystemTimeNanoSec = 0;
	private long currSystemTimeNanoSec = 0;
	
	private double  preCpuTimeAcc      = 0;
	private double  preCpuUserTimeAcc  = 0;
	/**
	 * Thread id mapped to {cpu ns, user ns} from the last sample.
	 */
	private Map<Long, long[]> prevThreadTimes = new HashMap<Long, long[]>();
	/**
	 * Static, so readers need no instance; in this class they are written only by the sampling
	 * loop.
	 */
	private static float fCpuUtil      = 0;
	private static float fCpuSysUtil   = 0;
	private static float fCpuUserUtil  = 0;

	public ThreadTimes() {
        super.setName("Quavilix-ThreadTimes");
        super.setDaemon(true);
    }

    public void run() {
		while(true) {
			ThreadUtil.sleep(5000);

			// Zeroing when disabled stops readers from seeing values left over from an earlier
			// setting.
			if (Config.isJDK56 && Config.wasjmxCpuUsageCalcEnable) {
				calcCpuUsage();
			} else {
				fCpuUtil  = 0;
				fCpuSysUtil = 0;
				fCpuUserUtil = 0;
			}
		}
    }

	private void calcCpuUsage()
	{
		double  threadCpuTimeAcc     = 0;
		double  threadCpuUserTimeAcc = 0;

		long cpuTime     = 0;
		long userCpuTime = 0;

		// Previous-sample times of the threads that are still alive now.
		double  prevLiveCpuTimeAcc     = 0;
		double  prevLiveCpuUserTimeAcc = 0;
		Map<Long, long[]> currThreadTimes = new HashMap<Long, long[]>();

		ThreadMXBean bean = ManagementFactory.getThreadMXBean();
		// When unsupported, the pass returns early and the published values stay as they were.
		if(!bean.isThreadCpuTimeSupported())
			return;

		// Refreshed on each pass and stored in a shared static field. Dividing each thread's time
		// by it expresses usage as a share of the whole machine.
		CommonMonitorThread.cpuCnt=ManagementFactory.getOperatingSystemMXBean().getAvailableProcessors();
		//Current nano seconds
		currSystemTimeNanoSec = System.nanoTime();

		long [] ids=bean.getAllThreadIds();
		if (ids == null) return;

		for(long id: ids)
		{
			cpuTime=bean.getThreadCpuTime(id);
			userCpuTime=bean.getThreadUserTime(id);

			// A value of -1 marks a thread that is no longer alive or whose time is unavailable.
			// Such a thread is skipped and is not carried into the next sample.
			if(cpuTime!=-1 && userCpuTime !=-1)
			{
				// Long division happens before the cast, so fractions of a nanosecond are dropped
				// per thread.
				threadCpuTimeAcc+=(double)(cpuTime/CommonMonitorThread.cpuCnt);
				threadCpuUserTimeAcc+=(double)(userCpuTime/CommonMonitorThread.cpuCnt);
				// A thread with no earlier entry adds nothing here, so all of its CPU time since
				// it started counts in this interval.
				long[] prev = prevThreadTimes.get(id);
				if (prev != null) {
					prevLiveCpuTimeAcc+=(double)(prev[0]/CommonMonitorThread.cpuCnt);
					prevLiveCpuUserTimeAcc+=(double)(prev[1]/CommonMonitorThread.cpuCnt);
				}
				currThreadTimes.put(id, new long[] {cpuTime, userCpuTime});
			}
		}

		// On the first sample there is no baseline, and the values stay zero until the second
		// pass, about ten seconds after start.
		if(preCpuTimeAcc > 0) {
			fCpuUtil = fCpuUserUtil = fCpuSysUtil;

			// Example: on 4 CPUs, if threads used 8e9 ns during a 5e9 ns interval, each is divided
			// by 4, and 2e9 / 5e9 gives 40%. System time is the total minus user time, and only
			// the total is capped at 100.
			fCpuUtil 	  = (float)((threadCpuTimeAcc     - prevLiveCpuTimeAcc)     / (currSystemTimeNanoSec - prevSystemTimeNanoSec)) * 100;
			fCpuUserUtil  = (float)((threadCpuUserTimeAcc - prevLiveCpuUserTimeAcc) / (currSystemTimeNanoSec - prevSystemTimeNanoSec)) * 100;
			fCpuSysUtil   = fCpuUtil - fCpuUserUtil;

			if (fCpuUtil>100)
				fCpuUtil = 100;
		} else {
			fCpuUtil = fCpuUserUtil = fCpuSysUtil;
		}

		preCpuTimeAcc=threadCpuTimeAcc;
		preCpuUserTimeAcc=threadCpuUserTimeAcc;
		// Replacing the map drops threads that have ended, so they never reduce the next delta.
		prevThreadTimes=currThreadTimes;

		//Set previous system time
		prevSystemTimeNanoSec = currSystemTimeNanoSec;
	}

	public static float getCpuUtil() {
		return fCpuUtil;
	}

	public static float getCpuSysUtil() {
		return fCpuSysUtil;
	}

	public static float getCpuUserUtil() {
		return fCpuUserUtil;
	}
}
