/*
 * Wraps an Oracle callable statement so that its executions can be traced, while each JDBC call is
 * forwarded to the wrapped driver statement oCstmt. Parameter setters first pass the value to the
 * driver and then record a type label and a printable value in htSqlBinds, keyed by Integer index
 * or String name. The parameterless and single-String execute methods build a descriptor from the
 * connection wrapper's url and userName, the optional statement hash and application-info length,
 * the recorded binds and the SQL text. They hand it to TraceGW.traceBegin and call
 * TraceGW.traceEnd from a finally block with the outcome. The constructor runs setSqlInfo once,
 * which may derive an application-info string and push it to the underlying connection. Recorded
 * binds persist across executions until clearParameters replaces the table.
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
import java.math.BigDecimal;
import java.sql.Array;
import java.sql.Blob;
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
import java.util.Hashtable;
import java.util.Map;

import oracle.jdbc.driver.OracleCallableStatement;

/**
 * Extending the driver class lets this object be passed where that type is expected, yet the shown
 * methods never use inherited state and delegate to oCstmt instead, so a superclass method not
 * overridden here would act on this wrapper's own inherited state rather than on oCstmt.
 */
public class OracleCallableStatementWrapper extends oracle.jdbc.driver.OracleCallableStatement
{
  /**
   * Connection wrapper that created this statement; its url, userName, oracleVersionType and
   * orgConn feed setSqlInfo and the trace descriptors, and getConnection returns it.
   */
  protected OracleConnectionWrapper wrapConn = null;
  /**
   * Driver statement that receives every delegated call; only the three-argument constructor sets
   * it, so after the no-argument constructor it stays null.
   */
  private OracleCallableStatement oCstmt = null;  
  
  /**
   * Set by close only after the driver close returns normally; isClosed reports this flag and does
   * not ask the driver.
   */
  protected boolean isClosed = false;  
  /**
   * Application-info string from TraceGW with a dash and its own length appended, or null when
   * application-info tracing is off, the connection is marked ORACLE_NONE, or TraceGW returned
   * null; a non-null value switches the descriptor to the url!hash-len form.
   */
  protected String appInfo =  null;
  protected String sqlText = null;
  /**
   * Non-negative identifier for this statement in trace descriptors; stays -1 unless setSqlInfo
   * computed it.
   */
  protected int stmtHashCode = -1;
  /**
   * Length of appInfo as TraceGW returned it, measured before the dash-and-length suffix is added;
   * -1 when there is no appInfo.
   */
  protected int appInfoLen = -1;
  /**
   * Trace category passed to every traceBegin and traceEnd call; the registerOutParameter methods
   * take a parameter with the same name, which shadows this field inside them.
   */
  protected int sqlType = Constants.TYPE_JCSQL;
  
  /**
   * Positional setters key entries by Integer and named setters by String, so both kinds coexist
   * in one table; a later set on the same key overwrites the earlier entry, and Hashtable rejects
   * null keys and values.
   */
  protected java.util.Hashtable htSqlBinds = new java.util.Hashtable();
  
  /**
   * Leaves every field at its initializer and skips setSqlInfo, so appInfo stays null and
   * stmtHashCode stays -1.
   */
  public OracleCallableStatementWrapper(){}

  /**
   * The three assignments must precede setSqlInfo, because it reads wrapConn and oCstmt to derive
   * the hash and the application info.
   */
  public OracleCallableStatementWrapper(OracleConnectionWrapper wrapConn, OracleCallableStatement s, String sqlText)
  {
    this.wrapConn = wrapConn;    
    this.oCstmt = s;
    this.sqlText = sqlText;
    setSqlInfo();        
  }
  
  /**
   * Returns the live table, not a copy, so a caller's changes show up in later trace descriptors;
   * after clearParameters the reference handed out earlier is no longer the statement's table.
   */
  public Hashtable getSqlBindValues()
  {
    return htSqlBinds;
  }
  
  /**
   * Any Throwable from the put, such as a NullPointerException for a null key or value, is
   * swallowed, so recording can never make a driver call that already succeeded fail.
   */
  public void addSqlBindValue(Integer idx, SqlBindValue sbv)
  {
    try
    {
      htSqlBinds.put(idx, sbv);
    }catch(Throwable e){}
  }  

  /**
   * Named counterpart of the Integer overload; a null parameterName is dropped silently by the
   * same catch.
   */
  public void addSqlBindValue(String name, SqlBindValue sbv)
  {
    try
    {
      htSqlBinds.put(name, sbv);
    }catch(Throwable e){}
  }

  /**
   * Swaps in a new table instead of clearing the old one, so a table previously returned by
   * getSqlBindValues keeps its entries.
   */
  protected void clearSqlBindValue()
  {
    htSqlBinds = new java.util.Hashtable();
  }  

  /**
   * Derives stmtHashCode and appInfo once per statement and, when appInfo exists, sends it to the
   * original connection through DBUtil; every Exception is swallowed so construction does not fail
   * on tracing problems.
   */
  private void setSqlInfo()
  {      
    // For a connection flagged ORACLE_NONE nothing is derived, which leaves appInfo null and both
    // counters at -1.
    if(wrapConn.oracleVersionType == Constants.ORACLE_NONE) return;    
    try
    {
      if(Config.traceJdbcApplicationInfo)
      { 
        // Hashes the concatenation of the driver statement's hash code and the current time in
        // milliseconds; for example hash 12345 at time 1000 hashes the string "123451000", so the
        // same driver statement wrapped at different moments gets different values.
        this.stmtHashCode = new StringBuilder(String.valueOf(oCstmt.hashCode()) + String.valueOf(System.currentTimeMillis())).toString().hashCode();
        // Negates a negative result to keep the identifier non-negative, e.g. -77 becomes 77;
        // Integer.MIN_VALUE negates to itself and stays negative.
        if(this.stmtHashCode < 0) this.stmtHashCode *= -1;
        this.appInfo = TraceGW.getApplicationInfo(this.stmtHashCode);
        if(this.appInfo != null)
        {
          // The length is taken before the suffix is appended, so for an appInfo of "abc"
          // appInfoLen is 3 and appInfo becomes "abc-3".
          this.appInfoLen = this.appInfo.length();
          this.appInfo = new StringBuilder(appInfo).append("-").append(this.appInfoLen).toString();
        }
      }    
      // Also reached when the config flag is off; appInfo is then still null and nothing is sent
      // to the connection.
      if(this.appInfo != null && this.wrapConn != null)
      {	
    	DBUtil.setApplicationClientInfo(wrapConn.orgConn, this.appInfo);
      }          
    }catch(Exception e){}    
  }
        
  /**
   * Out-parameter registrations are forwarded unchanged and never recorded in htSqlBinds; the
   * sqlType argument here is the JDBC type code given to the driver, not the trace category field.
   */
  public void registerOutParameter(int parameterIndex, int sqlType) throws SQLException
  {
    oCstmt.registerOutParameter(parameterIndex, sqlType);
  }
  
  public void registerOutParameter(int parameterIndex, int sqlType, int scale) throws SQLException
  {
    oCstmt.registerOutParameter(parameterIndex, sqlType, scale);
  }
  
  /**
   * Every getter forwards to the driver, so wasNull reflects the last value read from oCstmt
   * through any of these getters.
   */
  public boolean wasNull() throws SQLException
  {
    return oCstmt.wasNull();
  }
  
