/*
 * Wraps an Oracle driver statement so that its parameterless and single-SQL execute, executeQuery
 * and executeUpdate calls are reported to the tracing gateway, while all JDBC work is done by the
 * wrapped statement. The constructor stores the connection wrapper, the real statement and the SQL
 * text, then may tag the database session with application info. Most parameter setters forward
 * the value and also record a type name and text form in a table keyed by parameter index. The
 * traced execute methods join the connection URL, user name, recorded binds and SQL into one
 * string for TraceGW.traceBegin, and report the outcome through TraceGW.traceEnd in a finally
 * block.
 */
package com.dalrimex.j2ee.agent.jdbc.wrapper.oracle.w102;

import com.dalrimex.j2ee.agent.Constants;
import com.dalrimex.j2ee.agent.config.Config;
import com.dalrimex.j2ee.agent.entity.SqlBindValue;
import com.dalrimex.j2ee.agent.gw.TraceGW;
import com.dalrimex.j2ee.agent.util.DBUtil;
import com.dalrimex.j2ee.agent.util.SqlUtil;

import java.io.InputStream;
import java.io.Reader;
import java.sql.NClob;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLXML;
import java.util.Hashtable;

import oracle.jdbc.driver.OraclePreparedStatement;

/**
 * Extends the driver's statement class so it can be returned wherever that type is expected, but
 * every overriding method shown routes its work to oPstmt.
 */
public class OraclePreparedStatementWrapper extends OraclePreparedStatement {

	/**
	 * The real driver statement; only the three-argument constructor sets it, and the no-argument
	 * constructor leaves it null.
	 */
	private OraclePreparedStatement oPstmt = null;
	
	/**
	 * Supplies url, userName, oracleVersionType and orgConn to the trace and session-tagging code,
	 * and is what getConnection hands back.
	 */
	protected OracleConnectionWrapper wrapConn = null;

	/**
	 * Set by close and doClose after the driver call returns; isClosed reports true if either this
	 * flag or the real statement says closed.
	 */
	protected boolean isClosed = false;
	/**
	 * Non-null only when setSqlInfo obtained a value, and then it carries its own length suffix;
	 * while non-null, traced strings add "!" plus stmtHashCode, "-" and appInfoLen after the URL.
	 */
	protected String appInfo = null;
	protected String sqlText = null;
	/**
	 * Stays -1 unless setSqlInfo computes it with application-info tracing enabled.
	 */
	protected int stmtHashCode = -1;
	/**
	 * Length of appInfo before the suffix is added, so it matches the number after the last "-" in
	 * appInfo.
	 */
	protected int appInfoLen = -1;
	/**
	 * Passed unchanged as the category argument to every traceBegin and traceEnd call.
	 */
	protected int sqlType = Constants.TYPE_JPSQL;
	
	/**
	 * Keys are Integer parameter indexes or String names, values are SqlBindValue entries; setting
	 * the same index again replaces the earlier entry. SqlUtil.getSqlBindString turns it into the
	 * bind part of the trace string.
	 */
	protected Hashtable htSqlBinds = new Hashtable();

	/**
	 * Leaves oPstmt, wrapConn and sqlText null and does not call setSqlInfo.
	 */
	public OraclePreparedStatementWrapper() {
	}

	/**
	 * The three fields must be assigned before setSqlInfo runs, because it reads wrapConn and
	 * oPstmt.
	 */
	public OraclePreparedStatementWrapper(OracleConnectionWrapper wrapConn, OraclePreparedStatement pstmt, String sqlText) {
		this.wrapConn = wrapConn;
		this.oPstmt = pstmt;	
		this.sqlText = sqlText;
		
		setSqlInfo();
	}

	/**
	 * Returns the live table, not a copy, so entries a caller adds through it appear in the next
	 * traced execution.
	 */
	public java.util.Hashtable getSqlBindValues() {
		return htSqlBinds;
	}

	/**
	 * Any Throwable from the put is swallowed, so recording a bind never turns a driver call that
	 * already succeeded into a failure.
	 */
	public void addSqlBindValue(Integer idx, SqlBindValue sbv) {
		try {			
			htSqlBinds.put(idx, sbv);				 	
		}
		catch (Throwable e) {		}
	}

	/**
	 * Name keys share the same table as index keys, so both kinds appear together in the bind
	 * string.
	 */
	public void addSqlBindValue(java.lang.String name, SqlBindValue sbv) {
		try {
			htSqlBinds.put(name, sbv);			 	
		}
		catch (Throwable e) { }
	}

	/**
	 * Replaces the table instead of emptying it, so a reference obtained earlier from
	 * getSqlBindValues keeps its old entries.
	 */
	protected void clearSqlBindValue() {
		htSqlBinds = new Hashtable();
	}
	
