// Stand-in for the Oracle 9.2/10.2 driver API, for building and running the agent's Oracle wrappers; not Oracle's code.
package oracle.jdbc.driver;

import java.sql.PreparedStatement;
import java.sql.SQLException;

/**
 * Prepared statement of the stand-in driver, delegating to the served driver's prepared
 * statement. The no-argument constructor leaves no target (see OracleStatement).
 */
public class OraclePreparedStatement extends OracleStatement implements PreparedStatement {
	private PreparedStatement target;

	public OraclePreparedStatement() {
	}

	OraclePreparedStatement(PreparedStatement target, OracleConnection conn) {
		super(target, conn);
		this.target = target;
	}

	private PreparedStatement p() throws SQLException {
		if (target == null) throw new SQLException("stand-in statement has no underlying statement");
		return target;
	}

	/**
	 * The flag is ignored. The describe step is reduced to asking the served statement for its
	 * result metadata, and that metadata is discarded; executeForDescribe below does the same.
	 */
	public void doDescribe(boolean flag) throws SQLException { p().getMetaData(); }
	public void executeForDescribe() throws SQLException { p().getMetaData(); }
	/**
	 * The flag is ignored and the served statement is simply executed.
	 */
	public void executeForRows(boolean flag) throws SQLException { p().execute(); }

