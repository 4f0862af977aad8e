/*
 * Boots the monitoring agent through a lazily created singleton. The constructor resolves the host
 * name, loads configuration and checks the log files. It then creates and starts the command
 * receivers, the queued TCP senders, the monitor threads and the license checker, and finally
 * clears the initializing flag. Each started thread and sender is kept in a public static field,
 * so the static reconnect methods can later point them at a new address read from Config. The
 * reconnect methods do nothing until that flag is cleared, and the listener methods close any
 * running client listener before opening a new server socket.
 */
package com.dalrimex.j2ee.agent.core;

import com.dalrimex.j2ee.queue.BoundedBuffer;
import com.dalrimex.j2ee.agent.Constants;
import com.dalrimex.j2ee.agent.AgentInfo;
import com.dalrimex.j2ee.agent.client.ClientListener;
import com.dalrimex.j2ee.agent.config.Config;
import com.dalrimex.j2ee.agent.hook.CpuUsageThread;
import com.dalrimex.j2ee.agent.log.Logger;
import com.dalrimex.j2ee.agent.thread.ActiveServiceMonitorThread;
import com.dalrimex.j2ee.agent.thread.CommonMonitorThread;
import com.dalrimex.j2ee.agent.thread.ConfigThread;
import com.dalrimex.j2ee.agent.thread.FemTraceThread;
import com.dalrimex.j2ee.agent.thread.IgAgentTransactionSendThread;
import com.dalrimex.j2ee.agent.thread.LicenseCheckThread;
import com.dalrimex.j2ee.agent.thread.LockMonitorThread;
import com.dalrimex.j2ee.agent.thread.TraceThread;
import com.dalrimex.j2ee.agent.util.Util;
import com.dalrimex.j2ee.transport.tcp.ReconfigurableTcpSender;
import com.dalrimex.j2ee.channel.tcp.SocketCommandSender;
import com.dalrimex.j2ee.channel.tcp.TcpCommandReceiver;

import java.net.InetAddress;

public class AgentManager
{
	public static long startTime = System.currentTimeMillis();
	/**
	 * Gates reconnectSenders and reconnectSecuLogic, and is cleared only as the last step of
	 * initialize after every thread has started.
	 */
	public static boolean initializing = true;
	
	public static AgentManager instance = null;
	/**
	 * Set before the constructor runs, so the fast path in getInstance needs both this flag and a
	 * non-null instance.
	 */
	public static boolean instanceCreated = false;
	
	public static ConfigThread configThread;
	public static CommonMonitorThread commonMonitorThread = null;
	public static ActiveServiceMonitorThread activeServiceMonitorThread = null;
	
	public static TraceThread traceThread;
	public static FemTraceThread femTraceThread;
	
	public static ClientListener clientListener = null;
	public static LockMonitorThread lockMonitorThread = null;
	
	public static SocketCommandSender commonTcpSender = null;
	public static SocketCommandSender traceTcpSender = null;
	
	public static TcpCommandReceiver tcpCommandReceiver = null; 
	
	public static ReconfigurableTcpSender secuLogicCommonSender = null;
	public static ReconfigurableTcpSender secuLogicTraceSender = null;

	private static LicenseCheckThread licenseCheckThread = null;
	
	public static CpuUsageThread jdk56MonitorThread = null;
	
	public AgentManager()
	{
		this.initialize();
	}		
	
	/**
	 * Synchronized on the class, so a concurrent caller blocks until the constructor, and with it
	 * the whole startup sequence, has finished.
	 */
	public static synchronized AgentManager getInstance()
	{
		if(instance != null && instanceCreated)
		{
			return instance;
		}
		
		instanceCreated = true;
		
		if(instance == null)
		{
			instance = new AgentManager();
		}
		
		return instance;
	}	
	
