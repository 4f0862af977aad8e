/*
 * Wraps a driver CallableStatement so that calls made through the connection wrapper can be
 * traced. The constructor hands the driver statement to PreparedStatementWrapper and then keeps
 * its own typed reference, so both classes act on one driver object. Each setter by name calls the
 * driver first and records the bind only after that call returns, so a setter the driver rejects
 * with SQLException leaves no entry behind. The recorded value is text built here from the
 * argument, while the driver always receives the argument itself unchanged, so what the trace
 * shows never alters what is sent.
 */
package com.dalrimex.j2ee.agent.jdbc.wrapper;

import com.dalrimex.j2ee.agent.Constants;
import com.dalrimex.j2ee.agent.entity.SqlBindValue;

/**
 * Callable statement wrapper. Execution, tracing and the positional setters come from
 * PreparedStatementWrapper, run with type 14. The setters by parameter name record their binds
 * under the name, in the same table as the positional ones. Getters and registerOutParameter
 * forward to the driver statement without tracing.
 */
public class CallableStatementWrapper extends PreparedStatementWrapper implements java.sql.CallableStatement {

    /**
     * Same object as the superclass's stmt, kept with its CallableStatement type.
     */
    private java.sql.CallableStatement cstmt = null;

    /**
     * Java requires the driver statement to go to the superclass first. Only after that is it
     * stored in cstmt and the type set, so sqlType ends up holding the callable type and replaces
     * whatever the superclass constructor left in it.
     */
    public CallableStatementWrapper(ConnectionWrapper wrapConn, java.sql.CallableStatement s, String sqlText)
    {
        super(wrapConn, s, sqlText);
        // Stored as a CallableStatement so that the getters, registerOutParameter and the setters
        // by name can call methods that exist only on callable statements, without a cast. It is
        // assigned only here, so every later call in this class reaches the object passed to the
        // constructor.
        cstmt = s;
        // This runs after super returns, so it overrides any type set during superclass
        // construction. Removing it would leave the statement reported under whatever type the
        // superclass gave.
        sqlType = Constants.TYPE_JCSQL;
    }

    /**
     * Getters read OUT values straight from the driver. Nothing is traced or recorded, and an
     * SQLException from the driver reaches the caller as thrown.
     */
    public java.sql.Array getArray(int parameterIndex) throws java.sql.SQLException
    {
        return cstmt.getArray(parameterIndex);
    }

    /**
     * Reading a parameter by name or by index reaches the same driver object. Whichever form is
     * used, the caller gets exactly what the driver returns for it.
     */
    public java.sql.Array getArray(String parameterName) throws java.sql.SQLException
    {
        return cstmt.getArray(parameterName);
    }

    public java.math.BigDecimal getBigDecimal(int parameterIndex) throws java.sql.SQLException
    {
        return cstmt.getBigDecimal(parameterIndex);
    }

    public java.math.BigDecimal getBigDecimal(String parameterName) throws java.sql.SQLException
    {
        return cstmt.getBigDecimal(parameterName);
    }

    /**
     * This scale form of getBigDecimal is the deprecated JDBC variant. The scale is forwarded as
     * given and no rounding happens here.
     */
    public java.math.BigDecimal getBigDecimal(int parameterIndex, int x) throws java.sql.SQLException
    {
        return cstmt.getBigDecimal(parameterIndex, x);
    }

    public java.sql.Blob getBlob(int parameterIndex) throws java.sql.SQLException
    {
        return cstmt.getBlob(parameterIndex);
    }

    public java.sql.Blob getBlob(String parameterName) throws java.sql.SQLException
    {
        return cstmt.getBlob(parameterName);
    }

    public boolean getBoolean(int parameterIndex) throws java.sql.SQLException
    {
        return cstmt.getBoolean(parameterIndex);
    }

    public boolean getBoolean(String parameterName) throws java.sql.SQLException
    {
        return cstmt.getBoolean(parameterName);
    }

    public byte getByte(int parameterIndex) throws java.sql.SQLException
    {
        return cstmt.getByte(parameterIndex);
    }

    public byte getByte(String parameterName) throws java.sql.SQLException
    {
        return cstmt.getByte(parameterName);
    }

