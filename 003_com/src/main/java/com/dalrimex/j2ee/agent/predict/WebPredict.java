/*
 * Collects up to 20 distinct domain names and up to 20 web-server addresses and publishes each set
 * as a "|"-joined string in the shared CommonMonitorThread.WebInfo fields. Web-server entries come
 * from two sources: a host parsed out of a thread name in addJeusWebserverInfo, or the peer of the
 * AJP port, which setAjpWebPort stores and setAjpWebServerIP later resolves. Both sources resolve
 * the host through InetAddress before handing it to addWebserverInfo. The HttpRequstValid
 * overloads separately judge whether a request looks like it came from a browser.
 */
package com.dalrimex.j2ee.agent.predict;

import com.dalrimex.j2ee.agent.log.Logger;
import com.dalrimex.j2ee.agent.thread.CommonMonitorThread;
import com.dalrimex.j2ee.agent.util.Util;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.HashMap;

public class WebPredict {
	/**
	 * Keys are the names already published; the map only serves duplicate checks and the 20-entry
	 * cap.
	 */
	private HashMap hmDomainNames = new HashMap();
	private HashMap hmWebserverInfo = new HashMap();
	/**
	 * A User-Agent counts as a browser if it contains any one of these substrings; the match is
	 * case-sensitive.
	 */
	public static final String[] browserEngine = new String[]{
		"Trident",
		"WebKit",
		"Gecko",
		"GtkHTML",
		"KHTML",
		"iCab",
		"Hubbub",
		"NetFront",		
		"Presto",
		"Prince",
		"Robin",
		"Tasman",
		"Blink",
		"XEP"
	};
	
	private static WebPredict webPredict = new WebPredict();
	/**
	 * Set by addJeusWebserverInfo on every new key it resolves, even when addWebserverInfo then
	 * rejects the entry, so it holds the last host looked up.
	 */
	public static String snapShotHostName = "Unknown";
	public static String snapShotIp  = "Unknown";
	
	/**
	 * The null branch would return a new instance that is never stored, so its maps would not be
	 * shared with later callers.
	 */
	public static WebPredict getIntance(){
		if(webPredict == null){
			return new WebPredict();
		}
		return webPredict;
	}
	
	/**
	 * Returns true only when the name was appended. "Unknown", names containing ">", duplicates
	 * and anything past 20 entries are refused. Adding "a.com" and then "b.com" gives domainNames
	 * "a.com|b.com".
	 */
	public boolean addDomainName(String domainName){
		if(domainName.equals("Unknown")){
			return false;
		}
		if(domainName.indexOf(">")>-1){
			return false;
		}
		
		if(hmDomainNames.size() >= 20){
			return false;
		}
	
		if(hmDomainNames.get(domainName) != null){
			return false;
		}

		if(hmDomainNames.size() == 0){
			CommonMonitorThread.WebInfo.domainNames = domainName;
		}
		else{
			CommonMonitorThread.WebInfo.domainNames = CommonMonitorThread.WebInfo.domainNames + "|" +domainName;
		}
	
		hmDomainNames.put(domainName, domainName);
		
		Logger.info("DOMAIN INFO : addDomainName=" + domainName + ", ["+CommonMonitorThread.WebInfo.domainNames+"]");
		return true;
	}
	
	public void addJeusWebserverInfo(String threadName, int idx1){
		String key = null;
		String hostname = null;
		String ip = null;
		
		int idx2 = 0;
		idx2 = threadName.indexOf(":");
		if(idx2 == -1){
			return;
		}
		
		key = threadName.substring(idx1+1, idx2);
		
		if(hmWebserverInfo.get(key) ==  null){
			try{
				InetAddress addr = InetAddress.getByName(key);
				hostname = addr.getHostName();
				ip = addr.getHostAddress();
			}
			catch(UnknownHostException uhe){
				// An unresolvable key keeps its text as the hostname, but ip becomes "Unknown", so
				// addWebserverInfo later drops the entry.
				hostname = key;
				ip = "Unknown";
			}
			catch(Exception e){
				return;
			}
			
			// When reverse lookup yields only the address text, no real hostname is known.
			if(ip.equals(hostname)){
				hostname = "Unknown";
			}
			snapShotHostName = hostname;
			snapShotIp = ip;
			addWebserverInfo(key, ip, hostname);
		}
	}	
	