  public String getString(int parameterIndex) throws SQLException
  {
    return oCstmt.getString(parameterIndex);
  }
  
  public boolean getBoolean(int parameterIndex) throws SQLException
  {
    return oCstmt.getBoolean(parameterIndex);
  }
  
  public byte getByte(int parameterIndex) throws SQLException
  {
    return oCstmt.getByte(parameterIndex);
  }
  
  public short getShort(int parameterIndex) throws SQLException
  {
    return oCstmt.getShort(parameterIndex);
  }
  
  public int getInt(int parameterIndex) throws SQLException
  {
    return oCstmt.getInt(parameterIndex);
  }
  
  public long getLong(int parameterIndex) throws SQLException
  {
    return oCstmt.getLong(parameterIndex);
  }
  
  public float getFloat(int parameterIndex) throws SQLException
  {
    return oCstmt.getFloat(parameterIndex);
  }
  
  public double getDouble(int parameterIndex) throws SQLException
  {
    return oCstmt.getDouble(parameterIndex);
  }
  
  /**
   * The scale overload is passed through as-is, so any rounding to the given scale is done by the
   * driver.
   */
  public BigDecimal getBigDecimal(int parameterIndex, int scale) throws SQLException
  {
    return oCstmt.getBigDecimal(parameterIndex, scale);
  }
  
  public byte[] getBytes(int parameterIndex) throws SQLException
  {
    return oCstmt.getBytes(parameterIndex);
  }
  
  public java.sql.Date getDate(int parameterIndex) throws SQLException
  {
    return oCstmt.getDate(parameterIndex);
  }
  
  public java.sql.Time getTime(int parameterIndex) throws SQLException
  {
    return oCstmt.getTime(parameterIndex);
  }
  
  public java.sql.Timestamp getTimestamp(int parameterIndex) throws SQLException
  {
    return oCstmt.getTimestamp(parameterIndex);
  }
  
  public Object getObject(int parameterIndex) throws SQLException
  {
    return oCstmt.getObject(parameterIndex);
  }
  
  public BigDecimal getBigDecimal(int parameterIndex) throws SQLException
  {
    return oCstmt.getBigDecimal(parameterIndex);
  }
  
  public Ref getRef(int i) throws SQLException
  {
    return oCstmt.getRef(i);
  }
  
  public Blob getBlob(int i) throws SQLException
  {
    return oCstmt.getBlob(i);
  }
  
  public Clob getClob(int i) throws SQLException
  {
    return oCstmt.getClob(i);
  }
  
  public Array getArray(int i) throws SQLException
  {
    return oCstmt.getArray(i);
  }
  
  public java.sql.Date getDate(int parameterIndex, java.util.Calendar cal) throws SQLException
  {
    return oCstmt.getDate(parameterIndex, cal);
  }
  
  public java.sql.Time getTime(int parameterIndex, java.util.Calendar cal) throws SQLException
  {
    return oCstmt.getTime(parameterIndex, cal);
  }
  
  public java.sql.Timestamp getTimestamp(int parameterIndex, java.util.Calendar cal) throws SQLException
  {
    return oCstmt.getTimestamp(parameterIndex, cal);
  }
  
  /**
   * typeName is handed straight to the driver together with the type code and is not recorded
   * anywhere in this wrapper.
   */
  public void registerOutParameter(int paramIndex, int sqlType, String typeName) throws SQLException
  {
    oCstmt.registerOutParameter(paramIndex, sqlType, typeName);
  }
  
  public void registerOutParameter(String parameterName, int sqlType) throws SQLException
  {
    oCstmt.registerOutParameter(parameterName, sqlType);
  }
  
  public void registerOutParameter(String parameterName, int sqlType, int scale) throws SQLException
  {
    oCstmt.registerOutParameter(parameterName, sqlType, scale);
  }
  
  public void registerOutParameter(String parameterName, int sqlType, String typeName) throws SQLException
  {
    oCstmt.registerOutParameter(parameterName, sqlType, typeName);
  }
  
  public java.net.URL getURL(int parameterIndex) throws SQLException
  {
    return oCstmt.getURL(parameterIndex);
  }
  
  /**
   * Records the label URL with an empty value, so the trace shows that a URL was bound but not
   * which one; since recording follows the driver call, a bind the driver rejects with an
   * exception leaves no entry.
   */
  public void setURL(String parameterName, java.net.URL val) throws SQLException
  {
    oCstmt.setURL(parameterName, val);
    addSqlBindValue(parameterName, new SqlBindValue("URL", ""));
  }
  
  /**
   * Both named setNull overloads record the text null as the value; the SQL type code and type
   * name are not kept.
   */
  public void setNull(String parameterName, int sqlType) throws SQLException
  {
    oCstmt.setNull(parameterName, sqlType);
    addSqlBindValue(parameterName, new SqlBindValue("null", "null"));
  }
  
  public void setBoolean(String parameterName, boolean x) throws SQLException
  {
    oCstmt.setBoolean(parameterName, x);
    // String.valueOf renders primitives as text, e.g. true becomes "true" and a byte 7 becomes
    // "7".
    addSqlBindValue(parameterName, new SqlBindValue("boolean", String.valueOf(x)));
  }
  
  public void setByte(String parameterName, byte x) throws SQLException
  {
    oCstmt.setByte(parameterName, x);
    addSqlBindValue(parameterName, new SqlBindValue("byte", String.valueOf(x)));
  }
  
  public void setShort(String parameterName, short x) throws SQLException
  {
    oCstmt.setShort(parameterName, x);
    addSqlBindValue(parameterName, new SqlBindValue("short", String.valueOf(x)));
  }
  
  public void setInt(String parameterName, int x) throws SQLException
  {
    oCstmt.setInt(parameterName, x);
    addSqlBindValue(parameterName, new SqlBindValue("int", String.valueOf(x)));
  }
  
  public void setLong(String parameterName, long x) throws SQLException
  {
    oCstmt.setLong(parameterName, x);
    addSqlBindValue(parameterName, new SqlBindValue("long", String.valueOf(x)));
  }
  
  public void setFloat(String parameterName, float x) throws SQLException
  {
    oCstmt.setFloat(parameterName, x);
    addSqlBindValue(parameterName, new SqlBindValue("float", String.valueOf(x)));
  }
  
  public void setDouble(String parameterName, double x) throws SQLException
  {
    oCstmt.setDouble(parameterName, x);
    addSqlBindValue(parameterName, new SqlBindValue("double", String.valueOf(x)));
  }
  
  public void setBigDecimal(String parameterName, BigDecimal x) throws SQLException
  {
    oCstmt.setBigDecimal(parameterName, x);
    // String.valueOf turns a null BigDecimal into the text "null" instead of throwing.
    addSqlBindValue(parameterName, new SqlBindValue("BigDecimal", String.valueOf(x)));
  }
  
  public void setString(String parameterName, String x) throws SQLException
  {
    oCstmt.setString(parameterName, x);
    // The raw string, possibly null, is passed to SqlBindValue as the value without any
    // conversion.
    addSqlBindValue(parameterName, new SqlBindValue("String", x));    
  }
  