    public byte[] getBytes(int parameterIndex) throws java.sql.SQLException
    {
        return cstmt.getBytes(parameterIndex);
    }

    public byte[] getBytes(String parameterName) throws java.sql.SQLException
    {
        return cstmt.getBytes(parameterName);
    }

    public java.io.Reader getCharacterStream(int parameterIndex) throws java.sql.SQLException
    {
        return cstmt.getCharacterStream(parameterIndex);
    }

    public java.io.Reader getCharacterStream(String parameterName) throws java.sql.SQLException
    {
        return cstmt.getCharacterStream(parameterName);
    }

    public java.sql.Clob getClob(int parameterIndex) throws java.sql.SQLException
    {
        return cstmt.getClob(parameterIndex);
    }

    public java.sql.Clob getClob(String parameterName) throws java.sql.SQLException
    {
        return cstmt.getClob(parameterName);
    }

    public java.sql.Date getDate(int parameterIndex) throws java.sql.SQLException
    {
        return cstmt.getDate(parameterIndex);
    }

    public java.sql.Date getDate(String parameterName) throws java.sql.SQLException
    {
        return cstmt.getDate(parameterName);
    }

    /**
     * The Calendar is passed through to the driver, which uses it to build the date. This class
     * never reads it.
     */
    public java.sql.Date getDate(int parameterIndex, java.util.Calendar cal) throws java.sql.SQLException
    {
        return cstmt.getDate(parameterIndex, cal);
    }

    public java.sql.Date getDate(String parameterName, java.util.Calendar cal) throws java.sql.SQLException
    {
        return cstmt.getDate(parameterName, cal);
    }

    public double getDouble(int parameterIndex) throws java.sql.SQLException
    {
        return cstmt.getDouble(parameterIndex);
    }

    public double getDouble(String parameterName) throws java.sql.SQLException
    {
        return cstmt.getDouble(parameterName);
    }

    public float getFloat(int parameterIndex) throws java.sql.SQLException
    {
        return cstmt.getFloat(parameterIndex);
    }

    public float getFloat(String parameterName) throws java.sql.SQLException
    {
        return cstmt.getFloat(parameterName);
    }

    public int getInt(int parameterIndex) throws java.sql.SQLException
    {
        return cstmt.getInt(parameterIndex);
    }

    public int getInt(String parameterName) throws java.sql.SQLException
    {
        return cstmt.getInt(parameterName);
    }

    public long getLong(int parameterIndex) throws java.sql.SQLException
    {
        return cstmt.getLong(parameterIndex);
    }

    public long getLong(String parameterName) throws java.sql.SQLException
    {
        return cstmt.getLong(parameterName);
    }

    /**
     * The N variants for national character data are forwarded like the others. Any lack of
     * support is reported by the driver, not checked here.
     */
    public java.io.Reader getNCharacterStream(int parameterIndex) throws java.sql.SQLException
    {
        return cstmt.getNCharacterStream(parameterIndex);
    }

    public java.io.Reader getNCharacterStream(String parameterName) throws java.sql.SQLException
    {
        return cstmt.getNCharacterStream(parameterName);
    }

    public java.sql.NClob getNClob(int parameterIndex) throws java.sql.SQLException
    {
        return cstmt.getNClob(parameterIndex);
    }

    public java.sql.NClob getNClob(String parameterName) throws java.sql.SQLException
    {
        return cstmt.getNClob(parameterName);
    }

    public String getNString(int parameterIndex) throws java.sql.SQLException
    {
        return cstmt.getNString(parameterIndex);
    }

    public String getNString(String parameterName) throws java.sql.SQLException
    {
        return cstmt.getNString(parameterName);
    }

    public Object getObject(int parameterIndex) throws java.sql.SQLException
    {
        return cstmt.getObject(parameterIndex);
    }

    public Object getObject(String parameterName) throws java.sql.SQLException
    {
        return cstmt.getObject(parameterName);
    }

    /**
     * The getObject forms that take a target type forward unchanged. Converting to the requested
     * class, or failing to convert, is left to the driver.
     */
    public <T> T getObject(int parameterIndex, Class<T> type) throws java.sql.SQLException
    {
        return cstmt.getObject(parameterIndex, type);
    }

