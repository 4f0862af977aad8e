/*
 * Wraps an Oracle driver statement and forwards each JDBC and Oracle-specific call to the wrapped
 * delegate. The three single-argument execute methods build a descriptor from the connection's
 * url, user name and SQL text. They bracket the delegate call with TraceGW.traceBegin and
 * TraceGW.traceEnd, handing the depth returned by the first to the second along with the result or
 * the SQLException. On construction, an application-info string may be computed and written to the
 * underlying connection through DBUtil. Callers can record bind values in a table keyed by
 * parameter index or name.
 */
package com.dalrimex.j2ee.agent.jdbc.wrapper.oracle.w102;

import com.dalrimex.j2ee.agent.Constants;
import com.dalrimex.j2ee.agent.config.Config;
import com.dalrimex.j2ee.agent.entity.SqlBindValue;
import com.dalrimex.j2ee.agent.gw.TraceGW;
import com.dalrimex.j2ee.agent.jdbc.wrapper.ConnectionWrapper;
import com.dalrimex.j2ee.agent.util.DBUtil;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.Statement;
import java.util.Hashtable;

import oracle.jdbc.driver.OracleStatement;

/**
 * Extending OracleStatement lets this object go where the driver type is expected, but every
 * overridden call here goes to stmt rather than to state inherited from the superclass.
 */
public class OracleStatementWrapper0 extends OracleStatement {
	protected ConnectionWrapper wrapConn = null;
	/**
	 * Set only by the two-argument constructor; every forwarding method dereferences it, so it
	 * must be set before any of them runs.
	 */
	protected OracleStatement stmt = null;
	/**
	 * Set only by close(); doClose, closeOnCompletion or closing the delegate directly leave it
	 * false.
	 */
	protected boolean isClosed = false;
	protected String appInfo = null;
	protected String sqlText = null;
	/**
	 * Stays -1 unless setSqlInfo ran with application-info tracing enabled.
	 */
	protected int stmtHashCode = -1;
	/**
	 * Length of the text TraceGW returned, measured before the "-length" suffix is added to
	 * appInfo.
	 */
	protected int appInfoLen = -1;
	/**
	 * Passed as the trace type by executeQuery, executeUpdate(String) and execute(String); it is
	 * protected, so a subclass can change it.
	 */
	protected int sqlType = Constants.TYPE_JSSQL;
	/**
	 * Keys are Integer indexes or String names; Hashtable rejects null keys and values with a
	 * NullPointerException.
	 */
	protected Hashtable htSqlBinds = new Hashtable();

	public OracleStatementWrapper0() {}

	/**
	 * The cast throws ClassCastException for a non-Oracle statement. setSqlInfo runs last because
	 * it reads both stmt and wrapConn.
	 */
	public OracleStatementWrapper0(ConnectionWrapper wrapConn, Statement statement){
		this.stmt = (OracleStatement)statement;
		this.wrapConn = wrapConn;
		setSqlInfo();
	}

	/**
	 * Returns the live table, not a copy; after clearSqlBindValue, a reference obtained earlier
	 * still holds the old entries.
	 */
	public Hashtable getSqlBindValues(){
		return htSqlBinds;
	}

	/**
	 * Any failure, such as a null value, is swallowed, so recording a bind value never breaks the
	 * caller's setter.
	 */
	public void addSqlBindValue(Integer idx, SqlBindValue sbv){
		try{
			htSqlBinds.put(idx, sbv);
		}catch(Throwable e){
		}
	}

	public void addSqlBindValue(String name, SqlBindValue sbv){
		try{
			htSqlBinds.put(name, sbv);
		}catch(Throwable e){
		}
	}

	/**
	 * Replaces the table instead of clearing it.
	 */
	protected void clearSqlBindValue(){
		htSqlBinds = new Hashtable();
	}

	private void setSqlInfo(){
		// Non-Oracle connections keep appInfo null, so the execute methods fall back to the plain
		// url prefix.
		if(!wrapConn.isOracleDriver) return;

		try{
			if(Config.traceJdbcApplicationInfo){
				// Hashes the decimal delegate hash followed by the current millis; for example,
				// hash 123 at millis 1000 hashes the string "1231000".
				stmtHashCode = (new StringBuilder(String.valueOf(stmt.hashCode()))).append(System.currentTimeMillis()).toString().hashCode();
				// Flips the sign of a negative hash; Integer.MIN_VALUE has no positive counterpart
				// and stays negative.
				if(stmtHashCode < 0){
					stmtHashCode *= -1;
				}
				appInfo = TraceGW.getApplicationInfo(stmtHashCode);
				if(appInfo != null){
					appInfoLen = appInfo.length();
					// A returned "abc" gives appInfoLen 3 and appInfo "abc-3".
					appInfo = (new StringBuilder(String.valueOf(appInfo))).append("-").append(appInfoLen).toString();
				}
			}
			if(appInfo != null && wrapConn != null){
				DBUtil.setApplicationClientInfo(wrapConn.orgConn, appInfo);
			}
		}catch(Exception e){}
	}

