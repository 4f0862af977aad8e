/*
 * Runs a daemon thread that, about every five seconds, encodes a metrics packet and queues it on
 * the shared TCP send thread. It sends J2EE_METRIC while the agent is enabled and J2EE_STOP
 * otherwise. Every packet starts with agent, WAS and domain-to-web-server fields. Only when the
 * license is valid does it add performance counters, heap and I/O figures, JDBC pool usage and
 * optional JMX data. The public static counters and the nested holder classes are the shared state
 * it reads. The counters and the I/O values are reset after each licensed send, so each packet
 * covers one interval.
 */
package com.dalrimex.j2ee.agent.thread;

import com.dalrimex.j2ee.agent.Constants;
import com.dalrimex.j2ee.agent.Version;
import com.dalrimex.j2ee.agent.config.Config;
import com.dalrimex.j2ee.agent.entity.LicenseInfo;
import com.dalrimex.j2ee.agent.entity.LiveConnectionObject;
import com.dalrimex.j2ee.agent.jmx.RunTimeJMX;
import com.dalrimex.j2ee.agent.jmx.jdk5.JmxResourceJdk5;
import com.dalrimex.j2ee.agent.log.Console;
import com.dalrimex.j2ee.agent.log.Logger;
import com.dalrimex.j2ee.agent.log.PerformanceLogger;
import com.dalrimex.j2ee.agent.main.MainServer;
import com.dalrimex.j2ee.agent.predict.WasPredict;
import com.dalrimex.j2ee.agent.server.command.AgentLogFileLogTailer;
import com.dalrimex.j2ee.agent.trace.LiveConnectionTracer;
import com.dalrimex.j2ee.agent.util.StringUtil;
import com.dalrimex.j2ee.agent.util.Util;
import com.dalrimex.j2ee.common.util.CommonByteArrayOutput;
import com.dalrimex.j2ee.common.util.ThreadUtil;
import com.dalrimex.j2ee.net.AbstractPacket;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.sql.Date;
import java.util.HashMap;
import java.util.Iterator;

/**
 * Extends AbstractPacket for its firePacket helper, which is given the agent id, a protocol label,
 * a message type and the encoded body bytes.
 */
public class CommonMonitorThread extends AbstractPacket implements Runnable {
	
	/**
	 * Milliseconds between sends. The loop polls every 100 ms, so the real spacing is at least
	 * 5000 ms and a little more once polling and send time are added.
	 */
	private final int interval = 5000; 
	private boolean keepGoing = true; 
	/**
	 * Start of the current counting window. addPerformace divides the counters by the time since
	 * this value, then moves it forward to the send time.
	 */
	private long sendTime = System.currentTimeMillis(); 
	public static int cpuCnt = 0; 
	/**
	 * Plain static ints with no locking. addPerformace reads each one and then sets it back to
	 * zero.
	 */
	public static int cntArrival = 0; 
	public static int cntProcess = 0; 
	public static int cntFail = 0; 
	public static int cntSlcReject = 0; 
	public static int cntServiceReject = 0; 
	public static int cntNewApSession = 0; 
	public static int cntNewQuavilixSession = 0; 
	public static int cntWebArrival = 0; 
	public static int cntWebProcess = 0; 
	public static long timeTotalResponse = 0; 
	private static long lastDumpTime = 0; 
	/**
	 * Worker thread that runs this Runnable. It is created in the constructor and does nothing
	 * until start() is called.
	 */
	private final Thread thread;
	