	/**
	 * Builds the statement's application-info tag once, at construction time; every exception is
	 * swallowed so the wrapper is still created when tagging fails.
	 */
	private void setSqlInfo() {	
		// With the ORACLE_NONE version type nothing is computed, appInfo stays null, and trace
		// strings carry only the plain URL.
		if (wrapConn.oracleVersionType == Constants.ORACLE_NONE) {			
			return;
		}

		try {
			if (Config.traceJdbcApplicationInfo  == true) {
				// Hashes the decimal text of the driver statement's hash joined with the current
				// millisecond time; for example a hash of 42 at time 1000 gives
				// "421000".hashCode().
				this.stmtHashCode = (String.valueOf(oPstmt.hashCode())+ String.valueOf(System.currentTimeMillis())).hashCode();
				// Negation makes the value non-negative except for Integer.MIN_VALUE, which
				// overflows back to itself and stays negative.
				if (this.stmtHashCode < 0) this.stmtHashCode = this.stmtHashCode * -1;

				this.appInfo = TraceGW.getApplicationInfo(this.stmtHashCode);				
				
				if (this.appInfo != null) {	
					// the application info carries its own length as a suffix
					this.appInfoLen = this.appInfo.length();
					// For example an info string "abc" becomes "abc-3", and appInfoLen holds 3.
					this.appInfo = this.appInfo+"-"+this.appInfoLen;
				}
			}
			
			// The suffixed string is set on the underlying orgConn, not on the wrapper.
			if (this.appInfo != null && wrapConn != null) {			
				DBUtil.setApplicationClientInfo(wrapConn.orgConn, this.appInfo);
			}
			
		}
		catch (Exception e) {
			
		}		
	}	

	/**
	 * Trace string layout is url, optional "!hash-len", "^^", user name, bind string, "||", SQL;
	 * with url U, user app, hash 7, length 3 and bind text B it reads "U!7-3^^appB||select 1".
	 */
	public java.sql.ResultSet executeQuery() throws java.sql.SQLException {			
		// Remains -1 if an exception occurs before traceBegin returns, and traceEnd receives that
		// value.
		int quavilixCallDepth = -1;
		StringBuffer sbSqlInfo = new StringBuffer();
		String bindStr = null;
		java.sql.ResultSet rs = null;
		java.sql.SQLException sqle = null;		
		
		try {
			if (this.appInfo != null) sbSqlInfo.append(wrapConn.url+"!"+stmtHashCode+"-"+this.appInfoLen).append("^^");
			else sbSqlInfo.append(wrapConn.url).append("^^");
			
			sbSqlInfo.append(wrapConn.userName);

			// Covers every bind recorded since construction or the last clearParameters; a null
			// result adds nothing before the "||".
			bindStr = SqlUtil.getSqlBindString(htSqlBinds);
			
			if (bindStr != null) sbSqlInfo.append(bindStr);
			sbSqlInfo.append("||");
			sbSqlInfo.append(sqlText);
					
			// The "()" argument marks the parameterless variant; the single-SQL overloads pass
			// "(String)".
			quavilixCallDepth = TraceGW.traceBegin(this, sqlType, null, null, sbSqlInfo.toString(), "()", 0);
			
			rs = oPstmt.executeQuery();

			return rs;
		}
		catch (java.sql.SQLException e) {
			// Kept so the finally block can hand it to traceEnd; the exception itself is rethrown
			// unchanged. Other exception types reach traceEnd with sqle still null.
			sqle = e;
			throw e;
		} 
		finally {
			// Runs on success and failure alike; rs is null when the query threw.
			TraceGW.traceEnd(this, sqlType, null, null, null, quavilixCallDepth, rs, sqle);			
		}			
	}


	/**
	 * Traced the same way as executeQuery, but traceEnd also gets the method name and the row
	 * count.
	 */
	public int executeUpdate() throws java.sql.SQLException {	
		int quavilixCallDepth = -1;
		int updateRows = 0;
		StringBuffer sbSqlInfo = new StringBuffer();
		String bindStr = null;
		java.sql.SQLException sqle = null;		
		
		try {
			if (this.appInfo != null) sbSqlInfo.append(wrapConn.url+"!"+stmtHashCode+"-"+this.appInfoLen).append("^^");
			else sbSqlInfo.append(wrapConn.url).append("^^");
			
			sbSqlInfo.append(wrapConn.userName);
			
			bindStr = SqlUtil.getSqlBindString(htSqlBinds);
			if (bindStr != null) sbSqlInfo.append(bindStr);
			sbSqlInfo.append("||");
			sbSqlInfo.append(sqlText);
					
			quavilixCallDepth = TraceGW.traceBegin(this, sqlType, null, null, sbSqlInfo.toString(), "()", 0);

			updateRows = oPstmt.executeUpdate();

			return updateRows;
		}
		catch (java.sql.SQLException e) {
			sqle = e;
			throw e;
		} 
		finally {
			// updateRows is still 0 here when the driver call threw.
			TraceGW.traceEnd(this, sqlType, null, "executeUpdate", null, quavilixCallDepth, updateRows, sqle);			
		}			
	}

