/*
 * Every five seconds, while the agent is enabled, this thread takes the active trace objects from
 * TraceThread and sends them as one active-service frame over AgentManager.commonTcpSender. A pass
 * can also dump, but only outside the lite version, when the active count reaches
 * Config.serviceDumpLimit and the dump interval has elapsed. It then writes a service dump, a
 * thread dump, or both. On JVMs not matched by Config.isJDK5678 it instead flags each trace object
 * with dumpStack and writes a stack dump file header. The dump timestamp is static, so every
 * instance of this thread shares one interval.
 */
package com.dalrimex.j2ee.agent.thread;

import com.dalrimex.j2ee.agent.Constants;
import com.dalrimex.j2ee.agent.core.AgentManager;
import com.dalrimex.j2ee.agent.config.Config;
import com.dalrimex.j2ee.agent.entity.TraceObjects;
import com.dalrimex.j2ee.agent.log.Logger;
import com.dalrimex.j2ee.agent.util.Util;
import com.dalrimex.j2ee.agent.util.TimeUtil;
import com.dalrimex.j2ee.agent.util.ByteUtil;
import com.dalrimex.j2ee.agent.util.ThreadDump;
import com.dalrimex.j2ee.agent.util.ThreadDumps;
import com.dalrimex.j2ee.protocol.SleepUtil;
import com.dalrimex.j2ee.protocol.ByteWriter;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;

/**
 * <pre>
 * 액티브 서비스의 정보를 서버주기적으로 서버로 전송하는 스레드
 * 
 * 이 스레드는 주기적으로 (5초당1회) 액티브 서비스의 정보를 서버로 전송한다.
 * </pre>
 */
public class ActiveServiceMonitorThread extends Thread {
	private final int defaultCount = 5;

	private boolean running = true;

	/**
	 * Wall-clock millis of the last dump decision; 0 means none yet, so the first qualifying pass
	 * always dumps.
	 */
	private static long lastServiceDumpTime = 0;

	private HashMap traceCache = null;

	public ActiveServiceMonitorThread(String threadName) {
		super(threadName);
		setDaemon(true);
	}

	/**
	 * Loops until running is cleared; a Throwable from any pass is logged and the loop goes on, so
	 * one bad pass does not end monitoring.
	 */
	public void run() {
		while (running) {
			try {
				if (Config.isAgentEnabled()) {
					try {
						sendActiveServiceData();
					} catch (Exception e) {
						Logger.error(Util.excpetionToStacktraceString(e));
					}
				}
				SleepUtil.sleep(5000);

			} catch (Throwable th) {
				StringBuffer sb = null;
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				th.printStackTrace(new PrintStream(baos));
				String error = baos.toString();
				try {
					baos.close();
				} catch (IOException e) {
					Logger.error(error);
				}
				Logger.error(error);
			}
		}
	}

	private void sendActiveServiceData() {
		if (AgentManager.commonTcpSender != null) {
			AgentManager.commonTcpSender.send(buildActiveServiceProtocol());
		}
	}

