/*
 * Wraps an Oracle driver connection so that statement creation, commit, rollback and close are
 * reported to TraceGW as begin/end pairs, and the connection's checkout and return are recorded
 * with LiveConnectionTracer under poolKey and connHashCode. The constructor registers the
 * connection and later close, or finalize when close never ran and auto-close is configured,
 * returns it. The statement factories delegate to orgConn and then, per Config flag, hand back
 * OracleStatementWrapper, OraclePreparedStatementWrapper or OracleCallableStatementWrapper around
 * the driver statement with this object as parent, falling back to the raw statement if wrapping
 * throws. The remaining methods forward to orgConn untraced, and setMetaInfo is a separate call
 * that fills cached metadata after construction.
 */
package com.dalrimex.j2ee.agent.jdbc.wrapper.oracle.w920;

import com.dalrimex.j2ee.agent.Constants;
import com.dalrimex.j2ee.agent.config.Config;
import com.dalrimex.j2ee.agent.entity.TraceObjects;
import com.dalrimex.j2ee.agent.gw.TraceGW;
import com.dalrimex.j2ee.agent.jdbc.ConnectionBaseInterface;
import com.dalrimex.j2ee.agent.log.Logger;
import com.dalrimex.j2ee.agent.trace.LiveConnectionTracer;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.Savepoint;
import java.sql.Statement;
import java.util.Map;
import java.util.Properties;

import oracle.jdbc.driver.OracleCallableStatement;
import oracle.jdbc.driver.OracleConnection;
import oracle.jdbc.driver.OraclePreparedStatement;
import oracle.jdbc.driver.OracleStatement;
import oracle.jdbc.pool.OraclePooledConnection;
import oracle.sql.BfileDBAccess;
import oracle.sql.BlobDBAccess;
import oracle.sql.ClobDBAccess;

/**
 * Extends the driver's OracleConnection so it can stand wherever that type is expected, but every
 * overridden method acts on orgConn rather than on state inherited from the superclass.
 */
