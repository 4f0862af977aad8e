/*
 * Stands between application code and a driver ResultSet so that cursor movement can appear in the
 * trace. Every call lands on the single driver object held in rs. The traced cursor methods wrap
 * that call in a TraceGW.traceBegin and traceEnd pair, and the rest, apart from getStatement, pass
 * straight through. Each traced method follows the same order: build the method name from the
 * driver class, begin the node, call the driver, and end the node in a finally block, so a node
 * that was begun is ended whether the driver returns or throws. getStatement hands back the
 * wrapper that created this object, so callers stay inside the wrapped layer.
 */
package com.dalrimex.j2ee.agent.jdbc.wrapper;

import com.dalrimex.j2ee.agent.Constants;
import com.dalrimex.j2ee.agent.gw.TraceGW;

/**
 * Forwards every call to the driver result set. Cursor moves are reported to TraceGW with the
 * codes the BCEL engine gives the driver's own result set methods: next as 16, close as 19, and
 * first, last, absolute, relative and previous as 15.
 */
public class ResultSetWrapper implements java.sql.ResultSet {

    /**
     * The driver result set. Every method dereferences it and the constructor does not check it,
     * so it must be non-null; a null fails on the first call with a NullPointerException.
     */
    private java.sql.ResultSet rs = null;
    /**
     * Returned by getStatement. It takes no part in the tracing done in this class.
     */
    private StatementWrapper wrapStmt = null;

    /**
     * Stores both references as given. No node is made until a cursor method is called.
     */
    public ResultSetWrapper(StatementWrapper wrapStmt, java.sql.ResultSet rs)
    {
        this.wrapStmt = wrapStmt;
        this.rs = rs;
    }

    /**
     * Each call is a type 16 node, so every row fetched, and the last call that returns false,
     * adds one to the select row count.
     */
    public boolean next() throws java.sql.SQLException
    {
        // Starts at -1 and keeps that value if traceBegin throws, so the traceEnd call in the
        // finally block then receives -1 instead of a depth.
        int   callDepth = -1;
        // Stays false when rs.next throws, so the ending node reports false for a failed fetch.
        boolean result = false;
        // Holds only an SQLException. A RuntimeException or Error leaves it null, so traceEnd
        // receives null for those while the exception still propagates.
        java.sql.SQLException sqle = null;
        // Built before the try on every call, from the runtime class of the driver object. A
        // driver class x.y.RsImpl gives "x.y.RsImpl.next", which is the name the node is reported
        // under.
        String methodName = new StringBuffer(String.valueOf(rs.getClass().getName())).append(".next").toString();
        try {
            // next takes no argument, so the parameter slot is the empty string. The trailing 0 is
            // passed the same way by every traced method in this class.
            callDepth = TraceGW.traceBegin(this, Constants.TYPE_JRFETCH, "", "public boolean", methodName, "()", 0);
            // The return sits inside the try, so the finally block runs after result is set and
            // traceEnd sees the real outcome of the fetch.
            result = rs.next();
            return result;
        } catch (java.sql.SQLException e) {
            // The same exception object is rethrown, so the caller sees the driver error unchanged
            // while traceEnd also receives it.
            sqle = e;
            throw e;
        } finally {
            // The return type and signature strings passed here match those given to traceBegin,
            // so the start and end of a node describe the same method.
            TraceGW.traceEnd(this, Constants.TYPE_JRFETCH, "public boolean", methodName, "()", callDepth, result, sqle);
        }
    }

    /**
     * close has no result, so traceEnd receives the empty string in the result position. The node
     * is still ended when the driver close throws.
     */
    public void close() throws java.sql.SQLException
    {
        int   callDepth = -1;
        java.sql.SQLException sqle = null;
        String methodName = new StringBuffer(String.valueOf(rs.getClass().getName())).append(".close").toString();
        try {
            callDepth = TraceGW.traceBegin(this, Constants.TYPE_JRCLOSE, "", "public void", methodName, "()", 0);
            // Only the driver result set is closed. wrapStmt is not touched, and getStatement
            // still returns it afterwards.
            rs.close();
        } catch (java.sql.SQLException e) {
            sqle = e;
            throw e;
        } finally {
            TraceGW.traceEnd(this, Constants.TYPE_JRCLOSE, "public void", methodName, "()", callDepth, "", sqle);
        }
    }

    /**
     * first, last and previous pass the driver's boolean to traceEnd. That value is true when the
     * cursor lands on a row and false when there is none.
     */
    public boolean first() throws java.sql.SQLException
    {
        int   callDepth = -1;
        boolean result = false;
        java.sql.SQLException sqle = null;
        String methodName = new StringBuffer(String.valueOf(rs.getClass().getName())).append(".first").toString();
        try {
            callDepth = TraceGW.traceBegin(this, Constants.TYPE_JRMOVE, "", "public boolean", methodName, "()", 0);
            result = rs.first();
            return result;
        } catch (java.sql.SQLException e) {
            sqle = e;
            throw e;
        } finally {
            TraceGW.traceEnd(this, Constants.TYPE_JRMOVE, "public boolean", methodName, "()", callDepth, result, sqle);
        }
    }

