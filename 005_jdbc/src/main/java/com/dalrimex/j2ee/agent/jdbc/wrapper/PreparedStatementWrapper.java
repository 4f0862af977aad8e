/*
 * Wraps a driver's PreparedStatement so that each execution is reported to TraceGW together with
 * the SQL text and the parameters bound so far. Each setter forwards to the driver first and then
 * records a type label and a text form of the value through the inherited addSqlBindValue.
 * clearParameters empties that record. The three parameterless execute methods build one info
 * string from the connection URL, user name, bind string and SQL, call traceBegin before the
 * driver runs, and call traceEnd in a finally block. Metadata calls, addBatch and toString pass
 * straight through without tracing.
 */
package com.dalrimex.j2ee.agent.jdbc.wrapper;

import com.dalrimex.j2ee.agent.Constants;
import com.dalrimex.j2ee.agent.config.Config;
import com.dalrimex.j2ee.agent.entity.SqlBindValue;
import com.dalrimex.j2ee.agent.gw.TraceGW;
import com.dalrimex.j2ee.agent.util.SqlUtil;

import java.sql.Ref;

public class PreparedStatementWrapper extends StatementWrapper implements java.sql.PreparedStatement {

    /**
     * Same driver statement the constructor hands to the superclass, kept under the
     * PreparedStatement type so the parameter setters and the parameterless execute calls can be
     * forwarded without casts.
     */
    private java.sql.PreparedStatement pstmt = null;

    /**
     * sqlText is the statement text given when the statement was prepared; it is stored here
     * because the parameterless execute methods have no SQL argument to trace. sqlType is set to
     * Constants.TYPE_JPSQL, which the execute methods pass to traceBegin and traceEnd.
     */
    public PreparedStatementWrapper(ConnectionWrapper wrapConn, java.sql.PreparedStatement s, String sqlText)
    {
        super(wrapConn, s);
        pstmt = s;
        this.sqlText = sqlText;
        sqlType = Constants.TYPE_JPSQL;
    }

    public java.sql.ResultSet executeQuery() throws java.sql.SQLException
    {
        // Starts at -1 so that traceEnd in the finally block gets -1 if anything throws before
        // traceBegin has returned a depth.
        int   quavilixCallDepth = -1;
        StringBuffer sbSqlInfo = new StringBuffer();
        String bindStr = null;
        java.sql.ResultSet rs = null;
        java.sql.SQLException sqle = null;
        try {
            // Info string layout: URL, then "!" + stmtHashCode + "-" + appInfoLen only when
            // appInfo is set, then "^^", the user name, the bind string if any, "||" and the SQL.
            // For example, URL jdbc:db:x, no appInfo, user app, no binds and SQL select 1 give
            // jdbc:db:x^^app||select 1.
            if (appInfo != null)
                sbSqlInfo.append(wrapConn.url + "!" + stmtHashCode + "-" + appInfoLen + "^^");
            else
                sbSqlInfo.append(wrapConn.url + "^^");

            sbSqlInfo.append(wrapConn.userName);
            // Built from the binds recorded by the setters since the last clearParameters. A null
            // result adds nothing, so the user name is then followed directly by "||".
            bindStr = SqlUtil.getSqlBindString(htSqlBinds);
            if(bindStr != null)  sbSqlInfo.append(bindStr); 
            sbSqlInfo.append("||");
            sbSqlInfo.append(sqlText);
            // Tracing starts before the driver call so that the traced span covers the query; the
            // depth it returns is what traceEnd is given.
            quavilixCallDepth = TraceGW.traceBegin(this, sqlType, null, null, sbSqlInfo.toString(), "()", 0);
            rs = pstmt.executeQuery();
            // A null result is returned as is; the finally block still reports it to traceEnd.
            if (rs == null) return rs;

            // The result set is wrapped only when the config flag is on and the connection's
            // isOracleDriver flag is false; otherwise the driver's own object goes back to the
            // caller. Either way, traceEnd receives the unwrapped rs.
            if (Config.traceJdbcResultsetWrappingEnable && wrapConn.isOracleDriver == false) 
                return new ResultSetWrapper(this, rs);
            return rs;
        } catch (java.sql.SQLException e) {
            sqle = e;
            throw e;
        } finally {
            // Runs on success, on a null result and on failure. If the driver threw, rs is still
            // null here.
            TraceGW.traceEnd(this, sqlType, null, null, null, quavilixCallDepth, rs, sqle);
        }
    }