	/**
	 * Each setter forwards first and records second, so a value the driver rejects is never
	 * recorded; the SQL type does not affect the recorded "null" text.
	 */
	public void setNull(int idx, int sqlType) throws java.sql.SQLException {	
		oPstmt.setNull(idx, sqlType);
		addSqlBindValue(new Integer(idx), new SqlBindValue("null", "null"));
	}	
	public void setBoolean(int idx, boolean x) throws java.sql.SQLException {	
		oPstmt.setBoolean(idx, x);
		addSqlBindValue(new Integer(idx), new SqlBindValue("boolean", String.valueOf(x)));
	}
	
	public void setByte(int idx, byte x) throws java.sql.SQLException {	
		oPstmt.setByte(idx, x);
		addSqlBindValue(new Integer(idx), new SqlBindValue("byte", String.valueOf(x)));
	}
	
	public void setShort(int idx, short x) throws java.sql.SQLException {	
		oPstmt.setShort(idx, x);
		addSqlBindValue(new Integer(idx), new SqlBindValue("short", String.valueOf(x)));
	}
	
	public void setInt(int idx, int x) throws java.sql.SQLException {
		oPstmt.setInt(idx, x);
		addSqlBindValue(new Integer(idx), new SqlBindValue("int", String.valueOf(x)));
	}
	
	public void setLong(int idx, long x) throws java.sql.SQLException {	
		oPstmt.setLong(idx, x);
		addSqlBindValue(new Integer(idx), new SqlBindValue("long", String.valueOf(x)));
	}
	
	public void setFloat(int idx, float x) throws java.sql.SQLException {	
		oPstmt.setFloat(idx, x);
		addSqlBindValue(new Integer(idx), new SqlBindValue("float", String.valueOf(x)));
	}
	
	public void setDouble(int idx, double x) throws java.sql.SQLException {	
		oPstmt.setDouble(idx, x);
		addSqlBindValue(new Integer(idx), new SqlBindValue("double", String.valueOf(x)));
	}
	
	public void setBigDecimal(int idx, java.math.BigDecimal x) throws java.sql.SQLException {	
		oPstmt.setBigDecimal(idx, x);
		addSqlBindValue(new Integer(idx), new SqlBindValue("BigDecimal", String.valueOf(x)));
	}
	
	public void setString(int idx, java.lang.String x) throws java.sql.SQLException {	
		oPstmt.setString(idx, x);
		addSqlBindValue(new Integer(idx), new SqlBindValue("String", x));		
	}
	
	/**
	 * A null array is recorded as the text "null"; otherwise the bytes are turned into a String
	 * using the platform default charset.
	 */
	public void setBytes(int idx, byte[] x) throws java.sql.SQLException {	
		oPstmt.setBytes(idx, x);
		if (x == null) addSqlBindValue(new Integer(idx), new SqlBindValue("byte[]", "null"));
		else addSqlBindValue(new Integer(idx), new SqlBindValue("byte[]",new String(x)));		
	}
	
	/**
	 * A null date is recorded as the text "null" rather than calling toString on it.
	 */
	public void setDate(int idx, java.sql.Date x) throws java.sql.SQLException {	
		oPstmt.setDate(idx, x);
		if (x == null) addSqlBindValue(new Integer(idx), new SqlBindValue("Date", "null"));
		else addSqlBindValue(new Integer(idx), new SqlBindValue("Date", x.toString()));				
	}
	
	public void setTime(int idx, java.sql.Time x) throws java.sql.SQLException {	
		oPstmt.setTime(idx, x);
		if (x == null) addSqlBindValue(new Integer(idx), new SqlBindValue("Time", "null"));
		else addSqlBindValue(new Integer(idx), new SqlBindValue("Time", x.toString()));				
	}
	
	public void setTimestamp(int idx, java.sql.Timestamp x) throws java.sql.SQLException {	
		oPstmt.setTimestamp(idx, x);
		if (x == null) addSqlBindValue(new Integer(idx), new SqlBindValue("Timestamp", "null"));
		else addSqlBindValue(new Integer(idx), new SqlBindValue("Timestamp", x.toString()));				
	}
	/**
	 * The stream setters record the declared length as the value, not the stream content.
	 */
	public void setAsciiStream(int idx, java.io.InputStream x, int length) throws java.sql.SQLException {	
		oPstmt.setAsciiStream(idx, x, length);
		addSqlBindValue(new Integer(idx), new SqlBindValue("InputStream", String.valueOf(length)));
	}
	
