/*
 * Wraps JDBC connections so the agent can trace them, and injects a script attribute into HTML
 * responses. A hook passes each connection to getConnection through the instance registered with
 * HookGW. getConnection reads the connection's metadata to derive a pool name, a pool key and the
 * Oracle driver version, then returns a version-specific Oracle wrapper when one applies and
 * tracing is enabled, or the generic ConnectionWrapper otherwise. If reading the metadata fails,
 * the raw connection comes back untraced.
 */
package com.dalrimex.j2ee.agent.jdbc;

import com.dalrimex.j2ee.agent.Constants;
import com.dalrimex.j2ee.agent.config.Config;
import com.dalrimex.j2ee.agent.entity.LiveConnectionObject;
import com.dalrimex.j2ee.agent.entity.TraceObjects;
import com.dalrimex.j2ee.agent.gw.HookGW;
import com.dalrimex.j2ee.agent.jdbc.wrapper.ConnectionWrapper;
import com.dalrimex.j2ee.agent.jdbc.wrapper.oracle.w102.OracleConnectionWrapper;
import com.dalrimex.j2ee.agent.log.Logger;
import com.dalrimex.j2ee.agent.trace.LiveConnectionTracer;

import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.SQLException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ConnectionTrace implements ConnectionTraceInterface {
	
	/**
	 * Registers a fresh instance with HookGW as the connection tracer; isHookingSuccess performs
	 * the same registration.
	 */
	public static void setConnectionTrace() {
		HookGW.setConnectionTrace(new ConnectionTrace());
	}
	
	
	/**
	 * Returns conn unchanged if it is null, already wrapped or its metadata read fails; otherwise
	 * returns a wrapper holding the metadata values gathered below.
	 */
	public Connection getConnection(Connection conn,String poolName) throws SQLException{
		boolean isOracleDriver = false;
		int	oracleVersionType = Constants.ORACLE_NONE;
		String driverVersion = null;
		int	driverMajorVersion = -1;
		int	driverMinorVersion = -1;
		String databaseProductName = null;
		String url = null;
		String userName = null;
		String driverName = null;
		String poolKey = null;
		String realClassName = null;
		String connHashCode = null;
		
		// An already wrapped connection is returned as-is so a connection that passes through the
		// hook again is not wrapped twice.
		if(conn instanceof ConnectionBaseInterface) return conn;
		if(conn == null) return conn;
		
		try{
			// For a closed connection no metadata is read: every value stays null or -1 and
			// isOracleDriver stays false, so the generic wrapper is built with empty meta info.
			if(!conn.isClosed()){
				DatabaseMetaData meta = conn.getMetaData();
				if(meta != null){
					url = meta.getURL();
					userName = meta.getUserName();
					driverName = meta.getDriverName();
					databaseProductName = meta.getDatabaseProductName();
					driverMajorVersion = meta.getDriverMajorVersion();
					driverMinorVersion = meta.getDriverMinorVersion();
					driverVersion = meta.getDriverVersion();
										
					// Without a caller-supplied pool name, one is built from URL and user, e.g.
					// url "jdbc:x" and user "u" give "jdbc:x^u".
					if(poolName==null) poolName =url+"^"+userName;
					// The key hashes URL and user joined with no separator, so it is computed
					// before the URL gets any Oracle suffix below.
					poolKey = Integer.toString((url+userName).hashCode());
					// Oracle is detected only by an exact, case-sensitive product name match.
					if(!isOracleDriver && databaseProductName!=null && databaseProductName.equals("Oracle")) isOracleDriver=true;
					
					if(isOracleDriver){
						LiveConnectionObject lco = LiveConnectionTracer.getLiveConnectionObject(conn ,url ,userName);
						if(lco!=null) {
							// The live-connection relation info is appended only to the URL stored
							// in the wrapper meta; the pool name and key are already fixed from
							// the plain URL.
							url +="+"+lco.relationInfo2;
						}
					}
					
					realClassName = conn.getClass().getName();
					connHashCode = Integer.toString(conn.hashCode());
				}
			}
		}catch(Exception e){
			// Any metadata failure is logged and the connection goes back unwrapped, so tracing
			// never blocks the caller from getting a connection.
			Logger.warn(e.getMessage());
			return conn;
		}
		
		if(isOracleDriver){
			// Only driver versions 10.2 and 9.2 map to a specialised type; any other Oracle
			// version stays ORACLE_NONE and falls through to the generic wrapper with
			// isOracleDriver true.
			if(driverMajorVersion ==10 && driverMinorVersion ==2){
				oracleVersionType = Constants.ORACLE_10GR2;
			}else if(driverMajorVersion ==9 && driverMinorVersion ==2){
				oracleVersionType = Constants.ORACLE_9IR2;
			}
		}
		
		/////////////////////////////////////////////////////////////////////////////////////////////////////////
		//  ConenctionWrapper를 확장하여서 특정버전 특정 데이타베이스에 특화된 wrapper가 필요한 경우에만 구분한다.
		/////////////////////////////////////////////////////////////////////////////////////////////////////////
		if(isOracleDriver && Config.isOracleJdbcConnectionTraceEnable() && realClassName.startsWith("oracle.")){
			if(oracleVersionType == Constants.ORACLE_10GR2){
				try{
					OracleConnectionWrapper ocw10201 = new OracleConnectionWrapper(conn ,poolName ,poolKey ,realClassName ,connHashCode ,oracleVersionType);
					ocw10201.setMetaInfo(url ,userName ,driverName ,databaseProductName ,driverMajorVersion ,driverMinorVersion ,driverVersion);
					return ocw10201;
				}catch(Exception e){
					// If the 10gR2 wrapper cannot be built, the 9iR2 check below cannot match, so
					// control reaches the generic wrapper.
					e.printStackTrace();
				}
			}
			if(oracleVersionType == Constants.ORACLE_9IR2){
				try{
					com.dalrimex.j2ee.agent.jdbc.wrapper.oracle.w920.OracleConnectionWrapper ocw9201 = new com.dalrimex.j2ee.agent.jdbc.wrapper.oracle.w920.OracleConnectionWrapper(conn ,poolName ,poolKey ,realClassName ,connHashCode ,oracleVersionType);
					ocw9201.setMetaInfo(url ,userName ,driverName ,databaseProductName ,driverMajorVersion ,driverMinorVersion ,driverVersion);
					return ocw9201;
				}catch(Exception e){
					e.printStackTrace();
				}
			}
		}
		
		ConnectionWrapper cw = new ConnectionWrapper(conn ,poolName ,poolKey ,realClassName ,connHashCode ,oracleVersionType ,isOracleDriver);
		cw.setMetaInfo(url ,userName ,driverName ,databaseProductName ,driverMajorVersion ,driverMinorVersion ,driverVersion);
		
		return cw;
	}
	
	
	/**
	 * Re-registers a new instance as the connection tracer and reports success unconditionally.
	 */
	@Override
	public boolean isHookingSuccess() {
		HookGW.setConnectionTrace(new ConnectionTrace());
		return true;
	}
	
	/**
	 * Writes the QUAVILIX_FEM_SCRIPT request attribute at the end of an HTML response. The content
	 * type is recorded on the trace object before any check, even when nothing is injected.
	 * Responses that are not text/html and requests carrying X-Requested-With are skipped. Returns
	 * true only if the write and flush succeed.
	 */
	public boolean injectionFem(Object to){
		// The casts run outside any try, so a non-TraceObjects argument throws ClassCastException
		// to the caller.
		TraceObjects tos = (TraceObjects)to;
		HttpServletRequest hsreq = (HttpServletRequest)tos.httpServletRequest;
		HttpServletResponse hsres  = (HttpServletResponse)tos.httpServletResponse;
		
		if(hsreq==null||hsres==null) return false; 
		
		String contentType = hsres.getContentType();
		tos.responseContentType= contentType;
		
		Object quavilixFemObject = hsreq.getAttribute("QUAVILIX_FEM_SCRIPT");
		if(quavilixFemObject==null) return false;
		if(contentType==null)  return false;
		if(contentType.indexOf("text/html")<0) return false;
		if(hsreq.getHeader("X-Requested-With")!=null) return false;
		
		PrintWriter out = null;
		try{
			out = hsres.getWriter();
			// A line break is written first so the script starts on its own line after the page
			// body; the attribute object is printed via its toString.
			out.println();
			out.println(quavilixFemObject);
			out.flush();
			// checkError reports whether any write or the flush failed, since PrintWriter itself
			// swallows IOExceptions.
			return !out.checkError();
		}catch(Exception e) {
			return false;
		}
		
	}
	

}