	/**
	 * Static facts about the application server and host. The mutable fields keep "Unknown" or -1
	 * until something assigns them, and those defaults are what gets sent.
	 */
	public static final class WasInfo {
		public static int wasGubun = Constants.WAS_GUBUN_UNKNOWN;
		public static final String hostName = Constants.HOST_NAME;
		public static final String userName = Util.getSystemProperties("user.name", "Unknown");
		public static final String osName = Util.getSystemProperties("os.name", "Unknown");
		public static final String osVersion = Util.getSystemProperties("os.version", "Unknown");
		public static final String osArch = Util.getSystemProperties("os.arch", "Unknown");
		public static String containerName = "Unknown";
		/**
		 * Used by run() to delay the one-time WasPredict setup until the configured time has
		 * passed since boot.
		 */
		public static final long bootTime = MainServer.startTime;
		public static int listenPort = -1;
		public static String productName = "Unknown";
		public static String productVersion = "Unknown";
		public static String homeDir = "Unknown";
		public static String logDir = "Unknown";
		public static int threadMaxCnt = -1;
		public static int webThreadMaxCnt = -1;
		public static String backendServerIps = "Unknown";
		public static String backendHostnames = "Unknown";
		public static String gcModes = "Unknown";
		public static String isGcLog = "Unknown";
		public static String gcLogDir = "Unknown";
		public static String isSingalHeapDump = "Unknown";
		public static String isHeapDumpOnOutOfMemoy = "Unknown";
		public static String heapDumpDir = "Unknown";
		public static int deadlockCnt = -1;
		public static int synclockCnt = -1;
		public static int ajPPort = -1;
		
		public static boolean isJEUS() {
			if ( wasGubun == 2 ) {
				return true;
			}
			return false;
		}
		
		/**
		 * Builds one "name :value" line per field for debug logging. synclockCnt and ajPPort are
		 * not included.
		 */
		public static String toValue(){
			StringWriter sw = new StringWriter();
			PrintWriter pw = new PrintWriter(sw);
			
			pw.print("userName :");
			pw.println(userName);
			pw.print("hostName :");
			pw.println(hostName);
			pw.print("containerName :");
			pw.println(containerName);
			pw.print("listenPort :");
			pw.println(listenPort);
			pw.print("productName :");
			pw.println(productName);
			pw.print("productVersion :");
			pw.println(productVersion);
			pw.print("homeDir :");
			pw.println(homeDir);
			pw.print("logDir :");
			pw.println(logDir);
			pw.print("threadMaxCnt :");
			pw.println(threadMaxCnt);
			pw.print("webThreadMaxCnt :");
			pw.println(webThreadMaxCnt);
			pw.print("backendServerIps :");
			pw.println(backendServerIps);
			pw.print("BackendHostnames :");
			pw.println(backendHostnames);
			pw.print("gcModes :");
			pw.println(gcModes);
			pw.print("isGcLog :");
			pw.println(isGcLog);
			pw.print("gcLogDir :");
			pw.println(gcLogDir);
			pw.print("isSingalHeapDump :");
			pw.println(isSingalHeapDump);
			pw.print("isHeapDumpOnOutOfMemoy :");
			pw.println(isHeapDumpOnOutOfMemoy);
			pw.print("heapDumpDir :");
			pw.println(heapDumpDir);
			pw.print("deadlockCnt :");
			pw.println(deadlockCnt);
			
			return sw.toString();
		}
	}

	public static final class JdkInfo {
		public static final String type = Util.getVMType();
		public static final String home = Util.getSystemProperties("java.home", "Unknown");
		public static final String version = Util.getSystemProperties("java.version", "Unknown");
		public static final String runDir = Util.getSystemProperties("user.dir", "Unknown");
	}
	
	/**
	 * Of these fields, only domainNames and webServerIps go into packets, through
	 * addReleationInfo; the rest appear only in toValue().
	 */
	public static final class WebInfo {
		public static boolean isAjpWebserverUsed = false;
		public static String ajpPort = "Unknown";
		public static String ajpWebServerIP = "Unknown";
		public static String domainNames = "Unknown";
		public static String webServerIps = "Unknown";
		public static String webServerHostNames = "Unknown";
		public static int webConnectorThreadMax = -1;
		
		public static void setAjpWebserverUsed(boolean  isUsed) {
			isAjpWebserverUsed = isUsed;
		}
		