    public <T> T getObject(String parameterName, Class<T> type) throws java.sql.SQLException
    {
        return cstmt.getObject(parameterName, type);
    }

    /**
     * The type map goes to the driver as is. Any mapping of user-defined types is the driver's
     * work.
     */
    public Object getObject(int parameterIndex, java.util.Map<String, Class<?>> map) throws java.sql.SQLException
    {
        return cstmt.getObject(parameterIndex, map);
    }

    public Object getObject(String parameterName, java.util.Map<String, Class<?>> map) throws java.sql.SQLException
    {
        return cstmt.getObject(parameterName, map);
    }

    public java.sql.Ref getRef(int parameterIndex) throws java.sql.SQLException
    {
        return cstmt.getRef(parameterIndex);
    }

    public java.sql.Ref getRef(String parameterName) throws java.sql.SQLException
    {
        return cstmt.getRef(parameterName);
    }

    public java.sql.RowId getRowId(int parameterIndex) throws java.sql.SQLException
    {
        return cstmt.getRowId(parameterIndex);
    }

    public java.sql.RowId getRowId(String parameterName) throws java.sql.SQLException
    {
        return cstmt.getRowId(parameterName);
    }

    public java.sql.SQLXML getSQLXML(int parameterIndex) throws java.sql.SQLException
    {
        return cstmt.getSQLXML(parameterIndex);
    }

    public java.sql.SQLXML getSQLXML(String parameterName) throws java.sql.SQLException
    {
        return cstmt.getSQLXML(parameterName);
    }

    public short getShort(int parameterIndex) throws java.sql.SQLException
    {
        return cstmt.getShort(parameterIndex);
    }

    public short getShort(String parameterName) throws java.sql.SQLException
    {
        return cstmt.getShort(parameterName);
    }

    public String getString(int parameterIndex) throws java.sql.SQLException
    {
        return cstmt.getString(parameterIndex);
    }

    public String getString(String parameterName) throws java.sql.SQLException
    {
        return cstmt.getString(parameterName);
    }

    public java.sql.Time getTime(int parameterIndex) throws java.sql.SQLException
    {
        return cstmt.getTime(parameterIndex);
    }

    public java.sql.Time getTime(String parameterName) throws java.sql.SQLException
    {
        return cstmt.getTime(parameterName);
    }

    public java.sql.Time getTime(int parameterIndex, java.util.Calendar cal) throws java.sql.SQLException
    {
        return cstmt.getTime(parameterIndex, cal);
    }

    public java.sql.Time getTime(String parameterName, java.util.Calendar cal) throws java.sql.SQLException
    {
        return cstmt.getTime(parameterName, cal);
    }

    public java.sql.Timestamp getTimestamp(int parameterIndex) throws java.sql.SQLException
    {
        return cstmt.getTimestamp(parameterIndex);
    }

    public java.sql.Timestamp getTimestamp(String parameterName) throws java.sql.SQLException
    {
        return cstmt.getTimestamp(parameterName);
    }

    public java.sql.Timestamp getTimestamp(int parameterIndex, java.util.Calendar cal) throws java.sql.SQLException
    {
        return cstmt.getTimestamp(parameterIndex, cal);
    }

    public java.sql.Timestamp getTimestamp(String parameterName, java.util.Calendar cal) throws java.sql.SQLException
    {
        return cstmt.getTimestamp(parameterName, cal);
    }

    public java.net.URL getURL(int parameterIndex) throws java.sql.SQLException
    {
        return cstmt.getURL(parameterIndex);
    }

    public java.net.URL getURL(String parameterName) throws java.sql.SQLException
    {
        return cstmt.getURL(parameterName);
    }

    /**
     * Registering an OUT parameter is forwarded without recording a bind. The bind table therefore
     * lists only values set through setters.
     */
    public void registerOutParameter(int parameterIndex, int sqlType) throws java.sql.SQLException
    {
        cstmt.registerOutParameter(parameterIndex, sqlType);
    }

    public void registerOutParameter(String parameterName, int sqlType) throws java.sql.SQLException
    {
        cstmt.registerOutParameter(parameterName, sqlType);
    }

