/*
 * Counts physical JDBC connections, and how many of them are in use, grouped per database URL and
 * user name into LiveConnectionObject entries held in one static map.
 * createLivePhysicalConnectionObject registers a new physical connection. When the connection
 * carries no URL, user name or product name, it parks it in a pending list instead, which
 * createLivePhysicalConnectionObjectLater drains by reading each connection's metadata.
 * getConnection and returnConnection move the used count up and down within the live count, and
 * close lowers the live count. The synchronized methods and the drain step all lock on the class,
 * so they share one monitor.
 */
package com.dalrimex.j2ee.agent.trace;

import com.dalrimex.j2ee.agent.config.Config;
import com.dalrimex.j2ee.agent.entity.LiveConnectionObject;
import com.dalrimex.j2ee.agent.entity.TraceObjects;
import com.dalrimex.j2ee.agent.entity.UsedConnectionRecord;
import com.dalrimex.j2ee.agent.log.Logger;
import com.dalrimex.j2ee.agent.thread.TraceThread;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Database정보와 User정보로 키를 만든 후, java.sql.Connection정보의 갯수를 카운트한다.
 */
public class LiveConnectionTracer {

	/**
	 * Maps a pool key to its LiveConnectionObject; close(url, userName) and
	 * getLiveConnectionObject build that key as the decimal string of (url + userName).hashCode().
	 */
	private static HashMap connectionPools = new HashMap();
	/**
	 * Used as a set of product names whose driver details have already been logged.
	 */
	private static HashMap loadedDriverNames = new HashMap();
	/**
	 * Holds connections registered without URL, user name and product name; it is replaced by a
	 * fresh list each time it is drained.
	 */
	private static ArrayList pendingConnections = new ArrayList();

	/**
	 * Returns null when no entry exists for the key; otherwise it passes conn to the entry with
	 * false and returns the entry. A null url becomes the text "null" through String.valueOf, so
	 * it still forms a key. Any exception is logged, and the entry found so far, possibly null, is
	 * returned.
	 */
	public static LiveConnectionObject getLiveConnectionObject(Connection conn,String url,String userName) {
		String connectionKey=null;
		LiveConnectionObject lco=null;
		try {
	        StringBuilder sb=new StringBuilder(String.valueOf(url));
	        sb.append(userName);
	        connectionKey=Integer.toString(sb.toString().hashCode());
	        lco=(LiveConnectionObject)connectionPools.get(connectionKey);
			if(lco==null) return null;
			lco.setRelationInfoData(conn,false);
		}catch(Exception e) {
			Logger.warn(e.getMessage());
		}
		return lco;
	}

	/*
	 * 메타정보 없이 보류된 연결들의 정보를 다시 읽어 물리 연결 객체를 생성한다.
	 */
	public static void createLivePhysicalConnectionObjectLater() {
		Connection connTmp=null;
		String url = null, userName = null, productName = null, driverVersion = null, databaseVersion = null;
		DatabaseMetaData   md = null;

		ArrayList pendingConnectionsCopy=null;
		// The new list is swapped in under the same lock that createLivePhysicalConnectionObject
		// holds, so connections queued during the loop land in the new list, not the one being
		// read.
		synchronized(LiveConnectionTracer.class) {
		if(pendingConnections.size()==0) return; 

		pendingConnectionsCopy=pendingConnections;
		pendingConnections=new ArrayList();
		}

		// Metadata is read before the closed check. Closed connections and any that throw are
		// dropped, not requeued, unless reregistration again finds all three fields null and
		// queues them anew.
		for (int i=0;i<pendingConnectionsCopy.size();i++){
			connTmp=(Connection)pendingConnectionsCopy.get(i);
			try {
				md=connTmp.getMetaData();
				userName=md.getUserName();
				url=md.getURL();
				driverVersion=md.getDriverVersion(); 
				productName=md.getDatabaseProductName(); 
				databaseVersion=md.getDatabaseProductVersion();  
				if(connTmp.isClosed()) {
					continue;
				}
				createLivePhysicalConnectionObject(url,userName,productName,driverVersion,databaseVersion,connTmp);
			}catch(Exception e) {
				// 무시한다.
	    	}

		}
	}