  public void setBytes(String parameterName, byte[] x) throws SQLException
  {
    oCstmt.setBytes(parameterName, x);
    // Bytes are decoded with the platform default charset, so binary data may show as unreadable
    // text; a null array is recorded as the literal "null".
    addSqlBindValue(parameterName, new SqlBindValue("byte[]", x == null ? "null" : new String(x)));        
  }
  
  public void setDate(String parameterName, java.sql.Date x) throws SQLException
  {
    oCstmt.setDate(parameterName, x);
    // The null check avoids calling toString on a null Date; the Calendar overloads below record
    // the same text and ignore the Calendar.
    if(x == null)
      addSqlBindValue(parameterName, new SqlBindValue("Date", "null"));        
    else
      addSqlBindValue(parameterName, new SqlBindValue("Date", x.toString()));        
  }
  
  public void setTime(String parameterName, java.sql.Time x) throws SQLException
  {
    oCstmt.setTime(parameterName, x);
    if(x == null)
      addSqlBindValue(parameterName, new SqlBindValue("Time", "null"));        
    else
      addSqlBindValue(parameterName, new SqlBindValue("Time", x.toString()));        
  }
  
  public void setTimestamp(String parameterName, java.sql.Timestamp x) throws SQLException
  {
    oCstmt.setTimestamp(parameterName, x);
    if(x == null)
      addSqlBindValue(parameterName, new SqlBindValue("Timestamp", "null"));        
    else
      addSqlBindValue(parameterName, new SqlBindValue("Timestamp", x.toString()));            
  }
  
  public void setAsciiStream(String parameterName, java.io.InputStream x, int length) throws SQLException
  {
    oCstmt.setAsciiStream(parameterName, x, length);
    // Records String.valueOf of the stream object itself rather than its length or contents, so
    // the stream is not read here.
    addSqlBindValue(parameterName, new SqlBindValue("InputStream", String.valueOf(x)));
  }
  
  public void setBinaryStream(String parameterName, java.io.InputStream x, int length) throws SQLException
  {
    oCstmt.setBinaryStream(parameterName, x, length);
    addSqlBindValue(parameterName, new SqlBindValue("InputStream", String.valueOf(x)));    
  }
  
  /**
   * Object binds record an empty value whatever x, targetSqlType or scale are, so the trace only
   * shows that an object was bound.
   */
  public void setObject(String parameterName, Object x, int targetSqlType, int scale) throws SQLException
  {
    oCstmt.setObject(parameterName, x, targetSqlType, scale);
    addSqlBindValue(parameterName, new SqlBindValue("Object", ""));
  }
  
  public void setObject(String parameterName, Object x, int targetSqlType) throws SQLException
  {
    oCstmt.setObject(parameterName, x, targetSqlType);
    addSqlBindValue(parameterName, new SqlBindValue("Object", ""));    
  }
  
  public void setObject(String parameterName, Object x) throws SQLException
  {
    oCstmt.setObject(parameterName, x);
    addSqlBindValue(parameterName, new SqlBindValue("Object", ""));    
  }
  
  public void setCharacterStream(String parameterName, java.io.Reader reader, int length) throws SQLException
  {
    oCstmt.setCharacterStream(parameterName, reader, length);
    // Records the declared length instead of the characters, e.g. a reader declared with length
    // 200 shows "200", which leaves the reader unread for the driver.
    addSqlBindValue(parameterName, new SqlBindValue("Reader", String.valueOf(length)));    
  }
  
  public void setDate(String parameterName, java.sql.Date x, java.util.Calendar cal) throws SQLException
  {
    oCstmt.setDate(parameterName, x, cal);
    if(x == null)
      addSqlBindValue(parameterName, new SqlBindValue("Date", "null"));        
    else
      addSqlBindValue(parameterName, new SqlBindValue("Date", x.toString()));        
  }
  
  public void setTime(String parameterName, java.sql.Time x, java.util.Calendar cal) throws SQLException
  {
    oCstmt.setTime(parameterName, x, cal);
    if(x == null)
      addSqlBindValue(parameterName, new SqlBindValue("Time", "null"));        
    else
      addSqlBindValue(parameterName, new SqlBindValue("Time", x.toString()));  
  }

  public void setTimestamp(String parameterName, java.sql.Timestamp x, java.util.Calendar cal) throws SQLException
  {
    oCstmt.setTimestamp(parameterName, x, cal);
    if(x == null)
      addSqlBindValue(parameterName, new SqlBindValue("Timestamp", "null"));        
    else
      addSqlBindValue(parameterName, new SqlBindValue("Timestamp", x.toString()));      
  }
  
  public void setNull(String parameterName, int sqlType, String typeName) throws SQLException
  {
    oCstmt.setNull(parameterName, sqlType, typeName);    
    addSqlBindValue(parameterName, new SqlBindValue("null", "null"));    
  }
  
  /**
   * Named getters forward unchanged, like their positional counterparts above.
   */
  public String getString(String parameterName) throws SQLException
  {
    return oCstmt.getString(parameterName);
  }
  
  public boolean getBoolean(String parameterName) throws SQLException
  {
    return oCstmt.getBoolean(parameterName);
  }
  
  public byte getByte(String parameterName) throws SQLException
  {
    return oCstmt.getByte(parameterName);
  }
  
  public short getShort(String parameterName) throws SQLException
  {
    return oCstmt.getShort(parameterName);
  }
  
  public int getInt(String parameterName) throws SQLException
  {
    return oCstmt.getInt(parameterName);
  }
  
  public long getLong(String parameterName) throws SQLException
  {
    return oCstmt.getLong(parameterName);
  }
  
  public float getFloat(String parameterName) throws SQLException
  {
    return oCstmt.getFloat(parameterName);
  }
  
  public double getDouble(String parameterName) throws SQLException
  {
    return oCstmt.getDouble(parameterName);
  }
  
  public byte[] getBytes(String parameterName) throws SQLException
  {
    return oCstmt.getBytes(parameterName);
  }
  
  public java.sql.Date getDate(String parameterName) throws SQLException
  {
    return oCstmt.getDate(parameterName);
  }
  
  public java.sql.Time getTime(String parameterName) throws SQLException
  {
    return oCstmt.getTime(parameterName);
  }
  
  public java.sql.Timestamp getTimestamp(String parameterName) throws SQLException
  {
    return oCstmt.getTimestamp(parameterName);
  }
  
  public Object getObject(String parameterName) throws SQLException
  {
    return oCstmt.getObject(parameterName);
  }
  
  public BigDecimal getBigDecimal(String parameterName) throws SQLException
  {
    return oCstmt.getBigDecimal(parameterName);
  }
  
  public Ref getRef(String parameterName) throws SQLException
  {
    return oCstmt.getRef(parameterName);
  }
  
  public Blob getBlob(String parameterName) throws SQLException
  {
    return oCstmt.getBlob(parameterName);
  }
  
  public Clob getClob(String parameterName) throws SQLException
  {
    return oCstmt.getClob(parameterName);
  }
  
  public Array getArray(String parameterName) throws SQLException
  {
    return oCstmt.getArray(parameterName);
  }
  
  public java.sql.Date getDate(String parameterName, java.util.Calendar cal) throws SQLException
  {
    return oCstmt.getDate(parameterName, cal);
  }
  
  public java.sql.Time getTime(String parameterName, java.util.Calendar cal) throws SQLException
  {
    return oCstmt.getTime(parameterName, cal);
  }
  
