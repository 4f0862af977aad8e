/*
 * Wraps a JDBC Statement so that the three single-argument execute calls, and close when enabled,
 * are bracketed by TraceGW begin and end calls, while most other Statement methods pass straight
 * to the wrapped statement. When built on an Oracle-driver connection, setSqlInfo may put an
 * application-info string on the underlying connection and keep a derived statement hash and
 * length for later descriptors. Each traced execute builds a descriptor
 * "url[!hash-len]^^user||sql", hands it to traceBegin, and passes the returned call depth, the
 * result and any SQLException to traceEnd in finally. Result sets are wrapped in ResultSetWrapper
 * only when wrapping is enabled and the driver is not Oracle. Bind values are kept in a table
 * keyed by index or name for callers to read.
 */
package com.dalrimex.j2ee.agent.jdbc.wrapper;

import com.dalrimex.j2ee.agent.config.Config;
import com.dalrimex.j2ee.agent.entity.SqlBindValue;
import com.dalrimex.j2ee.agent.gw.TraceGW;
import com.dalrimex.j2ee.agent.util.DBUtil;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.Statement;
import java.util.Hashtable;

public class StatementWrapper  implements Statement {
	/**
	 * Driver statement that every delegating method calls through, so it must be non-null.
	 */
	protected Statement stmt = null;
	/**
	 * Supplies isOracleDriver, url, userName and orgConn; the constructor dereferences it, so it
	 * must be non-null.
	 */
	protected ConnectionWrapper wrapConn = null;
	/**
	 * Set by close before the driver close runs, and reported by isClosed instead of asking the
	 * driver.
	 */
	protected boolean isClosed = false;
	/**
	 * Stays null unless setSqlInfo got a value from TraceGW; after setup it holds that value with
	 * "-" and its original length appended.
	 */
	protected String appInfo = null;
	protected String sqlText = null;
	protected int stmtHashCode = -1;
	/**
	 * Length of the application info before the suffix is added, e.g. "abc" gives 3.
	 */
	protected int appInfoLen = -1;
	/**
	 * Type code passed to traceBegin and traceEnd by the execute methods; close passes 11 instead.
	 */
	protected int sqlType = 12;
	/**
	 * Keys are Integer indexes or String names in one table; Hashtable throws on a null key or
	 * value, and the add methods swallow that.
	 */
	protected Hashtable htSqlBinds = new Hashtable();
	
	public StatementWrapper(ConnectionWrapper wrapConn, Statement s) {
		stmt = s;
		this.wrapConn = wrapConn;
		// Only Oracle connections get setSqlInfo, so for other drivers appInfo stays null and
		// descriptors carry no hash suffix.
		if(wrapConn.isOracleDriver) {
			 setSqlInfo();
		}
	}

	/**
	 * Returns the live table; clearSqlBindValue swaps in a new table, so a reference fetched
	 * earlier keeps its old entries.
	 */
	public Hashtable getSqlBindValues() {
		return htSqlBinds;
	}
	
	/**
	 * A later put under the same index replaces the earlier value; any Throwable is swallowed, so
	 * a failed put simply leaves nothing recorded.
	 */
	public void addSqlBindValue(Integer idx, SqlBindValue sbv) {
		try {
			htSqlBinds.put(idx, sbv);
		} catch (Throwable ee) {}
	}

	/**
	 * Integer index 1 and the name "1" are distinct keys, so both can sit in the table at once.
	 */
	public void addSqlBindValue(String name, SqlBindValue sbv) {
		try {
			htSqlBinds.put(name, sbv);
		} catch (Throwable ee) {}
	}	
	
	protected void clearSqlBindValue() {
		htSqlBinds = new Hashtable();
	}	
	
	private void setSqlInfo() {
		if(!wrapConn.isOracleDriver) return;

		try {
			if (Config.traceJdbcApplicationInfo) {
				// Hashes the text formed by the statement's hash code followed by the current
				// millisecond time, so the value changes between calls made at different times.
				stmtHashCode = new StringBuffer(String.valueOf(stmt.hashCode())).append(System.currentTimeMillis()).toString().hashCode();
				if(stmtHashCode < 0) {
					// A negative result is flipped, e.g. -987 becomes 987.
					stmtHashCode *= -1;
				}
				appInfo = TraceGW.getApplicationInfo(stmtHashCode);
				if(appInfo != null) {
					appInfoLen = appInfo.length();
					// For example "abc" becomes "abc-3".
					appInfo = new StringBuffer(String.valueOf(appInfo)).append("-").append(appInfoLen).toString();
				}	
			}
			if(appInfo != null && wrapConn != null) {
				// The client info goes onto the original connection; if this throws, the exception
				// is ignored and appInfo stays set, so descriptors still carry the hash suffix.
				DBUtil.setApplicationClientInfo(wrapConn.orgConn, appInfo);
			}
		} catch (Exception e) {}		
	}