public class OracleConnectionWrapper 
				extends OracleConnection 
				implements ConnectionBaseInterface 
{
	/**
	 * The driver connection that every call is delegated to; set once by the constructor through a
	 * cast to OracleConnection.
	 */
	protected OracleConnection orgConn = null;

	/**
	 * Filled only by setMetaInfo; getCachedURL returns null until that call.
	 */
	protected String url = null;
	protected String userName = null;

	/**
	 * Stored from the constructor argument; stays Constants.ORACLE_NONE only if a caller passes
	 * that value.
	 */
	protected int oracleVersionType = Constants.ORACLE_NONE;

	protected String driverName = null;
	protected String driverVersion = null;
	/**
	 * Both driver version numbers stay -1 until setMetaInfo supplies them.
	 */
	protected int driverMajorVersion = -1;
	protected int driverMinorVersion = -1;
	protected String databaseProductName = null;
	/**
	 * Created in the constructor only when Config.connLeakTrace is on, so it holds the call stack
	 * of the code that obtained this connection; otherwise it stays null and null is handed to
	 * LiveConnectionTracer.
	 */
	protected Exception stackTrace = null;
	protected String realClassName = null;
	/**
	 * Set to true at the start of commit(), before the driver commit runs.
	 */
	protected boolean isCommitted = false;
	/**
	 * Mirrors the driver's auto-commit mode: read once in the constructor and updated by
	 * setAutoCommit only after the driver accepts the change; keeps its default true if the
	 * constructor's read fails.
	 */
	protected boolean isAutoCommit = true;
	/**
	 * Together with poolKey, identifies this connection to LiveConnectionTracer; the same pair is
	 * used at registration in the constructor and at return in close and finalize, so neither may
	 * change in between.
	 */
	protected String connHashCode = "";

	protected String poolName = null;
	protected String poolKey = null;

	protected TraceObjects tos = null; 


	/**
	 * Order matters: the cast and field stores run first, then the optional stack capture, then
	 * registration with LiveConnectionTracer, then the auto-commit read, so a connection is
	 * counted as live even when the auto-commit read fails, but a failed cast registers nothing.
	 */
	public OracleConnectionWrapper(Connection orgConn, 
	                               String poolName, 
	                               String poolKey, 
	                               String realClassName, 
	                               String connHashCode, 
	                               int oracleVersionType) 
	{
		// A Connection that is not an OracleConnection makes this cast throw ClassCastException,
		// before anything is registered with the tracer.
		this.orgConn = (OracleConnection)orgConn;

		this.poolName = poolName;
		this.poolKey = poolKey;

		this.realClassName = realClassName;

		this.connHashCode = connHashCode;
		this.oracleVersionType = oracleVersionType;

		if(Config.connLeakTrace) {
			// The exception is never thrown; it exists only to record the stack at the moment the
			// connection was handed out.
			stackTrace = new Exception("Connection Leak");
		}

		// Registers this connection as checked out; close and finalize later call returnConnection
		// with the same poolKey and connHashCode.
		LiveConnectionTracer.getConnection( poolKey, connHashCode, stackTrace );

		try {
			// Any failure here is swallowed, so construction always completes and isAutoCommit
			// keeps its default of true.
			isAutoCommit = orgConn.getAutoCommit();
		} catch(Exception e) {}
	}
		

	/**
	 * Not called by the constructor; the creator must call it after construction for url and the
	 * driver and product fields to hold values.
	 */
	public void setMetaInfo( String url, String userName, String driverName, String databaseProductName, int driverMajorVersion, int driverMinorVersion, String driverVersion ) {

		this.url = url;
		this.userName = userName;

		this.driverName = driverName;
		this.databaseProductName = databaseProductName;
		this.driverMajorVersion = driverMajorVersion;
		this.driverMinorVersion = driverMinorVersion;
		this.driverVersion = driverVersion;
	}


	/**
	 * Returns the raw driver connection; calls made on it bypass tracing and statement wrapping.
	 */
	public Connection getOriginalConnection() {
		return orgConn;
	} 

	/**
	 * Returns the same object as getOriginalConnection, typed as the public
	 * oracle.jdbc.OracleConnection interface.
	 */
	public oracle.jdbc.OracleConnection unwrap() {
		return orgConn;
	}

	/**
	 * Set by close() and read by finalize() to decide whether the garbage collector should still
	 * close the driver connection.
	 */
	protected boolean isWrapClose = false;

	/**
	 * Returns the value cached by setMetaInfo without asking the driver; null before that call.
	 */
	public String getCachedURL() {
		return url;
	} 

	/**
	 * Traces the close as TYPE_JCCLOSE, closes the driver connection, then tells
	 * LiveConnectionTracer the connection is returned.
	 */
	public void close() throws SQLException {

		int quavilixCallDepth = -1; 

		SQLException sqle = null;
		try {
			// Set before anything else so finalize skips its auto-close even when the driver close
			// below throws.
			isWrapClose = true;

			// traceBegin returns the call depth that traceEnd needs; if traceBegin does not
			// return, quavilixCallDepth stays -1 when the finally block runs.
			quavilixCallDepth = TraceGW.traceBegin( this , Constants.TYPE_JCCLOSE, "" , "public void" , orgConn.getClass().getName() + ".close", "()" , 0 ); 
			orgConn.close();

			// The return is recorded on success and in the SQLException handler alike, so a
			// connection whose driver close fails still leaves the live list; a runtime exception
			// skips both calls.
			LiveConnectionTracer.returnConnection( poolKey, connHashCode );
		} catch( SQLException e ) {
			LiveConnectionTracer.returnConnection( poolKey, connHashCode );
			sqle = e;
			throw e;
		} finally {
			// Runs on every exit path; sqle is non-null only when the driver threw an
			// SQLException, and the traced result is the empty string.
			TraceGW.traceEnd( this , Constants.TYPE_JCCLOSE, "public void" , orgConn.getClass().getName() + ".close", "()", quavilixCallDepth , "" , sqle );
		}
	}

	/**
	 * Runs at garbage collection; only when close() was never called and
	 * Config.traceJdbcConnLeakAutoClose is on does it return the connection to the tracer and
	 * close the driver connection, swallowing every exception because a finalizer has no caller to
	 * report to.
	 */
	public void finalize() {
		if( !isWrapClose && Config.traceJdbcConnLeakAutoClose ) {

			try {
				LiveConnectionTracer.returnConnection( poolKey, connHashCode );
				if(orgConn!=null) orgConn.close();
			} catch(Exception e) {}

		}
	}

	/**
	 * Every statement factory follows this pattern: traceBegin, delegate to orgConn, wrap the
	 * result if the matching Config flag is on, and traceEnd in finally with the raw driver
	 * statement, not the wrapper.
	 */
	public Statement createStatement() throws SQLException {
		int quavilixCallDepth = -1;

		SQLException sqle = null;
		Statement stmt = null;

		try {

			quavilixCallDepth = TraceGW.traceBegin( this , Constants.TYPE_JSTMT, "" , "public Statement" , orgConn.getClass().getName() + ".createStatement", "()", 0 ); 

			// If the driver throws, stmt stays null and traceEnd receives null along with the
			// captured SQLException.
			stmt = orgConn.createStatement();

			try {
				if(Config.traceJdbcStatementWrappingEnable) {
					// The cast assumes the driver returned an OracleStatement; if it did not, the
					// ClassCastException lands in the catch below and the unwrapped statement is
					// returned instead.
					return new OracleStatementWrapper(this, (OracleStatement)stmt);
				}
				else {
					return stmt;
				}
			} catch(Exception e) {
				Logger.error(e.getMessage());
				return stmt;
			}

		} catch( SQLException e ) {
			sqle = e;
			throw e;
		} finally {
			// Runs after the return value has been chosen, so the traced result is always the
			// driver statement even when a wrapper was returned.
			TraceGW.traceEnd( this , Constants.TYPE_JSTMT, "public Statement" , orgConn.getClass().getName() + ".createStatement", "()", quavilixCallDepth , stmt , sqle );
		}
	}

	/**
	 * Same flow as the no-argument form; the signature string "(int,int)" is what tells this
	 * overload apart in the trace.
	 */
	public Statement createStatement(int resultSetType, int resultSetConcurrency) throws SQLException {

		int quavilixCallDepth = -1;

		SQLException sqle = null;
		Statement stmt = null;

		try {

			quavilixCallDepth = TraceGW.traceBegin( this, Constants.TYPE_JSTMT, "" , "public Statement" , orgConn.getClass().getName() + ".createStatement", "(int,int)" , 0 ); 

			stmt = orgConn.createStatement(resultSetType, resultSetConcurrency);

			try {
				if(Config.traceJdbcStatementWrappingEnable) {
					return new OracleStatementWrapper(this, (OracleStatement)stmt);
				}
				else {
					return stmt;
				}
			} catch(Exception e) {
				Logger.error(e.getMessage());
				return stmt;
			}

		} catch( SQLException e ) {
			sqle = e;
			throw e;
		} finally {
			TraceGW.traceEnd( this , Constants.TYPE_JSTMT, "public Statement", orgConn.getClass().getName() + ".createStatement", "(int,int)", quavilixCallDepth , stmt , sqle );
		}

	}

	/**
	 * Same flow again, traced with the signature "(int,int,int)" and forwarding holdability as
	 * well.
	 */
	public Statement createStatement( int resultSetType, int resultSetConcurrency, int resultSetHoldability ) throws SQLException 
	{

		int quavilixCallDepth = -1;

		SQLException sqle = null;
		Statement stmt = null;

		try {

			quavilixCallDepth = TraceGW.traceBegin( this, Constants.TYPE_JSTMT, "" , "public Statement" , orgConn.getClass().getName() + ".createStatement", "(int,int,int)" , 0 ); 

			stmt = orgConn.createStatement( resultSetType, resultSetConcurrency, resultSetHoldability );

			try {
				if(Config.traceJdbcStatementWrappingEnable) {
					return new OracleStatementWrapper(this, (OracleStatement)stmt);
				}
				else {
					return stmt;
				}
			} catch(Exception e) {
				Logger.error(e.getMessage());
				return stmt;
			}

		} catch( SQLException e ) {
			sqle = e;
			throw e;
		} finally {
			TraceGW.traceEnd( this , Constants.TYPE_JSTMT, "public Statement" , orgConn.getClass().getName() + ".createStatement", "(int,int,int)" , quavilixCallDepth , stmt , sqle );
		}

	}


	/**
	 * This is the only prepareStatement overload that passes the SQL text to traceBegin; the other
	 * overloads pass an empty string there but still hand sql to the wrapper.
	 */
	public PreparedStatement prepareStatement( String sql ) throws SQLException 
	{
		int quavilixCallDepth = -1;

		SQLException sqle = null;
		PreparedStatement pstmt = null;

		try {

			quavilixCallDepth = TraceGW.traceBegin( this , Constants.TYPE_JPSTMT, sql , "public PreparedStatement" , orgConn.getClass().getName() + ".prepareStatement", "(String)", 0 ); 

			pstmt = orgConn.prepareStatement( sql );

			try {
				if(Config.traceJdbcPreparedStatementWrappingEnable) {
					return new OraclePreparedStatementWrapper(this, (OraclePreparedStatement)pstmt, sql);
				}
				else {
					return pstmt;
				}
			} catch(Exception e) {
				Logger.error(e.getMessage());
				return pstmt;
			}

		} catch( SQLException e ) {
			sqle = e;
			throw e;
		} finally {
			TraceGW.traceEnd( this , Constants.TYPE_JPSTMT, "public PreparedStatement" , orgConn.getClass().getName() + ".prepareStatement", "(String)", quavilixCallDepth , pstmt , sqle );
		}
	}

	/**
	 * Traced with an empty string instead of the SQL text; the wrapper still receives sql, so its
	 * own tracing can report the statement.
	 */
	public PreparedStatement prepareStatement( String sql, 
	                                           int resultSetType, 
	                                           int resultSetConcurrency ) throws SQLException 
	{
		int quavilixCallDepth = -1;

		SQLException sqle = null;
		PreparedStatement pstmt = null;

		try {

			quavilixCallDepth = TraceGW.traceBegin( this , Constants.TYPE_JPSTMT, "", "public PreparedStatement" , orgConn.getClass().getName() + ".prepareStatement", "(String,int,int)", 0 ); 

			pstmt = orgConn.prepareStatement( sql, resultSetType, resultSetConcurrency );

			try {
				if(Config.traceJdbcPreparedStatementWrappingEnable) {
					return new OraclePreparedStatementWrapper(this, (OraclePreparedStatement)pstmt, sql);
				}
				else {
					return pstmt;
				}
			} catch(Exception e) {
				Logger.error(e.getMessage());
				return pstmt;
			}

		} catch( SQLException e ) {
			sqle = e;
			throw e;
		} finally {
			TraceGW.traceEnd( this , Constants.TYPE_JPSTMT, "public PreparedStatement" , orgConn.getClass().getName() + ".prepareStatement", "(String,int,int)", quavilixCallDepth , pstmt , sqle );
		}
	}

	/**
	 * Prepares a callable statement, traced as TYPE_JCSTMT, except for SQL starting with the
	 * prefix checked below.
	 */
	public CallableStatement prepareCall( String sql ) throws SQLException 
	{
		int quavilixCallDepth = -1;

		SQLException sqle = null;
		CallableStatement cstmt = null;

		// calls into SYS packages are passed through without tracing or wrapping
		if(sql!=null && sql.startsWith("{call SyS.")) {
			// The test is a case-sensitive prefix match on exactly "{call SyS.", so other
			// spellings or leading spaces take the traced path; this early return records no trace
			// and lets any SQLException propagate directly.
			return orgConn.prepareCall(sql);
		}

		try {

			quavilixCallDepth = TraceGW.traceBegin( this , Constants.TYPE_JCSTMT, "" , "public CallableStatement" , orgConn.getClass().getName() + ".prepareCall", "(String)", 0 ); 

			cstmt = orgConn.prepareCall(sql);

			try {
				if(Config.traceJdbcCallableStatementWrappingEnable) {
					// The wrapper receives the SQL text along with the driver statement, with this
					// connection as its parent.
					return new OracleCallableStatementWrapper(this, (OracleCallableStatement)cstmt, sql);
				}
				else {
					return cstmt;
				}
			} catch(Exception e) {
				Logger.error(e.getMessage());
				return cstmt;
			}

		} catch( SQLException e ) {
			sqle = e;
			throw e;
		} finally {
			TraceGW.traceEnd( this , Constants.TYPE_JCSTMT, "public CallableStatement" , orgConn.getClass().getName() + ".prepareCall", "(String)", quavilixCallDepth , cstmt , sqle );
		}
	}

	/**
	 * Every call here is traced and may be wrapped, whatever the SQL text.
	 */
	public CallableStatement prepareCall( String sql, 
	                                      int resultSetType, 
	                                      int resultSetConcurrency ) throws SQLException 
	{
		int quavilixCallDepth = -1;

		SQLException sqle = null;
		CallableStatement cstmt = null;

		try {

			quavilixCallDepth = TraceGW.traceBegin( this , Constants.TYPE_JCSTMT, "" , "public CallableStatement" , orgConn.getClass().getName() + ".prepareCall", "(String,int,int)", 0 ); 

			cstmt = orgConn.prepareCall(sql, resultSetType, resultSetConcurrency);

			try {
				if(Config.traceJdbcCallableStatementWrappingEnable) {
					return new OracleCallableStatementWrapper(this, (OracleCallableStatement)cstmt, sql);
				}
				else {
					return cstmt;
				}
			} catch(Exception e) {
				Logger.error(e.getMessage());
				return cstmt;
			}
		} catch( SQLException e ) {
			sqle = e;
			throw e;
		} finally {
			TraceGW.traceEnd( this , Constants.TYPE_JCSTMT, "public CallableStatement", orgConn.getClass().getName() + ".prepareCall", "(String,int,int)", quavilixCallDepth , cstmt , sqle );
		}

	}

	/**
	 * The catch rethrows the same exception unchanged, so this and the similar pass-through
	 * methods behave exactly like calling orgConn directly.
	 */
	public void clearWarnings() throws SQLException  
	{
		try {
			orgConn.clearWarnings();
		} catch( SQLException e ) {
			throw e;
		}
	}

	/**
	 * Traced as TYPE_JCCMT with signature "()" before the commit is delegated.
	 */
	public void commit() throws SQLException  
	{
		int quavilixCallDepth = -1;

		SQLException sqle = null;

		try {

			quavilixCallDepth = TraceGW.traceBegin( this , Constants.TYPE_JCCMT, "" , "public void" , orgConn.getClass().getName() + ".commit", "()", 0 ); 

			// Assigned before the driver call, so the flag is true even if the commit below
			// throws.
			isCommitted = true;
			orgConn.commit();

		} catch( SQLException e ) {
			sqle = e;
			throw e;
		} finally {
			TraceGW.traceEnd( this , Constants.TYPE_JCCMT, "public void" , orgConn.getClass().getName() + ".commit", "()", quavilixCallDepth , "" , sqle );
		}

	}

	/**
	 * Asks the driver each time rather than returning the cached isAutoCommit field.
	 */
	public boolean getAutoCommit() throws SQLException {
		try {
			return orgConn.getAutoCommit();
		} catch( SQLException e ) {
			throw e;
		}
	}

	public String getCatalog() throws SQLException {
		try {
			return orgConn.getCatalog();
		} catch( SQLException e ) {
			throw e;
		}
	}

	public DatabaseMetaData getMetaData() throws SQLException 
	{
		// Returns null instead of throwing when orgConn is null.
		if(orgConn != null) return orgConn.getMetaData();

		return null;
	}

	public int getTransactionIsolation() throws SQLException 
	{
		try {
			return orgConn.getTransactionIsolation();
		} catch( SQLException e ) {
			throw e;
		}
	}

	public SQLWarning getWarnings() throws SQLException 	{
		try {
			return orgConn.getWarnings();
		} catch( SQLException e ) {
			throw e;
		}
	}



	public boolean isReadOnly() throws SQLException {
		try {
			return orgConn.isReadOnly();
		} catch( SQLException e ) {
			throw e;
		}
	}

	public String nativeSQL( String sql ) throws SQLException {
		try {
			return orgConn.nativeSQL(sql);
		} catch( SQLException e ) {
			throw e;
		}
	}

	/**
	 * Traced as TYPE_JCRBK; the savepoint overload uses the same type and differs only by its
	 * signature string "(Savepoint)".
	 */
	public void rollback() throws SQLException  {
		int quavilixCallDepth = -1;

		SQLException sqle = null;

		try {

			quavilixCallDepth = TraceGW.traceBegin( this , Constants.TYPE_JCRBK, "" , "public void" , orgConn.getClass().getName() + ".rollback", "()", 0 ); 

			orgConn.rollback();

		} catch( SQLException e ) {
			sqle = e;
			throw e;
		} finally {
			TraceGW.traceEnd( this , Constants.TYPE_JCRBK, "public void" , orgConn.getClass().getName() + ".rollback", "()", quavilixCallDepth , "" , sqle );
		}
	}

	public void setAutoCommit( boolean autoCommit ) throws SQLException  {
		try {
			// The cache is updated only after the driver call succeeds, so a rejected change
			// leaves isAutoCommit as it was.
			orgConn.setAutoCommit( autoCommit );
			isAutoCommit = autoCommit;
		} catch( SQLException e ) {
			throw e;
		}
	}

	public void setCatalog( String catalog ) throws SQLException  {
		try {
			orgConn.setCatalog(catalog);
		} catch( SQLException e ) {
			throw e;
		}
	}

	public void setReadOnly( boolean readOnly ) throws SQLException  {
		try {
			orgConn.setReadOnly(readOnly);
		} catch( SQLException e ) {
			throw e;
		}
	}

	public void setTransactionIsolation( int level ) throws SQLException  {
		try {
			orgConn.setTransactionIsolation(level);
		} catch( SQLException e ) {
			throw e;
		}
	}

	/**
	 * Reports the driver's state only; isWrapClose is not consulted.
	 */
	public boolean isClosed() throws SQLException {
		return orgConn.isClosed();
	}


	public int getHoldability() throws SQLException 
	{
		try {
			return orgConn.getHoldability();
		} catch( SQLException e ) {
			throw e;
		}
	}

	public void setHoldability( int holdability ) throws SQLException  {
		try {
			orgConn.setHoldability( holdability );
		} catch( SQLException e ) {
			throw e;
		}
	}

	public Savepoint setSavepoint() throws SQLException {
		try {
			// The cast to java.sql.Connection selects the standard JDBC savepoint method;
			// savepoint creation is not traced.
			return ((Connection)orgConn).setSavepoint();
		} catch( SQLException e ) {
			throw e;
		}
	}

	public Savepoint setSavepoint( String name ) throws SQLException {
		try {
			return ((Connection)orgConn).setSavepoint( name );
		} catch( SQLException e ) {
			throw e;
		}
	}

	/**
	 * Delegates a rollback to the given savepoint, traced as TYPE_JCRBK with signature
	 * "(Savepoint)".
	 */
	public void rollback( Savepoint savepoint ) throws SQLException 
	{
		int quavilixCallDepth = -1;

		SQLException sqle = null;
		try 
		{
			quavilixCallDepth = TraceGW.traceBegin( this , Constants.TYPE_JCRBK, "" , "public void" , orgConn.getClass().getName() + ".rollback", "(Savepoint)"  , 0 ); 

			((Connection)orgConn).rollback(savepoint);

		} catch( SQLException e ) {
			sqle = e;
			throw e;
		} finally {
			TraceGW.traceEnd( this , Constants.TYPE_JCRBK, "public void" , orgConn.getClass().getName() + ".rollback", "(Savepoint)", quavilixCallDepth , "" , sqle );
		}

	}

	/**
	 * Releasing a savepoint is forwarded without tracing.
	 */
	public void releaseSavepoint( Savepoint savepoint ) throws SQLException {
		try {
			((Connection)orgConn).releaseSavepoint( savepoint );
		} catch( SQLException e ) {
			throw e;
		}
	}

	/**
	 * Same flow as the other prepareStatement overloads, traced with signature
	 * "(String,int,int,int)".
	 */
	public PreparedStatement prepareStatement( String sql, int resultSetType, int resultSetConcurrency, int resultSetHoldability ) throws SQLException 
	{
		int quavilixCallDepth = -1;

		SQLException sqle = null;
		PreparedStatement pstmt = null;

		try {

			quavilixCallDepth = TraceGW.traceBegin( this , Constants.TYPE_JPSTMT, "" , "public PreparedStatement" , orgConn.getClass().getName() + ".prepareStatement", "(String,int,int,int)", 0 ); 

			pstmt = orgConn.prepareStatement( sql, resultSetType, resultSetConcurrency, resultSetHoldability );

			try {
				if(Config.traceJdbcPreparedStatementWrappingEnable) {
					return new OraclePreparedStatementWrapper(this, (OraclePreparedStatement)pstmt, sql);
				}
				else {
					return pstmt;
				}
			} catch(Exception e) {
				Logger.error(e.getMessage());
				return pstmt;
			}

		} catch( SQLException e ) {
			sqle = e;
			throw e;
		} finally {
			TraceGW.traceEnd( this , Constants.TYPE_JPSTMT, "public PreparedStatement", orgConn.getClass().getName() + ".prepareStatement", "(String,int,int,int)" , quavilixCallDepth , pstmt , sqle );
		}
	}

	/**
	 * Same flow as the other prepareCall overloads, with holdability forwarded and signature
	 * "(String,int,int,int)" in the trace.
	 */
	public CallableStatement prepareCall( String sql, int resultSetType, int resultSetConcurrency, int resultSetHoldability ) throws SQLException 
	{
		int quavilixCallDepth = -1;

		SQLException sqle = null;
		CallableStatement cstmt = null;

		try {

			quavilixCallDepth = TraceGW.traceBegin( this , Constants.TYPE_JCSTMT, "" , "public CallableStatement" , orgConn.getClass().getName() + ".prepareCall", "(String,int,int,int)", 0 ); 

			cstmt = orgConn.prepareCall(sql, resultSetType, resultSetConcurrency, resultSetHoldability );

			try {
				if(Config.traceJdbcCallableStatementWrappingEnable) {
					return new OracleCallableStatementWrapper(this, (OracleCallableStatement)cstmt, sql);
				}
				else {
					return cstmt;
				}
			} catch(Exception e) {
				Logger.error(e.getMessage());
				return cstmt;
			}
		} catch( SQLException e ) {
			sqle = e;
			throw e;
		} finally {
			TraceGW.traceEnd( this , Constants.TYPE_JCSTMT, "public CallableStatement", orgConn.getClass().getName() + ".prepareCall", "(String,int,int,int)", quavilixCallDepth , cstmt , sqle );
		}

	}

	public PreparedStatement prepareStatement( String sql, int autoGeneratedKeys ) throws SQLException 
	{
		int quavilixCallDepth = -1;

		SQLException sqle = null;
		PreparedStatement pstmt = null;

		try {

			quavilixCallDepth = TraceGW.traceBegin( this , Constants.TYPE_JPSTMT, "" , "public PreparedStatement" , orgConn.getClass().getName() + ".prepareStatement", "(String,int)", 0 ); 

			pstmt = orgConn.prepareStatement(sql, autoGeneratedKeys);

			try {
				if(Config.traceJdbcPreparedStatementWrappingEnable) {
					return new OraclePreparedStatementWrapper(this, (OraclePreparedStatement)pstmt, sql);
				}
				else {
					return pstmt;
				}
			} catch(Exception e) {
				Logger.error(e.getMessage());
				return pstmt;
			}

		} catch( SQLException e ) {
			sqle = e;
			throw e;
		} finally {
			TraceGW.traceEnd( this , Constants.TYPE_JPSTMT, "public PreparedStatement", orgConn.getClass().getName() + ".prepareStatement", "(String,int)", quavilixCallDepth , pstmt , sqle );
		}
	}

	/**
	 * Forwards the column index array unchanged; traced with signature "(String,int[])".
	 */
	public PreparedStatement prepareStatement( String sql, int columnIndexes[] ) throws SQLException 
	{
		int quavilixCallDepth = -1;

		SQLException sqle = null;
		PreparedStatement pstmt = null;

		try {

			quavilixCallDepth = TraceGW.traceBegin( this , Constants.TYPE_JPSTMT, "" , "public PreparedStatement" , orgConn.getClass().getName() + ".prepareStatement", "(String,int[])", 0 ); 

			pstmt = orgConn.prepareStatement(sql, columnIndexes);

			try {
				if(Config.traceJdbcPreparedStatementWrappingEnable) {
					return new OraclePreparedStatementWrapper(this, (OraclePreparedStatement)pstmt, sql);
				}
				else {
					return pstmt;
				}
			} catch(Exception e) {
				Logger.error(e.getMessage());
				return pstmt;
			}

		} catch( SQLException e ) {
			sqle = e;
			throw e;
		} finally {
			TraceGW.traceEnd( this , Constants.TYPE_JPSTMT, "public PreparedStatement", orgConn.getClass().getName() + ".prepareStatement", "(String,int[])", quavilixCallDepth , pstmt , sqle );
		}
	}

	/**
	 * Forwards the column name array unchanged; traced with signature "(String,String[])".
	 */
	public PreparedStatement prepareStatement( String sql, String columnNames[] ) throws SQLException 
	{
		int quavilixCallDepth = -1;

		SQLException sqle = null;
		PreparedStatement pstmt = null;

		try {

			quavilixCallDepth = TraceGW.traceBegin( this , Constants.TYPE_JPSTMT, "" , "public PreparedStatement" , orgConn.getClass().getName() + ".prepareStatement", "(String,String[])", 0 ); 

			pstmt = orgConn.prepareStatement(sql, columnNames);

			try {
				if(Config.traceJdbcPreparedStatementWrappingEnable) {
					return new OraclePreparedStatementWrapper(this, (OraclePreparedStatement)pstmt, sql);
				}
				else {
					return pstmt;
				}
			} catch(Exception e) {
				Logger.error(e.getMessage());
				return pstmt;
			}

		} catch( SQLException e ) {
			sqle = e;
			throw e;
		} finally {
			TraceGW.traceEnd( this , Constants.TYPE_JPSTMT, "public PreparedStatement", orgConn.getClass().getName() + ".prepareStatement", "(String,String[])", quavilixCallDepth , pstmt , sqle );
		}
	}


	/**
	 * From here on, the Oracle-specific methods forward straight to orgConn with no tracing and no
	 * try/catch.
	 */
	public void clearClientIdentifier( String clientIdentifier ) throws SQLException  {
		orgConn.clearClientIdentifier(clientIdentifier);
	}

	public Object getClientData( Object key ) {
		return orgConn.getClientData(key);
	}
	public Object removeClientData( Object key ) {
		return orgConn.removeClientData(key);
	}
	public Object setClientData( Object key, Object value ) {
		return orgConn.setClientData(key, value);
	}
	public void setClientIdentifier( String clientIdentifier ) throws SQLException  {
		orgConn.setClientIdentifier(clientIdentifier);
	}

	public void cancel() throws SQLException {
		orgConn.cancel();
	}
	public Class classForNameAndSchema( String className, String schema ) throws ClassNotFoundException {
		return orgConn.classForNameAndSchema(className, schema);
	}
	public BfileDBAccess createBfileDBAccess() throws SQLException {
		return orgConn.createBfileDBAccess();
	}
	public BlobDBAccess createBlobDBAccess() throws SQLException {
		return orgConn.createBlobDBAccess();
	}
	public ClobDBAccess createClobDBAccess() throws SQLException {
		return orgConn.createClobDBAccess();
	}
	public boolean getBigEndian() throws SQLException {
		return orgConn.getBigEndian();
	}
	public Properties getDBAccessProperties() throws SQLException {
		return orgConn.getDBAccessProperties();
	}
	public String getDatabaseProductVersion() throws SQLException {
		return orgConn.getDatabaseProductVersion();
	}
	public short getDbCsId() throws SQLException {
		return orgConn.getDbCsId();
	}
	public boolean getDefaultFixedString() {
		return orgConn.getDefaultFixedString();
	}
	public Object getDescriptor( byte bytes[] ) {
		return orgConn.getDescriptor(bytes);
	}
	public byte[] getFDO( boolean flag ) throws SQLException {
		return orgConn.getFDO(flag);
	}
	public Map getJavaObjectTypeMap() {
		return orgConn.getJavaObjectTypeMap();
	}
	public short getJdbcCsId() throws SQLException {
		return orgConn.getJdbcCsId();
	}
	/**
	 * Returns the driver's physical connection, so calls made on it bypass this wrapper entirely.
	 */
	public oracle.jdbc.internal.OracleConnection getPhysicalConnection() {
		return orgConn.getPhysicalConnection();
	}
	public void getPropertyForPooledConnection( OraclePooledConnection pooledConnection ) throws SQLException {
		orgConn.getPropertyForPooledConnection(pooledConnection);
	}
	public String getProtocolType() {
		return orgConn.getProtocolType();
	}
	public short getStructAttrNCsId() throws SQLException {
		return orgConn.getStructAttrNCsId();
	}
	public int getTxnMode() {
		return orgConn.getTxnMode();
	}
	public short getVersionNumber() throws SQLException {
		return orgConn.getVersionNumber();
	}
	/**
	 * Returns whatever orgConn reports as its wrapper, not this object.
	 */
	public oracle.jdbc.OracleConnection getWrapper() {
		return orgConn.getWrapper();
	}
	public boolean isDescriptorSharable( oracle.jdbc.internal.OracleConnection connection ) throws SQLException {
		return orgConn.isDescriptorSharable(connection);
	}
	public boolean isStatementCacheInitialized() {
		return orgConn.isStatementCacheInitialized();
	}
	public int numberOfDescriptorCacheEntries() {
		return orgConn.numberOfDescriptorCacheEntries();
	}
	public void putDescriptor( byte bytes[], Object obj ) throws SQLException {
		orgConn.putDescriptor(bytes, obj);
	}
	public void removeAllDescriptor() {
		orgConn.removeAllDescriptor();
	}
	public void removeDescriptor( String s ) {
		orgConn.removeDescriptor(s);
	}
	public void setDefaultFixedString( boolean flag ) {
		orgConn.setDefaultFixedString(flag);
	}
	public void setFDO( byte bytes[] ) throws SQLException {
		orgConn.setFDO(bytes);
	}
	public void setJavaObjectTypeMap( Map map ) {
		orgConn.setJavaObjectTypeMap(map);
	}
	public void setStartTime( long startTime ) throws SQLException {
		orgConn.setStartTime(startTime);
	}
	public void setTxnMode( int txnMode ) {
		orgConn.setTxnMode(txnMode);
	}
	public void cleanupAndClose( boolean flag ) throws SQLException {
	}
	/**
	 * Asks the driver for the user name rather than returning the userName field cached by
	 * setMetaInfo.
	 */
	public java.lang.String getUserName() throws SQLException {
		return orgConn.getUserName();
	}

	public Object getDescriptor(String s) {
		return orgConn.getDescriptor(s);
	}

	public void putDescriptor(String s, Object obj) throws SQLException {
		orgConn.putDescriptor(s, obj);
	}

}