    public void registerOutParameter(int parameterIndex, int sqlType, int scale) throws java.sql.SQLException
    {
        cstmt.registerOutParameter(parameterIndex, sqlType, scale);
    }

    /**
     * The typeName form is used for user-defined and ref types. Like the other registrations, it
     * leaves the bind table untouched.
     */
    public void registerOutParameter(int parameterIndex, int sqlType, String typeName) throws java.sql.SQLException
    {
        cstmt.registerOutParameter(parameterIndex, sqlType, typeName);
    }

    public void registerOutParameter(String parameterName, int sqlType, int scale) throws java.sql.SQLException
    {
        cstmt.registerOutParameter(parameterName, sqlType, scale);
    }

    public void registerOutParameter(String parameterName, int sqlType, String typeName) throws java.sql.SQLException
    {
        cstmt.registerOutParameter(parameterName, sqlType, typeName);
    }

    /**
     * Stream setters record the argument type and any declared length, never the stream content.
     * With no length the recorded value is the empty string, so this call records ("InputStream",
     * "").
     */
    public void setAsciiStream(String parameterName, java.io.InputStream x) throws java.sql.SQLException
    {
        cstmt.setAsciiStream(parameterName, x);
        super.addSqlBindValue(parameterName, new SqlBindValue("InputStream", ""));
    }

    /**
     * For example, a length of 4096 records ("InputStream", "4096"). The stream goes to the driver
     * untouched and is not read here, so nothing of it is consumed before the driver uses it.
     */
    public void setAsciiStream(String parameterName, java.io.InputStream x, int length) throws java.sql.SQLException
    {
        cstmt.setAsciiStream(parameterName, x, length);
        super.addSqlBindValue(parameterName, new SqlBindValue("InputStream", String.valueOf(length)));
    }

    /**
     * The long overload converts through String.valueOf(long). A length past the int range, such
     * as 3000000000, is recorded in full as "3000000000".
     */
    public void setAsciiStream(String parameterName, java.io.InputStream x, long length) throws java.sql.SQLException
    {
        cstmt.setAsciiStream(parameterName, x, length);
        super.addSqlBindValue(parameterName, new SqlBindValue("InputStream", String.valueOf(length)));
    }

    /**
     * With a null BigDecimal, String.valueOf resolves to the Object overload and records the text
     * "null". A value such as 12.50 keeps its scale and records "12.50".
     */
    public void setBigDecimal(String parameterName, java.math.BigDecimal x) throws java.sql.SQLException
    {
        cstmt.setBigDecimal(parameterName, x);
        super.addSqlBindValue(parameterName, new SqlBindValue("BigDecimal", String.valueOf(x)));
    }

    /**
     * Binary streams share the "InputStream" tag with ASCII streams, so the bind table cannot tell
     * the two apart.
     */
    public void setBinaryStream(String parameterName, java.io.InputStream x) throws java.sql.SQLException
    {
        cstmt.setBinaryStream(parameterName, x);
        super.addSqlBindValue(parameterName, new SqlBindValue("InputStream", ""));
    }

    public void setBinaryStream(String parameterName, java.io.InputStream x, int length) throws java.sql.SQLException
    {
        cstmt.setBinaryStream(parameterName, x, length);
        super.addSqlBindValue(parameterName, new SqlBindValue("InputStream", String.valueOf(length)));
    }

    public void setBinaryStream(String parameterName, java.io.InputStream x, long length) throws java.sql.SQLException
    {
        cstmt.setBinaryStream(parameterName, x, length);
        super.addSqlBindValue(parameterName, new SqlBindValue("InputStream", String.valueOf(length)));
    }

    /**
     * The tag follows the Java argument type, not the method. A Blob passed as an InputStream is
     * recorded as "InputStream", while the Blob overload below records "Blob".
     */
    public void setBlob(String parameterName, java.io.InputStream x) throws java.sql.SQLException
    {
        cstmt.setBlob(parameterName, x);
        super.addSqlBindValue(parameterName, new SqlBindValue("InputStream", ""));
    }

    public void setBlob(String parameterName, java.sql.Blob x) throws java.sql.SQLException
    {
        cstmt.setBlob(parameterName, x);
        super.addSqlBindValue(parameterName, new SqlBindValue("Blob", ""));
    }

