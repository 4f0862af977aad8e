/*
 * Declares the contract for wrapped connections: the wrapped connection, recorded connection
 * metadata and a cached URL.
 */
package com.dalrimex.j2ee.agent.jdbc;

import java.sql.Connection;

public interface ConnectionBaseInterface extends Connection {
	
	public Connection getOriginalConnection();
	public void setMetaInfo(String url, String userName, String driverName, String productName, int driverMajorVersion, int driverMinorVersion, String driverVersion);
	public String getCachedURL();

}