	public void setUnicodeStream(int idx, java.io.InputStream x, int length) throws java.sql.SQLException {
		oPstmt.setUnicodeStream(idx, x, length);
		addSqlBindValue(new Integer(idx), new SqlBindValue("InputStream", String.valueOf(length)));
	}

	public void setBinaryStream(int idx, java.io.InputStream x, int length) throws java.sql.SQLException {
		oPstmt.setBinaryStream(idx, x, length);
		addSqlBindValue(new Integer(idx), new SqlBindValue("InputStream", String.valueOf(length)));
	}	
		
	/**
	 * Clears the driver parameters and the bind table together, so the next trace lists no binds
	 * from earlier executions.
	 */
	public void clearParameters() throws java.sql.SQLException {	
		oPstmt.clearParameters();
		clearSqlBindValue();
	}
	
	/**
	 * The setObject variants record only the type name with empty text, whatever the object and
	 * target type are.
	 */
	public void setObject(int idx, java.lang.Object x, int targetSqlType, int scale) throws java.sql.SQLException {
		oPstmt.setObject(idx, x, targetSqlType, scale);
		addSqlBindValue(new Integer(idx), new SqlBindValue("Object", ""));
	}	


	public void setObject(int idx, java.lang.Object x, int targetSqlType) throws java.sql.SQLException{
		oPstmt.setObject(idx, x, targetSqlType);
		addSqlBindValue(new Integer(idx), new SqlBindValue("Object", ""));
	}	
	
	public void setObject(int idx, java.lang.Object x) throws java.sql.SQLException {
		oPstmt.setObject(idx, x);
		addSqlBindValue(new Integer(idx), new SqlBindValue("Object", ""));
	}	
	
	/**
	 * result is returned after the finally block so traceEnd sees the driver's answer, and false
	 * when the driver threw.
	 */
	public boolean execute() throws java.sql.SQLException {
		boolean result = false;
		int quavilixCallDepth = -1;
		StringBuffer sbSqlInfo = new StringBuffer();
		String bindStr = null;
		java.sql.SQLException sqle = null;
		
		try {
			if (appInfo != null) sbSqlInfo.append(wrapConn.url+"!"+stmtHashCode+"-"+appInfoLen).append("^^");
			else sbSqlInfo.append(wrapConn.url).append("^^");

			sbSqlInfo.append(wrapConn.userName);
			
			bindStr = SqlUtil.getSqlBindString(htSqlBinds);
			if (bindStr != null) sbSqlInfo.append(bindStr);
			sbSqlInfo.append("||");
			sbSqlInfo.append(sqlText);

			quavilixCallDepth = TraceGW.traceBegin(this, sqlType, null, null, sbSqlInfo.toString(), "()", 0);
			
			result = oPstmt.execute();
		}
		catch (java.sql.SQLException e) {
			sqle = e;
			throw e;
		} 
		finally {
			TraceGW.traceEnd(this, sqlType, null, null, null, quavilixCallDepth, result, sqle);			
		}

		return result;
	}

	/**
	 * Takes no snapshot of the bind table, so the table keeps only the most recent value for each
	 * index across batched rows.
	 */
	public void addBatch() throws java.sql.SQLException {	
		oPstmt.addBatch();
	}
	
	/**
	 * Records the declared length, not the characters read.
	 */
	public void setCharacterStream(int idx, java.io.Reader reader, int length) throws java.sql.SQLException {	
		oPstmt.setCharacterStream(idx, reader, length);	
		addSqlBindValue(new Integer(idx), new SqlBindValue("Reader", String.valueOf(length)));
	}
	
	/**
	 * Ref, Blob, Clob, Array and URL values are recorded with their type name and empty text.
	 */
	public void setRef(int idx, java.sql.Ref x) throws java.sql.SQLException {	
		oPstmt.setRef(idx, x);
		addSqlBindValue(new Integer(idx), new SqlBindValue("Ref", ""));
	}

	public void setBlob(int idx, java.sql.Blob x) throws java.sql.SQLException {	
		oPstmt.setBlob(idx, x);
		addSqlBindValue(new Integer(idx), new SqlBindValue("Blob", ""));
	}	
	
	public void setClob(int idx, java.sql.Clob x) throws java.sql.SQLException {	
		oPstmt.setClob(idx, x);
		addSqlBindValue(new Integer(idx), new SqlBindValue("Clob", ""));
	}
	
	public void setArray(int idx, java.sql.Array x) throws java.sql.SQLException {	
		oPstmt.setArray(idx, x);
		addSqlBindValue(new Integer(idx), new SqlBindValue("Array", ""));
	}		
	
	public java.sql.ResultSetMetaData getMetaData() throws java.sql.SQLException {	
		return oPstmt.getMetaData();
	}
	