	 /**
	  * Calls made through the returned statement bypass the tracing in this class.
	  */
	 public Statement getDelegate() {
		return stmt;
	 }

	 public void close()throws SQLException {
	 	// When the close flag is off, the delegate is closed without tracing.
	 	if(!Config.traceJdbcStatementCloseEnable) { isClosed = true; stmt.close(); return; }

		// The class name is read before the try so the finally block can build the same method
		// label for traceEnd.
		int quavilixCallDepth = -1;
		SQLException sqle = null;
		String className = stmt.getClass().getName();
		try{
			quavilixCallDepth = TraceGW.traceBegin(this, Constants.TYPE_JSCLOSE, "", "public void", (new StringBuilder(String.valueOf(stmt.getClass().getName()))).append(".close").toString(), "()", 0);
			// The flag is set before the delegate close, so it stays true even when the delegate
			// close throws.
			isClosed = true;
			stmt.close();
		}catch(SQLException e){
			sqle = e;
			// The exception is recorded so that the finally block reports it to traceEnd, then
			// rethrown unchanged.
			throw e;
		}finally{
			TraceGW.traceEnd(this, Constants.TYPE_JSCLOSE, "public void", (new StringBuilder(String.valueOf(className))).append(".close").toString(), "()", quavilixCallDepth, "", sqle);
		}
	}

	@Override
	public Connection getConnection() throws SQLException {
		// Returns the raw connection held by wrapConn rather than the wrapper.
		return wrapConn.orgConn;
	}

	@Override
	public ResultSet executeQuery(String sql) throws SQLException {
		int quavilixCallDepth = -1;
		// The descriptor is url!hash-len^^user||sql, or url^^user||sql without appInfo; for
		// example, url "jdbc:x", hash 42, length 3, user "u1" and "SELECT 1" give
		// "jdbc:x!42-3^^u1||SELECT 1".
		StringBuffer sbSqlInfo = new StringBuffer();
		// Stores the last SQL run on this statement before tracing begins.
		sqlText = sql;
		SQLException sqle = null;
		ResultSet rs = null;

		try{
			if(appInfo != null){
				sbSqlInfo.append((new StringBuilder(String.valueOf(wrapConn.url))).append("!").append(stmtHashCode).append("-").append(appInfoLen).toString()).append("^^");
			}else{
				sbSqlInfo.append(wrapConn.url).append("^^");
			}

			sbSqlInfo.append(wrapConn.userName).append("||");
			sbSqlInfo.append(sqlText);
			// If traceBegin throws, the depth stays -1 and the finally block still passes that -1
			// to traceEnd.
			quavilixCallDepth = TraceGW.traceBegin(this, sqlType, null, null, sbSqlInfo.toString(), "(String)", 0);
			rs = stmt.executeQuery(sql);
		}catch(SQLException e){
			sqle = e;
			throw e;
		}finally{
			// rs is null here when the query failed, and sqle is then non-null.
			TraceGW.traceEnd(this, sqlType, null, null, null, quavilixCallDepth, rs, sqle);
		}
		return rs;
	}

	@Override
	public int executeUpdate(String sql) throws SQLException {
		int quavilixCallDepth = -1;
		int updateRows = 0;
		StringBuffer sbSqlInfo = new StringBuffer();
		sqlText = sql;
		SQLException sqle = null;

		try{
			if(appInfo != null){
				sbSqlInfo.append((new StringBuilder(String.valueOf(wrapConn.url))).append("!").append(stmtHashCode).append("-").append(appInfoLen).toString()).append("^^");
			}else{
				sbSqlInfo.append(wrapConn.url).append("^^");
			}

			sbSqlInfo.append(wrapConn.userName).append("||");
			sbSqlInfo.append(sqlText);
			quavilixCallDepth = TraceGW.traceBegin(this, sqlType, null, null, sbSqlInfo.toString(), "(String)", 0);
			updateRows = stmt.executeUpdate(sql);
		}catch(SQLException e){
			sqle = e;
			throw e;
		}finally{
			// Unlike the other traced calls, this one passes the method name "executeUpdate" and
			// the row count, which is 0 when the update failed.
			TraceGW.traceEnd(this, sqlType, null, "executeUpdate", null, quavilixCallDepth, updateRows, sqle);
		}
		return updateRows;
	}

