/*
 * Wraps an Oracle driver callable statement so that each JDBC call is forwarded to the driver
 * statement held in oCstmt, while bind values are recorded and statement executions are traced.
 * Each setter first calls the driver, then stores a type label and a text form of the value in
 * htSqlBinds, keyed by parameter index or by name. Each traced execute builds one text line from
 * the connection URL, an optional application tag, the user name, the recorded binds and the SQL.
 * It hands that line to TraceGW.traceBegin, runs the driver call, and reports the result or the
 * SQLException to TraceGW.traceEnd in a finally block. The constructor runs setSqlInfo once, which
 * fixes stmtHashCode, appInfo and appInfoLen for all later traced executions. Getters,
 * out-parameter registration, batch calls and configuration calls pass straight through.
 */
package com.dalrimex.j2ee.agent.jdbc.wrapper.oracle.w920;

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
import oracle.jdbc.driver.OraclePreparedStatement;
import oracle.jdbc.driver.OracleStatement;

/**
 * Because the class extends the driver's OracleCallableStatement, instances can be used wherever
 * that type is expected. Every overridden method here works on oCstmt, not on state inherited from
 * the superclass.
 */
public class OracleCallableStatementWrapper0 extends oracle.jdbc.driver.OracleCallableStatement
{

	/**
	 * Wrapper of the owning connection. It supplies url and userName for trace lines, orgConn for
	 * getConnection and client info, and isOracleDriver, which gates setSqlInfo.
	 */
	protected ConnectionWrapper wrapConn = null;
	/**
	 * Driver statement that receives every forwarded call. Only the three-argument constructor
	 * assigns it.
	 */
	private OracleCallableStatement oCstmt = null;
	/**
	 * Set only by close, and only after the driver's close has returned without throwing.
	 */
	protected boolean isClosed = false;
	/**
	 * Application tag with "-" and its original length appended. It stays null when the driver is
	 * not Oracle, when Config.traceJdbcApplicationInfo is off, or when TraceGW returns null. A
	 * null value makes the trace lines use the bare URL prefix.
	 */
	protected String appInfo = null;  
	protected String sqlText = null;
	/**
	 * Stays -1 until setSqlInfo computes it. Once computed it is always non-negative, and it goes
	 * into the "!hash-len" part of the trace prefix.
	 */
	protected int stmtHashCode = -1;
	/**
	 * Length of the tag before the suffix is added. For example, a tag "abc" gives appInfoLen 3
	 * and appInfo "abc-3".
	 */
	protected int appInfoLen = -1; 
	/**
	 * Passed unchanged as the type argument to every traceBegin and traceEnd call in this class.
	 */
	protected int sqlType = Constants.TYPE_JCSQL;  
	/**
	 * Holds every recorded bind since construction or since the last clearParameters. Index binds
	 * use Integer keys and named binds use String keys, so the two kinds never collide. Binding
	 * the same key again replaces the earlier entry.
	 */
	protected Hashtable htSqlBinds = new Hashtable();

	
	/**
	 * Leaves every field at its default, so oCstmt and wrapConn stay null and setSqlInfo is not
	 * run.
	 */
	public OracleCallableStatementWrapper0()
	{}
	
	/**
	 * The cast throws ClassCastException unless s is an OracleCallableStatement. setSqlInfo runs
	 * last because it reads both wrapConn and oCstmt.
	 */
	public OracleCallableStatementWrapper0(ConnectionWrapper wrapConn, CallableStatement s, String sqlText)
	{
		this.wrapConn = wrapConn;
		this.oCstmt =  (OracleCallableStatement)s;
		this.sqlText = sqlText;		
	    setSqlInfo();	    	    
	}

	/**
	 * Returns the live table, not a copy. clearSqlBindValue installs a new table, so a reference
	 * obtained earlier keeps the old entries.
	 */
	public Hashtable getSqlBindValues(){
		return this.htSqlBinds;
	}
	
	/**
	 * Hashtable.put throws NullPointerException on a null key or value. The catch swallows any
	 * such failure, so recording can never make a setter fail after the driver call has succeeded.
	 */
	public void addSqlBindValue(Integer idx, SqlBindValue sbv){
		try{
		    this.htSqlBinds.put(idx, sbv);
		}catch(Throwable t){}
		return;
	}
	/**
	 * A null parameter name makes put throw; the catch swallows it, so that bind is simply not
	 * recorded.
	 */
	public void addSqlBindValue(String name, SqlBindValue sbv){
		try{
		    this.htSqlBinds.put(name, sbv);
		}catch(Throwable t){}
		return;
	}	
	/**
	 * Installs a fresh table instead of clearing the old one, so a table already handed out by
	 * getSqlBindValues is left unchanged.
	 */
	protected void clearSqlBindValue(){
	    this.htSqlBinds = new Hashtable();		
		return;
	}	
	

	// Builds a per-statement application tag and passes it to the Oracle session as client info
	private void setSqlInfo()	{  			
		// For non-Oracle connections this returns at once, leaving appInfo null and stmtHashCode
		// at -1.
		if(!wrapConn.isOracleDriver) return;
		
    	try
    	{
    		if(Config.traceJdbcApplicationInfo)
    		{    			
            	// Joins the driver statement's hash code and the current time as text, then hashes
            	// that text. For example, hash 42 and time 1000 give "421000".hashCode().
            	this.stmtHashCode = new StringBuffer(String.valueOf(oCstmt.hashCode())).append(System.currentTimeMillis()).toString().hashCode();
            	// Flips a negative result so that the "!hash" segment of the trace prefix carries
            	// no minus sign; for example, -7 becomes 7.
            	if(this.stmtHashCode < 0) this.stmtHashCode = this.stmtHashCode * -1;
            	
                this.appInfo = TraceGW.getApplicationInfo(this.stmtHashCode);
                if(this.appInfo != null)
                {
                    this.appInfoLen = this.appInfo.length();
                    // Appends the pre-suffix length to the tag. The same length is appended after
                    // the hash in each trace prefix, so the two can be matched.
                    this.appInfo = new StringBuffer(this.appInfo).append("-").append(this.appInfoLen).toString();
                }                	
    		}                	
    		// Client info is sent only when a tag exists. Any exception from this block is
    		// swallowed, so construction never fails here, though fields set before the failure
    		// keep their values.
    		if(this.appInfo != null && this.wrapConn != null)
    		{    				
                DBUtil.setApplicationClientInfo(this.wrapConn.orgConn,this.appInfo);
    		}    		    				    						
    	}catch(Exception ex){}        	    		
	}

	    
	/**
	 * Out-parameter registration is forwarded only and is never recorded in htSqlBinds, so it
	 * never appears in trace lines.
	 */
	public void registerOutParameter(int parameterIndex, int 	sqlType)	throws SQLException
	{
		oCstmt.registerOutParameter(parameterIndex, sqlType);
	}
		
