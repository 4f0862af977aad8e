/*
 * Wraps an Oracle callable statement so that each execution is reported to TraceGW together with
 * the connection URL, the user name, the recorded bind values and the SQL text. The constructor
 * stores the delegate and the SQL. It then tags the underlying connection with application info
 * through DBUtil when Config.traceJdbcApplicationInfo is on. Recording setters first forward to
 * the delegate and then store a type label and a printable value in a Hashtable keyed by parameter
 * index or name. The parameterless and single-string execute, executeQuery and executeUpdate
 * methods place the delegate call between TraceGW.traceBegin and traceEnd, and the parameterless
 * ones also turn the table into text with SqlUtil. The other members forward to the delegate
 * unchanged, and clearParameters is the only shown call that empties the recorded binds.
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
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.NClob;
import java.sql.ParameterMetaData;
import java.sql.Ref;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.util.Calendar;
import java.util.Hashtable;
import java.util.Map;

import oracle.jdbc.driver.OracleCallableStatement;

/**
 * Extends the driver's OracleCallableStatement so it can be passed where that type is expected,
 * but the methods overridden here act on oCstmt instead of on inherited state.
 */
public class OracleCallableStatementWrapper0 extends OracleCallableStatement {
	/**
	 * Supplies url, userName, isOracleDriver and orgConn. setSqlInfo and every traced execute path
	 * read it without a null check, so it must be set before those run.
	 */
	protected ConnectionWrapper wrapConn = null; 
	/**
	 * Target of the forwarding calls. It is null only when the no-argument constructor was used.
	 */
	private   oracle.jdbc.driver.OracleCallableStatement oCstmt = null;
	/**
	 * Only close() sets this, and only after the delegate's close returned without throwing.
	 * closeQuery, doClose and closeOnCompletion leave it unchanged.
	 */
	protected boolean 	isClosed 	= false;
	
	/**
	 * Holds the application info with its own length appended. It is null when tracing of
	 * application info is off, when the driver is not Oracle, or when TraceGW returned null. A
	 * non-null value switches the trace header to the url!hash-length form.
	 */
	protected String	appInfo		= null;
	protected String	sqlText		= null;
	/**
	 * Id built in setSqlInfo from the delegate's hash code and the current time, then used both in
	 * the TraceGW lookup and in the trace header. It stays -1 when setSqlInfo did not get as far
	 * as computing it.
	 */
	protected int		stmtHashCode= -1;
	/**
	 * Length of appInfo measured before the dash and length suffix were added. It stays -1 when no
	 * application info was obtained.
	 */
	protected int		appInfoLen	= -1;
	/**
	 * Statement type code passed unchanged to every traceBegin and traceEnd call in this class.
	 */
	protected int		sqlType		= Constants.TYPE_JCSQL;
	
	/**
	 * Recorded binds, keyed by Integer for positional setters and by String for named ones, so
	 * index 1 and the name "1" are separate entries. A later set on the same key replaces the
	 * earlier SqlBindValue.
	 */
	protected Hashtable htSqlBinds	= new Hashtable();
	
	/**
	 * Leaves oCstmt and wrapConn null, so the forwarding methods need an instance built with the
	 * three-argument constructor.
	 */
	public OracleCallableStatementWrapper0() {
		// dummy
	}
	/**
	 * Stores the delegate and SQL before setSqlInfo runs, because setSqlInfo hashes oCstmt. The
	 * cast throws ClassCastException unless s is an OracleCallableStatement, and w must be
	 * non-null because setSqlInfo reads it outside its try block.
	 */
	public OracleCallableStatementWrapper0(ConnectionWrapper w, CallableStatement s, String sql) {
		wrapConn 	= w;
		oCstmt   	= (OracleCallableStatement)s;
		sqlText		= sql;
		
		setSqlInfo();
	}
	
	/**
	 * Returns the live table, not a copy. clearParameters replaces the table, so a reference taken
	 * before that keeps the old entries.
	 */
	public Hashtable getSqlBindValues() {
		return htSqlBinds; 
	}
	
	/**
	 * The put swallows every Throwable. If Hashtable rejects a null key or value, the bind is
	 * simply not recorded, while the JDBC call that already reached the driver still succeeds.
	 */
	public void addSqlBindValue(Integer idx, SqlBindValue sbv) {
		try {
			htSqlBinds.put(idx, sbv);
		}
		catch (Throwable t) {
		}
	}
	
	/**
	 * A null parameterName is dropped the same way as a failed put in the index overload, so the
	 * named bind just disappears from the trace.
	 */
	public void addSqlBindValue(String name, SqlBindValue sbv) {
		try {
			htSqlBinds.put(name, sbv);
		}
		catch (Throwable t) {
		}
	}
	
	/**
	 * Replaces the table instead of clearing it in place, which is why earlier references from
	 * getSqlBindValues are left untouched.
	 */
	protected void clearSqlBindValue() {
		htSqlBinds = new Hashtable();
	}
	
	// Tags the underlying connection with application info so traced statements can be matched to DB sessions
	private void setSqlInfo() {
		// On a non-Oracle driver, all tagging is skipped, so appInfo stays null and stmtHashCode
		// stays -1.
		if (!wrapConn.isOracleDriver) 
			return;		
		
		// Any Exception thrown during tagging is swallowed, so construction still succeeds with
		// whatever fields were set before the failure. For example, stmtHashCode may already be
		// set while appInfo stays null.
		try {
			if (Config.traceJdbcApplicationInfo) {
				// Concatenates the delegate's hash code and the current time in milliseconds as
				// decimal text, then hashes that string. For example, a delegate hash of 42 at
				// time 1000 gives the hash of "421000".
				stmtHashCode = (new StringBuilder().append(this.oCstmt.hashCode()).append(System.currentTimeMillis())).toString().hashCode();
				// Negates a negative result so the id written into the trace header carries no
				// minus sign.
				if (stmtHashCode < 0) 
					stmtHashCode *= -1;
				appInfo  = TraceGW.getApplicationInfo(stmtHashCode);
				if (appInfo != null) {
					// The appended number is the length measured before the suffix. An appInfo of
					// "abc" becomes "abc-3", and appInfoLen 3 is what the trace header repeats
					// after the hash.
					appInfoLen 	= appInfo.length();
					appInfo		= appInfo + "-" + appInfoLen;
				}
			}
			// Although this test sits outside the flag check, appInfo can only be non-null here if
			// the flag block just set it.
			if (appInfo != null) {
				// Tags orgConn, the connection held by the wrapper, with the suffixed appInfo
				// string.
				if (wrapConn != null)
					DBUtil.setApplicationClientInfo(wrapConn.orgConn, appInfo);
			}
		}
		catch (Exception e) {
		}
	}
	
	/**
	 * Out-parameter registration forwards without recording anything, so traced bind strings list
	 * only the input values set through the recording setters.
	 */
	public void registerOutParameter(int paramIndex, int sqlType) throws SQLException {
		this.oCstmt.registerOutParameter(paramIndex, sqlType);
	}
	
	public void registerOutParameter(int paramIndex, int sqlType, int scale) throws SQLException {
		this.oCstmt.registerOutParameter(paramIndex, sqlType, scale);
	}
	
	public boolean wasNull() throws SQLException {
		return this.oCstmt.wasNull();
	}
	
