/*
 * Reads JDBC connection metadata at two points in a connection's life. createLiveObject runs for
 * type 100 and passes url, user name, driver and product details to LiveConnectionTracer to build
 * a live object. closePhysicalConnectionBegin runs for type 7: it rebuilds "url^userName", falling
 * back to the url and userName fields of a LivePhysicalConnectionObject, starts a trace with it
 * and reports the close to LiveConnectionTracer. Both methods log and swallow failures instead of
 * throwing.
 */
package com.dalrimex.j2ee.agent.bcel.attach;

import com.dalrimex.j2ee.agent.entity.LivePhysicalConnectionObject;
import com.dalrimex.j2ee.agent.gw.TraceGW;
import com.dalrimex.j2ee.agent.log.Logger;
import com.dalrimex.j2ee.agent.trace.LiveConnectionTracer;
import com.dalrimex.j2ee.agent.util.Util;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.SQLException;

public class PhysicalConnectionAttach {
	/**
	 * Returns the depth from TraceGW.traceBegin, or -1 when liveObject is null or anything later
	 * throws; depth starts at -1 and is passed into traceBegin.
	 */
	public static int closePhysicalConnectionBegin(Object thisObject, int type, Object vo, Object liveObject, String javaMethodName, String javaClassMethodName, String methodParamString, int configId) {
		String jdbcInfo = "";
		int depth = -1;
		String url = null;
		String userName = null;
		// A null liveObject stops here, so neither tracing nor LiveConnectionTracer.close runs.
		if (liveObject == null) {
			return -1;
		}
		try {
			// Metadata is read only for type 7 on an open connection. A closed connection or an
			// SQLException leaves url null, so the values stored on the live object are used
			// instead.
			if (type == 7 && thisObject instanceof Connection) {
				DatabaseMetaData md = null;
				Connection conn = (Connection) thisObject;
				try {
					if (!conn.isClosed()) {
						md = conn.getMetaData();
						url = md.getURL();
						userName = md.getUserName();
					}
				} catch (SQLException e) {
					Logger.error(Util.excpetionToStacktraceString(e));
				}
			}
			if (url == null && liveObject instanceof LivePhysicalConnectionObject) {
				LivePhysicalConnectionObject lpco = (LivePhysicalConnectionObject) liveObject;
				url = lpco.url;
				userName = lpco.userName;
			}

			// Example: url "jdbc:x" and user "sa" give "jdbc:x^sa"; a null userName with a url
			// gives "jdbc:x^null" by string concatenation.
			if (url == null) {
				jdbcInfo = "";
			} else {
				jdbcInfo = url + "^" + userName;
			}

			// Start tracing the close of the physical connection
			depth = TraceGW.traceBegin(thisObject, type, jdbcInfo, javaMethodName, javaClassMethodName, methodParamString, depth);

			// Runs after traceBegin even when url and userName are both still null.
			LiveConnectionTracer.close(url, userName);
			return depth;
		} catch (Exception e) {
			Logger.error(Util.excpetionToStacktraceString(e));
			return -1;
		}
	}


	/**
	 * Содаем obj соединения, если он является Connection 
	 */
	public static Object createLiveObject(int type, String javaClassMethodName, Object thisObject) {
		//- Создание соединения
		if (type == 100 && thisObject instanceof Connection) {
			// Only for type 100. A closed connection or a failing getMetaData still yields a live
			// object with every field null.
			try {
				String url = null;
				String userName = null;
				String driverVersion = null;
				String databaseProductName = null;
				String databaseProductVersion = null;
				Connection conn = (Connection) thisObject;
				DatabaseMetaData md = null;
				try {
					if (conn.isClosed()) {
						// A closed connection yields a live object whose fields are all null,
						// unlike the open-connection path below.
						return LiveConnectionTracer.createLivePhysicalConnectionObject(url, userName, databaseProductName, driverVersion, databaseProductVersion, conn);
					}
					md = conn.getMetaData();
				} catch (SQLException e) {
					return LiveConnectionTracer.createLivePhysicalConnectionObject(url, userName, databaseProductName, driverVersion, databaseProductVersion, conn);
				}
				if (md != null) {
					// userName is read before url, so if getUserName throws, url stays null and
					// the method returns null.
					try {
						userName = md.getUserName();
						url = md.getURL();
						driverVersion = md.getDriverVersion();
						databaseProductName = md.getDatabaseProductName();
						databaseProductVersion = md.getDatabaseProductVersion();
					} catch (SQLException e) {
						Logger.error(Util.excpetionToStacktraceString(e));
					}
				}
				// An open connection whose metadata gives no url yields null rather than an object
				// with null fields.
				if (url == null) {
					return null;
				}
				return LiveConnectionTracer.createLivePhysicalConnectionObject(url, userName, databaseProductName, driverVersion, databaseProductVersion, conn);
			} catch (Exception e) {
				Logger.error(Util.excpetionToStacktraceString(e));
				return null;
			}
		}
		// Any type other than 100, or a non-Connection thisObject, gets null.
		return null;
	}
}
