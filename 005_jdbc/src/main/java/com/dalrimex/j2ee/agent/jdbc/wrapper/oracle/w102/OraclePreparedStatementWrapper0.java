/*
 * Wraps an Oracle prepared statement so that each SQL execution is reported to a tracing gateway,
 * together with the bind values that were set. Each typed setter first forwards to the wrapped
 * statement and then stores a typed text form of the value in a table keyed by parameter index.
 * The execute, executeQuery and executeUpdate variants that are traced build a description string
 * from the connection URL, user name, recorded binds and SQL text. They call TraceGW.traceBegin
 * just before the wrapped call and TraceGW.traceEnd in a finally block with the result or
 * exception. When application-info tracing is on, the constructor gets an application info string
 * from the gateway and sets it on the original connection, and its id and length then appear in
 * each traced description.
 */
package com.dalrimex.j2ee.agent.jdbc.wrapper.oracle.w102;

import com.dalrimex.j2ee.agent.Constants;
import com.dalrimex.j2ee.agent.config.Config;
import com.dalrimex.j2ee.agent.entity.SqlBindValue;
import com.dalrimex.j2ee.agent.gw.TraceGW;
import com.dalrimex.j2ee.agent.jdbc.wrapper.ConnectionWrapper;
import com.dalrimex.j2ee.agent.util.DBUtil;
import com.dalrimex.j2ee.agent.util.SqlUtil;

import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.net.URL;
import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.Date;
import java.sql.NClob;
import java.sql.ParameterMetaData;
import java.sql.PreparedStatement;
import java.sql.Ref;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Hashtable;

import oracle.jdbc.driver.OraclePreparedStatement;

/**
 * Overridden JDBC calls go to the wrapped oPstmt rather than to inherited state, except isClosed
 * and getConnection, which answer from this object's own fields.
 */
public class OraclePreparedStatementWrapper0 extends OraclePreparedStatement  {
	
	/**
	 * The real driver statement that receives every delegated call. Only the three-argument
	 * constructor sets it; the no-argument constructor leaves it null.
	 */
	private OraclePreparedStatement oPstmt = null;
	
	/**
	 * Supplies url, userName and isOracleDriver for the trace strings, and orgConn for
	 * getConnection and the client-info call.
	 */
	protected ConnectionWrapper wrapConn = null;
	
	
	/**
	 * Set only by close, and read back by isClosed instead of asking the driver.
	 */
	protected boolean isClosed = false;
	
	/**
	 * After setSqlInfo, this holds the gateway string with "-" and its original length appended,
	 * so "abc" becomes "abc-3". While it is null, traces use the plain URL prefix.
	 */
	protected String appInfo = null; 	// 실제 DB Server에 전송되는 application info
	/**
	 * Starts as the SQL the statement was prepared with. The String-taking execute methods
	 * overwrite it, so a later parameterless execute traces the last SQL passed in rather than the
	 * prepared text.
	 */
	protected String sqlText = null;
	
	/**
	 * Positive id made by setSqlInfo; it stays -1 when application-info tracing is off or the
	 * driver is not Oracle.
	 */
	protected int stmtHashCode = -1;
	/**
	 * Length of the gateway string before the "-length" suffix is added, or -1 when there is none.
	 */
	protected int appInfoLen = -1;
	
	/**
	 * Category passed to every traceBegin and traceEnd call. In setNull a parameter of the same
	 * name hides this field.
	 */
	protected int sqlType = Constants.TYPE_JPSQL;
	
	/**
	 * Bind values keyed by Integer index, or by String name through the other overload. Setting
	 * the same index again replaces the earlier entry. Entries stay across executions until
	 * clearParameters replaces the table.
	 */
	protected Hashtable htSqlBinds = new Hashtable();
	
	
	/**
	 * Leaves oPstmt and wrapConn null and does not run setSqlInfo.
	 */
	public OraclePreparedStatementWrapper0() {
	}
	
	/**
	 * The cast throws ClassCastException if pstmt is not an OraclePreparedStatement. setSqlInfo
	 * runs last because it reads wrapConn and oPstmt.
	 */
	public OraclePreparedStatementWrapper0(ConnectionWrapper wrapConn, PreparedStatement pstmt, String sqlText) {
		this.wrapConn = wrapConn;
		this.oPstmt = (OraclePreparedStatement) pstmt;
		this.sqlText = sqlText;
		setSqlInfo();
	}
	
	
	/**
	 * Returns the live table, not a copy. After clearSqlBindValue, a caller still holding the old
	 * reference keeps seeing the old values.
	 */
	public Hashtable getSqlBindValues() {
		return this.htSqlBinds;
	}
	
	/**
	 * Any Throwable from the put is swallowed, so recording a bind can never make the
	 * application's setter fail.
	 */
	public void addSqlBindValue(Integer idx, SqlBindValue sbv) {
		try {
			this.htSqlBinds.put(idx, sbv);
		}catch(Throwable unused) {}
	}
	
