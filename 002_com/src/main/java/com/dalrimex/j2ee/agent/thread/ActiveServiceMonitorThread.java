/*
 * Daemon loop that, every five seconds while the agent is enabled, builds a packet describing the
 * active traced services and sends it through AgentCore.commonSender. Building the packet also
 * clears stale traces. When the active count reaches the dump limit and the dump interval has
 * passed, it writes service and thread dump headers to dump streams. threadDump performs a similar
 * dump on demand. The constructor only creates the thread; start must be called to begin the loop.
 */
package com.dalrimex.j2ee.agent.thread;

import com.quavilix.j2ee.agent.io.IoUtils;
import com.dalrimex.j2ee.agent.core.AgentCore;
import com.dalrimex.j2ee.agent.config.Config;
import com.dalrimex.j2ee.agent.entity.TraceObjects;
import com.dalrimex.j2ee.agent.log.Logger;
import com.dalrimex.j2ee.agent.util.Util;
import com.dalrimex.j2ee.agent.util.MacAddressUtil;
import com.dalrimex.j2ee.codec.Sleeper;
import com.dalrimex.j2ee.codec.PacketWriter;
import com.dalrimex.j2ee.net.Packet;

import java.io.IOException;
import java.io.PrintStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class ActiveServiceMonitorThread extends Packet implements Runnable {
	/**
	 * Seconds between cycles, multiplied by 1000 to get the millisecond sleep.
	 */
	private final int checkIntervalSec = 5;
	private boolean running = true;
	/**
	 * Static, so all instances share one dump clock; 0 means no dump has happened yet.
	 */
	private static long lastServiceDumpTime = 0L;
	private HashMap traceMap = null;
	private final Thread monitorThread;

	public ActiveServiceMonitorThread(String name) {

		this.monitorThread = new Thread(this);
		this.monitorThread.setName(name);
		this.monitorThread.setDaemon(true);

	}

	/**
	 * Catching Throwable around each cycle keeps the loop running after any error, including one
	 * raised while sleeping.
	 */
	public void run() {

		while (this.running) {

			try {
				
				if (Config.isAgentEnabled()) {
					try {
						sendActiveServiceData();
					} catch (Exception e) {
						Logger.error(Util.excpetionToStacktraceString(e));
					}
				}
				Sleeper.sleep(checkIntervalSec * 1000l);
				
			} catch (Throwable e) {
				Logger.error(Util.excpetionToStacktraceString(e));
			}
		}
	}

	
	/**
	 * Nothing is built when no sender is set.
	 */
	private void sendActiveServiceData() {
		if (AgentCore.commonSender != null) {
			byte[] buff = buildActiveServiceProtocol();
			AgentCore.commonSender.send(buff);
		}
	}

	/**
	 * Layout: a long holding the active count, then each trace's serialized bytes, all wrapped by
	 * buildPacket with the agent id and fixed type strings. Returns null when the active list
	 * cannot be read or serialization fails.
	 */
	private byte[] buildActiveServiceProtocol() {
		byte[] b = null;
		int activeServiceCnt = 0;
		int idx = 0;
		TraceObjects tObject = null;
		PrintStream serviceDumpPs = null;
		PrintStream threadDumpPs = null;
		List activeTraceObjects = null;
		int dumpListSize=0;
		if(Config._isDebugActiveServiceSendInfo){Logger.debug(">> toActiveServiceProtocol start");}
		try{
			activeTraceObjects = TraceThread.getActiveTraceObjects();
			activeServiceCnt = activeTraceObjects.size();
		}catch(Exception e){
			if(Config._isDebugActiveServiceSendInfo){
				Logger.debug(">> toActiveServiceProtocol Exception msg="+e.getMessage()+", return null");
			}
			Logger.error(">> toActiveServiceProtocol Exception msg="+Util.excpetionToStacktraceString(e), false);
			return b;
		}
		if(Config._isDebugActiveServiceSendInfo){
			Logger.debug(">> toActiveServiceProtocol activeServiceCnt="+activeServiceCnt);
		}
		
		// A dump happens only outside lite mode, when the active count is at least
		// serviceDumpLimit. isServiceDumpDue is evaluated last, so the interval clock advances
		// only when the other two conditions hold. Example: a limit of 10, 12 active traces and an
		// elapsed interval produce a dump.
		if (Config.isLiteVersion()==false && Config.serviceDumpLimit <= activeServiceCnt && isServiceDumpDue()) {
			if (Config.serviceDump) {
				serviceDumpPs = Config.getServiceDumpStream(false);
				if (serviceDumpPs != null) {
					Util.printSystemProperties(serviceDumpPs);
					serviceDumpPs.println();
					serviceDumpPs.print(">>> Service Dump List");
					serviceDumpPs.println(" ( Active Threads = " + activeServiceCnt	+ " )");
				}
			}
			if (Config.serviceDumpThread) {
				threadDumpPs = Config.getServiceDumpStream(true);
				if (threadDumpPs != null) {
					Util.printSystemProperties(threadDumpPs);
					threadDumpPs.println();
					threadDumpPs.print(">>> Thread Dump List");
					threadDumpPs.println(" ( Active Threads = " + activeServiceCnt + " )");
					MacAddressUtil.printMacAddress(threadDumpPs);
				}
			}
		}
		try {
			PacketWriter packetWriter = new PacketWriter();
			// Every listed trace is written in the loop, including traces cleared below, so this
			// count describes the entries that follow.
			packetWriter.writeLong((long) activeServiceCnt);
			for (Iterator iter = activeTraceObjects.iterator(); iter.hasNext();) {
				tObject = (TraceObjects) iter.next();

				// clear traces that ran too long or whose thread is gone
				int serviceSec = tObject.getElapsedTime();
				// A trace is cleared when its elapsed value is not positive or its thread is
				// missing or dead. It is also cleared when the removal limit is enabled (above -1)
				// and the elapsed value exceeds the limit times 1000. Example: a limit of 60
				// clears a trace at 60001 but not at 60000.
				if(serviceSec > 0 && tObject.executionThread !=null 
						&& tObject.executionThread.isAlive()){
					if ((Config._removeActiveServiceDuration > -1)	&& (serviceSec > (Config._removeActiveServiceDuration * 1000))) {
						TraceThread.clearThreadTraceObjects(tObject);
					}					
				}else{
					TraceThread.clearThreadTraceObjects(tObject);
				}
				// active service dump
				if (Config.serviceDump) {
					if (serviceDumpPs != null) {
						tObject.serviceDump(serviceDumpPs, idx);
					}
				}
				// active service send
				tObject.writeByteArray(true, packetWriter);
				idx++;
				
				if(Config._isDebugActiveServiceSendInfo){
					Logger.debug(">> toActiveServiceProtocol  cnt["+idx+"] , isActiveNameClipping="+Config.isActiveNameClipping+", "+" elapsedTimeSec="+tObject.getElapsedTime());
				}
			}
			b = packetWriter.toByteArray();
			if(Config._isDebugActiveServiceSendInfo){
				Logger.debug(">> toActiveServiceProtocol  header write data size = "+b.length);
			}
			return buildPacket(Config.agentId, "J2EEAGT0_3.0C", "J2EE_ACTIVE", b);

		} catch (Exception e) {
			
			Logger.error("toActiveServiceProtocol error : " + Util.excpetionToStacktraceString(e), false);
			return null;
		}finally {
			// Both dump streams are closed on every exit path, including when serialization fails.
			IoUtils.closeOutputStream(threadDumpPs);
			IoUtils.closeOutputStream(serviceDumpPs);
		}

	}


	/**
	 * Returns true on the first call, and afterwards only when more than serviceDumpInterval*1000
	 * milliseconds have passed; the timestamp is reset whenever it returns true. Example: with an
	 * interval of 300, after a dump at time t the next true comes at t+300001 ms or later.
	 */
	private boolean isServiceDumpDue() {
		boolean result = false;
		long compareSec = 0L;

		long now = System.currentTimeMillis();

		if (lastServiceDumpTime == 0l) {
			lastServiceDumpTime = now;
			result = true;
		} else {
			compareSec = now - lastServiceDumpTime;

			if (compareSec > (Config.serviceDumpInterval * 1000)) {
				result = true;
				lastServiceDumpTime = now;
			}
		}

		return result;
	}

	
	/**
	 * Returns null; the monitor sends the bytes from buildActiveServiceProtocol instead.
	 */
	@Override
	public byte[] toPacket() throws IOException {
		return null;
	}

	public void start() {
		this.monitorThread.start();
	}

	/**
	 * Unlike the periodic path, this dump ignores the limit and the interval, clears no traces and
	 * sends nothing. The header count comes from getActiveTraceObjectsCnt, which is read before
	 * the list is fetched, so it can differ from the number of entries listed.
	 */
	public void threadDump() {
		PrintStream serviceDumpPs = null;
		PrintStream threadDumpPs = null;
		try {
			if (Config.isLiteVersion()==false) {
				int activeServiceCnt = TraceThread.getActiveTraceObjectsCnt();
				if (Config.serviceDump) {
					serviceDumpPs = Config.getServiceDumpStream(false);
					if (serviceDumpPs != null) {
						Util.printSystemProperties(serviceDumpPs);
						serviceDumpPs.println();
						serviceDumpPs.print(">>> Service Dump List");
						serviceDumpPs.println(" ( Active Threads = " + activeServiceCnt	+ " )");
						
						TraceObjects tObject = null;
						List activeTraceObjects = null;
						int idx=0;
						activeTraceObjects = TraceThread.getActiveTraceObjects();
						for (Iterator iter = activeTraceObjects.iterator(); iter
								.hasNext();) {
							tObject = (TraceObjects) iter.next();
							if (Config.serviceDump) {
								if (serviceDumpPs != null) {
									tObject.serviceDump(serviceDumpPs, idx);
									idx++;
								}
							}
						}	
						
					}
				}
				// The thread dump header is written only when Config.isJDK5678 is also set, a
				// condition the periodic path does not check.
				if (Config.serviceDumpThread && Config.isJDK5678) {
					
					threadDumpPs = Config.getServiceDumpStream(true);
					if (threadDumpPs != null) {
						Util.printSystemProperties(threadDumpPs);
						threadDumpPs.println();
						threadDumpPs.print(">>> Thread Dump List");
						threadDumpPs.println(" ( Active Threads = "	+ activeServiceCnt + " )");
						MacAddressUtil.printMacAddress(threadDumpPs);
					}
				}
			}
		} finally {
			IoUtils.closeOutputStream(threadDumpPs);
			IoUtils.closeOutputStream(serviceDumpPs);
		}
	}
}