	/**
	 * Appends ip and hostName to two parallel "|" lists so their positions stay aligned. hashKey
	 * is used only for duplicate detection and the 20-entry cap.
	 */
	public void addWebserverInfo(String hashKey , String ip, String hostName){
		
		if(hostName == null){
			hostName = "Unknown";
		}
		
		if(ip.equals("Unknown")){
			return;
		}
		
		if(hmWebserverInfo.size() >= 20){
			return ;
		}
		
		if(hmWebserverInfo.get(hashKey) !=  null){
			return ;
		}
		
		if(hmWebserverInfo.size() == 0){
			CommonMonitorThread.WebInfo.webServerIps = ip;
			CommonMonitorThread.WebInfo.webServerHostNames = hostName;		
		}
		else{
			CommonMonitorThread.WebInfo.webServerIps = CommonMonitorThread.WebInfo.webServerIps + "|" + ip;
			CommonMonitorThread.WebInfo.webServerHostNames = CommonMonitorThread.WebInfo.webServerHostNames + "|" + hostName;			
		}
		hmWebserverInfo.put(hashKey, hashKey);
		Logger.info("WEB INFO : addWebserverInfo Ip=" + CommonMonitorThread.WebInfo.webServerIps + ",  HostName=" +hostName+ "  [Ips="+CommonMonitorThread.WebInfo.webServerIps+", HostNames="+CommonMonitorThread.WebInfo.webServerHostNames+"]");
	}
	
	/**
	 * Only the first port is kept; later calls are logged but never replace a port that is already
	 * set.
	 */
	public void setAjpWebPort(String ajpPort){
		Logger.info("WAS INFO : AJP Port=" + ajpPort);
		if(CommonMonitorThread.WebInfo.ajpPort.equals("Unknown")){
			CommonMonitorThread.WebInfo.ajpPort = ajpPort;
		}
	}
	
	/**
	 * Does nothing until setAjpWebPort has stored a port. Any exception along the way is logged
	 * rather than thrown.
	 */
	public void setAjpWebServerIP(){
		String hostname = null;
		String ip = null;
		try{
		if(CommonMonitorThread.WebInfo.ajpPort.equals("Unknown")){
			return;
		}
		
		CommonMonitorThread.WebInfo.ajpWebServerIP = Util.getRemoteIP(CommonMonitorThread.WebInfo.ajpPort); 
				
		if(CommonMonitorThread.WebInfo.ajpWebServerIP.equals("Unknown")){
			return;
		}
		
		// The remote IP itself is the map key, so the same peer is resolved only once.
		if(hmWebserverInfo.get(CommonMonitorThread.WebInfo.ajpWebServerIP) ==  null){
			try{
				InetAddress addr = InetAddress.getByName(CommonMonitorThread.WebInfo.ajpWebServerIP);
				hostname = addr.getHostName();
				ip = addr.getHostAddress();
			}
			catch(UnknownHostException uhe){
				hostname = CommonMonitorThread.WebInfo.ajpWebServerIP;
				ip = "Unknown";
			}
			catch(Exception e){
				return;
			}
			
			if(ip.equals(hostname)){
				hostname = "Unknown";
			}

			addWebserverInfo(CommonMonitorThread.WebInfo.ajpWebServerIP, ip, hostname);
		}
		}
		catch (Exception e) {
			Logger.error(e.getMessage());
		}
		
	}
	
	/**
	 * Returns true only for GET or POST with an engine name in the User-Agent. For example,
	 * "Mozilla/5.0 AppleWebKit/537" matches "WebKit".
	 */
	public boolean HttpRequstValid(String httpMethod, String userAgent){
		if(httpMethod == null){
			return false;
		}
		
		if(userAgent == null){
			return false;
		}
		
		boolean result = false;
		try {
		if(httpMethod.equals("GET") ||  httpMethod.equals("POST")){
			int total = browserEngine.length;
			for(int iter=0;iter<total;iter++){
				if(userAgent.contains(browserEngine[iter])){
					result = true;
					break;
				}
			}
		}
		
		return result;
		} catch (Exception e) {
			return false;
		}
	}
	
	
	/**
	 * A stricter variant that also requires a session id and a Connection header, and rejects any
	 * request that carries a Proxy-Connection header.
	 */
	public boolean HttpRequstValid(String httpMethod, String userAgent, String connection,String proxyConnection, String  requestedSessionId){
		if(httpMethod == null){
			return false;
		}
		if(userAgent == null){
			return false;
		}
		
		if(requestedSessionId == null){
			return false;
		}
		
		if(proxyConnection != null){
			return false;
		}
		
		if(connection == null){
			return false;
		}
			
		boolean result = false;
		try {
			if(httpMethod.equals("GET") || httpMethod.equals("POST")){
				int total = browserEngine.length;
				for(int iter=0;iter<total;iter++){
					if(userAgent.indexOf(browserEngine[iter]) > -1){
						result = true;
						break;
					}
				}
			}
			
			return result;
		} catch (Exception e) {
			return false;
		}
	}
}
