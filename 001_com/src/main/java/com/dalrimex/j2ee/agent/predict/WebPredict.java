/*
 * Gathers front-end details seen by the web container into pipe-separated strings in
 * CommonMonitorThread.WebInfo: request domain names and the addresses and host names of web
 * servers reached via JEUS or AJP. Each list is deduplicated through a map and capped at 20
 * entries. Address resolution goes through InetAddress, and unresolved servers are not listed. It
 * also offers two checks that judge a request browser-made when its user agent contains a known
 * browser engine name.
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
	 * Used for deduplication and the 20-entry cap; each key is stored as its own value.
	 */
	private HashMap domainNameMap = new HashMap();
	/**
	 * Keyed by the address string passed to addWebserverInfo, not by the resolved IP.
	 */
	private HashMap webServerMap  = new HashMap();
	
	/**
	 * Matched as case-sensitive substrings of the user agent, so "AppleWebKit" matches "WebKit".
	 */
	public final static String[] browserEngine = {"Trident", "WebKit","Gecko","GtkHTML","KHTML","iCab","Hubbub","NetFront","Presto","Prince","Robin","Tasman","Blink","XEP"};
	private static WebPredict instance = new WebPredict();
	
	/**
	 * Host and IP from the latest addJeusWebserverInfo lookup, including unresolved ones that are
	 * never added to the list.
	 */
	public static String snapShotHostName = "Unknown";
	public static String snapShotIp = "Unknown";
	
	public static WebPredict getIntance(){
		if(instance==null){
			return new WebPredict();
		}else{
			return instance;
		}
	}
	
	/**
	 * Returns true only when the name is newly recorded. For example, "a.com" then "b.com" gives
	 * "a.com|b.com", and a repeat or a 21st name returns false.
	 */
	public boolean addDomainName(String domainName){
		boolean isNeedReport = false;

		if (domainName.equals("Unknown")) {
			return isNeedReport;
		}

		if(domainName.indexOf(">")>-1)
			return isNeedReport;
						
		if (domainNameMap.size() < 20 && domainNameMap.get(domainName) == null) {
			// The first entry replaces any earlier value of domainNames instead of appending to
			// it.
			if (domainNameMap.size() == 0) {
				CommonMonitorThread.WebInfo.domainNames = domainName;
			} else {
				CommonMonitorThread.WebInfo.domainNames = new StringBuffer(String.valueOf(CommonMonitorThread.WebInfo.domainNames )).append("|").append(domainName).toString();
			}
			domainNameMap.put(domainName, domainName);
			Logger.info(new StringBuffer("DOMAIN INFO : addDomainName=").append(domainName).append(", [").append(CommonMonitorThread.WebInfo.domainNames).append("]").toString());
			isNeedReport = true;	
		}
		return isNeedReport;
	}
	
	
	public void addJeusWebserverInfo(String arg, int arg1) {
		InetAddress inetAddr = null;
		String remoteIps = null;
		String hostName =null;
		String ips =null;

		int pos = arg.indexOf(":");
		if(pos==-1)return;
		String remoteIPort = arg.substring(arg1 + 1, pos);
		if (webServerMap.get(remoteIPort) == null) {
			try {
				inetAddr = InetAddress.getByName(remoteIPort);
				remoteIps = inetAddr.getHostName();
				ips = inetAddr.getHostAddress();
			} catch (UnknownHostException e) {
				// When the host cannot be resolved, ips becomes "Unknown", so addWebserverInfo
				// drops it, but the snapshot still records the raw host.
				remoteIps = remoteIPort;
				ips = "Unknown";
			} catch (Exception e) {
				// Other lookup failures leave the snapshot unchanged.
				return;
			}
			
			// A host name equal to the address means no name was found.
			if(ips.equals(remoteIps))
				hostName = "Unknown";
			else
				hostName = remoteIps;
			
			snapShotHostName = hostName;
			snapShotIp = ips;
			addWebserverInfo(remoteIPort,ips,hostName);
		}
	}
	
	/**
	 * webServerIps and webServerHostNames grow together, so the n-th entry of each refers to the
	 * same server. An "Unknown" IP is never added.
	 */
	public void addWebserverInfo(String remoteAddress,String ips,String remoteIps){
		if (remoteIps == null) remoteIps = "Unknown";
		
		if(ips.equals("Unknown")) return;
		
		
		if (webServerMap.size() < 20 && webServerMap.get(remoteAddress) == null) {
			if (webServerMap.size() == 0) {
				CommonMonitorThread.WebInfo.webServerIps = ips;
				CommonMonitorThread.WebInfo.webServerHostNames = remoteIps;
			} else {
				CommonMonitorThread.WebInfo.webServerIps = new StringBuffer(String.valueOf(CommonMonitorThread.WebInfo.webServerIps)).append("|").append(ips).toString();
				CommonMonitorThread.WebInfo.webServerHostNames = new StringBuffer(String.valueOf(CommonMonitorThread.WebInfo.webServerHostNames)).append("|").append(remoteIps).toString();					
			}
			
			webServerMap.put(remoteAddress, remoteAddress);
			Logger.info(new StringBuffer("WEB INFO : addWebserverInfo Ip=").append(CommonMonitorThread.WebInfo.webServerIps).append(",  HostName=").append(remoteIps).append("  [Ips=").append(CommonMonitorThread.WebInfo.webServerIps).append(", HostNames=").append(CommonMonitorThread.WebInfo.webServerHostNames).append("]").toString());
		}
	}
	
	/**
	 * Every call is logged, but only the first port is kept while ajpPort is "Unknown".
	 */
	public void setAjpWebPort(String localPort){
		Logger.info(new StringBuffer("WAS INFO : AJP Port=").append(localPort).toString());
		if(CommonMonitorThread.WebInfo.ajpPort.equals("Unknown")){
			CommonMonitorThread.WebInfo.ajpPort = localPort;
		}
	}
	
	/**
	 * Does nothing until an AJP port is known. It takes the peer from Util.getRemoteIP for that
	 * port, then resolves it and lists it if the address is new.
	 */
	public void setAjpWebServerIP(){

		InetAddress inetAddr = null;
		String remoteIps = null;
		String ips = null;
		
		try{
			if(!CommonMonitorThread.WebInfo.ajpPort.equals("Unknown")){				
				CommonMonitorThread.WebInfo.ajpWebServerIP = Util.getRemoteIP(CommonMonitorThread.WebInfo.ajpPort);	
				if(!CommonMonitorThread.WebInfo.ajpWebServerIP.equals("Unknown") && webServerMap.get(CommonMonitorThread.WebInfo.ajpWebServerIP) == null){
					try {
						inetAddr = InetAddress.getByName(CommonMonitorThread.WebInfo.ajpWebServerIP);
						remoteIps = inetAddr.getHostName();
						ips = inetAddr.getHostAddress();
					} catch (UnknownHostException e) {
						remoteIps = CommonMonitorThread.WebInfo.ajpWebServerIP;
						ips = "Unknown";
					} catch (Exception e) {
						return;
					}
					
					// A host name equal to the address means no name was found, so "Unknown" is
					// recorded instead.
					if(ips.equals(remoteIps))
						remoteIps = "Unknown";
					
					addWebserverInfo(CommonMonitorThread.WebInfo.ajpWebServerIP,ips,remoteIps);					
				}
			}
		}catch(Exception e){
			Logger.error(e.getMessage());
		}
	}
	
	/**
	 * True only for GET or POST with an engine name in the user agent; every other case returns
	 * false.
	 */
	public  boolean HttpRequstValid(String httpMethod,String ua){
		if(httpMethod==null) return false; 
		if(ua==null) return false; 
		boolean isBrowser = false;
		try{
			if(httpMethod.equals("GET") || httpMethod.equals("POST")){
				int len = browserEngine.length;
				for(int i=0;i<len;i++){
					if(ua.contains(browserEngine[i]))
						return true;
				}			
			}
		}catch(Exception e){
			return false;
		}
		return isBrowser;
	}
	
	
	// Valid only for a referred GET/POST without a query string whose user agent names a known browser engine
	public boolean HttpRequstValid(String httpMethod,String ua,String refer,String query,String accept){
		if(httpMethod==null) return false; 
		if(ua==null) return false; 
		if(accept==null) return false; 
		// A request with a query string is always rejected, even with a browser user agent.
		if(query!=null) return false; 
		if(refer==null) return false;
		 
		boolean isBrowser = false;
		try{
			if(httpMethod.equals("GET") || httpMethod.equals("POST")){
				int len = browserEngine.length;
				for(int i=0;i<len;i++){
					if(ua.indexOf(browserEngine[i])>-1)
						return true;
				}			
			}
		}catch(Exception e){
			return false;
		}
		return isBrowser;
	}
	

}