    public int executeUpdate() throws java.sql.SQLException
    {
        int   quavilixCallDepth = -1;
        // Stays 0 if the driver throws, so traceEnd reports 0 rows alongside the exception.
        int   updateRows = 0;
        StringBuffer sbSqlInfo = new StringBuffer();
        String bindStr = null;
        java.sql.SQLException sqle = null;
        
        try {
            if (appInfo != null)
                sbSqlInfo.append(wrapConn.url + "!" + stmtHashCode + "-" + appInfoLen + "^^");
            else
                sbSqlInfo.append(wrapConn.url + "^^");
            sbSqlInfo.append(wrapConn.userName);
            bindStr = SqlUtil.getSqlBindString(htSqlBinds);
            if(bindStr != null)  sbSqlInfo.append(bindStr); 
            sbSqlInfo.append("||");
            sbSqlInfo.append(sqlText);
            quavilixCallDepth = TraceGW.traceBegin(this, sqlType, null, null, sbSqlInfo.toString(), "()", 0);
            updateRows = pstmt.executeUpdate();
            return updateRows;
        } catch (java.sql.SQLException e) {
            sqle = e;
            throw e;
        } finally {
            // Unlike executeQuery and execute, this call passes the name executeUpdate and the row
            // count as the traced result.
            TraceGW.traceEnd(this, sqlType, null, "executeUpdate", null, quavilixCallDepth, updateRows, sqle);
        }
    }

    public boolean execute() throws java.sql.SQLException
    {
        // Stays false until the driver returns, so a failed call is reported with false and the
        // exception.
        boolean result = false;
        int   quavilixCallDepth = -1;
        StringBuffer sbSqlInfo = new StringBuffer();
        String bindStr = null;
        java.sql.SQLException sqle = null;

        try {
            if (appInfo != null)
                sbSqlInfo.append(wrapConn.url + "!" + stmtHashCode + "-" + appInfoLen + "^^");
            else
                sbSqlInfo.append(wrapConn.url + "^^");
            sbSqlInfo.append(wrapConn.userName);
            bindStr = SqlUtil.getSqlBindString(htSqlBinds);
            if(bindStr != null)  sbSqlInfo.append(bindStr); 
            sbSqlInfo.append("||");
            sbSqlInfo.append(sqlText);
            quavilixCallDepth = TraceGW.traceBegin(this, sqlType, null, null, sbSqlInfo.toString(), "()", 0);
            // The driver's boolean (true when the first result is a result set) is both returned
            // and traced.
            result = pstmt.execute();
            return result;
        } catch (java.sql.SQLException e) {
            sqle = e;
            throw e;
        } finally {
            TraceGW.traceEnd(this, sqlType, null, null, null, quavilixCallDepth, result, sqle);
        }
    }

    /**
     * Each setter calls the driver first, so a value the driver rejects with an exception is never
     * recorded. The parameter named sqlType shadows the inherited field, which is not touched
     * here; the JDBC type is not recorded, only "null".
     */
    public void setNull(int idx, int sqlType) throws java.sql.SQLException
    {
        pstmt.setNull(idx, sqlType);
        // addSqlBindValue takes the parameter index boxed as an Integer.
        super.addSqlBindValue(new Integer(idx), new SqlBindValue("null", "null")); 
    }

    public void setBoolean(int idx, boolean x) throws java.sql.SQLException
    {
        pstmt.setBoolean(idx, x);
        super.addSqlBindValue(new Integer(idx), new SqlBindValue("boolean",  String.valueOf(x))); 
    }