  public java.sql.Timestamp getTimestamp(String parameterName, java.util.Calendar cal) throws SQLException
  {
    return oCstmt.getTimestamp(parameterName, cal);
  }
  
  public java.net.URL getURL(String parameterName) throws SQLException
  {
    return oCstmt.getURL(parameterName);
  }
  
  /**
   * Builds the trace descriptor before running the driver query; for url U, stmtHashCode 42 and
   * appInfoLen 3 it starts "U!42-3^^", without appInfo just "U^^", then follow the user name, any
   * bind string, "||" and the SQL text.
   */
  public ResultSet executeQuery() throws SQLException
  { 
    // Stays -1 if building the descriptor or traceBegin throws, and that value still reaches
    // traceEnd in the finally block.
    int quavilixCallDepth = -1;
    StringBuffer sbSqlInfo = new StringBuffer();
    String bindStr = null;
    ResultSet rs = null;
    SQLException sqle = null;
    try
    {
      if(appInfo != null) 
      {
    	sbSqlInfo.append(new StringBuilder(String.valueOf(this.wrapConn.url)).append("!").append(stmtHashCode).append("-").append(this.appInfoLen).toString()).append("^^");
      }
      else
      {
    	sbSqlInfo.append(this.wrapConn.url).append("^^");
      }  
      sbSqlInfo.append(this.wrapConn.userName);
      // SqlUtil renders the recorded binds; a null result adds nothing, so the user name runs
      // straight into the "||" separator.
      bindStr = SqlUtil.getSqlBindString(htSqlBinds);
      if(bindStr != null) sbSqlInfo.append(bindStr);
      sbSqlInfo.append("||");
      sbSqlInfo.append(sqlText);
        
      // "()" tags the parameterless variant, while the variants that take SQL text pass
      // "(String)".
      quavilixCallDepth = TraceGW.traceBegin(this, sqlType, null, null, sbSqlInfo.toString(), "()", 0);
      rs = oCstmt.executeQuery();
      return rs;
    }catch(SQLException e)
    {
      // Only a SQLException is captured for traceEnd; a RuntimeException still runs the finally
      // block but with sqle left null.
      sqle = e;
      throw e;
    }finally
    {
      // Runs on success and failure alike, with rs null when the driver threw; the recorded binds
      // are not cleared afterwards, so a re-execution reports the same binds unless they are
      // reset.
      TraceGW.traceEnd(this, sqlType, null, null, null, quavilixCallDepth, rs, sqle);
    }
  }
  
  /**
   * Same descriptor and trace bracket as executeQuery, but traceEnd receives the label
   * "executeUpdate" and the row count instead of a result set.
   */
  public int executeUpdate() throws SQLException
  {
    int quavilixCallDepth = -1;
    // Remains 0 when the driver throws, which is then the count traceEnd receives.
    int updateRows = 0;
    StringBuffer sbSqlInfo = new StringBuffer();
    String bindStr = null;
    SQLException sqle = null;
    
    try
    {
      if(appInfo != null) 
      {
    	sbSqlInfo.append(new StringBuilder(String.valueOf(this.wrapConn.url)).append("!").append(stmtHashCode).append("-").append(this.appInfoLen).toString()).append("^^");
      }
      else
      {
    	sbSqlInfo.append(this.wrapConn.url).append("^^");
      }  
      sbSqlInfo.append(this.wrapConn.userName);
      bindStr = SqlUtil.getSqlBindString(htSqlBinds);
      if(bindStr != null) sbSqlInfo.append(bindStr);
      sbSqlInfo.append("||");
      sbSqlInfo.append(sqlText);
        
      quavilixCallDepth = TraceGW.traceBegin(this, sqlType, null, null, sbSqlInfo.toString(), "()", 0);
      updateRows = oCstmt.executeUpdate();
      return updateRows;
    }catch(SQLException e)
    {
      sqle = e;
      throw e;
    }finally
    {
      TraceGW.traceEnd(this, sqlType, null, "executeUpdate", null, quavilixCallDepth, updateRows, sqle);
    }
  }
  
  public void setNull(int idx, int sqlType) throws SQLException
  {
    oCstmt.setNull(idx, sqlType);
    // Positional setters box the index, so their keys never collide with the String keys of named
    // setters; a null bind again records the text null.
    addSqlBindValue(new Integer(idx), new SqlBindValue("null", "null"));    
  }
  
  public void setBoolean(int idx, boolean x) throws SQLException
  {
    oCstmt.setBoolean(idx, x);
    addSqlBindValue(new Integer(idx), new SqlBindValue("boolean", String.valueOf(x)));        
  }
  
  public void setByte(int idx, byte x) throws SQLException
  {
    oCstmt.setByte(idx, x);
    addSqlBindValue(new Integer(idx), new SqlBindValue("byte", String.valueOf(x)));            
  }
  
  public void setShort(int idx, short x) throws SQLException
  {
    oCstmt.setShort(idx, x);
    addSqlBindValue(new Integer(idx), new SqlBindValue("short", String.valueOf(x)));            
  }
  
  public void setInt(int idx, int x) throws SQLException
  {
    oCstmt.setInt(idx, x);
    addSqlBindValue(new Integer(idx), new SqlBindValue("int", String.valueOf(x)));                
  }
  
  public void setLong(int idx, long x) throws SQLException
  {
    oCstmt.setLong(idx, x);
    addSqlBindValue(new Integer(idx), new SqlBindValue("long", String.valueOf(x)));                
  }
  
  public void setFloat(int idx, float x) throws SQLException
  {
    oCstmt.setFloat(idx, x);
    addSqlBindValue(new Integer(idx), new SqlBindValue("float", String.valueOf(x)));                    
  }
  
  public void setDouble(int idx, double x) throws SQLException
  {
    oCstmt.setDouble(idx, x);
    addSqlBindValue(new Integer(idx), new SqlBindValue("double", String.valueOf(x)));                    
  }
  
  public void setBigDecimal(int idx, BigDecimal x) throws SQLException
  {
    oCstmt.setBigDecimal(idx, x);
    addSqlBindValue(new Integer(idx), new SqlBindValue("BigDecimal", String.valueOf(x)));                    
  }
  
  public void setString(int idx, String x) throws SQLException
  {
    oCstmt.setString(idx, x);
    addSqlBindValue(new Integer(idx), new SqlBindValue("String", x));                            
  }
  
  public void setBytes(int idx, byte[] x) throws SQLException
  {
    oCstmt.setBytes(idx, x);    
    addSqlBindValue(new Integer(idx), new SqlBindValue("byte[]", x == null ? "null" : new String(x)));                                
  }
  
  public void setDate(int idx, java.sql.Date x) throws SQLException
  {
    oCstmt.setDate(idx, x);
    if(x == null)
      addSqlBindValue(new Integer(idx), new SqlBindValue("Date", "null"));                                    
    else
      addSqlBindValue(new Integer(idx), new SqlBindValue("Date", x.toString()));
  }
  
  public void setTime(int idx, java.sql.Time x) throws SQLException
  {
    oCstmt.setTime(idx, x);     
    if(x == null)
      addSqlBindValue(new Integer(idx), new SqlBindValue("Time", "null"));                                    
    else
      addSqlBindValue(new Integer(idx), new SqlBindValue("Time", x.toString()));
  }
  
