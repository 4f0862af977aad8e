/*
 * Identifies which application server hosts the JVM and records the remote endpoints of the
 * backend connections it makes. initWasInfo must run first: it checks server-specific system
 * properties in a fixed order, runs the matching config search for each one found, logs the
 * environment, and only then enables connectBackEnd. connectBackEnd filters out configured
 * endpoints through isVaild and keeps a per-IP set of ports in hmBackendInfo, republishing them as
 * WasInfo.backendServerIps. TomcatConfig also uses the shared instance from getIntance to set the
 * listen port while it parses server.xml.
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

public class WasPredict {
	public boolean isWeblogic=false;
    public boolean isJEUS=false;
    public boolean isTomcat=false;
    public boolean isJBoss=false;
    /**
     * Set only when the weblogic.Name property is present, because that same value is stored as
     * the container name.
     */
    private boolean isContainerName=false;
    
    /**
     * Maps a remote IP string to its BackEndInfo. It is touched only inside the synchronized
     * connectBackEnd, which serializes updates.
     */
    private HashMap hmBackendInfo=new HashMap();
    private boolean isOAS=false;
    /**
     * Stays false until initWasInfo finishes, so backend connections seen before then are dropped
     * rather than recorded.
     */
    private boolean isInitWas=false;
    private static WasPredict wasPredict=new WasPredict();
	public static WasPredict getIntance(){
		if (wasPredict==null){
			return new WasPredict();
		}
		return wasPredict;
	}

	 /**
	  * Records the socket's remote address and port once initialization is done and the endpoint
	  * passes isVaild. A new IP, or a new port on a known IP, rebuilds the whole backendServerIps
	  * string; a repeated endpoint changes nothing.
	  */
	 public synchronized void connectBackEnd(Socket inSoket){
		 if(!isInitWas){
			 return ;
		 }
		 if (inSoket==null){
			 return ;
		 }
		 try {
			InetAddress Connected = inSoket.getInetAddress();
			if (Connected == null){
				return;
			}
			String remoteAddress = Connected.getHostAddress();
			int remotePort = inSoket.getPort();
			
			if (Console.isDebug()){
				// isVaild is evaluated here only for the log text; the check below decides.
				Logger.debug("connectBackEnd >> remoteAddress="+remoteAddress+",remotePort="+remotePort+", isVaild = "+isVaild(remoteAddress,remotePort));
			}
			
			if (!isVaild(remoteAddress,remotePort)){
				return;
			}
			
			String ipKey = remoteAddress;
			String port  = Integer.toString(remotePort);
			boolean isAdd = false;
			
			// Caps the number of IPs at 20. Once 20 IPs are stored, neither new IPs nor new ports
			// for known IPs are recorded.
			if (hmBackendInfo.size() < 20) {
				Object backEndInfo = hmBackendInfo.get(ipKey);
				if (backEndInfo == null) {
					backEndInfo = new BackEndInfo(remoteAddress, port);
					hmBackendInfo.put(ipKey, backEndInfo);
					isAdd = true;
				} else if (backEndInfo instanceof BackEndInfo) {
					BackEndInfo exsitObject = (BackEndInfo) backEndInfo;
					isAdd = exsitObject.addPort(port);
				}
				if (isAdd) {
					if (hmBackendInfo.size() > 0) {
						// Entries are joined with "|", each written as ip:port[:port...], e.g.
						// IP1:1521|IP2:6379:6380. HashMap iteration leaves the order of IPs and
						// ports unspecified.
						Iterator iter =hmBackendInfo.keySet().iterator();
						StringBuffer sbBackendInfo = new StringBuffer();
						int ipCnt = 0;
						while (iter.hasNext()) {
							String key = (String) iter.next();
							BackEndInfo bei = (BackEndInfo) hmBackendInfo.get(key);
							String tmpStr = bei.toInfoString();
							if (ipCnt > 0) {
								sbBackendInfo.append("|");
							}
							sbBackendInfo.append(tmpStr);
							ipCnt++;
						}
						CommonMonitorThread.WasInfo.backendServerIps   = sbBackendInfo.toString();
						Logger.info("BackendServerIps >>>" + CommonMonitorThread.WasInfo.backendServerIps);
						Logger.info("backendHostnames >>>" + CommonMonitorThread.WasInfo.backendHostnames);
					}
				}
			}
		} catch (NoClassDefFoundError e) {
			Logger.error("Connected Backend Insert Error: NoClassDefFoundError ");
			return;
		} catch (Exception e) {
			Logger.error(Util.excpetionToStacktraceString(e));
			return;
		}
	}
	
	/**
	 * Returns false for an empty address and for each address/port pair compared below against
	 * Config and WasInfo values. When Config.serverIP or Config.agentIp is empty, nothing is
	 * collected at all.
	 */
	private boolean isVaild(String remoteAddress, int remotePort) {
		// return false인경우 수집하지 않는다.
		
		if (StringUtil.isEmpty(remoteAddress)) {
			return false;
		}
		if (StringUtil.isEmpty(Config.serverIP) || StringUtil.isEmpty(Config.agentIp) ){// 서버및 에이젼트 정보가 없으면 오류
			return false;
		}
		if (Config.serverIP.equals(remoteAddress) && remotePort == Config.serverTcpCommPort) {
			return false;
		}
		if (Config.serverIP.equals(remoteAddress) && remotePort == Config.serverTcpTracePort) {
			return false;
		}		
		if (Config.serverIP.equals(remoteAddress) && remotePort == Config.agentPort) {
			return false;
		}
		if (Config.secuLogicIp.equals(remoteAddress) && remotePort == Config.secuLogicTcpCommPort) {
			return false;
		}
		if (Config.secuLogicIp.equals(remoteAddress) && remotePort == Config.secuLogicTcpTxPort) {
			return false;
		}

		if (Config.agentIp.equals(remoteAddress) && remotePort == CommonMonitorThread.WasInfo.ajPPort) {
			return false;
		}
		if (Config.agentIp.equals(remoteAddress) && remotePort == CommonMonitorThread.WasInfo.listenPort) {
			return false;
		}
		if ("127.0.0.1".equals(remoteAddress) && remotePort == CommonMonitorThread.WasInfo.listenPort) {
			return false;
		}
		return true;
	}
	/**
	 * Only the first call made while WasInfo.listenPort is still -1 stores a port. Later calls,
	 * e.g. from a second HTTP connector, are ignored.
	 */
	public void addListenPort(int listenPort)
	{
		// 맨 처음 Connector 생성시간 기준으로...
		if (CommonMonitorThread.WasInfo.listenPort==-1){
			Logger.info("WAS INFO : Listen Port="+listenPort);
			CommonMonitorThread.WasInfo.listenPort=listenPort;
		}
	}
	
	public void search(Object inParameter) {
	}

	/**
	 * Runs only when Config.isIBM is set and logs four heap dump environment variables; unset ones
	 * print as null.
	 */
	public void initEnvInfo(){
		if(Config.isIBM){
			try {
				String isHeapDump1=System.getenv("IBM_HEAP_DUMP");
				String isHeapDump2=System.getenv("IBM_HEAPDUMP");
				String isOutOfMemory=System.getenv("IBM_HEAPDUMP_OUTOFMEMORY");
				String heapDumpDir=System.getenv("IBM_HEAPDUMPDIR");

				String desc=("isHeapDump1>"+isHeapDump1+",isHeapDump2>"+isHeapDump2+",isOutOfMemory>"+isOutOfMemory+",heapDumpDir>"+heapDumpDir);				
				Logger.info(desc);
			}catch(Exception e) {
				Logger.error("initEnvInfo:" + e.getMessage());
			}
		}
	}
    /**
     * Checks Weblogic, JEUS, JBoss, Tomcat and OAS in that order, and more than one can match. The
     * Tomcat and OAS searches overwrite shared WasInfo fields such as homeDir and productName that
     * earlier matches set.
     */
    public void initWasInfo(){
    	String tmpStr=null;
        tmpStr=System.getProperty("weblogic.Name");
        if (tmpStr!=null){
        	CommonMonitorThread.WasInfo.homeDir				=tmpStr;			
        	CommonMonitorThread.WasInfo.wasGubun			=1;  // 1, Weblogic
        	CommonMonitorThread.WasInfo.containerName		=tmpStr;	
        	CommonMonitorThread.WasInfo.productName			="Weblogic";
            isWeblogic=true;
            isContainerName=true;//JVM Parameter로 판별가능
        	tmpStr=System.getProperty("weblogic.home");
        	// weblogic.home falls back to user.home. If both are unset, homeDir keeps the server
        	// name set above.
        	if (tmpStr==null){
        		tmpStr=System.getProperty("user.home");
        	}
        	if (tmpStr!=null){
        		CommonMonitorThread.WasInfo.homeDir=tmpStr;
        	}
        	WeblogicConfig.getIntance().search();
        }
        
        tmpStr=System.getProperty("jeus.home");
        if (tmpStr!=null){
            isJEUS=true;
            String domainName = System.getProperty("jeus.domain.name");
            // A non-empty jeus.domain.name selects JeusDomainConfig; otherwise JeusConfig is
            // searched.
            if (StringUtil.isEmpty(domainName)) {
            	JeusConfig.getIntance().search();
            } else {
            	JeusDomainConfig.getIntance().search();
            }
        }
        tmpStr=System.getProperty("jboss.home.dir");
        if (tmpStr!=null){
        	isJBoss=true;
        	JBossConfig.getIntance().search();
        }
        tmpStr=System.getProperty("catalina.home");
        if (tmpStr != null) {
        	// When jboss.home.dir is present, a catalina.home value does not flag Tomcat, so
        	// TomcatConfig.search is skipped.
        	if (!isJBoss) {
        		isTomcat = true;
        	}
        	if (isTomcat) {
        		TomcatConfig.getIntance().search();
            }
        }
        
        tmpStr=System.getProperty("oracle.j2ee.home");
        if (tmpStr != null) {
        	
        	isOAS = true;
        	OASConfig.getIntance().search();
        }

			Logger.info(">>>> Web Application Environment");

			Logger.info("OS INFO  :  name=" + CommonMonitorThread.WasInfo.osName + ",  arch=" + CommonMonitorThread.WasInfo.osArch + ",  version="
					+ CommonMonitorThread.WasInfo.osVersion + ", userName=" + CommonMonitorThread.WasInfo.userName);
			Logger.info("JRE INFO : home=" + CommonMonitorThread.JdkInfo.home + ",  type=" + CommonMonitorThread.JdkInfo.type + ",  version="
					+ CommonMonitorThread.JdkInfo.version);
			Logger.info("WAS INFO : productName=" + CommonMonitorThread.WasInfo.productName + ",  containerName=" + CommonMonitorThread.WasInfo.containerName);
			Logger.info("Thread MAX INFO : threadMaxCnt=" + CommonMonitorThread.WasInfo.threadMaxCnt + ",  webThreadMaxCnt="
					+ CommonMonitorThread.WasInfo.webThreadMaxCnt);

			Logger.info("isTomcat :" + isTomcat + ",  isJBoss   :" + isJBoss + ",  isJEUS   :" + isJEUS + ",  isWeblogic:" + isWeblogic + ", isOAS :" + isOAS);
			// Set last, after every config search has written WasInfo, so connectBackEnd starts
			// recording only after that.
			this.isInitWas = true;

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
    	return this.isContainerName;
    }
    class BackEndInfo {
        String ip = null;
        HashMap hmPort = new HashMap();

        public BackEndInfo(String ip, String port) {
            this.ip = ip;
            addPort(port);
        }

        /**
         * Returns true only for a port not yet stored; the map serves as a set, with the port as
         * both key and value.
         */
        public boolean addPort(String port) {
            boolean isAdd = false;
            if (hmPort.get(port) == null) {
                hmPort.put(port, port);
                isAdd = true;
            }
            return isAdd;
        }

        /*
         * ip:port[:port...]
         */
        public String toInfoString() {
            StringBuffer sb = new StringBuffer();
            sb.append(ip);
            Iterator iter = hmPort.keySet().iterator();
            while (iter.hasNext()) {
                String key = (String) iter.next();
                sb.append(":").append(key);
            }
            return sb.toString();
        }
    }
}