    /**
     * The length is recorded, but only the driver uses it to bound how much of the stream is read.
     */
    public void setBlob(String parameterName, java.io.InputStream x, long length) throws java.sql.SQLException
    {
        cstmt.setBlob(parameterName, x, length);
        super.addSqlBindValue(parameterName, new SqlBindValue("InputStream", String.valueOf(length)));
    }

    /**
     * Records "true" or "false".
     */
    public void setBoolean(String parameterName, boolean x) throws java.sql.SQLException
    {
        cstmt.setBoolean(parameterName, x);
        super.addSqlBindValue(parameterName, new SqlBindValue("boolean", String.valueOf(x)));
    }

    /**
     * A byte is signed, so (byte)0xFF records "-1".
     */
    public void setByte(String parameterName, byte x) throws java.sql.SQLException
    {
        cstmt.setByte(parameterName, x);
        super.addSqlBindValue(parameterName, new SqlBindValue("byte", String.valueOf(x)));
    }

    /**
     * A null array is recorded as the text "null". Otherwise the bytes are decoded with the
     * platform default charset, so binary data may show as replacement characters, and a large
     * array produces an equally large string.
     */
    public void setBytes(String parameterName, byte[] x) throws java.sql.SQLException
    {
        cstmt.setBytes(parameterName, x);
        if(x == null)
            super.addSqlBindValue(parameterName, new SqlBindValue("byte[]", "null"));
        else
            super.addSqlBindValue(parameterName, new SqlBindValue("byte[]", new String(x)));
    }

    /**
     * A Reader without a length records ("Reader", ""). Only the declared length, when given,
     * becomes the value.
     */
    public void setCharacterStream(String parameterName, java.io.Reader x) throws java.sql.SQLException
    {
        cstmt.setCharacterStream(parameterName, x);
        super.addSqlBindValue(parameterName, new SqlBindValue("Reader", ""));
    }

    public void setCharacterStream(String parameterName, java.io.Reader x, int length) throws java.sql.SQLException
    {
        cstmt.setCharacterStream(parameterName, x, length);
        super.addSqlBindValue(parameterName, new SqlBindValue("Reader", String.valueOf(length)));
    }

    public void setCharacterStream(String parameterName, java.io.Reader x, long length) throws java.sql.SQLException
    {
        cstmt.setCharacterStream(parameterName, x, length);
        super.addSqlBindValue(parameterName, new SqlBindValue("Reader", String.valueOf(length)));
    }

    /**
     * A Clob given as a Reader is tagged "Reader", the same tag as the character stream setters.
     * The Clob overload below records "Clob" instead.
     */
    public void setClob(String parameterName, java.io.Reader x) throws java.sql.SQLException
    {
        cstmt.setClob(parameterName, x);
        super.addSqlBindValue(parameterName, new SqlBindValue("Reader", ""));
    }

    public void setClob(String parameterName, java.sql.Clob x) throws java.sql.SQLException
    {
        cstmt.setClob(parameterName, x);
        super.addSqlBindValue(parameterName, new SqlBindValue("Clob", ""));
    }

    public void setClob(String parameterName, java.io.Reader x, long length) throws java.sql.SQLException
    {
        cstmt.setClob(parameterName, x, length);
        super.addSqlBindValue(parameterName, new SqlBindValue("Reader", String.valueOf(length)));
    }

    /**
     * A null date becomes the text "null". Otherwise Date.toString gives the yyyy-mm-dd form.
     */
    public void setDate(String parameterName, java.sql.Date x) throws java.sql.SQLException
    {
        cstmt.setDate(parameterName, x);
        if(x == null)
            super.addSqlBindValue(parameterName, new SqlBindValue("Date", "null"));
        else
            super.addSqlBindValue(parameterName, new SqlBindValue("Date", x.toString()));
    }

    /**
     * The Calendar goes only to the driver. The recorded text comes from Date.toString in the JVM
     * default time zone, so it may differ from what the driver stores when cal has another zone.
     */
    public void setDate(String parameterName, java.sql.Date x, java.util.Calendar cal) throws java.sql.SQLException
    {
        cstmt.setDate(parameterName, x, cal);
        if(x == null)
            super.addSqlBindValue(parameterName, new SqlBindValue("Date", "null"));
        else
            super.addSqlBindValue(parameterName, new SqlBindValue("Date", x.toString()));
    }