    /**
     * The same pattern as first. For an empty result the driver returns false, and traceEnd gets
     * false.
     */
    public boolean last() throws java.sql.SQLException
    {
        int   callDepth = -1;
        boolean result = false;
        java.sql.SQLException sqle = null;
        String methodName = new StringBuffer(String.valueOf(rs.getClass().getName())).append(".last").toString();
        try {
            callDepth = TraceGW.traceBegin(this, Constants.TYPE_JRMOVE, "", "public boolean", methodName, "()", 0);
            result = rs.last();
            return result;
        } catch (java.sql.SQLException e) {
            sqle = e;
            throw e;
        } finally {
            TraceGW.traceEnd(this, Constants.TYPE_JRMOVE, "public boolean", methodName, "()", callDepth, result, sqle);
        }
    }

    /**
     * previous walks backwards, so it needs a scrollable result. A driver refusal arrives as the
     * SQLException captured below and is rethrown.
     */
    public boolean previous() throws java.sql.SQLException
    {
        int   callDepth = -1;
        boolean result = false;
        java.sql.SQLException sqle = null;
        String methodName = new StringBuffer(String.valueOf(rs.getClass().getName())).append(".previous").toString();
        try {
            callDepth = TraceGW.traceBegin(this, Constants.TYPE_JRMOVE, "", "public boolean", methodName, "()", 0);
            result = rs.previous();
            return result;
        } catch (java.sql.SQLException e) {
            sqle = e;
            throw e;
        } finally {
            TraceGW.traceEnd(this, Constants.TYPE_JRMOVE, "public boolean", methodName, "()", callDepth, result, sqle);
        }
    }

    /**
     * The row number is the node's parameter, as the BCEL engine passes the first argument.
     */
    public boolean absolute(int row) throws java.sql.SQLException
    {
        int   callDepth = -1;
        boolean result = false;
        java.sql.SQLException sqle = null;
        String methodName = new StringBuffer(String.valueOf(rs.getClass().getName())).append(".absolute").toString();
        try {
            // The int row goes in the parameter slot and the signature is "(int)". For example,
            // absolute(-1), which JDBC defines as the last row, passes -1 as the node parameter.
            callDepth = TraceGW.traceBegin(this, Constants.TYPE_JRMOVE, row, "public boolean", methodName, "(int)", 0);
            result = rs.absolute(row);
            return result;
        } catch (java.sql.SQLException e) {
            sqle = e;
            throw e;
        } finally {
            TraceGW.traceEnd(this, Constants.TYPE_JRMOVE, "public boolean", methodName, "(int)", callDepth, result, sqle);
        }
    }

    /**
     * relative(0) is valid JDBC and leaves the cursor where it is, yet it still produces a node.
     */
    public boolean relative(int rows) throws java.sql.SQLException
    {
        int   callDepth = -1;
        boolean result = false;
        java.sql.SQLException sqle = null;
        String methodName = new StringBuffer(String.valueOf(rs.getClass().getName())).append(".relative").toString();
        try {
            // The rows count goes in the parameter slot, so a negative value such as -3 shows as a
            // backward move of three rows.
            callDepth = TraceGW.traceBegin(this, Constants.TYPE_JRMOVE, rows, "public boolean", methodName, "(int)", 0);
            result = rs.relative(rows);
            return result;
        } catch (java.sql.SQLException e) {
            sqle = e;
            throw e;
        } finally {
            TraceGW.traceEnd(this, Constants.TYPE_JRMOVE, "public boolean", methodName, "(int)", callDepth, result, sqle);
        }
    }

    /**
     * Returns the statement wrapper this result set came from, not the driver's statement.
     */
    public java.sql.Statement getStatement() throws java.sql.SQLException
    {
        // Callers that go from a result set back to its statement stay on the wrapper and never
        // reach the driver object through this method.
        return wrapStmt;
    }

    /**
     * unwrap is answered by the driver, so unwrap(ResultSet.class) yields whatever the driver
     * returns rather than this wrapper. Calls made on that returned object pass by the tracing
     * above.
     */
    public <T> T unwrap(Class<T> iface) throws java.sql.SQLException
    {
        return rs.unwrap(iface);
    }

    /**
     * Answered only from the driver side. The interfaces this wrapper itself implements are not
     * checked first.
     */
    public boolean isWrapperFor(Class<?> iface) throws java.sql.SQLException
    {
        return rs.isWrapperFor(iface);
    }

    // The remaining methods forward to the driver result set without tracing.