	/**
	 * Named entries share the table with indexed ones, so SqlUtil sees both kinds of key together.
	 */
	public void addSqlBindValue(String name, SqlBindValue sbv) {
		try {
			this.htSqlBinds.put(name, sbv);
		}catch(Throwable unused) {}
	}
	
	
	/**
	 * Installs a fresh table instead of emptying the current one, so references already handed out
	 * are left untouched.
	 */
	protected void clearSqlBindValue() {
		this.htSqlBinds = new Hashtable();
	}
	
	//app info setting
	private void setSqlInfo() {	
		// For a non-Oracle connection, appInfo stays null and every trace uses the URL-only
		// prefix.
		if(!wrapConn.isOracleDriver) return;
		
		// Any Exception raised during setup is swallowed and may leave the fields half set. For
		// example, if getApplicationInfo throws, stmtHashCode keeps its computed value while
		// appInfo stays null.
		try {
			if(Config.traceJdbcApplicationInfo) {
				// Hashes the text of the statement's hash code followed by the current
				// milliseconds. Hash code 7 at millis 15 gives the string "715", which is then
				// hashed again, so the same statement object prepared at different times gets
				// different ids.
				stmtHashCode = (new StringBuilder(String.valueOf(oPstmt.hashCode())).append(System.currentTimeMillis())).toString().hashCode();			
				// Makes the id positive. Integer.MIN_VALUE stays negative, because negating it
				// overflows back to itself.
				if(stmtHashCode<0) stmtHashCode *= -1;
				
				appInfo = TraceGW.getApplicationInfo(stmtHashCode);
				if(appInfo!=null) {
					appInfoLen = appInfo.length();
					// Appends the length measured before the suffix, so a 3-character string "abc"
					// is stored as "abc-3".
					appInfo = (new StringBuilder(String.valueOf(appInfo))).append("-").append(appInfoLen).toString();
				}			
			}
			
			if(appInfo!=null && wrapConn!=null) {
				// Hands the suffixed string to DBUtil for the original, unwrapped connection.
				DBUtil.setApplicationClientInfo(wrapConn.orgConn, appInfo);
			}
		}catch(Exception ex) {}
	}
	
	
		
	@Override
	public ResultSet executeQuery() throws SQLException 
	{
		int		quavilixCallDepth	= -1;
		// Built as "url!id-len^^user" plus the bind string, then "||" and the SQL. With app info
		// this might read "jdbc:x!42-3^^app<binds>||select 1"; without it,
		// "jdbc:x^^app<binds>||select 1".
		StringBuffer sbSqlInfo = new StringBuffer();
		
		String bindStr = null;
		ResultSet 	rs 					= null;
		SQLException 	sqle			= null;
		
		try {
			if(appInfo!=null) {
				sbSqlInfo.append((new StringBuilder(String.valueOf(wrapConn.url)).append("!").append(stmtHashCode).append("-").append(appInfoLen)).toString()).append("^^");
			}else {
				sbSqlInfo.append(wrapConn.url).append("^^");
			}
			sbSqlInfo.append(wrapConn.userName);		
			
			// The bind section is skipped when SqlUtil returns null, leaving "user||sql".
			bindStr = SqlUtil.getSqlBindString(htSqlBinds);
			if(bindStr!=null)sbSqlInfo.append(bindStr);
			sbSqlInfo.append("||");		
			sbSqlInfo.append(sqlText);
			
			// The depth returned here is handed back to traceEnd. If building the string throws
			// first, for instance on a null wrapConn, the finally block still calls traceEnd with
			// depth -1 and a null result.
			quavilixCallDepth = TraceGW.traceBegin( this, sqlType, null, null, sbSqlInfo.toString(), "()", 0);			
			rs =oPstmt.executeQuery();
			
			return rs;
		}catch(SQLException e) {
			sqle = e;
			// Records the SQLException for traceEnd and rethrows it unchanged. Runtime exceptions
			// skip this branch, so traceEnd then receives a null exception.
			throw e;
		}
		finally 
		{
			// Runs on success and on failure; on failure rs is still null.
			TraceGW.traceEnd( this, sqlType, null, null, null, quavilixCallDepth, rs, sqle);
		}
		
	}