	public void registerOutParameter(int parameterIndex, int sqlType, int scale)	throws SQLException
	{
		oCstmt.registerOutParameter(parameterIndex, sqlType, scale);
	}
		
	/**
	 * Reports on the last getter call made on oCstmt, because each getter here forwards directly
	 * to it.
	 */
	public boolean wasNull()	throws SQLException
	{
		return oCstmt.wasNull();
	}

		
	/**
	 * Index-based getters forward to the driver with no tracing and no bind recording.
	 */
	public String getString(int parameterIndex)	throws SQLException
	{
		return oCstmt.getString(parameterIndex);
	}

		
	public boolean getBoolean(int parameterIndex)	throws SQLException
	{
		return oCstmt.getBoolean(parameterIndex);
	}

		
	public byte getByte(int parameterIndex)	throws SQLException
	{
		return oCstmt.getByte(parameterIndex);
	}

		
	public short getShort(int parameterIndex)	throws SQLException 
	{
		return oCstmt.getShort(parameterIndex);
	}

	
	public int getInt(int parameterIndex)	throws SQLException
	{
		return oCstmt.getInt(parameterIndex);
	}

		
	public long getLong(int parameterIndex)	throws SQLException
	{
    	return oCstmt.getLong(parameterIndex);
	}

		
	public float getFloat(int parameterIndex)	throws SQLException
	{
		return oCstmt.getFloat(parameterIndex);
	}

		
	public double getDouble(int parameterIndex)	throws SQLException
	{
		return oCstmt.getDouble(parameterIndex);
	}

		
	@SuppressWarnings("deprecation")
	public BigDecimal getBigDecimal(int parameterIndex, int scale)	throws SQLException
	{
		return oCstmt.getBigDecimal(parameterIndex, scale);
	}

		
	public byte[] getBytes(int parameterIndex)	throws SQLException
	{
		return oCstmt.getBytes(parameterIndex);
	}

		
	public Date getDate(int parameterIndex)	throws SQLException
	{
  	   return oCstmt.getDate(parameterIndex);
	}

		
	public Time getTime(int parameterIndex)	throws SQLException
	{
		return oCstmt.getTime(parameterIndex);
	}

		
	public Timestamp getTimestamp(int parameterIndex)	throws SQLException
	{
		return oCstmt.getTimestamp(parameterIndex);
	}

		
	public Object getObject(int parameterIndex)	throws SQLException
	{
    	return oCstmt.getObject(parameterIndex);
	}

		
	public BigDecimal getBigDecimal(int parameterIndex)	throws SQLException
	{
      return oCstmt.getBigDecimal(parameterIndex);
	}

