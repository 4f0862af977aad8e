/*
 * Delegates every java.sql.Statement call to a wrapped driver statement and adds tracing around
 * the plain-SQL execute methods and close. Each traced call builds a descriptor string from the
 * owning ConnectionWrapper's URL and user plus the SQL text, opens a trace with
 * TraceGW.traceBegin, and always closes it in a finally block with traceEnd, passing the call
 * depth, the result and any SQLException. For Oracle connections the constructor can also compute
 * an application-info tag, send it to the database as client info, and embed its hash and length
 * in the descriptor. Result sets are wrapped in ResultSetWrapper only for non-Oracle drivers when
 * wrapping is enabled. Bind values recorded by callers are kept in a table keyed by index or name.
 */
package com.dalrimex.j2ee.agent.jdbc.wrapper;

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
import java.util.Hashtable;

public class StatementWrapper implements Statement {
	/**
	 * Underlying driver statement; every delegated call goes to it.
	 */
	protected Statement		stmt = null;
	/**
	 * Owning connection wrapper, read for the Oracle flag, URL, user and original connection; the
	 * constructor dereferences it, so it must not be null.
	 */
	protected ConnectionWrapper wrapConn = null;
	/**
	 * Set by close before the delegate is closed and returned by isClosed; closing the delegate
	 * directly elsewhere does not update it.
	 */
	protected boolean		isClosed = false;
	// Oracle SQL trace를 위한 정보들
	protected String		appInfo = null;
	protected String		sqlText	= null;
	/**
	 * Positive hash tagging this statement in the application info; stays -1 unless the
	 * application-info tag is computed.
	 */
	protected int		stmtHashCode = -1;
	/**
	 * Length of the application info before the "-length" suffix is added, e.g. "abc" gives 3 and
	 * appInfo becomes "abc-3".
	 */
	protected int		appInfoLen = -1;
	protected int		sqlType	= Constants.TYPE_JSSQL;
	/**
	 * Bind values keyed by Integer index or String name.
	 */
	protected Hashtable 		htSqlBinds=new Hashtable();
	
	
	/**
	 * Application-info setup runs only for Oracle connections; other statements keep appInfo null
	 * and use the shorter descriptor.
	 */
	public StatementWrapper(ConnectionWrapper wc, Statement s){
		this.stmt = s;
		this.wrapConn = wc;
		if(wc.isOracleDriver){
			this.setSqlInfo();
		}
	}
	
	public Hashtable getSqlBindValues(){
		return this.htSqlBinds;
	}
	
	public void addSqlBindValue(Integer idx ,SqlBindValue sbv){
		// Hashtable rejects null keys and values; the exception is swallowed, so such a bind value
		// is silently not recorded.
		try{htSqlBinds.put(idx, sbv);}catch(Throwable t){}
	}
	public void addSqlBindValue(String name ,SqlBindValue sbv){
		try{htSqlBinds.put(name, sbv);}catch(Throwable t){}
	}
	protected void clearSqlBindValue(){
		// A new table replaces the old one instead of emptying it, so a table obtained earlier
		// from getSqlBindValues keeps its entries.
		htSqlBinds = new Hashtable();
	}
	
	private void setSqlInfo(){
		if(!wrapConn.isOracleDriver) return;
		try{
			if(Config.traceJdbcApplicationInfo){
				// Mixing the current time into the delegate's hash gives each statement a tag that
				// differs even when hash codes repeat; a negative result is flipped positive.
				stmtHashCode = (Integer.toString(this.stmt.hashCode())+System.currentTimeMillis()).hashCode();
				if(stmtHashCode<0) stmtHashCode = stmtHashCode * -1;		
				appInfo = TraceGW.getApplicationInfo(stmtHashCode);
				if(appInfo !=null) {
					appInfoLen = this.appInfo.length();					
					// The tag becomes its original text, a dash and its original length.
					appInfo = appInfo +"-"+ appInfoLen;
				}
			}
			// Any failure while building or sending the tag is ignored so statement creation still
			// succeeds.
			if(appInfo!=null && this.wrapConn !=null) DBUtil.setApplicationClientInfo(this.wrapConn.orgConn ,appInfo);
			
		}catch(Exception e){}
	}
	
	// Statemet method - start 
	public Statement getDelegate(){
		return stmt;
	}
	