    public void afterLast() throws java.sql.SQLException
    {
        // afterLast and beforeFirst move the cursor without making a node, so a scroll done with
        // them does not show in the trace.
        rs.afterLast();
    }

    public void beforeFirst() throws java.sql.SQLException
    {
        rs.beforeFirst();
    }

    public void cancelRowUpdates() throws java.sql.SQLException
    {
        rs.cancelRowUpdates();
    }

    public void clearWarnings() throws java.sql.SQLException
    {
        rs.clearWarnings();
    }

    /**
     * Row changes made through deleteRow, insertRow and updateRow reach the database through the
     * driver with no node from this class.
     */
    public void deleteRow() throws java.sql.SQLException
    {
        rs.deleteRow();
    }

    /**
     * Column lookup is passed through. The driver defines how labels are matched and what is
     * thrown for an unknown label.
     */
    public int findColumn(String columnLabel) throws java.sql.SQLException
    {
        return rs.findColumn(columnLabel);
    }

    /**
     * Column getters pass straight to the driver with no tracing. Reading values therefore adds no
     * nodes; only the cursor methods above produce them.
     */
    public java.sql.Array getArray(int columnIndex) throws java.sql.SQLException
    {
        return rs.getArray(columnIndex);
    }

    public java.sql.Array getArray(String columnLabel) throws java.sql.SQLException
    {
        return rs.getArray(columnLabel);
    }

    public java.io.InputStream getAsciiStream(int columnIndex) throws java.sql.SQLException
    {
        return rs.getAsciiStream(columnIndex);
    }

    public java.io.InputStream getAsciiStream(String columnLabel) throws java.sql.SQLException
    {
        return rs.getAsciiStream(columnLabel);
    }

    public java.math.BigDecimal getBigDecimal(int columnIndex) throws java.sql.SQLException
    {
        return rs.getBigDecimal(columnIndex);
    }

    public java.math.BigDecimal getBigDecimal(String columnLabel) throws java.sql.SQLException
    {
        return rs.getBigDecimal(columnLabel);
    }

    /**
     * The scale forms of getBigDecimal are the deprecated JDBC variants. The scale is forwarded
     * without any rounding here.
     */
    public java.math.BigDecimal getBigDecimal(int columnIndex, int x) throws java.sql.SQLException
    {
        return rs.getBigDecimal(columnIndex, x);
    }

    public java.math.BigDecimal getBigDecimal(String columnLabel, int x) throws java.sql.SQLException
    {
        return rs.getBigDecimal(columnLabel, x);
    }

    public java.io.InputStream getBinaryStream(int columnIndex) throws java.sql.SQLException
    {
        return rs.getBinaryStream(columnIndex);
    }

    public java.io.InputStream getBinaryStream(String columnLabel) throws java.sql.SQLException
    {
        return rs.getBinaryStream(columnLabel);
    }

    public java.sql.Blob getBlob(int columnIndex) throws java.sql.SQLException
    {
        return rs.getBlob(columnIndex);
    }

    public java.sql.Blob getBlob(String columnLabel) throws java.sql.SQLException
    {
        return rs.getBlob(columnLabel);
    }

    public boolean getBoolean(int columnIndex) throws java.sql.SQLException
    {
        return rs.getBoolean(columnIndex);
    }

    public boolean getBoolean(String columnLabel) throws java.sql.SQLException
    {
        return rs.getBoolean(columnLabel);
    }

    public byte getByte(int columnIndex) throws java.sql.SQLException
    {
        return rs.getByte(columnIndex);
    }

    public byte getByte(String columnLabel) throws java.sql.SQLException
    {
        return rs.getByte(columnLabel);
    }

    public byte[] getBytes(int columnIndex) throws java.sql.SQLException
    {
        return rs.getBytes(columnIndex);
    }

    public byte[] getBytes(String columnLabel) throws java.sql.SQLException
    {
        return rs.getBytes(columnLabel);
    }

    /**
     * Streams and readers come back from the driver unwrapped, so reading them is not traced and
     * their lifetime follows the driver result set.
     */
    public java.io.Reader getCharacterStream(int columnIndex) throws java.sql.SQLException
    {
        return rs.getCharacterStream(columnIndex);
    }

    public java.io.Reader getCharacterStream(String columnLabel) throws java.sql.SQLException
    {
        return rs.getCharacterStream(columnLabel);
    }

    public java.sql.Clob getClob(int columnIndex) throws java.sql.SQLException
    {
        return rs.getClob(columnIndex);
    }

    public java.sql.Clob getClob(String columnLabel) throws java.sql.SQLException
    {
        return rs.getClob(columnLabel);
    }

    /**
     * Concurrency, cursor name, holdability and type are read from the driver on each call; none
     * of them is cached here.
     */
    public int getConcurrency() throws java.sql.SQLException
    {
        return rs.getConcurrency();
    }

