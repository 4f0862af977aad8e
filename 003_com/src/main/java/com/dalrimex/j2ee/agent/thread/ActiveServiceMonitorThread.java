/*
 * Reports the agent's active services on a timer. A daemon thread wakes every five seconds and,
 * while the agent is enabled, builds a J2EE_ACTIVE packet from TraceThread's active trace objects.
 * It queues that packet on MainServer's common TCP send thread. While building the packet it
 * clears trace objects whose thread is gone or whose elapsed time passed a configured limit. When
 * enough services are active and the dump interval allows, it also writes service and thread
 * dumps. threadDump writes the same dumps on demand without the limit or interval checks, and
 * start must be called before anything is sent.
 */
package com.dalrimex.j2ee.agent.thread;

import com.quavilix.j2ee.agent.util.FileUtil;
import com.dalrimex.j2ee.agent.config.Config;
import com.dalrimex.j2ee.agent.entity.TraceObjects;
import com.dalrimex.j2ee.agent.log.Logger;
import com.dalrimex.j2ee.agent.main.MainServer;
import com.dalrimex.j2ee.agent.util.Jdk6Util;
import com.dalrimex.j2ee.agent.util.Util;
import com.dalrimex.j2ee.common.util.CommonByteArrayOutput;
import com.dalrimex.j2ee.common.util.ThreadUtil;
import com.dalrimex.j2ee.net.AbstractPacket;

import java.io.IOException;
import java.io.PrintStream;
import java.util.HashMap;
import java.util.List;

public class ActiveServiceMonitorThread extends AbstractPacket implements Runnable {

	
	/**
	 * The thread field initializer runs before this body, so thread is already built here and gets
	 * this name; as a daemon it will not keep the JVM alive.
	 */
	public ActiveServiceMonitorThread(String desc){
		thread.setName(desc);
		thread.setDaemon(true);
	}
	
	private final int interval = 5;
	private boolean keepGoing = true;
	/**
	 * Static, so the dump interval is shared by every instance; zero means no dump has happened
	 * yet.
	 */
	private static long lastDumpTime = 0L;

	private HashMap<String, TraceObjects> activeThread = null;

	private final Thread thread = new Thread(this); 

	/**
	 * The inner catch logs send failures and still reaches the sleep. The outer Throwable catch
	 * keeps the loop alive if the sleep or logging itself throws.
	 */
	public void run() {
		while(keepGoing){
			try{
				// run() 에서 Exception 처리해주지 않으면 thread 가 죽는다.
				if (Config.isAgentEnabled()) {
					try {
						sendActiveProtocol();
					} catch (Exception e) {
						Logger.error(Util.excpetionToStacktraceString(e));
					}
				}
				ThreadUtil.sleep(interval * 1000L);
			} catch(Throwable th){
				Logger.error(Util.excpetionToStacktraceString(th));
			}
		}
	}

	private void sendActiveProtocol() {
		// When the send thread is not set yet, this cycle's data is dropped rather than queued.
		if (MainServer.commonTcpSendThread != null)
			MainServer.commonTcpSendThread.put(toActiveServiceProtocol());
	}