    public void setByte(int idx, byte x) throws java.sql.SQLException
    {
        pstmt.setByte(idx, x);
        super.addSqlBindValue(new Integer(idx), new SqlBindValue("byte", String.valueOf(x)));
    }

    public void setShort(int idx, short x) throws java.sql.SQLException
    {
        pstmt.setShort(idx, x);
        super.addSqlBindValue(new Integer(idx), new SqlBindValue("short", String.valueOf(x)));
    }

    public void setInt(int idx, int x) throws java.sql.SQLException
    {
        pstmt.setInt(idx, x);
        super.addSqlBindValue(new Integer(idx), new SqlBindValue("int", String.valueOf(x)));
    }

    public void setLong(int idx, long x) throws java.sql.SQLException
    {
        pstmt.setLong(idx, x);
        super.addSqlBindValue(new Integer(idx), new SqlBindValue("long", String.valueOf(x)));
    }

    public void setFloat(int idx, float x) throws java.sql.SQLException
    {
        pstmt.setFloat(idx, x);
        super.addSqlBindValue(new Integer(idx), new SqlBindValue("float", String.valueOf(x)));
    }

    public void setDouble(int idx, double x) throws java.sql.SQLException
    {
        pstmt.setDouble(idx, x);
        super.addSqlBindValue(new Integer(idx), new SqlBindValue("double", String.valueOf(x)));
    }

    /**
     * String.valueOf turns a null BigDecimal into the text "null", so no null check is needed
     * here, unlike in the date and byte array setters.
     */
    public void setBigDecimal(int idx, java.math.BigDecimal x) throws java.sql.SQLException
    {
        pstmt.setBigDecimal(idx, x);
        super.addSqlBindValue(new Integer(idx), new SqlBindValue("BigDecimal", String.valueOf(x)));
    }

    /**
     * A null string is recorded as a null value rather than as the text "null"; how that appears
     * depends on SqlUtil.getSqlBindString.
     */
    public void setString(int idx, String x) throws java.sql.SQLException
    {
        pstmt.setString(idx, x);
        super.addSqlBindValue(new Integer(idx), new SqlBindValue("String", x));
    }

    /**
     * Bytes are recorded as text decoded with the platform default charset, so binary content
     * shows as whatever that decoding yields. A null array is recorded as "null" because new
     * String(x) would throw on it.
     */
    public void setBytes(int idx, byte[] x) throws java.sql.SQLException
    {
        pstmt.setBytes(idx, x);
        if(x == null)
            super.addSqlBindValue(new Integer(idx), new SqlBindValue("byte[]", "null"));
        else
            super.addSqlBindValue(new Integer(idx), new SqlBindValue("byte[]", new String(x)));
    }

    /**
     * The null check comes first because x.toString() would throw; a non-null date is recorded in
     * its yyyy-mm-dd toString form.
     */
    public void setDate(int idx, java.sql.Date x) throws java.sql.SQLException
    {
        pstmt.setDate(idx, x);
        if(x == null)
            super.addSqlBindValue(new Integer(idx), new SqlBindValue("Date", "null"));
        else
            super.addSqlBindValue(new Integer(idx), new SqlBindValue("Date", x.toString()));
    }

    public void setTime(int idx, java.sql.Time x) throws java.sql.SQLException
    {
        pstmt.setTime(idx, x);
        if(x == null)
            super.addSqlBindValue(new Integer(idx), new SqlBindValue("Time", "null"));
        else
            super.addSqlBindValue(new Integer(idx), new SqlBindValue("Time", x.toString()));
    }

    public void setTimestamp(int idx, java.sql.Timestamp x) throws java.sql.SQLException
    {
        pstmt.setTimestamp(idx, x);
        if(x == null)
            super.addSqlBindValue(new Integer(idx), new SqlBindValue("Timestamp", "null"));
        else
            super.addSqlBindValue(new Integer(idx), new SqlBindValue("Timestamp", x.toString()));
    }