  @SuppressWarnings("rawtypes")
	public Object getObject(int i, Map map)	throws SQLException
	{
	  return oCstmt.getObject(i,map);
	}

		
	public Ref getRef(int i)	throws SQLException
	{
	    return oCstmt.getRef(i);	
	}

		
	public Blob getBlob(int i)	throws SQLException
	{
    	return oCstmt.getBlob(i);
	}

		
	public Clob getClob(int i)	throws SQLException
	{
    	return oCstmt.getClob(i);
	}

		
	public Array getArray(int i)	throws SQLException
	{
    	return oCstmt.getArray(i);
	}

		
	public Date getDate(int parameterIndex, Calendar cal)	throws SQLException
	{
	    return oCstmt.getDate(parameterIndex, cal);
	}

		
	public Time getTime(int parameterIndex, Calendar cal)	throws SQLException
	{
      return oCstmt.getTime(parameterIndex, cal);
	}

		
	public Timestamp getTimestamp(int paramIndex, Calendar cal)	throws SQLException
	{
      return oCstmt.getTimestamp(paramIndex,cal);
	}

		
	public void registerOutParameter(int paramIndex, int sqlType, String typeName)	throws SQLException
	{
	    oCstmt.registerOutParameter(paramIndex, sqlType,typeName);
	}

		
	public void registerOutParameter(String parameterName, int	sqlType)	throws SQLException
	{
	    oCstmt.registerOutParameter(parameterName, sqlType);
	}

		
	public void registerOutParameter(String parameterName, int sqlType, int scale)	throws SQLException
	{
	    oCstmt.registerOutParameter(parameterName, sqlType, scale);
	}

		
	public void registerOutParameter(String parameterName, int sqlType, String typeName)	throws SQLException
	{
	    oCstmt.registerOutParameter(parameterName, sqlType, typeName);
	}

		
	public URL getURL(int parameterIndex)	throws SQLException
	{
      return oCstmt.getURL(parameterIndex);
	}

		
	public void setURL(String parameterName, URL val)	throws SQLException
	{
	  oCstmt.setURL(parameterName,val);
	  // Only the label "URL" and an empty value are recorded; the URL itself is not captured.
	  this.addSqlBindValue(parameterName, new SqlBindValue("URL",""));
	}

		
	public void setNull(String parameterName, int sqlType)	throws SQLException
	{
	  oCstmt.setNull(parameterName,sqlType);
	  // Both the type label and the value are the text "null", whatever sqlType was given.
	  this.addSqlBindValue(parameterName, new SqlBindValue("null","null"));		
	}

		
	public void setBoolean(String parameterName, boolean x)	throws SQLException
	{
	  oCstmt.setBoolean(parameterName,x);
	  this.addSqlBindValue(parameterName, new SqlBindValue("boolean",String.valueOf(x)));
	}

		
	public void setByte(String parameterName, byte x)	throws SQLException
	{
	  oCstmt.setByte(parameterName,x);
	  this.addSqlBindValue(parameterName, new SqlBindValue("byte",String.valueOf(x)));
	}

		
	public void setShort(String parameterName, short x)	throws SQLException
	{
	  oCstmt.setShort(parameterName,x);
	  this.addSqlBindValue(parameterName, new SqlBindValue("short",String.valueOf(x)));
	}

		
	public void setInt(String parameterName, int x)	throws SQLException
	{
	  oCstmt.setInt(parameterName,x);
	  this.addSqlBindValue(parameterName, new SqlBindValue("int",String.valueOf(x)));
	}

		
	public void setLong(String parameterName, long x)	throws SQLException
	{
	  oCstmt.setLong(parameterName,x);
	  this.addSqlBindValue(parameterName, new SqlBindValue("long",String.valueOf(x)));
	}

		
	public void setFloat(String parameterName, float x)	throws SQLException
	{
	  oCstmt.setFloat(parameterName,x);
	  this.addSqlBindValue(parameterName, new SqlBindValue("float",String.valueOf(x)));
	}

		
	public void setDouble(String parameterName, double x)	throws SQLException
	{
	  oCstmt.setDouble(parameterName,x);
	  this.addSqlBindValue(parameterName, new SqlBindValue("double",String.valueOf(x)));
	}

		
	public void setBigDecimal(String parameterName, BigDecimal x)	throws SQLException
	{
	  oCstmt.setBigDecimal(parameterName,x);
	  this.addSqlBindValue(parameterName, new SqlBindValue("BigDecimal",String.valueOf(x)));
	}

		
	public void setString(String parameterName, String x)	throws SQLException
	{
	  oCstmt.setString(parameterName,x);
	  // The string is stored as given, so the trace line shows the full bound text.
	  this.addSqlBindValue(parameterName, new SqlBindValue("String",x));
	}

		
	public void setBytes(String parameterName, byte x[])	throws SQLException
	{
	  oCstmt.setBytes(parameterName,x);
	  // new String decodes the bytes with the platform default charset. A null array is recorded
	  // as the text "null".
	  this.addSqlBindValue(parameterName, new SqlBindValue("byte[]",x == null ? "null" : new String(x)));
	}

		
	public void setDate(String parameterName, Date x)	throws SQLException
	{
	  oCstmt.setDate(parameterName,x);
	  // A null Date is recorded as the text "null"; otherwise its toString form is stored.
	  if(x == null) this.addSqlBindValue(parameterName, new SqlBindValue("Date","null"));
	  else          this.addSqlBindValue(parameterName, new SqlBindValue("Date",x.toString()));
	}

		
	public void setTime(String parameterName, Time x)	throws SQLException
	{
	  oCstmt.setTime(parameterName,x);
	  if(x == null) this.addSqlBindValue(parameterName, new SqlBindValue("Time","null"));
	  else          this.addSqlBindValue(parameterName, new SqlBindValue("Time",x.toString()));
	}

		
	public void setTimestamp(String parameterName, Timestamp x)	throws SQLException
	{
	  oCstmt.setTimestamp(parameterName,x);
	  if(x == null) this.addSqlBindValue(parameterName, new SqlBindValue("Timestamp","null"));
	  else          this.addSqlBindValue(parameterName, new SqlBindValue("Timestamp",x.toString()));
	}

		
	public void setAsciiStream(String parameterName, InputStream x, int length)	throws SQLException
	{
		oCstmt.setAsciiStream(parameterName, x, length);
		// This named variant records String.valueOf of the stream object, whereas the index-based
		// stream setters record the length. The stream is never read here, so the driver still
		// receives it unconsumed.
		this.addSqlBindValue(parameterName, new SqlBindValue("InputStream",String.valueOf(x)));	
	}

		
	public void setBinaryStream(String parameterName, InputStream x,int length)	throws SQLException
	{
      oCstmt.setBinaryStream(parameterName,x,length);
      this.addSqlBindValue(parameterName, new SqlBindValue("InputStream",String.valueOf(x)));
	}

		
	public void setObject(String parameterName, Object x, int targetSqlType,int scale)	throws SQLException
	{
	  oCstmt.setObject(parameterName,x,targetSqlType,scale);
	  // Object binds record an empty value, and neither the target type nor the scale is recorded.
	  this.addSqlBindValue(parameterName, new SqlBindValue("Object",""));
	}

	
	public void setObject(String parameterName, Object x, int targetSqlType)	throws SQLException
	{
      oCstmt.setObject(parameterName,x,targetSqlType);
      this.addSqlBindValue(parameterName, new SqlBindValue("Object",""));
	}

		
	public void setObject(String parameterName, Object x)	throws SQLException
	{
      oCstmt.setObject(parameterName,x);
      this.addSqlBindValue(parameterName, new SqlBindValue("Object",""));
	}

		
	public void setCharacterStream(String parameterName, Reader reader, int length)	throws SQLException
	{
      oCstmt.setCharacterStream(parameterName,reader,length);
      // Only the declared length is recorded. Reading the Reader to capture its text would consume
      // it before the driver could use it.
      this.addSqlBindValue(parameterName, new SqlBindValue("Reader",String.valueOf(length)));	
	}

		
	public void setDate(String parameterName, Date x, Calendar cal)	throws SQLException
	{
	  oCstmt.setDate(parameterName,x,cal);
	  if(x == null) this.addSqlBindValue(parameterName, new SqlBindValue("Date","null"));
	  else          this.addSqlBindValue(parameterName, new SqlBindValue("Date",x.toString()));
	}

		
	public void setTime(String parameterName, Time x, Calendar cal)	throws SQLException
	{
	  oCstmt.setTime(parameterName,x,cal);
	  if(x == null) this.addSqlBindValue(parameterName, new SqlBindValue("Time","null"));
	  else          this.addSqlBindValue(parameterName, new SqlBindValue("Time",x.toString()));
	}

		
	public void setTimestamp(String parameterName, Timestamp x, Calendar cal)	throws SQLException
	{
	  oCstmt.setTimestamp(parameterName,x,cal);
	  if(x == null) this.addSqlBindValue(parameterName, new SqlBindValue("Timestamp","null"));
	  else          this.addSqlBindValue(parameterName, new SqlBindValue("Timestamp",x.toString()));
	}

		
	public void setNull(String parameterName, int sqlType, String typeName)	throws SQLException
	{
      ((CallableStatement)oCstmt).setNull(parameterName,sqlType,typeName);
      this.addSqlBindValue(parameterName, new SqlBindValue("null","null"));
	}

		
	/**
	 * Name-based getters forward to the driver with no tracing.
	 */
	public String getString(String parameterName)	throws SQLException
	{
		return oCstmt.getString(parameterName);
	}

		
	public boolean getBoolean(String parameterName)	throws SQLException
	{
		return oCstmt.getBoolean(parameterName);
	}

		
	public byte getByte(String parameterName)	throws SQLException
	{
		return oCstmt.getByte(parameterName);
	}

		
	public short getShort(String parameterName)	throws SQLException
	{
		return oCstmt.getShort(parameterName);
	}

		
	public int getInt(String parameterName)	throws SQLException
	{
		return oCstmt.getInt(parameterName);
	}

		
	public long getLong(String parameterName)	throws SQLException
	{
		return oCstmt.getLong(parameterName);
	}

		
	public float getFloat(String parameterName)	throws SQLException
	{
		return oCstmt.getFloat(parameterName);
	}

