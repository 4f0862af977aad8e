/*
 * Stands in for a driver's JDBC Connection. Every call is forwarded to the held connection. Close,
 * commit, both rollbacks and each statement factory are also bracketed by a
 * TraceGW.traceBegin/traceEnd pair. The statement factories return tracing wrappers, chosen from
 * Config flags, the driver statement's class name and oracleVersionType. Each instance registers
 * with LiveConnectionTracer when built and deregisters under the same poolKey and connHashCode in
 * close, or in finalize when close was never called. setMetaInfo is expected after construction;
 * until then url is null and close reports the plain close type.
 */
package com.dalrimex.j2ee.agent.jdbc.wrapper;

import com.dalrimex.j2ee.agent.Constants;
import com.dalrimex.j2ee.agent.config.Config;
import com.dalrimex.j2ee.agent.entity.TraceObjects;
import com.dalrimex.j2ee.agent.gw.TraceGW;
import com.dalrimex.j2ee.agent.jdbc.ConnectionBaseInterface;
import com.dalrimex.j2ee.agent.jdbc.wrapper.oracle.w102.OracleCallableStatementWrapper0;
import com.dalrimex.j2ee.agent.jdbc.wrapper.oracle.w102.OraclePreparedStatementWrapper0;
import com.dalrimex.j2ee.agent.jdbc.wrapper.oracle.w102.OracleStatementWrapper0;
import com.dalrimex.j2ee.agent.log.Logger;
import com.dalrimex.j2ee.agent.trace.LiveConnectionTracer;
import com.dalrimex.j2ee.agent.util.Util;

import java.sql.Array;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.NClob;
import java.sql.PreparedStatement;
import java.sql.SQLClientInfoException;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Savepoint;
import java.sql.Statement;
import java.sql.Struct;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Executor;

/**
 * One instance per driver connection. The statement wrappers it creates receive this instance, so
 * they can reach the connection's state.
 */
public class ConnectionWrapper implements ConnectionBaseInterface {
	/**
	 * The driver connection that every method forwards to. getOriginalConnection hands it out, and
	 * calls made on it directly are not traced.
	 */
	public Connection orgConn = null;
	/**
	 * Null until setMetaInfo runs. close reads it to choose between the two close trace types.
	 */
	public String url = null;
	public String userName = null;
	/**
	 * -1 means unknown and turns off the Oracle-specific statement wrappers. 2 selects the
	 * wrappers in oracle.w102 and 1 selects those in oracle.w920 (the w102 Statement and
	 * PreparedStatement wrappers serve both). Any other value returns Oracle statements unwrapped.
	 */
	public int oracleVersionType = Constants.ORACLE_NONE;
	/**
	 * Filled only by setMetaInfo. Until then these fields stay null or -1.
	 */
	protected String driverName = null;
	protected String driverVersion = null;
	protected int driverMajorVersion = -1;
	protected int driverMinorVersion = -1;
	protected String databaseProductName = null;
	/**
	 * When Config.connLeakTrace is on, this holds an exception built in the constructor, capturing
	 * the stack of the code that opened the connection. Otherwise it is null, and null is what
	 * goes to LiveConnectionTracer.
	 */
	protected Exception stackTrace = null;
	protected String realClassName = null;
	/**
	 * Set true by commit before the driver commit runs, so it is true even when that commit
	 * throws. Nothing in this class resets it, including rollback.
	 */
	protected boolean isCommitted = false;
	/**
	 * Seeded from the driver in the constructor and kept in step by setAutoCommit, but only after
	 * the driver call succeeds. It keeps its default of true if the constructor's read fails.
	 */
	protected boolean isAutoCommit = true;
	/**
	 * Together with poolKey, this identifies the connection to LiveConnectionTracer. The same pair
	 * is passed to getConnection and returnConnection, so both must stay unchanged for the
	 * registration to be cleared.
	 */
	protected String connHashCode = "";
	protected String poolName = null;
	protected String poolKey = null;
	protected TraceObjects tos = null;
	/**
	 * Set at the very start of close. finalize tests it, so a connection whose close was
	 * attempted, even unsuccessfully, is never auto-closed.
	 */
	protected boolean isWrapClose = false;
	public boolean isOracleDriver = false;
	
	public ConnectionWrapper(Connection conn, String poolName, String poolKey, String realClassName, String connHashCode, int oracleVersionType, boolean isOracleDriver){
		this.orgConn = conn;	
		this.poolName = poolName;
		this.poolKey = poolKey;
		this.realClassName = realClassName;
		this.connHashCode = connHashCode;
		this.oracleVersionType = oracleVersionType;
		this.isOracleDriver = isOracleDriver;
		
		// The exception is only created, never thrown. Its stack trace records where the
		// connection was opened, for the leak report.
		if(Config.connLeakTrace) stackTrace = new Exception("Connection Leak");
		
		// Registration happens on every construction, whatever the leak flag says. It is undone by
		// returnConnection in close or finalize.
		LiveConnectionTracer.getConnection(poolKey, connHashCode, stackTrace);
		try {
			// Any failure is swallowed here, and isAutoCommit keeps its initial true.
			isAutoCommit = conn.getAutoCommit();
		} catch (Exception e) {}		
	}
	