    public String getCursorName() throws java.sql.SQLException
    {
        return rs.getCursorName();
    }

    public java.sql.Date getDate(int columnIndex) throws java.sql.SQLException
    {
        return rs.getDate(columnIndex);
    }

    public java.sql.Date getDate(String columnLabel) throws java.sql.SQLException
    {
        return rs.getDate(columnLabel);
    }

    public java.sql.Date getDate(int columnIndex, java.util.Calendar cal) throws java.sql.SQLException
    {
        return rs.getDate(columnIndex, cal);
    }

    public java.sql.Date getDate(String columnLabel, java.util.Calendar cal) throws java.sql.SQLException
    {
        return rs.getDate(columnLabel, cal);
    }

    public double getDouble(int columnIndex) throws java.sql.SQLException
    {
        return rs.getDouble(columnIndex);
    }

    public double getDouble(String columnLabel) throws java.sql.SQLException
    {
        return rs.getDouble(columnLabel);
    }

    /**
     * The fetch direction and size read back are the driver's current values, including anything
     * set through setFetchDirection or setFetchSize below.
     */
    public int getFetchDirection() throws java.sql.SQLException
    {
        return rs.getFetchDirection();
    }

    public int getFetchSize() throws java.sql.SQLException
    {
        return rs.getFetchSize();
    }

    public float getFloat(int columnIndex) throws java.sql.SQLException
    {
        return rs.getFloat(columnIndex);
    }

    public float getFloat(String columnLabel) throws java.sql.SQLException
    {
        return rs.getFloat(columnLabel);
    }

    public int getHoldability() throws java.sql.SQLException
    {
        return rs.getHoldability();
    }

    public int getInt(int columnIndex) throws java.sql.SQLException
    {
        return rs.getInt(columnIndex);
    }

    public int getInt(String columnLabel) throws java.sql.SQLException
    {
        return rs.getInt(columnLabel);
    }

    public long getLong(int columnIndex) throws java.sql.SQLException
    {
        return rs.getLong(columnIndex);
    }

    public long getLong(String columnLabel) throws java.sql.SQLException
    {
        return rs.getLong(columnLabel);
    }

    /**
     * The metadata returned is the driver's own object and is not wrapped.
     */
    public java.sql.ResultSetMetaData getMetaData() throws java.sql.SQLException
    {
        return rs.getMetaData();
    }

    public java.io.Reader getNCharacterStream(int columnIndex) throws java.sql.SQLException
    {
        return rs.getNCharacterStream(columnIndex);
    }

    public java.io.Reader getNCharacterStream(String columnLabel) throws java.sql.SQLException
    {
        return rs.getNCharacterStream(columnLabel);
    }

    public java.sql.NClob getNClob(int columnIndex) throws java.sql.SQLException
    {
        return rs.getNClob(columnIndex);
    }

    public java.sql.NClob getNClob(String columnLabel) throws java.sql.SQLException
    {
        return rs.getNClob(columnLabel);
    }

    public String getNString(int columnIndex) throws java.sql.SQLException
    {
        return rs.getNString(columnIndex);
    }

    public String getNString(String columnLabel) throws java.sql.SQLException
    {
        return rs.getNString(columnLabel);
    }

    /**
     * getObject in every form is forwarded as is. Conversion, type maps and their failures belong
     * to the driver.
     */
    public Object getObject(int columnIndex) throws java.sql.SQLException
    {
        return rs.getObject(columnIndex);
    }

    public Object getObject(String columnLabel) throws java.sql.SQLException
    {
        return rs.getObject(columnLabel);
    }

    public <T> T getObject(int columnIndex, Class<T> type) throws java.sql.SQLException
    {
        return rs.getObject(columnIndex, type);
    }

    public <T> T getObject(String columnLabel, Class<T> type) throws java.sql.SQLException
    {
        return rs.getObject(columnLabel, type);
    }

    public Object getObject(int columnIndex, java.util.Map<String, Class<?>> map) throws java.sql.SQLException
    {
        return rs.getObject(columnIndex, map);
    }

    public Object getObject(String columnLabel, java.util.Map<String, Class<?>> map) throws java.sql.SQLException
    {
        return rs.getObject(columnLabel, map);
    }

    public java.sql.Ref getRef(int columnIndex) throws java.sql.SQLException
    {
        return rs.getRef(columnIndex);
    }

    public java.sql.Ref getRef(String columnLabel) throws java.sql.SQLException
    {
        return rs.getRef(columnLabel);
    }

    /**
     * Reports the driver's row number, which counts moves made through both traced and untraced
     * methods.
     */
    public int getRow() throws java.sql.SQLException
    {
        return rs.getRow();
    }

    public java.sql.RowId getRowId(int columnIndex) throws java.sql.SQLException
    {
        return rs.getRowId(columnIndex);
    }

