/*
 * Detects which application server hosts the agent from JVM system properties, records product
 * details in CommonMonitorThread.WasInfo, and hands the rest to per-product readers such as
 * ConfigReader for WebLogic. Once initWasInfo has finished and set initialized, connectBackEnd
 * records the peers of sockets it is given as backend hosts. isBackendAddress first filters out
 * the agent's own server links and the server's listen port. The backendHosts map is shared state,
 * changed only inside the synchronized connectBackEnd, and each new address or port rebuilds the
 * pipe-separated WasInfo.backendServerIps string.
 */
package com.dalrimex.j2ee.agent.predict;

import com.dalrimex.j2ee.agent.config.Config;
import com.dalrimex.j2ee.agent.log.Console;
import com.dalrimex.j2ee.agent.log.Logger;
import com.dalrimex.j2ee.agent.thread.CommonMonitorThread;
import com.dalrimex.j2ee.agent.util.StringUtil;
import com.dalrimex.j2ee.agent.util.Util;

import java.net.InetAddress;
import java.net.Socket;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

public class WasPredict {
	/**
	 * Set by initWasInfo; several can be true together, but isTomcat is never set when isJBoss is.
	 */
	public boolean isWeblogic = false;
	public boolean isJEUS     = false;
	public boolean isTomcat   = false;
	public boolean isJBoss    = false;
	/**
	 * Mirrors isWeblogic and is exposed through isContainerName.
	 */
	private boolean weblogicDetected = false;	
	/**
	 * Keyed by the peer's address string, with a BackendHost holding that address's distinct
	 * ports.
	 */
	private HashMap backendHosts = new HashMap();
	private boolean isOAS = false;
	private boolean initialized = false;
	private static WasPredict instance = new WasPredict();
	
	public static WasPredict getIntance(){
		if(instance==null){
			return new WasPredict();
		}else{
			return instance;
		}
	}
	
	public synchronized void connectBackEnd(Socket sock){
		
		// Calls made before initWasInfo completes are dropped.
		if (!initialized) return;

		if(sock==null)return;
		
		try{
			InetAddress addr = sock.getInetAddress();
			if(addr==null) return;
			String remoteAddress = addr.getHostAddress();			
			int remotePort = sock.getPort();
		
			if (Console.isDebug()) {
				Logger.debug(new StringBuffer("connectBackEnd >> remoteAddress=").append(remoteAddress).append(",remotePort=").append(remotePort).append(", isVaild = ").append(isBackendAddress(remoteAddress, remotePort)).toString());
			}
			
			if(!isBackendAddress(remoteAddress, remotePort)) return;
			
			String aKey = remoteAddress;
			String aPort = Integer.toString(remotePort);
			boolean isNew = false;
			// The cap is 20 addresses. Once reached, neither new hosts nor new ports on known
			// hosts are recorded.
			if (backendHosts.size() < 20) {
				Object x = backendHosts.get(aKey);	
				if (x == null) {
					BackendHost aBeh = new BackendHost(remoteAddress, aPort);
					backendHosts.put(aKey, aBeh);
					isNew = true;
				}else if (x instanceof BackendHost) {
					BackendHost aBeh = (BackendHost)x;
					isNew = aBeh.addPort(aPort);
				}
			}

			if (isNew && backendHosts.size() > 0) {
				Iterator iter = backendHosts.keySet().iterator();
				StringBuffer sb = new StringBuffer();
				int dup = 0;
				while (iter.hasNext()) {
					aKey = (String)iter.next();
					BackendHost aBeh = (BackendHost)backendHosts.get(aKey);
					
					String addIp = aBeh.getAddressWithPorts();
					
					// dup counts entries already written, so "|" goes between entries and never
					// before the first.
					if (dup > 0) {
						sb.append("|");
					}
					sb.append(addIp);
					dup++;
				}
				CommonMonitorThread.WasInfo.backendServerIps = sb.toString();
				Logger.info(new StringBuffer("BackendServerIps >>>").append(CommonMonitorThread.WasInfo.backendServerIps).toString());
				Logger.info(new StringBuffer("backendHostnames >>>").append(CommonMonitorThread.WasInfo.backendHostnames).toString());

			}
  
		}catch(NoClassDefFoundError e){
			Logger.error("Connected Backend Insert Error: NoClassDefFoundError ");
		}catch(Exception e){
			Logger.error(Util.excpetionToStacktraceString(e));
		}
		return;
	}

