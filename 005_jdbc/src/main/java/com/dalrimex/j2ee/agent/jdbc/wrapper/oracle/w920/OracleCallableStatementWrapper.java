/*
 * Wraps a driver callable statement so that each JDBC call it overrides is forwarded to that
 * statement, while bind values are captured and executions are bracketed by trace calls. The
 * three-argument constructor stores the connection wrapper, the delegate and the SQL text. It then
 * derives a per-statement tag and hands it to the session as client info. Each setter first
 * forwards to the delegate and then records a type name and printable value in a table keyed by
 * parameter index or name; clearParameters swaps in an empty table. The parameterless and
 * single-String execute methods build a descriptor from the connection URL, user, recorded binds
 * (parameterless forms only) and SQL, calling traceBegin before running and traceEnd in a finally
 * block. Other calls, batch execution included, forward without tracing.
 */
package com.dalrimex.j2ee.agent.jdbc.wrapper.oracle.w920;

import com.dalrimex.j2ee.agent.Constants;
import com.dalrimex.j2ee.agent.config.Config;
import com.dalrimex.j2ee.agent.entity.SqlBindValue;
import com.dalrimex.j2ee.agent.gw.TraceGW;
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
import java.sql.Date;
import java.sql.ParameterMetaData;
import java.sql.PreparedStatement;
import java.sql.Ref;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Hashtable;
import java.util.Map;

import oracle.jdbc.driver.OracleCallableStatement;

public class OracleCallableStatementWrapper extends oracle.jdbc.driver.OracleCallableStatement {
	
	/**
	 * Connection wrapper that supplies url, userName, oracleVersionType and orgConn, and is what
	 * getConnection returns. setSqlInfo reads its oracleVersionType before any null check, so it
	 * must be non-null when the three-argument constructor is used.
	 */
	protected OracleConnectionWrapper wrapConn = null;
	/**
	 * Driver statement that every overridden call is delegated to; it stays null after the
	 * no-argument constructor, so delegating methods then throw NullPointerException.
	 */
	private OracleCallableStatement oCstmt = null;	
	
	/**
	 * Set only by close, after the delegate's close returns without throwing; isClosed reports
	 * this flag rather than asking the driver.
	 */
	protected boolean isClosed = false; 
	
	/**
	 * Tag from TraceGW.getApplicationInfo with "-" and its raw length appended. It is null when
	 * application-info tracing is off, when the connection type is ORACLE_NONE, or when the lookup
	 * returns null. Its nullness decides which descriptor prefix the traced execute methods use.
	 */
	protected String appInfo = null;
	/**
	 * SQL reported in trace descriptors; set by the constructor and overwritten by each traced
	 * String-taking executeQuery, executeUpdate or execute, so a later parameterless execution
	 * reports the last such string.
	 */
	protected String sqlText = null;
	/**
	 * Non-negative id derived in setSqlInfo (see the Integer.MIN_VALUE case there); remains -1
	 * when no tag was built.
	 */
	protected int stmtHashCode = -1;
	/**
	 * Length of the raw tag before the suffix was added, e.g. 3 for "abc"; -1 when no tag was
	 * built.
	 */
	protected int appInfoLen = -1;	
	/**
	 * Statement category passed to every traceBegin and traceEnd call made here.
	 */
	protected int sqlType = Constants.TYPE_JCSQL;
	
	/**
	 * Binds recorded since construction or the last clearParameters, keyed by Integer index or
	 * String name; setting the same key again replaces the earlier entry. Execution does not clear
	 * it, so binds carry over into later executions of the same statement.
	 */
	protected Hashtable htSqlBinds = new Hashtable();

	/**
	 * Leaves wrapConn, the delegate and sqlText null and skips setSqlInfo entirely.
	 */
	public OracleCallableStatementWrapper() {
	}
	
	/**
	 * Order matters: setSqlInfo reads wrapConn and the delegate's hashCode, so both are assigned
	 * before it runs.
	 */
	public OracleCallableStatementWrapper (OracleConnectionWrapper wrapConn, OracleCallableStatement s, String sqlText) {
		this.wrapConn = wrapConn;
		this.oCstmt = s;		
		this.sqlText = sqlText;	
		setSqlInfo();
	}
	
	
	/**
	 * Returns the table itself, not a copy; after clearParameters the field points to a new table
	 * while a previously returned reference still holds the old entries.
	 */
	public Hashtable getSqlBindValues () {
		return this.htSqlBinds;
	}
	
	public void addSqlBindValue (Integer idx, SqlBindValue sbv) {
		// Hashtable rejects null keys and values with NullPointerException; catching Throwable
		// turns that into a skipped record, so a set call the delegate already accepted is not
		// undone or reported as failed.
		try {
			this.htSqlBinds.put(idx, sbv);
		} catch (Throwable t) {}
	}
	
	public void addSqlBindValue (String name, SqlBindValue sbv) {
		// Same handling for named parameters; a null name means nothing is recorded.
		try {
			this.htSqlBinds.put(name, sbv);
		} catch (Throwable t) {}
	}
	
	
	
	/**
	 * Replaces rather than empties the table, so references obtained earlier from getSqlBindValues
	 * keep the old entries.
	 */
	protected void clearSqlBindValue () {
		this.htSqlBinds = new Hashtable();
	}	
	
