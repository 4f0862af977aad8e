/*
 * Boots the agent once per JVM by resolving the host name, loading configuration and checking the
 * four log files, then creating and starting its background threads in a fixed order. Each thread
 * is kept in a public static field so other code can reach it. Two groups of TCP threads are
 * built: a command receiver and two senders aimed at Config.serverIP, and two senders aimed at
 * Config.secuLogicIp. isBoot stays true until initialize has started every thread, and both
 * reconnect methods do nothing until then, after which they point the existing threads at the
 * current addresses and ports.
 */
package com.dalrimex.j2ee.agent.main;

import com.dalrimex.j2ee.agent.Constants;
import com.dalrimex.j2ee.agent.Version;
import com.dalrimex.j2ee.agent.config.Config;
import com.dalrimex.j2ee.agent.jmx.jdk5.ThreadTimes;
import com.dalrimex.j2ee.agent.log.AccessLogger;
import com.dalrimex.j2ee.agent.log.Logger;
import com.dalrimex.j2ee.agent.log.PerformanceLogger;
import com.dalrimex.j2ee.agent.log.RequestHeaderInfoLogger;
import com.dalrimex.j2ee.agent.log.UserAgentRejectLogger;
import com.dalrimex.j2ee.agent.thread.ActiveServiceMonitorThread;
import com.dalrimex.j2ee.agent.thread.CommonMonitorThread;
import com.dalrimex.j2ee.agent.thread.ConfigThread;
import com.dalrimex.j2ee.agent.thread.FemTraceThread;
import com.dalrimex.j2ee.agent.thread.IgAgentTransactionSendThread;
import com.dalrimex.j2ee.agent.thread.LicenseCheckThread;
import com.dalrimex.j2ee.agent.thread.LockMonitorThread;
import com.dalrimex.j2ee.agent.thread.TraceThread;
import com.dalrimex.j2ee.agent.util.Util;
import com.dalrimex.j2ee.net.seculogic.TcpSecuCommandReceiver;
import com.dalrimex.j2ee.net.seculogic.TcpSecuOperationSender;
import com.dalrimex.j2ee.net.server.TcpCommandReceiver;
import com.dalrimex.j2ee.net.server.TcpOperationSender;
import com.dalrimex.j2ee.util.queue.LimitedDataQueue;

import java.net.InetAddress;

public class MainServer{
	/**
	 * Captured when the class is loaded, which can be earlier than the first call to initialize.
	 */
	public static long startTime = System.currentTimeMillis();
	/**
	 * Cleared near the end of initialize; tcpReconnect and secuLogicTcpReconnect return at once
	 * while it is true, because the threads they reconnect are only assigned during initialize.
	 */
	public static boolean isBoot = true;
	
	public static MainServer mainServer = null;
	public static ConfigThread configThread;
	public static CommonMonitorThread commonMonitorThread = null;
	public static ActiveServiceMonitorThread activeServiceMonitorThread = null;
	public static TraceThread traceThread;
	public static FemTraceThread femTraceThread;
	public static boolean firstInit = false;
	public static LockMonitorThread lockMonitorThread = null;
	public static TcpOperationSender commonTcpSendThread = null;
	public static TcpOperationSender traceTcpSendThread = null;
	public static TcpCommandReceiver commandTcpRecevierThread = null; 
	public static TcpSecuOperationSender SLTcpCommonSendThread = null;
	public static TcpSecuOperationSender SLTraceTcpSendThread = null;
	private static LicenseCheckThread licenseCheckThread = null;
	
	public static ThreadTimes threadTimesThread = null;


	
	
	public MainServer(){
		initialize();
	}
	
	/**
	 * Synchronized so that concurrent first callers build only one MainServer. Constructing one
	 * runs the whole initialize sequence, so a direct new MainServer() elsewhere would start a
	 * second set of threads and overwrite these static fields.
	 */
	public static synchronized MainServer getInstance(){
		if(mainServer != null && firstInit) {	
			return mainServer;
		}
		firstInit = true;

		if(mainServer == null){
			mainServer = new MainServer();
		}
		
		return mainServer;
	}

