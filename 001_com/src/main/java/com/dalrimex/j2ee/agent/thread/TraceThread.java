/*
 * Queues finished TraceObjects and drains them on a daemon thread. For each trace the thread
 * optionally hands it to the transaction-send thread, then, if the agent is enabled, sends its
 * protocol bytes over the agent's TCP sender. It also sends one leak packet per stored connection
 * exception and optionally writes an access log line. Producers call addTraceObjects; run blocks
 * in take and handles one item at a time. Separate static helpers track the calling thread's trace
 * in a ThreadLocal and in an active-trace registry: a local map keyed by thread name before Java
 * 5, otherwise TraceWarpper.
 */
package com.dalrimex.j2ee.agent.thread;

import com.dalrimex.j2ee.queue.BoundedBuffer;
import com.dalrimex.j2ee.queue.MessageBuffer;
import com.dalrimex.j2ee.agent.Constants;
import com.dalrimex.j2ee.agent.core.AgentManager;
import com.dalrimex.j2ee.agent.config.Config;
import com.dalrimex.j2ee.agent.entity.TraceObjects;
import com.dalrimex.j2ee.agent.log.AccessLogger;
import com.dalrimex.j2ee.agent.log.Logger;
import com.dalrimex.j2ee.agent.trace.TraceWarpper;
import com.dalrimex.j2ee.agent.util.BlockingBuffer;
import com.dalrimex.j2ee.agent.util.ByteUtil;
import com.dalrimex.j2ee.agent.util.JavaVersion;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.WeakHashMap;

public class TraceThread extends Thread {
	/**
	 * Set and cleared in both Java-version branches, so getThreadTraceObjects works either way.
	 */
	private static ThreadLocal threadTraceObjects = new ThreadLocal();
	private static Map activeTraceMap;

	private static MessageBuffer traceQueue; 
	
	static {
		if (Config._isTraceThreadSyncMapEnable == false) {
			activeTraceMap = new HashMap();
		} else {
			activeTraceMap = Collections.synchronizedMap(new WeakHashMap());
		}
	}
	
	static{
		// < java 5  버전 
		if(JavaVersion.isAtLeast15() == false) { 

			// Both buffer choices are created with the same name and a limit of 1000; the running
			// Java version alone decides which one is used.
			traceQueue = new BoundedBuffer("TraceThread-Queue",1000);

			// >= 5 버전 
		} else {
			traceQueue = new BlockingBuffer("TraceThread-Queue", 1000);
		} 
		
	} 

	
	/**
	 * Producers only enqueue here; all sending happens later on the run thread.
	 */
	public static void addTraceObjects(TraceObjects to){
		traceQueue.put(to);
	}

	public TraceThread(String name){
		super(name);
		setDaemon(true);
	}

	public void run(){
		TraceObjects tos = null;
		while(true) {
			try {
				
				tos = (TraceObjects) traceQueue.take();

				// This check does not depend on isAgentEnabled, so this path still runs when the
				// TCP path below is off.
				if (Config.secuLogicSendEnable) {
					IgAgentTransactionSendThread.getInstance().addJ2eeTransaction(tos.toSecuLogic());
				}

				if(Config.isAgentEnabled()){
					AgentManager.traceTcpSender.send(tos.toProtocol30(false));
					
					// Called after the main trace packet, so leak packets go out on the same TCP
					// sender after the transaction they belong to.
					this.sendLeakInfo(tos);
					
					if (Config.accessLogEnable)
						AccessLogger.getInstance().log(tos.toAccessLogString());
				}
			} catch (Throwable e) {
				
				// Catching Throwable keeps the daemon loop alive; the failing item is dropped and
				// the next take proceeds.
				Logger.error(e.getMessage());
			}
		}
	}

	public void dumpRunningService() {
		PrintStream ps = null;
		try {
			ps = Logger.getDumpStream();
		} catch (Exception e) {
			e.printStackTrace(Logger.getLogWriter());
		} finally {
			if (ps != null) {
				try {
					ps.close();
				} catch (Exception e) {}
			}
		}
	}

	public static int inCount = 0, outCount=0;  