	/**
	 * Kept apart from the constructor, so metadata can be attached after the wrapper exists.
	 * Nothing here validates the values, and each call overwrites all seven fields.
	 */
	public void setMetaInfo(String url, String userName, String driverName, String databaseProductName, int driverMajorVersion, int driverMinorVersion, String driverVersion){
		this.url = url;
		this.userName = userName;
		this.driverName = driverName;
		this.databaseProductName = databaseProductName;
		this.driverMajorVersion = driverMajorVersion;
		this.driverMinorVersion = driverMinorVersion;
		this.driverVersion = driverVersion;
	}
	
	/**
	 * Gives callers the unwrapped driver connection. Anything done through it bypasses tracing and
	 * the flags kept here.
	 */
	@Override
	public Connection getOriginalConnection(){
		return orgConn;
	}
	
	/**
	 * Returns the url stored by setMetaInfo, not a value read from the driver, so it is null
	 * before setMetaInfo.
	 */
	public String getCachedURL(){
		return url;
	}

	@Override
	public void close() throws SQLException {
		int quavilixCallDepth = -1;
		SQLException sqle = null;
		int type = Constants.TYPE_JCCLOSE;
		try {	
			// This is set before any call that can throw, so finalize skips auto-close even when
			// traceBegin or the driver close fails.
			isWrapClose = true;
			// A url containing ":@" or ":?" switches the trace type to TYPE_JPCLOSE. For example,
			// "jdbc:x:thin:@h:1:d" contains ":@", so it is traced as TYPE_JPCLOSE, while a null
			// url keeps TYPE_JCCLOSE.
			if(url != null && (url.indexOf(":@") > -1 || url.indexOf(":?") > -1 )) type = Constants.TYPE_JPCLOSE;			
			// quavilixCallDepth stays -1 if traceBegin throws, and traceEnd in finally still runs
			// with that value. The same pattern is used in every traced method.
			quavilixCallDepth = TraceGW.traceBegin(this, type, "", "public void", orgConn.getClass().getName()+".close", "()", 0);
			orgConn.close();
			// Deregistration follows a successful driver close. The catch below repeats it, so a
			// failing close still removes the tracer entry.
			LiveConnectionTracer.returnConnection(poolKey, connHashCode);
			
		} catch (SQLException e){
			LiveConnectionTracer.returnConnection(poolKey, connHashCode);
			sqle = e;
			throw e;
		} finally {
			// A void call has no result, so "" goes as the result. sqle is non-null only when the
			// driver close threw.
			TraceGW.traceEnd(this, type, "public void", orgConn.getClass().getName()+".close", "()", quavilixCallDepth, "", sqle);		
		}		
	}
	
	@Override
	public void finalize(){
		if(Config._debugLiveReturnConnection)
			Logger.debug("Connection Wrapper finalize Call");
		if(!isWrapClose && Config.traceJdbcConnLeakAutoClose){
			if(Config._debugLiveReturnConnection)
				Logger.debug("Connection Wrapper Auto Close Running ("+poolKey+","+connHashCode);			
			try {
				LiveConnectionTracer.returnConnection(poolKey, connHashCode);
				if(orgConn != null) orgConn.close();
			} catch (SQLException se){
				Logger.error(Util.excpetionToStacktraceString(se));
			} catch (Exception e){
				Logger.error(Util.excpetionToStacktraceString(e));
			}
		}
	}

	@Override
	public Statement createStatement() throws SQLException {
		int quavilixCallDepth = -1;
		SQLException sqle = null;
		Statement stmt = null;
		try {
			// No SQL is known when a plain Statement is created, so the SQL slot in the trace
			// record is "".
			quavilixCallDepth = TraceGW.traceBegin(this, Constants.TYPE_JSTMT, "", "public Statement", orgConn.getClass().getName()+".createStatement", "()", 0);
			stmt = orgConn.createStatement();
			
			try {
				// With statement wrapping off, or with a null statement from the driver, the
				// driver's object is returned as is.
				if(!Config.traceJdbcStatementWrappingEnable || stmt == null) return stmt;
				// The Oracle-specific path needs both the Oracle trace flag and a known version.
				// Failing either, even statements from an Oracle driver get the generic
				// StatementWrapper.
				if(Config.isOracleJdbcStatementTraceEnable() && oracleVersionType != Constants.ORACLE_NONE){
					// Only the runtime class name's "oracle." prefix is checked. This test is case
					// sensitive.
					if(stmt.getClass().getName().startsWith("oracle.")){	
						if(oracleVersionType == Constants.ORACLE_10GR2) return new OracleStatementWrapper0(this, stmt);
						else if(oracleVersionType == Constants.ORACLE_9IR2) return new OracleStatementWrapper0(this, stmt);
						else return stmt;
					} else {
						return new StatementWrapper(this, stmt);
					}
				} else {
					return new StatementWrapper(this, stmt);
				}
			} catch (Exception e){
				Logger.error(e.getMessage());
				return stmt;
			}						
			
		} catch (SQLException e){
			sqle = e;
			throw e;
		} finally {
			// The traced result is stmt, the driver's statement. The returned wrapper is not
			// assigned back to it.
			TraceGW.traceEnd(this, Constants.TYPE_JSTMT, "public Statement", orgConn.getClass().getName()+".createStatement", "()", quavilixCallDepth, stmt, sqle);		
		}
	}

