/*
 * Defines how a JDBC connection from a named pool is wrapped, and reports hooking success.
 */
package com.dalrimex.j2ee.agent.jdbc;

import java.sql.Connection;
import java.sql.SQLException;

public interface ConnectionTraceInterface {
	
	public Connection getConnection(Connection conn, String poolName) throws SQLException;
	public boolean injectionFem(Object obj);
	public boolean isHookingSuccess();

}