		public static boolean isAjp(){
			return isAjpWebserverUsed;
		}
		
		public static String toValue() {
			StringWriter sw = new StringWriter();
			PrintWriter pw = new PrintWriter(sw);
			
			pw.print("isAjpWebserverUsed :");
			pw.println(isAjpWebserverUsed);
			pw.print("ajpPort :");
			pw.println(ajpPort);
			pw.print("ajpWebServerIP :");
			pw.println(ajpWebServerIP);
			pw.print("domainNames :");
			pw.println(domainNames);
			pw.print("webServerIps :");
			pw.println(webServerIps);
			pw.print("webServerHostNames :");
			pw.println(webServerHostNames);
			
			return sw.toString();
		}
	}
	
	/**
	 * I/O counters for the current interval. addResource writes them and then zeroes them through
	 * clear().
	 */
	public static final class Resource {
		public static int ioNetowrkRead = 0;
		public static int ioNetowrkWrite = 0;
		public static int ioDiskRead = 0;
		public static int ioDiskWrite = 0;
		
		public static void clear() {
			ioDiskWrite = 0 ;
			ioDiskRead = 0;
			ioNetowrkWrite = 0;
			ioNetowrkRead = 0;
		}
	}
	
	/**
	 * Marked as a daemon so this thread does not keep the JVM alive on its own.
	 */
	public CommonMonitorThread(String desc) {
		thread= new Thread(this);
		thread.setName(desc);
		thread.setDaemon(true);
	}
	
	
	public void start() {
		thread.start();
	}
	
	
	/* 5초마다 모니터링 데이터 정보를 server에 전송 */
	@Override
	public void run(){
		boolean isInitWas = false;
		long prevTime = System.currentTimeMillis();
		long currTime = prevTime; 
		while( keepGoing ) {
			try {
				ThreadUtil.sleep(100);
				try {
					// Runs on every 100 ms tick, before the interval check, so it runs far more
					// often than packets are sent. Its exceptions are swallowed so they cannot
					// skip the rest of the tick.
					LiveConnectionTracer.createLivePhysicalConnectionObjectLater();
				} catch (Exception e) {}
				currTime = System.currentTimeMillis();
				
				// Example: with prevTime 1000, a tick at 5900 gives 4900, which is under 5000, so
				// it continues; a tick at 6000 or later goes on to send.
				if (currTime - prevTime < interval ) continue;
				prevTime =currTime;
				
				if ( Config.isAgentEnabled() ) {
					try {
						// One-time setup. Once isInitWas is true it never runs again. Example:
						// with a check time of 60000, setup happens on the first tick at least 60
						// s after bootTime.
						if ( !isInitWas && Config.isWasPredictEnable ) {
							long curTime = System.currentTimeMillis();
							long checktime = curTime - WasInfo.bootTime;
							if( checktime >= Config.getWasPredictCheckTime()) {
								WasPredict.getIntance().initWasInfo();
								
								if ( Config.isJDK5678) {
									RunTimeJMX.getIntance().service();
								}
								isInitWas =true;
							}
						}
						
						AgentLogFileLogTailer.cleanSession();
						// Lock counts are copied before the packet is built so addPerformace sends
						// the latest values. Without a lock monitor thread they stay at their
						// previous value, -1 at first.
						if (  MainServer.lockMonitorThread != null ) {
							WasInfo.deadlockCnt = MainServer.lockMonitorThread.getDeadLockCnt();
							WasInfo.synclockCnt = MainServer.lockMonitorThread.getSyncLockCnt();
						}
						
						// A failure while queueing is logged here so that the short pause after it
						// still runs.
						try {
							sendCommonProtocol();
						}catch(Exception t1) {
							Logger.error(Util.excpetionToStacktraceString(t1));
						}
						ThreadUtil.sleep(100);
					}catch(Exception t) {
						Logger.error(Util.excpetionToStacktraceString(t));
					}// end  try-catch
				}else {
					// While the agent is disabled, a stop packet is queued on every interval, not
					// just once.
					sendAgentStopProtocol();
				} // end if 
			}catch(Throwable th) {
				Logger.error(Util.excpetionToStacktraceString(th));
			}
		}// end while
	}// end method
	
	
	private void sendAgentStopProtocol() {
		MainServer.commonTcpSendThread.put(toStopProtocol());
	}
	