    public java.sql.RowId getRowId(String columnLabel) throws java.sql.SQLException
    {
        return rs.getRowId(columnLabel);
    }

    public java.sql.SQLXML getSQLXML(int columnIndex) throws java.sql.SQLException
    {
        return rs.getSQLXML(columnIndex);
    }

    public java.sql.SQLXML getSQLXML(String columnLabel) throws java.sql.SQLException
    {
        return rs.getSQLXML(columnLabel);
    }

    public short getShort(int columnIndex) throws java.sql.SQLException
    {
        return rs.getShort(columnIndex);
    }

    public short getShort(String columnLabel) throws java.sql.SQLException
    {
        return rs.getShort(columnLabel);
    }

    public String getString(int columnIndex) throws java.sql.SQLException
    {
        return rs.getString(columnIndex);
    }

    public String getString(String columnLabel) throws java.sql.SQLException
    {
        return rs.getString(columnLabel);
    }

    public java.sql.Time getTime(int columnIndex) throws java.sql.SQLException
    {
        return rs.getTime(columnIndex);
    }

    public java.sql.Time getTime(String columnLabel) throws java.sql.SQLException
    {
        return rs.getTime(columnLabel);
    }

    public java.sql.Time getTime(int columnIndex, java.util.Calendar cal) throws java.sql.SQLException
    {
        return rs.getTime(columnIndex, cal);
    }

    public java.sql.Time getTime(String columnLabel, java.util.Calendar cal) throws java.sql.SQLException
    {
        return rs.getTime(columnLabel, cal);
    }

    public java.sql.Timestamp getTimestamp(int columnIndex) throws java.sql.SQLException
    {
        return rs.getTimestamp(columnIndex);
    }

    public java.sql.Timestamp getTimestamp(String columnLabel) throws java.sql.SQLException
    {
        return rs.getTimestamp(columnLabel);
    }

    public java.sql.Timestamp getTimestamp(int columnIndex, java.util.Calendar cal) throws java.sql.SQLException
    {
        return rs.getTimestamp(columnIndex, cal);
    }

    public java.sql.Timestamp getTimestamp(String columnLabel, java.util.Calendar cal) throws java.sql.SQLException
    {
        return rs.getTimestamp(columnLabel, cal);
    }

    public int getType() throws java.sql.SQLException
    {
        return rs.getType();
    }

    public java.net.URL getURL(int columnIndex) throws java.sql.SQLException
    {
        return rs.getURL(columnIndex);
    }

    public java.net.URL getURL(String columnLabel) throws java.sql.SQLException
    {
        return rs.getURL(columnLabel);
    }

    /**
     * getUnicodeStream is the deprecated JDBC accessor. It is forwarded like the rest, and whether
     * it is supported is up to the driver.
     */
    public java.io.InputStream getUnicodeStream(int columnIndex) throws java.sql.SQLException
    {
        return rs.getUnicodeStream(columnIndex);
    }

    public java.io.InputStream getUnicodeStream(String columnLabel) throws java.sql.SQLException
    {
        return rs.getUnicodeStream(columnLabel);
    }

    /**
     * Warnings come from the driver and are not merged with anything recorded by the tracing.
     */
    public java.sql.SQLWarning getWarnings() throws java.sql.SQLException
    {
        return rs.getWarnings();
    }

    public void insertRow() throws java.sql.SQLException
    {
        rs.insertRow();
    }

    public boolean isAfterLast() throws java.sql.SQLException
    {
        return rs.isAfterLast();
    }

    public boolean isBeforeFirst() throws java.sql.SQLException
    {
        return rs.isBeforeFirst();
    }

    /**
     * Asks the driver, so it reflects the driver's state even after a traced close that threw.
     */
    public boolean isClosed() throws java.sql.SQLException
    {
        return rs.isClosed();
    }

    public boolean isFirst() throws java.sql.SQLException
    {
        return rs.isFirst();
    }

    public boolean isLast() throws java.sql.SQLException
    {
        return rs.isLast();
    }

    /**
     * moveToInsertRow and moveToCurrentRow shift the cursor without a node, unlike the traced
     * moves.
     */
    public void moveToCurrentRow() throws java.sql.SQLException
    {
        rs.moveToCurrentRow();
    }

    public void moveToInsertRow() throws java.sql.SQLException
    {
        rs.moveToInsertRow();
    }

    public void refreshRow() throws java.sql.SQLException
    {
        rs.refreshRow();
    }

    public boolean rowDeleted() throws java.sql.SQLException
    {
        return rs.rowDeleted();
    }

    public boolean rowInserted() throws java.sql.SQLException
    {
        return rs.rowInserted();
    }

    public boolean rowUpdated() throws java.sql.SQLException
    {
        return rs.rowUpdated();
    }