	public Statement getDelegate() {
		return stmt;
	}

	public void close() throws SQLException {
		
		// With close tracing off, the flag is set and the driver close runs with no trace calls.
		if(!Config.traceJdbcStatementCloseEnable) {
			// close without tracing
			isClosed = true;
			stmt.close();
			return;
		}
		
		int quavilixCallDepth = -1;
		SQLException sqle = null;
		
		try {
			// The depth starts at -1, so if traceBegin itself throws, traceEnd in finally still
			// runs and receives -1.
			quavilixCallDepth = TraceGW.traceBegin(this, 11, "", "public void", new StringBuffer(String.valueOf(stmt.getClass().getName())).append(".close").toString(), "()", 0);
			isClosed = true;
			stmt.close();
		} catch (SQLException e) {
			sqle = e;
			throw e;
		} finally {
			TraceGW.traceEnd(this, 11, "public void", new StringBuffer(String.valueOf(stmt.getClass().getName())).append(".close").toString(), "()", quavilixCallDepth, "", sqle);
		}
	}

	public Connection getConnection() throws SQLException {
		// Returns the driver connection held by the wrapper, not the ConnectionWrapper.
		return wrapConn.orgConn;
	}

	public ResultSet executeQuery(String sql) throws SQLException {
		int quavilixCallDepth = -1;
		StringBuffer sbSqlInfo = new StringBuffer();
		// Recorded before tracing, so sqlText holds the last SQL given to a traced execute method
		// even if that execution fails.
		sqlText = sql;

		SQLException sqle = null;
		ResultSet rs = null;	
		try {
			if(appInfo != null) {
				// With url "jdbc:x", hash 42, length 3, user "app" and sql "SELECT 1", the
				// descriptor becomes "jdbc:x!42-3^^app||SELECT 1".
				sbSqlInfo.append(new StringBuffer(String.valueOf(wrapConn.url)).append("!").append(stmtHashCode).append("-").append(appInfoLen).toString()).append("^^");
			} else {
				sbSqlInfo.append(wrapConn.url).append("^^");			
			}
			sbSqlInfo.append(wrapConn.userName).append("||");
			sbSqlInfo.append(sqlText);
			quavilixCallDepth = TraceGW.traceBegin(this, sqlType, null, null, sbSqlInfo.toString(), "(String)", 0);
			rs = stmt.executeQuery(sql);
			// A null result returns at once; finally still runs and traceEnd receives null.
			if(rs == null) return rs;
			
			if(!Config.traceJdbcResultsetWrappingEnable) {
				return rs;
			}

			// Oracle results come back unwrapped even when wrapping is on; traceEnd always
			// receives the driver result set, not the wrapper.
			if(wrapConn.isOracleDriver) {
				return rs;
			} else {
				return new ResultSetWrapper(this, rs);
			}
		} catch (SQLException e) {
			sqle = e;
			throw e;
		} finally {
			TraceGW.traceEnd(this, sqlType, null, null, null, quavilixCallDepth, rs, sqle);
		}
	}
	
	public int executeUpdate(String sql) throws SQLException {
		int quavilixCallDepth = -1;
		int updateRows = 0;
		StringBuffer sbSqlInfo = new StringBuffer();
		sqlText = sql;

		SQLException sqle = null;
	
		try {
			if(appInfo != null) {
				sbSqlInfo.append(new StringBuffer(String.valueOf(wrapConn.url)).append("!").append(stmtHashCode).append("-").append(appInfoLen).toString()).append("^^");
			} else {
				sbSqlInfo.append(wrapConn.url).append("^^");			
			}
			sbSqlInfo.append(wrapConn.userName).append("||");
			sbSqlInfo.append(sqlText);
			quavilixCallDepth = TraceGW.traceBegin(this, sqlType, null, null, sbSqlInfo.toString(), "(String)", 0);
			// If the driver throws, updateRows stays 0 and traceEnd receives 0 together with the
			// exception.
			updateRows = stmt.executeUpdate(sql);
			return updateRows;
		} catch (SQLException e) {
			sqle = e;	
			throw e;
		} finally {
			TraceGW.traceEnd(this, sqlType, null, null, null, quavilixCallDepth, updateRows, sqle);
		}
		
	}