	@Override
	public Statement createStatement(int resultSetType, int resultSetConcurrency) throws SQLException {
		int quavilixCallDepth = -1;
		SQLException sqle = null;
		Statement stmt = null;
		try {
			quavilixCallDepth = TraceGW.traceBegin(this, Constants.TYPE_JSTMT, "", "public Statement", orgConn.getClass().getName()+".createStatement", "(int,int)", 0);
			stmt = orgConn.createStatement(resultSetType,  resultSetConcurrency);
			
			try {
				if(!Config.traceJdbcStatementWrappingEnable || stmt == null) return stmt;
				if(Config.isOracleJdbcStatementTraceEnable() && oracleVersionType != Constants.ORACLE_NONE){
					if(stmt.getClass().getName().startsWith("oracle.")){	
						if(oracleVersionType == Constants.ORACLE_10GR2) return new OracleStatementWrapper0(this, stmt);
						else if(oracleVersionType == Constants.ORACLE_9IR2) return new OracleStatementWrapper0(this, stmt);
						else return stmt;
					} else {
						return new StatementWrapper(this, stmt);
					}
				} else {
					return new StatementWrapper(this, stmt);
				}
			} catch (Exception e){
				Logger.error(e.getMessage());
				return stmt;
			}						
		} catch (SQLException e){
			sqle = e;
			throw e;
		} finally {
			TraceGW.traceEnd(this, Constants.TYPE_JSTMT, "public Statement", orgConn.getClass().getName()+".createStatement", "(int,int)", quavilixCallDepth, stmt, sqle);		
		}
	}

	@Override
	public Statement createStatement(int resultSetType, int resultSetConcurrency, int resultSetHoldability) throws SQLException {
		int quavilixCallDepth = -1;
		SQLException sqle = null;
		Statement stmt = null;		
		try {
			quavilixCallDepth = TraceGW.traceBegin(this, Constants.TYPE_JSTMT, "", "public Statement", orgConn.getClass().getName()+".createStatement", "(int,int,int)", 0);
			stmt = orgConn.createStatement(resultSetType, resultSetConcurrency, resultSetHoldability);
			
			try {
				if(!Config.traceJdbcStatementWrappingEnable || stmt == null) return stmt;
				if(Config.isOracleJdbcStatementTraceEnable() && oracleVersionType != Constants.ORACLE_NONE){
					if(stmt.getClass().getName().startsWith("oracle.")){	
						if(oracleVersionType == Constants.ORACLE_10GR2) return new OracleStatementWrapper0(this, stmt);
						else if(oracleVersionType == Constants.ORACLE_9IR2) return new OracleStatementWrapper0(this, stmt);
						else return stmt;
					} else {
						return new StatementWrapper(this, stmt);
					}
				} else {
					return new StatementWrapper(this, stmt);
				}
			} catch (Exception e){
				Logger.error(e.getMessage());
				return stmt;
			}						
		} catch (SQLException e){
			sqle = e;
			throw e;
		} finally {
			TraceGW.traceEnd(this, Constants.TYPE_JSTMT, "public Statement", orgConn.getClass().getName()+".createStatement", "(int,int,int)", quavilixCallDepth, stmt, sqle);		
		}
	}

