/*
 * Keeps per-pool counts of live and in-use JDBC connections, keyed by a string built from the URL
 * plus the user name. createLivePhysicalConnectionObject registers a physical connection, or
 * queues it when no URL, user or product name is known; createLivePhysicalConnectionObjectLater
 * drains that queue by reading each connection's metadata. getConnection and returnConnection move
 * the in-use count up and down within the live count, and close lowers the live count. With leak
 * tracing on, they also record or drop the connection in the current thread's trace objects. The
 * static synchronized methods share the class lock, which also guards the queue swap.
 */
package com.dalrimex.j2ee.agent.trace;

import com.dalrimex.j2ee.agent.config.Config;
import com.dalrimex.j2ee.agent.entity.LiveConnectionObject;
import com.dalrimex.j2ee.agent.entity.LivePhysicalConnectionObject;
import com.dalrimex.j2ee.agent.entity.TraceObjects;
import com.dalrimex.j2ee.agent.log.Logger;
import com.dalrimex.j2ee.agent.thread.TraceThread;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.util.ArrayList;
import java.util.HashMap;

public class LiveConnectionTracer {
	/**
	 * Maps a pool key to its LiveConnectionObject; this class adds entries but does not remove
	 * them.
	 */
	private static HashMap htConnection = new HashMap();
	/**
	 * Product names already logged, so each driver is announced once.
	 */
	private static HashMap hmLoadJdbcDrivers = new HashMap();
	/**
	 * Connections whose URL, user and product were unknown when they were registered.
	 */
	private static ArrayList alConnectionLater = new ArrayList();


	public static LiveConnectionObject getLiveConnectionObject(Connection conn, String url, String userName) {
		// The key is the decimal hash of url+userName, built the same way as in close(String,
		// String).
		String poolKey = Integer.toString((url + userName).hashCode());
		LiveConnectionObject lpco = null;
		try{
			lpco = (LiveConnectionObject) htConnection.get(poolKey);
			if(lpco == null){
				return null;
			}
			// A found object gets this connection attached before it is returned; a miss returns
			// null without touching anything.
			lpco.setRelationInfoData(conn, false);
		}catch(Exception e){
			Logger.warn(e.getMessage());
		}
		return lpco;
	}

	//앞에서 CONN 정보를 추출하지 못해 나중에 큐를 돌며 가져 오는 것이다. 그외의 CONN 생성시는 호출하지 않는다.
	public static void createLivePhysicalConnectionObjectLater() {
		Connection conn = null;
		String url = null;
		String userName = null;
		String driverVersion = null;
		String databaseProductName = null;
		String databaseProductVersion = null;
		DatabaseMetaData md = null;

		ArrayList alConnectionLaterCurr = null;
		synchronized(LiveConnectionTracer.class){
		if(alConnectionLater.size() == 0){
			return;
		}

		//asysnc queue 처리..
		alConnectionLaterCurr = alConnectionLater;
		// The list is swapped under the class lock and walked outside it, so slow metadata calls
		// do not block registrations, and connections queued meanwhile go to the fresh list.
		alConnectionLater = new ArrayList();
		}
		for(int i=0; i<alConnectionLaterCurr.size(); i++){
			conn = (Connection)alConnectionLaterCurr.get(i);
			try{
				md = conn.getMetaData();
				userName = md.getUserName();
				url = md.getURL();
				driverVersion = md.getDriverVersion();
				databaseProductName = md.getDatabaseProductName();
				databaseProductVersion = md.getDatabaseProductVersion();
				// Closed connections are dropped, and any metadata error silently skips just that
				// connection.
				if(!conn.isClosed()){
					// If the metadata again yields a null URL, user and product name, this call
					// queues the connection for the next drain.
					createLivePhysicalConnectionObject(url, userName, databaseProductName, driverVersion, databaseProductVersion, conn);
				}
			}catch(Exception e){
			}
		}
	}	