	// Builds a per-statement application tag and passes it to the session as client info
	private void setSqlInfo () {		

		// Connections typed ORACLE_NONE get no tag: appInfo stays null and stmtHashCode and
		// appInfoLen stay -1.
		if (this.wrapConn.oracleVersionType == Constants.ORACLE_NONE)
			return;	

		// Any Exception thrown here, including from TraceGW or DBUtil, is swallowed, so building
		// the tag never makes statement construction fail.
		try {
			if (Config.traceJdbcApplicationInfo) {
				// The delegate's hashCode as decimal text followed by the current millis is hashed
				// again, so the same delegate hash at different times gives different ids; e.g.
				// hash 42 at 1000 ms hashes the string "421000".
				this.stmtHashCode = (new StringBuffer(String.valueOf(this.oCstmt.hashCode())).append(System.currentTimeMillis())).toString().hashCode();
				// Negation makes the id non-negative except for Integer.MIN_VALUE, whose negation
				// overflows back to the same negative value.
				if (this.stmtHashCode < 0) {
					this.stmtHashCode = this.stmtHashCode*-1;
				}			
				// A null result leaves appInfo null, so no client info is set and the execute
				// methods use the short descriptor prefix.
				appInfo = TraceGW.getApplicationInfo(this.stmtHashCode);
				if (appInfo != null) {
					this.appInfoLen = appInfo.length();
					// Example: raw tag "abc" gives appInfoLen 3 and appInfo "abc-3".
					appInfo = (new StringBuffer(String.valueOf(appInfo)).append("-").append(this.appInfoLen)).toString();
				}
			}			
			// Only a non-null tag is pushed, and it goes to the underlying orgConn rather than to
			// the wrapper.
			if (appInfo != null && wrapConn != null) {
				DBUtil.setApplicationClientInfo(this.wrapConn.orgConn, this.appInfo);
			}
		} catch (Exception e) {	}
	}	
	

	/**
	 * Out-parameter registrations go straight to the delegate and are not recorded among the bind
	 * values.
	 */
	public void registerOutParameter(int parameterIndex, int sqlType) throws SQLException {
		this.oCstmt.registerOutParameter(parameterIndex, sqlType);
	}


	public void registerOutParameter(int parameterIndex, int sqlType, int scale) throws SQLException {
		this.oCstmt.registerOutParameter(parameterIndex, sqlType, scale);		
	}


	/**
	 * Refers to the delegate's most recent get call; every getter here delegates, so the answer
	 * matches the last value read through this wrapper.
	 */
	public boolean wasNull() throws SQLException {
		return this.oCstmt.wasNull();
	}