	/**
	 * Records the same text as the overload without a Calendar; the calendar itself is not
	 * recorded.
	 */
	public void setDate(int idx, java.sql.Date x, java.util.Calendar cal) throws java.sql.SQLException {	
		oPstmt.setDate(idx, x, cal);
		if (x == null) addSqlBindValue(new Integer(idx), new SqlBindValue("Date", "null"));
		else addSqlBindValue(new Integer(idx), new SqlBindValue("Date", x.toString()));			
	}

	public void setTime(int idx, java.sql.Time x, java.util.Calendar cal) throws java.sql.SQLException {	
		oPstmt.setTime(idx, x, cal);
		if (x == null) addSqlBindValue(new Integer(idx), new SqlBindValue("Time", "null"));
		else addSqlBindValue(new Integer(idx), new SqlBindValue("Time", x.toString()));		
	}
	
	public void setTimestamp(int idx, java.sql.Timestamp x, java.util.Calendar cal) throws java.sql.SQLException {	
		oPstmt.setTimestamp(idx, x, cal);
		if (x == null) addSqlBindValue(new Integer(idx), new SqlBindValue("Timestamp", "null"));
		else addSqlBindValue(new Integer(idx), new SqlBindValue("Timestamp", x.toString()));				
	}
	
	/**
	 * The type name argument is forwarded but not recorded.
	 */
	public void setNull(int idx, int sqlType, java.lang.String typeName) throws java.sql.SQLException {	
		oPstmt.setNull(idx, sqlType, typeName);
		addSqlBindValue(new Integer(idx), new SqlBindValue("null", "null"));	
	}
	
	public void setURL(int idx, java.net.URL x) throws java.sql.SQLException {	
		oPstmt.setURL(idx, x);
		addSqlBindValue(new Integer(idx), new SqlBindValue("URL", ""));
	}
	
	public java.sql.ParameterMetaData getParameterMetaData() throws java.sql.SQLException {	
		return oPstmt.getParameterMetaData();
	}
	
	/**
	 * Returns the connection wrapper rather than the driver connection, so code navigating from
	 * the statement stays on wrapped objects.
	 */
	public java.sql.Connection getConnection() throws java.sql.SQLException {
		return wrapConn;
	}
	
	/**
	 * Overwrites sqlText, so later parameterless executions on this statement report this SQL
	 * instead of the one given at construction.
	 */
	public java.sql.ResultSet executeQuery(java.lang.String sql) throws java.sql.SQLException {	
		int quavilixCallDepth = -1;
		StringBuffer sbSqlInfo = new StringBuffer();
		
		sqlText = sql;
		
		java.sql.SQLException sqle = null;
		java.sql.ResultSet rs = null;		
		
		try {
			if (appInfo != null) sbSqlInfo.append(wrapConn.url+"!"+stmtHashCode+"-"+appInfoLen).append("^^");
			else sbSqlInfo.append(wrapConn.url).append("^^");
			
			// No bind string is included here: "||" follows the user name directly.
			sbSqlInfo.append(wrapConn.userName).append("||");
			sbSqlInfo.append(sqlText);
					
			quavilixCallDepth = TraceGW.traceBegin(this, sqlType, null, null, sbSqlInfo.toString(), "(String)", 0);

			rs = oPstmt.executeQuery(sql);

			return rs;
		}
		catch (java.sql.SQLException e) {
			sqle = e;
			throw e;
		} 
		finally {
			TraceGW.traceEnd(this, sqlType, null, null, null, quavilixCallDepth, rs, sqle);			
		}			
	}

	/**
	 * Same trace layout as executeQuery(String), with the method name and row count passed to
	 * traceEnd.
	 */
	public int executeUpdate(java.lang.String sql) throws java.sql.SQLException {
		int quavilixCallDepth = -1;
		int updateRows = 0;
		StringBuffer sbSqlInfo = new StringBuffer();
		
		sqlText = sql;
		
		java.sql.SQLException sqle = null;		
		
		try {
			if (appInfo != null) sbSqlInfo.append(wrapConn.url+"!"+stmtHashCode+"-"+appInfoLen).append("^^");
			else sbSqlInfo.append(wrapConn.url).append("^^");
			
			sbSqlInfo.append(wrapConn.userName).append("||");
			sbSqlInfo.append(sqlText);
					
			quavilixCallDepth = TraceGW.traceBegin(this, sqlType, null, null, sbSqlInfo.toString(), "(String)", 0);

			updateRows = oPstmt.executeUpdate(sql);

			return updateRows;
		}
		catch (java.sql.SQLException e) {
			sqle = e;
			throw e;
		} 
		finally {
			TraceGW.traceEnd(this, sqlType, null, "executeUpdate", null, quavilixCallDepth, updateRows, sqle);			
		}			
	}
	
	/**
	 * Plain pass-through; catching and rethrowing leaves the exception unchanged. The methods
	 * below follow the same pattern.
	 */
	public java.sql.ResultSet getResultSet() throws java.sql.SQLException {	
		try {
			return oPstmt.getResultSet();
		}
		catch (java.sql.SQLException e) {
			throw e;
		}
	}
	