    /**
     * The int is forwarded unchanged as the fetch direction, and no check of its value is made
     * here.
     */
    public void setFetchDirection(int columnIndex) throws java.sql.SQLException
    {
        rs.setFetchDirection(columnIndex);
    }

    /**
     * The int is forwarded unchanged as the fetch size. Any range check happens in the driver.
     */
    public void setFetchSize(int columnIndex) throws java.sql.SQLException
    {
        rs.setFetchSize(columnIndex);
    }

    /**
     * Updaters change only the driver row buffer until updateRow or insertRow is called. None of
     * them is traced or recorded as a bind.
     */
    public void updateArray(int columnIndex, java.sql.Array x) throws java.sql.SQLException
    {
        rs.updateArray(columnIndex, x);
    }

    public void updateArray(String columnLabel, java.sql.Array x) throws java.sql.SQLException
    {
        rs.updateArray(columnLabel, x);
    }

    public void updateAsciiStream(int columnIndex, java.io.InputStream x) throws java.sql.SQLException
    {
        rs.updateAsciiStream(columnIndex, x);
    }

    public void updateAsciiStream(String columnLabel, java.io.InputStream x) throws java.sql.SQLException
    {
        rs.updateAsciiStream(columnLabel, x);
    }

    /**
     * The int and long length overloads both go to the matching driver method, so the length type
     * the caller chose is kept.
     */
    public void updateAsciiStream(int columnIndex, java.io.InputStream x, int length) throws java.sql.SQLException
    {
        rs.updateAsciiStream(columnIndex, x, length);
    }

    public void updateAsciiStream(int columnIndex, java.io.InputStream x, long length) throws java.sql.SQLException
    {
        rs.updateAsciiStream(columnIndex, x, length);
    }

    public void updateAsciiStream(String columnLabel, java.io.InputStream x, int length) throws java.sql.SQLException
    {
        rs.updateAsciiStream(columnLabel, x, length);
    }

    public void updateAsciiStream(String columnLabel, java.io.InputStream x, long length) throws java.sql.SQLException
    {
        rs.updateAsciiStream(columnLabel, x, length);
    }

    public void updateBigDecimal(int columnIndex, java.math.BigDecimal x) throws java.sql.SQLException
    {
        rs.updateBigDecimal(columnIndex, x);
    }

    public void updateBigDecimal(String columnLabel, java.math.BigDecimal x) throws java.sql.SQLException
    {
        rs.updateBigDecimal(columnLabel, x);
    }

    public void updateBinaryStream(int columnIndex, java.io.InputStream x) throws java.sql.SQLException
    {
        rs.updateBinaryStream(columnIndex, x);
    }

    public void updateBinaryStream(String columnLabel, java.io.InputStream x) throws java.sql.SQLException
    {
        rs.updateBinaryStream(columnLabel, x);
    }

    public void updateBinaryStream(int columnIndex, java.io.InputStream x, int length) throws java.sql.SQLException
    {
        rs.updateBinaryStream(columnIndex, x, length);
    }

    public void updateBinaryStream(int columnIndex, java.io.InputStream x, long length) throws java.sql.SQLException
    {
        rs.updateBinaryStream(columnIndex, x, length);
    }

    public void updateBinaryStream(String columnLabel, java.io.InputStream x, int length) throws java.sql.SQLException
    {
        rs.updateBinaryStream(columnLabel, x, length);
    }

    public void updateBinaryStream(String columnLabel, java.io.InputStream x, long length) throws java.sql.SQLException
    {
        rs.updateBinaryStream(columnLabel, x, length);
    }

    public void updateBlob(int columnIndex, java.io.InputStream x) throws java.sql.SQLException
    {
        rs.updateBlob(columnIndex, x);
    }

    public void updateBlob(int columnIndex, java.sql.Blob x) throws java.sql.SQLException
    {
        rs.updateBlob(columnIndex, x);
    }

    public void updateBlob(String columnLabel, java.io.InputStream x) throws java.sql.SQLException
    {
        rs.updateBlob(columnLabel, x);
    }

    public void updateBlob(String columnLabel, java.sql.Blob x) throws java.sql.SQLException
    {
        rs.updateBlob(columnLabel, x);
    }

    public void updateBlob(int columnIndex, java.io.InputStream x, long length) throws java.sql.SQLException
    {
        rs.updateBlob(columnIndex, x, length);
    }

    public void updateBlob(String columnLabel, java.io.InputStream x, long length) throws java.sql.SQLException
    {
        rs.updateBlob(columnLabel, x, length);
    }

    public void updateBoolean(int columnIndex, boolean x) throws java.sql.SQLException
    {
        rs.updateBoolean(columnIndex, x);
    }

    public void updateBoolean(String columnLabel, boolean x) throws java.sql.SQLException
    {
        rs.updateBoolean(columnLabel, x);
    }