	@Override
	public PreparedStatement prepareStatement(String sql) throws SQLException {
		int quavilixCallDepth = -1;
		SQLException sqle = null;
		PreparedStatement pstmt = null;		
		try {
			// This is the only factory that passes the SQL text to traceBegin. Every other
			// overload passes "".
			quavilixCallDepth = TraceGW.traceBegin(this, Constants.TYPE_JPSTMT, sql, "public PreparedStatement", orgConn.getClass().getName()+".prepareStatement", "(String)", 0);
			pstmt = orgConn.prepareStatement(sql);
		
			// SQL beginning exactly with "SELECT SYS_CONTEXT" is returned unwrapped, before any
			// wrapping flag is checked. The case-sensitive prefix test means a lower-case "select
			// sys_context" is still wrapped.
			if(sql != null && sql.startsWith("SELECT SYS_CONTEXT")) return pstmt;
			if(!Config.traceJdbcPreparedStatementWrappingEnable || pstmt == null) return pstmt;		
			// The local try covers only the Oracle branch. The generic wrapper in the else branch
			// is built outside it, so an exception from that constructor leaves the method instead
			// of falling back to pstmt.
			if(Config.isOracleJdbcPreparedStatementTraceEnable() && oracleVersionType != Constants.ORACLE_NONE){						
				try {
					if(pstmt.getClass().getName().startsWith("oracle.")){
						if(oracleVersionType == Constants.ORACLE_10GR2) return new OraclePreparedStatementWrapper0(this,pstmt, sql);
						else if(oracleVersionType == Constants.ORACLE_9IR2) return new OraclePreparedStatementWrapper0(this,pstmt, sql);
						else return pstmt;
					} else {
						return new PreparedStatementWrapper(this,pstmt, sql);
					}
				} catch (Exception e){
					Logger.error(e.getMessage());
					return pstmt;
				}				
			} else {
				// Reached when the Oracle-specific flag is off or the version is unknown, whatever
				// the driver class.
				return new PreparedStatementWrapper(this,pstmt, sql);
			}								
		} catch (SQLException e){
			sqle = e;
			throw e;
		} finally {
			TraceGW.traceEnd(this, Constants.TYPE_JPSTMT, "public PreparedStatement", orgConn.getClass().getName()+".prepareStatement", "(String)", quavilixCallDepth, pstmt, sqle);		
		}
	}

	@Override
	public PreparedStatement prepareStatement(String sql,int resultSetType, int resultSetConcurrency) throws SQLException {
		int quavilixCallDepth = -1;
		SQLException sqle = null;
		PreparedStatement pstmt = null;		
		try {
			quavilixCallDepth = TraceGW.traceBegin(this, Constants.TYPE_JPSTMT, "", "public PreparedStatement", orgConn.getClass().getName()+".prepareStatement", "(String,int,int)", 0);
			pstmt = orgConn.prepareStatement(sql, resultSetType, resultSetConcurrency);
			
			try {
				if(!Config.traceJdbcPreparedStatementWrappingEnable || pstmt == null) return pstmt;		
				if(Config.isOracleJdbcPreparedStatementTraceEnable() && oracleVersionType != Constants.ORACLE_NONE){						
					if(pstmt.getClass().getName().startsWith("oracle.")){
						// Oracle wrappers receive the SQL text along with the driver statement.
						// The trace record itself got "" in traceBegin.
						if(oracleVersionType == Constants.ORACLE_10GR2) return new OraclePreparedStatementWrapper0(this,pstmt, sql);
						else if(oracleVersionType == Constants.ORACLE_9IR2) return new OraclePreparedStatementWrapper0(this,pstmt, sql);
						else return pstmt;						
					} else {
						return new PreparedStatementWrapper(this,pstmt, sql);
					}			
				} else {
					return new PreparedStatementWrapper(this,pstmt, sql);
				}
			} catch (Exception e){
				Logger.error(e.getMessage());
				return pstmt;
			}				
		} catch (SQLException e){
			sqle = e;
			throw e;
		} finally {
			TraceGW.traceEnd(this, Constants.TYPE_JPSTMT, "public PreparedStatement", orgConn.getClass().getName()+".prepareStatement", "(String,int,int)", quavilixCallDepth, pstmt, sqle);		
		}
	}

	@Override
	public CallableStatement prepareCall(String sql) throws SQLException {
		int quavilixCallDepth = -1;
		SQLException sqle = null;
		CallableStatement cstmt = null;
		if(sql != null && sql.startsWith("{call SyS.")){
			return orgConn.prepareCall(sql);
		}
		try {
			quavilixCallDepth = TraceGW.traceBegin(this, Constants.TYPE_JCSTMT, "", "public CallableStatement", orgConn.getClass().getName()+".prepareCall", "(String)", 0);
			cstmt = orgConn.prepareCall(sql);
			
			try {
				if(!Config.traceJdbcCallableStatementWrappingEnable || cstmt == null) return cstmt;		
				if(Config.isOracleJdbcCallableStatementTraceEnable() && oracleVersionType != Constants.ORACLE_NONE){			
					if(cstmt.getClass().getName().startsWith("oracle.")){	
						// Besides the statement, the callable wrappers are given the SQL text.
						if(oracleVersionType == Constants.ORACLE_10GR2) return new OracleCallableStatementWrapper0(this,cstmt, sql);
						else if(oracleVersionType == Constants.ORACLE_9IR2) return new com.dalrimex.j2ee.agent.jdbc.wrapper.oracle.w920.OracleCallableStatementWrapper0(this,cstmt, sql);
						else return cstmt;					
					} else {
						return new CallableStatementWrapper(this,cstmt, sql);
					}
				} else {
					return new CallableStatementWrapper(this,cstmt, sql);
				}
			} catch (Exception e){
				Logger.error(e.getMessage());
				return cstmt;
			}					
		} catch (SQLException e){
			sqle = e;
			throw e;
		} finally {
			// As with the other factories, traceEnd records the driver's callable statement, not
			// the wrapper handed back.
			TraceGW.traceEnd(this, Constants.TYPE_JCSTMT, "public CallableStatement", orgConn.getClass().getName()+".prepareCall", "(String)", quavilixCallDepth, cstmt, sqle);		
		}
	}