	/**
	 * Returns the header plus one length-prefixed body holding each non-null trace object's
	 * record, or null if the active set cannot be read or a write fails.
	 */
	private byte[] buildActiveServiceProtocol() {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		PrintStream threadStream = null;
		PrintStream serviceStream = null;

		int activeServiceCnt = 0;
		int i = 0;
		boolean dumpStack = false;

		if (Config._isDebugActiveServiceSendInfo) {
			Logger.debug(">> toActiveServiceProtocol start");
		}
		Iterator iterator = null;
		try {
			HashMap traceCache = (HashMap) TraceThread.getActiveTraceObjects();

			Collection c = traceCache.values();
			// The count comes from the map size, not from the iterated objects, so null entries
			// skipped below still count in the dump headers.
			activeServiceCnt = traceCache.size();
			iterator = c.iterator();
		} catch (Exception e) {
			if (Config._isDebugActiveServiceSendInfo) {
				Logger.debug(">> toActiveServiceProtocol Exception msg=" + e.getMessage() + ", return null");
			}
			Logger.error(">> toActiveServiceProtocol Exception msg=" + Util.excpetionToStacktraceString(e), false);
			return null;
		}

		if (Config._isDebugActiveServiceSendInfo) {
			Logger.debug(">> toActiveServiceProtocol activeServiceCnt=" + activeServiceCnt);
		}

		// Example: with serviceDumpLimit 10, nine active services never dump, while ten or more
		// may, subject to isServiceDumpDue.
		if (!Config.isLiteVersion() && Config.serviceDumpLimit <= activeServiceCnt) {
			// The due check runs before the per-kind flags are tested, so the interval timestamp
			// advances even when both service and thread dumps are off.
			if (isServiceDumpDue()) {
				if (Config.serviceDump) {
					serviceStream = Config.getServiceDumpStream(false);
					if (serviceStream != null) {
						Util.printSystemProperties(serviceStream);
						serviceStream.println();
						serviceStream.print(">>> Service Dump List");
						serviceStream.println(" ( Active Threads = " + activeServiceCnt + " )");
					}
				}
				if (Config.serviceDumpThread) {
					// JDK 6 to 8 use ThreadDump and JDK 5 uses ThreadDumps; any other JVM falls
					// back to per-object stack dumps through dumpStack.
					if (Config.isJDK5678) {
						threadStream = Config.getServiceDumpStream(true);
						if (threadStream != null) {
							Util.printSystemProperties(threadStream);
							threadStream.println();
							threadStream.print(">>> Thread Dump List");
							threadStream.println(" ( Active Threads = " + activeServiceCnt + " )");
							if (Config.isJDK678)
								ThreadDump.dumpAllThreads(threadStream);
							else
								ThreadDumps.dumpAllThreads(threadStream);

						}
					} else {
						dumpStack = true;
					}
				}
			}

		}
		byte[] resultBytes = null;
		try {

			// header write
			ByteUtil.writePadded(baos, Constants.HEADER_PROTOCOL_TYPE_ACTIVE_SERVICE37_BYTES, 20);
			// Frame layout: a 20-byte padded protocol type, the agent name bytes, an int body
			// length, then the body.
			baos.write(Config.AGENT_NAME);

			if (Config._isDebugActiveServiceSendInfo) {
				Logger.debug(">> toActiveServiceProtocol  header write baos size =" + baos.size());
			}

			if (dumpStack) {
				// The file name is placed in the static TraceObjects.dumpStackFileName before any
				// trace object is flagged with dumpStack below.
				TraceObjects.dumpStackFileName = Config.getDumpFileName(true);
				Logger.writeThreadDump(TraceObjects.dumpStackFileName, Util.getSystemProperties());
				Logger.writeThreadDump(TraceObjects.dumpStackFileName, "\n");
				Logger.writeThreadDump(TraceObjects.dumpStackFileName, ">>> Stack Dump List : "
						+ (TimeUtil.formatNow("yyyy-MM-dd HH:mm:ss:SSS")));
				Logger.writeThreadDump(TraceObjects.dumpStackFileName, " ( Active Threads = " + activeServiceCnt + " )\n");
			}

			StringBuffer sb = new StringBuffer();
			ByteWriter bytes_info = new ByteWriter();
			byte[] tobject;
			//////////////////////////////////////////////////////////////////////////////////////////
			// Tobject들 순회하며 출력
			while (iterator.hasNext()) {
				Object obj = null;
				obj = iterator.next();
				if (obj == null)
					continue;
				TraceObjects tobject0 = null;
				tobject0 = (TraceObjects) obj;
				if (dumpStack) {
					tobject0.dumpStack = true;
				}
				if (Config.serviceDump && serviceStream != null) {
					// i is the zero-based position among non-null objects and serves as the entry
					// index in the service dump.
					tobject0.serviceDump(serviceStream, i);
				}

				// Every object appends its record to one shared ByteWriter, so the body is their
				// records back to back.
				tobject0.writeByteArray(true, bytes_info);

				i++;
				if (Config._isDebugActiveServiceSendInfo) {
					Logger.debug(">> toActiveServiceProtocol  cnt[" + i + "] , isActiveNameClipping=" + Config.isActiveNameClipping + ",  elapsedTimeSec="
							+ tobject0.getElapsedTime());

				}
			}

			tobject = bytes_info.toByteArray();
			// The length written is the total body size in bytes, not the record count.
			ByteUtil.writeInt(baos, tobject.length);
			ByteUtil.writePadded(baos, tobject, tobject.length);
		} catch (Exception e) {
			Logger.error("toActiveServiceProtocol error : " + Util.excpetionToStacktraceString(e), false);
			return null;
		} finally {
			// Taken in finally; after a write error the catch returns null instead, so no
			// partial frame is returned.
			resultBytes = baos.toByteArray();
			// Both dump streams are closed here whether or not the frame was built.
			if (threadStream != null) {
				try {
					threadStream.close();
				} catch (Exception ee) {
				}
			}
			if (serviceStream != null) {
				try {
					serviceStream.close();
				} catch (Exception ee) {
				}
			}
			if (baos != null) {
				try {
					baos.close();
				} catch (Exception ee) {
				}
			}
		}
		return resultBytes;
	}

	/**
	 * Returns true and records now on the first call, then only when strictly more than
	 * serviceDumpInterval seconds have passed; for example, an interval of 300 allows at most one
	 * dump per 300000 ms.
	 */
	private boolean isServiceDumpDue() {

		long current = System.currentTimeMillis();

		if (lastServiceDumpTime == 0) {
			lastServiceDumpTime = current;
			return true;
		} else {
			long diff = current - lastServiceDumpTime;
			if (diff > Config.serviceDumpInterval * 1000) {
				lastServiceDumpTime = current;
				return true;
			}
		}
		return false;
	}

}