	/**
	 * Output getters forward directly. They read results after execution and add nothing to the
	 * trace or the bind table.
	 */
	public String getString(int parameterIndex) throws SQLException {
		return this.oCstmt.getString(parameterIndex);
	}
	
	public boolean getBoolean(int parameterIndex) throws SQLException {
		return this.oCstmt.getBoolean(parameterIndex);
	}
	
	public byte getByte(int parameterIndex) throws SQLException {
		return this.oCstmt.getByte(parameterIndex);
	}
	
	public short getShort(int parameterIndex) throws SQLException {
		return this.oCstmt.getShort(parameterIndex);
	}
	
	public int getInt(int parameterIndex) throws SQLException {
		return this.oCstmt.getInt(parameterIndex);
	}
	
	public long getLong(int parameterIndex) throws SQLException {
		return this.oCstmt.getLong(parameterIndex);
	}
	
	public float getFloat(int parameterIndex) throws SQLException {
		return this.oCstmt.getFloat(parameterIndex);
	}
	
	public double getDouble(int parameterIndex) throws SQLException {
		return this.oCstmt.getDouble(parameterIndex);
	}
	
	/**
	 * @deprecated
	 */
	public BigDecimal getBigDecimal(int parameterIndex, int scale) throws SQLException {
		return this.oCstmt.getBigDecimal(parameterIndex, scale);
	}
	
	public byte[] getBytes(int parameterIndex) throws SQLException {
		return this.oCstmt.getBytes(parameterIndex);
	}
	
	public java.sql.Date getDate(int parameterIndex) throws SQLException {
		return this.oCstmt.getDate(parameterIndex);
	}
	
	public java.sql.Time getTime(int parameterIndex) throws SQLException {
		return this.oCstmt.getTime(parameterIndex);
	}
	
	public java.sql.Timestamp getTimestamp(int parameterIndex) throws SQLException {
		return this.oCstmt.getTimestamp(parameterIndex);
	}
	
	public Object getObject(int parameterIndex) throws SQLException {
		return this.oCstmt.getObject(parameterIndex);
	}
	
	public BigDecimal getBigDecimal(int parameterIndex) throws SQLException {
		return this.oCstmt.getBigDecimal(parameterIndex);
	}
	
	public Ref getRef(int i) throws SQLException {
		return this.oCstmt.getRef(i);
	}
	
	public Blob getBlob(int i) throws SQLException {
		return this.oCstmt.getBlob(i);
	}
	
	public Clob getClob(int i) throws SQLException {
		return this.oCstmt.getClob(i);
	}
	
	public Array getArray(int i) throws SQLException {
		return this.oCstmt.getArray(i);
	}
	
	public java.sql.Date getDate(int parameterIndex, Calendar cal) throws SQLException {
		return this.oCstmt.getDate(parameterIndex, cal);
	}
	
	public java.sql.Time getTime(int parameterIndex, Calendar cal) throws SQLException {
		return this.oCstmt.getTime(parameterIndex, cal);
	}
	
	public java.sql.Timestamp getTimestamp(int parameterIndex, Calendar cal) throws SQLException {
		return this.oCstmt.getTimestamp(parameterIndex, cal);
	}
	
	public void registerOutParameter(int paramIndex, int sqlType, String typeName) throws SQLException {
		this.oCstmt.registerOutParameter(paramIndex, sqlType, typeName);
	}
	
	public void registerOutParameter(String parameterName, int sqlType) throws SQLException {
		this.oCstmt.registerOutParameter(parameterName, sqlType);
	}
	
	public void registerOutParameter(String parameterName, int sqlType, int scale) throws SQLException {
		this.oCstmt.registerOutParameter(parameterName, sqlType, scale);
	}
	
	public void registerOutParameter(String parameterName, int sqlType, String typeName) throws SQLException {
		this.oCstmt.registerOutParameter(parameterName, sqlType, typeName);
	}
	
	public URL getURL(int parameterIndex) throws SQLException {
		return this.oCstmt.getURL(parameterIndex);
	}
	
	/**
	 * Named setters call the delegate first, so a SQLException from the driver leaves the table
	 * unchanged. URL values are recorded with an empty value string.
	 */
	public void setURL(String parameterName, URL val) throws SQLException {
		this.oCstmt.setURL(parameterName, val);
		this.addSqlBindValue(parameterName, new SqlBindValue("URL", ""));
	}
	
	public void setNull(String parameterName, int sqlType) throws SQLException {
		this.oCstmt.setNull(parameterName, sqlType);
		// Every setNull overload records the label "null" with the value "null", whatever sqlType
		// was given.
		this.addSqlBindValue(parameterName, new SqlBindValue("null", "null"));
	}
	
	public void setBoolean(String parameterName, boolean x) throws SQLException {
		this.oCstmt.setBoolean(parameterName, x);
		// Primitive values are recorded through String.valueOf, so true becomes "true" and 7
		// becomes "7".
		this.addSqlBindValue(parameterName, new SqlBindValue("boolean", String.valueOf(x)));
	}
	
	public void setByte(String parameterName, byte x) throws SQLException {
		this.oCstmt.setByte(parameterName, x);
		this.addSqlBindValue(parameterName, new SqlBindValue("byte", String.valueOf(x)));
	}
	
	public void setShort(String parameterName, short x) throws SQLException {
		this.oCstmt.setShort(parameterName, x);
		this.addSqlBindValue(parameterName, new SqlBindValue("short", String.valueOf(x)));
	}
	
	public void setInt(String parameterName, int x) throws SQLException {
		this.oCstmt.setInt(parameterName, x);
		this.addSqlBindValue(parameterName, new SqlBindValue("int", String.valueOf(x)));
	}
	
	public void setLong(String parameterName, long x) throws SQLException {
		this.oCstmt.setLong(parameterName, x);
		this.addSqlBindValue(parameterName, new SqlBindValue("long", String.valueOf(x)));
	}
	
	public void setFloat(String parameterName, float x) throws SQLException {
		this.oCstmt.setFloat(parameterName, x);
		this.addSqlBindValue(parameterName, new SqlBindValue("float", String.valueOf(x)));
	}
	
	public void setDouble(String parameterName, double x) throws SQLException {
		this.oCstmt.setDouble(parameterName, x);
		this.addSqlBindValue(parameterName, new SqlBindValue("double", String.valueOf(x)));
	}
	
	public void setBigDecimal(String parameterName, BigDecimal x) throws SQLException {
		this.oCstmt.setBigDecimal(parameterName, x);
		// String.valueOf turns a null BigDecimal into the text "null" instead of throwing.
		this.addSqlBindValue(parameterName, new SqlBindValue("BigDecimal", String.valueOf(x)));
	}
	
	public void setString(String parameterName, String x) throws SQLException {
		this.oCstmt.setString(parameterName, x);
		// The String is stored in the SqlBindValue exactly as given, including a null reference.
		this.addSqlBindValue(parameterName, new SqlBindValue("String", x));
	}
	
	public void setBytes(String parameterName, byte[] x) throws SQLException {
		this.oCstmt.setBytes(parameterName, x);
		// Byte arrays become text through new String with the platform default charset. A null
		// array is recorded as the text "null".
		this.addSqlBindValue(parameterName, new SqlBindValue("byte[]", x == null ? "null" : new String(x)));
	}
	