	@Override
	public int executeUpdate() throws SQLException 
	{
		int		quavilixCallDepth	= -1;
		// Stays 0 if the update throws, which is the row count traceEnd then receives.
		int 	updateRows 			= 0;
		StringBuffer sbSqlInfo = new StringBuffer();
		
		String bindStr = null;
		SQLException 	sqle			= null;
		
		try {
			if(appInfo!=null)
			{
				sbSqlInfo.append((new StringBuilder(String.valueOf(wrapConn.url)).append("!").append(stmtHashCode).append("-").append(appInfoLen)).toString()).append("^^");
			}else {
				sbSqlInfo.append(wrapConn.url).append("^^");
			}
			sbSqlInfo.append(wrapConn.userName);
			
			bindStr = SqlUtil.getSqlBindString(htSqlBinds);
			if(bindStr!=null)sbSqlInfo.append(bindStr);
			sbSqlInfo.append("||");
			sbSqlInfo.append(sqlText);
			
			quavilixCallDepth = TraceGW.traceBegin( this, sqlType, null, null, sbSqlInfo.toString(), "()", 0);
	
			updateRows = oPstmt.executeUpdate();
							
			return updateRows;
		}
		catch(SQLException e)
		{
			sqle = e;
			throw e;
		}		
		finally
		{
			// Unlike executeQuery and execute, this passes the method name "executeUpdate" and
			// reports the affected row count as the result.
			TraceGW.traceEnd( this, sqlType, null, "executeUpdate", null, quavilixCallDepth, updateRows, sqle);
		}		
	}
	
	
	
	@Override
	public void setNull(int idx, int sqlType) throws SQLException 
	{
		// The driver is called first, so if it rejects the value nothing is recorded and the table
		// only holds values the driver accepted. The other setters follow the same order.
		oPstmt.setNull(idx, sqlType);	
		addSqlBindValue(new Integer(idx), new SqlBindValue("null", "null"));
	}

	@Override
	public void setBoolean(int idx, boolean x) throws SQLException 
	{
		oPstmt.setBoolean(idx, x);
		// Primitive values are stored as their String.valueOf text, so true becomes "true" and 5
		// becomes "5".
		addSqlBindValue(new Integer(idx), new SqlBindValue("boolean", String.valueOf(x)));
	}

	@Override
	public void setByte(int idx, byte x) throws SQLException
	{
		oPstmt.setByte(idx, x);
		addSqlBindValue(new Integer(idx), new SqlBindValue("byte", String.valueOf(x)));
	}

	@Override
	public void setShort(int idx, short x) throws SQLException 
	{
		oPstmt.setShort(idx, x);
		addSqlBindValue(new Integer(idx), new SqlBindValue("short", String.valueOf(x)));
	}

	@Override
	public void setInt(int idx, int x) throws SQLException 
	{
		oPstmt.setInt(idx, x);
		addSqlBindValue(new Integer(idx), new SqlBindValue("int", String.valueOf(x)));
	}

	@Override
	public void setLong(int idx, long x) throws SQLException 
	{
		oPstmt.setLong(idx, x);
		addSqlBindValue(new Integer(idx), new SqlBindValue("long", String.valueOf(x)));
	}

	@Override
	public void setFloat(int idx, float x) throws SQLException 
	{
		oPstmt.setFloat(idx, x);
		addSqlBindValue(new Integer(idx), new SqlBindValue("float", String.valueOf(x)));
	}

	@Override
	public void setDouble(int idx, double x) throws SQLException 
	{
		oPstmt.setDouble(idx, x);
		addSqlBindValue(new Integer(idx), new SqlBindValue("double", String.valueOf(x)));
	}

	@Override
	public void setBigDecimal(int idx, BigDecimal x) throws SQLException 
	{
		oPstmt.setBigDecimal(idx,x);
		// String.valueOf turns a null BigDecimal into the text "null".
		addSqlBindValue(new Integer(idx), new SqlBindValue("BigDecimal", String.valueOf(x)));
	}

	@Override
	public void setString(int idx, String x) throws SQLException 
	{
		oPstmt.setString(idx, x);
		// Stores the string as given, so a null string becomes a null value inside SqlBindValue,
		// not the text "null" that setBytes and setDate write.
		addSqlBindValue(new Integer(idx), new SqlBindValue("String", x));
	}

	@Override
	public void setBytes(int idx, byte[] x) throws SQLException 
	{
		oPstmt.setBytes(idx, x);
		if(x==null)
			addSqlBindValue(new Integer(idx), new SqlBindValue("byte[]", "null"));
		else
			addSqlBindValue(new Integer(idx), new SqlBindValue("byte[]", new String(x)));
	}

	@Override
	public void setDate(int idx, Date x) throws SQLException 
	{
		oPstmt.setDate(idx,x);	
		if(x==null)
			addSqlBindValue(new Integer(idx), new SqlBindValue("Date", "null"));
		else
			addSqlBindValue(new Integer(idx), new SqlBindValue("Date", x.toString()));
	}

	@Override
	public void setTime(int idx, Time x) throws SQLException 
	{
		oPstmt.setTime(idx,x);
		if(x==null)
			addSqlBindValue(new Integer(idx), new SqlBindValue("Time", "null"));
		else
			addSqlBindValue(new Integer(idx), new SqlBindValue("Time", x.toString()));

	}