	public double getDouble(String parameterName)	throws SQLException
	{
		return oCstmt.getDouble(parameterName);
	}

		
	public byte[] getBytes(String parameterName)	throws SQLException
	{
		return oCstmt.getBytes(parameterName );
	}

		
	public Date getDate(String parameterName)	throws SQLException
	{
		return oCstmt.getDate(parameterName);
	}

		
	public Time getTime(String parameterName)	throws SQLException
	{
		return oCstmt.getTime(parameterName);
	}

		
	public Timestamp getTimestamp(String parameterName)	throws SQLException
	{
		return oCstmt.getTimestamp(parameterName);
	}

		
	public Object getObject(String parameterName)	throws SQLException
	{
		return oCstmt.getObject(parameterName);
	}

		
	public BigDecimal getBigDecimal(String parameterName)	throws SQLException
	{
	return oCstmt.getBigDecimal(parameterName);
  	}

	@SuppressWarnings("rawtypes")
	public Object getObject(String parameterName, Map map)	throws SQLException
	{
	  return oCstmt.getObject(parameterName,map);
	}

		
	public Ref getRef(String parameterName)	throws SQLException
	{
	  return oCstmt.getRef(parameterName);	
	}

		
	public Blob getBlob(String parameterName)	throws SQLException
	{
	return oCstmt.getBlob(parameterName);
	}

		
	public Clob getClob(String parameterName)	throws SQLException
	{
	  return oCstmt.getClob(parameterName);
	}

		
	public Array getArray(String parameterName)	throws SQLException
	{
	  return oCstmt.getArray(parameterName);
	}

	public Date getDate(String parameterName, Calendar cal)	throws SQLException
	{
	  return oCstmt.getDate(parameterName,cal);
	}

		
	public Time getTime(String parameterName, Calendar cal)	throws SQLException
	{
	  return oCstmt.getTime(parameterName,cal);
	}
    
	public Timestamp getTimestamp(String parameterName, Calendar cal)	throws SQLException
	{
	  return oCstmt.getTimestamp(parameterName,cal);
	}

		
	public URL getURL(String parameterName)	throws SQLException
	{
	  return oCstmt.getURL(parameterName);
	}	
	
	/**
	 * Trace line layout: URL, an optional "!hash-len" part, "^^", the user, the bind text, "||",
	 * then the SQL. For example, with URL U, stmtHashCode 123, appInfoLen 5, user N and SQL S, the
	 * line is "U!123-5^^N" + binds + "||S".
	 */
	public ResultSet executeQuery() throws SQLException
	{   
		int quavilixCallDepth = -1; 				
		StringBuffer  sbSqlInfo = new StringBuffer();		
		String bindStr = null;
		ResultSet rs = null; 
		SQLException sqle = null;
		try
		{
			// A non-null appInfo selects the prefix that carries stmtHashCode and appInfoLen;
			// otherwise only the URL is followed by "^^".
			if(this.appInfo != null) 
				sbSqlInfo.append(new StringBuffer(String.valueOf(wrapConn.url)).append("!").append(this.stmtHashCode).append("-").append(this.appInfoLen).toString()).append("^^");
			else
				sbSqlInfo.append(wrapConn.url).append("^^"); 
			sbSqlInfo.append(wrapConn.userName);     
			
   	        // Formats every bind recorded so far, including binds set before earlier executions,
   	        // because nothing here clears htSqlBinds after an execute. A null result adds nothing.
   	        bindStr = SqlUtil.getSqlBindString(this.htSqlBinds);
    	    if(bindStr != null) sbSqlInfo.append(bindStr);	
			
			sbSqlInfo.append("||");   
			sbSqlInfo.append(this.sqlText);  
			// traceBegin runs before the driver call, and the depth it returns is handed back to
			// traceEnd. "()" marks the parameterless execute forms.
			quavilixCallDepth = TraceGW.traceBegin(this,this.sqlType,null,null,sbSqlInfo.toString(),"()",0);			
		    // Although the return is inside the try, the finally block still runs with rs already
		    // assigned.
		    rs =  ((OraclePreparedStatement)this.oCstmt).executeQuery(); 
		    return rs;
		}catch(SQLException e){
			sqle = e;
			throw e;
		}finally{
			// Runs after success and after failure alike. If traceBegin or the prefix building
			// throws, traceEnd receives depth -1 and a null rs.
			TraceGW.traceEnd(this,this.sqlType,null,null,null,quavilixCallDepth,rs,sqle);			
		}
	}
		  
	/**
	 * Same trace line as executeQuery. On failure traceEnd receives updateRows 0, and the literal
	 * "executeUpdate" is passed where the other execute forms pass null.
	 */
	public int executeUpdate() throws SQLException
	{	
		int quavilixCallDepth = -1;  
		int updateRows = 0;
		StringBuffer sbSqlInfo = new StringBuffer();
		String bindStr = null;
		SQLException sqle = null;
		try
		{
			if(this.appInfo != null) 
				sbSqlInfo.append(new StringBuffer(String.valueOf(wrapConn.url)).append("!").append(this.stmtHashCode).append("-").append(this.appInfoLen).toString()).append("^^");
			else
				sbSqlInfo.append(wrapConn.url).append("^^");      
			sbSqlInfo.append(wrapConn.userName);   
			
   	        bindStr = SqlUtil.getSqlBindString(this.htSqlBinds);
    	    if(bindStr != null) sbSqlInfo.append(bindStr);   
			
			sbSqlInfo.append("||"); 			
			sbSqlInfo.append(this.sqlText);			
			quavilixCallDepth = TraceGW.traceBegin(this,this.sqlType,null,null,sbSqlInfo.toString(),"()",0);
		    updateRows = ((OraclePreparedStatement)this.oCstmt).executeUpdate(); 
		    return updateRows;
		}catch(SQLException e){
			sqle = e;
			throw e;
		}finally{
			// updateRows keeps its initial 0 whenever the driver call does not return, so a failed
			// update is reported with a count of 0.
			TraceGW.traceEnd(this,this.sqlType,null,"executeUpdate",null,quavilixCallDepth,updateRows,sqle);							
		}		
	}
		
	
	/**
	 * Index-based setters call the driver first, so a driver SQLException stops the method before
	 * anything is recorded.
	 */
	public void setNull(int parameterIndex, int sqlType)	throws SQLException 
	{
  		((OraclePreparedStatement)this.oCstmt).setNull(parameterIndex,sqlType);
  		// Boxes the index into an Integer key. Setting index 1 twice leaves only the second value
  		// in htSqlBinds.
  		this.addSqlBindValue(new Integer(parameterIndex), new SqlBindValue("null","null"));
	}
		