	public void close() throws SQLException{
		// With close tracing disabled the statement is closed directly, skipping traceBegin and
		// traceEnd.
		if(!Config.traceJdbcStatementCloseEnable){
			// close without tracing
			this.isClosed = true;
			this.stmt.close();
			return;
		}
		
		int		quavilixCallDepth = -1;
		SQLException	sqle = null;
		
		try{
			quavilixCallDepth = TraceGW.traceBegin(
					this
					,Constants.TYPE_JSCLOSE
					,""
					,"public void"
					,this.stmt.getClass().getName()+".close", "()",0);
			// The flag is set before the delegate close, so it reads true even if that close
			// throws.
			this.isClosed = true;
			this.stmt.close();
		}catch(SQLException e){ 
			sqle  = e ;
			throw e;
		}finally{
			// Runs on success and failure; the depth is -1 if traceBegin threw.
			TraceGW.traceEnd(
					this
					,Constants.TYPE_JSCLOSE
					,"public void"
					,this.stmt.getClass().getName()+".close", "()",quavilixCallDepth
					,"" 
					,sqle
					);
		}
		
	}
	
	public Connection getConnection() throws SQLException{
		// Returns the original connection held by the wrapper, not the wrapper itself.
		return wrapConn.orgConn;
	}

	public ResultSet executeQuery(String sql) throws SQLException{
		int						quavilixCallDepth = -1;
		StringBuffer			sbSqlInfo = new StringBuffer() ;
		// The SQL is stored before execution so the trace descriptor and later reads see it even
		// if execution fails.
		this.sqlText = sql;
		SQLException		sqle = null;
		ResultSet 			rs = null; 		
		try{
			
			if(appInfo!=null){
				// Descriptor layout is url!hash-len^^user||sql, e.g. "jdbc:x!42-3^^u||SELECT 1";
				// without application info it is "jdbc:x^^u||SELECT 1".
				sbSqlInfo.append(wrapConn.url+"!"+this.stmtHashCode+"-"+this.appInfoLen).append("^^");
			}else{
				sbSqlInfo.append(wrapConn.url).append("^^");
			}

			sbSqlInfo.append(wrapConn.userName).append("||");
			sbSqlInfo.append(this.sqlText);
			
			quavilixCallDepth = TraceGW.traceBegin( this ,this.sqlType ,null ,null ,sbSqlInfo.toString() ,"(String)",0);
			
			rs = this.stmt.executeQuery(sql);
			if(rs == null) return rs ;
			if(!Config.traceJdbcResultsetWrappingEnable) return rs;
			// Oracle result sets are returned unwrapped, as in getResultSet and getGeneratedKeys.
			if(this.wrapConn.isOracleDriver) return rs;
			return new ResultSetWrapper( this ,rs );
		}catch(SQLException e){
			sqle = e;
			throw e;
		}finally {
			// rs is null here when execution failed, and the exception goes to traceEnd as well as
			// to the caller.
			TraceGW.traceEnd( this , this.sqlType ,null ,null ,null ,quavilixCallDepth ,rs ,sqle);

		}
	}

	public int executeUpdate(String sql) throws SQLException{
		int						quavilixCallDepth = -1;
		int						updateRows = 0;
		StringBuffer			sbSqlInfo = new StringBuffer() ;
		this.sqlText = sql;
		SQLException		sqle = null;
		
		try{
			if(this.appInfo!=null){
				sbSqlInfo.append(wrapConn.url+"!"+this.stmtHashCode+"-"+this.appInfoLen).append("^^");
			}else{
				sbSqlInfo.append(wrapConn.url).append("^^");
			}
			
			sbSqlInfo.append(wrapConn.userName).append("||");
			sbSqlInfo.append(this.sqlText);
			
			quavilixCallDepth = TraceGW.traceBegin( this , this.sqlType ,null ,null ,sbSqlInfo.toString() ,"(String)" ,0);

			updateRows = this.stmt.executeUpdate(sql);
		}catch(SQLException e){ 
			sqle  = e ;
			throw e;
		}finally{
			// Passes the method name and the row count, which is 0 when the update threw.
			TraceGW.traceEnd(this , this.sqlType ,null ,"executeUpdate" ,null ,quavilixCallDepth ,updateRows ,sqle);
		}
		return updateRows;
	}