	@Override
	public CallableStatement prepareCall(String sql, int resultSetType, int resultSetConcurrency) throws SQLException {
		int quavilixCallDepth = -1;
		SQLException sqle = null;
		CallableStatement cstmt = null;
		try {
			quavilixCallDepth = TraceGW.traceBegin(this, Constants.TYPE_JCSTMT, "", "public CallableStatement", orgConn.getClass().getName()+".prepareCall", "(String,int,int)", 0);
			cstmt = orgConn.prepareCall(sql, resultSetType, resultSetConcurrency);
			
			try {
				if(!Config.traceJdbcCallableStatementWrappingEnable || cstmt == null) return cstmt;		
				if(Config.isOracleJdbcCallableStatementTraceEnable() && oracleVersionType != Constants.ORACLE_NONE){			
					if(cstmt.getClass().getName().startsWith("oracle.")){	
						if(oracleVersionType == Constants.ORACLE_10GR2) return new OracleCallableStatementWrapper0(this,cstmt, sql);
						else if(oracleVersionType == Constants.ORACLE_9IR2) return new com.dalrimex.j2ee.agent.jdbc.wrapper.oracle.w920.OracleCallableStatementWrapper0(this,cstmt, sql);
						else return cstmt;					
					} else {
						return new CallableStatementWrapper(this,cstmt, sql);
					}
				} else {
					return new CallableStatementWrapper(this,cstmt, sql);
				}
			} catch (Exception e){
				Logger.error(e.getMessage());
				return cstmt;
			}				
		} catch (SQLException e){
			sqle = e;
			throw e;
		} finally {
			TraceGW.traceEnd(this, Constants.TYPE_JCSTMT, "public CallableStatement", orgConn.getClass().getName()+".prepareCall", "(String,int,int)", quavilixCallDepth, cstmt, sqle);		
		}
	}

	@Override
	public void clearWarnings() throws SQLException {		
		try {
			orgConn.clearWarnings();
		} catch (SQLException e){
			throw e;
	    } 		
	}
	
	@Override
	public void commit() throws SQLException {
		int quavilixCallDepth = -1;
		SQLException sqle = null;
		try {
			quavilixCallDepth = TraceGW.traceBegin(this, Constants.TYPE_JCCMT, "", "public void", orgConn.getClass().getName()+".commit", "()", 0);
			// The flag is set before the driver commit, so a commit that throws still leaves
			// isCommitted true.
			isCommitted = true;
			orgConn.commit();
		} catch (SQLException e){
			sqle = e;
			throw e;
		} finally {
			// Commit outcome reaches the trace through sqle: null on success, the driver's
			// exception on failure.
			TraceGW.traceEnd(this, Constants.TYPE_JCCMT, "public void", orgConn.getClass().getName()+".commit", "()", quavilixCallDepth, "", sqle);		
		}		
	}
	
	@Override
	public boolean getAutoCommit() throws SQLException {		
		try {
			return orgConn.getAutoCommit();
		} catch (SQLException e){
			throw e;
		} 
	}

	@Override
	public String getCatalog() throws SQLException {		
		try {
			return orgConn.getCatalog();		
		} catch (SQLException e){
			throw e;
		} 
	}
	
	@Override
	public DatabaseMetaData getMetaData() throws SQLException {
		// With no driver connection held, this returns null instead of calling through.
		if(orgConn != null){
			return orgConn.getMetaData();
		} else {
			return null;
		}		
	}

	@Override
	public int getTransactionIsolation() throws SQLException {
		try {
			return orgConn.getTransactionIsolation();
		} catch (SQLException e) {
			throw e;
		}
	}

	@Override
	public Map getTypeMap() throws SQLException {
		try {
			return orgConn.getTypeMap();
		} catch (SQLException e) {
			throw e;
		} 
	}

	@Override
	public SQLWarning getWarnings() throws SQLException {
		try {
			return orgConn.getWarnings();
		} catch (SQLException e) {
			throw e;
		} 
	}

	@Override
	public boolean isReadOnly() throws SQLException {
		try {
			return orgConn.isReadOnly();
		} catch (SQLException e) {
			throw e;
		} 
	}

	@Override
	public String nativeSQL(String sql) throws SQLException {
		try {
			return orgConn.nativeSQL(sql);
		} catch (SQLException e) {
			throw e;
		} 
	}

