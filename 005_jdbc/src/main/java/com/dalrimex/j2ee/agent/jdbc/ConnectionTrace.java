/*
 * Wraps JDBC connections for tracing and registers itself with HookGW as the connection trace
 * handler. getConnection reads the connection's metadata, derives a pool name and key, and returns
 * a ConnectionWrapper carrying that metadata; when the Oracle flag and configuration allow, it
 * picks an Oracle wrapper by driver version instead. Null connections, connections that already
 * implement ConnectionBaseInterface, and connections whose metadata lookup throws come back
 * unwrapped. injectionFem separately appends a script stored on the request to HTML, non-ajax
 * responses.
 */
package com.dalrimex.j2ee.agent.jdbc;

import com.dalrimex.j2ee.agent.config.Config;
import com.dalrimex.j2ee.agent.entity.TraceObjects;
import com.dalrimex.j2ee.agent.gw.HookGW;
import com.dalrimex.j2ee.agent.jdbc.wrapper.ConnectionWrapper;
import com.dalrimex.j2ee.agent.jdbc.wrapper.oracle.w102.OracleConnectionWrapper;
import com.dalrimex.j2ee.agent.log.Logger;

import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.SQLException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ConnectionTrace implements ConnectionTraceInterface {
	
	/**
	 * Registers a new instance as the hook gateway's connection trace handler.
	 */
	public static void setConnectionTrace() {
		HookGW.setConnectionTrace(new ConnectionTrace());
	}
	public Connection getConnection(Connection conn, String poolName) throws SQLException {
		
		// Oracle driver detection is not performed, so this stays false
		boolean isOracleDriver=false;
		int oracleVersionType=-1;
		String driverVersion=null;
		int driverMajorVersion=-1;
		int driverMinorVersion=-1;
		String databaseProductName=null;
		String databaseProductVersion=null;
		String url=null;
		String userName=null;
		String driverName=null;
		String poolKey=null;
		String realClassName=null;
		String connHashCode=null;

		// Already-wrapped connections are returned as they are, so a connection is never wrapped
		// twice.
		if( conn instanceof ConnectionBaseInterface ) {
			return conn;
		}
		
		if( conn == null ) {
			return conn;
		}
		
		try {
			// a closed connection is still wrapped, just without meta information
			if (!conn.isClosed()) {
				DatabaseMetaData  meta = conn.getMetaData();
				if( meta != null ) {
					url = meta.getURL();
					userName = meta.getUserName();
					driverName = meta.getDriverName();
					databaseProductName = meta.getDatabaseProductName();

					databaseProductVersion = meta.getDatabaseProductVersion();
					driverMajorVersion = meta.getDriverMajorVersion();
					driverMinorVersion = meta.getDriverMinorVersion();
					driverVersion = meta.getDriverVersion();

					if( poolName == null ) {
						poolName = url+"^"+userName;
					}
					// Hashes URL and user joined without the separator, giving a decimal int
					// string that can be negative; the same URL and user always give the same key.
					poolKey = Integer.toString((url+userName).hashCode());
					realClassName = conn.getClass().getName();
					connHashCode = Integer.toString(conn.hashCode());
				}
			}
		} catch (Exception e1) {
			Logger.warn(e1.getMessage());
			return conn;
		}
		
		// Driver 10.2 maps to type 2 and 9.2 to type 1; every other version keeps -1, which
		// selects neither Oracle wrapper.
		if(isOracleDriver) {
			if( (driverMajorVersion == 10) && (driverMinorVersion == 2)) {
				oracleVersionType = 2;
			} else if( (driverMajorVersion == 9) && (driverMinorVersion == 2)) {
				oracleVersionType = 1;
			}
		}
		
		if( isOracleDriver && Config.isOracleJdbcConnectionTraceEnable() && realClassName.startsWith("oracle.")) {
			if(oracleVersionType==2) {
				try {
					OracleConnectionWrapper ocw10201 = new OracleConnectionWrapper(conn, poolName, poolKey, realClassName, connHashCode, oracleVersionType);
	
					ocw10201.setMetaInfo(url, userName, driverName, databaseProductName, driverMajorVersion, driverMinorVersion, driverVersion);
					
					return ocw10201;
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			if(oracleVersionType==1) {
				try {
					com.dalrimex.j2ee.agent.jdbc.wrapper.oracle.w920.OracleConnectionWrapper ocw9201 = new com.dalrimex.j2ee.agent.jdbc.wrapper.oracle.w920.OracleConnectionWrapper(conn, poolName, poolKey, realClassName, connHashCode, oracleVersionType);
	
					ocw9201.setMetaInfo(url, userName, driverName, databaseProductName, driverMajorVersion, driverMinorVersion, driverVersion);
					
					return ocw9201;
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		
		// Also reached for closed connections and those without metadata, in which case the values
		// passed are null or -1.
		ConnectionWrapper cw = new ConnectionWrapper(conn, poolName, poolKey, realClassName, connHashCode, oracleVersionType, isOracleDriver);

		cw.setMetaInfo(url, userName, driverName, databaseProductName, driverMajorVersion, driverMinorVersion, driverVersion);

		return cw;

	}
	
	
	/**
	 * Re-registers a new handler on each call and reports success unconditionally.
	 */
	public boolean isHookingSuccess() {
		
		HookGW.setConnectionTrace(new ConnectionTrace());
		return true;
	}
	/**
	 * Appends the request's QUAVILIX_FEM_SCRIPT attribute to an HTML, non-ajax response. Returns
	 * true only after it is written and flushed.
	 */
	public boolean injectionFem(Object traceObjects) {

		TraceObjects tos = (TraceObjects)traceObjects;
		HttpServletRequest httpServletRequest 	= (HttpServletRequest)tos.httpServletRequest;
		HttpServletResponse httpServletResponse = (HttpServletResponse)tos.httpServletResponse;

		if( httpServletRequest == null ) return false;
		if( httpServletResponse == null ) return false;
		
		String contentType = httpServletResponse.getContentType();
		// Recorded before any check, so the content type is captured even when nothing is
		// injected.
		tos.responseContentType = contentType;

		Object quavilixFemObject = httpServletRequest.getAttribute("QUAVILIX_FEM_SCRIPT");
		if( quavilixFemObject == null ) {
			return false; 
		}
	 
		if( contentType == null ) return false;
		
		// only html pages get the script
		if( contentType.indexOf("text/html") < 0 ) {
			return false;
		}
		
		// ajax responses are skipped
		if( httpServletRequest.getHeader("X-Requested-With") != null ) {
			return false;
		}
		
		PrintWriter printWriter = null;
		try {
			// getWriter throws IllegalStateException if the output stream was already taken; that
			// and any write failure end in the false return.
			printWriter = httpServletResponse.getWriter();
			printWriter.println();
			printWriter.println(quavilixFemObject);
			printWriter.flush();
			return true;
		} catch (Exception e) {	// treated as an ordinary return
		}

		return false;
	}
}