  public void setTimestamp(int idx, java.sql.Timestamp x) throws SQLException
  {
    oCstmt.setTimestamp(idx, x);
    if(x == null)
      addSqlBindValue(new Integer(idx), new SqlBindValue("Timestamp", "null"));                                    
    else
      addSqlBindValue(new Integer(idx), new SqlBindValue("Timestamp", x.toString()));    
  }
  
  public void setAsciiStream(int idx, java.io.InputStream x, int length) throws SQLException
  {
    oCstmt.setAsciiStream(idx, x, length);
    // Unlike the named ASCII stream setter, the positional stream setters record the declared
    // length, e.g. "512", rather than the stream object.
    addSqlBindValue(new Integer(idx), new SqlBindValue("InputStream", String.valueOf(length)));                                
  }
  
  /**
   * Recorded under the same InputStream label as the other stream setters, so the trace does not
   * tell the three stream kinds apart.
   */
  public void setUnicodeStream(int idx, java.io.InputStream x, int length) throws SQLException
  {
    oCstmt.setUnicodeStream(idx, x, length);
    addSqlBindValue(new Integer(idx), new SqlBindValue("InputStream", String.valueOf(length)));                                    
     
  }
  
  public void setBinaryStream(int idx, java.io.InputStream x, int length) throws SQLException
  {
    oCstmt.setBinaryStream(idx, x, length);
    addSqlBindValue(new Integer(idx), new SqlBindValue("InputStream", String.valueOf(length)));                                    
  }
  
  /**
   * Driver parameters are cleared first; if that call throws, the recorded binds are left
   * untouched.
   */
  public void clearParameters() throws SQLException
  {
    oCstmt.clearParameters();
    clearSqlBindValue();
  }
  
  public void setObject(int idx, Object x, int targetSqlType, int scale) throws SQLException
  {
    oCstmt.setObject(idx, x, targetSqlType, scale);
    addSqlBindValue(new Integer(idx), new SqlBindValue("Object", ""));
  }
  
  public void setObject(int idx, Object x, int targetSqlType) throws SQLException
  {
    oCstmt.setObject(idx, x, targetSqlType);
    addSqlBindValue(new Integer(idx), new SqlBindValue("Object", ""));
  }
  
  public void setObject(int idx, Object x) throws SQLException
  {
    oCstmt.setObject(idx, x);
    addSqlBindValue(new Integer(idx), new SqlBindValue("Object", ""));
  }
  
  /**
   * Traced like executeQuery; result stays false when the driver throws and is what traceEnd
   * receives in that case.
   */
  public boolean execute() throws SQLException
  {
    boolean result = false;
    int quavilixCallDepth = -1;
    StringBuffer sbSqlInfo = new StringBuffer();
    String bindStr = null;
    SQLException sqle = null;
    
    try
    {
      if(appInfo != null) 
      {
    	sbSqlInfo.append(new StringBuilder(String.valueOf(this.wrapConn.url)).append("!").append(stmtHashCode).append("-").append(this.appInfoLen).toString()).append("^^");
      }
      else
      {
    	sbSqlInfo.append(this.wrapConn.url).append("^^");
      }  
      sbSqlInfo.append(this.wrapConn.userName);
      bindStr = SqlUtil.getSqlBindString(htSqlBinds);
      if(bindStr != null) sbSqlInfo.append(bindStr);
      sbSqlInfo.append("||");
      sbSqlInfo.append(sqlText);
        
      quavilixCallDepth = TraceGW.traceBegin(this, sqlType, null, null, sbSqlInfo.toString(), "()", 0);
      
      result = oCstmt.execute();
      return result;
      
    }catch(SQLException e)
    {
      sqle = e;
      throw e;
    }finally
    {
      TraceGW.traceEnd(this, sqlType, null, null, null, quavilixCallDepth, result, sqle);
    }
  }
  
  /**
   * Batches are not traced: neither addBatch nor executeBatch snapshots or clears htSqlBinds, so
   * after a batch the table holds the latest value set for each key.
   */
  public void addBatch() throws SQLException
  {
    oCstmt.addBatch();
  }
  
  public void setCharacterStream(int idx, java.io.Reader reader, int length) throws SQLException
  {
    oCstmt.setCharacterStream(idx, reader, length);    
    addSqlBindValue(new Integer(idx), new SqlBindValue("Reader", String.valueOf(length)));                                    
  }
  
  /**
   * Ref, Blob, Clob and Array binds record only their type label with an empty value.
   */
  public void setRef(int idx, Ref x) throws SQLException
  {
    oCstmt.setRef(idx, x);
    addSqlBindValue(new Integer(idx), new SqlBindValue("Ref", ""));                                        
  }
  
  public void setBlob(int idx, Blob x) throws SQLException
  {
    oCstmt.setBlob(idx, x);
    addSqlBindValue(new Integer(idx), new SqlBindValue("Blob", ""));                                        
  }
  
  public void setClob(int idx, Clob x) throws SQLException
  {
    oCstmt.setClob(idx, x);    
    addSqlBindValue(new Integer(idx), new SqlBindValue("Clob", ""));                                        
  }
  
  public void setArray(int idx, Array x) throws SQLException
  {
    oCstmt.setArray(idx, x);    
    addSqlBindValue(new Integer(idx), new SqlBindValue("Array", ""));                                        
  }
  
  public ResultSetMetaData getMetaData() throws SQLException
  {
    return oCstmt.getMetaData();
  }
  
  public void setDate(int idx, java.sql.Date x, java.util.Calendar cal) throws SQLException
  {
    oCstmt.setDate(idx, x, cal);
    if(x == null)
      addSqlBindValue(new Integer(idx), new SqlBindValue("Date", "null"));                                    
    else
      addSqlBindValue(new Integer(idx), new SqlBindValue("Date", x.toString()));
  }
  
  public void setTime(int idx, java.sql.Time x, java.util.Calendar cal) throws SQLException
  {
    oCstmt.setTime(idx, x, cal);
    if(x == null)
      addSqlBindValue(new Integer(idx), new SqlBindValue("Time", "null"));                                    
    else
      addSqlBindValue(new Integer(idx), new SqlBindValue("Time", x.toString()));
  }
  
  public void setTimestamp(int idx, java.sql.Timestamp x, java.util.Calendar cal) throws SQLException
  {
    oCstmt.setTimestamp(idx, x, cal);
    if(x == null)
      addSqlBindValue(new Integer(idx), new SqlBindValue("Timestamp", "null"));                                    
    else
      addSqlBindValue(new Integer(idx), new SqlBindValue("Timestamp", x.toString()));
  }
  
  public void setNull(int idx, int sqlType, String typeName) throws SQLException
  {
    oCstmt.setNull(idx, sqlType, typeName);
    addSqlBindValue(new Integer(idx), new SqlBindValue("null", "null"));                                    
  }
  
  public void setURL(int idx, java.net.URL x) throws SQLException
  {
    oCstmt.setURL(idx, x); 
    addSqlBindValue(new Integer(idx), new SqlBindValue("URL", ""));
  }
  
  public ParameterMetaData getParameterMetaData() throws SQLException
  {
    return oCstmt.getParameterMetaData();
  }
  
  /**
   * Returns the connection wrapper that produced this statement, not the underlying orgConn.
   */
  public Connection getConnection() throws SQLException
  {
    return wrapConn;
  }
  