	public void setBoolean(int parameterIndex, boolean x)	throws SQLException 
	{
		((OraclePreparedStatement)this.oCstmt).setBoolean(parameterIndex, x);
		this.addSqlBindValue(new Integer(parameterIndex), new SqlBindValue("boolean",String.valueOf(x)));
	}
		
	public void setByte(int parameterIndex, byte x)	throws SQLException 
	{
		((OraclePreparedStatement)this.oCstmt).setByte(parameterIndex, x);
		this.addSqlBindValue(new Integer(parameterIndex), new SqlBindValue("byte",String.valueOf(x)));
	}
		
	public void setShort(int parameterIndex, short x)	throws SQLException
	{
  		((OraclePreparedStatement)this.oCstmt).setShort(parameterIndex, x);
  		this.addSqlBindValue(new Integer(parameterIndex), new SqlBindValue("short",String.valueOf(x)));	
	}
		
	public void setInt(int parameterIndex, int x)	throws SQLException 
	{		
		((OraclePreparedStatement)this.oCstmt).setInt(parameterIndex, x); 
		// The value is recorded in decimal text, so binding 5 stores "int" and "5".
		this.addSqlBindValue(new Integer(parameterIndex), new SqlBindValue("int",String.valueOf(x)));						
	}
		
	public void setLong(int parameterIndex, long x)	throws SQLException
	{
  		  	 ((OraclePreparedStatement)this.oCstmt).setLong(parameterIndex, x);
  		  	 this.addSqlBindValue(new Integer(parameterIndex), new SqlBindValue("long",String.valueOf(x)));
	}
		
	public void setFloat(int parameterIndex, float x)	throws SQLException 
	{			
		((OraclePreparedStatement)this.oCstmt).setFloat(parameterIndex, x);			
		this.addSqlBindValue(new Integer(parameterIndex), new SqlBindValue("float",String.valueOf(x)));
	}
		
	public void setDouble(int parameterIndex, double x)	throws SQLException 
	{
  		((OraclePreparedStatement)this.oCstmt).setDouble(parameterIndex, x);
  		this.addSqlBindValue(new Integer(parameterIndex), new SqlBindValue("double",String.valueOf(x)));
	}
		
	public void setBigDecimal(int parameterIndex, BigDecimal x)	throws SQLException
	{
  		((OraclePreparedStatement)this.oCstmt).setBigDecimal(parameterIndex, x);
  		this.addSqlBindValue(new Integer(parameterIndex), new SqlBindValue("BigDecimal",String.valueOf(x)));
	}
		
	public void setString(int parameterIndex, String x)	throws SQLException
	{
  		((OraclePreparedStatement)this.oCstmt).setString(parameterIndex, x);
  		this.addSqlBindValue(new Integer(parameterIndex), new SqlBindValue("String",x));
	}
		
	public void setBytes(int parameterIndex, byte[] x)	throws SQLException
	{
  		((OraclePreparedStatement)this.oCstmt).setBytes(parameterIndex, x);
  		// A null array is recorded as "null"; otherwise the bytes are decoded with the platform
  		// default charset.
  		this.addSqlBindValue(new Integer(parameterIndex), new SqlBindValue("byte[]",x == null ? "null" : new String(x)));
	}
		
	public void setDate(int parameterIndex, Date x)	throws SQLException 
	{
  		((OraclePreparedStatement)this.oCstmt).setDate(parameterIndex,x);
  		if(x == null) this.addSqlBindValue(new Integer(parameterIndex), new SqlBindValue("Date","null"));
  		else          this.addSqlBindValue(new Integer(parameterIndex), new SqlBindValue("Date",x.toString()));
	}
		
	public void setTime(int parameterIndex, Time x)	throws SQLException
	{
  		((OraclePreparedStatement)this.oCstmt).setTime(parameterIndex,x);
  		if(x == null) this.addSqlBindValue(new Integer(parameterIndex), new SqlBindValue("Time","null"));
  		else          this.addSqlBindValue(new Integer(parameterIndex), new SqlBindValue("Time",x.toString()));
	}
		
	public void setTimestamp(int parameterIndex, Timestamp x)	throws SQLException
	{
  		((OraclePreparedStatement)this.oCstmt).setTimestamp(parameterIndex,x);
  		if(x == null) this.addSqlBindValue(new Integer(parameterIndex), new SqlBindValue("Timestamp","null"));
  		else          this.addSqlBindValue(new Integer(parameterIndex), new SqlBindValue("Timestamp",x.toString()));		
	}
	
	public void setAsciiStream(int parameterIndex, InputStream x, int length)	throws SQLException
	{
  		((OraclePreparedStatement)this.oCstmt).setAsciiStream(parameterIndex, x, length);
  		// Records only the declared length, leaving the stream unread for the driver.
  		this.addSqlBindValue(new Integer(parameterIndex), new SqlBindValue("InputStream",String.valueOf(length)));
	}
		
	@SuppressWarnings("deprecation")
	public void setUnicodeStream(int parameterIndex, InputStream x, int length)	throws SQLException
	{
  		((OraclePreparedStatement)this.oCstmt).setUnicodeStream(parameterIndex, x, length);
  		this.addSqlBindValue(new Integer(parameterIndex), new SqlBindValue("InputStream",String.valueOf(length)));
	}
		
	public void setBinaryStream(int parameterIndex, InputStream x,int length)	throws SQLException
	{
		((OraclePreparedStatement)this.oCstmt).setBinaryStream(parameterIndex, x, length);
		this.addSqlBindValue(new Integer(parameterIndex), new SqlBindValue("InputStream",String.valueOf(length)));
	}
		