	@Override
	public ResultSet getResultSet() throws SQLException {
		try {
			// Like the other plain forwarders, any SQLException is rethrown unchanged and no trace
			// is recorded.
			return stmt.getResultSet();
		} catch (SQLException e) {
			throw e;
		}
	}

	@Override
	public int getMaxFieldSize() throws SQLException {
		try {
			return stmt.getMaxFieldSize();
		} catch (SQLException e) {
			throw e;
		}
	}

	@Override
	public void setMaxFieldSize(int max) throws SQLException {
		try {
			stmt.setMaxFieldSize(max);
		} catch (SQLException e) {
			throw e;
		}
	}

	@Override
	public int getMaxRows() throws SQLException {
		try {
			return stmt.getMaxRows();
		} catch (SQLException e) {
			throw e;
		}
	}

	@Override
	public void setMaxRows(int max) throws SQLException {
		try {
			stmt.setMaxRows(max);
		} catch (SQLException e) {
			throw e;
		}
	}

	@Override
	public void setEscapeProcessing(boolean enable) throws SQLException {
		try {
			stmt.setEscapeProcessing(enable);
		} catch (SQLException e) {
			throw e;
		}
	}

	@Override
	public int getQueryTimeout() throws SQLException {
		try {
			return stmt.getQueryTimeout();
		} catch (SQLException e) {
			throw e;
		}
	}

	@Override
	public void setQueryTimeout(int seconds) throws SQLException {
		try {
			stmt.setQueryTimeout(seconds);
		} catch (SQLException e) {
			throw e;
		}
	}

	@Override
	public void cancel() throws SQLException {
		try {
			stmt.cancel();
		} catch (SQLException e) {
			throw e;
		}
	}

	@Override
	public SQLWarning getWarnings() throws SQLException {
		try {
			return stmt.getWarnings();
		} catch (SQLException e) {
			throw e;
		}
	}

	@Override
	public void clearWarnings() throws SQLException {
		try {
			stmt.clearWarnings();
		} catch (SQLException e) {
			throw e;
		}
	}

	@Override
	public void setCursorName(String name) throws SQLException {
		try {
			stmt.setCursorName(name);
		} catch (SQLException e) {
			throw e;
		}
	}

	@Override
	public boolean execute(String sql) throws SQLException {
		boolean result = false;
		int quavilixCallDepth = -1;
		StringBuffer sbSqlInfo = new StringBuffer();
		sqlText = sql;
		SQLException sqle = null;

		try{
			if(appInfo != null){
				sbSqlInfo.append((new StringBuilder(String.valueOf(wrapConn.url))).append("!").append(stmtHashCode).append("-").append(appInfoLen).toString()).append("^^");
			}else{
				sbSqlInfo.append(wrapConn.url).append("^^");
			}

			sbSqlInfo.append(wrapConn.userName).append("||");
			sbSqlInfo.append(sqlText);
			quavilixCallDepth = TraceGW.traceBegin(this, sqlType, null, null, sbSqlInfo.toString(), "(String)", 0);
			// The boolean from the delegate, true when the first result is a ResultSet, is what
			// traceEnd receives.
			result = stmt.execute(sql);
		}catch(SQLException e){
			sqle = e;
			throw e;
		}finally{
			TraceGW.traceEnd(this, sqlType, null, null, null, quavilixCallDepth, result, sqle);
		}
		return result;
	}

	@Override
	public int getUpdateCount() throws SQLException {
		try {
			return stmt.getUpdateCount();
		} catch (SQLException e) {
			throw e;
		}
	}

	@Override
	public boolean getMoreResults() throws SQLException {
		try {
			return stmt.getMoreResults();
		} catch (SQLException e) {
			throw e;
		}
	}

	@Override
	public void setFetchDirection(int direction) throws SQLException {
		try {
			stmt.setFetchDirection(direction);
		} catch (SQLException e) {
			throw e;
		}
	}

	@Override
	public int getFetchDirection() throws SQLException {
		try {
			return stmt.getFetchDirection();
		} catch (SQLException e) {
			throw e;
		}
	}

	@Override
	public void setFetchSize(int rows) throws SQLException {
		try {
			stmt.setFetchSize(rows);
		} catch (SQLException e) {
			throw e;
		}
	}

	@Override
	public int getFetchSize() throws SQLException {
		try {
			return stmt.getFetchSize();
		} catch (SQLException e) {
			throw e;
		}
	}

	@Override
	public int getResultSetConcurrency() throws SQLException {
		try {
			return stmt.getResultSetConcurrency();
		} catch (SQLException e) {
			throw e;
		}
	}

	@Override
	public int getResultSetType() throws SQLException {
		try {
			return stmt.getResultSetType();
		} catch (SQLException e) {
			throw e;
		}
	}