	// Connections to the monitoring server or to this agent's own listeners are not backends
	private boolean isBackendAddress(String remoteAddress, int remotePort){
		// Nothing counts as a backend until both Config.serverIP and Config.agentIp are set.
		if(StringUtil.isEmpty(remoteAddress)) return false;
		if(StringUtil.isEmpty(Config.serverIP) 
				|| StringUtil.isEmpty(Config.agentIp)) return false;
		if(Config.serverIP.equals(remoteAddress) && remotePort == Config.serverTcpCommPort) return false;
		if(Config.serverIP.equals(remoteAddress) && remotePort == Config.serverTcpTracePort) return false;
		if(Config.serverIP.equals(remoteAddress) && remotePort == Config.agentPort) return false;
		if(Config.secuLogicIp.equals(remoteAddress) && remotePort == Config.secuLogicTcpCommPort) return false;	
		if(Config.secuLogicIp.equals(remoteAddress) && remotePort == Config.secuLogicTcpTxPort) return false;	
		if(Config.agentIp.equals(remoteAddress) && remotePort == CommonMonitorThread.WasInfo.ajPPort)return false;
		
		if(Config.agentIp.equals(remoteAddress) && remotePort == CommonMonitorThread.WasInfo.listenPort)return false;
		if("127.0.0.1".equals(remoteAddress) && remotePort == CommonMonitorThread.WasInfo.listenPort)return false;
		
		return true;
	}
	
	
	/**
	 * Only the first port is kept while WasInfo.listenPort is -1; a port already set, e.g. by
	 * ConfigReader, is not replaced.
	 */
	public void addListenPort(int localPort)
	{
		if(CommonMonitorThread.WasInfo.listenPort==-1){
			Logger.info(new StringBuffer("WAS INFO : Listen Port=").append(localPort).toString());
			CommonMonitorThread.WasInfo.listenPort = localPort;			
		}
	
	}

	public void search(Object webObject)
	{
	}	
	
	/**
	 * Only on IBM JVMs; it just logs the heap dump environment variables, and unset ones print as
	 * "null".
	 */
	public void initEnvInfo() {
		if(Config.isIBM){
			try{
				String isHeapDump1 = System.getenv("IBM_HEAP_DUMP");
				String isHeapDump2 = System.getenv("IBM_HEAPDUMP");
				String isOutOfMemory = System.getenv("IBM_HEAPDUMP_OUTOFMEMORY");
				String heapDumpDir = System.getenv("IBM_HEAPDUMPDIR");
				
				Logger.info(new StringBuffer("isHeapDump1>").append(isHeapDump1)
						.append(",isHeapDump2>").append(isHeapDump2)
						.append(",isOutOfMemory>").append(isOutOfMemory)
						.append(",heapDumpDir>").append(heapDumpDir)
						.toString());
			}catch(Exception e){
				Logger.error(new StringBuffer("initEnvInfo:").append(e.getMessage()).toString());
			}
		}
	}
	