	/**
	 * The driver parameters are cleared first. If that call throws, the recorded binds are kept.
	 */
	public void clearParameters()	throws SQLException
	{	
	  	oCstmt.clearParameters();
	  	// After this call, trace lines show no binds until new setters run.
	  	this.clearSqlBindValue();
	}
		
  	public void setObject(int parameterIndex, Object x, int targetSqlType, int scale)	throws SQLException
  	{  	 
  		  ((OraclePreparedStatement)this.oCstmt).setObject(parameterIndex, x, targetSqlType,scale);
  		  // Object binds keep an empty value; the object's content is never turned into text.
  		  this.addSqlBindValue(new Integer(parameterIndex), new SqlBindValue("Object",""));
  	}
  	
  	public void setObject(int parameterIndex, Object x, int targetSqlType)	throws SQLException
  	{
  		((OraclePreparedStatement)this.oCstmt).setObject(parameterIndex, x, targetSqlType);
  		this.addSqlBindValue(new Integer(parameterIndex), new SqlBindValue("Object",""));
  	}
		
  	public void setObject(int parameterIndex, Object x)	throws SQLException
  	{
  		((OraclePreparedStatement)this.oCstmt).setObject(parameterIndex, x);
  		this.addSqlBindValue(new Integer(parameterIndex), new SqlBindValue("Object",""));
  	}

	/**
	 * Builds the same trace line as executeQuery. The result is returned only after the finally
	 * block has reported it to traceEnd.
	 */
	public boolean execute()	throws SQLException
	{
		boolean result = false;   
		int quavilixCallDepth = -1;  
		StringBuffer sbSqlInfo = new StringBuffer();	
		String bindStr = null;
		SQLException sqle = null;
		try
		{
	    	if(this.appInfo != null) 
				sbSqlInfo.append(new StringBuffer(String.valueOf(wrapConn.url)).append("!").append(this.stmtHashCode).append("-").append(this.appInfoLen).toString()).append("^^");	    	
			else
				sbSqlInfo.append(wrapConn.url).append("^^"); 
			sbSqlInfo.append(wrapConn.userName);   
			
   	        bindStr = SqlUtil.getSqlBindString(this.htSqlBinds);
    	    if(bindStr != null) sbSqlInfo.append(bindStr);   
			
			sbSqlInfo.append("||"); 			
			sbSqlInfo.append(this.sqlText);			
			quavilixCallDepth = TraceGW.traceBegin(this,this.sqlType,null,null,sbSqlInfo.toString(),"()",0);
			// If the driver throws, result stays false and is passed to traceEnd along with the
			// exception.
			result = ((OraclePreparedStatement)this.oCstmt).execute();
		}catch(SQLException e){
			sqle = e;
			throw e;
		}finally{
			TraceGW.traceEnd(this,this.sqlType,null,null,null,quavilixCallDepth,result,sqle);							
		}
		return result;
	}
	
	/**
	 * Batching neither snapshots nor clears htSqlBinds, so the next traced execute shows the
	 * values set last.
	 */
	public void addBatch()	throws SQLException
	{
  		oCstmt.addBatch();
	}
		
  	public void setCharacterStream(int parameterIndex, Reader reader, int length)	throws SQLException	
  	{
  		((OraclePreparedStatement)this.oCstmt).setCharacterStream(parameterIndex, reader, length);
  		this.addSqlBindValue(new Integer(parameterIndex), new SqlBindValue("Reader",String.valueOf(length)));
  	}
		
	public void setRef(int parameterIndex, Ref x)	throws SQLException 
	{		
  		((OraclePreparedStatement)this.oCstmt).setRef(parameterIndex, x);
  		// Ref, Blob, Clob and Array binds record only their label with an empty value.
  		this.addSqlBindValue(new Integer(parameterIndex), new SqlBindValue("Ref",""));
	}
		
	public void setBlob(int parameterIndex, Blob x)	throws SQLException
	{
	  	((OraclePreparedStatement)this.oCstmt).setBlob(parameterIndex, x);
	  	this.addSqlBindValue(new Integer(parameterIndex), new SqlBindValue("Blob",""));
	}
		
	public void setClob(int parameterIndex, Clob x)	throws SQLException
	{
	  	((OraclePreparedStatement)this.oCstmt).setClob(parameterIndex, x);
	  	this.addSqlBindValue(new Integer(parameterIndex), new SqlBindValue("Clob",""));
	}
		
	public void setArray(int parameterIndex, Array x)	throws SQLException
	{
  		((OraclePreparedStatement)this.oCstmt).setArray(parameterIndex, x);
  		this.addSqlBindValue(new Integer(parameterIndex), new SqlBindValue("Array",""));
	}
		
	/**
	 * Forwards to the driver; the metadata object comes from the driver and is not wrapped.
	 */
	public ResultSetMetaData getMetaData()	throws SQLException
	{	
		return ((OraclePreparedStatement)this.oCstmt).getMetaData();
	}
		
	public void setDate(int parameterIndex, Date x, Calendar cal)	throws SQLException
    {
  		((OraclePreparedStatement)this.oCstmt).setDate(parameterIndex, x, cal);
  		if(x == null) this.addSqlBindValue(new Integer(parameterIndex), new SqlBindValue("Date","null"));
  		else          this.addSqlBindValue(new Integer(parameterIndex), new SqlBindValue("Date",x.toString()));
    }
		
	public void setTime(int parameterIndex, Time x, Calendar cal)	throws SQLException
	{
  		((OraclePreparedStatement)this.oCstmt).setTime(parameterIndex, x, cal);
  		if(x == null) this.addSqlBindValue(new Integer(parameterIndex), new SqlBindValue("Time","null"));
  		else          this.addSqlBindValue(new Integer(parameterIndex), new SqlBindValue("Time",x.toString()));
	}
		
	public void setTimestamp(int parameterIndex, Timestamp x, Calendar cal)	throws SQLException
	{
  		((OraclePreparedStatement)this.oCstmt).setTimestamp(parameterIndex, x, cal);
  		if(x == null) this.addSqlBindValue(new Integer(parameterIndex), new SqlBindValue("Timestamp","null"));
  		else          this.addSqlBindValue(new Integer(parameterIndex), new SqlBindValue("Timestamp",x.toString()));
	}
		
	public void setNull(int paramIndex, int sqlType, String typeName)	throws SQLException
	{
  		((OraclePreparedStatement)this.oCstmt).setNull(paramIndex, sqlType, typeName);	
  		this.addSqlBindValue(new Integer(paramIndex), new SqlBindValue("null","null"));		
	}
		