    /**
     * Stream contents are not read for the trace; only the declared length is recorded, so a
     * length of 1024 shows as 1024.
     */
    public void setAsciiStream(int idx, java.io.InputStream x, int  length) throws java.sql.SQLException
    {
        pstmt.setAsciiStream(idx, x, length);
        super.addSqlBindValue(new Integer(idx), new SqlBindValue("InputStream", String.valueOf(length))); 
    }

    /**
     * Recorded under the same "InputStream" label as the ascii and binary streams, so the trace
     * does not tell these three apart.
     */
    public void setUnicodeStream(int idx, java.io.InputStream x, int length) throws java.sql.SQLException
    {
        pstmt.setUnicodeStream(idx, x, length);
        super.addSqlBindValue(new Integer(idx), new SqlBindValue("InputStream", String.valueOf(length))); 
    }

    public void setBinaryStream(int idx, java.io.InputStream x, int length) throws java.sql.SQLException
    {
        pstmt.setBinaryStream(idx, x, length);
        super.addSqlBindValue(new Integer(idx), new SqlBindValue("InputStream", String.valueOf(length))); 
    }

    /**
     * Clears the driver's parameters first and then the recorded binds, keeping the two in step
     * for the next execution. If the driver throws, the recorded binds stay.
     */
    public void clearParameters() throws java.sql.SQLException
    {
        pstmt.clearParameters();
        super.clearSqlBindValue();
    }

    /**
     * Objects of any kind are recorded by label only, with an empty value; neither the target type
     * nor the scale is kept.
     */
    public void setObject(int idx, Object x, int targetSqlType, int scale) throws java.sql.SQLException
    {
        pstmt.setObject(idx, x, targetSqlType, scale);
        super.addSqlBindValue(new Integer(idx), new SqlBindValue("Object", ""));
    }

    public void setObject(int idx, Object x, int targetSqlType) throws java.sql.SQLException
    {
        pstmt.setObject(idx, x, targetSqlType);
        super.addSqlBindValue(new Integer(idx), new SqlBindValue("Object", ""));
    }

    public void setObject(int idx, Object x) throws java.sql.SQLException
    {
        pstmt.setObject(idx, x);
        super.addSqlBindValue(new Integer(idx), new SqlBindValue("Object", ""));
    }

    /**
     * Passes through without tracing. The recorded binds are not cleared here, so values set for
     * earlier batch rows are still in the record when an execute method next builds its trace.
     */
    public void addBatch() throws java.sql.SQLException
    {
        pstmt.addBatch();
    }

    /**
     * Reader binds record only the length, in the same way as the stream setters.
     */
    public void setCharacterStream(int idx, java.io.Reader reader, int  length) throws java.sql.SQLException
    {
        pstmt.setCharacterStream(idx, reader, length);
        super.addSqlBindValue(new Integer(idx), new SqlBindValue("Reader", String.valueOf(length)));
    }

    /**
     * Ref, Blob, Clob, Array and URL values are recorded by type label with an empty value; the
     * wrapper does not read their contents.
     */
    public void setRef(int idx, Ref x) throws java.sql.SQLException
    {
        pstmt.setRef(idx, x);
        super.addSqlBindValue(new Integer(idx), new SqlBindValue("Ref", ""));
    }

    public void setBlob(int idx, java.sql.Blob x) throws java.sql.SQLException
    {
        pstmt.setBlob(idx, x);
        super.addSqlBindValue(new Integer(idx), new SqlBindValue("Blob", ""));
    }

    public void setClob(int idx, java.sql.Clob x) throws java.sql.SQLException
    {
        pstmt.setClob(idx, x);
        super.addSqlBindValue(new Integer(idx), new SqlBindValue("Clob", ""));
    }

    public void setArray(int idx, java.sql.Array x) throws java.sql.SQLException
    {
        pstmt.setArray(idx, x);
        super.addSqlBindValue(new Integer(idx), new SqlBindValue("Array", ""));
    }