	private byte[] toActiveServiceProtocol() {
		byte[] result = null;
		int cnt = 0;
		PrintStream serviceDumpPs = null;
		PrintStream threadDumpPs = null;
		
		int activeServiceCnt = 0; 
		List<TraceObjects> activeThreads = null;
		
		if(Config._isDebugActiveServiceSendInfo){
			Logger.debug(">> toActiveServiceProtocol start");
		}
		
		try{
			// If fetching the list fails, the method returns before any dump stream is opened, so
			// nothing needs closing on that path.
			activeThreads = TraceThread.getActiveTraceObjects();
			activeServiceCnt = activeThreads.size();
		} catch(Exception e){
			if(Config._isDebugActiveServiceSendInfo){
				Logger.debug(new StringBuilder(">> toActiveServiceProtocol Exception msg=").append(e.getMessage()).append(", return null").toString());
			}
			Logger.error(new StringBuilder(">> toActiveServiceProtocol Exception msg=").append(Util.excpetionToStacktraceString(e)).toString(),false);
			return null;
		}
		
		if(Config._isDebugActiveServiceSendInfo){
			Logger.debug(new StringBuilder(">> toActiveServiceProtocol activeServiceCnt=").append(activeServiceCnt).toString());
		} 
			// isDumpIntervalCheck is evaluated last, so lastDumpTime only advances when the agent
			// is not lite and the active count has reached serviceDumpLimit.
			if(!Config.isLiteVersion() && Config.serviceDumpLimit <= activeServiceCnt && isDumpIntervalCheck()) {
				if(Config.serviceDump){ 
					serviceDumpPs = Config.getServiceDumpStream(false);
					if (serviceDumpPs != null) {
						Util.printSystemProperties(serviceDumpPs);
						serviceDumpPs.println();
						serviceDumpPs.print(">>> Service Dump List");
						serviceDumpPs.println(new StringBuilder(" ( Active Threads = ").append(activeServiceCnt).append(" )").toString());
					}
				}
				
				if (Config.serviceDumpThread) {
					threadDumpPs = Config.getServiceDumpStream(true);
					if (threadDumpPs != null) {
						Util.printSystemProperties(threadDumpPs);
						threadDumpPs.println();
						threadDumpPs.print(">>> Thread Dump List");
						threadDumpPs.println(new StringBuilder(" ( Active Threads = ").append(activeServiceCnt).append(" )").toString());
						Jdk6Util.dumpThread(threadDumpPs);
					}
				}
			}
			
			try {
				
				CommonByteArrayOutput cbaoMain = new CommonByteArrayOutput();
				// The count is written first and every listed object is then written once in the
				// loop below. The receiver therefore gets exactly activeServiceCnt entries.
				cbaoMain.writeDecimal(activeServiceCnt);
				for(TraceObjects tos : activeThreads){
					int elapsedTimeSec = tos.getElapsedTime();
					// An entry is cleared when its elapsed time is not positive or its thread is
					// missing or dead. It is also cleared, if the limit is zero or more, when the
					// elapsed time exceeds the limit times 1000; for example, a limit of 60 clears
					// at above 60000. A cleared entry is still dumped and written into this
					// packet.
					if(elapsedTimeSec > 0 && tos.executionThread != null && tos.executionThread.isAlive()){
						if(Config._removeActiveServiceDuration > -1){
							if(elapsedTimeSec > Config._removeActiveServiceDuration * 1000){
								TraceThread.clearThreadTraceObjects(tos);
							}
						}
					} else {
						TraceThread.clearThreadTraceObjects(tos);
					}
					
					if (Config.serviceDump) {
						if (serviceDumpPs != null) {
							tos.serviceDump(serviceDumpPs, cnt );							
						}
					}
					
					tos.writeByteArray(true, cbaoMain);
					cnt++;
					if(Config._isDebugActiveServiceSendInfo){
						Logger.debug(new StringBuilder(">> toActiveServiceProtocol  cnt[").append(cnt).append("] , isActiveNameClipping=").append(Config.isActiveNameClipping).append(",  elapsedTimeSec=").append(tos.getElapsedTime()).toString());
					}
				}
				
				byte[] data = cbaoMain.toByteArray();
				if(Config._isDebugActiveServiceSendInfo){
					Logger.debug(new StringBuilder(">> toActiveServiceProtocol  header write data size = ").append(data.length).toString());
				}
				
				// firePacket wraps the payload with the agent ID and the two fixed protocol tags.
				// On any failure above, result stays null.
				result = firePacket(Config.agentID, "J2EEAGT0_3.0C", "J2EE_ACTIVE", data);	
		
			}catch(Exception e){
				Logger.error(new StringBuilder("toActiveServiceProtocol error : ").append(Util.excpetionToStacktraceString (e)).toString(), false);
			} finally {
				// Both streams are closed here whether or not encoding failed.
				FileUtil.close(threadDumpPs);
				FileUtil.close(serviceDumpPs);
			}
			
		return result;
	}
	
	// true on the first call and whenever serviceDumpInterval seconds have passed since the last dump
	private boolean isDumpIntervalCheck() {
		
		long thisTime = System.currentTimeMillis();
		if ( lastDumpTime == 0L) {
			lastDumpTime = thisTime;
			return true;
		} else if ( (thisTime - lastDumpTime) > (Config.serviceDumpInterval * 1000) ) {
			lastDumpTime = thisTime;
			return true;
		} else 
			return false;
	}

	/**
	 * Returns null because packets are built by toActiveServiceProtocol instead.
	 */
	public byte[] toPacket() throws IOException { return null; 	}
	public void start() { thread.start(); }
	 /**
	  * Unlike the timed path, this ignores serviceDumpLimit and the dump interval and leaves
	  * lastDumpTime unchanged. The thread dump also requires Config.isJDK5678. The header count
	  * comes from a separate call from the list that is dumped.
	  */
	 public void threadDump() {
	        PrintStream serviceDumpPs = null;
	        PrintStream threadDumpPs = null;
	        try {
	            if (Config.isLiteVersion()) {
	                return ;
	            }
	            
	            int activeServiceCnt = TraceThread.getActiveTraceObjectsCnt();
	            if (Config.serviceDump) {
	                serviceDumpPs = Config.getServiceDumpStream(false);
	                if (serviceDumpPs != null) {
	                    Util.printSystemProperties(serviceDumpPs);
	                    serviceDumpPs.println();
	                    serviceDumpPs.print(">>> Service Dump List");
	                    serviceDumpPs.println(new StringBuilder(" ( Active Threads = ").append(activeServiceCnt).append(" )").toString());
	                    
	                    int readThread =0;
	                    
	                    for (TraceObjects tos : TraceThread.getActiveTraceObjects()) {
	                        if (Config.serviceDump) {
	                            if (serviceDumpPs != null) {
	                                tos.serviceDump(serviceDumpPs, readThread);
	                                readThread++;
	                            }
	                        }
	                    }
	                }
	            }
	            if (Config.serviceDumpThread) {
	                if (Config.isJDK5678) {
	                    threadDumpPs = Config.getServiceDumpStream(true);
	                    if (threadDumpPs != null) {
	                        Util.printSystemProperties(threadDumpPs);
	                        threadDumpPs.println();
	                        threadDumpPs.print(">>> Thread Dump List");
	                        threadDumpPs.println(new StringBuilder(" ( Active Threads = ").append(activeServiceCnt).append(" )").toString());
	                        Jdk6Util.dumpThread(threadDumpPs);
	                    }
	                }
	            }

	        }
	        finally {
	            FileUtil.close(threadDumpPs);
	            FileUtil.close(serviceDumpPs);
	        }
	    }
}