	/**
	 * Before Java 5 the trace is keyed by thread name, so a second trace under the same name
	 * replaces the first, and prev holds the replaced one.
	 */
	public static void setThreadTraceObjects(TraceObjects tos){
		
		if(JavaVersion.isAtLeast15() == false)  {
			Object prev = activeTraceMap.put(tos.threadName, tos);
			if (Config._isDebugActiveServiceManageInfo)
				Logger.debug(">> setThreadTraceObjects "+" inCnt=" + (inCount) + ", outCnt=" + outCount + ", tos.threadName=" + tos.threadName + ", Obj =" + prev );
			inCount++;  
		} else {
			TraceWarpper.setThreadTraceObjects(tos); 
		}
		threadTraceObjects.set(tos);
	}
	
	public static TraceObjects getThreadTraceObjects(){
		Object old =  threadTraceObjects.get();
		if(old == null) return null;
		return (TraceObjects)old;
	}
	
	/**
	 * The pre-Java-5 path removes by tos.threadName, so pass the same trace that was registered.
	 */
	public static void clearThreadTraceObjects(TraceObjects tos){
		if(JavaVersion.isAtLeast15() == false) {

			Object prev = activeTraceMap.remove(tos.threadName);
			if (Config._isDebugActiveServiceManageInfo)
				Logger.debug(">> clearThreadTraceObjects " + " inCnt=" + inCount + ", outCnt=" + (outCount) + ", tos.threadName=" + tos.threadName + ", Obj =" + prev);
			outCount++;
		} else {
			TraceWarpper.clearThreadTraceObjects(tos); 
		}
		threadTraceObjects.set(null); 
	}

	/**
	 * Before Java 5 the caller gets a copy taken under the map's lock, so later puts and removes
	 * do not affect it.
	 */
	public static Object getActiveTraceObjects() {
		if(JavaVersion.isAtLeast15() == false)  {
			synchronized (activeTraceMap) {
				return new HashMap(activeTraceMap);
			}
		} else {
			 return TraceWarpper.getActiveTraceObjects();
		}
	}

	public static int getActiveTraceObjectsCnt() {
		if(JavaVersion.isAtLeast15() == false)  {
			return activeTraceMap.size();
		} else {
			 return TraceWarpper.getActiveTraceObjectsCnt();
		}
	}
	
	
	private void sendLeakInfo(final TraceObjects tos) {
		// One packet is built per stored exception, and only when at least one leak was counted.
		if (tos.jdbcConnectionLeakCnt <= 0) return;
		
		Iterator it = tos.usedConnectionExceptions.values().iterator();
		while(it.hasNext()) {
			int pos = 0;
			final Exception e = (Exception)it.next();
			final ByteArrayOutputStream baos = new ByteArrayOutputStream(); 
			e.printStackTrace(new PrintStream(baos));
			
			byte[] uriBytes = tos.uri.getBytes();
			byte[] errBytes = baos.toByteArray();
			// header(20) + agent name(4) + count(4) + sTime(8) + uri length(4) + stack trace length(4)
			int length = 20 + 4 + 4 + 8 + 4 + 4;
			length += uriBytes.length;
			length += errBytes.length;
			byte[] sendBytes = new byte[length];
			System.arraycopy(Constants.HEADER_PROTOCOL_TYPE_LEAK_BYTES, 0, sendBytes, pos, Constants.HEADER_PROTOCOL_TYPE_LEAK_BYTES.length);
			// The offset advances by a fixed 20, so later fields stay at fixed positions.
			pos+=20;
			System.arraycopy(Config.AGENT_NAME, 0, sendBytes, pos, Config.AGENT_NAME.length);
			pos+=4;
			// The count field is 1 because each packet carries one stack trace.
			System.arraycopy(ByteUtil.toBytes(1), 0, sendBytes, pos, 4);
			pos+=4;
			System.arraycopy(ByteUtil.toBytes(tos.sTime), 0, sendBytes, pos, 8);
			pos+=8;
			System.arraycopy(ByteUtil.toBytes(uriBytes.length), 0, sendBytes, pos, 4);
			pos+=4;
			System.arraycopy(uriBytes, 0, sendBytes, pos, uriBytes.length);
			pos+=uriBytes.length;
			System.arraycopy(ByteUtil.toBytes(errBytes.length), 0, sendBytes, pos, 4);
			pos+=4;
			System.arraycopy(errBytes, 0, sendBytes, pos, errBytes.length);
			pos+=errBytes.length;
			AgentManager.traceTcpSender.send(sendBytes);
		}
		tos.usedConnectionExceptions = null;
	}
}
