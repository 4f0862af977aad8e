/*
 * A daemon thread wakes at each configured lock interval and reads the deadlock count, plus the
 * sync-lock count on the newer JDK branch. It works only after warm-up, while the agent and the
 * lock monitor are enabled. When a count rises above the previous reading, it may write a thread
 * dump, throttled per interval window. The getters expose the latest readings to other code.
 */
package com.dalrimex.j2ee.agent.thread;

import com.dalrimex.j2ee.agent.config.Config;
import com.dalrimex.j2ee.agent.log.Logger;
import com.dalrimex.j2ee.agent.memory.JdkLockCounter;
import com.dalrimex.j2ee.agent.memory.ThreadMonitor;
import com.dalrimex.j2ee.agent.util.MacAddressUtil;
import com.dalrimex.j2ee.agent.util.MethodSignatureUtil;
import com.dalrimex.j2ee.agent.util.Util;

import java.io.PrintStream;

public class LockMonitorThread extends Thread {

    private boolean running = true;
    private int deadlockCount = 0;
    private int syncLockCount = 0;
    /**
     * These baselines are static, so every instance compares against the same previous readings.
     */
    private static int lastDeadlockCount = 0;
    private static int lastSyncLockCount = 0;
    /**
     * -1 never equals a slot computed from non-negative uptime, so the first rise can always
     * produce a dump.
     */
    private long lastDeadlockDumpSlot = -1;
    private long lastSyncLockDumpSlot = -1;

    public LockMonitorThread(String threadName) {
        super.setName(threadName);
        this.setDaemon(true);
    }

    public void run() {
        while (running) {
            try {
                sleep(Config.getLockIntervalTime());
                // The warm-up uses the same WasInfo.bootTime and predict check time as
                // CommonMonitorThread.
                if (!Config.isAgentEnabled()
                    || System.currentTimeMillis() - CommonMonitorThread.WasInfo.bootTime < Config.getWasPredictCheckTime()
                    || !Config.islockMonitorEnable) {
                    continue;
                }
                checkLocks();
            } catch (InterruptedException e) {
            } catch (Throwable th) {
                // Avoid dead threads...
            }
        }
    }

    private void checkLocks() {

        try {
            if (Config.isJDK678) {
                deadlockCount = ThreadMonitor.getDeadLockCount();
                syncLockCount = ThreadMonitor.getSyncLockCount();
                // For example, a rise from 2 to 3 asks for a dump, while a drop from 3 to 1 only
                // lowers the baseline.
                if ((deadlockCount - lastDeadlockCount) > 0) {
                    dumpThreadsIfDue(true);
                }
                if ((syncLockCount - lastSyncLockCount) > 0) {
                    dumpThreadsIfDue(false);
                }
                lastDeadlockCount = deadlockCount;
                lastSyncLockCount = syncLockCount;

            } else if (Config.isJDK5) {
                deadlockCount = JdkLockCounter.getDeadLockCount();
                if ((deadlockCount - lastDeadlockCount) > 0) {
                    dumpThreadsIfDue(true);
                }
                lastDeadlockCount = deadlockCount;
            }

        } catch (Exception e) {
            Logger.warn("Lock Monitor" + e.getMessage());
        }
    }

    private void dumpThreadsIfDue(boolean isDeadlock) {
        if (!Config.isLockMonitorThreadDumpEnable) {
            return;
        }
        // A dump of each kind is written at most once per interval-long window of uptime.
        // An interval of 0 makes the division throw an ArithmeticException, which checkLocks logs
        // as a warning.
        long interval = Config.LockMonitorThreadDumpInterval * 1000;
        long upTime = System.currentTimeMillis() - CommonMonitorThread.WasInfo.bootTime;
        // For example, with a 60-second interval, uptime of 125000 ms is slot 2. A rise at 170000
        // is still slot 2 and is skipped, while one at 180000 is slot 3 and dumps.
        long slot = upTime / interval;
        if (slot == (isDeadlock ? lastDeadlockDumpSlot : lastSyncLockDumpSlot)) {
            return;
        }

        PrintStream stream = Config.getAutoDumpStream(isDeadlock);
        // The slot is recorded only after a stream is obtained, so a null stream leaves the window
        // open for a later retry.
        if (stream == null) {
            return;
        }
        if (isDeadlock) {
            lastDeadlockDumpSlot = slot;
        } else {
            lastSyncLockDumpSlot = slot;
        }
        Util.printSystemProperties(stream);
        stream.println();
        stream.print(">>> Thread Dump List");

        if (Config.isJDK678) {
            MacAddressUtil.printThreadDump(stream);
        } else {
            MethodSignatureUtil.printThreadDump(stream);
        }
    }

    /**
     * Clearing the flag before the interrupt ensures the woken loop exits instead of sleeping
     * again.
     */
    public void stopAll() {
        this.running = false;
        this.interrupt();
    }

    public int getDeadLockCnt() {
        return deadlockCount;
    }

    public int getSyncLockCnt() {
        return syncLockCount;
    }
}