	public void sendCommonProtocol() {
		MainServer.commonTcpSendThread.put(toCommonProtocol());
	}
	
	/**
	 * Writes the same leading sections as the metric packet but uses message type J2EE_STOP. It
	 * logs any exception and returns null.
	 */
	private byte[] toStopProtocol() {
		try {
			CommonByteArrayOutput cbo = new CommonByteArrayOutput();
			addAgentInfo( cbo );
			addWasInfo(cbo);
			addReleationInfo( cbo );
			
			return firePacket(Config.agentID, "J2EEAGT0_3.0C", "J2EE_STOP", cbo.toByteArray());
		} catch(Exception e) {
			Logger.error("CommonMonitorThread.toStopProtocol Error : " +Util.excpetionToStacktraceString(e));
			return null;
		}
	}
	
	/**
	 * Fields are written one after another with no tags, so the call order here is the packet
	 * layout. Reordering or inserting a field changes what the receiver must parse. With an
	 * invalid license the body ends after the relation fields.
	 */
	private byte[] toCommonProtocol() {

		try {
			CommonByteArrayOutput cbo = new CommonByteArrayOutput();
			
			addAgentInfo( cbo );
			addWasInfo(cbo);
			addReleationInfo( cbo );
			
			if (Config.isLicenseVaild()){
				addPerformace(cbo);
				addResource(cbo);
				addJDBCInfo( cbo );
				
				if ( Console.isDebug() ) {
					Logger.debug( Config.toValue() );
					Logger.debug( WasInfo.toValue() );
					Logger.debug( WebInfo.toValue() );
				}
				// This flag is written before the optional block so a reader can tell whether JMX
				// data follows.
				cbo.writeBoolean( Config.wasjmxPerformanceTrace );
				
				if ( Config.wasjmxPerformanceTrace ) {
					JmxResourceJdk5.toProtocol(cbo);
				}
			}
			
			return firePacket(Config.agentID, "J2EEAGT0_3.0C", "J2EE_METRIC", cbo.toByteArray());
		} catch(Exception e) {
			Logger.error("CommonMonitorThread.toCommonProtocol Error : " +Util.excpetionToStacktraceString(e));
			return null;
		}
		
	}
	
	/**
	 * Dereferences both license objects without a null check. If either is null, the exception
	 * propagates and the caller logs it and returns null. The float 3.0F is written as a fixed
	 * value.
	 */
	private void addAgentInfo( CommonByteArrayOutput cbo ) throws IOException{
		int len = 0;
		LicenseInfo licenseObj = Config.getLicenseObj();
		LicenseInfo licenseLiteObj = Config.getLicenseLiteObj();
		
		cbo
			.writeText( Config.getSystemID() )
			.writeText( Config.getAgentName() )
			.writeText( Config.agentIp )
			
			.writeText( Version.version )
			.writeFloat( 3.0F )
			
			.writeDecimal( Config.serverTcpTracePort )
			.writeDecimal( Config.serverTcpCommPort )
			
			.writeText ( licenseObj.getLicenseKey() )
			.writeDecimal( licenseObj.getLicenseStatusCode() )
			.writeText( licenseObj.getLicenseKeyMsg() )
			.writeText ( licenseLiteObj.getLicenseKey() )
			.writeDecimal( licenseLiteObj.getLicenseStatusCode() )
			.writeText( licenseLiteObj.getLicenseKeyMsg() )
			.writeText( Config.homeDir )
			.writeText( Config.logDir );
	}
	