	/**
	 * Each product property is checked on its own, in the order WebLogic, JEUS, JBoss, Tomcat,
	 * OAS.
	 */
	public void initWasInfo(){

		String wlName = System.getProperty("weblogic.Name");
		if(wlName!=null){
			CommonMonitorThread.WasInfo.homeDir = wlName;
			CommonMonitorThread.WasInfo.wasGubun = 1;
			// containerName must be set before ConfigReader.applyWasInfo, which uses it to find
			// this server's block in config.xml.
			CommonMonitorThread.WasInfo.containerName = wlName;
			CommonMonitorThread.WasInfo.productName = "Weblogic";
			isWeblogic = true;
			weblogicDetected = true;
			String wlHome = System.getProperty("weblogic.home");
			// homeDir holds the server name until weblogic.home, or user.home failing that,
			// replaces it.
			if(wlHome==null){
				wlHome = System.getProperty("user.home");
			}
			if(wlHome!=null){
				CommonMonitorThread.WasInfo.homeDir = wlHome;				
			}
			ConfigReader.getInstance().applyWasInfo();		
		}
		
		
		String jeusHome = System.getProperty("jeus.home");
		if(jeusHome!=null){
			isJEUS = true;
			String jeusDomainName = System.getProperty("jeus.domain.name");
			// Without jeus.domain.name, JeusInfo is used; with it, JeusConfig loads the domain
			// configuration.
			if (StringUtil.isEmpty(jeusDomainName)) {
				JeusInfo.getInstance().init();
			}else{			
				JeusConfig.getInstance().load();
			}
			
		}
		
		String jbossHome = System.getProperty("jboss.home.dir");
		if(jbossHome!=null){
			isJBoss = true;
			JBossConfig.getIntance().search();
		}
		
		String tomcatHome = System.getProperty("catalina.home");
		if(tomcatHome!=null){
			// A process that sets both jboss.home.dir and catalina.home is treated as JBoss only,
			// and the Tomcat collector is not run.
			if (!isJBoss) {
				isTomcat = true;
			}
			if (isTomcat) {
				TomcatInfoCollector.getInstance().load();
			}
		}
		
		
		String oasHome = System.getProperty("oracle.j2ee.home");
		if (oasHome != null) {		
			isOAS = true;		
			OasInfo.getInstance().loadSystemProperties();
		}
    		
		Logger.info(">>>> Web Application Environment");
		Logger.info(new StringBuffer("OS INFO  :  name=").append(CommonMonitorThread.WasInfo.osName)
				.append(",  arch=").append(CommonMonitorThread.WasInfo.osArch)
				.append(",  version=").append(CommonMonitorThread.WasInfo.osVersion)
				.append(", userName=").append(CommonMonitorThread.WasInfo.userName)
				.toString());
		
		Logger.info(new StringBuffer("JRE INFO : home=").append(CommonMonitorThread.JdkInfo.home)
				.append(",  type=").append(CommonMonitorThread.JdkInfo.type)
				.append(",  version=").append(CommonMonitorThread.JdkInfo.version)
				.toString());
		
		Logger.info(new StringBuffer("WAS INFO : productName=").append(CommonMonitorThread.WasInfo.productName)
				.append(",  containerName=").append(CommonMonitorThread.WasInfo.containerName)
				.toString());
		
		Logger.info(new StringBuffer("Thread MAX INFO : threadMaxCnt=").append(CommonMonitorThread.WasInfo.threadMaxCnt)
				.append(",  webThreadMaxCnt=").append(CommonMonitorThread.WasInfo.webThreadMaxCnt)
				.toString());
		
		Logger.info(new StringBuffer("isTomcat :").append(isTomcat)
				.append(",  isJBoss   :").append(isJBoss)
				.append(",  isJEUS   :").append(isJEUS)
				.append(",  isWeblogic:").append(isWeblogic)
				.append(", isOAS :").append(isOAS)
				.toString());
		
		// Set last, so connectBackEnd starts recording only after the WasInfo ports it filters on
		// have been filled in.
		initialized = true;
	}
	public boolean isWebLogic(){
		return isWeblogic;
	}
	
	public boolean isJeus(){
		return isJEUS;
	}

	public boolean isTomcat(){
		return isTomcat;
	}
	public boolean isJBoss(){
		return isJBoss;
	}
	public boolean isContainerName(){
		return weblogicDetected;		
	}
	
	/**
	 * Inner class; ports is used as a set whose keys and values are both the port string.
	 */
	class BackendHost {
		String address = null;
		HashMap ports = new HashMap();

		public BackendHost(String address, String port) {
			this.address = address;
			addPort(port);
		}

		/**
		 * Returns true only for a port not yet recorded, which tells connectBackEnd to rebuild the
		 * backend string.
		 */
		public boolean addPort(String port) {
			if (ports.get(port) == null) {
				ports.put(port, port);
				return true;
			}
			return false;
		}

		public String getAddressWithPorts() {
			StringBuffer sb = new StringBuffer();
			sb.append(address);
			for (String port : (Set<String>) ports.keySet()) {
				sb.append(":").append(port);
			}
			return sb.toString();
		}
	}
}
