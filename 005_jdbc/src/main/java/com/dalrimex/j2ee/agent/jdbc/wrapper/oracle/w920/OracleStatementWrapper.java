/*
 * Wraps an Oracle driver statement and forwards JDBC calls to a held delegate, reporting some
 * calls to TraceGW along the way. The constructor derives a per-statement numeric id and may
 * attach a tagged application-info string to the underlying connection through DBUtil. The
 * single-argument executeQuery, executeUpdate and execute build a trace string, call traceBegin,
 * delegate, and then call traceEnd in a finally block with the result or the SQLException. Close
 * is traced too, unless a config flag turns that off. Bind values are kept in a Hashtable keyed by
 * Integer index or String name.
 */
package com.dalrimex.j2ee.agent.jdbc.wrapper.oracle.w920;

import com.dalrimex.j2ee.agent.Constants;
import com.dalrimex.j2ee.agent.config.Config;
import com.dalrimex.j2ee.agent.entity.SqlBindValue;
import com.dalrimex.j2ee.agent.gw.TraceGW;
import com.dalrimex.j2ee.agent.util.DBUtil;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.Statement;
import java.sql.Types;
import java.util.Hashtable;

import oracle.jdbc.driver.OracleStatement;

/**
 * Inherits the driver's statement type but routes every overridden call to stmt rather than to its
 * own superclass state.
 */
public class OracleStatementWrapper extends oracle.jdbc.driver.OracleStatement {       
	
	/**
	 * Delegate for all forwarding; the no-arg constructor leaves it null, so it must be assigned
	 * before any forwarding method runs.
	 */
	protected OracleStatement stmt = null;
	protected OracleConnectionWrapper wrapConn = null;
	/**
	 * Set by close and reported by isClosed; no other method reads it, so calls made after close
	 * still reach the delegate.
	 */
	protected boolean isClosed = false;
	/**
	 * Null unless application-info tracing is on and TraceGW returns a value; once set, it carries
	 * a "-length" suffix.
	 */
	protected String appInfo = null;
	protected String sqlText = null;
	/**
	 * Stays -1 until setSqlInfo computes it under application-info tracing.
	 */
	protected int stmtHashCode = -1;
	/**
	 * Length of the application info before the "-length" suffix was appended.
	 */
	protected int appInfoLen = -1;
	/**
	 * Trace type passed to traceBegin and traceEnd by the three traced executes; nothing in this
	 * class changes it.
	 */
	protected int sqlType = Types.VARCHAR;

  /**
   * Hashtable rejects null keys and values; the adders swallow the resulting NullPointerException,
   * so such entries are silently dropped.
   */
  protected Hashtable htSqlBinds = new Hashtable();

	public OracleStatementWrapper() {
		super();
	}
	
	/**
	 * setSqlInfo reads both stmt and wrapConn, so it must run after they are assigned.
	 */
	public OracleStatementWrapper(OracleConnectionWrapper wrapConn, OracleStatement s) {
		super();
		stmt = s;
		this.wrapConn = wrapConn;
		setSqlInfo();
	}

    /**
     * Returns the live table itself, so callers see later additions.
     */
    public Hashtable getSqlBindValues(){
      return htSqlBinds;
    }

    public void addSqlBindValue(Integer idx, SqlBindValue sbv){
    	try { htSqlBinds.put(idx, sbv);
    	} catch (Throwable e){}
    }

    public void addSqlBindValue(String name, SqlBindValue sbv){
    	try { htSqlBinds.put(name, sbv);
    	} catch (Throwable e){}
    }

    /**
     * Swaps in a new table instead of clearing the old one, so a table obtained earlier from
     * getSqlBindValues keeps its entries.
     */
    protected void clearSqlBindValue(){
      htSqlBinds = new Hashtable();
    }