	public void setURL(int parameterIndex, URL x)	throws SQLException
	{
		((OraclePreparedStatement)this.oCstmt).setURL(parameterIndex, x);
		this.addSqlBindValue(new Integer(parameterIndex), new SqlBindValue("URL",""));
	}
		
	public ParameterMetaData getParameterMetaData()	throws SQLException
	{
  		return ((PreparedStatement)this.oCstmt).getParameterMetaData();
	}
		
	/**
	 * Returns the underlying orgConn held by wrapConn, not wrapConn itself.
	 */
	public Connection getConnection() throws SQLException{
		return this.wrapConn.orgConn;
	}

	/**
	 * Overwrites sqlText first, so any later parameterless execute traces this SQL instead. This
	 * form leaves recorded binds out of the trace line and tags the call "(String)". For example,
	 * URL U, user N and SQL S with no appInfo give "U^^N||S".
	 */
	public ResultSet executeQuery(String sql) throws SQLException{	

		int quavilixCallDepth = -1;  		
		StringBuffer  sbSqlInfo = new StringBuffer();
		this.sqlText = sql;
		SQLException sqle = null;   
		ResultSet rs = null;
		try
		{
			if(this.appInfo != null) 
				sbSqlInfo.append(new StringBuffer(String.valueOf(wrapConn.url)).append("!").append(this.stmtHashCode).append("-").append(this.appInfoLen).toString()).append("^^");
			else
				sbSqlInfo.append(wrapConn.url).append("^^"); 
			sbSqlInfo.append(wrapConn.userName).append("||");
			sbSqlInfo.append(this.sqlText);			
			quavilixCallDepth = TraceGW.traceBegin(this,this.sqlType,null,null,sbSqlInfo.toString(),"(String)",0);
			rs = ((OracleStatement)this.oCstmt).executeQuery(sql);
			return rs;
		}catch(SQLException e){
			sqle = e;
			throw e;
		}finally{
			TraceGW.traceEnd(this,this.sqlType,null,null,null,quavilixCallDepth,rs,sqle);	
		}
	}
		
	/**
	 * Mirrors executeQuery(String), reporting the "executeUpdate" marker and the update count,
	 * which is 0 on failure.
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
			if(this.appInfo != null) 
				sbSqlInfo.append(new StringBuffer(String.valueOf(wrapConn.url)).append("!").append(this.stmtHashCode).append("-").append(this.appInfoLen).toString()).append("^^");	
			else
				sbSqlInfo.append(wrapConn.url).append("^^");      
			sbSqlInfo.append(wrapConn.userName).append("||");
			sbSqlInfo.append(this.sqlText);			
			quavilixCallDepth = TraceGW.traceBegin(this,this.sqlType,null,null,sbSqlInfo.toString(),"(String)",0);
			updateRows = ((OracleStatement)this.oCstmt).executeUpdate(sql);	
			return updateRows;
		}catch(SQLException e){
			sqle = e;
			throw e;
		}finally{
			TraceGW.traceEnd(this,this.sqlType,null,"executeUpdate",null,quavilixCallDepth,updateRows,sqle);			 	
		}
	}
		
	/**
	 * The catch rethrows the same exception unchanged, so this and the similar pass-through
	 * methods behave exactly like direct driver calls.
	 */
	public ResultSet getResultSet() throws SQLException{  
		try
		{
			return ((OracleStatement)this.oCstmt).getResultSet();
		}catch (SQLException e){
			throw e;
		}
	}

	public int getMaxFieldSize() throws SQLException{
		try
		{
			return ((OracleStatement)this.oCstmt).getMaxFieldSize();
		}catch (SQLException e){
			throw e;
		}
	}
		  
	public void setMaxFieldSize(int max) throws SQLException{
		try
		{
			((OracleStatement)this.oCstmt).setMaxFieldSize(max);
		}catch (SQLException e){
			throw e;
		}	  
	}
		
	public int getMaxRows() throws SQLException{
		try
		{
			return ((OracleStatement)this.oCstmt).getMaxRows();
		}catch (SQLException e){
			throw e;
		}
	}

	public void setMaxRows(int max) throws SQLException{
		try
		{		
			((OracleStatement)this.oCstmt).setMaxRows(max);
		}catch (SQLException e){
			throw e;
		}
	}
		
	public void setEscapeProcessing(boolean enable) throws SQLException{
		try
		{
			((OracleStatement)this.oCstmt).setEscapeProcessing(enable);
		}catch (SQLException e){
			throw e;
		}	  
	}

	/**
	 * The value is read from and written to the driver statement; this wrapper keeps no timeout of
	 * its own.
	 */
	public int getQueryTimeout() throws SQLException{
		try
		{
			return ((OracleStatement)this.oCstmt).getQueryTimeout();
		}catch (SQLException e){
			throw e;
		}
	}
		  
	public void setQueryTimeout(int seconds) throws SQLException{
		try 
		{
			((OracleStatement)this.oCstmt).setQueryTimeout(seconds);
		}catch (SQLException e){
			throw e;
		}
	}
		
	/**
	 * Forwards to the driver statement, so it acts on whatever call that statement is currently
	 * running.
	 */
	public void cancel() throws SQLException{
		try {
				((OracleStatement)this.oCstmt).cancel();
		}catch (SQLException e){
			throw e;
		}
	}
		
	
	public SQLWarning getWarnings() throws SQLException{
		try{
			return ((OracleStatement)this.oCstmt).getWarnings();
		}catch (SQLException e){
			throw e;
		}
	}
	
	 
	public void clearWarnings() throws SQLException{
		try 
		{
			((OracleStatement)this.oCstmt).clearWarnings();
		}catch (SQLException e){
			throw e;
		}
	}
		
	 
	public void setCursorName(String name) throws SQLException{
		try
		{
			((OracleStatement)this.oCstmt).setCursorName(name);
		}catch (SQLException e){
			throw e;
		}
	}
		