	@Override
	public void setTimestamp(int idx, Timestamp x) throws SQLException 
	{
		oPstmt.setTimestamp(idx,x);
		if(x==null)
			addSqlBindValue(new Integer(idx), new SqlBindValue("Timestamp", "null"));
		else
			addSqlBindValue(new Integer(idx), new SqlBindValue("Timestamp", x.toString()));
	}

	@Override
	public void setAsciiStream(int idx, InputStream x, int length) throws SQLException 
	{
		oPstmt.setAsciiStream(idx, x, length);
		// Only the length is recorded, so the stream is not read and stays whole for the driver.
		// All three int-length stream setters use the type label "InputStream".
		addSqlBindValue(new Integer(idx), new SqlBindValue("InputStream", String.valueOf(length)));
	}

	@Override
	public void setUnicodeStream(int idx, InputStream x, int length) throws SQLException 
	{
		oPstmt.setUnicodeStream(idx, x, length);
		addSqlBindValue(new Integer(idx), new SqlBindValue("InputStream", String.valueOf(length)));
	}

	@Override
	public void setBinaryStream(int idx, InputStream x, int length) throws SQLException 
	{
		oPstmt.setBinaryStream(idx, x, length);
		addSqlBindValue(new Integer(idx), new SqlBindValue("InputStream", String.valueOf(length)));
	}

	@Override
	public void clearParameters() throws SQLException 
	{
		oPstmt.clearParameters();
		// Clears the driver's parameters first, then drops the recorded binds so the next trace
		// does not show stale values.
		clearSqlBindValue();
	}

	@Override
	public void setObject(int idx, Object x, int targetSqlType, int scale) throws SQLException 
	{
		oPstmt.setObject(idx, x, targetSqlType,scale);
		// The object's content is not recorded; only the "Object" type appears, with an empty
		// value. Ref, Blob, Clob, Array and URL are handled the same way.
		addSqlBindValue(new Integer(idx), new SqlBindValue("Object", ""));
	}

	@Override
	public void setObject(int idx, Object x, int targetSqlType) throws SQLException 
	{
		oPstmt.setObject(idx, x, targetSqlType);
		addSqlBindValue(new Integer(idx), new SqlBindValue("Object", ""));
	}

	@Override
	public void setObject(int idx, Object x) throws SQLException 
	{
		oPstmt.setObject(idx, x);
		addSqlBindValue(new Integer(idx), new SqlBindValue("Object", ""));
	}

	@Override
	public boolean execute() throws SQLException 
	{
		// Stays false when execution fails, and that value goes to traceEnd.
		boolean		result				= false;
		int			quavilixCallDepth	= -1;
		StringBuffer sbSqlInfo = new StringBuffer();
		
		String		bindStr		= null;
		SQLException 	sqle			= null;
		
		try {		
			if(appInfo!=null)
			{
				sbSqlInfo.append((new StringBuilder(String.valueOf(wrapConn.url)).append("!").append(stmtHashCode).append("-").append(appInfoLen)).toString()).append("^^");
			}else {
				sbSqlInfo.append(wrapConn.url).append("^^");
			}
			sbSqlInfo.append(wrapConn.userName);
			
			bindStr = SqlUtil.getSqlBindString(htSqlBinds);
			if(bindStr!=null)sbSqlInfo.append(bindStr);
			sbSqlInfo.append("||");
			sbSqlInfo.append(sqlText);
			
			quavilixCallDepth = TraceGW.traceBegin( this, sqlType, null, null, sbSqlInfo.toString(), "()", 0);
					
			result= oPstmt.execute();
			
			return result;
		}catch(SQLException e) {
			sqle = e; 
			throw e;
		}
		finally {
			TraceGW.traceEnd( this, sqlType, null, null, null, quavilixCallDepth, result, sqle);
		}		
	}

	@Override
	public void addBatch() throws SQLException 
	{
		// Bind values are not copied per batch row, and executeBatch is not traced, so only the
		// last value set for each index remains in the table.
		oPstmt.addBatch();
	}

	@Override
	public void setCharacterStream(int idx, Reader reader, int length) throws SQLException 
	{
		oPstmt.setCharacterStream(idx, reader, length);
		// Records only the length, so the reader is not consumed.
		addSqlBindValue(new Integer(idx), new SqlBindValue("Reader", String.valueOf(length)));
	}

	@Override
	public void setRef(int idx, Ref x) throws SQLException 
	{
		oPstmt.setRef(idx, x);
		addSqlBindValue(new Integer(idx), new SqlBindValue("Ref", ""));
	}

	@Override
	public void setBlob(int idx, Blob x) throws SQLException 
	{
		oPstmt.setBlob(idx,x);
		addSqlBindValue(new Integer(idx), new SqlBindValue("Blob", ""));
	}

	@Override
	public void setClob(int idx, Clob x) throws SQLException 
	{
		oPstmt.setClob(idx, x);
		addSqlBindValue(new Integer(idx), new SqlBindValue("Clob", ""));
	}