	/**
	 * Index-based getters read out parameters from the delegate unchanged; nothing is recorded or
	 * traced.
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


	public BigDecimal getBigDecimal(int parameterIndex, int scale) throws SQLException {
		return this.oCstmt.getBigDecimal(parameterIndex, scale);		
	}


	public byte[] getBytes(int parameterIndex) throws SQLException {
		return this.oCstmt.getBytes(parameterIndex);			
	}


	public Date getDate(int parameterIndex) throws SQLException {
		return this.oCstmt.getDate(parameterIndex);		
	}


	public Time getTime(int parameterIndex) throws SQLException {
		return this.oCstmt.getTime(parameterIndex);		
	}


	public Timestamp getTimestamp(int parameterIndex) throws SQLException {
		return this.oCstmt.getTimestamp(parameterIndex);		
	}


	public Object getObject(int parameterIndex) throws SQLException {
		return this.oCstmt.getObject(parameterIndex);		
	}


	public BigDecimal getBigDecimal(int parameterIndex) throws SQLException {
		return this.oCstmt.getBigDecimal(parameterIndex);			
	}


	/**
	 * The type map is passed through untouched.
	 */
	public Object getObject(int i, Map map) throws SQLException {
		return this.oCstmt.getObject(i, map);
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


	public Date getDate(int parameterIndex, Calendar cal) throws SQLException {
		return this.oCstmt.getDate(parameterIndex, cal);		
	}


	public Time getTime(int parameterIndex, Calendar cal) throws SQLException {
		return this.oCstmt.getTime(parameterIndex, cal);		
	}


	public Timestamp getTimestamp(int parameterIndex, Calendar cal) throws SQLException {
		return this.oCstmt.getTimestamp(parameterIndex, cal);		
	}


	public void registerOutParameter(int paramIndex, int sqlType, String typeName) throws SQLException {
		this.oCstmt.registerOutParameter(paramIndex, sqlType, typeName);
	}


	/**
	 * Named registrations forward the same way and are not recorded.
	 */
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
	 * Named setters share one pattern: delegate first, then record. If the delegate throws
	 * SQLException, nothing is recorded. For URLs only the type name with empty text is stored,
	 * not the value.
	 */
	public void setURL(String parameterName, URL val) throws SQLException {
		this.oCstmt.setURL(parameterName, val);
		this.addSqlBindValue(parameterName, new SqlBindValue("URL", ""));
	}


	/**
	 * Both type and value are recorded as "null"; the sqlType argument is not kept.
	 */
	public void setNull(String parameterName, int sqlType) throws SQLException {
		this.oCstmt.setNull(parameterName, sqlType);
		this.addSqlBindValue(parameterName, new SqlBindValue("null", "null"));
	}


	/**
	 * Primitive values are recorded with String.valueOf, e.g. setInt("p", 7) stores key "p" with
	 * type "int" and value "7".
	 */
	public void setBoolean(String parameterName, boolean x) throws SQLException {
		this.oCstmt.setBoolean(parameterName, x);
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


	/**
	 * String.valueOf turns a null BigDecimal into the text "null".
	 */
	public void setBigDecimal(String parameterName, BigDecimal x) throws SQLException {
		this.oCstmt.setBigDecimal(parameterName, x);
		this.addSqlBindValue(parameterName, new SqlBindValue("BigDecimal", String.valueOf(x)));				
	}


	/**
	 * A null String is stored as a SqlBindValue holding null; the record object itself is
	 * non-null, so Hashtable accepts it.
	 */
	public void setString(String parameterName, String x) throws SQLException {
		this.oCstmt.setString(parameterName, x);
		this.addSqlBindValue(parameterName, new SqlBindValue("String", x));				
	}


	/**
	 * Bytes are decoded with the platform default charset for display; a null array becomes
	 * "null".
	 */
	public void setBytes(String parameterName, byte[] x) throws SQLException {
		this.oCstmt.setBytes(parameterName, x);
		this.addSqlBindValue(parameterName, new SqlBindValue("byte[]", x == null ? "null" : new String(x)));				
	}


	/**
	 * Null dates are recorded as "null" because x.toString() would throw on them; the Time and
	 * Timestamp setters follow the same rule.
	 */
	public void setDate(String parameterName, Date x) throws SQLException {
		this.oCstmt.setDate(parameterName, x);
		if (x == null)
			this.addSqlBindValue(parameterName, new SqlBindValue("Date", "null"));
		else
			this.addSqlBindValue(parameterName, new SqlBindValue("Date", x.toString()));
	}


	public void setTime(String parameterName, Time x) throws SQLException {
		this.oCstmt.setTime(parameterName, x);
		if (x == null)
			this.addSqlBindValue(parameterName, new SqlBindValue("Time", "null"));
		else
			this.addSqlBindValue(parameterName, new SqlBindValue("Time", x.toString()));
	}


	public void setTimestamp(String parameterName, Timestamp x) throws SQLException {
		this.oCstmt.setTimestamp(parameterName, x);
		if (x == null)
			this.addSqlBindValue(parameterName, new SqlBindValue("Timestamp", "null"));	
		else
			this.addSqlBindValue(parameterName, new SqlBindValue("Timestamp", x.toString()));				
	}


	/**
	 * Named stream setters record String.valueOf of the stream object, its toString, not its
	 * contents or length; the index-based stream setters further down record the length instead.
	 */
	public void setAsciiStream(String parameterName, InputStream x, int length) throws SQLException {
		this.oCstmt.setAsciiStream(parameterName, x, length);
		this.addSqlBindValue(parameterName, new SqlBindValue("InputStream", String.valueOf(x)));				
	}


	public void setBinaryStream(String parameterName, InputStream x, int length) throws SQLException {
		this.oCstmt.setBinaryStream(parameterName, x, length);
		this.addSqlBindValue(parameterName, new SqlBindValue("InputStream", String.valueOf(x)));						
	}


	/**
	 * Object values are not captured; each setObject form records only "Object" with empty text.
	 */
	public void setObject(String parameterName, Object x, int targetSqlType, int scale) throws SQLException {
		this.oCstmt.setObject(parameterName, x, targetSqlType, scale);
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


	/**
	 * Records the declared length as the value, e.g. length 500 gives "500".
	 */
	public void setCharacterStream(String parameterName, Reader reader, int length) throws SQLException {
		this.oCstmt.setCharacterStream(parameterName, reader, length);
		this.addSqlBindValue(parameterName, new SqlBindValue("Reader", String.valueOf(length)));				
	}


	/**
	 * The Calendar is forwarded to the delegate but not recorded, so the record matches the
	 * two-argument setDate.
	 */
	public void setDate(String parameterName, Date x, Calendar cal) throws SQLException {
		this.oCstmt.setDate(parameterName, x, cal);
		if (x == null)
			this.addSqlBindValue(parameterName, new SqlBindValue("Date", "null"));
		else
			this.addSqlBindValue(parameterName, new SqlBindValue("Date", x.toString()));								
	}


	public void setTime(String parameterName, Time x, Calendar cal) throws SQLException {
		this.oCstmt.setTime(parameterName, x, cal);
		if (x == null)
			this.addSqlBindValue(parameterName, new SqlBindValue("Time", "null"));
		else
			this.addSqlBindValue(parameterName, new SqlBindValue("Time", x.toString()));						
	}


	public void setTimestamp(String parameterName, Timestamp x, Calendar cal) throws SQLException {
		this.oCstmt.setTimestamp(parameterName, x, cal);
		if (x == null)
			this.addSqlBindValue(parameterName, new SqlBindValue("Timestamp", "null"));
		else
			this.addSqlBindValue(parameterName, new SqlBindValue("Timestamp", x.toString()));								
	}


	/**
	 * Reaches the delegate through a CallableStatement cast and records "null" like the other
	 * setNull forms.
	 */
	public void setNull(String parameterName, int sqlType, String typeName) throws SQLException {
		((CallableStatement)this.oCstmt).setNull(parameterName, sqlType, typeName);
		this.addSqlBindValue(parameterName, new SqlBindValue("null", "null"));						
	}


	/**
	 * Named getters forward to the delegate; nothing is recorded or traced.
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


	public Date getDate(String parameterName) throws SQLException {
		return this.oCstmt.getDate(parameterName);
	}


	public Time getTime(String parameterName) throws SQLException {
		return this.oCstmt.getTime(parameterName);
	}


	public Timestamp getTimestamp(String parameterName) throws SQLException {
		return this.oCstmt.getTimestamp(parameterName);
	}


	public Object getObject(String parameterName) throws SQLException {
		return this.oCstmt.getObject(parameterName);
	}


	public BigDecimal getBigDecimal(String parameterName) throws SQLException {
		return this.oCstmt.getBigDecimal(parameterName);
	}


	public Object getObject(String parameterName, Map map) throws SQLException {
		return this.oCstmt.getObject(parameterName, map);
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


	public Date getDate(String parameterName, Calendar cal) throws SQLException {
		return this.oCstmt.getDate(parameterName, cal);
	}


	public Time getTime(String parameterName, Calendar cal) throws SQLException {
		return this.oCstmt.getTime(parameterName, cal);
	}


	public Timestamp getTimestamp(String parameterName, Calendar cal) throws SQLException {
		return this.oCstmt.getTimestamp(parameterName, cal);
	}


	public URL getURL(String parameterName) throws SQLException {
		return this.oCstmt.getURL(parameterName);
	}

	public ResultSet executeQuery() throws SQLException {
		
		// Stays -1 if building the descriptor throws before traceBegin returns, and that -1 is
		// what traceEnd receives in the finally block.
		int quavilixCallDepth = -1;
		StringBuffer sbSqlInfo = new StringBuffer();
		String bindStr = null;
		ResultSet rs = null;
		SQLException sqle = null;
		
		try {
			// Descriptor layout is url, optional "!id-len", "^^", user, bind text, "||", sql. E.g.
			// url U, id 123, appInfoLen 3, user N, no bind text and sql S give "U!123-3^^N||S";
			// with no tag it is "U^^N||S".
			if (this.appInfo != null) {			
				sbSqlInfo.append((new StringBuffer(String.valueOf(this.wrapConn.url)).append("!").append(this.stmtHashCode).append("-").append(this.appInfoLen)).toString()).append("^^");	
			} else {			
				sbSqlInfo.append(this.wrapConn.url).append("^^");		
			}			
			sbSqlInfo.append(this.wrapConn.userName);
			
			// Renders the whole table, including binds left over from earlier executions; a null
			// result adds nothing.
			bindStr = SqlUtil.getSqlBindString(this.htSqlBinds);
			if (bindStr != null)
				sbSqlInfo.append(bindStr);
			
			sbSqlInfo.append("||");
			sbSqlInfo.append(this.sqlText);			
			// traceBegin runs only after the descriptor is complete and immediately before the
			// driver call, and receives "()" to mark the parameterless form.
			quavilixCallDepth = TraceGW.traceBegin(this, this.sqlType, null, null, sbSqlInfo.toString(), "()", 0);	
			// Runs through a prepared-statement cast on the delegate.
			rs = ((oracle.jdbc.driver.OraclePreparedStatement)this.oCstmt).executeQuery();
			return rs;
		} catch (SQLException e) {
			sqle = e;
			throw e;
		} finally {
			// Runs on success and on failure; on failure rs is null and sqle holds the exception.
			TraceGW.traceEnd(this, this.sqlType, null, null, null, quavilixCallDepth, rs, sqle);
		}
	}

	public int executeUpdate() throws SQLException {

		// Same flow as executeQuery but reports a row count instead of a result set.
		int quavilixCallDepth = -1;
		int updateRows = 0;
		StringBuffer sbSqlInfo = new StringBuffer();
		String bindStr = null;
		SQLException sqle = null;
		
		try {
			if (this.appInfo != null) {			
				sbSqlInfo.append((new StringBuffer(String.valueOf(this.wrapConn.url)).append("!").append(this.stmtHashCode).append("-").append(this.appInfoLen)).toString()).append("^^");	
			} else {			
				sbSqlInfo.append(this.wrapConn.url).append("^^");		
			}			
			sbSqlInfo.append(this.wrapConn.userName);
			
			bindStr = SqlUtil.getSqlBindString(this.htSqlBinds);
			if (bindStr != null)
				sbSqlInfo.append(bindStr);
			
			sbSqlInfo.append("||");
			sbSqlInfo.append(this.sqlText);			
			quavilixCallDepth = TraceGW.traceBegin(this, this.sqlType, null, null, sbSqlInfo.toString(), "()", 0);											
			// On failure updateRows keeps its initial 0, which is what traceEnd receives.
			updateRows = ((oracle.jdbc.driver.OraclePreparedStatement)this.oCstmt).executeUpdate();
			return updateRows;
		} catch (SQLException e) {
			sqle = e;
			throw e;
		} finally {
			// Unlike executeQuery and execute, passes "executeUpdate" as the fourth argument
			// together with the row count.
			TraceGW.traceEnd(this, this.sqlType, null, "executeUpdate", null, quavilixCallDepth, updateRows, sqle);
		}		
	}	

	
	/**
	 * Index setters cast the delegate, forward, then record under an Integer key; e.g. setInt(2,
	 * 5) stores key 2 with ("int", "5"), replacing any earlier entry for index 2.
	 */
	public void setNull(int idx, int sqlType) throws SQLException {
		((oracle.jdbc.driver.OraclePreparedStatement)this.oCstmt).setNull(idx, sqlType);		
		this.addSqlBindValue(new Integer(idx), new SqlBindValue("null", "null"));		
	}

	
	public void setBoolean(int idx, boolean x) throws SQLException {
		((oracle.jdbc.driver.OraclePreparedStatement)this.oCstmt).setBoolean(idx, x);
		this.addSqlBindValue(new Integer(idx), new SqlBindValue("boolean", String.valueOf(x)));				
	}	

	
	public void setByte(int idx, byte x) throws SQLException {
		((oracle.jdbc.driver.OraclePreparedStatement)this.oCstmt).setByte(idx, x);
		this.addSqlBindValue(new Integer(idx), new SqlBindValue("byte", String.valueOf(x)));						
	}	

	
	public void setShort(int idx, short x) throws SQLException {
		((oracle.jdbc.driver.OraclePreparedStatement)this.oCstmt).setShort(idx, x);
		this.addSqlBindValue(new Integer(idx), new SqlBindValue("short", String.valueOf(x)));						
	}

	
	public void setInt(int idx, int x) throws SQLException {
		((oracle.jdbc.driver.OraclePreparedStatement)this.oCstmt).setInt(idx, x);
		this.addSqlBindValue(new Integer(idx), new SqlBindValue("int", String.valueOf(x)));						
	}	

	
	public void setLong(int idx, long x) throws SQLException {
		((oracle.jdbc.driver.OraclePreparedStatement)this.oCstmt).setLong(idx, x);
		this.addSqlBindValue(new Integer(idx), new SqlBindValue("long", String.valueOf(x)));						
	}

	
	public void setFloat(int idx, float x) throws SQLException {
		((oracle.jdbc.driver.OraclePreparedStatement)this.oCstmt).setFloat(idx, x);
		this.addSqlBindValue(new Integer(idx), new SqlBindValue("float", String.valueOf(x)));						
	}

	
	public void setDouble(int idx, double x) throws SQLException {
		((oracle.jdbc.driver.OraclePreparedStatement)this.oCstmt).setDouble(idx, x);
		this.addSqlBindValue(new Integer(idx), new SqlBindValue("double", String.valueOf(x)));						
	}

	
	public void setBigDecimal(int idx, BigDecimal x) throws SQLException {
		((oracle.jdbc.driver.OraclePreparedStatement)this.oCstmt).setBigDecimal(idx, x);
		this.addSqlBindValue(new Integer(idx), new SqlBindValue("BigDecimal", String.valueOf(x)));								
	}

	
	public void setString(int idx, String x) throws SQLException {
		((oracle.jdbc.driver.OraclePreparedStatement)this.oCstmt).setString(idx, x);
		// A null String is kept as a record with a null value, as in the named form.
		this.addSqlBindValue(new Integer(idx), new SqlBindValue("String", x));								
	}

	
	public void setBytes(int idx, byte[] x) throws SQLException {
		((oracle.jdbc.driver.OraclePreparedStatement)this.oCstmt).setBytes(idx, x);
		// Default-charset decoding again; null becomes "null".
		this.addSqlBindValue(new Integer(idx), new SqlBindValue("byte[]", x == null ? "null" : new String(x)));										
	}

	
	/**
	 * Null checks avoid calling toString on a null value; the same holds for the Time and
	 * Timestamp forms below.
	 */
	public void setDate(int idx, Date x) throws SQLException {
		((oracle.jdbc.driver.OraclePreparedStatement)this.oCstmt).setDate(idx, x);
		if (x == null) {
			this.addSqlBindValue(new Integer(idx), new SqlBindValue("Date", "null"));
		} else {
			this.addSqlBindValue(new Integer(idx), new SqlBindValue("Date", x.toString()));
		}
	}

	
	public void setTime(int idx, Time x) throws SQLException {
		((oracle.jdbc.driver.OraclePreparedStatement)this.oCstmt).setTime(idx, x);	
		if (x == null) {
			this.addSqlBindValue(new Integer(idx), new SqlBindValue("Time", "null"));
		} else {
			this.addSqlBindValue(new Integer(idx), new SqlBindValue("Time", x.toString()));
		}			
	}

	
	public void setTimestamp(int idx, Timestamp x) throws SQLException {
		((oracle.jdbc.driver.OraclePreparedStatement)this.oCstmt).setTimestamp(idx, x);		
		if (x == null) {
			this.addSqlBindValue(new Integer(idx), new SqlBindValue("Timestamp", "null"));
		} else {
			this.addSqlBindValue(new Integer(idx), new SqlBindValue("Timestamp", x.toString()));
		}				
	}

	
	/**
	 * Index-based stream setters record the declared length, e.g. 1024 gives "1024"; ASCII,
	 * Unicode and binary streams are all typed "InputStream".
	 */
	public void setAsciiStream(int idx, InputStream x, int length) throws SQLException {
		((oracle.jdbc.driver.OraclePreparedStatement)this.oCstmt).setAsciiStream(idx, x, length);		
		this.addSqlBindValue(new Integer(idx), new SqlBindValue("InputStream", String.valueOf(length)));												
	}

	
	public void setUnicodeStream(int idx, InputStream x, int length) throws SQLException {
		((oracle.jdbc.driver.OraclePreparedStatement)this.oCstmt).setUnicodeStream(idx, x, length);		
		this.addSqlBindValue(new Integer(idx), new SqlBindValue("InputStream", String.valueOf(length)));														
	}

	
	public void setBinaryStream(int idx, InputStream x, int length) throws SQLException {
		((oracle.jdbc.driver.OraclePreparedStatement)this.oCstmt).setBinaryStream(idx, x, length);	
		this.addSqlBindValue(new Integer(idx), new SqlBindValue("InputStream", String.valueOf(length)));																
	}

	
	/**
	 * The delegate is cleared first; if it throws, the recorded binds remain in place.
	 */
	public void clearParameters() throws SQLException {
		this.oCstmt.clearParameters();
		this.clearSqlBindValue();
	}

	
	/**
	 * Value not captured; only "Object" with empty text is recorded, as in the other two forms.
	 */
	public void setObject(int idx, Object x, int targetSqlType, int scale) throws SQLException {
		((oracle.jdbc.driver.OraclePreparedStatement)this.oCstmt).setObject(idx, x, targetSqlType, scale);
		this.addSqlBindValue(new Integer(idx), new SqlBindValue("Object", ""));
	}

	
	public void setObject(int idx, Object x, int targetSqlType) throws SQLException {
		((oracle.jdbc.driver.OraclePreparedStatement)this.oCstmt).setObject(idx, x, targetSqlType);		
		this.addSqlBindValue(new Integer(idx), new SqlBindValue("Object", ""));
	}

	
	public void setObject(int idx, Object x) throws SQLException {
		((oracle.jdbc.driver.OraclePreparedStatement)this.oCstmt).setObject(idx, x);		
		this.addSqlBindValue(new Integer(idx), new SqlBindValue("Object", ""));
	}

	
	/**
	 * Same traced flow as executeQuery; returns the delegate's boolean, and on failure traceEnd
	 * receives false.
	 */
	public boolean execute() throws SQLException {

		boolean result = false;
		int quavilixCallDepth = -1;
		StringBuffer sbSqlInfo = new StringBuffer();
		String bindStr = null;
		SQLException sqle = null;
		
		try {
			if (this.appInfo != null) {			
				sbSqlInfo.append((new StringBuffer(String.valueOf(this.wrapConn.url)).append("!").append(this.stmtHashCode).append("-").append(this.appInfoLen)).toString()).append("^^");	
			} else {			
				sbSqlInfo.append(this.wrapConn.url).append("^^");		
			}			
			sbSqlInfo.append(this.wrapConn.userName);
			
			bindStr = SqlUtil.getSqlBindString(this.htSqlBinds);
			if (bindStr != null)
				sbSqlInfo.append(bindStr);
			
			sbSqlInfo.append("||");
			sbSqlInfo.append(this.sqlText);			
			quavilixCallDepth = TraceGW.traceBegin(this, this.sqlType, null, null, sbSqlInfo.toString(), "()", 0);
			result = ((oracle.jdbc.driver.OraclePreparedStatement)this.oCstmt).execute();
			return result;
		} catch (SQLException e) {
			sqle = e;
			throw e;
		} finally {
			TraceGW.traceEnd(this, this.sqlType, null, null, null, quavilixCallDepth, result, sqle);
		}
	}

	
	/**
	 * Forwarded without recording; the bind table is left as is, and the batch later runs through
	 * the untraced executeBatch.
	 */
	public void addBatch() throws SQLException {
		this.oCstmt.addBatch();		
	}

	
	/**
	 * Records the declared length as the value.
	 */
	public void setCharacterStream(int idx, Reader reader, int length) throws SQLException {
		((oracle.jdbc.driver.OraclePreparedStatement)this.oCstmt).setCharacterStream(idx, reader, length);
		this.addSqlBindValue(new Integer(idx), new SqlBindValue("Reader", String.valueOf(length)));																		
	}

	
	/**
	 * Ref, Blob, Clob and Array binds are recorded by type name only, with empty text.
	 */
	public void setRef(int idx, Ref x) throws SQLException {
		((oracle.jdbc.driver.OraclePreparedStatement)this.oCstmt).setRef(idx, x);		
		this.addSqlBindValue(new Integer(idx), new SqlBindValue("Ref", ""));																				
	}

	
	public void setBlob(int idx, Blob x) throws SQLException {
		((oracle.jdbc.driver.OraclePreparedStatement)this.oCstmt).setBlob(idx, x);
		this.addSqlBindValue(new Integer(idx), new SqlBindValue("Blob", ""));																						
	}

	
	public void setClob(int idx, Clob x) throws SQLException {
		((oracle.jdbc.driver.OraclePreparedStatement)this.oCstmt).setClob(idx, x);
		this.addSqlBindValue(new Integer(idx), new SqlBindValue("Clob", ""));																								
	}

	
	public void setArray(int idx, Array x) throws SQLException {
		((oracle.jdbc.driver.OraclePreparedStatement)this.oCstmt).setArray(idx, x);
		this.addSqlBindValue(new Integer(idx), new SqlBindValue("Array", ""));																										
	}

	
	/**
	 * Metadata comes from the delegate through a prepared-statement cast.
	 */
	public ResultSetMetaData getMetaData() throws SQLException {
		return ((oracle.jdbc.driver.OraclePreparedStatement)this.oCstmt).getMetaData();
	}

	
	/**
	 * Calendar forwarded but not recorded, matching the two-argument setDate.
	 */
	public void setDate(int idx, Date x, Calendar cal) throws SQLException {
		((oracle.jdbc.driver.OraclePreparedStatement)this.oCstmt).setDate(idx, x, cal);
		if (x == null) {
			this.addSqlBindValue(new Integer(idx), new SqlBindValue("Date", "null"));
		} else {
			this.addSqlBindValue(new Integer(idx), new SqlBindValue("Date", x.toString()));
		}						
	}

	
	public void setTime(int idx, Time x, Calendar cal) throws SQLException {
		((oracle.jdbc.driver.OraclePreparedStatement)this.oCstmt).setTime(idx, x, cal);		
		if (x == null) {
			this.addSqlBindValue(new Integer(idx), new SqlBindValue("Time", "null"));
		} else {
			this.addSqlBindValue(new Integer(idx), new SqlBindValue("Time", x.toString()));
		}								
	}

	
	public void setTimestamp(int idx, Timestamp x, Calendar cal) throws SQLException {		
		((oracle.jdbc.driver.OraclePreparedStatement)this.oCstmt).setTimestamp(idx, x, cal);
		if (x == null) {
			this.addSqlBindValue(new Integer(idx), new SqlBindValue("Timestamp", "null"));
		} else {
			this.addSqlBindValue(new Integer(idx), new SqlBindValue("Timestamp", x.toString()));
		}										
	}

	
	/**
	 * Type name forwarded to the delegate; the record is "null" as for every setNull.
	 */
	public void setNull(int idx, int sqlType, String typeName) throws SQLException {
		((oracle.jdbc.driver.OraclePreparedStatement)this.oCstmt).setNull(idx, sqlType, typeName);
		this.addSqlBindValue(new Integer(idx), new SqlBindValue("null", "null"));																				
	}

	
	/**
	 * Only the type "URL" is recorded; the address is not kept.
	 */
	public void setURL(int idx, URL x) throws SQLException {
		((oracle.jdbc.driver.OraclePreparedStatement)this.oCstmt).setURL(idx, x);
		this.addSqlBindValue(new Integer(idx), new SqlBindValue("URL", ""));
	}

	
	/**
	 * Cast to the plain java.sql PreparedStatement interface before forwarding.
	 */
	public ParameterMetaData getParameterMetaData() throws SQLException {
		return ((PreparedStatement)this.oCstmt).getParameterMetaData();		
	}

	/**
	 * Returns the connection wrapper that produced this statement, not the underlying orgConn.
	 */
	public Connection getConnection() throws SQLException {
		return this.wrapConn;
	}

	/**
	 * Traced like executeQuery(), but the descriptor never includes bind text and traceBegin
	 * receives "(String)".
	 */
	public ResultSet executeQuery(String sql) throws SQLException {

		int quavilixCallDepth = -1;
		StringBuffer sbSqlInfo = new StringBuffer();
		// Set before the try, so the new text stays in sqlText even if execution fails and is
		// reported by later parameterless executions.
		this.sqlText = sql;
		SQLException sqle = null;
		ResultSet rs = null;
		
		try {
			if (this.appInfo != null) {			
				sbSqlInfo.append((new StringBuffer(String.valueOf(this.wrapConn.url)).append("!").append(this.stmtHashCode).append("-").append(this.appInfoLen)).toString()).append("^^");	
			} else {			
				sbSqlInfo.append(this.wrapConn.url).append("^^");		
			}
			// Layout here is url, optional "!id-len", "^^", user, "||", sql; e.g. "U^^N||select 1"
			// when no tag exists.
			sbSqlInfo.append(this.wrapConn.userName).append("||");
			sbSqlInfo.append(this.sqlText);												
			quavilixCallDepth = TraceGW.traceBegin(this, this.sqlType, null, null, sbSqlInfo.toString(), "(String)", 0);	
			// Runs the given SQL through a plain statement cast on the delegate.
			rs =	((oracle.jdbc.driver.OracleStatement)this.oCstmt).executeQuery(sql);
			return rs;
		} catch (SQLException e) {
			sqle = e;
			throw e;
		} finally {
			TraceGW.traceEnd(this, this.sqlType, null, null, null, quavilixCallDepth, rs, sqle);			
		}			
	}

	/**
	 * Same String-form flow, reporting a row count; on failure traceEnd receives 0.
	 */
	public int executeUpdate(String sql) throws SQLException {
		
		int quavilixCallDepth = -1;
		int updateRows = 0;
		StringBuffer sbSqlInfo = new StringBuffer();
		// Overwrites sqlText as executeQuery(String) does.
		this.sqlText = sql;
		SQLException sqle = null;
		
		try {
			if (this.appInfo != null) {			
				sbSqlInfo.append((new StringBuffer(String.valueOf(this.wrapConn.url)).append("!").append(this.stmtHashCode).append("-").append(this.appInfoLen)).toString()).append("^^");	
			} else {			
				sbSqlInfo.append(this.wrapConn.url).append("^^");		
			}
			sbSqlInfo.append(this.wrapConn.userName).append("||");
			sbSqlInfo.append(this.sqlText);						
			quavilixCallDepth = TraceGW.traceBegin(this, this.sqlType, null, null, sbSqlInfo.toString(), "(String)", 0);	
			updateRows = ((oracle.jdbc.driver.OracleStatement)this.oCstmt).executeUpdate(sql);
			return updateRows;
		} catch (SQLException e) {
			sqle = e;
			throw e;
		} finally {
			TraceGW.traceEnd(this, this.sqlType, null, "executeUpdate", null, quavilixCallDepth, updateRows, sqle);
		}		
	}

	/**
	 * The statement-level methods from here on cast the delegate and forward; each catch rethrows
	 * the same SQLException unchanged.
	 */
	public ResultSet getResultSet() throws SQLException {
		try {
				return ((oracle.jdbc.driver.OracleStatement)this.oCstmt).getResultSet();
		} catch (SQLException e) {
			throw e;
		}
	}
	
	public int getMaxFieldSize() throws SQLException { 
		try {
				return ((oracle.jdbc.driver.OracleStatement)this.oCstmt).getMaxFieldSize();
		} catch (SQLException e) {
			throw e;
		}
	}
	
	public void setMaxFieldSize(int max) throws SQLException { 
		try {
				((oracle.jdbc.driver.OracleStatement)this.oCstmt).setMaxFieldSize(max);		
		} catch (SQLException e) {
			throw e;
		}
	}
	
	public int getMaxRows () throws SQLException { 
		try {
				return  ((oracle.jdbc.driver.OracleStatement)this.oCstmt).getMaxRows();		
		} catch (SQLException e) {
			throw e;
		}
	}
	
	public void setMaxRows (int max) throws SQLException { 
		try {
				((oracle.jdbc.driver.OracleStatement)this.oCstmt).setMaxRows(max);				
		} catch (SQLException e) {
			throw e;
		}
	}
	
	public void setEscapeProcessing(boolean enable) throws SQLException { 
		try {
				((oracle.jdbc.driver.OracleStatement)this.oCstmt).setEscapeProcessing(enable);						
		} catch (SQLException e) {
			throw e;
		}
	}
	
	public int getQueryTimeout() throws SQLException { 
		try {
				return  ((oracle.jdbc.driver.OracleStatement)this.oCstmt).getQueryTimeout();								
		} catch (SQLException e) {
			throw e;
		}
	}
	
	public void setQueryTimeout(int seconds) throws SQLException {
		try {
				((oracle.jdbc.driver.OracleStatement)this.oCstmt).setQueryTimeout(seconds);						
		} catch (SQLException e) {
			throw e;
		}
	}
	
	/**
	 * Forwarded directly; no trace call marks the cancellation.
	 */
	public void cancel() throws SQLException { 
		try {
				((oracle.jdbc.driver.OracleStatement)this.oCstmt).cancel();					
		} catch (SQLException e) {
			throw e;
		}
	}
	
	public SQLWarning getWarnings() throws SQLException { 
		try {
				return ((oracle.jdbc.driver.OracleStatement)this.oCstmt).getWarnings();
		} catch (SQLException e) {
			throw e;
		}
	}
	
	public void clearWarnings() throws SQLException { 
		try {
				((oracle.jdbc.driver.OracleStatement)this.oCstmt).clearWarnings();
		} catch (SQLException e) {
			throw e;
		}
	}
	
	public void setCursorName(String name) throws SQLException { 
		try {
				((oracle.jdbc.driver.OracleStatement)this.oCstmt).setCursorName(name);		
		} catch (SQLException e) {
			throw e;
		}
	}

	/**
	 * Same String-form flow; on failure traceEnd receives false.
	 */
	public boolean execute(String sql) throws SQLException {

		boolean result = false;
		int quavilixCallDepth = -1;
		StringBuffer sbSqlInfo = new StringBuffer();
		// Overwrites sqlText before tracing, like the other traced String forms.
		this.sqlText = sql;
		SQLException sqle = null;
		
		try {
			if (this.appInfo != null) {			
				sbSqlInfo.append((new StringBuffer(String.valueOf(this.wrapConn.url)).append("!").append(this.stmtHashCode).append("-").append(this.appInfoLen)).toString()).append("^^");	
			} else {			
				sbSqlInfo.append(this.wrapConn.url).append("^^");		
			}
			sbSqlInfo.append(this.wrapConn.userName).append("||");
			sbSqlInfo.append(this.sqlText);										
			quavilixCallDepth = TraceGW.traceBegin(this, this.sqlType, null, null, sbSqlInfo.toString(), "(String)", 0);		
			result = ((oracle.jdbc.driver.OracleStatement)this.oCstmt).execute(sql);
			return result;
			
		} catch (SQLException e) {
			sqle = e;
			throw e;
		} finally {
			TraceGW.traceEnd(this, this.sqlType, null, null, null, quavilixCallDepth, result, sqle);
		}	
	}

	
	public int getUpdateCount() throws SQLException { 
		try {
				return ((oracle.jdbc.driver.OracleStatement)this.oCstmt).getUpdateCount();
		} catch (SQLException e) {
			throw e;		
		}
	}
	
	public boolean getMoreResults() throws SQLException { 
		try {
				return ((oracle.jdbc.driver.OracleStatement)this.oCstmt).getMoreResults();
		} catch (SQLException e) {
			throw e;
		}
	}
	
	public void setFetchDirection(int direction) throws SQLException { 
		try {
				((oracle.jdbc.driver.OracleStatement)this.oCstmt).setFetchDirection(direction);	 
		} catch (SQLException e) {
			throw e;
		}
	}
	
	public int getFetchDirection() throws SQLException { 
		try {
				return  ((oracle.jdbc.driver.OracleStatement)this.oCstmt).getFetchDirection();			
		} catch (SQLException e) {
			throw e;
		}
	}
	
	public void setFetchSize(int rows) throws SQLException { 
		try {
				((oracle.jdbc.driver.OracleStatement)this.oCstmt).setFetchSize(rows);										
		} catch (SQLException e) {
			throw e;
		}
	}
	
	public int getFetchSize() throws SQLException { 
		try {
				return ((oracle.jdbc.driver.OracleStatement)this.oCstmt).getFetchSize();												
		} catch (SQLException e) {
			throw e;		
		}		
	}
	
	public int getResultSetConcurrency() throws SQLException { 
		try {
				return  ((oracle.jdbc.driver.OracleStatement)this.oCstmt).getResultSetConcurrency();				
		} catch (SQLException e) {
			throw e;
		}
	}
	
	public int getResultSetType() throws SQLException { 
		try {
				return  ((oracle.jdbc.driver.OracleStatement)this.oCstmt).getResultSetType();				
		} catch (SQLException e) {
			throw e;
		}
	}
	
	/**
	 * Forwarded only; the SQL is neither stored in sqlText nor recorded as a bind.
	 */
	public void addBatch(String sql) throws SQLException { 
		try {
				((oracle.jdbc.driver.OraclePreparedStatement)this.oCstmt).addBatch(sql);
		} catch (SQLException e) {
			throw e;
		}
	}
	
	public void clearBatch() throws SQLException { 
		try {
				((oracle.jdbc.driver.OraclePreparedStatement)this.oCstmt).clearBatch();				
		} catch (SQLException e) {
			throw e;		
		}
	}
	
	/**
	 * Forwards without trace calls, so batch runs never reach TraceGW from this class.
	 */
	public int[] executeBatch() throws SQLException { 
		try {
			return ((oracle.jdbc.driver.OraclePreparedStatement)this.oCstmt).executeBatch();
		} catch (SQLException e) {
			throw e;
		}
	}
	
	/**
	 * Delegates, so log output shows the driver statement's text rather than anything about the
	 * wrapper.
	 */
	public String toString() { 
		return this.oCstmt.toString();		
	}
	
	public boolean getMoreResults(int current) throws SQLException { 
		try {
			return ((oracle.jdbc.driver.OracleStatement)this.oCstmt).getMoreResults(current);
		} catch (SQLException e) {
			throw e;
		}
	}
	
	public ResultSet getGeneratedKeys() throws SQLException {
		try {
			return ((oracle.jdbc.driver.OracleStatement)this.oCstmt).getGeneratedKeys();
		} catch (SQLException e) {
			throw e;		
		}
	}
	
	/**
	 * The generated-key forms of executeUpdate and execute forward directly: no trace calls, and
	 * sqlText stays unchanged.
	 */
	public int executeUpdate(String sql, int autoGeneratedKeys) throws SQLException { 
		try {
			return ((oracle.jdbc.driver.OracleStatement)this.oCstmt).executeUpdate(sql, autoGeneratedKeys);						
		} catch (SQLException e) {
			throw e;		
		}
	}
	
	public int executeUpdate(String sql, int[] columnIndexes) throws SQLException { 
		try {
			return ((oracle.jdbc.driver.OracleStatement)this.oCstmt).executeUpdate(sql, columnIndexes);						
		} catch (SQLException e) {
			throw e;		
		}
	}
	
	public int executeUpdate(String sql, String[] columnNames) throws SQLException { 
		try {
			return ((oracle.jdbc.driver.OracleStatement)this.oCstmt).executeUpdate(sql, columnNames);			
		} catch (SQLException e) {
			throw e;		
		}	
	}
	
	public boolean execute(String sql, int autoGeneratedKeys) throws SQLException {
		try {
			return ((oracle.jdbc.driver.OracleStatement)this.oCstmt).execute(sql, autoGeneratedKeys);			
		} catch (SQLException e) {
			throw e;		
		}	
	}
	
	public boolean execute(String sql, int[] columnIndexes) throws SQLException {
		try {
			return ((oracle.jdbc.driver.OracleStatement)this.oCstmt).execute(sql, columnIndexes);					
		} catch (SQLException e) {
			throw e;		
		}	
	}
	
	public boolean execute(String sql, String[] columnNames) throws SQLException {
		try {
			return ((oracle.jdbc.driver.OracleStatement)this.oCstmt).execute(sql, columnNames);					
		} catch (SQLException e) {
			throw e;		
		}			
	}
	
	public int getResultSetHoldability() throws SQLException {
		try {
			return ((oracle.jdbc.driver.OracleStatement)this.oCstmt).getResultSetHoldability();										
		} catch (SQLException e) {
			throw e;		
		}				
	}
	
	/**
	 * The delegate is closed first, and the flag is set only if that returns normally; the bind
	 * table is not cleared.
	 */
	public void close() throws SQLException {
		((oracle.jdbc.driver.OracleStatement)this.oCstmt).close();
		this.isClosed = true;
	}
	
	/**
	 * Reports only the local flag, so a delegate closed elsewhere still reads as open here.
	 */
	public boolean isClosed() throws SQLException {
		return this.isClosed;
	}		
}