	public int getMaxFieldSize() throws java.sql.SQLException {		
		try {
			return oPstmt.getMaxFieldSize();
		}
		catch (java.sql.SQLException e) {
			throw e;
		}
	}
	
	public void setMaxFieldSize(int max) throws java.sql.SQLException {		
		try {
			oPstmt.setMaxFieldSize(max);
		}
		catch (java.sql.SQLException e) {
			throw e;
		}
	}
	
	public int getMaxRows() throws java.sql.SQLException {	
		try {
			return oPstmt.getMaxRows();
		}
		catch (java.sql.SQLException e) {
			throw e;
		}
	}
	
	public void setMaxRows(int max) throws java.sql.SQLException {	
		try {
			oPstmt.setMaxRows(max);
		}
		catch (java.sql.SQLException e) {
			throw e;
		}
	}
	
	public void setEscapeProcessing(boolean enable) throws java.sql.SQLException {	
		try {
			oPstmt.setEscapeProcessing(enable);
		}
		catch (java.sql.SQLException e) {
			throw e;
		}
	}
	
	public int getQueryTimeout() throws java.sql.SQLException {	
		try {
			return  oPstmt.getQueryTimeout();
		}
		catch (java.sql.SQLException e) {
			throw e;
		}
	}
	
	public void setQueryTimeout(int seconds) throws java.sql.SQLException {	
		try {
			oPstmt.setQueryTimeout(seconds);
		}
		catch (java.sql.SQLException e) {
			throw e;
		}
	}	
	
	public void cancel() throws java.sql.SQLException {	
		try {
			oPstmt.cancel();
		}
		catch (java.sql.SQLException e) {
			throw e;
		}
	}

	public java.sql.SQLWarning getWarnings() throws java.sql.SQLException {	
		try {
			return oPstmt.getWarnings();
		}
		catch (java.sql.SQLException e) {
			throw e;
		}
	}
	
	public void clearWarnings() throws java.sql.SQLException {	
		try {
			oPstmt.clearWarnings();
		}
		catch (java.sql.SQLException e) {
			throw e;
		}
	}

	public void setCursorName(java.lang.String name) throws java.sql.SQLException {	
		try {
			oPstmt.setCursorName(name);
		}
		catch (java.sql.SQLException e) {
			throw e;
		}
	}

	/**
	 * Also replaces sqlText, and builds the trace string without binds, as the other single-SQL
	 * overloads do.
	 */
	public boolean execute(java.lang.String sql) throws java.sql.SQLException {
		boolean result = false;
		int quavilixCallDepth = -1;
		StringBuffer sbSqlInfo = new StringBuffer();

		sqlText = sql;
		
		java.sql.SQLException sqle = null;
		
		try {
			if (appInfo != null) sbSqlInfo.append(wrapConn.url+"!"+stmtHashCode+"-"+appInfoLen).append("^^");
			else sbSqlInfo.append(wrapConn.url).append("^^");
			
			sbSqlInfo.append(wrapConn.userName).append("||");
			sbSqlInfo.append(sqlText);
					
			quavilixCallDepth = TraceGW.traceBegin(this, sqlType, null, null, sbSqlInfo.toString(), "(String)", 0);
			
			result = oPstmt.execute(sql);
		}
		catch (java.sql.SQLException e) {
			sqle = e;
			throw e;
		} 
		finally {
			TraceGW.traceEnd(this, sqlType, null, null, null, quavilixCallDepth, result, sqle);			
		}

		return result;
	}

	public int getUpdateCount() throws java.sql.SQLException {	
		try {
			return oPstmt.getUpdateCount();
		}
		catch (java.sql.SQLException e) {
			throw e;
		}
	}

	public boolean getMoreResults() throws java.sql.SQLException {	
		try {
			return oPstmt.getMoreResults();
		}
		catch (java.sql.SQLException e) {
			throw e;
		}
	}

	public void setFetchDirection(int direction) throws java.sql.SQLException {	
		try {
			oPstmt.setFetchDirection(direction);
		}
		catch (java.sql.SQLException e) {
			throw e;
		}
	}

	public int getFetchDirection() throws java.sql.SQLException {	
		try {
			return oPstmt.getFetchDirection();
		}
		catch (java.sql.SQLException e) {
			throw e;
		}
	}

	public void setFetchSize(int rows) throws java.sql.SQLException {	
		try {
			oPstmt.setFetchSize(rows);
		}
		catch (java.sql.SQLException e) {
			throw e;
		}
	}

	public int getFetchSize() throws java.sql.SQLException {	
		try {
			return oPstmt.getFetchSize();
		}
		catch (java.sql.SQLException e) {
			throw e;
		}
	}