	private void initialize()
	{		
		try 
		{
			// Resolution failure of any kind falls back to the literal name "Unknown", so
			// HOST_NAME is never left null before its bytes are taken with the platform default
			// charset.
			Constants.HOST_NAME = InetAddress.getLocalHost().getHostName();
		}
		catch(Exception ex) 
		{
			Constants.HOST_NAME = "Unknown";
		}
		Constants.HOST_NAME_BYTES = Constants.HOST_NAME.getBytes();
		
		// Must run before the senders are built, because every host, port and TCP option below is
		// read from Config.
		Config.loadConfig();
					
		com.dalrimex.j2ee.agent.log.AccessLogger.getInstance().logFileCheck();
		
		com.dalrimex.j2ee.agent.log.PerformanceLog.getInstance().rotateLogFile();	        
        
		com.dalrimex.j2ee.agent.log.UserAgentRejectLogger.getInstance().logFileCheck();
         
		com.dalrimex.j2ee.agent.log.RequestHeaderInfoLogger.getInstance().logFileCheck();
           
        // Listens on the same server address and common port that the common sender uses.
        tcpCommandReceiver = new TcpCommandReceiver(Config.serverIP, Config.serverTcpCommPort);
		tcpCommandReceiver.setName(Util.makeThreadName("TCP Command Received"));
		tcpCommandReceiver.start();

		// The common queue holds 10 entries and the trace queue 100.
		commonTcpSender = new SocketCommandSender(
				new BoundedBuffer("[QUEUE: CommonService]",	10));
		// The timeout is multiplied by 1000, so a configured value of 5 is passed as 5000.
		commonTcpSender.setOptions(Config.commonTcpNodelayEnable, Config.commonTcpTimeout * 1000);
		commonTcpSender.setHost(Config.serverIP);
		commonTcpSender.setPort(Config.serverTcpCommPort);
		commonTcpSender.setName(Util.makeThreadName("TCP Common Sender"));
		commonTcpSender.start();
		
		// Unlike the common sender, the trace sender gets no TCP options and uses the separate
		// trace port.
		traceTcpSender = new SocketCommandSender(
				new BoundedBuffer("[QUEUE: TraceService]", 100));
		traceTcpSender.setHost(Config.serverIP);
		traceTcpSender.setName(Util.makeThreadName("TCP Trace Sender"));
		traceTcpSender.setPort(Config.serverTcpTracePort);
		traceTcpSender.start();	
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
	    
	    // A second receiver of a different class from the field above, taken as a singleton from
	    // the transport package.
	    com.dalrimex.j2ee.transport.tcp.TcpCommandReceiver.getInstance().start();
	    
	    IgAgentTransactionSendThread.getInstance().start();
	    
	    // The SecuLogic pair mirrors the server pair, using secuLogicIp with its own common and
	    // transaction ports and the same option values.
	    secuLogicCommonSender = new ReconfigurableTcpSender(new BoundedBuffer("[QUEUE: SecuLogic CommonService]", 10));
	    secuLogicCommonSender.setTcpOptions(Config.commonTcpNodelayEnable, Config.commonTcpTimeout * 1000);
	    secuLogicCommonSender.setHost(Config.secuLogicIp);
	    secuLogicCommonSender.setPort(Config.secuLogicTcpCommPort);
	    secuLogicCommonSender.setName(Util.makeThreadName("TCP SecuLogic Common Sender"));
	    secuLogicCommonSender.start();
	    
	    secuLogicTraceSender = new ReconfigurableTcpSender(new BoundedBuffer("[QUEUE: SecuLogic Trace Service]", 100));
	    secuLogicTraceSender.setHost(Config.secuLogicIp);
	    secuLogicTraceSender.setPort(Config.secuLogicTcpTxPort);
	    secuLogicTraceSender.setName(Util.makeThreadName("TCP SecuLogic Trace Sender"));
	    secuLogicTraceSender.start();
	    
	    // Both flags are checked independently, so on a runtime matching both, both the lock
	    // monitor and the CPU usage thread start.
	    if(Config.isJDK5678)
	    {
	    	lockMonitorThread = new LockMonitorThread(Util.makeThreadName("DeadSyncLockMonitor"));
	    	lockMonitorThread.start();
	    }	    
	    
	    if(Config.isJDK56)
	    {
	    	jdk56MonitorThread = new CpuUsageThread();
	    	jdk56MonitorThread.start();
	    }
	    
	    licenseCheckThread = new LicenseCheckThread(Util.makeThreadName("License Expire Monitor"));
	    licenseCheckThread.start();
	    
		// From here on the reconnect methods take effect.
		initializing = false;	        

	    if(Config.isAgentEnabled())
	    {
	    	Logger.logTitle(new StringBuffer("Started Quavilix for J2EE agent, Ver ")
	    	        							.append(AgentInfo.VERSION).toString()
	    							, 2);
	    } 
	}