	/**
	 * Overwrites sqlText and traces like the other SQL-text forms. result stays false when the
	 * driver throws.
	 */
	public boolean execute(String sql) throws SQLException{
		boolean result = false;  		
		int quavilixCallDepth = -1;  
		StringBuffer sbSqlInfo = new StringBuffer();
		this.sqlText = sql;	  
		SQLException sqle = null;
		try
		{
			if(this.appInfo != null) 
				sbSqlInfo.append(new StringBuffer(String.valueOf(wrapConn.url)).append("!").append(this.stmtHashCode).append("-").append(this.appInfoLen).toString()).append("^^");
			else
				sbSqlInfo.append(wrapConn.url).append("^^");       
			sbSqlInfo.append(wrapConn.userName).append("||");
			sbSqlInfo.append(this.sqlText);			
			quavilixCallDepth = TraceGW.traceBegin(this,this.sqlType,null,null,sbSqlInfo.toString(),"(String)",0);
			result = ((OracleStatement)this.oCstmt).execute(sql);
		}catch (SQLException e){ 
			sqle = e;
			throw e;
		}finally{
			TraceGW.traceEnd(this,this.sqlType,null,null,null,quavilixCallDepth,result,sqle);			 	
		}
		return result;
	}
	
	/**
	 * Result-navigation calls bypass tracing and read the driver's state directly.
	 */
	public int getUpdateCount() throws SQLException{ 
		try
		{
			return ((OracleStatement)this.oCstmt).getUpdateCount();
		}catch (SQLException e) {
			throw e;
		}
	}
		
	public boolean getMoreResults() throws SQLException{
		try
		{
			return ((OracleStatement)this.oCstmt).getMoreResults(); 	
		}catch (SQLException e) {
			throw e;
		}
	}
	
	public void setFetchDirection(int direction) throws SQLException{
		try
		{
			((OracleStatement)this.oCstmt).setFetchDirection(direction);
		}catch (SQLException e){
			throw e;
		}
	}
		
	public int getFetchDirection() throws SQLException{
		try
		{
			return  ((OracleStatement)this.oCstmt).getFetchDirection();
		}catch (SQLException e){ 
			throw e;		
		}
	}
	
	public void setFetchSize(int rows) throws SQLException{
		try
		{
			((OracleStatement)this.oCstmt).setFetchSize(rows);
		}catch(SQLException e ){
			throw e;
		}
	}
		
	public int getFetchSize() throws SQLException{
		try
		{	
			return ((OracleStatement)this.oCstmt).getFetchSize();

		}catch(SQLException e ){
			throw e;
		}
	}

	public int getResultSetConcurrency() throws SQLException{
		try
		{		
			return ((OracleStatement)this.oCstmt).getResultSetConcurrency();
		}catch(SQLException e){
			throw e;
		}
	}
	
	 
	public int getResultSetType() throws SQLException {
		try
		{		
			return ((OracleStatement)oCstmt).getResultSetType();
		}catch(SQLException e){
			throw e;
		}
	}

	 
	/**
	 * Batched SQL text is passed to the driver only. It neither updates sqlText nor reaches the
	 * trace.
	 */
	public void addBatch(String sql) throws SQLException
	{
		try
		{
			((OraclePreparedStatement)this.oCstmt).addBatch(sql);
		}catch (SQLException e){
			throw e;
		}
	}
	
	 
	public void clearBatch() throws SQLException
	{
		try
		{
			((OraclePreparedStatement)this.oCstmt).clearBatch();
		}catch (SQLException e){ 	
			throw e;
		}
	}
		
	/**
	 * Batch execution is not traced, so binds accumulated for batches show up only in a later
	 * traced execute.
	 */
	public int[] executeBatch() throws SQLException
	{
		try
		{
			return ((OraclePreparedStatement)this.oCstmt).executeBatch();
		}catch (SQLException e){
			throw e;
		}
	}

	
	/**
	 * Uses the driver statement's text form, while trace calls identify this wrapper by passing
	 * this.
	 */
	public String toString()
	{    	
		return this.oCstmt.toString();
	}

	public boolean getMoreResults(int current)
			throws SQLException {
		try
		{
			return ((OracleStatement)oCstmt).getMoreResults(current); 	
		}catch (SQLException e) {
			throw e;
		}    
	}

	 
	public ResultSet getGeneratedKeys() throws SQLException {
		try
		{
			return ((OracleStatement) oCstmt).getGeneratedKeys();
		}catch (SQLException e) {
			throw e;
    	}
	}
	 
	/**
	 * Unlike execute(String), these key-returning overloads skip traceBegin and traceEnd and leave
	 * sqlText unchanged, so they produce no trace record.
	 */
	public int executeUpdate(String sql, int autoGeneratedKeys)
			throws SQLException {
		try
		{		
			return ((OracleStatement) oCstmt).executeUpdate(sql,autoGeneratedKeys);
		}catch (SQLException e) {
			   throw e;
    	}
	}
	 
	public int executeUpdate(String sql, int[] columnIndexes)
			throws SQLException {
		try
		{
			return ((OracleStatement) oCstmt).executeUpdate(sql,columnIndexes);
		}catch (SQLException e) {
			   throw e;
    	}    
	}
	 
	public int executeUpdate(String sql, String[] columnNames)
			throws SQLException {
		try
		{
			return ((OracleStatement) oCstmt).executeUpdate(sql,columnNames);
		}catch (SQLException e) {
			   throw e;
    	}    
	}

	 
	public boolean execute(String sql, int autoGeneratedKeys)
			throws SQLException {
		try
		{		
			return ((OracleStatement) oCstmt).execute(sql,autoGeneratedKeys);
		}catch (SQLException e) {
			   throw e;
    	}
	}
	 
	public boolean execute(String sql, int[] columnIndexes)
			throws SQLException {
		try
		{		
			return ((OracleStatement) oCstmt).execute(sql,columnIndexes);
		}catch (SQLException e) {
			   throw e;
    	}    
	}

	 
	public boolean execute(String sql, String[] columnNames)
			throws SQLException {
		try
		{		
			return ((OracleStatement) oCstmt).execute(sql,columnNames);
		}catch (SQLException e) {
			   throw e;
    	}    
	}

	 
	public int getResultSetHoldability()        throws SQLException {
		try
		{		
			return ((OracleStatement) oCstmt).getResultSetHoldability();
		}catch (SQLException e) {
			   throw e;
    	}
	}

	 
	/**
	 * The flag is set only after the driver close returns. If that close throws, isClosed keeps
	 * reporting false.
	 */
	public void close() throws SQLException {
		((OracleStatement)this.oCstmt).close();
		this.isClosed = true;
	}

	/**
	 * Reports only the local flag, not the driver's state. No method here checks the flag before
	 * forwarding a call.
	 */
	public boolean isClosed() throws SQLException {
		return this.isClosed;
	}
}
