/*
 * Decides whether a JDBC connection is replaced by a traced one from the ConnectionTraceInterface.
 * setConnectionTrace stores that tracer in a static field shared by both getConnection overloads;
 * until it is set, they return the connection as given. The URL overload also logs each distinct
 * DriverManager URL once, and it wraps only URLs that start with a configured prefix. Any
 * exception is printed and the original connection returned.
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

	private static ConnectionTraceInterface connectionTracer = null;
	private static HashMap calledUrls = new HashMap();

	public static void setConnectionTrace(ConnectionTraceInterface tracer) {
		connectionTracer = tracer;
		Logger.info("Quavilix ConnectionTrace Hooking Success");
	}

	public static ConnectionTraceInterface getConnectionTracer() {
		return connectionTracer;
	}

	public static Connection getConnection(Connection conn) throws SQLException {

		if (Config.isLiteVersion())
			return conn;
		
		try {
			if (!Config.traceJdbcConnectionWrappingEnable || !Config.traceJdbcEnable) {
				return conn;
			}

			if (TraceThread.getThreadTraceObjects() == null || connectionTracer == null || conn == null) {
				return conn;
			}

			return connectionTracer.getConnection(conn, null);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return conn;
	}

	public static Connection getConnection(String url, Connection conn) throws SQLException {
		int i = 0;

		if (Config.isLiteVersion())
			return conn;
		
		
		boolean isConfiguredUrl = isConfiguredUrl(url);

		try {
			// The map is shared across threads, so access is synchronized. A URL is logged only on
			// its first call, and once 1000 distinct URLs are stored no new ones are logged or
			// added.
			synchronized (HookGW.calledUrls) {
				if (url != null && HookGW.calledUrls.get(url) == null && HookGW.calledUrls.size() < 1000) {
					Logger.info("Called DriverManager URL : " + url + (isConfiguredUrl ? " Configured" : ""));
					HookGW.calledUrls.put(url, url);
				}
			}

			if (!Config.traceJdbcConnectionWrappingEnable || !Config.traceJdbcEnable) {
				return conn;
			}

			// The prefix array is checked again here, so a missing prefix list never reaches the
			// tracer.
			if (TraceThread.getThreadTraceObjects() == null || connectionTracer == null || conn == null || Config.jdbcDriverManagerPoolNamePrefixes == null) {
				return conn;
			}

			if (!isConfiguredUrl) {
				return conn;
			}

			return connectionTracer.getConnection(conn, url);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return conn;
	}

	private static boolean isConfiguredUrl(String url) {
		if (url == null || Config.jdbcDriverManagerPoolNamePrefixes == null)
			return false;

		if (Config.jdbcDriverManagerPoolNamePrefixes.length > 0) {
			for (int i = 0; i < Config.jdbcDriverManagerPoolNamePrefixes.length; i++) {
				if (url.startsWith(Config.jdbcDriverManagerPoolNamePrefixes[i]))
					return true;
			}

			return false;
		}
		return false;
	}
}
