package com.dalrimex.j2ee.agent.thread;

import com.dalrimex.j2ee.agent.config.Config;
import com.dalrimex.j2ee.agent.jmx.ThreadJMX;
import com.dalrimex.j2ee.agent.jmx.ThreadJMX6;
import com.dalrimex.j2ee.agent.log.Logger;
import com.dalrimex.j2ee.agent.util.ThreadDumps;
import com.dalrimex.j2ee.agent.util.Jdk6Util;
import com.dalrimex.j2ee.agent.util.Util;

import java.io.PrintStream;

public class LockMonitorThread extends Thread
{

	public LockMonitorThread(String desc)
	{
		super.setName(desc);
		setDaemon(true);	
	}

	private boolean keepGoing = true;
	private int deadlockCnt = 0;
	private int synclockCnt = 0;
	/**
	 * These are static, so they are shared by every instance of this class.
	 */
	private static int preDeadLockCnt = 0;
	private static int preSyncLockCnt = 0;
	private static long[] lastDumpTime = new long[2];

	public void run()
	{

		while (keepGoing)
		{
			try
			{
				// lock check interval Time
				long lockInterval = Config.getLockIntervalTime();
				// The interval is re-read on each pass, so a config change takes effect on the
				// next cycle.
				Thread.sleep(lockInterval);

				// Agent Active
				if (!Config.isAgentEnabled())
					continue;

				// 구동 후 체크 시간 미경과시 패스
				long curTime = System.currentTimeMillis();
				// No lock checks run until the configured time since WAS boot has passed.
				long checktime = curTime - CommonMonitorThread.WasInfo.bootTime;
				if (checktime < Config.getWasPredictCheckTime())
				{
					continue;
				}

				// lock 모니터링 사용시 
				if (Config.islockMonitorEnable)
				{
					findLockMonitor();
				}

			}
			catch (InterruptedException e)
			{
				// The interrupt from stopAll lands here; the loop then re-checks keepGoing and
				// exits.
				continue;
			}
			catch (Throwable e)
			{
				continue;
			}
		}
	}

	/*********************************************
	 * 
	 * lock 모니터링
	 * 
	 *********************************************/
	private void findLockMonitor()
	{
		try
		{
			if (Config.isJDK678)
			{
				deadlockCnt = ThreadJMX6.getDeadLockCnt();
				synclockCnt = ThreadJMX6.getSyncLockCnt();

				// A dump happens only when a count rose since the last check. A deadlock increase
				// dumps with isDeadlock true, a sync-lock increase with false.
				if (deadlockCnt - preDeadLockCnt > 0)
				{
					setServiceDump(true);
				}

				if (synclockCnt - preSyncLockCnt > 0)
				{
					setServiceDump(false);
				}

				preDeadLockCnt = deadlockCnt;
				preSyncLockCnt = synclockCnt;
			}
			else if (Config.isJDK5)
			{
				deadlockCnt = ThreadJMX.getDeadLockCnt();

				if (deadlockCnt - preDeadLockCnt > 0)
				{
					setServiceDump(true);
				}

				preDeadLockCnt = deadlockCnt;
			}

		}
		catch (Exception e)
		{
			Logger.warn("Lock Monitor" + e.getMessage());
		}
	}

	/**
	 * Thread Dump
	 **/
	private void setServiceDump(boolean isDeadlock)
	{

		if (!Config.isLockMonitorThreadDumpEnable)
			return;

		long intervalTime = Config.LockMonitorThreadDumpInterval * 1000;
		long curTime = System.currentTimeMillis() - CommonMonitorThread.WasInfo.bootTime;
		// At most one dump of each kind (deadlock, synclock) per interval, counted in ms since
		// boot: the first once the interval has passed since boot, the next an interval after it.
		int kind = isDeadlock ? 0 : 1;
		if (curTime - lastDumpTime[kind] >= intervalTime)
		{
			lastDumpTime[kind] = curTime;
			PrintStream threadDumpPs = Config.getAutoDumpStream(isDeadlock);
			if (threadDumpPs != null)
			{
				Util.printSystemProperties(threadDumpPs);
				threadDumpPs.println();
				threadDumpPs.print(">>> Thread Dump List");
				if (Config.isJDK678)
				{
					Jdk6Util.dumpThread(threadDumpPs);
				}
				else
				{
					ThreadDumps.dumpAllThreads(threadDumpPs);
				}
			}
		}
	}

	/**
	 * 동작이 중지 여부의 플래그 값을 변경해서 스레드 중지
	 */
	public void stopAll()
	{
		keepGoing = false;
		interrupt();
	}

	public int getDeadLockCnt()
	{
		return deadlockCnt;
	}

	public int getSyncLockCnt()
	{
		return synclockCnt;
	}

}