	public void setDate(String parameterName, java.sql.Date x) throws SQLException {
		this.oCstmt.setDate(parameterName, x);
		// The null branch exists because calling toString on a null Date would throw
		// NullPointerException after the delegate had already accepted the value.
		if (x == null)
			this.addSqlBindValue(parameterName, new SqlBindValue("Date", "null"));
		else
			this.addSqlBindValue(parameterName, new SqlBindValue("Date", x.toString()));
	}
	
	public void setTime(String parameterName, java.sql.Time x) throws SQLException {
		this.oCstmt.setTime(parameterName, x);
		if (x == null)
			this.addSqlBindValue(parameterName, new SqlBindValue("Time", "null"));
		else
			this.addSqlBindValue(parameterName, new SqlBindValue("Time", x.toString()));
	}
	
	public void setTimestamp(String parameterName, java.sql.Timestamp x) throws SQLException {
		this.oCstmt.setTimestamp(parameterName, x);
		if (x == null)
			this.addSqlBindValue(parameterName, new SqlBindValue("Timestamp", "null"));
		else
			this.addSqlBindValue(parameterName, new SqlBindValue("Timestamp", x.toString()));
	}
	
	public void setAsciiStream(String parameterName, java.io.InputStream x, int length) throws SQLException {
		this.oCstmt.setAsciiStream(parameterName, x, length);
		// Named stream setters record String.valueOf of the stream object itself, not its length,
		// so the stream is never read here.
		this.addSqlBindValue(parameterName, new SqlBindValue("InputStream", String.valueOf(x)));
	}
	
	public void setBinaryStream(String parameterName, java.io.InputStream x, int length) throws SQLException {
		this.oCstmt.setBinaryStream(parameterName, x, length);
		this.addSqlBindValue(parameterName, new SqlBindValue("InputStream", String.valueOf(x)));
	}
	
	public void setObject(String parameterName, Object x, int targetSqlType, int scale) throws SQLException {
		this.oCstmt.setObject(parameterName, x, targetSqlType, scale);
		// Objects are recorded with an empty value, so their content never appears in the trace
		// string.
		this.addSqlBindValue(parameterName, new SqlBindValue("Object", ""));
	}
	
	public void setObject(String parameterName, Object x, int targetSqlType) throws SQLException {
		this.oCstmt.setObject(parameterName, x, targetSqlType);
		this.addSqlBindValue(parameterName, new SqlBindValue("Object", ""));
	}
	
	public void setObject(String parameterName, Object x) throws SQLException {
		this.oCstmt.setObject(parameterName, x);
		this.addSqlBindValue(parameterName, new SqlBindValue("Object", ""));
	}
	
	public void setCharacterStream(String parameterName, java.io.Reader reader, int length) throws SQLException {
		this.oCstmt.setCharacterStream(parameterName, reader, length);
		// Character streams record only the declared length; a length of 120 is stored as "120".
		this.addSqlBindValue(parameterName, new SqlBindValue("Reader", String.valueOf(length)));
	}
	
	public void setDate(String parameterName, java.sql.Date x, Calendar cal) throws SQLException {
		this.oCstmt.setDate(parameterName, x, cal);
		if (x == null)
			this.addSqlBindValue(parameterName, new SqlBindValue("Date", "null"));
		else
			this.addSqlBindValue(parameterName, new SqlBindValue("Date", x.toString()));
	}
	
	public void setTime(String parameterName, java.sql.Time x, Calendar cal) throws SQLException {
		this.oCstmt.setTime(parameterName, x, cal);
		if (x == null)
			this.addSqlBindValue(parameterName, new SqlBindValue("Time", "null"));
		else
			this.addSqlBindValue(parameterName, new SqlBindValue("Time", x.toString()));
	}
	
	public void setTimestamp(String parameterName, java.sql.Timestamp x, Calendar cal) throws SQLException {
		this.oCstmt.setTimestamp(parameterName, x, cal);
		if (x == null)
			this.addSqlBindValue(parameterName, new SqlBindValue("Timestamp", "null"));
		else
			this.addSqlBindValue(parameterName, new SqlBindValue("Timestamp", x.toString()));
	}
	
	public void setNull(String parameterName, int sqlType, String typeName) throws SQLException {
		this.oCstmt.setNull(parameterName, sqlType, typeName);
		this.addSqlBindValue(parameterName, new SqlBindValue("null", "null"));
	}
	
	/**
	 * Named getters forward unchanged and never consult the bind table.
	 */
	public String getString(String parameterName) throws SQLException {
		return this.oCstmt.getString(parameterName);
	}
	
	public boolean getBoolean(String parameterName) throws SQLException {
		return this.oCstmt.getBoolean(parameterName);
	}
	
	public byte getByte(String parameterName) throws SQLException {
		return this.oCstmt.getByte(parameterName);
	}
	
	public short getShort(String parameterName) throws SQLException {
		return this.oCstmt.getShort(parameterName);
	}
	
	public int getInt(String parameterName) throws SQLException {
		return this.oCstmt.getInt(parameterName);
	}
	
	public long getLong(String parameterName) throws SQLException {
		return this.oCstmt.getLong(parameterName);
	}
	
	public float getFloat(String parameterName) throws SQLException {
		return this.oCstmt.getFloat(parameterName);
	}
	
	public double getDouble(String parameterName) throws SQLException {
		return this.oCstmt.getDouble(parameterName);
	}
	
	public byte[] getBytes(String parameterName) throws SQLException {
		return this.oCstmt.getBytes(parameterName);
	}
	
	public java.sql.Date getDate(String parameterName) throws SQLException {
		return this.oCstmt.getDate(parameterName);
	}
	
	public java.sql.Time getTime(String parameterName) throws SQLException {
		return this.oCstmt.getTime(parameterName);
	}
	
	public java.sql.Timestamp getTimestamp(String parameterName) throws SQLException {
		return this.oCstmt.getTimestamp(parameterName);
	}
	
	public Object getObject(String parameterName) throws SQLException {
		return this.oCstmt.getObject(parameterName);
	}
	
	public BigDecimal getBigDecimal(String parameterName) throws SQLException {
		return this.oCstmt.getBigDecimal(parameterName);
	}
	
	public Ref getRef(String parameterName) throws SQLException {
		return this.oCstmt.getRef(parameterName);
	}
	
	public Blob getBlob(String parameterName) throws SQLException {
		return this.oCstmt.getBlob(parameterName);
	}
	
	public Clob getClob(String parameterName) throws SQLException {
		return this.oCstmt.getClob(parameterName);
	}
	
	public Array getArray(String parameterName) throws SQLException {
		return this.oCstmt.getArray(parameterName);
	}
	
	public java.sql.Date getDate(String parameterName, Calendar cal) throws SQLException {
		return this.oCstmt.getDate(parameterName, cal);
	}
	
	public java.sql.Time getTime(String parameterName, Calendar cal) throws SQLException {
		return this.oCstmt.getTime(parameterName, cal);
	}
	
	public java.sql.Timestamp getTimestamp(String parameterName, Calendar cal) throws SQLException {
		return this.oCstmt.getTimestamp(parameterName, cal);
	}
	
	public URL getURL(String parameterName) throws SQLException {
		return this.oCstmt.getURL(parameterName);
	}