	private void addJDBCInfo( CommonByteArrayOutput cbo ) throws IOException{
		int len = 0;
		int connCountLive = 0;
		int connCountUsed = 0;
	
		// HashMap.clone is a shallow copy, so the loop walks a private key set while still reading
		// the same LiveConnectionObject instances.
		HashMap hmConnectionPools = (HashMap)LiveConnectionTracer.getConnectionPools().clone();
		
		Iterator itrConnectionPools = hmConnectionPools.values().iterator();
		 
		int connectionPoolCnt = hmConnectionPools.size();
		
		if ( Console.isDebug() ) {
			Logger.debug( ">> JDBC ");
		}
		
		// The pool count goes first, then one nested block per pool, so the count must match the
		// number of blocks written.
		cbo.writeDecimal( connectionPoolCnt );
		while ( itrConnectionPools.hasNext() ) {
			LiveConnectionObject lco = (LiveConnectionObject)itrConnectionPools.next();
			
			connCountLive = lco.countLive; 
			connCountUsed = lco.countUsed; 
			
			// Used connections are capped at live ones. Example: live 8 and used 10 are sent as 8
			// and 8.
			if ( connCountLive < connCountUsed ) {
				connCountUsed = connCountLive;
			}
			
			cbo.write( new CommonByteArrayOutput()
				.writeText( lco.url )
				.writeText( lco.userName ) 
				.writeText( lco.getRelationInfo() )  
				.writeDecimal( connCountLive )
				.writeDecimal( connCountUsed ),true);
			
			if ( Console.isDebug() ) {
				Logger.debug("url :"+ lco.url  +"\n  connCountLive : " + connCountLive );				
				StringBuffer result = new StringBuffer();
				
				if ( lco.url.indexOf(",") > -1 ) {
					result.append(lco.url.replace(",", "") ).append(",");
				} else {
					result.append(lco.url ).append(",");
				}
				
				result.append(StringUtil.isEmpty(lco.userName) ? "NONE" : lco.userName ).append(",");
				result.append(lco.getRelationInfo()).append(",");
				result.append(connCountLive).append(",");
				result.append(connCountUsed);
			}
		} // end while
	}
	
	/**
	 * heapMaxMB comes from totalMemory(), the heap currently allocated, not the maximum the JVM
	 * may grow to. Both values are truncated to whole MB; for example, 536870912 bytes gives 512.
	 */
	private void addResource(  CommonByteArrayOutput cbo ) throws IOException{
		int len = 0;
		StringBuffer result = new StringBuffer();
		long maxHeapSize = Runtime.getRuntime().totalMemory();
		long usedHeapSize = maxHeapSize - Runtime.getRuntime().freeMemory();
		
		int heapMaxMB = (int)(maxHeapSize /1024/1024);
		int heapUsedMB = (int)(usedHeapSize /1024/1024);
		
		cbo.writeDecimal( heapMaxMB ) 
			.writeDecimal( heapUsedMB ) 
			.writeDecimal( Resource.ioNetowrkRead )
			.writeDecimal( Resource.ioNetowrkWrite )
			.writeDecimal( Resource.ioDiskRead )
			.writeDecimal( Resource.ioDiskWrite );
		
		if ( Console.isDebug() ) {
			Logger.debug(">> Resource ");
			result.append(heapMaxMB).append(",");
			result.append(heapUsedMB).append(",");
			result.append(Resource.ioNetowrkRead).append(",");
			result.append(Resource.ioNetowrkWrite).append(",");
			result.append(Resource.ioDiskRead).append(",");
			result.append(Resource.ioDiskWrite);
			Logger.debug(result.toString());
		}
		
		// Cleared only on this licensed path, so while the license is invalid the I/O counters
		// keep accumulating.
		Resource.clear();
	}
	