	/**
	 * Reapplies the TCP options to the common sender and then moves both senders and the command
	 * receiver to the current server address. The two senders are updated only when both exist,
	 * while the receiver is checked on its own.
	 */
	public static void reconnectSenders()
	{
		if(initializing)
	    	return;		
		
		if(commonTcpSender != null && traceTcpSender != null)
		{
			commonTcpSender.setOptions(Config.commonTcpNodelayEnable, Config.commonTcpTimeout * 1000);
		    commonTcpSender.changeServer(Config.serverIP, Config.serverTcpCommPort);
			traceTcpSender.changeServer(Config.serverIP, Config.serverTcpTracePort);
		}		
		
		if(tcpCommandReceiver != null)
		{
			tcpCommandReceiver.changeServer(Config.serverIP, Config.serverTcpCommPort);
		}
	}
	
	/**
	 * Listens on defaultPort plus port, so 7000 and 3 give 7003, and the agent name becomes the
	 * given name with "3" appended. On a failed open it returns false, leaves the agent name
	 * unchanged and keeps the unopened listener in the field.
	 */
	public static boolean startClientListener(String agnetName, int defaultPort, int port)
	{ 
		int listenPort = defaultPort + port;
		
		if(clientListener !=null)
		{
			clientListener.running = false;
			clientListener.closeSocket();
		}
		
		clientListener = new ClientListener();
		
		if(clientListener.openSocket(listenPort))
		{
			// the agent name is suffixed with the port offset
			Config.setAgentName(new StringBuffer(String.valueOf(agnetName)).append(port).toString());
			
			Logger.info(new StringBuffer("Created server socket, port=").append(listenPort).toString());
			
			clientListener.start();
			
			return true;
		}		
		return false;
	}
	
	// a port of -1 only stops the current listener
	public static boolean restartClientListener(int port)
	{
		try
		{
			try 
			{
				if(clientListener !=null)
				{
					clientListener.running = false;
					clientListener.closeSocket();
				}
				
				if(port == -1)
				{
					// Clearing the field stops a later start or restart from closing the same
					// listener again.
					clientListener = null;
					return false;
				}
			}
			catch(Exception ex)
			{
				// A failure while closing is only logged, and a new listener is still opened.
				Logger.warn(new StringBuffer("closeSocket fail [").append(ex.getMessage()).append("]").toString());
			}
			
			clientListener = new ClientListener();
			
			if(clientListener.openSocket(port))
			{
				Logger.info(new StringBuffer("Created server socket, port=").append(port).toString());
				
				clientListener.start();
				
				return true;
			}		
			return false;
		}
		catch(Exception ex)
		{
			// Any failure while opening returns false instead of propagating.
			Logger.error(new StringBuffer("restartClientListener fail [").append(ex.getMessage()).append("]").toString());
			return false;
		}
	}
	
	/**
	 * Moves the transport receiver and both SecuLogic senders to the current SecuLogic address.
	 * There is no null check, because once initializing is false, initialize has assigned both
	 * senders.
	 */
	public static void reconnectSecuLogic()
	{
		if(initializing)
	    	return;		
		
		com.dalrimex.j2ee.transport.tcp.TcpCommandReceiver.getInstance().changeServer(Config.secuLogicIp, Config.secuLogicTcpCommPort);
		secuLogicCommonSender.reconfigure(Config.secuLogicIp, Config.secuLogicTcpCommPort);
		secuLogicTraceSender.reconfigure(Config.secuLogicIp, Config.secuLogicTcpTxPort);
	}
	
}