	public ResultSet getResultSet() throws SQLException{
		try {
			ResultSet rs = this.stmt.getResultSet();
			if(rs == null) return rs ;
			if(!Config.traceJdbcResultsetWrappingEnable) return rs;
			if(this.wrapConn.isOracleDriver) return rs;
			return new ResultSetWrapper( this ,rs );
		}catch(SQLException e){ 
			throw e;
		}
	}

	public int getMaxFieldSize() throws SQLException{
		try {
			return this.stmt.getMaxFieldSize();
		}catch(SQLException e){ 
			throw e;
		}
	}

	public void setMaxFieldSize(int max) throws SQLException{
		try {
			this.stmt.setMaxFieldSize(max);
		}catch(SQLException e){ 
			throw e;
		}
	}

	public int getMaxRows() throws SQLException{
		try {
			return this.stmt.getMaxRows();
		}catch(SQLException e){ 
			throw e;
		}
	}

	public void setMaxRows(int max) throws SQLException{
		try {
			this.stmt.setMaxRows(max);
		}catch(SQLException e){ 
			throw e;
		}
	}

	public void setEscapeProcessing(boolean enable) throws SQLException{
		try {
			this.stmt.setEscapeProcessing(enable);
		}catch(SQLException e){ 
			throw e;
		}
	}

	public int getQueryTimeout() throws SQLException{
		try {
			return this.stmt.getQueryTimeout();
		}catch(SQLException e){ 
			throw e;
		}
	}

	public void setQueryTimeout(int seconds) throws SQLException{
		try {
			this.stmt.setQueryTimeout(seconds);
		}catch(SQLException e){ 
			throw e;
		}
	}

	public void cancel() throws SQLException{
		try {
			this.stmt.cancel();
		}catch(SQLException e){ 
			throw e;
		}
	}

	public SQLWarning getWarnings() throws SQLException{
		try {
			return this.stmt.getWarnings();
		}catch(SQLException e){ 
			throw e;
		}
	}

	public void clearWarnings() throws SQLException{
		try {
			this.stmt.clearWarnings();
		}catch(SQLException e){ 
			throw e;
		}
	}

	public void setCursorName(String name) throws SQLException{
		try {
			this.stmt.setCursorName(name);
		}catch(SQLException e){ 
			throw e;
		}
	}

	public boolean execute(String sql) throws SQLException{
		boolean				result = false;
		int					quavilixCallDepth = -1;
		StringBuffer		sbSqlInfo = new StringBuffer() ;
		this.sqlText = sql;
		SQLException		sqle = null;

		try{
			
			if(this.appInfo!=null){
				sbSqlInfo.append(wrapConn.url+"!"+this.stmtHashCode+"-"+this.appInfoLen).append("^^");
			}else{
				sbSqlInfo.append(wrapConn.url).append("^^");
			}
			
			sbSqlInfo.append(wrapConn.userName).append("||");
			sbSqlInfo.append(this.sqlText);
			
			quavilixCallDepth = TraceGW.traceBegin(this , this.sqlType ,null ,null ,sbSqlInfo.toString() ,"(String)" ,0);

			result = this.stmt.execute(sql);

		}catch(SQLException e){
			sqle = e;
			throw e;
		}finally{
			// result is false when execution threw.
			TraceGW.traceEnd(this , this.sqlType ,null ,null ,null ,quavilixCallDepth ,result ,sqle);
		}
		return result;
	}

	public int getUpdateCount() throws SQLException{
		try {
			return this.stmt.getUpdateCount();
		}catch(SQLException e){ 
			throw e;
		}
	}

	public boolean getMoreResults() throws SQLException{
		try {
			return this.stmt.getMoreResults();
		}catch(SQLException e){ 
			throw e;
		}
	}

	public void setFetchDirection(int direction) throws SQLException{
		try {
			this.stmt.setFetchDirection(direction);
		}catch(SQLException e){ 
			throw e;
		}
	}

	public int getFetchDirection() throws SQLException{
		try {
			return this.stmt.getFetchDirection();
		}catch(SQLException e){ 
			throw e;
		}
	}

	public void setFetchSize(int rows) throws SQLException{
		try {
			this.stmt.setFetchSize(rows);
		}catch(SQLException e){ 
			throw e;
		}
	}