	private void addPerformace( CommonByteArrayOutput cbo ) throws IOException{
		byte[] bs = null;
		int len = 0;
				
		long curTime = System.currentTimeMillis();
		
		// The subtraction and division are done in long arithmetic, so the interval is whole
		// seconds before it becomes a float. Example: 5300 ms gives 5.0, and 27 arrivals give a
		// rate of 5.4, which Math.round turns into rps 5.
		float intervalSec = (curTime -sendTime ) / 1000l;		
		long maxHeapSize = Runtime.getRuntime().totalMemory();
		long usedHeapSize = maxHeapSize - Runtime.getRuntime().freeMemory();
		
		int failCnt = cntFail;
		int callCnt = cntArrival; 
		int rps = Math.round(callCnt/intervalSec);
		int tps = Math.round(cntProcess/intervalSec);
		
		// Web rates copy the overall rates. The active-service count and all the time fields are
		// sent as 0.
		int webRps = rps;
		int webTps = tps;
		int webActiveService = 0;
		
		int timeResponse = 0;
		int timeDbWait = 0;
		int timeSql = 0;
		int timeFetch = 0;
		int timeFIO = 0;
		int timeSIO = 0;
		int timeNIO = 0;
		int timeAPC = 0;
		
		int heapMaxMB = (int)(maxHeapSize /1024/1024);
		int heapUsedMB = (int)(usedHeapSize /1024/1024);
		
		// Writes 21 decimals in a fixed order: lock counts, web rates, overall rates and counts,
		// rejects, new sessions, then eight time fields.
		cbo
			.writeDecimal( WasInfo.deadlockCnt )
			.writeDecimal( WasInfo.synclockCnt )
			.writeDecimal( webRps )
			.writeDecimal( webTps )
			.writeDecimal( webActiveService )
			.writeDecimal( rps )
			.writeDecimal( tps )
			.writeDecimal( callCnt )
			.writeDecimal( failCnt )
			.writeDecimal( cntSlcReject )
			.writeDecimal( cntServiceReject )
			.writeDecimal( cntNewApSession )
			.writeDecimal( cntNewQuavilixSession )
			.writeDecimal( timeResponse ) 
			.writeDecimal( timeDbWait ) 
			.writeDecimal( timeSql ) 
			.writeDecimal( timeFetch ) 
			.writeDecimal( timeFIO ) 
			.writeDecimal( timeSIO ) 
			.writeDecimal( timeNIO ) 
			.writeDecimal( timeAPC );

		
		// Resetting after the write starts a fresh window. Since addPerformace runs only with a
		// valid license, counts and the window keep growing until a licensed send.
		cntNewQuavilixSession = 0; 
		cntNewApSession = 0;
		cntServiceReject =0;
		cntSlcReject = 0;
		cntWebProcess  = 0;
		cntWebArrival = 0;

		cntProcess = 0;
		cntArrival = 0;
		cntFail = 0;
		timeTotalResponse = 0;
		sendTime = curTime;
		
		// Writes one comma-separated line per send to the performance log. It uses pool totals
		// summed with the same used-to-live cap as addJDBCInfo.
		if ( Config.performanceLogEnable ) {
			StringBuffer sbPerformanceLog = new StringBuffer();
			
			int connTotalCountLive = 0;
			int connTotalCountUsed = 0;
			int connCountLive = 0;
			int connCountUsed = 0;
		
			HashMap hmConnectionPools = (HashMap)LiveConnectionTracer.getConnectionPools().clone();
			
			Iterator itrConnectionPools = hmConnectionPools.values().iterator();
			 
			while ( itrConnectionPools.hasNext() ) {
				LiveConnectionObject lco = (LiveConnectionObject)itrConnectionPools.next();
				
				connCountLive = lco.countLive; 
				connCountUsed = lco.countUsed; 
				
				if ( connCountLive < connCountUsed ) {
					connCountUsed = connCountLive;
				}

				connTotalCountLive += connCountLive;
				connTotalCountUsed += connCountUsed;
			} // end while

			String callTime = Constants.dateFormat.format( new Date( curTime ) );
			
			sbPerformanceLog.append( callTime ).append(",");
			sbPerformanceLog.append( Constants.HOST_NAME ).append(",");
			sbPerformanceLog.append( Config.getAgentNameDirect() ).append(",");
			sbPerformanceLog.append( callCnt ).append(",");
			sbPerformanceLog.append( failCnt ).append(",");
			sbPerformanceLog.append( rps ).append(",");
			sbPerformanceLog.append( tps ).append(",");
			sbPerformanceLog.append( timeResponse ).append(",");
			sbPerformanceLog.append( timeDbWait ).append(",");
			sbPerformanceLog.append( timeSql ).append(",");
			sbPerformanceLog.append( timeFetch ).append(",");
			sbPerformanceLog.append( timeFIO ).append(",");
			sbPerformanceLog.append( timeSIO ).append(",");
			sbPerformanceLog.append( timeNIO ).append(",");
			sbPerformanceLog.append( timeAPC ).append(",");
			sbPerformanceLog.append( heapMaxMB ).append(",");
			sbPerformanceLog.append( heapUsedMB ).append(",");
			// The percent is computed in float and then truncated. Example: 286 / 512 * 100 =
			// 55.86, which gives 55. If heapMaxMB is 0 the result is NaN, which casts to 0.
			sbPerformanceLog.append( (int)((float)heapUsedMB / heapMaxMB * 100)).append(",");			
			sbPerformanceLog.append( connTotalCountLive ).append(",");
			sbPerformanceLog.append( connTotalCountUsed ).append(",");
			// With no pools, 0/0 in float is NaN, and casting it to int gives 0.
			sbPerformanceLog.append( (int)((float)connTotalCountUsed / connTotalCountLive * 100));
					
			PerformanceLogger.getInstance().log( sbPerformanceLog.toString() );
		} // end if 
	}



