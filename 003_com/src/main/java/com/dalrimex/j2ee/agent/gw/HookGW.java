/*
 * Routes connections coming from JDBC hooks through a tracer that is registered at runtime.
 * setConnectionTrace stores the shared tracer that both getConnection overloads consult. Until it
 * is set, or while tracing is off, or while the thread has no trace objects, connections pass
 * through untouched. The URL overload also logs each distinct DriverManager URL once and wraps
 * only URLs starting with a configured prefix. Failures print the stack trace and return the
 * original connection.
 */
package com.dalrimex.j2ee.agent.gw;

import com.dalrimex.j2ee.agent.config.Config;
import com.dalrimex.j2ee.agent.jdbc.ConnectionTraceInterface;
import com.dalrimex.j2ee.agent.log.Logger;
import com.dalrimex.j2ee.agent.thread.TraceThread;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;

public class HookGW {

	/**
	 * Shared by all threads. It stays null until setConnectionTrace runs, and while null both
	 * getConnection overloads return their input.
	 */
	private static ConnectionTraceInterface connTraceInterface = null;
	/**
	 * Records URLs already logged, each stored as both key and value. Access is guarded by
	 * synchronizing on the map itself.
	 */
	private static HashMap hmJdbcUrlName = new HashMap();

	public static void setConnectionTrace(ConnectionTraceInterface traceInterface) {
		HookGW.connTraceInterface = traceInterface;
		Logger.info("Quavilix ConnectionTrace Hooking Success");
	}

	public static ConnectionTraceInterface getConnectionTracer() {
		return connTraceInterface;
	}

	public static Connection getConnection(Connection conn) throws SQLException{
		if (Config.isLiteVersion()) {
			return conn;
		}
		try{
			if (!Config.traceJdbcConnectionWrappingEnable
					|| !Config.traceJdbcEnable) {
				return conn;
			}

			if (TraceThread.getThreadTraceObjects() == null
					|| connTraceInterface == null
					|| conn == null) {
				return conn;
			}

			// Passes null as the URL, since this overload receives none.
			return connTraceInterface.getConnection(conn, null);
		}catch(Exception e){
			e.printStackTrace();
			return conn;
		}
	}

	public static Connection getConnection(String url, Connection conn) throws SQLException{
		boolean isContainURLPrefix = false;
		if (Config.isLiteVersion()) {
			return conn;
		}

		// Computed before the try block so the log line below can mark whether the URL matched a
		// configured prefix.
		isContainURLPrefix = containURLPrefix(url);
		
		try{
			// 설정하지 않아도 한번씩은 URL 을 trace 한다.  (1000 이하만)
			synchronized (hmJdbcUrlName) {
				// Once 1000 distinct URLs are recorded, new ones are neither logged nor stored,
				// which bounds the map.
				if (url != null && hmJdbcUrlName.get(url) == null && hmJdbcUrlName.size() < 1000) {
					Logger.info("Called DriverManager URL : "
								+ url
								+ (isContainURLPrefix ? " Configured" : ""));
					hmJdbcUrlName.put(url, url);
				}
			}

			if (!Config.traceJdbcConnectionWrappingEnable
					|| !Config.traceJdbcEnable) {
				return conn;
			}

			if (TraceThread.getThreadTraceObjects() == null
					|| connTraceInterface == null
					|| conn == null
					|| Config.jdbcDriverManagerPoolNamePrefixes == null
					) {
				return conn;
			}
			
			if (!isContainURLPrefix) {
				return conn;
			}

			return connTraceInterface.getConnection(conn, url);
		}catch(Exception e){
			e.printStackTrace();
			return conn;
		}
	}

	private static boolean containURLPrefix(String url) {
		if (url == null || Config.jdbcDriverManagerPoolNamePrefixes == null) {
			return false;
		}
		
		if (Config.jdbcDriverManagerPoolNamePrefixes.length > 0) {
			for (int i = 0; i < Config.jdbcDriverManagerPoolNamePrefixes.length; i++) {
				if (url.startsWith(Config.jdbcDriverManagerPoolNamePrefixes[i])) {
					return true;
				}
			}
			return false;
		}

		return false;
	}
}
