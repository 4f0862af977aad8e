/*
 * Decorates a javax.sql.DataSource so that obtaining a connection can be traced. When connection
 * wrapping is enabled in Config, each getConnection call is bracketed by TraceGW.traceBegin and
 * traceEnd, labelled with the pool name and the wrapped class name. If HookGW supplies a
 * connection tracer, the caller gets the tracer's connection instead of the raw one. All other
 * DataSource methods delegate straight to the wrapped source.
 */
package com.dalrimex.j2ee.agent.wrap;

import com.dalrimex.j2ee.agent.config.Config;
import com.dalrimex.j2ee.agent.gw.HookGW;
import com.dalrimex.j2ee.agent.gw.TraceGW;
import com.dalrimex.j2ee.agent.jdbc.ConnectionTraceInterface;
import com.dalrimex.j2ee.agent.log.Logger;
import com.dalrimex.j2ee.agent.util.Util;

import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.SQLException;

/**
 * Wrapper dataSource
 */
public class WrapDataSource implements DataSource {
	/**
	 * The wrapped source; getConnection and every other DataSource method delegate to it.
	 */
	private javax.sql.DataSource ds;
	/**
	 * The wrapped source's runtime class name, captured once and used as the label in trace
	 * records.
	 */
	private String className = null;
	private String poolName = null;

	public WrapDataSource(javax.sql.DataSource ds, String poolName) {
		this.ds = ds;
		this.poolName = poolName;
		this.className = ds.getClass().getName();

		if (Config.isJDBCDebug()) {
			Logger.debug("WrapDataSource.init ds=" + ds + ", poolName="
					+ poolName + ", className=" + className);

			if (Config.traceJdbcDebugStackTraceEnable) {
				// trace stack
				Logger.debug(Util.excpetionToStacktraceString(new Exception()));
			}
		}

	}

	public Connection getConnection() throws SQLException {
		Connection conn = null;
		ConnectionTraceInterface cti = null;
		// Stays -1 if traceBegin throws, and traceEnd in the finally block still receives it.
		int quavilixCallDepth = -1;

		SQLException sqle = null;
		if (Config.traceJdbcConnectionWrappingEnable) {
			try {
				// traceEnd in the finally block runs on every exit: a plain return, the early
				// return of the tracer's connection, or a thrown exception.
				quavilixCallDepth = TraceGW.traceBegin("",
						4,
						poolName, "", this.className + "." + "getConnection",
						"(String)", 0);

				cti = HookGW.getConnectionTracer();
		
				conn = ds.getConnection();
				// With no tracer registered, the raw connection falls through to the final return
				// after traceEnd has run.
				if (cti != null)
					return cti.getConnection(conn, poolName);
			} catch (SQLException e) {
				// Recorded so that traceEnd can report the failure; the exception is rethrown
				// unchanged. Other exception types reach traceEnd with sqle still null.
				sqle = e;
				throw e;
			} finally {
				// return & error
				TraceGW.traceEnd("",
						4, "",
						className, "()", quavilixCallDepth, conn, sqle);
			}
		} else {
			conn = ds.getConnection();
		}
		return conn;
	}

	/**
	 * Same traced flow as getConnection(), but the credentials are passed to the wrapped source.
	 */
	public Connection getConnection(String username, String password)
			throws SQLException {
		Connection conn = null;
		ConnectionTraceInterface cti = null;
		int quavilixCallDepth = -1;
		SQLException sqle = null;
		if (Config.traceJdbcConnectionWrappingEnable) {
			try {
				quavilixCallDepth = TraceGW.traceBegin("",
						4,
						poolName, "", this.className + "." + "getConnection",
						"(String)", 0);

				cti = HookGW.getConnectionTracer();  
				conn = ds.getConnection(username, password);
				if (cti != null)
					return cti.getConnection(conn, poolName);
			} catch (SQLException e) {
				sqle = e;
				throw e;
			} finally {
				// return & error
				TraceGW.traceEnd("",
						4, "",
						className, "()", quavilixCallDepth, conn, sqle);
			}
		} else {
			conn = ds.getConnection(username, password);
		}
		return conn;
	}

	public PrintWriter getLogWriter() throws SQLException {
		return ds.getLogWriter();
	}

	public int getLoginTimeout() throws SQLException {
		return ds.getLoginTimeout();
	}

	public void setLogWriter(PrintWriter pw) throws SQLException {
		ds.setLogWriter(pw);
	}

	public void setLoginTimeout(int i) throws SQLException {
		ds.setLoginTimeout(i);
	}

	public <T> T unwrap(Class<T> iface) throws SQLException {
		return ds.unwrap(iface	);
	}

	public boolean isWrapperFor(Class<?> iface) throws SQLException {
		return ds.isWrapperFor(iface);
	}

	public java.util.logging.Logger getParentLogger() throws java.sql.SQLFeatureNotSupportedException {
		return ds.getParentLogger();
	}

}