	@Override
	public ResultSet executeQuery() throws SQLException {
		// Starts at -1 so traceEnd still receives a depth if building the header or traceBegin
		// throws before a real depth comes back.
		int quavilixCallDepth 	= -1;
		// The header is the url, or url!stmtHashCode-appInfoLen when appInfo is set, followed by
		// ^^, the user name, any bind string, || and the SQL. With url U, hash 12345 and length 3,
		// it begins "U!12345-3^^".
		StringBuffer sbSqlInfo 	= new StringBuffer();
		String		bindStr		= null;
		ResultSet	rs			= null;
		SQLException sqle		= null;
		
		try {			
			if (appInfo != null)  {
				sbSqlInfo.append(wrapConn.url + "!" + this.stmtHashCode + "-" + this.appInfoLen).append("^^");
			}
			else {
				sbSqlInfo.append(wrapConn.url).append("^^");
			}
			
			sbSqlInfo.append(wrapConn.userName);
			// The bind string is built from the table at execution time. It therefore reflects the
			// latest value for each key, including values left over from earlier executions unless
			// clearParameters ran in between.
			bindStr = SqlUtil.getSqlBindString(this.htSqlBinds);
			if (bindStr != null)
				sbSqlInfo.append(bindStr);
			
			sbSqlInfo.append("||").append(this.sqlText);
			
			// traceBegin runs before the delegate executes. The depth it returns is handed back to
			// traceEnd in the finally block, pairing the two calls.
			quavilixCallDepth = TraceGW.traceBegin(this, this.sqlType, null, null, sbSqlInfo.toString(), "()", 0);
			
			rs =  this.oCstmt.executeQuery();
			return rs;
		}
		catch (SQLException e) {
			sqle = e;
			throw e;
		}
		finally {
			// Runs on success and failure alike, and rs is null when the delegate threw.
			TraceGW.traceEnd(this, this.sqlType, null, null, null, quavilixCallDepth, rs, sqle);
		}
	}
	
	/**
	 * Builds the same header and trace pairing as executeQuery. traceEnd here also receives the
	 * method name and the update count, which stays 0 if the delegate threw.
	 */
	public int executeUpdate() throws SQLException {
		int quavilixCallDepth 	= -1;
		int updateRows			= 0;
		StringBuffer sbSqlInfo 	= new StringBuffer();
		String		bindStr		= null;
		SQLException sqle		= null;
		
		try {			
			if (appInfo != null)  {
				sbSqlInfo.append(wrapConn.url + "!" + this.stmtHashCode + "-" + this.appInfoLen).append("^^");
			}
			else {
				sbSqlInfo.append(wrapConn.url).append("^^");
			}
			
			sbSqlInfo.append(wrapConn.userName);
			bindStr = SqlUtil.getSqlBindString(this.htSqlBinds);
			if (bindStr != null)
				sbSqlInfo.append(bindStr);
			
			sbSqlInfo.append("||").append(this.sqlText);
			
			quavilixCallDepth = TraceGW.traceBegin(this, this.sqlType, null, null, sbSqlInfo.toString(), "()", 0);
			
			updateRows =  this.oCstmt.executeUpdate();
			return updateRows;
		}
		catch (SQLException e) {
			sqle = e;
			throw e;
		}
		finally {
			TraceGW.traceEnd(this, this.sqlType, null, "executeUpdate", null, quavilixCallDepth, updateRows, sqle);
		}
	}
	

	/**
	 * Positional setters box the index as an Integer key. Calling setInt(1, 5) and then
	 * setString(1, "a") leaves only the String entry under key 1.
	 */
	public void setNull(int idx, int sqlType) throws SQLException {
		this.oCstmt.setNull(idx, sqlType);
		this.addSqlBindValue(new Integer(idx), new SqlBindValue("null", "null"));
	}
	
	public void setBoolean(int idx, boolean x) throws SQLException {
		this.oCstmt.setBoolean(idx, x); 
		this.addSqlBindValue(new Integer(idx), new SqlBindValue("boolean", String.valueOf(x)));
	}
	
	public void setByte(int idx, byte x) throws SQLException {
		this.oCstmt.setByte(idx, x); 
		this.addSqlBindValue(new Integer(idx), new SqlBindValue("byte", String.valueOf(x)));
	}
	
	public void setShort(int idx, short x) throws SQLException {
		this.oCstmt.setShort(idx, x); 
		this.addSqlBindValue(new Integer(idx), new SqlBindValue("short", String.valueOf(x)));
	}
	
	public void setInt(int idx, int x) throws SQLException {
		this.oCstmt.setInt(idx, x); 
		this.addSqlBindValue(new Integer(idx), new SqlBindValue("int", String.valueOf(x)));
	}
	
	public void setLong(int idx, long x) throws SQLException {
		this.oCstmt.setLong(idx, x); 
		this.addSqlBindValue(new Integer(idx), new SqlBindValue("long", String.valueOf(x)));
	}
	
	public void setFloat(int idx, float x) throws SQLException {
		this.oCstmt.setFloat(idx, x); 
		this.addSqlBindValue(new Integer(idx), new SqlBindValue("float", String.valueOf(x)));
	}
	
	public void setDouble(int idx, double x) throws SQLException {
		this.oCstmt.setDouble(idx, x); 
		this.addSqlBindValue(new Integer(idx), new SqlBindValue("double", String.valueOf(x)));
	}
	
	public void setBigDecimal(int idx, BigDecimal x) throws SQLException {
		this.oCstmt.setBigDecimal(idx, x); 
		this.addSqlBindValue(new Integer(idx), new SqlBindValue("BigDecimal", String.valueOf(x)));
	}
	
	public void setString(int idx, String x) throws SQLException {
		this.oCstmt.setString(idx, x); 
		this.addSqlBindValue(new Integer(idx), new SqlBindValue("String", x));
	}
	
	public void setBytes(int idx, byte[] x) throws SQLException {
		this.oCstmt.setBytes(idx, x); 
		this.addSqlBindValue(new Integer(idx), new SqlBindValue("byte[]", x == null ? "null" : new String(x)));
	}
	
	public void setDate(int idx, java.sql.Date x) throws SQLException {
		this.oCstmt.setDate(idx, x); 
		// The null check keeps toString from being called on a null Date, and records the text
		// "null" instead.
		if (x == null)
			this.addSqlBindValue(new Integer(idx), new SqlBindValue("Date", "null"));
		else
			this.addSqlBindValue(new Integer(idx), new SqlBindValue("Date", x.toString()));
	}
	
	public void setTime(int idx, java.sql.Time x) throws SQLException {
		this.oCstmt.setTime(idx, x); 
		if (x == null)
			this.addSqlBindValue(new Integer(idx), new SqlBindValue("Time", "null"));
		else
			this.addSqlBindValue(new Integer(idx), new SqlBindValue("Time", x.toString()));
	}
	
	public void setTimestamp(int idx, java.sql.Timestamp x) throws SQLException {
		this.oCstmt.setTimestamp(idx, x); 
		if (x == null)
			this.addSqlBindValue(new Integer(idx), new SqlBindValue("Timestamp", "null"));
		else
			this.addSqlBindValue(new Integer(idx), new SqlBindValue("Timestamp", x.toString()));
	}
	
