/*
 * Builds a JDBC connection trace from a class loader that LoaderManager derives from the given
 * parent, and falls back to a shared placeholder when that cannot be done. create never returns
 * null: a null loader or any Throwable while loading or instantiating yields the dummy instance.
 */
package com.quavilix.j2ee.agent.proxy;

import com.dalrimex.j2ee.agent.jdbc.ConnectionTraceInterface;
import com.dalrimex.j2ee.agent.log.Logger;
import com.dalrimex.j2ee.agent.util.Util;

import java.sql.Connection;
import java.sql.SQLException;

public class DBTraceFactory {
	
	private static final String DB_TRACE = "com.dalrimex.j2ee.agent.jdbc.ConnectionTrace";
	
	/**
	 * Returned on every failure; it reports hooking as failed, and its getConnection logs and
	 * returns null instead of a connection.
	 */
	public static final ConnectionTraceInterface dummy = new ConnectionTraceInterface() {
		@Override
		public Connection getConnection(Connection connection, String desc)	throws SQLException {		
			Logger.error("[HTTP] JDBC Connection Wrapper Hooking Fail[Exception] : ");
			return null;
		}
		
		@Override
		public boolean isHookingSuccess() {			
			return false;
		}
		
		@Override
		public boolean injectionFem(Object object) {
			Logger.error("[HTTP] JDBC Connection Wrapper Hooking Fail[Exception] : ");
			return false;
		}
	};
	
	public static ConnectionTraceInterface create(ClassLoader parent) {

		try {		
			// load the connection trace through the agent's own DB loader
			ClassLoader loader = LoaderManager.getDB2Loader(parent);
			if (loader == null) {
				return dummy;
			}
			// Loads and initializes the class by name, then calls its no-argument constructor.
			Class clazz = Class.forName(DB_TRACE, true, loader);
			return (ConnectionTraceInterface) clazz.newInstance();
		} catch (Throwable e) {
			Logger.error("fail to create"
					+ Util.excpetionToStacktraceString(e));
		}
		return dummy;
	}
	
}