	private void initialize(){
		try{
			// If the local host lookup throws, the name falls back to "Unknown", so
			// HOST_NAME_BYTES is always built from a non-null string.
			Constants.HOST_NAME = InetAddress.getLocalHost().getHostName();
		}catch(Exception e){
			Constants.HOST_NAME = "Unknown";
		}
		Constants.HOST_NAME_BYTES = Constants.HOST_NAME.getBytes();

		// Configuration is loaded before any thread is created because every address, port and
		// option below is read from Config.
		Config.loadConfig();
		AccessLogger.getInstance().logFileCheck();
		PerformanceLogger.getInstance().logFileCheck();
		UserAgentRejectLogger.getInstance().logFileCheck();
		RequestHeaderInfoLogger.getInstance().logFileCheck();

		
		// The command receiver uses the same serverTcpCommPort as the common sender rather than a
		// port of its own.
		commandTcpRecevierThread = new TcpCommandReceiver(Config.serverIP, Config.serverTcpCommPort);
		commandTcpRecevierThread.setName(Util.makeThreadName("TCP Command Received"));
		commandTcpRecevierThread.start();
		commonTcpSendThread = new TcpOperationSender(new LimitedDataQueue("[QUEUE: CommonService]",10));
		// The configured timeout is multiplied by 1000, so a value of 30 reaches setTcpOption as
		// 30000; the trace sender gets no setTcpOption call at all.
		commonTcpSendThread.setTcpOption(Config.commonTcpNodelayEnable, Config.commonTcpTimeout*1000);
		commonTcpSendThread.setServerIp(Config.serverIP);
		commonTcpSendThread.setServerPort(Config.serverTcpCommPort);
		commonTcpSendThread.setName(Util.makeThreadName("TCP Common Sender"));
		commonTcpSendThread.start();
		
		// The trace sender's queue is created with 100, whereas the common sender's queue gets 10.
		traceTcpSendThread = new TcpOperationSender(new LimitedDataQueue("[QUEUE: TraceService]",100));
		traceTcpSendThread.setServerIp(Config.serverIP);
		traceTcpSendThread.setName(Util.makeThreadName("TCP Trace Sender"));
		traceTcpSendThread.setServerPort(Config.serverTcpTracePort);
		traceTcpSendThread.start();
		
		commonMonitorThread = new CommonMonitorThread(Util.makeThreadName("Common Monitor"));
		commonMonitorThread.start();	

		activeServiceMonitorThread = new ActiveServiceMonitorThread(Util.makeThreadName("Active Service Monitor"));
		activeServiceMonitorThread.start();		
		
		
		configThread = new ConfigThread(Util.makeThreadName("Config Checker"));
		configThread.start();

		traceThread = new TraceThread(Util.makeThreadName("Trace"));
		traceThread.start();
		
		femTraceThread = new FemTraceThread(Util.makeThreadName("Fem Trace"));
		femTraceThread.start();

		
		// The SecuLogic command receiver and the transaction send thread are singletons started
		// through getInstance, so they are not stored in this class's fields.
		TcpSecuCommandReceiver.getInstance().start();	
		IgAgentTransactionSendThread.getInstance().start();
		
		SLTcpCommonSendThread = new TcpSecuOperationSender(new LimitedDataQueue("[QUEUE: SecuLogic CommonService]",10));
		SLTcpCommonSendThread.setTcpOption(Config.commonTcpNodelayEnable, Config.commonTcpTimeout*1000);
		SLTcpCommonSendThread.setServerIp(Config.secuLogicIp);
		SLTcpCommonSendThread.setServerPort(Config.secuLogicTcpCommPort);
		SLTcpCommonSendThread.setName(Util.makeThreadName("TCP SecuLogic Common Sender"));
		SLTcpCommonSendThread.start();

		SLTraceTcpSendThread = new TcpSecuOperationSender(new LimitedDataQueue("[QUEUE: SecuLogic Trace Service]",100));
		SLTraceTcpSendThread.setServerIp(Config.secuLogicIp);
		SLTraceTcpSendThread.setServerPort(Config.secuLogicTcpTxPort);
		SLTraceTcpSendThread.setName(Util.makeThreadName("TCP SecuLogic Trace Sender"));
		SLTraceTcpSendThread.start();
		
		// The lock monitor starts only when Config.isJDK5678 is set, and ThreadTimes only when
		// Config.isJDK56 is set; otherwise their fields stay null.
		if(Config.isJDK5678){
			lockMonitorThread = new LockMonitorThread(Util.makeThreadName("DeadSyncLockMonitor"));
			lockMonitorThread.start();	
		}
		
		if(Config.isJDK56){
			threadTimesThread = new ThreadTimes();
			threadTimesThread.start();
		}
		
		licenseCheckThread = new LicenseCheckThread(Util.makeThreadName("License Expire Monitor")); 
		licenseCheckThread.start();
		
		// Clearing isBoot here enables the reconnect methods, and the start title is logged only
		// when the agent is enabled.
		isBoot = false;
		if(Config.isAgentEnabled()){
			Logger.logTitle("Started Quavilix for J2EE agent, Ver " + Version.version, 2);
		}
		
	}
	
	/**
	 * Re-applies the TCP option to the common sender only, then reconnects both senders and the
	 * command receiver to the current server address. The senders are skipped unless both of them
	 * are non-null.
	 */
	public static void tcpReconnect(){
		if(isBoot){
			return;
		}
		if(commonTcpSendThread != null && traceTcpSendThread != null){
			commonTcpSendThread.setTcpOption(Config.commonTcpNodelayEnable, Config.commonTcpTimeout*1000);
			commonTcpSendThread.reconnected(Config.serverIP, Config.serverTcpCommPort);
			traceTcpSendThread.reconnected(Config.serverIP, Config.serverTcpTracePort);
		}
		if(commandTcpRecevierThread != null){
			commandTcpRecevierThread.reconnected(Config.serverIP, Config.serverTcpCommPort);
		}
	}
	
	/**
	 * Checks no field for null, so it depends on isBoot being false, which only happens after
	 * initialize has assigned both SecuLogic senders.
	 */
	public static void secuLogicTcpReconnect(){
		if(isBoot){
			return;
		}
		TcpSecuCommandReceiver.getInstance().reconnected(Config.secuLogicIp, Config.secuLogicTcpCommPort);
		SLTcpCommonSendThread.reconnected(Config.secuLogicIp, Config.secuLogicTcpCommPort);
		SLTraceTcpSendThread.reconnected(Config.secuLogicIp, Config.secuLogicTcpTxPort);
	}
}