    /**
     * String.valueOf(double) switches to exponent form at 10^7 and above, so 12345678.0 records
     * "1.2345678E7".
     */
    public void setDouble(String parameterName, double x) throws java.sql.SQLException
    {
        cstmt.setDouble(parameterName, x);
        super.addSqlBindValue(parameterName, new SqlBindValue("double", String.valueOf(x)));
    }

    /**
     * Float text is the shortest form that reads back as the same float, so 0.1f records "0.1" and
     * not its wider double expansion.
     */
    public void setFloat(String parameterName, float x) throws java.sql.SQLException
    {
        cstmt.setFloat(parameterName, x);
        super.addSqlBindValue(parameterName, new SqlBindValue("float", String.valueOf(x)));
    }

    public void setInt(String parameterName, int x) throws java.sql.SQLException
    {
        cstmt.setInt(parameterName, x);
        super.addSqlBindValue(parameterName, new SqlBindValue("int", String.valueOf(x)));
    }

    /**
     * The long is converted in full, so values beyond the int range keep every digit.
     */
    public void setLong(String parameterName, long x) throws java.sql.SQLException
    {
        cstmt.setLong(parameterName, x);
        super.addSqlBindValue(parameterName, new SqlBindValue("long", String.valueOf(x)));
    }

    /**
     * N variants of character streams and clobs share the "Reader" tag, so national and ordinary
     * character data look alike in the bind table.
     */
    public void setNCharacterStream(String parameterName, java.io.Reader x) throws java.sql.SQLException
    {
        cstmt.setNCharacterStream(parameterName, x);
        super.addSqlBindValue(parameterName, new SqlBindValue("Reader", ""));
    }

    public void setNCharacterStream(String parameterName, java.io.Reader x, long length) throws java.sql.SQLException
    {
        cstmt.setNCharacterStream(parameterName, x, length);
        super.addSqlBindValue(parameterName, new SqlBindValue("Reader", String.valueOf(length)));
    }

    public void setNClob(String parameterName, java.io.Reader x) throws java.sql.SQLException
    {
        cstmt.setNClob(parameterName, x);
        super.addSqlBindValue(parameterName, new SqlBindValue("Reader", ""));
    }

    /**
     * Records "NClob" with an empty value; the content of the NClob is not read.
     */
    public void setNClob(String parameterName, java.sql.NClob x) throws java.sql.SQLException
    {
        cstmt.setNClob(parameterName, x);
        super.addSqlBindValue(parameterName, new SqlBindValue("NClob", ""));
    }

    public void setNClob(String parameterName, java.io.Reader x, long length) throws java.sql.SQLException
    {
        cstmt.setNClob(parameterName, x, length);
        super.addSqlBindValue(parameterName, new SqlBindValue("Reader", String.valueOf(length)));
    }

    /**
     * x is passed to SqlBindValue as given. A null string therefore arrives as null, not as the
     * text "null" that the date and time setters substitute.
     */
    public void setNString(String parameterName, String x) throws java.sql.SQLException
    {
        cstmt.setNString(parameterName, x);
        super.addSqlBindValue(parameterName, new SqlBindValue("String", x));
    }

    /**
     * Only the fact of a null is recorded. The sqlType goes to the driver but is not part of the
     * bind value.
     */
    public void setNull(String parameterName, int sqlType) throws java.sql.SQLException
    {
        cstmt.setNull(parameterName, sqlType);
        super.addSqlBindValue(parameterName, new SqlBindValue("null", "null"));
    }

    public void setNull(String parameterName, int sqlType, String typeName) throws java.sql.SQLException
    {
        cstmt.setNull(parameterName, sqlType, typeName);
        super.addSqlBindValue(parameterName, new SqlBindValue("null", "null"));
    }

    /**
     * setObject records only the "Object" tag. The value, its class and any target type or scale
     * go to the driver alone.
     */
    public void setObject(String parameterName, Object x) throws java.sql.SQLException
    {
        cstmt.setObject(parameterName, x);
        super.addSqlBindValue(parameterName, new SqlBindValue("Object", ""));
    }

