/*
 * Wakes every Config.getLockIntervalTime() ms and, once the agent is enabled and past the
 * post-boot wait from Config.getWasPredictCheckTime(), counts deadlocked and blocked threads. A
 * thread dump is written only when a count has risen since the previous check and that kind's dump
 * interval has elapsed. On JDK 5 only deadlocks are checked.
 */
package com.dalrimex.j2ee.agent.thread;

import com.dalrimex.j2ee.agent.jvm.ThreadStats;
import com.dalrimex.j2ee.agent.jvm.ThreadInfoUtil;
import com.dalrimex.j2ee.agent.config.Config;
import com.dalrimex.j2ee.agent.log.Logger;
import com.dalrimex.j2ee.agent.util.Util;
import com.dalrimex.j2ee.agent.util.ThreadDumps;
import com.dalrimex.j2ee.agent.util.ThreadDump;

import java.io.PrintStream;

/**
 * <pre>
 * 서비스 요청중 발생되는 Synchronized Block 발생영역의 서비스 메소드 Stack을 Dump 한다. 
 * </pre>
 * 
 */
public class LockMonitorThread extends Thread {

	private boolean running = true;

	private int deadLockCnt = 0;
	private int syncLockCnt = 0;

	/**
	 * The previous counts are static and are recorded only after the dump decision for the current
	 * check.
	 */
	private static int lastDeadLockCnt = 0;
	private static int lastSyncLockCnt = 0;

	/**
	 * Times of the last dump of each kind, measured from WAS boot time; 0 means never dumped.
	 */
	private long lastDeadLockDumpTime = 0;
	private long lastSyncLockDumpTime = 0;

	public LockMonitorThread(String threadName) {
		super.setName(threadName);
		setDaemon(true);
	}

	/**
	 * <pre>
	 * LockMonitorThread.run는 역할은 
	 * 1. Config의 설정된 Interval에 따라 Lock수를 확인
	 * 2. 1단위 Cycle에서 증가되는 Lock수에 따라 Dump여부를 결정
	 * 3. Interval에 따라 Dump 수행
	 * 
	 * </pre>
	 */
	public void run() {

		while (running) {
			try {

				Thread.sleep(Config.getLockIntervalTime());

				if (Config.isAgentEnabled()) {
					if (System.currentTimeMillis() - CommonMonitorThread.WasInfo.bootTime < Config.getWasPredictCheckTime()) {
						continue;
					}
				} else {
					continue;
				}

				if (Config.islockMonitorEnable) {
					checkLocks();
				}

			} catch (InterruptedException e) {

			} catch (Throwable e) {

			}
		}
	}

	private void checkLocks() {
		try {
			if (Config.isJDK678) {
				deadLockCnt = ThreadInfoUtil.countDeadlockedThreads();
				syncLockCnt = ThreadInfoUtil.countBlockedThreads();

				// Example: 2 blocked threads at the last check and 3 now triggers a blocked-thread
				// dump; 3 then 3 does not.
				if (deadLockCnt - lastDeadLockCnt > 0) {
					dumpLocks(true);
				}

				if (syncLockCnt - lastSyncLockCnt > 0) {
					dumpLocks(false);
				}
				lastDeadLockCnt = deadLockCnt;
				lastSyncLockCnt = syncLockCnt;
			} else if (Config.isJDK5) {
				
				deadLockCnt = ThreadStats.countDeadlockedThreads();
				if (deadLockCnt - lastDeadLockCnt > 0) {
					dumpLocks(true);
				}
				lastDeadLockCnt = deadLockCnt;
			}
		} catch (Exception e) {
			Logger.warn("Lock Monitor" + e.getMessage());
		}

	}

	private void dumpLocks(boolean islock) {
		if (!Config.isLockMonitorThreadDumpEnable)
			return;

		long diff = Config.LockMonitorThreadDumpInterval * 1000;
		long current = System.currentTimeMillis() - CommonMonitorThread.WasInfo.bootTime;

		long last = islock ? lastDeadLockDumpTime : lastSyncLockDumpTime;

		// With LockMonitorThreadDumpInterval 60, a second dump of the same kind needs 60000 ms
		// since the last one; islock picks both the timestamp and the stream.
		if (last == 0 || current - last >= diff) {
			if (islock) {
				lastDeadLockDumpTime = current;
			} else {
				lastSyncLockDumpTime = current;
			}
			PrintStream psDump = Config.getAutoDumpStream(islock);
			if (psDump != null) {
				Util.printSystemProperties(psDump);
				psDump.println();
				psDump.print(">>> Thread Dump List");

				if (Config.isJDK678) {
					ThreadDump.dumpAllThreads(psDump);
				} else {
					ThreadDumps.dumpAllThreads(psDump);
				}
			}
		}
	}

	public void stopAll() {
		// Clears the loop flag and interrupts the sleep so the loop can exit promptly.
		running = false;
		interrupt();
	}

	public int getDeadLockCnt() {
		return deadLockCnt;
	}

	public int getSyncLockCnt() {
		return syncLockCnt;
	}
}
