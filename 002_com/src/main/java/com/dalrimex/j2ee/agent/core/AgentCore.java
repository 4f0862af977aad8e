/*
 * Starts the agent and keeps a handle to each thread it starts in static fields. Construction
 * resolves the host name, loads Config and runs the loggers' file checks. It then starts the
 * command receiver, the two senders to the command server, the monitor, config and trace threads,
 * the second command receiver with its two senders, the optional lock monitor and the license
 * check thread, and finally clears initializing. The two reload methods push server addresses from
 * a reloaded Config into these running objects and do nothing while initializing is still true.
 */
package com.dalrimex.j2ee.agent.core;

import com.dalrimex.j2ee.common.queue.BoundedMessageQueue;
import com.dalrimex.j2ee.agent.AgentInfo;
import com.dalrimex.j2ee.agent.Constants;
import com.dalrimex.j2ee.agent.config.Config;
import com.dalrimex.j2ee.agent.log.AccessLogger;
import com.dalrimex.j2ee.agent.log.Logger;
import com.dalrimex.j2ee.agent.log.ProtocolLogFileChecker;
import com.dalrimex.j2ee.agent.log.RequestHeaderInfoLogger;
import com.dalrimex.j2ee.agent.log.UserAgentRejectLogger;
import com.dalrimex.j2ee.agent.memory.config.ConfigHolder;
import com.dalrimex.j2ee.agent.thread.ActiveServiceMonitorThread;
import com.dalrimex.j2ee.agent.thread.CommonMonitorThread;
import com.dalrimex.j2ee.agent.thread.ConfigThread;
import com.dalrimex.j2ee.agent.thread.FemTraceThread;
import com.dalrimex.j2ee.agent.thread.LicenseCheckThread;
import com.dalrimex.j2ee.agent.thread.LockMonitorThread;
import com.dalrimex.j2ee.agent.thread.TraceThread;
import com.dalrimex.j2ee.agent.util.Util;
import com.dalrimex.j2ee.c.command.TcpCommandReceiver;
import com.dalrimex.j2ee.c.command.TcpCommandSender;
import com.quavilix.tcp.CommandReceiver;
import com.quavilix.tcp.TcpSender;

import java.net.InetAddress;

/**
 * Agent의 핵심 클래스로서 초기화를 담당한다.
 *
 */
public class AgentCore {
	/**
	 * 기동시간을 저장
	 */
	public static long startTime = System.currentTimeMillis();

	/**
	 * 초기화 여부를 확인한다.
	 */
	public static boolean initializing = true;

	/**
	 * instance
	 */
	public static AgentCore instance = null;

	/**
	 * 설정을 로드하는 쓰레드
	 */
	public static ConfigThread configThread;
	/**
	 * 에이전트의 시간 당 count 를 수집
	 */
	public static CommonMonitorThread commonMonitor = null;
	/**
	 * ActiveServiceMonitorThread
	 */
	public static ActiveServiceMonitorThread activeServiceMonitor = null;
	/**
	 * TraceThread
	 */
	public static TraceThread traceThread;

	/**
	 * FemTraceThread
	 */
	public static FemTraceThread femTraceThread;
	/**
	 * 싱글톤 객체 여부를 설정한다.
	 */
	public static boolean instanceCreated = false;

	/**
	 * Lock Monitor Instance
	 */
	public static LockMonitorThread lockMonitor = null;

	// TCP 전송용 쓰레드 선언
	/**
	 * quavilix 서버에 acc, srj, cnt 정보를 서비스별로 통계정보를 전송하는 쓰레드
	 */
	public static TcpCommandSender commonSender = null;
	/**
	 * quavilix 서버에 trace등 trx단위의 정보를 전송하는 쓰레드
	 */
	public static TcpCommandSender traceSender = null;
	/**
	 * quavilix 서버로부터 커맨드를 수신하는 쓰레드
	 */
	public static TcpCommandReceiver tcpCommandReceiver = null;

	//   가드/모니터용 TCP 전송용 쓰레드 선언
	/**
	 * SecuLogic 서버에 공통 정보를 전송하는 쓰레드
	 */
	public static TcpSender secuLogicCommonSender = null;