	/**
	 * Positional stream setters record the declared length, unlike the named stream setters, which
	 * record the stream object's text.
	 */
	public void setAsciiStream(int idx, java.io.InputStream x, int length) throws SQLException {
		this.oCstmt.setAsciiStream(idx, x, length); 
		this.addSqlBindValue(new Integer(idx), new SqlBindValue("InputStream", String.valueOf(length)));
	}	
	
	public void setUnicodeStream(int idx, java.io.InputStream x, int length) throws SQLException {
		this.oCstmt.setUnicodeStream(idx, x, length); 
		this.addSqlBindValue(new Integer(idx), new SqlBindValue("InputStream", String.valueOf(length)));
	}
	
	public void setBinaryStream(int idx, java.io.InputStream x, int length) throws SQLException {
		this.oCstmt.setBinaryStream(idx, x, length); 
		this.addSqlBindValue(new Integer(idx), new SqlBindValue("InputStream", String.valueOf(length)));
	}
	
	/**
	 * The delegate is cleared first, so if that throws, the recorded binds are kept.
	 */
	public void clearParameters() throws SQLException {
		this.oCstmt.clearParameters(); 
		this.clearSqlBindValue();
	}
	
	public void setObject(int idx, Object x, int targetSqlType, int scale) throws SQLException {
		this.oCstmt.setObject(idx, x, targetSqlType, scale); 
		this.addSqlBindValue(new Integer(idx), new SqlBindValue("Object", ""));
	}	
	
	public void setObject(int idx, Object x, int targetSqlType) throws SQLException {
		this.oCstmt.setObject(idx, x, targetSqlType); 
		this.addSqlBindValue(new Integer(idx), new SqlBindValue("Object", ""));
	}
	
	public void setObject(int idx, Object x) throws SQLException {
		this.oCstmt.setObject(idx, x); 
		this.addSqlBindValue(new Integer(idx), new SqlBindValue("Object", ""));
	}
	
	/**
	 * Follows the same trace pairing as executeQuery but passes the boolean result to traceEnd.
	 * The result stays false if the delegate threw.
	 */
	public boolean execute() throws SQLException {
		boolean result = false;
		
		int quavilixCallDepth 	= -1;
		StringBuffer sbSqlInfo 	= new StringBuffer();
		String		bindStr		= null;
		SQLException sqle		= null;
		
		try {			
			if (appInfo != null)  {
				sbSqlInfo.append(wrapConn.url + "!" + this.stmtHashCode + "-" + this.appInfoLen).append("^^");
			}
			else {
				sbSqlInfo.append(wrapConn.url).append("^^");
			}
			
			sbSqlInfo.append(wrapConn.userName);
			bindStr = SqlUtil.getSqlBindString(this.htSqlBinds);
			if (bindStr != null)
				sbSqlInfo.append(bindStr);
			
			sbSqlInfo.append("||").append(this.sqlText);
			
			quavilixCallDepth = TraceGW.traceBegin(this, this.sqlType, null, null, sbSqlInfo.toString(), "()", 0);
			
			result =  this.oCstmt.execute();
			return result;
		}
		catch (SQLException e) {
			sqle = e;
			throw e;
		}
		finally {
			TraceGW.traceEnd(this, this.sqlType, null, null, null, quavilixCallDepth, result, sqle);
		}
	}	
	
	/**
	 * Leaves the recorded binds in place, and executeBatch makes no trace call, so batched values
	 * appear in no trace string.
	 */
	public void addBatch() throws SQLException {
		this.oCstmt.addBatch(); 
	}
	
	public void setCharacterStream(int idx, java.io.Reader reader, int length) throws SQLException {
		this.oCstmt.setCharacterStream(idx, reader, length); 
		this.addSqlBindValue(new Integer(idx), new SqlBindValue("Reader", String.valueOf(length)));
	}
	
	public void setRef(int idx, Ref x) throws SQLException {
		this.oCstmt.setRef(idx, x); 
		// Ref, Blob, Clob and Array binds are all recorded with an empty value string.
		this.addSqlBindValue(new Integer(idx), new SqlBindValue("Ref", ""));
	}
	
	public void setBlob(int idx, Blob x) throws SQLException {
		this.oCstmt.setBlob(idx, x); 
		this.addSqlBindValue(new Integer(idx), new SqlBindValue("Blob", ""));
	}
	
	public void setClob(int idx, Clob x) throws SQLException {
		this.oCstmt.setClob(idx, x); 
		this.addSqlBindValue(new Integer(idx), new SqlBindValue("Clob", ""));
	}
	
	public void setArray(int idx, Array x) throws SQLException {
		this.oCstmt.setArray(idx, x); 
		this.addSqlBindValue(new Integer(idx), new SqlBindValue("Array", ""));
	}
	
	public ResultSetMetaData getMetaData() throws SQLException {
		return this.oCstmt.getMetaData();
	}
	
	public void setDate(int idx, java.sql.Date x, Calendar cal) throws SQLException {
		this.oCstmt.setDate(idx, x, cal); 
		if (x == null)
			this.addSqlBindValue(new Integer(idx), new SqlBindValue("Date", "null"));
		else
			this.addSqlBindValue(new Integer(idx), new SqlBindValue("Date", x.toString()));
	}
	
	public void setTime(int idx, java.sql.Time x, Calendar cal) throws SQLException {
		this.oCstmt.setTime(idx, x, cal); 
		if (x == null)
			this.addSqlBindValue(new Integer(idx), new SqlBindValue("Time", "null"));
		else
			this.addSqlBindValue(new Integer(idx), new SqlBindValue("Time", x.toString()));
	}
	
	public void setTimestamp(int idx, java.sql.Timestamp x, Calendar cal) throws SQLException {
		this.oCstmt.setTimestamp(idx, x, cal); 
		if (x == null)
			this.addSqlBindValue(new Integer(idx), new SqlBindValue("Timestamp", "null"));
		else
			this.addSqlBindValue(new Integer(idx), new SqlBindValue("Timestamp", x.toString()));
	}
	
	public void setNull(int idx, int sqlType, String typeName) throws SQLException {
		this.oCstmt.setNull(idx, sqlType, typeName); 
		this.addSqlBindValue(new Integer(idx), new SqlBindValue("null", "null"));
	}
	
	public void setURL(int idx, URL x) throws SQLException {
		this.oCstmt.setURL(idx, x); 
		this.addSqlBindValue(new Integer(idx), new SqlBindValue("URL", ""));
	}
	
	public ParameterMetaData getParameterMetaData() throws SQLException {
		return this.oCstmt.getParameterMetaData();
	}
	
	/**
	 * Returns the wrapper's orgConn rather than the ConnectionWrapper itself, which is the same
	 * connection setSqlInfo tagged.
	 */
	public Connection getConnection() throws SQLException {
		return this.wrapConn.orgConn;
	}
	