	@Override
	public void rollback() throws SQLException {	
		int quavilixCallDepth = -1;
		SQLException sqle = null;
		try {
			quavilixCallDepth = TraceGW.traceBegin(this, Constants.TYPE_JCRBK, "", "public void", orgConn.getClass().getName()+".rollback", "()", 0);
			orgConn.rollback();
		} catch (SQLException e) {
			sqle = e;
			throw e;
		} finally {
			TraceGW.traceEnd(this, Constants.TYPE_JCRBK, "public void", orgConn.getClass().getName()+".rollback", "()", quavilixCallDepth, "", sqle);		
		}	
	}

	@Override
	public void setAutoCommit(boolean autoCommit) throws SQLException {
		try {
			orgConn.setAutoCommit(autoCommit);
			// The cache is updated only after the driver accepts the change, so a failed call
			// leaves it as it was.
			isAutoCommit = autoCommit;
		} catch (SQLException e) {
			throw e;
		}
	}

	@Override
	public void setCatalog(String catalog) throws SQLException {
		try {
			orgConn.setCatalog(catalog);
		} catch (SQLException e) {
			throw e;
		} 
	}

	@Override
	public void setReadOnly(boolean readOnly) throws SQLException {
		try {
			orgConn.setReadOnly(readOnly);
		} catch (SQLException e) {
			throw e;
		} 
	}

	@Override
	public void setTransactionIsolation(int level) throws SQLException {
		try {
			orgConn.setTransactionIsolation(level);
		} catch (SQLException e) {
			throw e;
		} 

	}

	@Override
	public boolean isClosed() throws SQLException {
		// The answer comes from the driver, not from isWrapClose. After a failed close this can
		// still return false.
		return orgConn.isClosed();		
	}

	@Override
	public int getHoldability() throws SQLException {
		try {
			return orgConn.getHoldability();
		} catch (SQLException e) {
			throw e;
		} 
	}

	@Override
	public void setHoldability(int holdability) throws SQLException {
		try {
			orgConn.setHoldability( holdability);
		} catch (SQLException e) {
			throw e;
		} 
	}

	@Override
	public Savepoint setSavepoint() throws SQLException {
		try {
			return orgConn.setSavepoint();
		} catch (SQLException e) {
			throw e;
		} 
	}

	@Override
	public Savepoint setSavepoint(String name) throws SQLException {
		try {
			return orgConn.setSavepoint(name);
		} catch (SQLException e) {
			throw e;
		} 
	}

	@Override
	public void rollback(Savepoint savepoint) throws SQLException {
		int quavilixCallDepth = -1;
		SQLException sqle = null;
		try {
			quavilixCallDepth = TraceGW.traceBegin(this, Constants.TYPE_JCRBK, "", "public void", orgConn.getClass().getName()+".rollback", "(Savepoint)", 0);
			orgConn.rollback(savepoint);
		} catch (SQLException e) {
			sqle = e;
			throw e;
		} finally {
			TraceGW.traceEnd(this, Constants.TYPE_JCRBK, "public void", orgConn.getClass().getName()+".rollback", "(Savepoint)", quavilixCallDepth, "", sqle);		
		}	
	}

	@Override
	public void releaseSavepoint(Savepoint savepoint) throws SQLException {
		try {
			orgConn.releaseSavepoint(savepoint);
		} catch (SQLException e) {
			throw e;
		} 
	}

	@Override
	public PreparedStatement prepareStatement(String sql, int resultSetType, int resultSetConcurrency, int resultSetHoldability) throws SQLException {
		int quavilixCallDepth = -1;
		SQLException sqle = null;
		PreparedStatement pstmt = null;		
		try {
			quavilixCallDepth = TraceGW.traceBegin(this, Constants.TYPE_JPSTMT, "", "public PreparedStatement", orgConn.getClass().getName()+".prepareStatement", "(String,int,int,int)", 0);
			pstmt = orgConn.prepareStatement(sql, resultSetType, resultSetConcurrency, resultSetHoldability);
			
			try {
				if(!Config.traceJdbcPreparedStatementWrappingEnable || pstmt == null) return pstmt;		
				if(Config.isOracleJdbcPreparedStatementTraceEnable() && oracleVersionType != Constants.ORACLE_NONE){						
					if(pstmt.getClass().getName().startsWith("oracle.")){
						if(oracleVersionType == Constants.ORACLE_10GR2) return new OraclePreparedStatementWrapper0(this,pstmt, sql);
						else if(oracleVersionType == Constants.ORACLE_9IR2) return new OraclePreparedStatementWrapper0(this,pstmt, sql);
						else return pstmt;						 
					} else {
						return new PreparedStatementWrapper(this,pstmt, sql);
					}			
				} else {
					return new PreparedStatementWrapper(this,pstmt, sql);
				}
			} catch (Exception e){
				Logger.error(e.getMessage());
				return pstmt;
			}		
					
		} catch (SQLException e){
			sqle = e;
			throw e;
		} finally {
			TraceGW.traceEnd(this, Constants.TYPE_JPSTMT, "public PreparedStatement", orgConn.getClass().getName()+".prepareStatement", "(String,int,int,int)", quavilixCallDepth, pstmt, sqle);		
		}
	}