	@Override
	public void setArray(int idx, Array x) throws SQLException 
	{
		oPstmt.setArray(idx,x);
		addSqlBindValue(new Integer(idx), new SqlBindValue("Array", ""));
	}

	@Override
	public ResultSetMetaData getMetaData() throws SQLException 
	{
		// Metadata calls pass straight to the driver without tracing.
		return oPstmt.getMetaData();
	}

	@Override
	public void setDate(int idx, Date x, Calendar cal) throws SQLException 
	{
		oPstmt.setDate(idx, x,cal);
		if(x==null)
			addSqlBindValue(new Integer(idx), new SqlBindValue("Date", "null"));
		else
			addSqlBindValue(new Integer(idx), new SqlBindValue("Date", x.toString()));
	}

	@Override
	public void setTime(int idx, Time x, Calendar cal) throws SQLException 
	{
		oPstmt.setTime(idx, x,cal);
		if(x==null)
			addSqlBindValue(new Integer(idx), new SqlBindValue("Time", "null"));
		else
			addSqlBindValue(new Integer(idx), new SqlBindValue("Time", x.toString()));
	}

	@Override
	public void setTimestamp(int idx, Timestamp x, Calendar cal) throws SQLException 
	{
		oPstmt.setTimestamp(idx, x,cal);
		if(x==null)
			addSqlBindValue(new Integer(idx), new SqlBindValue("Timestamp", "null"));
		else
			addSqlBindValue(new Integer(idx), new SqlBindValue("Timestamp", x.toString()));
	}

	@Override
	public void setNull(int idx, int sqlType, String typeName) throws SQLException 
	{
		oPstmt.setNull(idx, sqlType,typeName);
		// Records the same "null" entry as the two-argument setNull; the type name is not kept.
		addSqlBindValue(new Integer(idx), new SqlBindValue("null", "null"));
	}

	@Override
	public void setURL(int idx, URL x) throws SQLException 
	{
		oPstmt.setURL(idx, x);
		addSqlBindValue(new Integer(idx), new SqlBindValue("URL", ""));
	}

	@Override
	public ParameterMetaData getParameterMetaData() throws SQLException 
	{
		return oPstmt.getParameterMetaData();
	}

	@Override
	public Connection getConnection() throws SQLException 
	{
		// Returns the wrapper's orgConn field rather than calling getConnection on the driver
		// statement.
		return wrapConn.orgConn;
	}

	@Override
	public ResultSet executeQuery(String sql) throws SQLException 
	{
		int			quavilixCallDepth	= -1;
		StringBuffer sbSqlInfo = new StringBuffer();
		
		// Replaces sqlText before the trace string is built. These String-taking variants add no
		// bind section, so the format is "url^^user||sql".
		sqlText = sql;
		SQLException 	sqle			= null;
		ResultSet 		rs				= null;
		
		try {		
			if(appInfo!=null)
			{
				sbSqlInfo.append((new StringBuilder(String.valueOf(wrapConn.url)).append("!").append(stmtHashCode).append("-").append(appInfoLen)).toString()).append("^^");
			}else {
				sbSqlInfo.append(wrapConn.url).append("^^");
			}
			sbSqlInfo.append(wrapConn.userName).append("||");
			sbSqlInfo.append(sqlText);
			
			// "(String)" marks the overload in the trace, where the parameterless variants pass
			// "()".
			quavilixCallDepth = TraceGW.traceBegin( this, sqlType, null, null, sbSqlInfo.toString(), "(String)", 0);
			
			rs =  oPstmt.executeQuery(sql);
			
			return rs;
		}catch(SQLException e) {
			sqle = e; 
			throw e;
		}
		finally {
			TraceGW.traceEnd( this, sqlType, null, null, null, quavilixCallDepth, rs, sqle);
		}
	}

	@Override
	public int executeUpdate(String sql) throws SQLException 
	{
		int			quavilixCallDepth	= -1;
		int 			updateRows 		= 0;
		StringBuffer 	sbSqlInfo 		= new StringBuffer();
		
		sqlText = sql;
		SQLException 	sqle			= null;
		
		try {
			
			
			if(appInfo!=null)
			{
				sbSqlInfo.append((new StringBuilder(String.valueOf(wrapConn.url)).append("!").append(stmtHashCode).append("-").append(appInfoLen)).toString()).append("^^");
			}else {
				sbSqlInfo.append(wrapConn.url).append("^^");
			}
			sbSqlInfo.append(wrapConn.userName).append("||");
			sbSqlInfo.append(sqlText);
			
			quavilixCallDepth = TraceGW.traceBegin( this, sqlType, null, null, sbSqlInfo.toString(), "(String)", 0);
			
			// Passes the sql argument rather than sqlText to the driver; both hold the same text
			// at this point.
			updateRows = oPstmt.executeUpdate(sql);		
									
			return updateRows;		
		}catch(SQLException e) {
			sqle = e;
			throw e;
		}
		finally
		{
			TraceGW.traceEnd( this, sqlType, null, "executeUpdate", null, quavilixCallDepth, updateRows, sqle);
		}		
	}