  /**
   * Overwrites sqlText before tracing, so a later parameterless execute reports this SQL instead
   * of the text given at construction.
   */
  public ResultSet executeQuery(String sql) throws SQLException
  {
    int quavilixCallDepth = -1;
    StringBuffer sbSqlInfo = new StringBuffer();
    this.sqlText = sql;    
    SQLException sqle = null;
    ResultSet rs = null;
    
    try
    {
      if(appInfo != null) 
      {
    	sbSqlInfo.append(new StringBuilder(String.valueOf(this.wrapConn.url)).append("!").append(stmtHashCode).append("-").append(this.appInfoLen).toString()).append("^^");
      }
      else
      {
    	sbSqlInfo.append(this.wrapConn.url).append("^^");
      }  
            
      // No bind string is inserted in this variant, so the user name is followed directly by "||".
      sbSqlInfo.append(this.wrapConn.userName).append("||");
      sbSqlInfo.append(sqlText);
        
      quavilixCallDepth = TraceGW.traceBegin(this, sqlType, null, null, sbSqlInfo.toString(), "(String)", 0);
      
      rs = oCstmt.executeQuery(sql);            
      return rs;
      
    }catch(SQLException e)
    {
      sqle = e;
      throw e;
    }finally
    {
      TraceGW.traceEnd(this, sqlType, null, null, null, quavilixCallDepth, rs, sqle);
    }      
  }
  
  /**
   * Same as executeQuery(String) apart from the "executeUpdate" label and the row count, which is
   * 0 on failure.
   */
  public int executeUpdate(String sql) throws SQLException
  {
    int quavilixCallDepth = -1;
    int updateRows = 0;
    StringBuffer sbSqlInfo = new StringBuffer();
    this.sqlText = sql;
    SQLException sqle = null;
    
    try
    {
      if(appInfo != null) 
      {
    	sbSqlInfo.append(new StringBuilder(String.valueOf(this.wrapConn.url)).append("!").append(stmtHashCode).append("-").append(this.appInfoLen).toString()).append("^^");
      }
      else
      {
    	sbSqlInfo.append(this.wrapConn.url).append("^^");
      }  
            
      sbSqlInfo.append(this.wrapConn.userName).append("||");
      sbSqlInfo.append(sqlText);
        
      quavilixCallDepth = TraceGW.traceBegin(this, sqlType, null, null, sbSqlInfo.toString(), "(String)", 0);
      updateRows = oCstmt.executeUpdate(sql);
      return updateRows;
    }catch(SQLException e)
    {
      sqle = e;
      throw e;
    }finally
    {
      TraceGW.traceEnd(this, sqlType, null, "executeUpdate", null, quavilixCallDepth, updateRows, sqle);
    }
  }
  
  /**
   * The catch-and-rethrow blocks in these pass-through methods change nothing; each SQLException
   * from the driver propagates as-is.
   */
  public ResultSet getResultSet() throws SQLException
  {
    try
    { 
      return oCstmt.getResultSet();
      
    }catch(SQLException e)
    {
      throw e; 
    }
  }
  
  public int getMaxFieldSize() throws SQLException
  {
    try
    { 
      return oCstmt.getMaxFieldSize();
      
    }catch(SQLException e)
    {
      throw e; 
    }
  }
  
  public void setMaxFieldSize(int max) throws SQLException
  {
    try
    { 
      oCstmt.setMaxFieldSize(max);
      
    }catch(SQLException e)
    {
      throw e; 
    }
  }
  
  public int getMaxRows() throws SQLException
  {
    try
    { 
      return oCstmt.getMaxRows();
      
    }catch(SQLException e)
    {
      throw e; 
    }
  }
  
  public void setMaxRows(int max) throws SQLException
  {
    try
    { 
      oCstmt.setMaxRows(max);
      
    }catch(SQLException e)
    {
      throw e; 
    }
  }
  
  public void setEscapeProcessing(boolean enable) throws SQLException
  {
    try
    { 
      oCstmt.setEscapeProcessing(enable);
      
    }catch(SQLException e)
    {
      throw e; 
    } 
  }
  
  public int getQueryTimeout() throws SQLException
  {
    try
    { 
      return oCstmt.getQueryTimeout();
      
    }catch(SQLException e)
    {
      throw e; 
    } 
  }
  
  public void setQueryTimeout(int seconds) throws SQLException
  {
    try
    { 
      oCstmt.setQueryTimeout(seconds);
      
    }catch(SQLException e)
    {
      throw e; 
    }
  }
  
  public void cancel() throws SQLException
  {
    try
    { 
      oCstmt.cancel();
      
    }catch(SQLException e)
    {
      throw e; 
    }
  }
  
  public SQLWarning getWarnings() throws SQLException
  {
    try
    { 
      return oCstmt.getWarnings();
      
    }catch(SQLException e)
    {
      throw e; 
    }
  }
  
  public void clearWarnings() throws SQLException
  {
    try
    { 
      oCstmt.clearWarnings();
      
    }catch(SQLException e)
    {
      throw e; 
    }
  }
  
  public void setCursorName(String name) throws SQLException
  {
    try
    { 
      oCstmt.setCursorName(name);
      
    }catch(SQLException e)
    {
      throw e; 
    }
  }
  
  
  /**
   * Returns after the try block rather than inside it, which makes no difference to the order:
   * traceEnd in finally completes before the caller sees the result.
   */
  public boolean execute(String sql) throws SQLException
  {
    boolean result = false;
    int quavilixCallDepth = -1;
    StringBuffer sbSqlInfo = new StringBuffer();
    this.sqlText = sql;
    SQLException sqle = null;
    
    try
    {
      if(appInfo != null) 
      {
    	sbSqlInfo.append(new StringBuilder(String.valueOf(this.wrapConn.url)).append("!").append(stmtHashCode).append("-").append(this.appInfoLen).toString()).append("^^");
      }
      else
      {
    	sbSqlInfo.append(this.wrapConn.url).append("^^");
      }  
            
      sbSqlInfo.append(this.wrapConn.userName).append("||");
      sbSqlInfo.append(sqlText);
        
      quavilixCallDepth = TraceGW.traceBegin(this, sqlType, null, null, sbSqlInfo.toString(), "(String)", 0);
      result = oCstmt.execute(sql);
      
    }catch(SQLException e)
    {
      sqle = e;
      throw e; 
    }finally
    {
      TraceGW.traceEnd(this, sqlType, null, null, null, quavilixCallDepth, result, sqle);
    }
    
    return result;    
  }
  
  public int getUpdateCount() throws SQLException
  {
    try
    { 
      return oCstmt.getUpdateCount();
      
    }catch(SQLException e)
    {
      throw e; 
    }
  }
  
  public boolean getMoreResults() throws SQLException
  {
    try
    { 
      return oCstmt.getMoreResults();
      
    }catch(SQLException e)
    {
      throw e; 
    }
  }
  
  public void setFetchDirection(int direction) throws SQLException
  {
    try
    { 
      oCstmt.setFetchDirection(direction);
      
    }catch(SQLException e)
    {
      throw e; 
    }
  }
  
  public int getFetchDirection() throws SQLException
  {
    try
    { 
      return oCstmt.getFetchDirection();
      
    }catch(SQLException e)
    {
      throw e; 
    }
  }
  