	@Override
	public CallableStatement prepareCall(String sql, int resultSetType, int resultSetConcurrency, int resultSetHoldability) throws SQLException {
		int quavilixCallDepth = -1;
		SQLException sqle = null;
		CallableStatement cstmt = null;
		try {
			quavilixCallDepth = TraceGW.traceBegin(this, Constants.TYPE_JCSTMT, "", "public CallableStatement", orgConn.getClass().getName()+".prepareCall", "(String,int,int,int)", 0);
			cstmt = orgConn.prepareCall(sql, resultSetType, resultSetConcurrency, resultSetHoldability);
			
			try {
				if(!Config.traceJdbcCallableStatementWrappingEnable || cstmt == null) return cstmt;		
				if(Config.isOracleJdbcCallableStatementTraceEnable() && oracleVersionType != Constants.ORACLE_NONE){		
					if(cstmt.getClass().getName().startsWith("oracle.")){
						if(oracleVersionType == Constants.ORACLE_10GR2) return new OracleCallableStatementWrapper0(this,cstmt, sql);
						else if(oracleVersionType == Constants.ORACLE_9IR2) return new com.dalrimex.j2ee.agent.jdbc.wrapper.oracle.w920.OracleCallableStatementWrapper0(this,cstmt, sql);
						else return cstmt;						
					} else {
						return new CallableStatementWrapper(this,cstmt, sql);
					}
				} else {
					return new CallableStatementWrapper(this,cstmt, sql);
				}
			} catch (Exception e){
				Logger.error(e.getMessage());
				return cstmt;
			}
			
		} catch (SQLException e){
			sqle = e;
			throw e;
		} finally {
			TraceGW.traceEnd(this, Constants.TYPE_JCSTMT, "public CallableStatement", orgConn.getClass().getName()+".prepareCall", "(String,int,int,int)", quavilixCallDepth, cstmt, sqle);		
		}
	}

	@Override
	public PreparedStatement prepareStatement(String sql, int autoGeneratedKeys) throws SQLException {
		int quavilixCallDepth = -1;
		SQLException sqle = null;
		PreparedStatement pstmt = null;		
		try {
			quavilixCallDepth = TraceGW.traceBegin(this, Constants.TYPE_JPSTMT, "", "public PreparedStatement", orgConn.getClass().getName()+".prepareStatement", "(String,int)", 0);
			pstmt = orgConn.prepareStatement(sql, autoGeneratedKeys);
			
			try {
				if(!Config.traceJdbcPreparedStatementWrappingEnable || pstmt == null) return pstmt;		
				if(Config.isOracleJdbcPreparedStatementTraceEnable() && oracleVersionType != Constants.ORACLE_NONE){						
					if(pstmt.getClass().getName().startsWith("oracle.")){
						if(oracleVersionType == Constants.ORACLE_10GR2) return new OraclePreparedStatementWrapper0(this,pstmt, sql);
						else if(oracleVersionType == Constants.ORACLE_9IR2) return new OraclePreparedStatementWrapper0(this,pstmt, sql);
						else return pstmt;						
					} else {
						return new PreparedStatementWrapper(this,pstmt, sql);
					}			
				} else {
					return new PreparedStatementWrapper(this,pstmt, sql);
				}
			} catch (Exception e){
				Logger.error(e.getMessage());
				return pstmt;
			}
			
		} catch (SQLException e){
			sqle = e;
			throw e;
		} finally {
			TraceGW.traceEnd(this, Constants.TYPE_JPSTMT, "public PreparedStatement", orgConn.getClass().getName()+".prepareStatement", "(String,int)", quavilixCallDepth, pstmt, sqle);		
		}
	}

	@Override
	public PreparedStatement prepareStatement(String sql, int[] columnIndexes) throws SQLException {
		int quavilixCallDepth = -1;
		SQLException sqle = null;
		PreparedStatement pstmt = null;		
		try {
			quavilixCallDepth = TraceGW.traceBegin(this, Constants.TYPE_JPSTMT, "", "public PreparedStatement", orgConn.getClass().getName()+".prepareStatement", "(String,int[])", 0);
			pstmt = orgConn.prepareStatement(sql, columnIndexes);
			
			try {
				if(!Config.traceJdbcPreparedStatementWrappingEnable || pstmt == null) return pstmt;		
				if(Config.isOracleJdbcPreparedStatementTraceEnable() && oracleVersionType != Constants.ORACLE_NONE){						
					if(pstmt.getClass().getName().startsWith("oracle.")){
						if(oracleVersionType == Constants.ORACLE_10GR2) return new OraclePreparedStatementWrapper0(this,pstmt, sql);
						else if(oracleVersionType == Constants.ORACLE_9IR2) return new OraclePreparedStatementWrapper0(this,pstmt, sql);
						else return pstmt;						
					} else {
						return new PreparedStatementWrapper(this,pstmt, sql);
					}			
				} else {
					return new PreparedStatementWrapper(this,pstmt, sql);
				}
			} catch (Exception e){
				Logger.error(e.getMessage());
				return pstmt;
			}
			
		} catch (SQLException e){
			sqle = e;
			throw e;
		} finally {
			TraceGW.traceEnd(this, Constants.TYPE_JPSTMT, "public PreparedStatement", orgConn.getClass().getName()+".prepareStatement", "(String,int[])", quavilixCallDepth, pstmt, sqle);		
		}
	}