	//------------------------------------------------------
	/**
	 * 도메인 및 웹서버 MAPPING정보를 전송한다.
	 */
	private void addReleationInfo(CommonByteArrayOutput cbo) throws IOException {
		int len = 0;
		// Two text fields in this order: domain names, then web server IPs.
		cbo.writeText( WebInfo.domainNames ).writeText(  WebInfo.webServerIps ) ;
		
	}
	
	//------------------------------------------------------
	/**
	 * WAS별 특성별 정보를 제공한다. 
	 */
	private void addWasInfo(final CommonByteArrayOutput cbo) throws IOException {
		int len = 0;
		StringBuffer result = new StringBuffer();
		// Writes 24 fields in a fixed order. bootTime, threadMaxCnt and webThreadMaxCnt are the
		// only decimals; the rest are text.
		cbo.writeText( WasInfo.hostName)
			.writeText( WasInfo.osName)
			.writeText( WasInfo.osVersion)
			.writeText( WasInfo.osArch)
			.writeText( WasInfo.userName)
			.writeText( JdkInfo.type)
			.writeText( JdkInfo.home )
			.writeText( JdkInfo.version)
			.writeText( WasInfo.containerName )
			.writeDecimal(WasInfo.bootTime)
			.writeText( WasInfo.productName )
			.writeText( WasInfo.productVersion )
			.writeText( WasInfo.homeDir )
			.writeText( WasInfo.logDir )
			.writeDecimal(WasInfo.threadMaxCnt)
			.writeDecimal(WasInfo.webThreadMaxCnt)
			.writeText( WasInfo.backendServerIps )
			.writeText( WasInfo.backendHostnames )
			.writeText( WasInfo.gcModes )
			.writeText( WasInfo.isGcLog )
			.writeText( WasInfo.gcLogDir )
			.writeText( WasInfo.isSingalHeapDump )
			.writeText( WasInfo.isHeapDumpOnOutOfMemoy )
			.writeText( WasInfo.heapDumpDir );
		
	}
	
	
	/**
	 * Not used; always returns null.
	 */
	@Override
	public byte[] toPacket() throws IOException {
		return null;
	}
}