	/**
	 * From here on, most getters and setters wrap the call in a catch that rethrows the same
	 * SQLException, which behaves the same as plain delegation.
	 */
	@Override
	public ResultSet getResultSet() throws SQLException 
	{
		try {return oPstmt.getResultSet(); } catch(SQLException e) { throw e; }
	}

	@Override
	public int getMaxFieldSize() throws SQLException 
	{ try {return oPstmt.getMaxFieldSize(); } catch(SQLException e) { throw e; }
	}

	@Override
	public void setMaxFieldSize(int max) throws SQLException 
	{ try {oPstmt.setMaxFieldSize(max);return;   } catch(SQLException e) { throw e; }
	}

	@Override
	public int getMaxRows() throws SQLException 
	{ try {return oPstmt.getMaxRows(); } catch(SQLException e) { throw e; }
	}

	@Override
	public void setMaxRows(int max) throws SQLException 
	{	
		try {oPstmt.setMaxRows(max); return;  }
		catch(SQLException e) { throw e; }
		
	}

	@Override
	public void setEscapeProcessing(boolean enable) throws SQLException 
	{ 
		try {
		oPstmt.setEscapeProcessing(enable); return;
		}
		catch(SQLException e) { throw e; }
	}

	@Override
	public int getQueryTimeout() throws SQLException 
	{ try {return oPstmt.getQueryTimeout(); } catch(SQLException e) { throw e; }
	}

	@Override
	public void setQueryTimeout(int seconds) throws SQLException 
	{ try {oPstmt.setQueryTimeout(seconds); return;
	}
	catch(SQLException e) { throw e; }
	}

	@Override
	public void cancel() throws SQLException 
	{ try {oPstmt.cancel(); return; } catch(SQLException e) { throw e; }
	}

	@Override
	public SQLWarning getWarnings() throws SQLException 
	{ try {return oPstmt.getWarnings(); } catch(SQLException e) { throw e; }
	}

	@Override
	public void clearWarnings() throws SQLException 
	{ try {oPstmt.clearWarnings(); return; } catch(SQLException e) { throw e; }
	}

	@Override
	public void setCursorName(String name) throws SQLException 
	{ try {oPstmt.setCursorName(name); return; } catch(SQLException e) { throw e; }
	}

	@Override
	public boolean execute(String sql) throws SQLException 
	{	
		boolean	result				= false;
		
		int			quavilixCallDepth	= -1;
		StringBuffer sbSqlInfo = new StringBuffer();		
				
		// Like the other String-taking variants, this changes the SQL that later parameterless
		// executions report.
		sqlText = sql;
		SQLException 	sqle			= null;
		
		try {			
			
			if(appInfo!=null)
			{
				sbSqlInfo.append((new StringBuilder(String.valueOf(wrapConn.url)).append("!").append(stmtHashCode).append("-").append(appInfoLen)).toString()).append("^^");
			}else {
				sbSqlInfo.append(wrapConn.url).append("^^");
			}			
			sbSqlInfo.append(wrapConn.userName).append("||");
			sbSqlInfo.append(sqlText);
			
			quavilixCallDepth = TraceGW.traceBegin( this, sqlType, null, null, sbSqlInfo.toString(), "(String)", 0);
			
			result = oPstmt.execute(sql);
			
		}catch(SQLException e) {
			sqle = e;
			throw e;
		}
		finally {
			TraceGW.traceEnd( this, sqlType, null, null, null, quavilixCallDepth, result, sqle);
		}
		
		// The return comes after the finally block, so traceEnd has already run by the time the
		// caller gets the result.
		return result;		
	}

	@Override
	public int getUpdateCount() throws SQLException 
	{	try {return oPstmt.getUpdateCount(); } catch(SQLException e) { throw e; }
	}

	@Override
	public boolean getMoreResults() throws SQLException 
	{ try {return oPstmt.getMoreResults(); } catch(SQLException e) { throw e; }
	}

	@Override
	public void setFetchDirection(int direction) throws SQLException 
	{ try {oPstmt.setFetchDirection(direction); return;}catch(SQLException e) { throw e; }
	}

	@Override
	public int getFetchDirection() throws SQLException 
	{ try {return oPstmt.getFetchDirection(); } catch(SQLException e) { throw e; }
	}

	@Override
	public void setFetchSize(int rows) throws SQLException 
	{ try {oPstmt.setFetchSize(rows); return; } catch(SQLException e) { throw e; }
	}

	@Override
	public int getFetchSize() throws SQLException 
	{ try {return oPstmt.getFetchSize(); } catch(SQLException e) { throw e; }
	}