	/**
	 * Uses the same wrapping rules as executeQuery but makes no trace calls.
	 */
	public ResultSet getResultSet() throws SQLException {
		try {
			ResultSet rs = stmt.getResultSet();
			if(rs == null) return rs;
			
			if(!Config.traceJdbcResultsetWrappingEnable) {
				return rs;
			}

			if(wrapConn.isOracleDriver) {
				return rs;
			} else {
				return new ResultSetWrapper(this, rs);
			}
		} catch (SQLException e) {
			throw e;
		}
	}

	public int getMaxFieldSize() throws SQLException {
		try {
			// Like the other plain accessors, the catch only rethrows, so behaviour matches
			// calling the driver directly.
			return stmt.getMaxFieldSize();
		} catch (SQLException e) {
			throw e;
		}
	}

	public void setMaxFieldSize(int max) throws SQLException {
		try {
			stmt.setMaxFieldSize(max);
		} catch (SQLException e) {
			throw e;
		}
	}

	public int getMaxRows() throws SQLException {
		try {
			return stmt.getMaxRows();
		} catch (SQLException e) {
			throw e;
		}
	}

	public void setMaxRows(int max) throws SQLException {
		try {
			stmt.setMaxRows(max);
		} catch (SQLException e) {
			throw e;
		}
	}

	public void setEscapeProcessing(boolean enable) throws SQLException {
		try {
			stmt.setEscapeProcessing(enable);
		} catch (SQLException e) {
			throw e;
		}
	}

	public int getQueryTimeout() throws SQLException {
		try {
			return stmt.getQueryTimeout();
		} catch (SQLException e) {
			throw e;
		}
	}

	public void setQueryTimeout(int seconds) throws SQLException {
		try {
			stmt.setQueryTimeout(seconds);
		} catch (SQLException e) {
			throw e;
		}
	}

	public void cancel() throws SQLException {
		try {
			stmt.cancel();
		} catch (SQLException e) {
			throw e;
		}
	}

	public SQLWarning getWarnings() throws SQLException {
		try {
			return stmt.getWarnings();
		} catch (SQLException e) {
			throw e;
		}
	}

	public void clearWarnings() throws SQLException {
		try {
			stmt.clearWarnings();
		} catch (SQLException e) {
			throw e;
		}
	}

	public void setCursorName(String name) throws SQLException {
		try {
			stmt.setCursorName(name);
		} catch (SQLException e) {
			throw e;
		}
	}

	public boolean execute(String sql) throws SQLException {
		boolean result = false;
		int quavilixCallDepth = -1;
		StringBuffer sbSqlInfo = new StringBuffer();
		sqlText = sql;

		SQLException sqle = null;
		try {
			if(appInfo != null) {
				sbSqlInfo.append(new StringBuffer(String.valueOf(wrapConn.url)).append("!").append(stmtHashCode).append("-").append(appInfoLen).toString()).append("^^");
			} else {
				sbSqlInfo.append(wrapConn.url).append("^^");			
			}
			sbSqlInfo.append(wrapConn.userName).append("||");
			sbSqlInfo.append(sqlText);
			quavilixCallDepth = TraceGW.traceBegin(this, sqlType, null, null, sbSqlInfo.toString(), "(String)", 0);
			// On failure result stays false, and traceEnd gets false with the exception; the
			// return runs only after finally.
			result = stmt.execute(sql);
		} catch (SQLException e) {
			sqle = e;
			throw e;
		} finally {
			TraceGW.traceEnd(this, sqlType, null, null, null, quavilixCallDepth, result, sqle);
		}
		return result;
	}

	public int getUpdateCount() throws SQLException {
		try {
			return stmt.getUpdateCount();
		} catch (SQLException e) {
			throw e;
		}
	}

	public boolean getMoreResults() throws SQLException {
		try {
			return stmt.getMoreResults();
		} catch (SQLException e) {
			throw e;
		}
	}

	public void setFetchDirection(int direction) throws SQLException {
		try {
			stmt.setFetchDirection(direction);
		} catch (SQLException e) {
			throw e;
		}
	}

	public int getFetchDirection() throws SQLException {
		try {
			return stmt.getFetchDirection();
		} catch (SQLException e) {
			throw e;
		}
	}

	public void setFetchSize(int rows) throws SQLException {
		try {
			stmt.setFetchSize(rows);
		} catch (SQLException e) {
			throw e;
		}
	}

	public int getFetchSize() throws SQLException {
		try {
			return stmt.getFetchSize();
		} catch (SQLException e) {
			throw e;
		}
	}

	public int getResultSetConcurrency() throws SQLException {
		try {
			return stmt.getResultSetConcurrency();
		} catch (SQLException e) {
			throw e;
		}
	}

