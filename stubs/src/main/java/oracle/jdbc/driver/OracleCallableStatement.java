// Stand-in for the Oracle 9.2/10.2 driver API, for building and running the agent's Oracle wrappers; not Oracle's code.
package oracle.jdbc.driver;

import java.sql.CallableStatement;
import java.sql.SQLException;

/**
 * Callable statement of the stand-in driver, delegating to the served driver's callable
 * statement. The no-argument constructor leaves no target (see OracleStatement).
 */
public class OracleCallableStatement extends OraclePreparedStatement implements CallableStatement {
	private CallableStatement target;

	public OracleCallableStatement() {
	}

	OracleCallableStatement(CallableStatement target, OracleConnection conn) {
		super(target, conn);
		this.target = target;
	}

	/**
	 * Every method below goes through here, so a statement built with the no-argument constructor
	 * throws SQLException on any call. The Oracle driver's own statement works against the
	 * database itself rather than forwarding to another driver's statement.
	 */
	private CallableStatement c() throws SQLException {
		if (target == null) throw new SQLException("stand-in statement has no underlying statement");
		return target;
	}

	public <T> T getObject(int a0, Class<T> a1) throws java.sql.SQLException { return c().getObject(a0, a1); }
	public <T> T getObject(String a0, Class<T> a1) throws java.sql.SQLException { return c().getObject(a0, a1); }
	public boolean getBoolean(int a0) throws java.sql.SQLException { return c().getBoolean(a0); }
	public boolean getBoolean(String a0) throws java.sql.SQLException { return c().getBoolean(a0); }
	public boolean wasNull() throws java.sql.SQLException { return c().wasNull(); }
	public byte getByte(int a0) throws java.sql.SQLException { return c().getByte(a0); }
	public byte getByte(String a0) throws java.sql.SQLException { return c().getByte(a0); }
	public byte[] getBytes(int a0) throws java.sql.SQLException { return c().getBytes(a0); }
	public byte[] getBytes(String a0) throws java.sql.SQLException { return c().getBytes(a0); }
	public double getDouble(int a0) throws java.sql.SQLException { return c().getDouble(a0); }
	public double getDouble(String a0) throws java.sql.SQLException { return c().getDouble(a0); }
	public float getFloat(int a0) throws java.sql.SQLException { return c().getFloat(a0); }
	public float getFloat(String a0) throws java.sql.SQLException { return c().getFloat(a0); }
	public int getInt(int a0) throws java.sql.SQLException { return c().getInt(a0); }
	public int getInt(String a0) throws java.sql.SQLException { return c().getInt(a0); }
	public java.io.Reader getCharacterStream(int a0) throws java.sql.SQLException { return c().getCharacterStream(a0); }
	public java.io.Reader getCharacterStream(String a0) throws java.sql.SQLException { return c().getCharacterStream(a0); }
	public java.io.Reader getNCharacterStream(int a0) throws java.sql.SQLException { return c().getNCharacterStream(a0); }
	public java.io.Reader getNCharacterStream(String a0) throws java.sql.SQLException { return c().getNCharacterStream(a0); }
	public Object getObject(int a0) throws java.sql.SQLException { return c().getObject(a0); }
	public Object getObject(int a0, java.util.Map<String, Class<?>> a1) throws java.sql.SQLException { return c().getObject(a0, a1); }
	public Object getObject(String a0) throws java.sql.SQLException { return c().getObject(a0); }
	public Object getObject(String a0, java.util.Map<String, Class<?>> a1) throws java.sql.SQLException { return c().getObject(a0, a1); }
	public String getNString(int a0) throws java.sql.SQLException { return c().getNString(a0); }
	public String getNString(String a0) throws java.sql.SQLException { return c().getNString(a0); }
	public String getString(int a0) throws java.sql.SQLException { return c().getString(a0); }
	public String getString(String a0) throws java.sql.SQLException { return c().getString(a0); }
	public java.math.BigDecimal getBigDecimal(int a0) throws java.sql.SQLException { return c().getBigDecimal(a0); }
	public java.math.BigDecimal getBigDecimal(int a0, int a1) throws java.sql.SQLException { return c().getBigDecimal(a0, a1); }
	public java.math.BigDecimal getBigDecimal(String a0) throws java.sql.SQLException { return c().getBigDecimal(a0); }
	public java.net.URL getURL(int a0) throws java.sql.SQLException { return c().getURL(a0); }
	public java.net.URL getURL(String a0) throws java.sql.SQLException { return c().getURL(a0); }
	public java.sql.Array getArray(int a0) throws java.sql.SQLException { return c().getArray(a0); }
	public java.sql.Array getArray(String a0) throws java.sql.SQLException { return c().getArray(a0); }
	public java.sql.Blob getBlob(int a0) throws java.sql.SQLException { return c().getBlob(a0); }
	public java.sql.Blob getBlob(String a0) throws java.sql.SQLException { return c().getBlob(a0); }
	public java.sql.Clob getClob(int a0) throws java.sql.SQLException { return c().getClob(a0); }
	public java.sql.Clob getClob(String a0) throws java.sql.SQLException { return c().getClob(a0); }
	public java.sql.Date getDate(int a0) throws java.sql.SQLException { return c().getDate(a0); }
	public java.sql.Date getDate(int a0, java.util.Calendar a1) throws java.sql.SQLException { return c().getDate(a0, a1); }
	public java.sql.Date getDate(String a0) throws java.sql.SQLException { return c().getDate(a0); }
	public java.sql.Date getDate(String a0, java.util.Calendar a1) throws java.sql.SQLException { return c().getDate(a0, a1); }
	public java.sql.NClob getNClob(int a0) throws java.sql.SQLException { return c().getNClob(a0); }
	public java.sql.NClob getNClob(String a0) throws java.sql.SQLException { return c().getNClob(a0); }
	public java.sql.Ref getRef(int a0) throws java.sql.SQLException { return c().getRef(a0); }
	public java.sql.Ref getRef(String a0) throws java.sql.SQLException { return c().getRef(a0); }
	public java.sql.RowId getRowId(int a0) throws java.sql.SQLException { return c().getRowId(a0); }
	public java.sql.RowId getRowId(String a0) throws java.sql.SQLException { return c().getRowId(a0); }
	public java.sql.SQLXML getSQLXML(int a0) throws java.sql.SQLException { return c().getSQLXML(a0); }
	public java.sql.SQLXML getSQLXML(String a0) throws java.sql.SQLException { return c().getSQLXML(a0); }
	public java.sql.Time getTime(int a0) throws java.sql.SQLException { return c().getTime(a0); }
	public java.sql.Time getTime(int a0, java.util.Calendar a1) throws java.sql.SQLException { return c().getTime(a0, a1); }
	public java.sql.Time getTime(String a0) throws java.sql.SQLException { return c().getTime(a0); }
	public java.sql.Time getTime(String a0, java.util.Calendar a1) throws java.sql.SQLException { return c().getTime(a0, a1); }
	public java.sql.Timestamp getTimestamp(int a0) throws java.sql.SQLException { return c().getTimestamp(a0); }
	public java.sql.Timestamp getTimestamp(int a0, java.util.Calendar a1) throws java.sql.SQLException { return c().getTimestamp(a0, a1); }
	public java.sql.Timestamp getTimestamp(String a0) throws java.sql.SQLException { return c().getTimestamp(a0); }
	public java.sql.Timestamp getTimestamp(String a0, java.util.Calendar a1) throws java.sql.SQLException { return c().getTimestamp(a0, a1); }
	public long getLong(int a0) throws java.sql.SQLException { return c().getLong(a0); }
	public long getLong(String a0) throws java.sql.SQLException { return c().getLong(a0); }
	public short getShort(int a0) throws java.sql.SQLException { return c().getShort(a0); }
	public short getShort(String a0) throws java.sql.SQLException { return c().getShort(a0); }
	public void registerOutParameter(int a0, int a1) throws java.sql.SQLException { c().registerOutParameter(a0, a1); }
	public void registerOutParameter(int a0, int a1, int a2) throws java.sql.SQLException { c().registerOutParameter(a0, a1, a2); }
	public void registerOutParameter(int a0, int a1, String a2) throws java.sql.SQLException { c().registerOutParameter(a0, a1, a2); }
	public void registerOutParameter(String a0, int a1) throws java.sql.SQLException { c().registerOutParameter(a0, a1); }
	public void registerOutParameter(String a0, int a1, int a2) throws java.sql.SQLException { c().registerOutParameter(a0, a1, a2); }
	public void registerOutParameter(String a0, int a1, String a2) throws java.sql.SQLException { c().registerOutParameter(a0, a1, a2); }
	public void setAsciiStream(String a0, java.io.InputStream a1) throws java.sql.SQLException { c().setAsciiStream(a0, a1); }
	public void setAsciiStream(String a0, java.io.InputStream a1, int a2) throws java.sql.SQLException { c().setAsciiStream(a0, a1, a2); }
	public void setAsciiStream(String a0, java.io.InputStream a1, long a2) throws java.sql.SQLException { c().setAsciiStream(a0, a1, a2); }
	public void setBigDecimal(String a0, java.math.BigDecimal a1) throws java.sql.SQLException { c().setBigDecimal(a0, a1); }
	public void setBinaryStream(String a0, java.io.InputStream a1) throws java.sql.SQLException { c().setBinaryStream(a0, a1); }
	public void setBinaryStream(String a0, java.io.InputStream a1, int a2) throws java.sql.SQLException { c().setBinaryStream(a0, a1, a2); }
	public void setBinaryStream(String a0, java.io.InputStream a1, long a2) throws java.sql.SQLException { c().setBinaryStream(a0, a1, a2); }
	public void setBlob(String a0, java.io.InputStream a1) throws java.sql.SQLException { c().setBlob(a0, a1); }
	public void setBlob(String a0, java.io.InputStream a1, long a2) throws java.sql.SQLException { c().setBlob(a0, a1, a2); }
	public void setBlob(String a0, java.sql.Blob a1) throws java.sql.SQLException { c().setBlob(a0, a1); }
	public void setBoolean(String a0, boolean a1) throws java.sql.SQLException { c().setBoolean(a0, a1); }
	public void setByte(String a0, byte a1) throws java.sql.SQLException { c().setByte(a0, a1); }
	public void setBytes(String a0, byte[] a1) throws java.sql.SQLException { c().setBytes(a0, a1); }
	public void setCharacterStream(String a0, java.io.Reader a1) throws java.sql.SQLException { c().setCharacterStream(a0, a1); }
	public void setCharacterStream(String a0, java.io.Reader a1, int a2) throws java.sql.SQLException { c().setCharacterStream(a0, a1, a2); }
	public void setCharacterStream(String a0, java.io.Reader a1, long a2) throws java.sql.SQLException { c().setCharacterStream(a0, a1, a2); }
	public void setClob(String a0, java.io.Reader a1) throws java.sql.SQLException { c().setClob(a0, a1); }
	public void setClob(String a0, java.io.Reader a1, long a2) throws java.sql.SQLException { c().setClob(a0, a1, a2); }
	public void setClob(String a0, java.sql.Clob a1) throws java.sql.SQLException { c().setClob(a0, a1); }
	public void setDate(String a0, java.sql.Date a1) throws java.sql.SQLException { c().setDate(a0, a1); }
	public void setDate(String a0, java.sql.Date a1, java.util.Calendar a2) throws java.sql.SQLException { c().setDate(a0, a1, a2); }
	public void setDouble(String a0, double a1) throws java.sql.SQLException { c().setDouble(a0, a1); }
	public void setFloat(String a0, float a1) throws java.sql.SQLException { c().setFloat(a0, a1); }
	public void setInt(String a0, int a1) throws java.sql.SQLException { c().setInt(a0, a1); }
	public void setLong(String a0, long a1) throws java.sql.SQLException { c().setLong(a0, a1); }
	public void setNCharacterStream(String a0, java.io.Reader a1) throws java.sql.SQLException { c().setNCharacterStream(a0, a1); }
	public void setNCharacterStream(String a0, java.io.Reader a1, long a2) throws java.sql.SQLException { c().setNCharacterStream(a0, a1, a2); }
	public void setNClob(String a0, java.io.Reader a1) throws java.sql.SQLException { c().setNClob(a0, a1); }
	public void setNClob(String a0, java.io.Reader a1, long a2) throws java.sql.SQLException { c().setNClob(a0, a1, a2); }
	public void setNClob(String a0, java.sql.NClob a1) throws java.sql.SQLException { c().setNClob(a0, a1); }
	public void setNString(String a0, String a1) throws java.sql.SQLException { c().setNString(a0, a1); }
	public void setNull(String a0, int a1) throws java.sql.SQLException { c().setNull(a0, a1); }
	public void setNull(String a0, int a1, String a2) throws java.sql.SQLException { c().setNull(a0, a1, a2); }
	public void setObject(String a0, Object a1) throws java.sql.SQLException { c().setObject(a0, a1); }
	public void setObject(String a0, Object a1, int a2) throws java.sql.SQLException { c().setObject(a0, a1, a2); }
	public void setObject(String a0, Object a1, int a2, int a3) throws java.sql.SQLException { c().setObject(a0, a1, a2, a3); }
	public void setRowId(String a0, java.sql.RowId a1) throws java.sql.SQLException { c().setRowId(a0, a1); }
	public void setSQLXML(String a0, java.sql.SQLXML a1) throws java.sql.SQLException { c().setSQLXML(a0, a1); }
	public void setShort(String a0, short a1) throws java.sql.SQLException { c().setShort(a0, a1); }
	public void setString(String a0, String a1) throws java.sql.SQLException { c().setString(a0, a1); }
	public void setTime(String a0, java.sql.Time a1) throws java.sql.SQLException { c().setTime(a0, a1); }
	public void setTime(String a0, java.sql.Time a1, java.util.Calendar a2) throws java.sql.SQLException { c().setTime(a0, a1, a2); }
	public void setTimestamp(String a0, java.sql.Timestamp a1) throws java.sql.SQLException { c().setTimestamp(a0, a1); }
	public void setTimestamp(String a0, java.sql.Timestamp a1, java.util.Calendar a2) throws java.sql.SQLException { c().setTimestamp(a0, a1, a2); }
	public void setURL(String a0, java.net.URL a1) throws java.sql.SQLException { c().setURL(a0, a1); }
}