	@Override
	public PreparedStatement prepareStatement(String sql, String[] columnNames) throws SQLException{
		int quavilixCallDepth = -1;
		SQLException sqle = null;
		PreparedStatement pstmt = null;		
		try {
			quavilixCallDepth = TraceGW.traceBegin(this, Constants.TYPE_JPSTMT, "", "public PreparedStatement", orgConn.getClass().getName()+".prepareStatement", "(String,String[])", 0);
			pstmt = orgConn.prepareStatement(sql, columnNames);
			
			try {
				if(!Config.traceJdbcPreparedStatementWrappingEnable || pstmt == null) return pstmt;		
				if(Config.isOracleJdbcPreparedStatementTraceEnable() && oracleVersionType != Constants.ORACLE_NONE){			
							
					if(pstmt.getClass().getName().startsWith("oracle.")){
						if(oracleVersionType == Constants.ORACLE_10GR2) return new OraclePreparedStatementWrapper0(this,pstmt, sql);
						else if(oracleVersionType == Constants.ORACLE_9IR2) return new OraclePreparedStatementWrapper0(this,pstmt, sql);
						else return pstmt;						
						
					} else {
						return new PreparedStatementWrapper(this,pstmt, sql);
					}
			
				} else {
					return new PreparedStatementWrapper(this,pstmt, sql);
				}
			} catch (Exception e){
				Logger.error(e.getMessage());
				return pstmt;
			}
			
		} catch (SQLException e){
			sqle = e;
			throw e;
		} finally {
			TraceGW.traceEnd(this, Constants.TYPE_JPSTMT, "public PreparedStatement", orgConn.getClass().getName()+".prepareStatement", "(String,String[])", quavilixCallDepth, pstmt, sqle);		
		}
	}	
	
	@Override
	public void setTypeMap(Map<String, Class<?>> map) throws SQLException {
		orgConn.setTypeMap(map);		
	}

	@Override
	public Clob createClob() throws SQLException {
		return orgConn.createClob();
	}

	@Override
	public Blob createBlob() throws SQLException {
		return orgConn.createBlob();
	}

	@Override
	public NClob createNClob() throws SQLException {		
		return orgConn.createNClob();
	}

	@Override
	public SQLXML createSQLXML() throws SQLException {
		return orgConn.createSQLXML();
	}

	@Override
	public boolean isValid(int timeout) throws SQLException {
		return orgConn.isValid(timeout);
		
	}

	@Override
	public void setClientInfo(String name, String value) throws SQLClientInfoException {
		orgConn.setClientInfo(name, value);		
	}
	
	@Override
	public void setClientInfo(Properties properties) throws SQLClientInfoException {
		orgConn.setClientInfo(properties);
	}

	@Override
	public String getClientInfo(String name) throws SQLException {
		return orgConn.getClientInfo(name);		
	}

	@Override
	public Properties getClientInfo() throws SQLException {
		return orgConn.getClientInfo();
	}

	@Override
	public Array createArrayOf(String typeName, Object[] elements) throws SQLException {
		return orgConn.createArrayOf(typeName, elements);
	}

	@Override
	public Struct createStruct(String typeName, Object[] attributes) throws SQLException {
		return orgConn.createStruct(typeName, attributes);
	}

	@Override
	public <T> T unwrap(Class<T> iface) throws SQLException {
		return orgConn.unwrap(iface);
	}

	@Override
	public boolean isWrapperFor(Class<?> iface) throws SQLException {
		return orgConn.isWrapperFor(iface);
	}

	@Override
	public void setSchema(String schema) throws SQLException {
		orgConn.setSchema(schema);		
	}

	@Override
	public String getSchema() throws SQLException {
		return orgConn.getSchema();
	}

	@Override
	public void abort(Executor executor) throws SQLException {
		orgConn.abort(executor);		
	}

	@Override
	public void setNetworkTimeout(Executor executor, int milliseconds) throws SQLException {
		orgConn.setNetworkTimeout(executor, milliseconds);
	}

	@Override
	public int getNetworkTimeout() throws SQLException {
		return orgConn.getNetworkTimeout();
	}
}