	public boolean execute() throws java.sql.SQLException { return p().execute(); }
	public int executeUpdate() throws java.sql.SQLException { return p().executeUpdate(); }
	public java.sql.ParameterMetaData getParameterMetaData() throws java.sql.SQLException { return p().getParameterMetaData(); }
	public java.sql.ResultSet executeQuery() throws java.sql.SQLException { return p().executeQuery(); }
	public java.sql.ResultSetMetaData getMetaData() throws java.sql.SQLException { return p().getMetaData(); }
	public void addBatch() throws java.sql.SQLException { p().addBatch(); }
	public void clearParameters() throws java.sql.SQLException { p().clearParameters(); }
	public void setArray(int a0, java.sql.Array a1) throws java.sql.SQLException { p().setArray(a0, a1); }
	public void setAsciiStream(int a0, java.io.InputStream a1) throws java.sql.SQLException { p().setAsciiStream(a0, a1); }
	public void setAsciiStream(int a0, java.io.InputStream a1, int a2) throws java.sql.SQLException { p().setAsciiStream(a0, a1, a2); }
	public void setAsciiStream(int a0, java.io.InputStream a1, long a2) throws java.sql.SQLException { p().setAsciiStream(a0, a1, a2); }
	public void setBigDecimal(int a0, java.math.BigDecimal a1) throws java.sql.SQLException { p().setBigDecimal(a0, a1); }
	public void setBinaryStream(int a0, java.io.InputStream a1) throws java.sql.SQLException { p().setBinaryStream(a0, a1); }
	public void setBinaryStream(int a0, java.io.InputStream a1, int a2) throws java.sql.SQLException { p().setBinaryStream(a0, a1, a2); }
	public void setBinaryStream(int a0, java.io.InputStream a1, long a2) throws java.sql.SQLException { p().setBinaryStream(a0, a1, a2); }
	public void setBlob(int a0, java.io.InputStream a1) throws java.sql.SQLException { p().setBlob(a0, a1); }
	public void setBlob(int a0, java.io.InputStream a1, long a2) throws java.sql.SQLException { p().setBlob(a0, a1, a2); }
	public void setBlob(int a0, java.sql.Blob a1) throws java.sql.SQLException { p().setBlob(a0, a1); }
	public void setBoolean(int a0, boolean a1) throws java.sql.SQLException { p().setBoolean(a0, a1); }
	public void setByte(int a0, byte a1) throws java.sql.SQLException { p().setByte(a0, a1); }
	public void setBytes(int a0, byte[] a1) throws java.sql.SQLException { p().setBytes(a0, a1); }
	public void setCharacterStream(int a0, java.io.Reader a1) throws java.sql.SQLException { p().setCharacterStream(a0, a1); }
	public void setCharacterStream(int a0, java.io.Reader a1, int a2) throws java.sql.SQLException { p().setCharacterStream(a0, a1, a2); }
	public void setCharacterStream(int a0, java.io.Reader a1, long a2) throws java.sql.SQLException { p().setCharacterStream(a0, a1, a2); }
	public void setClob(int a0, java.io.Reader a1) throws java.sql.SQLException { p().setClob(a0, a1); }
	public void setClob(int a0, java.io.Reader a1, long a2) throws java.sql.SQLException { p().setClob(a0, a1, a2); }
	public void setClob(int a0, java.sql.Clob a1) throws java.sql.SQLException { p().setClob(a0, a1); }
	public void setDate(int a0, java.sql.Date a1) throws java.sql.SQLException { p().setDate(a0, a1); }
	public void setDate(int a0, java.sql.Date a1, java.util.Calendar a2) throws java.sql.SQLException { p().setDate(a0, a1, a2); }
	public void setDouble(int a0, double a1) throws java.sql.SQLException { p().setDouble(a0, a1); }
	public void setFloat(int a0, float a1) throws java.sql.SQLException { p().setFloat(a0, a1); }
	public void setInt(int a0, int a1) throws java.sql.SQLException { p().setInt(a0, a1); }
	public void setLong(int a0, long a1) throws java.sql.SQLException { p().setLong(a0, a1); }
	public void setNCharacterStream(int a0, java.io.Reader a1) throws java.sql.SQLException { p().setNCharacterStream(a0, a1); }
	public void setNCharacterStream(int a0, java.io.Reader a1, long a2) throws java.sql.SQLException { p().setNCharacterStream(a0, a1, a2); }
	public void setNClob(int a0, java.io.Reader a1) throws java.sql.SQLException { p().setNClob(a0, a1); }
	public void setNClob(int a0, java.io.Reader a1, long a2) throws java.sql.SQLException { p().setNClob(a0, a1, a2); }
	public void setNClob(int a0, java.sql.NClob a1) throws java.sql.SQLException { p().setNClob(a0, a1); }
	public void setNString(int a0, String a1) throws java.sql.SQLException { p().setNString(a0, a1); }
	public void setNull(int a0, int a1) throws java.sql.SQLException { p().setNull(a0, a1); }
	public void setNull(int a0, int a1, String a2) throws java.sql.SQLException { p().setNull(a0, a1, a2); }
	public void setObject(int a0, Object a1) throws java.sql.SQLException { p().setObject(a0, a1); }
	public void setObject(int a0, Object a1, int a2) throws java.sql.SQLException { p().setObject(a0, a1, a2); }
	public void setObject(int a0, Object a1, int a2, int a3) throws java.sql.SQLException { p().setObject(a0, a1, a2, a3); }
	public void setRef(int a0, java.sql.Ref a1) throws java.sql.SQLException { p().setRef(a0, a1); }
	public void setRowId(int a0, java.sql.RowId a1) throws java.sql.SQLException { p().setRowId(a0, a1); }
	public void setSQLXML(int a0, java.sql.SQLXML a1) throws java.sql.SQLException { p().setSQLXML(a0, a1); }
	public void setShort(int a0, short a1) throws java.sql.SQLException { p().setShort(a0, a1); }
	public void setString(int a0, String a1) throws java.sql.SQLException { p().setString(a0, a1); }
	public void setTime(int a0, java.sql.Time a1) throws java.sql.SQLException { p().setTime(a0, a1); }
	public void setTime(int a0, java.sql.Time a1, java.util.Calendar a2) throws java.sql.SQLException { p().setTime(a0, a1, a2); }
	public void setTimestamp(int a0, java.sql.Timestamp a1) throws java.sql.SQLException { p().setTimestamp(a0, a1); }
	public void setTimestamp(int a0, java.sql.Timestamp a1, java.util.Calendar a2) throws java.sql.SQLException { p().setTimestamp(a0, a1, a2); }
	public void setURL(int a0, java.net.URL a1) throws java.sql.SQLException { p().setURL(a0, a1); }
	public void setUnicodeStream(int a0, java.io.InputStream a1, int a2) throws java.sql.SQLException { p().setUnicodeStream(a0, a1, a2); }
}