	public int getResultSetType() throws SQLException {
		try {
			return stmt.getResultSetType();
		} catch (SQLException e) {
			throw e;
		}
	}

	public void addBatch(String sql) throws SQLException {
		try {
			// Batch calls go straight to the driver with no trace calls and leave sqlText
			// unchanged.
			stmt.addBatch(sql);
		} catch (SQLException e) {
			throw e;
		}
	}

	public void clearBatch() throws SQLException {
		try {
			stmt.clearBatch();
		} catch (SQLException e) {
			throw e;
		}
	}

	public int[] executeBatch() throws SQLException {
		try {
			return stmt.executeBatch();
		} catch (SQLException e) {
			throw e;
		}
	}

	public String toString() {
		// Delegates, so logs show the driver statement's text.
		return stmt.toString();
	}

	public boolean getMoreResults(int current) throws SQLException {
		try {
			return stmt.getMoreResults(current);
		} catch (SQLException e) {
			throw e;
		}
	}

	/**
	 * Generated-key result sets follow the same wrap-or-return rules as getResultSet.
	 */
	public ResultSet getGeneratedKeys() throws SQLException {
		try {
		    ResultSet rs = stmt.getGeneratedKeys();
			if(rs == null) return rs;
			
			if(!Config.traceJdbcResultsetWrappingEnable) {
				return rs;
			}

			if(wrapConn.isOracleDriver) {
				return rs;
			} else {
				return new ResultSetWrapper(this, rs);
			}
		} catch (SQLException e) {
			throw e;
		}		
	}

	/**
	 * The keyed and column overloads of executeUpdate and execute delegate with no trace calls and
	 * do not update sqlText.
	 */
	public int executeUpdate(String sql, int autoGeneratedKeys) throws SQLException {
		try {
			return stmt.executeUpdate(sql, autoGeneratedKeys);
		} catch (SQLException e) {
			throw e;
		}
	}

	public int executeUpdate(String sql, int[] columnIndexes) throws SQLException {
		try {
			return stmt.executeUpdate(sql, columnIndexes);
		} catch (SQLException e) {
			throw e;
		}		
	}

	public int executeUpdate(String sql, String[] columnNames) throws SQLException {
		try {
			return stmt.executeUpdate(sql, columnNames);
		} catch (SQLException e) {
			throw e;
		}
	}

	public boolean execute(String sql, int autoGeneratedKeys) throws SQLException {
		try {
			return stmt.execute(sql, autoGeneratedKeys);
		} catch (SQLException e) {
			throw e;
		}
	}

	public boolean execute(String sql, int[] columnIndexes) throws SQLException {
		try {
			return stmt.execute(sql, columnIndexes);
		} catch (SQLException e) {
			throw e;
		}
	}

	public boolean execute(String sql, String[] columnNames) throws SQLException {
		try {
			return stmt.execute(sql, columnNames);
		} catch (SQLException e) {
			throw e;
		}
	}

	public int getResultSetHoldability() throws SQLException {
		try {
			return stmt.getResultSetHoldability();
		} catch (SQLException e) {
			throw e;
		}
	}

	/**
	 * Becomes true once close has run, even if the driver close then threw, because the flag is
	 * set first.
	 */
	public boolean isClosed() throws SQLException {
		return isClosed;
	}

	public void setPoolable(boolean poolable) throws SQLException {
		try {
			stmt.setPoolable(poolable);
		} catch (SQLException e) {
			throw e;
		}
	}

	public boolean isPoolable() throws SQLException {
		try {
			return stmt.isPoolable();
		} catch (SQLException e) {
			throw e;
		}
	}

	/**
	 * Unwrapping asks the driver statement, so the object returned does not pass through this
	 * wrapper's tracing.
	 */
	public <T> T unwrap(Class<T> iface) throws SQLException {
		try {
			return stmt.unwrap(iface);
		} catch (SQLException e) {
			throw e;
		}
	}

	public boolean isWrapperFor(Class<?> iface) throws SQLException {
		try {
			return stmt.isWrapperFor(iface);
		} catch (SQLException e) {
			throw e;
		}
	}

	/**
	 * Delegated to the driver; the local isClosed flag changes only through close.
	 */
	public void closeOnCompletion() throws SQLException {
		try {
			stmt.closeOnCompletion();
		} catch (SQLException e) {
			throw e;
		}
	}

	public boolean isCloseOnCompletion() throws SQLException {
		try {
			return stmt.isCloseOnCompletion();
		} catch (SQLException e) {
			throw e;
		}
	}

}