    public void setObject(String parameterName, Object x, int targetSqlType) throws java.sql.SQLException
    {
        cstmt.setObject(parameterName, x, targetSqlType);
        super.addSqlBindValue(parameterName, new SqlBindValue("Object", ""));
    }

    public void setObject(String parameterName, Object x, int targetSqlType, int scale) throws java.sql.SQLException
    {
        cstmt.setObject(parameterName, x, targetSqlType, scale);
        super.addSqlBindValue(parameterName, new SqlBindValue("Object", ""));
    }

    /**
     * RowId and SQLXML are recorded by tag only, with an empty value, so their contents never
     * appear in the trace.
     */
    public void setRowId(String parameterName, java.sql.RowId x) throws java.sql.SQLException
    {
        cstmt.setRowId(parameterName, x);
        super.addSqlBindValue(parameterName, new SqlBindValue("RowId", ""));
    }

    public void setSQLXML(String parameterName, java.sql.SQLXML x) throws java.sql.SQLException
    {
        cstmt.setSQLXML(parameterName, x);
        super.addSqlBindValue(parameterName, new SqlBindValue("SQLXML", ""));
    }

    public void setShort(String parameterName, short x) throws java.sql.SQLException
    {
        cstmt.setShort(parameterName, x);
        super.addSqlBindValue(parameterName, new SqlBindValue("short", String.valueOf(x)));
    }

    public void setString(String parameterName, String x) throws java.sql.SQLException
    {
        cstmt.setString(parameterName, x);
        super.addSqlBindValue(parameterName, new SqlBindValue("String", x));
    }

    /**
     * Time.toString gives hh:mm:ss. A null time becomes the text "null".
     */
    public void setTime(String parameterName, java.sql.Time x) throws java.sql.SQLException
    {
        cstmt.setTime(parameterName, x);
        if(x == null)
            super.addSqlBindValue(parameterName, new SqlBindValue("Time", "null"));
        else
            super.addSqlBindValue(parameterName, new SqlBindValue("Time", x.toString()));
    }

    /**
     * As with setDate, the Calendar affects only the driver and not the recorded text.
     */
    public void setTime(String parameterName, java.sql.Time x, java.util.Calendar cal) throws java.sql.SQLException
    {
        cstmt.setTime(parameterName, x, cal);
        if(x == null)
            super.addSqlBindValue(parameterName, new SqlBindValue("Time", "null"));
        else
            super.addSqlBindValue(parameterName, new SqlBindValue("Time", x.toString()));
    }

    /**
     * Timestamp.toString gives yyyy-mm-dd hh:mm:ss followed by the fraction with trailing zeros
     * dropped. A whole second still shows ".0".
     */
    public void setTimestamp(String parameterName, java.sql.Timestamp x) throws java.sql.SQLException
    {
        cstmt.setTimestamp(parameterName, x);
        if(x == null)
            super.addSqlBindValue(parameterName, new SqlBindValue("Timestamp", "null"));
        else
            super.addSqlBindValue(parameterName, new SqlBindValue("Timestamp", x.toString()));
    }

    public void setTimestamp(String parameterName, java.sql.Timestamp x, java.util.Calendar cal) throws java.sql.SQLException
    {
        cstmt.setTimestamp(parameterName, x, cal);
        if(x == null)
            super.addSqlBindValue(parameterName, new SqlBindValue("Timestamp", "null"));
        else
            super.addSqlBindValue(parameterName, new SqlBindValue("Timestamp", x.toString()));
    }

    /**
     * The URL itself is not recorded, only its tag.
     */
    public void setURL(String parameterName, java.net.URL x) throws java.sql.SQLException
    {
        cstmt.setURL(parameterName, x);
        super.addSqlBindValue(parameterName, new SqlBindValue("URL", ""));
    }

    /**
     * This reads the driver flag for the last getter. Every getter here goes straight to cstmt, so
     * the flag matches the last value read through this wrapper.
     */
    public boolean wasNull() throws java.sql.SQLException
    {
        return cstmt.wasNull();
    }

}