	@Override
	public int getResultSetConcurrency() throws SQLException 
	{ try {return oPstmt.getResultSetConcurrency(); } catch(SQLException e) { throw e; }
	}

	@Override
	public int getResultSetType() throws SQLException 
	{ try {return oPstmt.getResultSetType(); } catch(SQLException e) { throw e; }
	}

	@Override
	public void addBatch(String sql) throws SQLException 
	{ try {oPstmt.addBatch(sql);;return; } catch(SQLException e) { throw e; }
	}

	@Override
	public void clearBatch() throws SQLException 
	{ try {oPstmt.clearBatch(); return;} catch(SQLException e) { throw e; }
	}

	/**
	 * Batch execution passes straight through without traceBegin or traceEnd.
	 */
	@Override
	public int[] executeBatch() throws SQLException 
	{ try {return oPstmt.executeBatch(); } catch(SQLException e) { throw e; }
	}

	
	@Override
	public String toString()
	{
		// Shows the driver statement's own text, so logs print the underlying object instead of
		// the wrapper.
		return oPstmt.toString();
	}
	@Override
	public boolean getMoreResults(int current) throws SQLException 
	{ try {return oPstmt.getMoreResults(current); } catch(SQLException e) { throw e; }
	}

	@Override
	public ResultSet getGeneratedKeys() throws SQLException 
	{ try {return oPstmt.getGeneratedKeys(); } catch(SQLException e) { throw e; }
	}

	@Override
	public int executeUpdate(String sql, int autoGeneratedKeys) throws SQLException 
	{ try {return oPstmt.executeUpdate(sql, autoGeneratedKeys); } catch(SQLException e) { throw e; }
	}

	@Override
	public int executeUpdate(String sql, int[] columnIndexes) throws SQLException 
	{ try {return oPstmt.executeUpdate(sql, columnIndexes); } catch(SQLException e) { throw e; }
	}

	@Override
	public int executeUpdate(String sql, String[] columnNames) throws SQLException 
	{
		try {return oPstmt.executeUpdate(sql, columnNames); } catch(SQLException e) { throw e; }
	}

	@Override
	public boolean execute(String sql, int autoGeneratedKeys) throws SQLException 
	{ try {return oPstmt.execute(sql, autoGeneratedKeys); } catch(SQLException e) { throw e; }
	}

	@Override
	public boolean execute(String sql, int[] columnIndexes) throws SQLException 
	{ try {return oPstmt.execute(sql, columnIndexes); } catch(SQLException e) { throw e; }
	}

	@Override
	public boolean execute(String sql, String[] columnNames) throws SQLException 
	{ try {return oPstmt.execute(sql, columnNames); } catch(SQLException e) { throw e; }
	}

	@Override
	public int getResultSetHoldability() throws SQLException 
	{ try {return oPstmt.getResultSetHoldability(); } catch(SQLException e) { throw e; }
	}

	@Override
	public boolean isClosed() throws SQLException 
	{
		// Reports only the local flag, so a driver statement closed some other way still reads as
		// open here.
		return isClosed;
	}

	@Override
	public void close() throws SQLException 
	{
		// The flag is set only after the driver close returns; if that throws, isClosed keeps
		// returning false.
		oPstmt.close();
		isClosed = true;
	}

	@Override
	public void closeQuery() throws SQLException 
	{
		// closeQuery, doClose, doDescribe, executeForDescribe, executeForRows and fetch are Oracle
		// driver methods, forwarded without tracing.
		try { oPstmt.closeQuery();; return; }catch(SQLException e) { throw e; }
	}

	@Override
	public void doClose() throws SQLException 
	{
		try {oPstmt.doClose(); return; }catch(SQLException e) { throw e; }
	}

	@Override
	public void doDescribe(boolean flag) throws SQLException 
	{
		try {oPstmt.doDescribe(flag); return; }catch(SQLException e) { throw e; }
	}

	@Override
	public void executeForDescribe() throws SQLException 
	{
		try {oPstmt.executeForDescribe(); return; }catch(SQLException e) { throw e; }
	}

	@Override
	public void executeForRows(boolean flag) throws SQLException 
	{
		try {oPstmt.executeForRows(flag); return; }catch(SQLException e) { throw e; }
	}

	@Override
	public void fetch() throws SQLException 
	{
		try {oPstmt.fetch(); return;}catch(SQLException e) { throw e; }
	}

	@Override
	public void setPoolable(boolean poolable) throws SQLException 
	{
		try {oPstmt.setPoolable(poolable); }catch(SQLException e) { throw e; }
		
	}

	@Override
	public boolean isPoolable() throws SQLException 
	{
		try {return oPstmt.isPoolable();}catch(SQLException e) { throw e; }
	}

	@Override
	public <T> T unwrap(Class<T> iface) throws SQLException 
	{ 
		// Unwrapping is answered by the driver statement, so the iface lookup never returns this
		// wrapper itself.
		try {return oPstmt.unwrap(iface); }catch(SQLException e) { throw e; }
	}