	/**
	 * Returns the connection itself when it is queued and a UsedConnectionRecord otherwise, so
	 * callers get different types for the two cases.
	 */
	public static synchronized Object createLivePhysicalConnectionObject(String url,String userName,String productName,String driverVersion, String databaseVersion,Connection conn) {
		/*
		 * 정보가 없는 연결은 나중에 다시 처리하도록 pendingConnections에 보관한다.
		 */
		if(url==null&&userName==null&&productName==null) {
			pendingConnections.add(conn);
			return conn;
		}
		UsedConnectionRecord ucr=new UsedConnectionRecord(url,userName);
		LiveConnectionObject lco=(LiveConnectionObject)connectionPools.get(ucr.hashCodeText);

		// JDBC Driver정보는 제품별로 한 번만 로그에 남긴다.
		if(productName!=null&&loadedDriverNames.get(productName)==null) {
			loadedDriverNames.put(productName,productName);
			String str="JDBC Driver Loaded.. Product Name["+productName
			+"], Driver Version["+driverVersion+"]"
			+", Database Version["+databaseVersion+"]";
			// The same message is logged twice, once with each value of the boolean flag.
			Logger.info(str,true);
			Logger.info("JDBC Driver Loaded.. Product Name["+productName
					+"], Driver Version["+driverVersion+"]"
					+", Database Version["+databaseVersion+"]",false);
		}
		// A new entry starts from whatever live count the LiveConnectionObject constructor sets;
		// each later registration with the same key adds one.
		if(lco==null) {
			lco=new LiveConnectionObject(productName, url, userName, ucr.hashCodeText,conn);
			connectionPools.put(lco.poolKey,lco);		
		}else {
			lco.countLive++;			
			if(Config._debugLiveGetConnection) Logger.debug("createLivePhysical ="+(lco!=null?(lco.poolKey+","+lco.countLive):"-")); 
		}
		
		return (Object)ucr;
	}


	/**
	 * Bounds the used count by the live count: with countLive 2 and countUsed 2, a third call
	 * leaves countUsed at 2. An unknown key returns before leak tracing, so no used connection is
	 * recorded for it.
	 */
	public static synchronized void getConnection(String poolKey,String connectionHashCode,Exception exception) {
		LiveConnectionObject lco=(LiveConnectionObject)connectionPools.get(poolKey);
		if(lco==null) return;
		if(lco.countUsed<lco.countLive) lco.countUsed++;
		if(Config._debugLiveGetConnection) 
			Logger.debug("getConnection poolKey="+poolKey+", connectionHashCode="+connectionHashCode+", lco="+(lco!=null?(lco.countUsed+","+lco.countLive):"-")); 
		if(Config.connLeakTrace) {
			TraceObjects traceObjects = TraceThread.getThreadTraceObjects();
			if(traceObjects!=null) traceObjects.addUsedConnection(exception, connectionHashCode);
		}
	}

	/**
	 * Floors the used count at zero. Unlike getConnection, it still removes the leak-trace entry
	 * when the key is unknown.
	 */
	public static synchronized void returnConnection(String poolKey,String connectionHashCode) {
		LiveConnectionObject lco=(LiveConnectionObject)connectionPools.get(poolKey);
		if(lco!=null&&lco.countUsed>0) lco.countUsed--;
		if(Config._debugLiveReturnConnection) 
			Logger.debug("returnConnection poolKey="+poolKey+", connectionHashCode="+connectionHashCode+", lco="+(lco!=null?(lco.countUsed+","+lco.countLive):"-")); 
		if(Config.connLeakTrace) {
			TraceObjects traceObjects = TraceThread.getThreadTraceObjects();
			if(traceObjects!=null) traceObjects.removeUsedConnection(connectionHashCode);
		}
	}
	
	/**
	 * Builds the key from url + userName the same way getLiveConnectionObject does, but a null url
	 * or user name returns without closing anything.
	 */
	public static void close(String url ,String userName) {
		if(url==null || userName==null) return;
		String poolKey=Integer.toString((new StringBuilder(url).append(userName)).toString().hashCode());
		close(poolKey);
	}

	/**
	 * Lowers the live count, never below zero, and leaves the used count alone, so the used count
	 * may exceed the live count until returnConnection calls bring it down.
	 */
	public static synchronized void close(String poolKey) {	
		LiveConnectionObject lco=(LiveConnectionObject)connectionPools.get(poolKey);
		if(lco!=null&&lco.countLive>0) lco.countLive--;
		if(Config._debugLiveReturnConnection) 
			Logger.debug("closePhysical ="+(lco!=null?(poolKey+","+lco.countLive):"-")); 
	}
	/**
	 * Returns the shared map itself, not a copy, so callers see later changes.
	 */
	public static HashMap getConnectionPools() {
		return connectionPools;
	}
}