	public int getFetchSize() throws SQLException{
		try {
			return this.stmt.getFetchSize();
		}catch(SQLException e){ 
			throw e;
		}
	}

	public int getResultSetConcurrency() throws SQLException{
		try {
			return this.stmt.getResultSetConcurrency();
		}catch(SQLException e){ 
			throw e;
		}
	}

	public int getResultSetType() throws SQLException{
		try {
			return this.stmt.getResultSetType();
		}catch(SQLException e){ 
			throw e;
		}
	}

	public void addBatch( String sql ) throws SQLException{
		try {
			this.stmt.addBatch(sql);
		}catch(SQLException e){ 
			throw e;
		}
	}

	public void clearBatch() throws SQLException{
		try {
			this.stmt.clearBatch();
		}catch(SQLException e){ 
			throw e;
		}
	}

	/**
	 * Batch execution is delegated without tracing, as are the executeUpdate and execute overloads
	 * taking generated-key arguments, which also leave sqlText unchanged.
	 */
	public int[] executeBatch() throws SQLException{
		try {
			return this.stmt.executeBatch();
		}catch(SQLException e){ 
			throw e;
		}
	}

	public String toString(){
		// Shows the delegate's text, so the wrapper is indistinguishable from the driver statement
		// in logs.
		return this.stmt.toString();
	}

	public boolean getMoreResults(int current) throws SQLException{
		try {
			return this.stmt.getMoreResults(current);
		}catch(SQLException e){ 
			throw e;
		}
	}

	public ResultSet getGeneratedKeys() throws SQLException{
		try {
			ResultSet rs = this.stmt.getGeneratedKeys();
			if(rs == null) return rs ;
			if(!Config.traceJdbcResultsetWrappingEnable) return rs;
			if(this.wrapConn.isOracleDriver) return rs;
			return new ResultSetWrapper( this ,rs );
		}catch(SQLException e){ 
			throw e;
		}
	}

	public int executeUpdate(String sql, int autoGeneratedKeys) throws SQLException{
		try {
			return this.stmt.executeUpdate(sql, autoGeneratedKeys);
		}catch(SQLException e){ 
			throw e;
		}
	}

	public int executeUpdate(String sql, int[] columnIndexes) throws SQLException{
		try {
			return this.stmt.executeUpdate(sql, columnIndexes);
		}catch(SQLException e){ 
			throw e;
		}
	}

	public int executeUpdate(String sql, String[] columnNames) throws SQLException{
		try {
			return this.stmt.executeUpdate(sql, columnNames);
		}catch(SQLException e){ 
			throw e;
		}
	}

	public boolean execute(String sql, int autoGeneratedKeys) throws SQLException{
		try {
			return this.stmt.execute(sql, autoGeneratedKeys);
		}catch(SQLException e){ 
			throw e;
		}
	}

	public boolean execute(String sql, int[] columnIndexes) throws SQLException{
		try {
			return this.stmt.execute(sql, columnIndexes);
		}catch(SQLException e){ 
			throw e;
		}
	}

	public boolean execute (String sql, String[] columnNames) throws SQLException{
		try {
			return this.stmt.execute(sql, columnNames);
		}catch(SQLException e){ 
			throw e;
		}
	}

	public int getResultSetHoldability() throws SQLException{
		try {
			return this.stmt.getResultSetHoldability();
		}catch(SQLException e){ 
			throw e;
		}
	}
	
	public boolean isClosed() throws SQLException{
		// Reports the wrapper's own flag rather than asking the delegate.
		return isClosed;
	}
	
	@Override
	public <T> T unwrap(Class<T> iface) throws SQLException {
		// Unwrapping is delegated, so the wrapper class itself is never returned.
		return this.stmt.unwrap(iface);
	}
	@Override
	public boolean isWrapperFor(Class<?> iface) throws SQLException {
		return this.stmt.isWrapperFor(iface);
	}
	@Override
	public void setPoolable(boolean poolable) throws SQLException {
		this.stmt.setPoolable(poolable);
	}
	@Override
	public boolean isPoolable() throws SQLException {
		return this.stmt.isPoolable();
	}
	@Override
	public void closeOnCompletion() throws SQLException {
		this.stmt.closeOnCompletion();
	}
	@Override
	public boolean isCloseOnCompletion() throws SQLException {
		return this.stmt.isCloseOnCompletion();
	}
	// Statemet method - end 
}