    /**
     * Metadata calls go straight to the driver and are not traced.
     */
    public java.sql.ResultSetMetaData getMetaData() throws java.sql.SQLException
    {
        return pstmt.getMetaData();
    }

    /**
     * The Calendar only affects how the driver converts the value; the recorded text is the same
     * as for the two-argument setDate.
     */
    public void setDate(int idx, java.sql.Date x, java.util.Calendar cal) throws java.sql.SQLException
    {
        pstmt.setDate(idx, x, cal);
        if(x == null)
            super.addSqlBindValue(new Integer(idx), new SqlBindValue("Date", "null"));
        else
            super.addSqlBindValue(new Integer(idx), new SqlBindValue("Date", x.toString()));
    }

    public void setTime(int idx, java.sql.Time x, java.util.Calendar cal) throws java.sql.SQLException
    {
        pstmt.setTime(idx, x, cal);
        if(x == null)
            super.addSqlBindValue(new Integer(idx), new SqlBindValue("Time", "null"));
        else
            super.addSqlBindValue(new Integer(idx), new SqlBindValue("Time", x.toString()));
    }

    public void setTimestamp(int idx, java.sql.Timestamp x, java.util.Calendar cal) throws java.sql.SQLException
    {
        pstmt.setTimestamp(idx, x, cal);
        if(x == null)
            super.addSqlBindValue(new Integer(idx), new SqlBindValue("Timestamp", "null"));
        else
            super.addSqlBindValue(new Integer(idx), new SqlBindValue("Timestamp", x.toString()));
    }

    /**
     * Records the same "null" pair as the two-argument setNull; typeName is not kept.
     */
    public void setNull(int idx, int sqlType, String typeName) throws java.sql.SQLException
    {
        pstmt.setNull(idx, sqlType, typeName);
        super.addSqlBindValue(new Integer(idx), new SqlBindValue("null", "null")); 
    }

    public void setURL(int idx, java.net.URL x) throws java.sql.SQLException
    {
        pstmt.setURL(idx, x);
        super.addSqlBindValue(new Integer(idx), new SqlBindValue("URL", ""));
    }

    /**
     * Returns the text of the inherited stmt rather than a description of the wrapper.
     */
    public String toString()
    {
        return stmt.toString();
    }

    public java.sql.ParameterMetaData getParameterMetaData() throws java.sql.SQLException
    {
        return pstmt.getParameterMetaData();
    }

    /*
     * JDBC 4.0 setters. They record their binds like the setters above: streams and readers by
     * length when one is given (empty otherwise), object types by type name with an empty value.
     */
    public void setAsciiStream(int idx, java.io.InputStream x) throws java.sql.SQLException
    {
        pstmt.setAsciiStream(idx, x);
        super.addSqlBindValue(new Integer(idx), new SqlBindValue("InputStream", ""));
    }

    public void setAsciiStream(int idx, java.io.InputStream x, long length) throws java.sql.SQLException
    {
        pstmt.setAsciiStream(idx, x, length);
        super.addSqlBindValue(new Integer(idx), new SqlBindValue("InputStream", String.valueOf(length)));
    }

    public void setBinaryStream(int idx, java.io.InputStream x) throws java.sql.SQLException
    {
        pstmt.setBinaryStream(idx, x);
        super.addSqlBindValue(new Integer(idx), new SqlBindValue("InputStream", ""));
    }

    public void setBinaryStream(int idx, java.io.InputStream x, long length) throws java.sql.SQLException
    {
        pstmt.setBinaryStream(idx, x, length);
        super.addSqlBindValue(new Integer(idx), new SqlBindValue("InputStream", String.valueOf(length)));
    }

    /**
     * A Blob given as a stream is labelled "InputStream", not "Blob", so in the trace it reads
     * like the plain stream setters.
     */
    public void setBlob(int idx, java.io.InputStream x) throws java.sql.SQLException
    {
        pstmt.setBlob(idx, x);
        super.addSqlBindValue(new Integer(idx), new SqlBindValue("InputStream", ""));
    }