	/**
	 * Overwrites sqlText before tracing, so later parameterless executions report this text. This
	 * header leaves out bind values, and the signature label is "(String)".
	 */
	public ResultSet executeQuery(String sql) throws SQLException {
		int quavilixCallDepth 	= -1;
		StringBuffer sbSqlInfo 	= new StringBuffer();
		
		this.sqlText			= sql;
		SQLException sqle		= null;
		ResultSet rs			= null;
		try {			
			if (appInfo != null)  {
				sbSqlInfo.append(wrapConn.url + "!" + this.stmtHashCode + "-" + this.appInfoLen).append("^^");
			}
			else {
				sbSqlInfo.append(wrapConn.url).append("^^");
			}
			
			sbSqlInfo.append(wrapConn.userName).append("||").append(this.sqlText);
			
			quavilixCallDepth = TraceGW.traceBegin(this, this.sqlType, null, null, sbSqlInfo.toString(), "(String)", 0);
			
			rs =  this.oCstmt.executeQuery(sql);
			return rs;
		}
		catch (SQLException e) {
			sqle = e;
			throw e;
		}
		finally {
			TraceGW.traceEnd(this, this.sqlType, null, null, null, quavilixCallDepth, rs, sqle);
		}
	}
	
	/**
	 * Mirrors executeQuery(String), replacing sqlText, but passes the method name and the update
	 * count to traceEnd as the parameterless executeUpdate does.
	 */
	public int executeUpdate(String sql) throws SQLException {
		int quavilixCallDepth 	= -1;
		int updateRows			= 0;
		StringBuffer sbSqlInfo 	= new StringBuffer();
		
		this.sqlText			= sql;
		SQLException sqle		= null;
		
		try {			
			if (appInfo != null)  {
				sbSqlInfo.append(wrapConn.url + "!" + this.stmtHashCode + "-" + this.appInfoLen).append("^^");
			}
			else {
				sbSqlInfo.append(wrapConn.url).append("^^");
			}
			
			sbSqlInfo.append(wrapConn.userName).append("||").append(this.sqlText);
			
			quavilixCallDepth = TraceGW.traceBegin(this, this.sqlType, null, null, sbSqlInfo.toString(), "(String)", 0);
			
			updateRows =  this.oCstmt.executeUpdate(sql);
			return updateRows;
		}
		catch (SQLException e) {
			sqle = e;
			throw e;
		}
		finally {
			TraceGW.traceEnd(this, this.sqlType, null, "executeUpdate", null, quavilixCallDepth, updateRows, sqle);
		}
	}	
	
	/**
	 * Catching and rethrowing SQLException leaves the behaviour identical to calling the delegate
	 * directly. The same holds for the other wrappers built this way below.
	 */
	public ResultSet getResultSet() throws SQLException {
		try {
			return this.oCstmt.getResultSet();
		}
		catch (SQLException e) {
			throw e;
		}
	}
	
	public int getMaxFieldSize() throws SQLException {
		try {
			return this.oCstmt.getMaxFieldSize();
		}
		catch (SQLException e) {
			throw e;
		}
	}
	
	public void setMaxFieldSize(int max) throws SQLException {
		try {
			this.oCstmt.setMaxFieldSize(max);
		}
		catch (SQLException e) {
			throw e;
		}
	}
	
	public int getMaxRows() throws SQLException {
		try {
			return this.oCstmt.getMaxRows();
		}
		catch (SQLException e) {
			throw e;
		}
	}
	
	public void setMaxRows(int max) throws SQLException {
		try {
			this.oCstmt.setMaxRows(max);
		}
		catch (SQLException e) {
			throw e;
		}
	}
	
	public void setEscapeProcessing(boolean enable) throws SQLException {
		try {
			this.oCstmt.setEscapeProcessing(enable);
		}
		catch (SQLException e) {
			throw e;
		}
	}
	
	public int getQueryTimeout() throws SQLException {
		try {
			return this.oCstmt.getQueryTimeout();
		}
		catch (SQLException e) {
			throw e;
		}
	}
	
	public void setQueryTimeout(int seconds) throws SQLException {
		try {
			this.oCstmt.setQueryTimeout(seconds);
		}
		catch (SQLException e) {
			throw e;
		}
	}
	
	public void cancel() throws SQLException {
		try {
			this.oCstmt.cancel();
		}
		catch (SQLException e) {
			throw e;
		}
	}
	
	public SQLWarning getWarnings() throws SQLException {
		try {
			return this.oCstmt.getWarnings();
		}
		catch (SQLException e) {
			throw e;
		}
	}
	
	public void clearWarnings() throws SQLException {
		try {
			this.oCstmt.clearWarnings();
		}
		catch (SQLException e) {
			throw e;
		}
	}
	
	public void setCursorName(String name) throws SQLException {
		try {
			this.oCstmt.setCursorName(name);
		}
		catch (SQLException e) {
			throw e;
		}
	}
	
	/**
	 * Like the other string overloads, this replaces sqlText and omits bind values from the
	 * header, then passes the boolean result to traceEnd.
	 */
	public boolean execute(String sql) throws SQLException {
		boolean result = false;
	
		int quavilixCallDepth 	= -1;
		StringBuffer sbSqlInfo 	= new StringBuffer();
		
		this.sqlText			= sql;
		SQLException sqle		= null;
		
		try {			
			if (appInfo != null)  {
				sbSqlInfo.append(wrapConn.url + "!" + this.stmtHashCode + "-" + this.appInfoLen).append("^^");
			}
			else {
				sbSqlInfo.append(wrapConn.url).append("^^");
			}
			
			sbSqlInfo.append(wrapConn.userName).append("||").append(this.sqlText);
			
			quavilixCallDepth = TraceGW.traceBegin(this, this.sqlType, null, null, sbSqlInfo.toString(), "(String)", 0);
			
			result =  this.oCstmt.execute(sql);
			return result;
		}
		catch (SQLException e) {
			sqle = e;
			throw e;
		}
		finally {
			TraceGW.traceEnd(this, this.sqlType, null, null, null, quavilixCallDepth, result, sqle);
		}
	}
	
	public int getUpdateCount() throws SQLException {
		try {
			return this.oCstmt.getUpdateCount();
		}
		catch (SQLException e) {
			throw e;
		}
	}
	
	public boolean getMoreResults() throws SQLException {
		try {
			return this.oCstmt.getMoreResults();
		}
		catch (SQLException e) {
			throw e;
		}
	}
	
	public void setFetchDirection(int direction) throws SQLException {
		try {
			this.oCstmt.setFetchDirection(direction);
		}
		catch (SQLException e) {
			throw e;
		}
	}
	
	public int getFetchDirection() throws SQLException {
		try {
			return this.oCstmt.getFetchDirection();
		}
		catch (SQLException e) {
			throw e;
		}
	}
	
	public void setFetchSize(int rows) throws SQLException {
		try {
			this.oCstmt.setFetchSize(rows);
		}
		catch (SQLException e) {
			throw e;
		}
	}
	
	public int getFetchSize() throws SQLException {
		try {
			return this.oCstmt.getFetchSize();
		}
		catch (SQLException e) {
			throw e;
		}
	}
	
	public int getResultSetConcurrency() throws SQLException {
		try {
			return this.oCstmt.getResultSetConcurrency();
		}
		catch (SQLException e) {
			throw e;
		}
	}
	
	public int getResultSetType() throws SQLException {
		try {
			return this.oCstmt.getResultSetType();
		}
		catch (SQLException e) {
			throw e;
		}
	}
	
	public void addBatch(String sql) throws SQLException {
		try {
			this.oCstmt.addBatch(sql);
		}
		catch (SQLException e) {
			throw e;
		}
	}
	
