/*
 * Pulls TraceObjects queued by addTraceObjects on one daemon worker thread and sends each one on.
 * When that send is enabled, it goes to the transaction send thread. While the agent is enabled,
 * it also goes out as a J2EE_TRACE packet on MainServer.traceTcpSendThread, with a J2EE_LEAK
 * packet when JDBC connection leaks were counted, plus an access-log line if access logging is on.
 * The static helpers keep each request thread's current TraceObjects in a ThreadLocal and register
 * it with TraceWarpper, which answers the active-object queries.
 */
package com.dalrimex.j2ee.agent.thread;

import com.dalrimex.j2ee.agent.config.Config;
import com.dalrimex.j2ee.agent.entity.TraceObjects;
import com.dalrimex.j2ee.agent.log.AccessLogger;
import com.dalrimex.j2ee.agent.log.Logger;
import com.dalrimex.j2ee.agent.main.MainServer;
import com.dalrimex.j2ee.agent.trace.TraceWarpper;
import com.dalrimex.j2ee.agent.util.DataQueue15;
import com.dalrimex.j2ee.agent.util.Util;
import com.dalrimex.j2ee.common.util.CommonByteArrayOutput;
import com.dalrimex.j2ee.net.AbstractPacket;
import com.dalrimex.j2ee.util.queue.Queue;

import java.io.IOException;
import java.util.List;

public class TraceThread extends AbstractPacket implements Runnable {

	private static ThreadLocal<TraceObjects> traceThreadObjects = new ThreadLocal<TraceObjects>();
	private static Queue queue = new DataQueue15("TraceThread-Queue", 1000);
	
	/**
	 * The class is only a Runnable, so this wrapped thread does the work and start() must be
	 * called to launch it.
	 */
	private final Thread _t = new Thread(this);
	
	public static int inCount = 0;
	public static int outCount = 0;
	
	public static void addTraceObjects(TraceObjects tos) {
		queue.put(tos);
	}
	
	public TraceThread(String desc) {
		_t.setDaemon(true);
		_t.setName(desc);
	}
	
	public void run() {
		// Any Throwable from one object is logged by message only, and the loop goes on with the
		// next.
		for (;;) {
			try {
				TraceObjects tos = (TraceObjects) queue.pop();
				if (Config.secuLogicSendEnable) {
					IgAgentTransactionSendThread.getInstance().addJ2eeTransaction(tos.toSecuLogic());
				}
				if(Config.isAgentEnabled()) {
					MainServer.traceTcpSendThread.put(firePacket(Config.agentID, "J2EEAGT0_3.0C", "J2EE_TRACE", tos.toProtocol30(false)));
					checkConnectionLeak(tos);
					if ( Config.accessLogEnable) {
						AccessLogger.getInstance().log(tos.toAccessLogString());
					}
				}
			} catch (Throwable th) {
				Logger.error(th.getMessage());
			}
		}
	}
	
	public void start() {
		_t.start();
	}
	
	public static void setThreadTraceObjects(TraceObjects tos) {
		TraceWarpper.setThreadTraceObjects(tos);
		// Sets both the TraceWarpper entry and this thread's ThreadLocal; clearThreadTraceObjects
		// resets both.
		traceThreadObjects.set(tos);
	}
	
	public static TraceObjects getThreadTraceObjects() {
		return traceThreadObjects.get();
	}
	
	public static void clearThreadTraceObjects(TraceObjects tos) {
		TraceWarpper.clearThreadTraceObjects(tos);
		traceThreadObjects.set(null);
	}
	
	public static List<TraceObjects> getActiveTraceObjects() {
		return TraceWarpper.getActiveTraceObjects();
	}
	
	public static int getActiveTraceObjectsCnt() {
		return TraceWarpper.getActiveTraceObjectsCnt();
	}

	
	private void checkConnectionLeak(TraceObjects tos) {
		// The leak packet holds the leak count as a decimal, then one nested record per leak
		// exception with the uri, sTime and stack trace.
		if(tos.jdbcConnectionLeakCnt <= 0) return;
		try {
			CommonByteArrayOutput cbo = new CommonByteArrayOutput();
			cbo.writeDecimal(tos.jdbcConnectionLeakCnt);
			for(Exception error : tos.findAllByJdbcLeak()) {
				cbo.write(new CommonByteArrayOutput().writeText(tos.uri).writeDecimal(tos.sTime).writeText(Util.excpetionToStacktraceString(error)).toByteArray(), true);
			}
			MainServer.traceTcpSendThread.put(firePacket(Config.agentID, "J2EEAGT0_3.0C", "J2EE_LEAK", cbo.toByteArray()));
		} catch(Throwable e) {
			Logger.error(Util.excpetionToStacktraceString(e));
		} finally {
			// Runs whether or not the send succeeded, dropping the object's reference to its
			// connection exceptions.
			tos.usedConnectionExceptions = null;
		}
	}
	
	public byte[] toPacket() throws IOException {
		return null;
	}
	
}