    public void updateByte(int columnIndex, byte x) throws java.sql.SQLException
    {
        rs.updateByte(columnIndex, x);
    }

    public void updateByte(String columnLabel, byte x) throws java.sql.SQLException
    {
        rs.updateByte(columnLabel, x);
    }

    public void updateBytes(int columnIndex, byte[] x) throws java.sql.SQLException
    {
        rs.updateBytes(columnIndex, x);
    }

    public void updateBytes(String columnLabel, byte[] x) throws java.sql.SQLException
    {
        rs.updateBytes(columnLabel, x);
    }

    public void updateCharacterStream(int columnIndex, java.io.Reader x) throws java.sql.SQLException
    {
        rs.updateCharacterStream(columnIndex, x);
    }

    public void updateCharacterStream(String columnLabel, java.io.Reader x) throws java.sql.SQLException
    {
        rs.updateCharacterStream(columnLabel, x);
    }

    public void updateCharacterStream(int columnIndex, java.io.Reader x, int length) throws java.sql.SQLException
    {
        rs.updateCharacterStream(columnIndex, x, length);
    }

    public void updateCharacterStream(int columnIndex, java.io.Reader x, long length) throws java.sql.SQLException
    {
        rs.updateCharacterStream(columnIndex, x, length);
    }

    public void updateCharacterStream(String columnLabel, java.io.Reader x, int length) throws java.sql.SQLException
    {
        rs.updateCharacterStream(columnLabel, x, length);
    }

    public void updateCharacterStream(String columnLabel, java.io.Reader x, long length) throws java.sql.SQLException
    {
        rs.updateCharacterStream(columnLabel, x, length);
    }

    public void updateClob(int columnIndex, java.io.Reader x) throws java.sql.SQLException
    {
        rs.updateClob(columnIndex, x);
    }

    public void updateClob(int columnIndex, java.sql.Clob x) throws java.sql.SQLException
    {
        rs.updateClob(columnIndex, x);
    }

    public void updateClob(String columnLabel, java.io.Reader x) throws java.sql.SQLException
    {
        rs.updateClob(columnLabel, x);
    }

    public void updateClob(String columnLabel, java.sql.Clob x) throws java.sql.SQLException
    {
        rs.updateClob(columnLabel, x);
    }

    public void updateClob(int columnIndex, java.io.Reader x, long length) throws java.sql.SQLException
    {
        rs.updateClob(columnIndex, x, length);
    }

    public void updateClob(String columnLabel, java.io.Reader x, long length) throws java.sql.SQLException
    {
        rs.updateClob(columnLabel, x, length);
    }

    public void updateDate(int columnIndex, java.sql.Date x) throws java.sql.SQLException
    {
        rs.updateDate(columnIndex, x);
    }

    public void updateDate(String columnLabel, java.sql.Date x) throws java.sql.SQLException
    {
        rs.updateDate(columnLabel, x);
    }

    public void updateDouble(int columnIndex, double x) throws java.sql.SQLException
    {
        rs.updateDouble(columnIndex, x);
    }

    public void updateDouble(String columnLabel, double x) throws java.sql.SQLException
    {
        rs.updateDouble(columnLabel, x);
    }

    public void updateFloat(int columnIndex, float x) throws java.sql.SQLException
    {
        rs.updateFloat(columnIndex, x);
    }

    public void updateFloat(String columnLabel, float x) throws java.sql.SQLException
    {
        rs.updateFloat(columnLabel, x);
    }

    public void updateInt(int columnIndex, int x) throws java.sql.SQLException
    {
        rs.updateInt(columnIndex, x);
    }

    public void updateInt(String columnLabel, int x) throws java.sql.SQLException
    {
        rs.updateInt(columnLabel, x);
    }

    public void updateLong(int columnIndex, long x) throws java.sql.SQLException
    {
        rs.updateLong(columnIndex, x);
    }

    public void updateLong(String columnLabel, long x) throws java.sql.SQLException
    {
        rs.updateLong(columnLabel, x);
    }

    public void updateNCharacterStream(int columnIndex, java.io.Reader x) throws java.sql.SQLException
    {
        rs.updateNCharacterStream(columnIndex, x);
    }

    public void updateNCharacterStream(String columnLabel, java.io.Reader x) throws java.sql.SQLException
    {
        rs.updateNCharacterStream(columnLabel, x);
    }

    public void updateNCharacterStream(int columnIndex, java.io.Reader x, long length) throws java.sql.SQLException
    {
        rs.updateNCharacterStream(columnIndex, x, length);
    }

    public void updateNCharacterStream(String columnLabel, java.io.Reader x, long length) throws java.sql.SQLException
    {
        rs.updateNCharacterStream(columnLabel, x, length);
    }

    public void updateNClob(int columnIndex, java.io.Reader x) throws java.sql.SQLException
    {
        rs.updateNClob(columnIndex, x);
    }