	public int getResultSetConcurrency() throws java.sql.SQLException {	
		try {
			return oPstmt.getResultSetConcurrency();
		}
		catch (java.sql.SQLException e) {
			throw e;
		}
	}

	public int getResultSetType() throws java.sql.SQLException {	
		try {
			return oPstmt.getResultSetType();
		}
		catch (java.sql.SQLException e) {
			throw e;
		}
	}

	public void addBatch(java.lang.String sql) throws java.sql.SQLException {	
		try {
			oPstmt.addBatch(sql);
		}
		catch (java.sql.SQLException e) {
			throw e;
		}
	}

	public void clearBatch() throws java.sql.SQLException {	
		try {
			oPstmt.clearBatch();
		}
		catch (java.sql.SQLException e) {
			throw e;
		}
	}

	/**
	 * Runs the batch through the driver with no traceBegin or traceEnd call.
	 */
	public int[] executeBatch() throws java.sql.SQLException {	
		try {
			return oPstmt.executeBatch();
		}
		catch (java.sql.SQLException e) {
			throw e;
		}
	}

	/**
	 * Delegates, so log output shows the driver statement's text rather than this wrapper's.
	 */
	public String toString() {	
		return oPstmt.toString();
	}
	
	public boolean getMoreResults(int current) throws java.sql.SQLException {	
		try {
			return oPstmt.getMoreResults(current);
		}
		catch (java.sql.SQLException e) {
			throw e;
		}
	}

	public java.sql.ResultSet getGeneratedKeys() throws java.sql.SQLException {
		try {
			return oPstmt.getGeneratedKeys();
		}
		catch (java.sql.SQLException e) {
			throw e;
		}
		
	}	
	
	
	/**
	 * The key-returning execute and executeUpdate overloads go straight to the driver without
	 * tracing and without changing sqlText.
	 */
	public int executeUpdate(java.lang.String sql, int autoGeneratedKeys) throws java.sql.SQLException {
		try {
			return oPstmt.executeUpdate(sql, autoGeneratedKeys);
		}
		catch (java.sql.SQLException e) {
			throw e;
		}
	}
	
	public int executeUpdate(java.lang.String sql, int[] columnIndexes) throws java.sql.SQLException {
		try {
			return oPstmt.executeUpdate(sql, columnIndexes);
		}
		catch (java.sql.SQLException e) {
			throw e;
		}
	}	
	
	public int executeUpdate(java.lang.String sql, java.lang.String[] columnNames) throws java.sql.SQLException {
		try {
			return oPstmt.executeUpdate(sql, columnNames);
		}
		catch (java.sql.SQLException e) {
			throw e;
		}
	}	
	
	public boolean execute(java.lang.String sql, int autoGeneratedKeys) throws java.sql.SQLException {
		try {
			return oPstmt.execute(sql, autoGeneratedKeys);
		}
		catch (java.sql.SQLException e) {
			throw e;
		}
	}	
	
	public boolean execute(java.lang.String sql, int[] columnIndexes) throws java.sql.SQLException {
		try {
			return oPstmt.execute(sql, columnIndexes);
		}
		catch (java.sql.SQLException e) {
			throw e;
		}
	}	
	
	public boolean execute(java.lang.String sql, java.lang.String[] columnNames) throws java.sql.SQLException {
		try {
			return oPstmt.execute(sql, columnNames);
		}
		catch (java.sql.SQLException e) {
			throw e;
		}
	}	
	
	public int getResultSetHoldability() throws java.sql.SQLException{
		try {
			return oPstmt.getResultSetHoldability();
		}
		catch (java.sql.SQLException e) {
			throw e;
		}
	}	

	/**
	 * isClosed on the flag is checked first, so the driver is only asked when the flag is false.
	 */
	public boolean isClosed() throws java.sql.SQLException {	
		return isClosed || oPstmt.isClosed();
	}

	/**
	 * The flag is set only after the driver close returns; if close throws, the flag stays false.
	 */
	public void close() throws java.sql.SQLException {
		oPstmt.close();
		isClosed = true;
	}
	
	/**
	 * The driver-specific methods from here on are forwarded unchanged to the real statement.
	 */
	public void closeQuery() throws java.sql.SQLException {	
		try {
			oPstmt.closeQuery();
		}
		catch (java.sql.SQLException e) {
			throw e;
		}
	}
	
	public void doClose() throws java.sql.SQLException {	
		try {
			oPstmt.doClose();
			// Set inside the try, so a failed doClose leaves the flag as it was.
			isClosed = true;
		}
		catch (java.sql.SQLException e) {
			throw e;
		}
	}
	
	public void doDescribe(boolean flag) throws java.sql.SQLException {	
		try {
			oPstmt.doDescribe(flag);
		}
		catch (java.sql.SQLException e) {
			throw e;
		}
	}		