	/**
	 * SecuLogic 서버에 트랜잭션 정보를 전송하는 쓰레드
	 */
	public static TcpSender secuLogicTraceSender = null;

	private static LicenseCheckThread licenseCheckThread = null;

	/**
	 * ConfigHolder
	 */
	public static ConfigHolder configHolder = null;

	/**
	 * Synchronized so that concurrent first calls create only one instance. The first call runs
	 * the whole init, so it blocks until every thread has been started, and later calls return the
	 * stored instance.
	 */
	public static synchronized AgentCore getInstance() {
		if (instance != null && instanceCreated == true) {
			return instance;
		} else {
			instanceCreated = true;
			if (instance == null) {
				instance = new AgentCore();
			}
			return instance;
		}
	}

	/**
	 * Each construction runs init, which starts a new set of threads and overwrites the static
	 * references to them.
	 */
	public AgentCore() {
		init();
	}

	private void init() {
		try {
			// If the local host name cannot be resolved, Unknown is stored instead, so the
			// getBytes call below always has a value. That call encodes with the platform default
			// charset.
			Constants.HOST_NAME = InetAddress.getLocalHost().getHostName();
		} catch (Exception e) {
			Constants.HOST_NAME = "Unknown";
		}
		Constants.HOST_NAME_BYTES = Constants.HOST_NAME.getBytes();

		// Config is loaded before any step that reads its server addresses, ports or directories.
		Config.loadConfig();

		AccessLogger.getInstance().logFileCheck();

		ProtocolLogFileChecker.getInstance().logFileCheck();

		UserAgentRejectLogger.getInstance().logFileCheck();

		RequestHeaderInfoLogger.getInstance().logFileCheck();

		//===========================================================
		//리스너를 설정
		//==========================================================
		tcpCommandReceiver = new TcpCommandReceiver(Config.serverIP,
			Config.serverTcpCommPort);
		tcpCommandReceiver.setThreadName(Util.makeThreadName("TCP Command Received"));
		// The command receiver is created with the configured server IP and command port and is
		// started before the senders.
		tcpCommandReceiver.startReceiver();

		//===========================================================
		//통계정보 전송용 쓰레드 설정
		//===========================================================
		commonSender = new TcpCommandSender(new BoundedMessageQueue("[QUEUE: CommonService]", 10));
		// The timeout setting is multiplied by 1000 before use, so a setting of 5 is passed as
		// 5000.
		commonSender.setTcpOptions(Config.commonTcpNodelayEnable,
			Config.commonTcpTimeout * 1000);
		commonSender.setServerIp(Config.serverIP);
		commonSender.setServerPort(Config.serverTcpCommPort);
		commonSender.setName(Util.makeThreadName("TCP Common Sender"));
		commonSender.start();

		//===========================================================
		//trace 전송용 쓰레드 설정
		//===========================================================
		traceSender = new TcpCommandSender(new BoundedMessageQueue("[QUEUE: TraceService]", 100));
		// Unlike commonSender, the trace sender gets no TCP options and uses the separate trace
		// port.
		traceSender.setServerIp(Config.serverIP);
		traceSender.setName(Util.makeThreadName("TCP Trace Sender"));
		traceSender.setServerPort(Config.serverTcpTracePort);
		traceSender.start();

		//===========================================================
		//Access Log 정보를 수집하는 쓰레드 시작
		//===========================================================
		commonMonitor = new CommonMonitorThread(Util.makeThreadName("Common Monitor"));
		commonMonitor.start();

		//===========================================================
		//실시간 스레드 정보를 수집하는 쓰레드 시작
		//===========================================================
		activeServiceMonitor = new ActiveServiceMonitorThread(Util.makeThreadName("Active Service Monitor"));
		activeServiceMonitor.start();

		//===========================================================
		//설정 정보를 수집하는 쓰레드 시작
		//===========================================================
		configThread = new ConfigThread(Util.makeThreadName("Config Checker"));
		configThread.start();

		//===========================================================
		//트레이스 쓰레드 시작
		//===========================================================
		traceThread = new TraceThread(Util.makeThreadName("Trace"));
		traceThread.start();

		femTraceThread = new FemTraceThread(Util.makeThreadName("Fem Trace"));
		femTraceThread.start();

		//===========================================================
		//      Gaurd, Monitor용 커멘드 수신
		//===========================================================
		CommandReceiver.getInstance().start();

		//===========================================================
		//      Gaurd, Monitor용 TCP 전송용 쓰레드 설정
		//===========================================================
		secuLogicCommonSender = new TcpSender(new BoundedMessageQueue("[QUEUE: SecuLogic Common Service]", 10),
			Config.secuLogicServerIp, Config.secuLogicServerTcpCommPort);
		// The second server's common sender reuses the same nodelay and timeout settings as
		// commonSender. The transaction sender below gets none and uses the Tx port.
		secuLogicCommonSender.setSocketOptions(Config.commonTcpNodelayEnable, Config.commonTcpTimeout * 1000);
		secuLogicCommonSender.setName(Util.makeThreadName("TCP SecuLogic Common Sender"));
		secuLogicCommonSender.start();

		secuLogicTraceSender = new TcpSender(new BoundedMessageQueue("[QUEUE: SecuLogic Tx Service]", 1000),
			Config.secuLogicServerIp, Config.secuLogicServerTcpTxPort);
		secuLogicTraceSender.setName(Util.makeThreadName("TCP SecuLogic Trace Sender"));
		secuLogicTraceSender.start();

		//===========================================================
		//Lock Monitor 시작
		//===========================================================
		if (Config.isJDK5678) {
			// The lock monitor is started only when Config.isJDK5678 is true; otherwise
			// lockMonitor stays null.
			lockMonitor = new LockMonitorThread(Util.makeThreadName("DeadSyncLockMonitor"));
			lockMonitor.start();
		}

		licenseCheckThread = new LicenseCheckThread(Util.makeThreadName("License Expire Monitor"));
		licenseCheckThread.start();

		// Cleared only after every start above returns, so reload requests that arrive during
		// startup are ignored. If a step above throws, it stays true and both reload methods keep
		// returning early.
		initializing = false;

		if (Config.isAgentEnabled()) {
			// The startup banner is logged only when the agent is enabled; the threads above start
			// either way.
			Logger.logTitle("Started Quavilix for J2EE agent, Ver " + AgentInfo.version, 2);
		}

	}

