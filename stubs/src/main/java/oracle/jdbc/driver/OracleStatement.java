// Stand-in for the Oracle 9.2/10.2 driver API, for building and running the agent's Oracle wrappers; not Oracle's code.
package oracle.jdbc.driver;

import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Statement;

/**
 * Statement of the stand-in driver: every JDBC call goes to the statement of the served driver.
 * The no-argument constructor (used by the agent's wrappers, which delegate themselves) leaves no
 * target; JDBC calls on such an instance throw SQLException, close() does nothing.
 */
public class OracleStatement implements Statement {
	private Statement target;
	private OracleConnection conn;

	public OracleStatement() {
	}

	OracleStatement(Statement target, OracleConnection conn) {
		this.target = target;
		this.conn = conn;
	}

	private Statement t() throws SQLException {
		if (target == null) throw new SQLException("stand-in statement has no underlying statement");
		return target;
	}

	public java.sql.Connection getConnection() throws SQLException { t(); return conn; }
	public void close() throws SQLException { if (target != null) target.close(); }
	public boolean isClosed() throws SQLException { return target == null || target.isClosed(); }
	public <T> T unwrap(Class<T> iface) throws SQLException { return iface.isInstance(this) ? iface.cast(this) : t().unwrap(iface); }
	public boolean isWrapperFor(Class<?> iface) throws SQLException { return iface.isInstance(this) || t().isWrapperFor(iface); }

	// Driver-internal steps the wrappers forward; mapped onto JDBC where there is a counterpart.
	public void closeQuery() throws SQLException { java.sql.ResultSet rs = t().getResultSet(); if (rs != null) rs.close(); }
	public void doClose() throws SQLException { close(); }
	/**
	 * On a plain statement these four driver-internal steps always throw, whereas Oracle's driver
	 * carries them out.
	 */
	public void doDescribe(boolean flag) throws SQLException { throw new SQLFeatureNotSupportedException("doDescribe"); }
	public void executeForDescribe() throws SQLException { throw new SQLFeatureNotSupportedException("executeForDescribe"); }
	public void executeForRows(boolean flag) throws SQLException { throw new SQLFeatureNotSupportedException("executeForRows"); }
	public void fetch() throws SQLException { throw new SQLFeatureNotSupportedException("fetch"); }

	public boolean execute(String a0) throws java.sql.SQLException { return t().execute(a0); }
	public boolean execute(String a0, int a1) throws java.sql.SQLException { return t().execute(a0, a1); }
	public boolean execute(String a0, int[] a1) throws java.sql.SQLException { return t().execute(a0, a1); }
	public boolean execute(String a0, String[] a1) throws java.sql.SQLException { return t().execute(a0, a1); }
	public boolean getMoreResults() throws java.sql.SQLException { return t().getMoreResults(); }
	public boolean getMoreResults(int a0) throws java.sql.SQLException { return t().getMoreResults(a0); }
	public boolean isCloseOnCompletion() throws java.sql.SQLException { return t().isCloseOnCompletion(); }
	public boolean isPoolable() throws java.sql.SQLException { return t().isPoolable(); }
	public int executeUpdate(String a0) throws java.sql.SQLException { return t().executeUpdate(a0); }
	public int executeUpdate(String a0, int a1) throws java.sql.SQLException { return t().executeUpdate(a0, a1); }
	public int executeUpdate(String a0, int[] a1) throws java.sql.SQLException { return t().executeUpdate(a0, a1); }
	public int executeUpdate(String a0, String[] a1) throws java.sql.SQLException { return t().executeUpdate(a0, a1); }
	public int getFetchDirection() throws java.sql.SQLException { return t().getFetchDirection(); }
	public int getFetchSize() throws java.sql.SQLException { return t().getFetchSize(); }
	public int getMaxFieldSize() throws java.sql.SQLException { return t().getMaxFieldSize(); }
	public int getMaxRows() throws java.sql.SQLException { return t().getMaxRows(); }
	public int getQueryTimeout() throws java.sql.SQLException { return t().getQueryTimeout(); }
	public int getResultSetConcurrency() throws java.sql.SQLException { return t().getResultSetConcurrency(); }
	public int getResultSetHoldability() throws java.sql.SQLException { return t().getResultSetHoldability(); }
	public int getResultSetType() throws java.sql.SQLException { return t().getResultSetType(); }
	public int getUpdateCount() throws java.sql.SQLException { return t().getUpdateCount(); }
	public int[] executeBatch() throws java.sql.SQLException { return t().executeBatch(); }
	public java.sql.ResultSet executeQuery(String a0) throws java.sql.SQLException { return t().executeQuery(a0); }
	public java.sql.ResultSet getGeneratedKeys() throws java.sql.SQLException { return t().getGeneratedKeys(); }
	public java.sql.ResultSet getResultSet() throws java.sql.SQLException { return t().getResultSet(); }
	public java.sql.SQLWarning getWarnings() throws java.sql.SQLException { return t().getWarnings(); }
	public void addBatch(String a0) throws java.sql.SQLException { t().addBatch(a0); }
	public void cancel() throws java.sql.SQLException { t().cancel(); }
	public void clearBatch() throws java.sql.SQLException { t().clearBatch(); }
	public void clearWarnings() throws java.sql.SQLException { t().clearWarnings(); }
	public void closeOnCompletion() throws java.sql.SQLException { t().closeOnCompletion(); }
	public void setCursorName(String a0) throws java.sql.SQLException { t().setCursorName(a0); }
	public void setEscapeProcessing(boolean a0) throws java.sql.SQLException { t().setEscapeProcessing(a0); }
	public void setFetchDirection(int a0) throws java.sql.SQLException { t().setFetchDirection(a0); }
	public void setFetchSize(int a0) throws java.sql.SQLException { t().setFetchSize(a0); }
	public void setMaxFieldSize(int a0) throws java.sql.SQLException { t().setMaxFieldSize(a0); }
	public void setMaxRows(int a0) throws java.sql.SQLException { t().setMaxRows(a0); }
	public void setPoolable(boolean a0) throws java.sql.SQLException { t().setPoolable(a0); }
	public void setQueryTimeout(int a0) throws java.sql.SQLException { t().setQueryTimeout(a0); }
}