	public void clearBatch() throws SQLException {
		try {
			this.oCstmt.clearBatch();
		}
		catch (SQLException e) {
			throw e;
		}
	}
	
	/**
	 * Forwards without traceBegin or traceEnd, so batch execution produces no trace record from
	 * this class.
	 */
	public int[] executeBatch() throws SQLException {
		try {
			return this.oCstmt.executeBatch();
		}
		catch (SQLException e) {
			throw e;
		}
	}
	
	/**
	 * Uses the delegate's text, so logging this wrapper prints the driver statement's description.
	 */
	public String toString() {
		return this.oCstmt.toString(); 
	}
	/**
	 * Moving to further results forwards directly and does not alter the recorded binds.
	 */
	public boolean getMoreResults(int current) throws SQLException {
		try {
			return this.oCstmt.getMoreResults(current);
		}
		catch (SQLException e) {
			throw e;
		}
	}
	
	public ResultSet getGeneratedKeys() throws SQLException {
		try {
			return this.oCstmt.getGeneratedKeys();
		}
		catch (SQLException e) {
			throw e;
		}
	}
	
	/**
	 * The generated-key and column overloads of executeUpdate and execute forward without any
	 * trace record and leave sqlText unchanged.
	 */
	public int executeUpdate(String sql, int autoGeneratedKeys) throws SQLException {
		try {
			return this.oCstmt.executeUpdate(sql, autoGeneratedKeys);
		}
		catch (SQLException e) {
			throw e;
		}
	}
	
	public int executeUpdate(String sql, int[] columnIndexes) throws SQLException {
		try {
			return this.oCstmt.executeUpdate(sql, columnIndexes);
		}
		catch (SQLException e) {
			throw e;
		}
	}
	
	public int executeUpdate(String sql, String[] columnNames) throws SQLException {
		try {
			return this.oCstmt.executeUpdate(sql, columnNames);
		}
		catch (SQLException e) {
			throw e;
		}
	}
	
	public boolean execute(String sql, int autoGeneratedKeys) throws SQLException {
		try {
			return this.oCstmt.execute(sql, autoGeneratedKeys);
		}
		catch (SQLException e) {
			throw e;
		}
	}
	
	public boolean execute(String sql, int[] columnIndexes) throws SQLException {
		try {
			return this.oCstmt.execute(sql, columnIndexes);
		}
		catch (SQLException e) {
			throw e;
		}
	}
	
	public boolean execute(String sql, String[] columnNames) throws SQLException {
		try {
			return this.oCstmt.execute(sql, columnNames);
		}
		catch (SQLException e) {
			throw e;
		}
	}
	
	public int getResultSetHoldability() throws SQLException {
		try {
			return this.oCstmt.getResultSetHoldability();
		}
		catch (SQLException e) {
			throw e;
		}
	}
	
	/**
	 * Reports this wrapper's own flag rather than asking the delegate, so a delegate closed by
	 * other means still reads as open here.
	 */
	public boolean isClosed() throws SQLException {
		return this.isClosed; 
	}
	
	/**
	 * The flag is set only after the delegate call returns, so a failed close leaves isClosed
	 * false. The recorded binds are not cleared.
	 */
	public void close() throws SQLException {
		this.oCstmt.close();
		this.isClosed = true;
	}
	
	/**
	 * Forwards an Oracle driver method. Like doClose, it changes neither isClosed nor the recorded
	 * binds.
	 */
	public void closeQuery() throws SQLException {
		try {
			this.oCstmt.closeQuery();
		}
		catch (SQLException e) {
			throw e;
		}
	}
	
	public void doClose() throws SQLException {
		try {
			this.oCstmt.doClose();
		}
		catch (SQLException e) {
			throw e;
		}
	}
	
	public void doDescribe(boolean flag) throws SQLException {
		try {
			this.oCstmt.doDescribe(flag);
		}
		catch (SQLException e) {
			throw e;
		}
	}
	
	/**
	 * These driver-level execution steps forward without a trace record, unlike the public execute
	 * methods.
	 */
	public void executeForDescribe() throws SQLException {
		try {
			this.oCstmt.executeForDescribe();
		}
		catch (SQLException e) {
			throw e;
		}
	}
	
	public void executeForRows(boolean flag) throws SQLException {
		try {
			this.oCstmt.executeForRows(flag);
		}
		catch (SQLException e) {
			throw e;
		}
	}
	
	public void fetch() throws SQLException {
		try {
			this.oCstmt.fetch();
		}
		catch (SQLException e) {
			throw e;
		}
	}
	
	/**
	 * JDBC 4 getters forward directly and play no part in tracing.
	 */
	public RowId getRowId(int parameterIndex) throws SQLException {
			return this.oCstmt.getRowId(parameterIndex);
	}
	
	public RowId getRowId(String parameterName) throws SQLException {
			return this.oCstmt.getRowId(parameterName);
	}
	
	/**
	 * From here on, the JDBC 4 setters forward without recording. Such parameters are absent from
	 * the bind string, or show an older value if the same key was earlier set through a recording
	 * setter.
	 */
	public void setRowId(String parameterName, RowId x) throws SQLException {
			this.oCstmt.setRowId(parameterName, x);
	}
	
	public void setNString(String parameterName, String value) throws SQLException {
			this.oCstmt.setNString(parameterName, value);
	}
	
	public void setNCharacterStream(String parameterName, Reader value, long length) throws SQLException {
			this.oCstmt.setNCharacterStream(parameterName, value, length);
	}
	
	public void setNClob(String parameterName, NClob value) throws SQLException {
			this.oCstmt.setNClob(parameterName, value);
	}
	
	public void setClob(String parameterName, Reader reader, long length)
			throws SQLException {
	
			this.oCstmt.setClob(parameterName, reader, length);
	
	}
	
	public void setBlob(String parameterName, InputStream inputStream, long length)
			throws SQLException {
	
			this.oCstmt.setBlob(parameterName, inputStream, length);
	}
	
	public void setNClob(String parameterName, Reader reader, long length)
			throws SQLException {
	
			this.oCstmt.setNClob(parameterName, reader, length);
	}
	
	public NClob getNClob(int parameterIndex) throws SQLException {
			return this.oCstmt.getNClob(parameterIndex);
	}
	
	public NClob getNClob(String parameterName) throws SQLException {
			return this.oCstmt.getNClob(parameterName);
	}
	
	public void setSQLXML(String parameterName, SQLXML xmlObject)
			throws SQLException {
			this.oCstmt.setSQLXML(parameterName, xmlObject);
	}
	
	public SQLXML getSQLXML(int parameterIndex) throws SQLException {
			return this.oCstmt.getSQLXML(parameterIndex);
	}
	
	public SQLXML getSQLXML(String parameterName) throws SQLException {
			return this.oCstmt.getSQLXML(parameterName);
	}
	
	public String getNString(int parameterIndex) throws SQLException {
			return this.oCstmt.getNString(parameterIndex);
	}
	
	public String getNString(String parameterName) throws SQLException {
			return this.oCstmt.getNString(parameterName);
	}
	
	
	public Reader getNCharacterStream(int parameterIndex) throws SQLException {
			return this.oCstmt.getNCharacterStream(parameterIndex);
	}
	
	public Reader getNCharacterStream(String parameterName) throws SQLException {	
			return this.oCstmt.getNCharacterStream(parameterName);
	}
	