  public void setFetchSize(int rows) throws SQLException
  {
    try
    { 
      oCstmt.setFetchSize(rows);
      
    }catch(SQLException e)
    {
      throw e; 
    }    
  }
  
  public int getFetchSize() throws SQLException
  {
    try
    { 
      return oCstmt.getFetchSize();
      
    }catch(SQLException e)
    {
      throw e; 
    }
  }
  
  public int getResultSetConcurrency() throws SQLException
  {
    try
    { 
      return oCstmt.getResultSetConcurrency();
      
    }catch(SQLException e)
    {
      throw e; 
    }
  }
  
  public int getResultSetType() throws SQLException
  {
    try
    { 
      return oCstmt.getResultSetType();
      
    }catch(SQLException e)
    {
      throw e; 
    }
  }    
  
  public void addBatch(String sql) throws SQLException
  {
    try
    { 
      oCstmt.addBatch(sql);
      
    }catch(SQLException e)
    {
      throw e; 
    }    
  }
  
  public void clearBatch() throws SQLException
  {
    try
    { 
      oCstmt.clearBatch();
      
    }catch(SQLException e)
    {
      throw e; 
    }        
  }
  
  /**
   * Runs the driver batch with no trace bracket around it.
   */
  public int[] executeBatch() throws SQLException
  {
    try
    { 
      return oCstmt.executeBatch();
      
    }catch(SQLException e)
    {
      throw e; 
    }    
  }
      
  /**
   * Delegates so that printed output shows the driver statement's text rather than this wrapper's.
   */
  public String toString()
  {
    return this.oCstmt.toString();
  }

  public boolean getMoreResults(int current) throws SQLException
  {
    try
    { 
      return oCstmt.getMoreResults(current);
      
    }catch(SQLException e)
    {
      throw e; 
    }
  }
  
  public ResultSet getGeneratedKeys() throws SQLException
  {
    try
    { 
      return oCstmt.getGeneratedKeys();
      
    }catch(SQLException e)
    {
      throw e; 
    }    
  }
  
  /**
   * These generated-keys and column variants forward directly: they neither trace nor update
   * sqlText.
   */
  public int executeUpdate(String sql, int autoGeneratedKeys) throws SQLException
  {
    try
    { 
      return oCstmt.executeUpdate(sql, autoGeneratedKeys);
      
    }catch(SQLException e)
    {
      throw e; 
    }        
  }
  public int executeUpdate(String sql, int[] columnIndexes) throws SQLException
  {
    try
    { 
      return oCstmt.executeUpdate(sql, columnIndexes);
      
    }catch(SQLException e)
    {
      throw e; 
    }            
  }
  public int executeUpdate(String sql, String[] columnNames) throws SQLException
  {
    try
    { 
      return oCstmt.executeUpdate(sql, columnNames);
      
    }catch(SQLException e)
    {
      throw e; 
    }                
  }
  public boolean execute(String sql, int autoGeneratedKeys) throws SQLException
  {
    try
    { 
      return oCstmt.execute(sql, autoGeneratedKeys);
      
    }catch(SQLException e)
    {
      throw e; 
    }                  
  }
  public boolean execute(String sql, int[] columnIndexes) throws SQLException
  {
    try
    { 
      return oCstmt.execute(sql, columnIndexes);
      
    }catch(SQLException e)
    {
      throw e; 
    }                              
  }
  public boolean execute(String sql, String[] columnNames) throws SQLException
  {
    try
    { 
      return oCstmt.execute(sql, columnNames);
      
    }catch(SQLException e)
    {
      throw e; 
    }                              
  }
  
  public int getResultSetHoldability() throws SQLException
  {
    try
    { 
      return oCstmt.getResultSetHoldability();
      
    }catch(SQLException e)
    {
      throw e; 
    }    
  }
  
  /**
   * Answers from the local flag, so a driver statement closed by other means is not reflected
   * here.
   */
  public boolean isClosed() throws SQLException
  {
    return isClosed;
  }
  
  /**
   * The flag is set after the driver close, so if close throws the wrapper still reports open;
   * htSqlBinds is left as it is.
   */
  public void close() throws SQLException
  {
    oCstmt.close();
    isClosed = true;
  }
   
  /**
   * These driver-level hooks exist on the superclass and are forwarded to oCstmt, so they act on
   * the wrapped statement rather than on this wrapper's inherited state.
   */
  public void closeQuery() throws SQLException
  {
    try
    { 
      oCstmt.closeQuery();
      
    }catch(SQLException e)
    {
      throw e; 
    }        
  }
  
  public void doClose() throws SQLException
  {
    try
    { 
      oCstmt.doClose();
      
    }catch(SQLException e)
    {
      throw e; 
    }        
  }
  public void doDescribe(boolean flag) throws SQLException
  {
    try
    {
      oCstmt.doDescribe(flag);
    }catch(SQLException e)
    {
      throw e;
    }
  }
  
  public void executeForDescribe() throws SQLException
  {
    try
    {
      oCstmt.executeForDescribe();
    }catch(SQLException e)
    {
      throw e;
    }    
  }
  
  public void executeForRows(boolean flag) throws SQLException
  {
    try
    {
      oCstmt.executeForRows(flag);
    }catch(SQLException e)
    {
      throw e;
    }        
  }
  
  public void fetch() throws SQLException
  {
    try
    {
      oCstmt.fetch();      
    }catch(SQLException e)
    {
      throw e;
    }
  }
  
  /**
   * From here on the methods forward directly, and none of their setters record into htSqlBinds,
   * so values bound through them, such as NString, RowId, NClob or SQLXML, are absent from the
   * trace descriptor.
   */
  public RowId getRowId(int parameterIndex) throws SQLException
  {
	return oCstmt.getRowId(parameterIndex);
  }

  public RowId getRowId(String parameterName) throws SQLException
  {
	return oCstmt.getRowId(parameterName);
  }

  public void setRowId(String parameterName, RowId x) throws SQLException
  {
	oCstmt.setRowId(parameterName, x);
  }

  public void setNString(String parameterName, String value) throws SQLException
  {
    oCstmt.setNString(parameterName, value);
  }

  public void setNCharacterStream(String parameterName, Reader value, long length) throws SQLException
  {
    oCstmt.setNCharacterStream(parameterName, value, length);
  }

  public void setNClob(String parameterName, NClob value) throws SQLException
  {
    oCstmt.setNClob(parameterName, value);
  }

  public void setClob(String parameterName, Reader reader, long length) throws SQLException
  {
    oCstmt.setClob(parameterName, reader, length);
  }

  public void setBlob(String parameterName, InputStream inputStream, long length) throws SQLException
  {
    oCstmt.setBlob(parameterName, inputStream, length);
  }

  public void setNClob(String parameterName, Reader reader, long length) throws SQLException
  {
    oCstmt.setNClob(parameterName, reader, length);
  }

  public NClob getNClob(int parameterIndex) throws SQLException
  {
    return oCstmt.getNClob(parameterIndex);
  }

  public NClob getNClob(String parameterName) throws SQLException
  {
    return oCstmt.getNClob(parameterName);
  }

  public void setSQLXML(String parameterName, SQLXML xmlObject) throws SQLException
  {
    oCstmt.setSQLXML(parameterName, xmlObject);
  }