	public void executeForDescribe() throws java.sql.SQLException {	
		try {
			oPstmt.executeForDescribe();
		}
		catch (java.sql.SQLException e) {
			throw e;
		}
	}				
	
	public void executeForRows(boolean flag) throws java.sql.SQLException {	
		try {
			oPstmt.executeForRows(flag);
		}
		catch (java.sql.SQLException e) {
			throw e;
		}
	}					

	public void fetch() throws java.sql.SQLException {	
		try {
			oPstmt.fetch();
		}
		catch (java.sql.SQLException e) {
			throw e;
		}
	}
	
	public void setPoolable(boolean poolable) throws java.sql.SQLException {	
		try {
			oPstmt.setPoolable(poolable);
		}
		catch (java.sql.SQLException e) {
			throw e;
		}		
	}
	public boolean isPoolable() throws java.sql.SQLException {	
		try {
			return oPstmt.isPoolable();
		}
		catch (java.sql.SQLException e) {
			throw e;
		}
	}

	/////////// JDBC 4.x methods /////////////

	@Override
	public void closeOnCompletion() throws SQLException {	
		// The methods below forward only and record no bind value, so parameters set through them,
		// such as setNString or the long-length stream setters, do not appear in the trace string,
		// and any earlier entry for that index stays in the table.
		oPstmt.closeOnCompletion();
	}

	@Override
	public boolean isCloseOnCompletion() throws SQLException {
		return oPstmt.isCloseOnCompletion();
	}

	@Override
	public <T> T unwrap(Class<T> iface) throws SQLException {
		// Delegates to the driver statement, so unwrap returns what that statement provides, never
		// this wrapper.
		return oPstmt.unwrap(iface);
	}

	@Override
	public boolean isWrapperFor(Class<?> iface) throws SQLException {
		return oPstmt.isWrapperFor(iface);
	}

	@Override
	public void setRowId(int parameterIndex, RowId x) throws SQLException {
		oPstmt.setRowId(parameterIndex, x);
	}

	@Override
	public void setNString(int parameterIndex, String value) throws SQLException {
		oPstmt.setNString(parameterIndex, value);
	}

	@Override
	public void setNCharacterStream(int parameterIndex, Reader value, long length) throws SQLException {
		oPstmt.setNCharacterStream(parameterIndex, value, length);		
	}

	@Override
	public void setNClob(int parameterIndex, NClob value) throws SQLException {
		oPstmt.setNClob(parameterIndex, value);
	}

	@Override
	public void setClob(int parameterIndex, Reader reader, long length) throws SQLException {
		oPstmt.setClob(parameterIndex, reader, length);		
	}

	@Override
	public void setBlob(int parameterIndex, InputStream inputStream, long length) throws SQLException {
		oPstmt.setBlob(parameterIndex, inputStream, length);		
	}

	@Override
	public void setNClob(int parameterIndex, Reader reader, long length) throws SQLException {
		oPstmt.setNClob(parameterIndex, reader, length);
	}

	@Override
	public void setSQLXML(int parameterIndex, SQLXML xmlObject) throws SQLException {
		oPstmt.setSQLXML(parameterIndex, xmlObject);
	}

	/**
	 * Unlike the int-length overload, this long-length overload records nothing in the bind table.
	 */
	@Override
	public void setAsciiStream(int parameterIndex, InputStream x, long length) throws SQLException {
		oPstmt.setAsciiStream(parameterIndex, x, length);
	}

	@Override
	public void setBinaryStream(int parameterIndex, InputStream x, long length) throws SQLException {
		oPstmt.setBinaryStream(parameterIndex, x, length);
	}

	@Override
	public void setCharacterStream(int parameterIndex, Reader reader, long length) throws SQLException {
		oPstmt.setCharacterStream(parameterIndex, reader, length);
	}

	@Override
	public void setAsciiStream(int parameterIndex, InputStream x) throws SQLException {
		oPstmt.setAsciiStream(parameterIndex, x);
	}

	@Override
	public void setBinaryStream(int parameterIndex, InputStream x) throws SQLException {
		oPstmt.setBinaryStream(parameterIndex, x);
	}

	@Override
	public void setCharacterStream(int parameterIndex, Reader reader) throws SQLException {
		oPstmt.setCharacterStream(parameterIndex, reader);
	}

	@Override
	public void setNCharacterStream(int parameterIndex, Reader value) throws SQLException {
		oPstmt.setNCharacterStream(parameterIndex, value);
	}

	@Override
	public void setClob(int parameterIndex, Reader reader) throws SQLException {
		oPstmt.setClob(parameterIndex, reader);
	}

	@Override
	public void setBlob(int parameterIndex, InputStream inputStream) throws SQLException {
		oPstmt.setBlob(parameterIndex, inputStream);		
	}

	@Override
	public void setNClob(int parameterIndex, Reader reader) throws SQLException {
		oPstmt.setNClob(parameterIndex, reader);
	}


}