	public Reader getCharacterStream(String parameterName) throws SQLException{
			return this.oCstmt.getCharacterStream(parameterName);
	}
	
	public Reader getCharacterStream(int parameterIndex) throws SQLException{
			return this.oCstmt.getCharacterStream(parameterIndex);
	}
	
	public Object getObject(int parameterIndex, Map<String, Class<?>> map) throws SQLException{
			return this.oCstmt.getObject(parameterIndex, map);
	}
	
	public Object getObject(String parameterName, Map<String, Class<?>> map) throws SQLException{
			return this.oCstmt.getObject(parameterName, map);
	}
	
	public void setBlob (String parameterName, Blob x) throws SQLException{
			this.oCstmt.setBlob(parameterName, x);
	}
	
	public void setClob (String parameterName, Clob x) throws SQLException{
			this.oCstmt.setClob(parameterName, x);
	}
	
	public void setAsciiStream(String parameterName, InputStream x, long length) throws SQLException{
			this.oCstmt.setAsciiStream(parameterName, x, length);	
	}
	
	public void setBinaryStream(String parameterName, InputStream x, long length) 	throws SQLException{
			this.oCstmt.setBinaryStream(parameterName, x, length);	
	}
	
	public void setCharacterStream(String parameterName,Reader reader,long length) 	throws SQLException{
			this.oCstmt.setCharacterStream(parameterName, reader, length);	
	}
	
	public void setAsciiStream(String parameterName, InputStream x) 	throws SQLException{
			this.oCstmt.setAsciiStream(parameterName, x);	
	}
	
	public void setBinaryStream(String parameterName, InputStream x) 	throws SQLException{
			this.oCstmt.setBinaryStream(parameterName, x);	
	}
	
	public void setCharacterStream(String parameterName,Reader reader) 	throws SQLException{
			this.oCstmt.setCharacterStream(parameterName, reader);	
	}
	
	public void setNCharacterStream(String parameterName,Reader value) throws SQLException{
			this.oCstmt.setNCharacterStream(parameterName, value);		
	}
	
	public void setClob(String parameterName, Reader reader)throws SQLException{
			this.oCstmt.setClob(parameterName, reader);
	}
	
	public void setBlob(String parameterName, InputStream inputStream)
			throws SQLException {
			this.oCstmt.setBlob(parameterName, inputStream);
	}
	
	public void setNClob(String parameterName, Reader reader)throws SQLException{
			this.oCstmt.setNClob(parameterName, reader);
	}
	/**
	 * Positional JDBC 4 setters likewise skip recording. For example, setNString(2, v) leaves any
	 * earlier entry for key 2 in the table.
	 */
	public void setRowId(int parameterIndex, RowId x) throws SQLException {
	
			this.oCstmt.setRowId(parameterIndex, x);
	}
	
	
	public void setNString(int parameterIndex, String value) throws SQLException {
	
			this.oCstmt.setNString(parameterIndex, value);
	}
	
	public void setNCharacterStream(int parameterIndex, Reader value, long length)
			throws SQLException {
	
			this.oCstmt.setNCharacterStream(parameterIndex, value, length);
	
	}
	
	public void setNClob(int parameterIndex, NClob value) throws SQLException {
	
			this.oCstmt.setNClob(parameterIndex, value);
	}
	
	
	public void setClob(int parameterIndex, Reader reader, long length)
			throws SQLException {
	
			this.oCstmt.setClob(parameterIndex, reader, length);
	}
	
	
	public void setBlob(int parameterIndex, InputStream inputStream, long length)
			throws SQLException {
	
			this.oCstmt.setBlob(parameterIndex, inputStream, length);
	
	}
	
	
	public void setNClob(int parameterIndex, Reader reader, long length)
			throws SQLException {
	
			this.oCstmt.setNClob(parameterIndex, reader, length);
	
	}
	
	
	public void setSQLXML(int parameterIndex, SQLXML xmlObject) throws SQLException {
			this.oCstmt.setSQLXML(parameterIndex, xmlObject);
	}
	
	public void setAsciiStream(int parameterIndex, InputStream x, long length)
			throws SQLException {
			this.oCstmt.setAsciiStream(parameterIndex, x, length);
	}
	
	
	public void setBinaryStream(int parameterIndex, InputStream x, long length)
			throws SQLException {
			this.oCstmt.setBinaryStream(parameterIndex, x, length);
	}
	
	public void setCharacterStream(int parameterIndex, Reader reader, long length)
			throws SQLException {
	
			this.oCstmt.setCharacterStream(parameterIndex, reader, length);
	
	}
	
	public void setAsciiStream(int parameterIndex, InputStream x)
			throws SQLException {
			this.oCstmt.setAsciiStream(parameterIndex, x);
	}
	
	
	public void setBinaryStream(int parameterIndex, InputStream x)
			throws SQLException {
			this.oCstmt.setBinaryStream(parameterIndex, x);
	}
	
	public void setCharacterStream(int parameterIndex, Reader reader)
			throws SQLException {
	
			this.oCstmt.setCharacterStream(parameterIndex, reader);
	
	}
	
	public void setNCharacterStream(int parameterIndex, Reader value)
			throws SQLException {
	
			this.oCstmt.setNCharacterStream(parameterIndex, value);
	}
	
	
	public void setClob(int parameterIndex, Reader reader)
			throws SQLException {
	
			this.oCstmt.setClob(parameterIndex, reader);
	}
	
	
	public void setBlob(int parameterIndex, InputStream inputStream)
			throws SQLException {
	
			this.oCstmt.setBlob(parameterIndex, inputStream);
	}
	
	
	public void setNClob(int parameterIndex, Reader reader)	throws SQLException {
	
			this.oCstmt.setNClob(parameterIndex, reader);
	}
	
	/**
	 * Poolability is read and set on the delegate, so the driver's statement decides whether it is
	 * kept for reuse.
	 */
	public void setPoolable (boolean poolable) throws SQLException{
			this.oCstmt.setPoolable(poolable);
	}
	public boolean isPoolable () throws SQLException{
			return this.oCstmt.isPoolable();
	}
	
	/**
	 * Unwrapping asks the delegate, so both the answer and the returned object come from the
	 * driver's statement rather than from this wrapper.
	 */
	public <T> T unwrap(java.lang.Class<T> iface)  throws java.sql.SQLException{
			return this.oCstmt.unwrap(iface);
	}
	
	public boolean isWrapperFor(Class<?> iface) throws java.sql.SQLException {
			return this.oCstmt.isWrapperFor(iface);	
	}
	
	/**
	 * Close-on-completion is left to the delegate and never sets this wrapper's isClosed flag.
	 */
	public void closeOnCompletion() throws SQLException{
			this.oCstmt.closeOnCompletion();
	}
	
	public boolean isCloseOnCompletion() throws SQLException{
			return this.oCstmt.isCloseOnCompletion();
	}
	
	/**
	 * Typed getObject overloads forward to the delegate's conversion unchanged.
	 */
	public <T> T getObject(int parameterIndex, Class<T> type) throws SQLException{
			return this.oCstmt.getObject(parameterIndex, type);
	}
	
	public <T> T getObject(String parameterName,Class<T> type) throws SQLException{
			return this.oCstmt.getObject(parameterName, type);
	}
	
}