	/**
	 * Re-applies the command server address and ports to the running senders and receiver after
	 * Config changes. commonSender gets its TCP options again, while traceSender gets only its
	 * address.
	 */
	public static void reloadConfig() {
		// Config가 재설정되었으므로 서버 접속 정보를 다시 적용함
		if (initializing) {
			return;
		}

		// Both senders must exist before either one is updated.
		if (commonSender != null && traceSender != null) {
			commonSender.setTcpOptions(Config.commonTcpNodelayEnable,
				Config.commonTcpTimeout * 1000);
			commonSender.setServer(Config.serverIP, Config.serverTcpCommPort);

			traceSender.setServer(Config.serverIP, Config.serverTcpTracePort);
		}

		if (tcpCommandReceiver != null) {
			tcpCommandReceiver.setServer(Config.serverIP, Config.serverTcpCommPort);
		}
	}

	/**
	 * Points the second command receiver and its two senders at the newly loaded address: the
	 * common port for the receiver and the common sender, and the Tx port for the trace sender. It
	 * has no null checks and relies on initializing, which init clears only after all three have
	 * been started.
	 */
	public static void reloadSecuLogicConfig() {
		if (initializing) {
			return;
		}

		CommandReceiver.getInstance().setServer(
			Config.secuLogicServerIp, Config.secuLogicServerTcpCommPort);
		secuLogicCommonSender.setServer(Config.secuLogicServerIp, Config.secuLogicServerTcpCommPort);
		secuLogicTraceSender.setServer(Config.secuLogicServerIp, Config.secuLogicServerTcpTxPort);

	}

}