  public SQLXML getSQLXML(int parameterIndex) throws SQLException
  {
    return oCstmt.getSQLXML(parameterIndex);
  }

  public SQLXML getSQLXML(String parameterName) throws SQLException
  {
    return oCstmt.getSQLXML(parameterName);
  }

  public String getNString(int parameterIndex) throws SQLException
  {
    return oCstmt.getNString(parameterIndex);
  }

  public String getNString(String parameterName) throws SQLException
  {
    return oCstmt.getNString(parameterName);
  }

  public Reader getNCharacterStream(int parameterIndex) throws SQLException
  {
    return oCstmt.getNCharacterStream(parameterIndex);
  }

  public Reader getNCharacterStream(String parameterName) throws SQLException
  {
    return oCstmt.getNCharacterStream(parameterName);
  }

  public Reader getCharacterStream(String parameterName) throws SQLException
  {
    return oCstmt.getCharacterStream(parameterName);
  }

  public Reader getCharacterStream(int parameterIndex) throws SQLException
  {
    return oCstmt.getCharacterStream(parameterIndex);
  }

  public Object getObject(int parameterIndex, Map<String, Class<?>> map) throws SQLException
  {
    return oCstmt.getObject(parameterIndex, map);
  }

  public Object getObject(String parameterName, Map<String, Class<?>> map) throws SQLException
  {
    return oCstmt.getObject(parameterName, map);
  }

  public void setBlob(String parameterName, Blob x) throws SQLException
  {
    oCstmt.setBlob(parameterName, x);
  }

  public void setClob(String parameterName, Clob x) throws SQLException
  {
    oCstmt.setClob(parameterName, x);
  }

  /**
   * These long-length and length-less stream setters skip recording, unlike the int-length
   * overloads above.
   */
  public void setAsciiStream(String parameterName, InputStream x, long length) throws SQLException
  {
    oCstmt.setAsciiStream(parameterName, x, length);
  }

  public void setBinaryStream(String parameterName, InputStream x, long length) throws SQLException
  {
    oCstmt.setBinaryStream(parameterName, x, length);
  }

  public void setCharacterStream(String parameterName, Reader reader, long length) throws SQLException
  {
    oCstmt.setCharacterStream(parameterName, reader, length);
  }

  public void setAsciiStream(String parameterName, InputStream x) throws SQLException
  {
    oCstmt.setAsciiStream(parameterName, x);
  }

  public void setBinaryStream(String parameterName, InputStream x) throws SQLException
  {
    oCstmt.setBinaryStream(parameterName, x);
  }

  public void setCharacterStream(String parameterName, Reader reader) throws SQLException
  {
    oCstmt.setCharacterStream(parameterName, reader);
  }

  public void setNCharacterStream(String parameterName, Reader value) throws SQLException
  {
    oCstmt.setNCharacterStream(parameterName, value);
  }

  public void setClob(String parameterName, Reader reader) throws SQLException
  {
    oCstmt.setClob(parameterName, reader);
  }

  public void setBlob(String parameterName, InputStream inputStream) throws SQLException
  {
    oCstmt.setBlob(parameterName, inputStream);
  }

  public void setNClob(String parameterName, Reader reader) throws SQLException
  {
    oCstmt.setNClob(parameterName, reader);
  }

  public void setRowId(int parameterIndex, RowId x) throws SQLException
  {
    oCstmt.setRowId(parameterIndex, x);
  }

  public void setNString(int parameterIndex, String value) throws SQLException
  {
    oCstmt.setNString(parameterIndex, value);
  }

  public void setNCharacterStream(int parameterIndex, Reader value, long length) throws SQLException
  {
    oCstmt.setNCharacterStream(parameterIndex, value, length);
  }

  public void setNClob(int parameterIndex, NClob value) throws SQLException
  {
    oCstmt.setNClob(parameterIndex, value);
  }

  public void setClob(int parameterIndex, Reader reader, long length) throws SQLException
  {
    oCstmt.setClob(parameterIndex, reader, length);
  }

  public void setBlob(int parameterIndex, InputStream inputStream, long length) throws SQLException
  {
    oCstmt.setBlob(parameterIndex, inputStream, length);
  }

  public void setNClob(int parameterIndex, Reader reader, long length) throws SQLException
  {
    oCstmt.setNClob(parameterIndex, reader, length);
  }

  public void setSQLXML(int parameterIndex, SQLXML xmlObject) throws SQLException
  {
    oCstmt.setSQLXML(parameterIndex, xmlObject);
  }

  public void setAsciiStream(int parameterIndex, InputStream x, long length) throws SQLException
  {
    oCstmt.setAsciiStream(parameterIndex, x, length);
  }

  public void setBinaryStream(int parameterIndex, InputStream x, long length) throws SQLException
  {
    oCstmt.setBinaryStream(parameterIndex, x, length);
  }

  public void setCharacterStream(int parameterIndex, Reader reader, long length) throws SQLException
  {
    oCstmt.setCharacterStream(parameterIndex, reader, length);
  }

  public void setAsciiStream(int parameterIndex, InputStream x) throws SQLException
  {
    oCstmt.setAsciiStream(parameterIndex, x);
  }

  public void setBinaryStream(int parameterIndex, InputStream x) throws SQLException
  {
    oCstmt.setBinaryStream(parameterIndex, x);
  }

  public void setCharacterStream(int parameterIndex, Reader reader) throws SQLException
  {
    oCstmt.setCharacterStream(parameterIndex, reader);
  }

  public void setNCharacterStream(int parameterIndex, Reader value) throws SQLException
  {
    oCstmt.setNCharacterStream(parameterIndex, value);
  }

  public void setClob(int parameterIndex, Reader reader) throws SQLException
  {
    oCstmt.setClob(parameterIndex, reader);
  }

  public void setBlob(int parameterIndex, InputStream inputStream) throws SQLException
  {
    oCstmt.setBlob(parameterIndex, inputStream);
  }

  public void setNClob(int parameterIndex, Reader reader) throws SQLException
  {
    oCstmt.setNClob(parameterIndex, reader);
  }
    
  public void	setPoolable(boolean poolable) throws SQLException
  {
	oCstmt.setPoolable(poolable);
  }

  public boolean	isPoolable() throws SQLException
  {
	return oCstmt.isPoolable();
  }

  /**
   * Both questions are answered by the driver statement, not by this wrapper.
   */
  public <T> T	unwrap(Class<T> iface) throws SQLException
  {
	return oCstmt.unwrap(iface);
  }

  public boolean	isWrapperFor(Class<?> iface) throws SQLException
  {
	return oCstmt.isWrapperFor(iface);
  }

  /**
   * Completion handling belongs to the driver statement, so if the driver closes it this way, this
   * wrapper's isClosed flag stays false.
   */
  public void	closeOnCompletion() throws SQLException
  {
    oCstmt.closeOnCompletion();
  }

  public boolean	isCloseOnCompletion()throws SQLException
  {
    return oCstmt.isCloseOnCompletion();
  }

  /**
   * Typed getters leave the conversion to the requested class entirely to the driver.
   */
  public <T> T getObject(int parameterIndex, Class<T> type) throws SQLException
  {
    return oCstmt.getObject(parameterIndex, type);
  }

  public <T> T getObject(String parameterName, Class<T> type) throws SQLException
  {
    return oCstmt.getObject(parameterName, type);
  }
  
}
