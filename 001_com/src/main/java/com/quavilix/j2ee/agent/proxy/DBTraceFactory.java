/*
 * Loads the JDBC connection tracer reflectively from a jar-backed loader that LoaderManager picks
 * for the running Java version. Any failure yields a shared fallback that logs an error and
 * reports hooking as failed.
 */
package com.quavilix.j2ee.agent.proxy;

import com.dalrimex.j2ee.agent.jdbc.ConnectionTraceInterface;
import com.dalrimex.j2ee.agent.log.Logger;
import com.dalrimex.j2ee.agent.util.Util;

import java.sql.Connection;
import java.sql.SQLException;

public class DBTraceFactory {
	private static final String CONNECTION_TRACE_CLASS_NAME = "com.dalrimex.j2ee.agent.jdbc.ConnectionTrace";
	/**
	 * Returned on every failure path: getConnection returns null and isHookingSuccess returns
	 * false, so callers should check the latter before relying on it.
	 */
	public static final ConnectionTraceInterface dummy = new ConnectionTraceInterface() {
		public boolean injectionFem(Object requestObj) {
			Logger.error("[HTTP] JDBC Connection Wrapper Hooking Fail[Exception] : ");
			return false;
		}

		@Override
		public Connection getConnection(Connection connection, String label) throws SQLException {
			Logger.error("[HTTP] JDBC Connection Wrapper Hooking Fail[Exception] : ");
			return null;
		}

		@Override
		public boolean isHookingSuccess() {
			return false;
		}
	};
	public static ConnectionTraceInterface create(ClassLoader cl) {
		try{
			ClassLoader loader = LoaderManager.getDB2Loader(cl);
			if (loader == null) return dummy;
			// Passing true runs the class's static initialisers inside the jar loader; catching
			// Throwable also covers linkage errors and a ClassCastException from the cast.
			Class<?> jdbcTrace = Class.forName(CONNECTION_TRACE_CLASS_NAME,true, loader);
			ConnectionTraceInterface result = (ConnectionTraceInterface) jdbcTrace.newInstance();
			return result;
		}catch(Throwable t){
			Logger.error("fail to create"+ Util.excpetionToStacktraceString(t));
		}
		return dummy;
	}
}