    public void updateNClob(int columnIndex, java.sql.NClob x) throws java.sql.SQLException
    {
        rs.updateNClob(columnIndex, x);
    }

    public void updateNClob(String columnLabel, java.io.Reader x) throws java.sql.SQLException
    {
        rs.updateNClob(columnLabel, x);
    }

    public void updateNClob(String columnLabel, java.sql.NClob x) throws java.sql.SQLException
    {
        rs.updateNClob(columnLabel, x);
    }

    public void updateNClob(int columnIndex, java.io.Reader x, long length) throws java.sql.SQLException
    {
        rs.updateNClob(columnIndex, x, length);
    }

    public void updateNClob(String columnLabel, java.io.Reader x, long length) throws java.sql.SQLException
    {
        rs.updateNClob(columnLabel, x, length);
    }

    public void updateNString(int columnIndex, String x) throws java.sql.SQLException
    {
        rs.updateNString(columnIndex, x);
    }

    public void updateNString(String columnLabel, String x) throws java.sql.SQLException
    {
        rs.updateNString(columnLabel, x);
    }

    /**
     * updateNull takes no type argument; the driver decides how the column is set to null.
     */
    public void updateNull(int columnIndex) throws java.sql.SQLException
    {
        rs.updateNull(columnIndex);
    }

    public void updateNull(String columnLabel) throws java.sql.SQLException
    {
        rs.updateNull(columnLabel);
    }

    public void updateObject(int columnIndex, Object x) throws java.sql.SQLException
    {
        rs.updateObject(columnIndex, x);
    }

    public void updateObject(String columnLabel, Object x) throws java.sql.SQLException
    {
        rs.updateObject(columnLabel, x);
    }

    /**
     * scaleOrLength is passed as given; its meaning depends on the value type, as the driver
     * interprets it.
     */
    public void updateObject(int columnIndex, Object x, int scaleOrLength) throws java.sql.SQLException
    {
        rs.updateObject(columnIndex, x, scaleOrLength);
    }

    public void updateObject(String columnLabel, Object x, int scaleOrLength) throws java.sql.SQLException
    {
        rs.updateObject(columnLabel, x, scaleOrLength);
    }

    public void updateRef(int columnIndex, java.sql.Ref x) throws java.sql.SQLException
    {
        rs.updateRef(columnIndex, x);
    }

    public void updateRef(String columnLabel, java.sql.Ref x) throws java.sql.SQLException
    {
        rs.updateRef(columnLabel, x);
    }

    /**
     * Sends the changed row to the database through the driver. No node marks the write.
     */
    public void updateRow() throws java.sql.SQLException
    {
        rs.updateRow();
    }

    public void updateRowId(int columnIndex, java.sql.RowId x) throws java.sql.SQLException
    {
        rs.updateRowId(columnIndex, x);
    }

    public void updateRowId(String columnLabel, java.sql.RowId x) throws java.sql.SQLException
    {
        rs.updateRowId(columnLabel, x);
    }

    public void updateSQLXML(int columnIndex, java.sql.SQLXML x) throws java.sql.SQLException
    {
        rs.updateSQLXML(columnIndex, x);
    }

    public void updateSQLXML(String columnLabel, java.sql.SQLXML x) throws java.sql.SQLException
    {
        rs.updateSQLXML(columnLabel, x);
    }

    public void updateShort(int columnIndex, short x) throws java.sql.SQLException
    {
        rs.updateShort(columnIndex, x);
    }

    public void updateShort(String columnLabel, short x) throws java.sql.SQLException
    {
        rs.updateShort(columnLabel, x);
    }

    public void updateString(int columnIndex, String x) throws java.sql.SQLException
    {
        rs.updateString(columnIndex, x);
    }

    public void updateString(String columnLabel, String x) throws java.sql.SQLException
    {
        rs.updateString(columnLabel, x);
    }

    public void updateTime(int columnIndex, java.sql.Time x) throws java.sql.SQLException
    {
        rs.updateTime(columnIndex, x);
    }

    public void updateTime(String columnLabel, java.sql.Time x) throws java.sql.SQLException
    {
        rs.updateTime(columnLabel, x);
    }

    public void updateTimestamp(int columnIndex, java.sql.Timestamp x) throws java.sql.SQLException
    {
        rs.updateTimestamp(columnIndex, x);
    }

    public void updateTimestamp(String columnLabel, java.sql.Timestamp x) throws java.sql.SQLException
    {
        rs.updateTimestamp(columnLabel, x);
    }

    /**
     * Reflects the last getter on the driver. Every getter here forwards to rs with nothing in
     * between, so the flag matches the last value read through this wrapper.
     */
    public boolean wasNull() throws java.sql.SQLException
    {
        return rs.wasNull();
    }

}
