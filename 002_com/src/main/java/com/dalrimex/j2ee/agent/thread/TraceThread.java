/*
 * Moves finished trace records from a shared queue to the network on one daemon worker thread, and
 * holds the current trace record of each request thread. Any thread calls addTraceObjects to
 * enqueue. The worker, once start() is called, takes each record and, while the agent is enabled,
 * sends a J2EE_TRACE packet, a SecuLogic packet, a J2EE_LEAK report when leaks were counted, and
 * an access log line if enabled. Setting or clearing the thread's record also updates
 * TraceWarpper, which answers the active-trace queries.
 */
package com.dalrimex.j2ee.agent.thread;

import com.dalrimex.j2ee.common.queue.MessageQueue;
import com.dalrimex.j2ee.agent.core.AgentCore;
import com.dalrimex.j2ee.agent.config.Config;
import com.dalrimex.j2ee.agent.entity.TraceObjects;
import com.dalrimex.j2ee.agent.log.AccessLogger;
import com.dalrimex.j2ee.agent.log.Logger;
import com.dalrimex.j2ee.agent.trace.TraceWarpper;
import com.dalrimex.j2ee.agent.util.Util;
import com.dalrimex.j2ee.agent.util.BoundedQueue;
import com.dalrimex.j2ee.codec.PacketWriter;
import com.dalrimex.j2ee.net.Packet;

import java.io.IOException;
import java.util.List;

public class TraceThread extends Packet implements Runnable {

	private static ThreadLocal threadTraceObjects = new ThreadLocal();
	
	private static MessageQueue traceQueue = new BoundedQueue("TraceThread-Queue", 1000);
	
	/**
	 * The worker runs this object's run(); the constructor does not start it.
	 */
	private final Thread worker = new Thread(this);

	public static int traceSendCount = 0;
	public static int errorCount = 0;
	
	public static void addTraceObjects(TraceObjects traceObjects) {
		traceQueue.put(traceObjects);
	}
	
	public TraceThread(String name) {
		worker.setDaemon(true);
		worker.setName(name);
	}

	public void run() {
		while (true) {
			try {
				TraceObjects traceObjects = (TraceObjects)traceQueue.take();
				// Records taken while the agent is disabled are dropped, not requeued.
				if(Config.isAgentEnabled()) {
					// send j2ee trace packet
					AgentCore.traceSender.sendPacket(buildPacket(Config.agentId, "J2EEAGT0_3.0C", "J2EE_TRACE", traceObjects.toProtocol30(false)));
					
					// SecuLogic tx packet
					AgentCore.secuLogicTraceSender.send(traceObjects.toSecuLogicTxSendPacket());
					
					// Jdbc leak
					reportJdbcLeak(traceObjects);
					
					if(Config.accessLogEnable) {
						AccessLogger.getInstance().log(traceObjects.toAccessLogString());
					}
				}
			} catch (Throwable t) {
				// Failures are logged and the loop moves on to the next record, so one bad record
				// does not stop the worker.
				Logger.error(t.getMessage());
			}
		}
	}

	public void start() {
		worker.start();
	}
	

	public static void setThreadTraceObjects(TraceObjects traceObject) {
	    TraceWarpper.setThreadTraceObjects(traceObject);
		threadTraceObjects.set(traceObject);
	}

	public static TraceObjects getThreadTraceObjects() {
		return (TraceObjects)threadTraceObjects.get();
	}

	public static void clearThreadTraceObjects(TraceObjects traceObject) {
		TraceWarpper.clearThreadTraceObjects(traceObject);
		threadTraceObjects.set(null);
	}

	public static List getActiveTraceObjects() {
		return TraceWarpper.getActiveTraceObjects();
	}
	
	public static int getActiveTraceObjectsCnt() {
		return TraceWarpper.getActiveTraceObjectsCnt();
	}
	
	private void reportJdbcLeak(TraceObjects traceObjects) {
		if(traceObjects.jdbcConnectionLeakCnt <= 0) {
			return;
		}
		
		try {
			// Body layout: leak count as a long, then for each leak exception a nested block
			// holding uri, start time and stack trace.
			PacketWriter bodyWriter = new PacketWriter();
			// leak 건수
			bodyWriter.write((long) traceObjects.jdbcConnectionLeakCnt);
			
			for(Exception ex : (List<Exception>) traceObjects.findAllByJdbcLeak()) {
				byte[] bodyBytes = new PacketWriter()
				.write(traceObjects.uri)
				.write(traceObjects.sTime)
				.write(Util.excpetionToStacktraceString(ex))
				.toByteArray(); 
				
				bodyWriter.write(bodyBytes, true);
			}
			
			byte[] packets = buildPacket(Config.agentId, "J2EEAGT0_3.0C", "J2EE_LEAK", bodyWriter.toByteArray());
			AgentCore.traceSender.sendPacket(packets);
		} catch (Throwable t) {
			Logger.error(Util.excpetionToStacktraceString(t));
		} finally {
			// Cleared whether or not sending worked, so the record stops holding the leak
			// exceptions.
			traceObjects.usedConnectionExceptions = null;
		}
	}

	@Override
	public byte[] toPacket() throws IOException {
		return null;
	}
	
}