	@Override
	public void addBatch(String sql) throws SQLException {
		try {
			stmt.addBatch(sql);
		} catch (SQLException e) {
			throw e;
		}
	}

	@Override
	public void clearBatch() throws SQLException {
		try {
			stmt.clearBatch();
		} catch (SQLException e) {
			throw e;
		}
	}

	@Override
	public int[] executeBatch() throws SQLException {
		try {
			// Batches run untraced, and the SQL added through addBatch is not recorded in sqlText.
			return stmt.executeBatch();
		} catch (SQLException e) {
			throw e;
		}
	}

	@Override
	public String toString() {
		return stmt.toString();
	}

	@Override
	public boolean getMoreResults(int current) throws SQLException {
		try {
			return stmt.getMoreResults(current);
		} catch (SQLException e) {
			throw e;
		}
	}

	@Override
	public ResultSet getGeneratedKeys() throws SQLException {
		try {
			return stmt.getGeneratedKeys();
		} catch (SQLException e) {
			throw e;
		}
	}

	@Override
	public int executeUpdate(String sql, int autoGeneratedKeys)	throws SQLException {
		try {
			// The overloads with key or column arguments are forwarded without tracing and without
			// updating sqlText.
			return stmt.executeUpdate(sql, autoGeneratedKeys);
		} catch (SQLException e) {
			throw e;
		}
	}

	@Override
	public int executeUpdate(String sql, int[] columnIndexes) throws SQLException {
		try {
			return stmt.executeUpdate(sql, columnIndexes);
		} catch (SQLException e) {
			throw e;
		}
	}

	@Override
	public int executeUpdate(String sql, String[] columnNames) throws SQLException {
		try {
			return stmt.executeUpdate(sql, columnNames);
		} catch (SQLException e) {
			throw e;
		}
	}

	@Override
	public boolean execute(String sql, int autoGeneratedKeys) throws SQLException {
		try {
			return stmt.execute(sql, autoGeneratedKeys);
		} catch (SQLException e) {
			throw e;
		}
	}

	@Override
	public boolean execute(String sql, int[] columnIndexes) throws SQLException {
		try {
			return stmt.execute(sql, columnIndexes);
		} catch (SQLException e) {
			throw e;
		}
	}

	@Override
	public boolean execute(String sql, String[] columnNames) throws SQLException {
		try {
			return stmt.execute(sql, columnNames);
		} catch (SQLException e) {
			throw e;
		}
	}

	@Override
	public int getResultSetHoldability() throws SQLException {
		try {
			return stmt.getResultSetHoldability();
		} catch (SQLException e) {
			throw e;
		}
	}

	@Override
	public boolean isClosed() throws SQLException {
		// Reports only this wrapper's own flag, not the delegate's closed state.
		return isClosed;
	}

	@Override
	public void closeQuery() throws SQLException {
		 try {
			stmt.closeQuery();
		} catch (SQLException e) {
			throw e;
		}
	}

	@Override
	public void doClose() throws SQLException {
		try {
			// Closes the delegate through the driver's internal path without setting isClosed or
			// tracing.
			stmt.doClose();
		} catch (SQLException e) {
			throw e;
		}
	}

	@Override
	public void doDescribe(boolean flag) throws SQLException {
		try {
			stmt.doDescribe(flag);
		} catch (SQLException e) {
			throw e;
		}
	}

	@Override
	public void executeForDescribe() throws SQLException {
		try {
			stmt.executeForDescribe();
		} catch (SQLException e) {
			throw e;
		}
	}

	@Override
	public void executeForRows(boolean flag) throws SQLException {
		try {
			stmt.executeForRows(flag);
		} catch (SQLException e) {
			throw e;
		}
	}

	@Override
	public void fetch() throws SQLException {
		try {
			stmt.fetch();
		} catch (SQLException e) {
			throw e;
		}
	}

	@Override
	public <T> T unwrap(Class<T> iface) throws SQLException {
		// Unwrapping is answered by the delegate, so the wrapper itself is never returned as the
		// unwrapped object.
		return stmt.unwrap(iface);
	}

	@Override
	public boolean isWrapperFor(Class<?> iface) throws SQLException {
		return stmt.isWrapperFor(iface);
	}

	@Override
	public void setPoolable(boolean poolable) throws SQLException {
		stmt.setPoolable(poolable);
	}

	@Override
	public boolean isPoolable() throws SQLException {
		return stmt.isPoolable();
	}

	@Override
	public void closeOnCompletion() throws SQLException {
		stmt.closeOnCompletion();
	}

	@Override
	public boolean isCloseOnCompletion() throws SQLException {
		return stmt.isCloseOnCompletion();
	}
}