	@Override
	public boolean isWrapperFor(Class<?> iface) throws SQLException 
	{
		try {return oPstmt.isWrapperFor(iface);}catch(SQLException e) { throw e; }
	}

	@Override
	public void setRowId(int parameterIndex, RowId x) throws SQLException 
	{
		// The JDBC 4 setters from here on only forward. Values set through them, such as an
		// NString, never reach htSqlBinds and are missing from the traced bind string.
		try {oPstmt.setRowId(parameterIndex, x);}catch(SQLException e) { throw e; }
		
	}

	@Override
	public void setNString(int parameterIndex, String value) throws SQLException 
	{
		try {oPstmt.setNString(parameterIndex, value);}catch(SQLException e) { throw e; }
	}

	@Override
	public void setNCharacterStream(int parameterIndex, Reader value, long length) throws SQLException 
	{
		try {oPstmt.setNCharacterStream(parameterIndex, value,length);}catch(SQLException e) { throw e; }
		
	}

	@Override
	public void setNClob(int parameterIndex, NClob value) throws SQLException 
	{
		try {oPstmt.setNClob(parameterIndex, value);}catch(SQLException e) { throw e; }
		
	}

	@Override
	public void setClob(int parameterIndex, Reader reader, long length) throws SQLException 
	{ 
		try {oPstmt.setClob(parameterIndex, reader, length);}catch(SQLException e) { throw e; }
		
	}

	@Override
	public void setBlob(int parameterIndex, InputStream inputStream, long length) throws SQLException 
	{ 
		try {oPstmt.setBlob(parameterIndex, inputStream, length);}catch(SQLException e) { throw e; }
		
	}

	@Override
	public void setNClob(int parameterIndex, Reader reader, long length) throws SQLException 
	{
		try {oPstmt.setNClob(parameterIndex, reader, length);}catch(SQLException e) { throw e; }
		
	}

	@Override
	public void setSQLXML(int parameterIndex, SQLXML xmlObject) throws SQLException 
	{
		try {oPstmt.setSQLXML(parameterIndex, xmlObject);}catch(SQLException e) { throw e; }
		
	}

	@Override
	public void setAsciiStream(int parameterIndex, InputStream x, long length) throws SQLException 
	{	
		// Unlike the int-length form, this long-length stream setter records nothing.
		try {oPstmt.setAsciiStream(parameterIndex, x, length);}catch(SQLException e) { throw e; }
		
	}

	@Override
	public void setBinaryStream(int parameterIndex, InputStream x, long length) throws SQLException 
	{ 
		try {oPstmt.setBinaryStream(parameterIndex, x, length);}catch(SQLException e) { throw e; }
		
		
	}

	@Override
	public void setCharacterStream(int parameterIndex, Reader reader, long length) throws SQLException 
	{ 
		try {oPstmt.setCharacterStream(parameterIndex, reader, length);}catch(SQLException e) { throw e; }
		
	}

	@Override
	public void setAsciiStream(int parameterIndex, InputStream x) throws SQLException 
	{
		try {oPstmt.setAsciiStream(parameterIndex, x);}catch(SQLException e) { throw e; }
		
	}

	@Override
	public void setBinaryStream(int parameterIndex, InputStream x) throws SQLException 
	{
		try {oPstmt.setBinaryStream(parameterIndex, x);}catch(SQLException e) { throw e; }
		
	}

	@Override
	public void setCharacterStream(int parameterIndex, Reader reader) throws SQLException 
	{ 
		try {oPstmt.setCharacterStream(parameterIndex, reader);}catch(SQLException e) { throw e; }
		
	}

	@Override
	public void setNCharacterStream(int parameterIndex, Reader value) throws SQLException 
	{ 
		try {oPstmt.setNCharacterStream(parameterIndex, value);}catch(SQLException e) { throw e; }
		
	}

	@Override
	public void setClob(int parameterIndex, Reader reader) throws SQLException 
	{
		try {oPstmt.setClob(parameterIndex, reader);}catch(SQLException e) { throw e; }
		
	}

	@Override
	public void setBlob(int parameterIndex, InputStream inputStream) throws SQLException 
	{
		try {oPstmt.setBlob(parameterIndex, inputStream);}catch(SQLException e) { throw e; }
		
	}

	@Override
	public void setNClob(int parameterIndex, Reader reader) throws SQLException 
	{
		try {oPstmt.setNClob(parameterIndex, reader);}catch(SQLException e) { throw e; }
		
	}

	@Override
	public void closeOnCompletion() throws SQLException 
	{
		// If the driver later closes the statement on its own, this wrapper's isClosed flag is not
		// updated.
		oPstmt.closeOnCompletion();
	}

	@Override
	public boolean isCloseOnCompletion() throws SQLException 
	{
		return oPstmt.isCloseOnCompletion();
	}
	
}