	private void setSqlInfo() {
		// When the connection wrapper reports ORACLE_NONE, no id or application info is set up and
		// both keep their defaults.
		if( this.wrapConn.oracleVersionType == Constants.ORACLE_NONE ){
			return;
		}
		// Every exception from TraceGW or DBUtil is swallowed, so tracing setup cannot make
		// statement creation fail.
		try {
			if ( Config.traceJdbcApplicationInfo ) {
				// Hashes the delegate's hashCode concatenated with the current millis; for
				// example, hashCode 12345 at time 1000 hashes the string "123451000".
				stmtHashCode = new StringBuilder().append(this.stmt.hashCode()).append(System.currentTimeMillis()).toString().hashCode();
				// Negation makes the id non-negative except for Integer.MIN_VALUE, which overflows
				// and stays negative.
				if ( stmtHashCode < 0 ) stmtHashCode = stmtHashCode * -1;
				appInfo = TraceGW.getApplicationInfo(stmtHashCode);
				if ( appInfo != null ) {
					appInfoLen = appInfo.length();                    
					// For example, "abc" (length 3) becomes "abc-3"; appInfoLen keeps 3 so that
					// trace strings can repeat the same tag.
					appInfo = new StringBuilder(appInfo).append("-").append(appInfoLen).toString();
				}
			}
			if (appInfo != null && this.wrapConn != null) DBUtil.setApplicationClientInfo(this.wrapConn.orgConn , appInfo);
		}catch( Exception e ){ }
	}
	/**
	 * @return Returns the stmt.
	 */
	public Statement getDelegate() {
		return this.stmt;
	}
	public void close() throws SQLException {
		// When this flag is off, the delegate is closed without tracing.
		if ( !Config.traceJdbcStatementCloseEnable ) { this.isClosed = true; stmt.close(); return; }
		// Stays -1 if traceBegin throws, and traceEnd still receives it in finally.
		int callDepth = -1;

		SQLException sqle = null;
		// Captured before the try so that the finally block has the class name to build the traced
		// method name.
		String className = this.stmt.getClass().getName();
		try {
			callDepth = TraceGW.traceBegin(this, Constants.TYPE_JSCLOSE, "", "public void", new StringBuilder().append(this.stmt.getClass().getName()).append(".close").toString(), "()", 0);
			this.isClosed = true;
			stmt.close();
		}catch ( SQLException e ) {
			sqle = e;
			// Rethrows unchanged after recording it, so traceEnd can report the failure.
			throw e;
		}finally {
			// Always runs. callDepth is still -1 if traceBegin itself threw.
			TraceGW.traceEnd(this, Constants.TYPE_JSCLOSE, "public void", new StringBuilder().append(className).append(".close").toString(), "()", callDepth, "", sqle);
		}
	}
	/**
	 * Returns the connection wrapper that produced this statement, not the underlying orgConn.
	 */
	public Connection getConnection() throws SQLException {
		return wrapConn;
	}
	public ResultSet executeQuery(String sql) throws SQLException {

		int callDepth = -1;
		// Trace string format: with url "U", id 42, length 3, user "app" and SQL "select 1" it is
		// "U!42-3^^app||select 1"; without application info it is "U^^app||select 1".
		StringBuffer sbSqlInfo = new StringBuffer();
		// Recorded before execution, so it holds the last SQL even when that execution fails.
		sqlText = sql;

		SQLException sqle = null;
		ResultSet rs = null;
		try {
			if ( appInfo != null ) {
				sbSqlInfo.append(new StringBuilder(String.valueOf(wrapConn.url)).append("!").append(stmtHashCode).append("-").append(appInfoLen).toString()).append("^^");
			}else {
				sbSqlInfo.append(wrapConn.url).append("^^");
			}
			sbSqlInfo.append(this.wrapConn.userName).append("||");
			sbSqlInfo.append(sqlText);
			callDepth = TraceGW.traceBegin(this, sqlType, null, null, sbSqlInfo.toString(), "(String)", 0);
		    rs = stmt.executeQuery(sql);
		    return rs;
		}catch(SQLException e ) {
			sqle = e;
			throw e;
		} finally {
			// rs is still null here when the delegate threw.
			TraceGW.traceEnd(this, sqlType, null, null, null, callDepth, rs, sqle);
		}
	}
	public int executeUpdate(String sql) throws SQLException {

		int callDepth = -1;
		// Remains 0 if execution fails, and that 0 is what traceEnd receives.
		int updateRows = 0;
		StringBuffer sbSqlInfo = new StringBuffer();
		sqlText = sql;

		SQLException sqle = null;
		try {
			if ( appInfo != null ) {
				sbSqlInfo.append(new StringBuilder(String.valueOf(wrapConn.url)).append("!").append(stmtHashCode).append("-").append(appInfoLen).toString()).append("^^");
			}else {
				sbSqlInfo.append(wrapConn.url).append("^^");
			}
			sbSqlInfo.append(this.wrapConn.userName).append("||");
			sbSqlInfo.append(sqlText);
			callDepth = TraceGW.traceBegin(this, sqlType, null, null, sbSqlInfo.toString(), "(String)", 0);
		    updateRows = stmt.executeUpdate(sql);
		    return updateRows;
		}catch(SQLException e ) {
			sqle = e;
			throw e;
		}finally {
			// Unlike the query and execute paths, this passes the name "executeUpdate" and the row
			// count to traceEnd.
			TraceGW.traceEnd(this, sqlType, null, "executeUpdate", null, callDepth, updateRows, sqle);
		}
	}