    public void setBlob(int idx, java.io.InputStream x, long length) throws java.sql.SQLException
    {
        pstmt.setBlob(idx, x, length);
        super.addSqlBindValue(new Integer(idx), new SqlBindValue("InputStream", String.valueOf(length)));
    }

    public void setCharacterStream(int idx, java.io.Reader x) throws java.sql.SQLException
    {
        pstmt.setCharacterStream(idx, x);
        super.addSqlBindValue(new Integer(idx), new SqlBindValue("Reader", ""));
    }

    public void setCharacterStream(int idx, java.io.Reader x, long length) throws java.sql.SQLException
    {
        pstmt.setCharacterStream(idx, x, length);
        super.addSqlBindValue(new Integer(idx), new SqlBindValue("Reader", String.valueOf(length)));
    }

    /**
     * In the same way, a Clob given as a reader is labelled "Reader" rather than "Clob".
     */
    public void setClob(int idx, java.io.Reader x) throws java.sql.SQLException
    {
        pstmt.setClob(idx, x);
        super.addSqlBindValue(new Integer(idx), new SqlBindValue("Reader", ""));
    }

    public void setClob(int idx, java.io.Reader x, long length) throws java.sql.SQLException
    {
        pstmt.setClob(idx, x, length);
        super.addSqlBindValue(new Integer(idx), new SqlBindValue("Reader", String.valueOf(length)));
    }

    public void setNCharacterStream(int idx, java.io.Reader x) throws java.sql.SQLException
    {
        pstmt.setNCharacterStream(idx, x);
        super.addSqlBindValue(new Integer(idx), new SqlBindValue("Reader", ""));
    }

    public void setNCharacterStream(int idx, java.io.Reader x, long length) throws java.sql.SQLException
    {
        pstmt.setNCharacterStream(idx, x, length);
        super.addSqlBindValue(new Integer(idx), new SqlBindValue("Reader", String.valueOf(length)));
    }

    public void setNClob(int idx, java.io.Reader x) throws java.sql.SQLException
    {
        pstmt.setNClob(idx, x);
        super.addSqlBindValue(new Integer(idx), new SqlBindValue("Reader", ""));
    }

    /**
     * An NClob object is labelled "NClob", while the reader forms of setNClob use "Reader".
     */
    public void setNClob(int idx, java.sql.NClob x) throws java.sql.SQLException
    {
        pstmt.setNClob(idx, x);
        super.addSqlBindValue(new Integer(idx), new SqlBindValue("NClob", ""));
    }

    public void setNClob(int idx, java.io.Reader x, long length) throws java.sql.SQLException
    {
        pstmt.setNClob(idx, x, length);
        super.addSqlBindValue(new Integer(idx), new SqlBindValue("Reader", String.valueOf(length)));
    }

    /**
     * Recorded with the same "String" label as setString, so national-character binds are not told
     * apart in the trace.
     */
    public void setNString(int idx, String x) throws java.sql.SQLException
    {
        pstmt.setNString(idx, x);
        super.addSqlBindValue(new Integer(idx), new SqlBindValue("String", x));
    }

    /**
     * RowId values are recorded by label only, with an empty value.
     */
    public void setRowId(int idx, java.sql.RowId x) throws java.sql.SQLException
    {
        pstmt.setRowId(idx, x);
        super.addSqlBindValue(new Integer(idx), new SqlBindValue("RowId", ""));
    }

    /**
     * SQLXML values are likewise recorded by label only; their XML content is not read for the
     * trace.
     */
    public void setSQLXML(int idx, java.sql.SQLXML x) throws java.sql.SQLException
    {
        pstmt.setSQLXML(idx, x);
        super.addSqlBindValue(new Integer(idx), new SqlBindValue("SQLXML", ""));
    }

}