	public static synchronized Object createLivePhysicalConnectionObject(String url, String userName, String productName, String driverVersion, String databaseVersion, Connection conn) {
		if (url == null && userName == null && productName == null){
			// Returns the connection itself instead of a LivePhysicalConnectionObject, so callers
			// can receive either type.
			alConnectionLater.add(conn);
			return conn;
		} 

		LivePhysicalConnectionObject lpco = new LivePhysicalConnectionObject(url, userName);
		Object obj = htConnection.get(lpco.poolKey);
		
		if (productName != null && hmLoadJdbcDrivers.get(productName) == null){
			hmLoadJdbcDrivers.put(productName, productName);
			// Logged twice, with true and then false as the second Logger.info argument.
			Logger.info("JDBC Driver Loaded.. "
					+"Product Name[" + productName +"]"
					+", Driver Version[" + driverVersion + "]"
					+", Database Version[" + databaseVersion + "]"
					, true);
			Logger.info("JDBC Driver Loaded.. "
					+"Product Name[" + productName +"]"
					+", Driver Version[" + driverVersion + "]"
					+", Database Version[" + databaseVersion + "]"
					, false);
		}

		if(obj == null){
			LiveConnectionObject lco = new LiveConnectionObject(productName, url, userName, lpco.poolKey, conn);
			// The first connection for a pool creates its entry; later ones only raise countLive
			// by one.
			htConnection.put(lco.poolKey, lco);
		}else{
			LiveConnectionObject lcoTarget = (LiveConnectionObject)obj;
			lcoTarget.countLive++;
			if(Config._debugLiveGetConnection) Logger.debug("createLivePhysical =" + (lcoTarget!=null ? lcoTarget.poolKey + "," + lcoTarget.countLive : "-"));
		}

		return lpco;
	}

	public static synchronized void getConnection(String poolKey, String connectionHashCode, Exception stackTrace) {
		LiveConnectionObject lco = (LiveConnectionObject) htConnection.get(poolKey);
		if(lco == null){
			return;
		}

		// Caps used at live: with countLive 3 and countUsed 3, a further get leaves countUsed at
		// 3.
		if(lco.countUsed < lco.countLive){
			lco.countUsed++;
		}
		if(Config._debugLiveGetConnection) Logger.debug("getConnection poolKey=" + poolKey + ", connectionHashCode="+connectionHashCode+", lco=" + (lco != null? lco.countUsed + "," + lco.countLive : "-"));

		if(Config.connLeakTrace){
			TraceObjects tos = TraceThread.getThreadTraceObjects();
			if(tos != null){
				tos.addUsedConnection(stackTrace, connectionHashCode);
			}
		}
	}

	public static synchronized void returnConnection(String poolKey, String connectionHashCode) {
		LiveConnectionObject lco = (LiveConnectionObject) htConnection.get(poolKey);
		if(lco != null){
			// Never drops below zero, so an extra return is absorbed.
			if(lco.countUsed > 0){
				lco.countUsed--;
			}
		}
		if(Config._debugLiveReturnConnection) Logger.debug("returnConnection poolKey=" + poolKey + ", connectionHashCode="+connectionHashCode+", lco=" + (lco != null? lco.countUsed + "," + lco.countLive : "-"));

		if(Config.connLeakTrace){
			TraceObjects tos = TraceThread.getThreadTraceObjects();
			if(tos != null){
				tos.removeUsedConnection(connectionHashCode);
			}
		}
	}

	public static void close(String url, String userName){
		if(url == null || userName == null) return;
		String poolKey = Integer.toString((url + userName).hashCode());
		close(poolKey);
	}

	public static synchronized void close(String poolKey) {
		LiveConnectionObject lco = (LiveConnectionObject) htConnection.get(poolKey);
		if(lco != null){
			// Same floor as countUsed: closing an empty pool leaves countLive at 0.
			if(lco.countLive > 0){
				lco.countLive--;
			}
		}

		if(Config._debugLiveReturnConnection) Logger.debug("closePhysical =" + (lco!=null ? poolKey + "," + lco.countLive : "-"));
	}

	public static HashMap getConnectionPools(){
		// Returns the map itself, so readers see later changes made here.
		return htConnection;
	}
}
