/*
 * Builds trace data when a physical JDBC connection is closed, and builds a tracked record when a
 * new connection is seen. closePhysicalConnectionBegin gets the URL and user from the connection's
 * metadata, or from a UsedConnectionRecord if the metadata gives nothing. It starts a trace
 * through TraceGW.traceBegin with the text "url^user", then reports the close to
 * LiveConnectionTracer. createLiveObject reads the connection metadata and passes it to
 * LiveConnectionTracer.createLivePhysicalConnectionObject. Errors are logged and become -1 or null
 * instead of propagating.
 */
package com.dalrimex.j2ee.agent.bcel.attach;

import com.dalrimex.j2ee.agent.entity.UsedConnectionRecord;
import com.dalrimex.j2ee.agent.gw.TraceGW;
import com.dalrimex.j2ee.agent.log.Logger;
import com.dalrimex.j2ee.agent.trace.LiveConnectionTracer;
import com.dalrimex.j2ee.agent.util.Util;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.SQLException;

public class PhysicalConnectionAttach {
	public static int closePhysicalConnectionBegin(Object reciever, int tracerKind,
			Object tiedLiveObject, Object jdbcLiveObject, String recieverClassName,
			String methodName, String methodParams, int capturePosition) {
		String conURL = "";
		String connectionString = null;
		String userId = null;

		// No trace is started without a live object, and -1 is the failure result that callers get
		// back.
		if (jdbcLiveObject == null) {
			return -1;
		}

		try {
			// Metadata is read only for tracer kind 7 on a Connection receiver. A closed
			// connection is skipped because JDBC getMetaData throws SQLException on a closed
			// connection.
			if (tracerKind == 7
					&& reciever instanceof Connection) {
				DatabaseMetaData m = null;
				Connection con = (Connection) reciever;
				try {
					if (!con.isClosed()) {
						m = con.getMetaData();
						connectionString = m.getURL();
						userId = m.getUserName();
					}
				} catch (SQLException e) {
					Logger.error(Util.excpetionToStacktraceString(e));
				}
			}

			// fall back to the connection data recorded when the connection was used
			if (connectionString == null
					&& jdbcLiveObject instanceof UsedConnectionRecord) {
				UsedConnectionRecord usedConnection = (UsedConnectionRecord) jdbcLiveObject;
				connectionString = usedConnection.name;
				userId = usedConnection.detail;
			}

			// conURL stays "" when neither source gives a URL. For example, URL "jdbc:db" and user
			// "u1" give "jdbc:db^u1", and a null user is appended as the text null.
			if (connectionString != null) {
				conURL = connectionString + "^" + userId;
			}

			int threadTracerKind = TraceGW.traceBegin(reciever, tracerKind, conURL,
					recieverClassName, methodName, methodParams,
					-1);

			// Runs even when connectionString is null, so the close is reported whether or not a
			// URL was found.
			LiveConnectionTracer.close(connectionString, userId);
			return threadTracerKind;
		} 
		catch (Exception e) {
			Logger.error(Util.excpetionToStacktraceString(e));
			return -1;
		}
	}
	
	/**
	 * Returns null unless tracerKind is 100 and arg is a Connection.
	 */
	public static Object createLiveObject(int tracerKind, String methodParams, Object arg) {
		if (!(tracerKind == 100 && arg instanceof Connection)) {
			return null;
		}

		try {
			String databaseURL = null;
			String databaseProductVersion = null;
			String databaseProductName = null;
			String userName = null;
			String driverVersion = null;
			DatabaseMetaData metaData = null;
			Connection conn = (Connection) arg;

			try {
				// A closed connection, or a SQLException from isClosed or getMetaData, still
				// creates an object, with every metadata field null.
				if (conn.isClosed()) {
					return LiveConnectionTracer
							.createLivePhysicalConnectionObject(databaseURL,
									userName, databaseProductName,
									driverVersion, databaseProductVersion, 
									(Connection) arg);
				} else {
					metaData = ((Connection) arg).getMetaData();
				}
			} catch (SQLException e) {
				return LiveConnectionTracer.createLivePhysicalConnectionObject(
						databaseURL, userName, databaseProductName, driverVersion,
						databaseProductVersion, (Connection) arg);
			}

			if (metaData != null) {
				// The getters run in order, so a failure leaves every later field null. If getURL
				// fails, databaseURL stays null and no object is created below.
				try {
					userName = metaData.getUserName();
					databaseURL = metaData.getURL();
					driverVersion = metaData.getDriverVersion();
					databaseProductName = metaData.getDatabaseProductName();
					databaseProductVersion = metaData.getDatabaseProductVersion();
				} catch (SQLException e) {
					Logger.error(Util.excpetionToStacktraceString(e));
				}
			}

			// Unlike the closed-connection path, a missing URL here gives null rather than a
			// record with a null URL.
			if (databaseURL == null) {
				return null;
			} else {
				return LiveConnectionTracer.createLivePhysicalConnectionObject(
						databaseURL, userName, databaseProductName, driverVersion,
						databaseProductVersion, (Connection) arg);
			}
		} catch (Exception e) {
			Logger.error(Util.excpetionToStacktraceString(e));
			return null;
		}
	}
}