	/**
	 * Untraced pass-through; the catch rethrows the same exception, so behaviour equals calling
	 * the delegate directly.
	 */
	public ResultSet getResultSet() throws SQLException {
		try {
			return stmt.getResultSet();
		}catch(SQLException e ) {
			throw e;
		}
	}
	public int getMaxFieldSize() throws SQLException {
		try {
			return stmt.getMaxFieldSize();
		}catch(SQLException e ) {
			throw e;
		}
	}
	public void setMaxFieldSize(int max) throws SQLException {
		try {
			 stmt.setMaxFieldSize(max);
		}catch(SQLException e ) {
			throw e;
		}
	}
	public int getMaxRows() throws SQLException {
		try {
			return stmt.getMaxRows();
		}catch(SQLException e ) {
			throw e;
		}
	}
	public void setMaxRows(int max) throws SQLException {
		try {
			 stmt.setMaxRows(max);
		}catch(SQLException e ) {
			throw e;
		}
	}
	public void setEscapeProcessing(boolean enable) throws SQLException {
		try {
			 stmt.setEscapeProcessing(enable);
		}catch(SQLException e ) {
			throw e;
		}
	}
	public int getQueryTimeout() throws SQLException {
		try {
			return stmt.getQueryTimeout();
		}catch(SQLException e ) {
			throw e;
		}
	}
	public void setQueryTimeout(int seconds) throws SQLException {
		try {
			 stmt.setQueryTimeout(seconds);
		}catch(SQLException e ) {
			throw e;
		}
	}
	public void cancel() throws SQLException {
		try {
			 stmt.cancel();
		}catch(SQLException e ) {
			throw e;
		}
	}
	public SQLWarning getWarnings() throws SQLException {
		try {
			return stmt.getWarnings();
		}catch(SQLException e ) {
			throw e;
		}
	}
	public void clearWarnings() throws SQLException {
		try {
			 stmt.clearWarnings();
		}catch(SQLException e ) {
			throw e;
		}
	}
	public void setCursorName(String name) throws SQLException {
		try {
			 stmt.setCursorName(name);
		}catch(SQLException e ) {
			throw e;
		}
	}
	public boolean execute(String sql) throws SQLException {
		// False when the delegate throws; the value is returned only after traceEnd has run in
		// finally.
		boolean result = false;
		int callDepth = -1;
		StringBuffer sbSqlInfo = new StringBuffer();
		sqlText = sql;
		SQLException sqle = null;
		try {
			if ( appInfo != null ) {
				sbSqlInfo.append(new StringBuilder(String.valueOf(wrapConn.url)).append("!").append(stmtHashCode).append("-").append(appInfoLen).toString()).append("^^");
			}else {
				sbSqlInfo.append(wrapConn.url).append("^^");
			}
			sbSqlInfo.append(this.wrapConn.userName).append("||");
			sbSqlInfo.append(sqlText);
			callDepth = TraceGW.traceBegin(this, sqlType, null, null, sbSqlInfo.toString(), "(String)", 0);
		    result = stmt.execute(sql);
		}catch(SQLException e ) {
			sqle = e;
			throw e;
		} finally {
			TraceGW.traceEnd(this, sqlType, null, null, null, callDepth, result, sqle);
		}
		return result;
	}
	public int getUpdateCount() throws SQLException {
		try {
			return stmt.getUpdateCount();
		}catch(SQLException e ) {
			throw e;
		}
	}
	public boolean getMoreResults() throws SQLException {
		try {
			return stmt.getMoreResults();
		}catch(SQLException e ) {
			throw e;
		}
	}
	public void setFetchDirection(int direction) throws SQLException {
		try {
			stmt.setFetchDirection(direction);
		}catch(SQLException e ) {
			throw e;
		}
	}
	public int getFetchDirection() throws SQLException {
		try {
			return stmt.getFetchDirection();
		}catch(SQLException e ) {
			throw e;
		}
	}
	public void setFetchSize(int rows) throws SQLException {
		try {
			stmt.setFetchSize(rows);
		}catch(SQLException e ) {
			throw e;
		}
	}
	public int getFetchSize() throws SQLException {
		try {
			return stmt.getFetchSize();
		}catch(SQLException e ) {
			throw e;
		}
	}
	public int getResultSetConcurrency() throws SQLException {
		try {
			return stmt.getResultSetConcurrency();
		}catch(SQLException e ) {
			throw e;
		}
	}
	public int getResultSetType() throws SQLException {
		try {
			return stmt.getResultSetType();
		}catch(SQLException e ) {
			throw e;
		}
	}
	public void addBatch(String sql) throws SQLException {
		try {
			stmt.addBatch(sql);
		}catch(SQLException e ) {
			throw e;
		}
	}
	public void clearBatch() throws SQLException {
		try {
			stmt.clearBatch();
		}catch(SQLException e ) {
			throw e;
		}
	}
	/**
	 * Batch execution goes straight to the delegate, so neither sqlText nor TraceGW sees batched
	 * SQL.
	 */
	public int[] executeBatch() throws SQLException {
		try {
			return stmt.executeBatch();
		}catch(SQLException e ) {
			throw e;
		}
	}
	/**
	 * Shows the delegate's text, so the wrapper is indistinguishable in logs.
	 */
	public String toString() {
		return this.stmt.toString();
	}
	public boolean getMoreResults(int current) throws SQLException {
		try {
			return stmt.getMoreResults(current);
		}catch(SQLException e ) {
			throw e;
		}
	}
	public ResultSet getGeneratedKeys() throws SQLException {
		try {
			return stmt.getGeneratedKeys();
		}catch(SQLException e ) {
			throw e;
		}
	}
	/**
	 * These key-returning overloads bypass tracing and leave sqlText unchanged.
	 */
	public int executeUpdate(String sql, int autoGeneratedKeys)
			throws SQLException {
		try {
			return stmt.executeUpdate(sql, autoGeneratedKeys);
		}catch(SQLException e ) {
			throw e;
		}
	}
	public int executeUpdate(String sql, int[] columnIndexes)
			throws SQLException {
		try {
			return stmt.executeUpdate(sql, columnIndexes);
		}catch(SQLException e ) {
			throw e;
		}
	}
	public int executeUpdate(String sql, String[] columnNames)
			throws SQLException {
		try {
			return stmt.executeUpdate(sql, columnNames);
		}catch(SQLException e ) {
			throw e;
		}
	}
	public boolean execute(String sql, int autoGeneratedKeys)
			throws SQLException {
		try {
			return stmt.execute(sql, autoGeneratedKeys);
		}catch(SQLException e ) {
			throw e;
		}
	}
	public boolean execute(String sql, int[] columnIndexes) throws SQLException {
		try {
			return stmt.execute(sql, columnIndexes);
		}catch(SQLException e ) {
			throw e;
		}
	}
	public boolean execute(String sql, String[] columnNames) throws SQLException {
		try {
			return stmt.execute(sql, columnNames);
		}catch(SQLException e ) {
			throw e;
		}
	}
	public int getResultSetHoldability() throws SQLException {
		try {
			return stmt.getResultSetHoldability();
		}catch(SQLException e ) {
			throw e;
		}
	}
	/**
	 * Reports only the wrapper's flag and never asks the delegate, so a delegate closed by other
	 * means still reads as open here.
	 */
	public boolean isClosed() throws SQLException {
		return this.isClosed;
	}
}
