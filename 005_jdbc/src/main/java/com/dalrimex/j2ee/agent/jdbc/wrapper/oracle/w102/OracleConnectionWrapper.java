/*
 * Wraps an Oracle driver connection so that most calls pass straight through to orgConn, while
 * commit, both rollbacks, close and the statement factories are bracketed by TraceGW.traceBegin
 * and TraceGW.traceEnd. Each bracketed method keeps the depth value that traceBegin returns, runs
 * the driver call, stores any caught SQLException in sqle before rethrowing it, and hands both to
 * traceEnd in a finally block. The statement factories return OracleStatementWrapper,
 * OraclePreparedStatementWrapper or OracleCallableStatementWrapper around the driver's object when
 * the matching Config flag is on, and fall back to the raw driver object if wrapping fails. The
 * constructor registers the connection with LiveConnectionTracer under poolKey and connHashCode,
 * and close, or finalize for a connection never closed through this wrapper, removes that entry.
 * The URL, user and driver details are not read from the driver here; they are supplied afterwards
 * through setMetaInfo.
 */
package com.dalrimex.j2ee.agent.jdbc.wrapper.oracle.w102;

import com.dalrimex.j2ee.agent.Constants;
import com.dalrimex.j2ee.agent.config.Config;
import com.dalrimex.j2ee.agent.entity.TraceObjects;
import com.dalrimex.j2ee.agent.gw.TraceGW;
import com.dalrimex.j2ee.agent.jdbc.ConnectionBaseInterface;
import com.dalrimex.j2ee.agent.log.Logger;
import com.dalrimex.j2ee.agent.trace.LiveConnectionTracer;

import java.sql.Array;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.NClob;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLClientInfoException;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Savepoint;
import java.sql.Statement;
import java.sql.Struct;
import java.util.Enumeration;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Executor;

import javax.transaction.xa.XAResource;

import oracle.jdbc.driver.OracleCallableStatement;
import oracle.jdbc.driver.OracleConnection;
import oracle.jdbc.driver.OraclePreparedStatement;
import oracle.jdbc.driver.OracleStatement;
import oracle.jdbc.oracore.OracleTypeADT;
import oracle.jdbc.oracore.OracleTypeCLOB;
import oracle.jdbc.pool.OracleConnectionCacheCallback;
import oracle.jdbc.pool.OraclePooledConnection;
import oracle.sql.ARRAY;
import oracle.sql.ArrayDescriptor;
import oracle.sql.BFILE;
import oracle.sql.BLOB;
import oracle.sql.BfileDBAccess;
import oracle.sql.BlobDBAccess;
import oracle.sql.CLOB;
import oracle.sql.ClobDBAccess;
import oracle.sql.CustomDatum;
import oracle.sql.Datum;
import oracle.sql.StructDescriptor;

/**
 * Extends the driver's OracleConnection class rather than only implementing java.sql.Connection,
 * so the wrapper can be passed where the Oracle type is expected; none of the methods shown call
 * super, and the work is done through the orgConn delegate instead.
 */
public class OracleConnectionWrapper extends OracleConnection implements ConnectionBaseInterface {
    /**
     * The driver connection that receives every delegated call; set once in the constructor by
     * casting the incoming Connection, so a connection of any other class fails there with
     * ClassCastException.
     */
    protected OracleConnection orgConn = null;
    /**
     * Filled only by setMetaInfo and returned by getCachedURL; stays null until setMetaInfo is
     * called, whereas getURL always asks the driver.
     */
    protected String url = null;
    protected String userName = null;
    /**
     * Passed in by the constructor and starts as Constants.ORACLE_NONE only until then; no method
     * shown reads it back.
     */
    protected int oracleVersionType = Constants.ORACLE_NONE;
    protected String driverName = null;
    protected String driverVersion = null;
    protected int driverMajorVersion = -1;
    protected int driverMinorVersion = -1;
    protected String databaseProductName = null;
    /**
     * Holds an Exception created in the constructor purely to capture the call stack of whoever
     * opened the connection, and only when Config.connLeakTrace is on; otherwise it stays null and
     * null is what LiveConnectionTracer receives.
     */
    protected Exception stackTrace = null;
    protected String realClassName = null;
    /**
     * Set to true at the start of commit, before the driver commit runs, so it stays true even
     * when that commit throws; rollback does not change it.
     */
    protected boolean isCommitted = false;
    /**
     * Defaults to true, is seeded from the driver in the constructor and afterwards changes only
     * when setAutoCommit succeeds on the driver.
     */
    protected boolean isAutoCommit = true;
    /**
     * Together with poolKey this is the key under which the connection is registered in
     * LiveConnectionTracer, so both must be the same values at registration and at removal.
     */
    protected String connHashCode = "";
    protected String poolName = null;
    protected String poolKey = null;
    protected TraceObjects tos = null;
    /**
     * Becomes true as the first step of close, before any driver call, so finalize will not try to
     * close the driver connection again even if close itself failed.
     */
    protected boolean isWrapClose = false;

    /**
     * The orgConn parameter shadows the field inside this constructor, so the getAutoCommit call
     * below goes to the parameter; both refer to the same object once the cast succeeds.
     */
    public OracleConnectionWrapper(Connection orgConn, String poolName, String poolKey, String realClassName, String connHashCode, int oracleVersionType) {
        this.orgConn = (OracleConnection) orgConn;
        this.poolName = poolName;
        this.poolKey = poolKey;
        this.realClassName = realClassName;
        this.connHashCode = connHashCode;
        this.oracleVersionType = oracleVersionType;
        // The Exception is never thrown; it is only a snapshot of the current stack kept for leak
        // reporting.
        if (Config.connLeakTrace) stackTrace = new Exception("Connection Leak");
        // Registration happens before the auto-commit probe and whatever that probe does, so every
        // constructed wrapper has an entry to be removed later by close or finalize.
        LiveConnectionTracer.getConnection(poolKey, connHashCode, stackTrace);
        try {
            // Any failure here is swallowed and isAutoCommit keeps its default of true, so
            // construction never fails because the driver cannot report its auto-commit mode.
            isAutoCommit = orgConn.getAutoCommit();
        } catch (Exception e) {
        }
    }

    /**
     * Stores the connection facts as given, overwriting earlier values on each call; nothing is
     * checked or fetched from the driver, so null arguments are kept as null.
     */
    @Override
    public void setMetaInfo(String url, String userName, String driverName, String databaseProductName,
            int driverMajorVersion, int driverMinorVersion, String driverVersion) {
        this.url = url;
        this.userName = userName;
        this.driverName = driverName;
        this.databaseProductName = databaseProductName;
        this.driverMajorVersion = driverMajorVersion;
        this.driverMinorVersion = driverMinorVersion;
        this.driverVersion = driverVersion;
    }

    /**
     * @return Connection
     */
    @Override
    public Connection getOriginalConnection() {
        // Returns the same object as unwrap(), typed as java.sql.Connection for callers that go
        // through ConnectionBaseInterface.
        return orgConn;
    }

    /**
     * Takes no Class argument, so it is an overload beside the java.sql.Wrapper unwrap(Class)
     * further down; this one always hands back orgConn without asking the driver.
     */
    public oracle.jdbc.OracleConnection unwrap() {
        return orgConn;
    }

    /* (non-Javadoc)
     * @see com.dalrimex.j2ee.agent.jdbc.ConnectionBaseInterface#getCachedURL()
     */
    @Override
    public String getCachedURL() {
        // Returns the value cached by setMetaInfo, or null if setMetaInfo has not been called yet.
        return url;
    }

    /* (non-Javadoc)
     * @see java.sql.Connection#close()
     */
    @Override
    public void close() throws SQLException {
        int quavilixCallDepth = -1;
        SQLException sqle = null;
        try {
            // Set before traceBegin so that a failure in tracing still leaves the wrapper marked
            // as closed by the application.
            isWrapClose = true;
            // The traced method name is built from the runtime class of the driver connection,
            // e.g. a driver class named T4CConnection gives "<package>.T4CConnection.close".
            quavilixCallDepth = com.dalrimex.j2ee.agent.gw.TraceGW.traceBegin(this, Constants.TYPE_JCCLOSE, "", "public void", orgConn.getClass().getName() + ".close", "()", 0);
            orgConn.close();
            // Reached only when the driver close returns normally. If it throws an SQLException,
            // the catch below removes the entry under poolKey and connHashCode instead.
            LiveConnectionTracer.returnConnection(poolKey, connHashCode);
        } catch (SQLException e) {
            LiveConnectionTracer.returnConnection(poolKey, connHashCode);
            sqle = e;
            // The same exception object is rethrown after being kept in sqle, so the caller sees
            // exactly what the driver threw and traceEnd receives it too.
            throw e;
        } finally {
            // Runs on every exit. sqle is null on success and also for unchecked exceptions, which
            // are not caught here. quavilixCallDepth is still -1 if traceBegin itself threw.
            TraceGW.traceEnd(this, Constants.TYPE_JCCLOSE, "public void", orgConn.getClass().getName() + ".close", "()", quavilixCallDepth, "", sqle);
        }
    }

    /* (non-Javadoc)
     * @see java.lang.Object#finalize()
     */
    @Override
    public void finalize() {
        // closes a connection the application never closed itself
        if (!isWrapClose && Config.traceJdbcConnLeakAutoClose) {
            // The tracker entry is removed before the close attempt, so it disappears even when
            // the driver close fails; any exception is swallowed because a finalizer has no caller
            // to report to.
            try {
                LiveConnectionTracer.returnConnection(poolKey, connHashCode);
                // orgConn is checked for null here; the other methods call it without a check.
                if (orgConn != null) orgConn.close();
            } catch (Exception e) {
            }
        }
    }

    /* (non-Javadoc)
     * @see java.sql.Connection#createStatement()
     */
    @Override
    public Statement createStatement() throws SQLException {
        int quavilixCallDepth = -1;
        SQLException sqle = null;
        Statement stmt = null;
        try {
            // The empty third argument means no SQL text is known yet for a plain statement; the
            // signature strings "public Statement" and "()" identify the overload in the trace.
            quavilixCallDepth = com.dalrimex.j2ee.agent.gw.TraceGW.traceBegin(this, Constants.TYPE_JSTMT, "", "public Statement", orgConn.getClass().getName() + ".createStatement", "()", 0);
            // stmt is assigned before wrapping, so traceEnd in the finally block receives the
            // driver's statement object and never the wrapper returned to the caller.
            stmt = orgConn.createStatement();
            // This inner try catches Exception, so a ClassCastException from the OracleStatement
            // cast or any failure in the wrapper constructor is logged and the raw statement is
            // returned; such failures never reach the outer SQLException handler or sqle.
            try {
                if (!Config.traceJdbcStatementWrappingEnable) return stmt;
                // A return inside try still runs the finally block, so traceEnd is called for both
                // the wrapped and the unwrapped result; with traceJdbcStatementWrappingEnable off
                // the caller simply gets the driver Statement.
                return new OracleStatementWrapper(this, (OracleStatement) stmt);
            } catch (Exception e) {
                // Only the message is logged, which may be null for some exceptions; the stack
                // trace of the wrapping failure is not kept.
                Logger.error(e.getMessage());
                return stmt;
            }
        } catch (SQLException e) {
            sqle = e;
            throw e;
        } finally {
            com.dalrimex.j2ee.agent.gw.TraceGW.traceEnd(this, Constants.TYPE_JSTMT, "public Statement", orgConn.getClass().getName() + ".createStatement", "()", quavilixCallDepth, stmt, sqle);
        }
    }

    /* (non-Javadoc)
     * @see java.sql.Connection#createStatement(int, int)
     */
    @Override
    public Statement createStatement(int resultSetType, int resultSetConcurrency) throws SQLException {
        int quavilixCallDepth = -1;
        SQLException sqle = null;
        Statement stmt = null;
        try {
            // Same bracket as the no-argument overload; only the driver call and the "(int,int)"
            // signature string differ, and resultSetType and resultSetConcurrency go to the driver
            // unchanged.
            quavilixCallDepth = com.dalrimex.j2ee.agent.gw.TraceGW.traceBegin(this, Constants.TYPE_JSTMT, "", "public Statement", orgConn.getClass().getName() + ".createStatement", "(int,int)", 0);
            stmt = orgConn.createStatement(resultSetType, resultSetConcurrency);
            try {
                if (!Config.traceJdbcStatementWrappingEnable) return stmt;
                return new OracleStatementWrapper(this, (OracleStatement) stmt);
            } catch (Exception e) {
                Logger.error(e.getMessage());
                return stmt;
            }
        } catch (SQLException e) {
            sqle = e;
            throw e;
        } finally {
            com.dalrimex.j2ee.agent.gw.TraceGW.traceEnd(this, Constants.TYPE_JSTMT, "public Statement", orgConn.getClass().getName() + ".createStatement", "(int,int)", quavilixCallDepth, stmt, sqle);
        }
    }

    /* (non-Javadoc)
     * @see java.sql.Connection#createStatement(int, int, int)
     */
    @Override
    public Statement createStatement(int resultSetType, int resultSetConcurrency, int resultSetHoldability) throws SQLException {
        int quavilixCallDepth = -1;
        SQLException sqle = null;
        Statement stmt = null;
        try {
            // The holdability overload follows the identical path; the three int arguments are not
            // inspected here and any invalid value is left for the driver to reject with an
            // SQLException.
            quavilixCallDepth = com.dalrimex.j2ee.agent.gw.TraceGW.traceBegin(this, Constants.TYPE_JSTMT, "", "public Statement", orgConn.getClass().getName() + ".createStatement", "(int,int,int)", 0);
            stmt = orgConn.createStatement(resultSetType, resultSetConcurrency, resultSetHoldability);
            try {

                if (!Config.traceJdbcStatementWrappingEnable) return stmt;
                return new OracleStatementWrapper(this, (OracleStatement) stmt);
            } catch (Exception e) {
                Logger.error(e.getMessage());
                return stmt;
            }
        } catch (SQLException e) {
            sqle = e;
            throw e;
        } finally {
            com.dalrimex.j2ee.agent.gw.TraceGW.traceEnd(this, Constants.TYPE_JSTMT, "public Statement", orgConn.getClass().getName() + ".createStatement", "(int,int,int)", quavilixCallDepth, stmt, sqle);
        }
    }

    /* (non-Javadoc)
     * @see java.sql.Connection#prepareStatement(java.lang.String)
     */
    @Override
    public PreparedStatement prepareStatement(String sql) throws SQLException {
        int quavilixCallDepth = -1;
        SQLException sqle = null;
        PreparedStatement pstmt = null;
        try {
            // This overload passes the SQL text to traceBegin as its third argument, while the
            // other prepareStatement overloads pass an empty string; the statement wrapper still
            // receives sql in every overload.
            quavilixCallDepth = com.dalrimex.j2ee.agent.gw.TraceGW.traceBegin(this, Constants.TYPE_JPSTMT, sql, "public PreparedStatement", orgConn.getClass().getName() + ".prepareStatement", "(String)", 0);
            pstmt = orgConn.prepareStatement(sql);

            try {

                if (!Config.traceJdbcPreparedStatementWrappingEnable) return pstmt;
                // The wrapper is given this connection and the SQL text, so statements created
                // through it can refer back to the wrapper rather than to the raw driver
                // connection.
                return new OraclePreparedStatementWrapper(this, (OraclePreparedStatement) pstmt, sql);
            } catch (Exception e) {
                Logger.error(e.getMessage());
                return pstmt;
            }
        } catch (SQLException e) {
            sqle = e;
            throw e;
        } finally {
            com.dalrimex.j2ee.agent.gw.TraceGW.traceEnd(this, Constants.TYPE_JPSTMT, "public PreparedStatement", orgConn.getClass().getName() + ".prepareStatement", "(String)", quavilixCallDepth, pstmt, sqle);
        }
    }

    /* (non-Javadoc)
     * @see java.sql.Connection#prepareStatement(java.lang.String, int, int)
     */
    @Override
    public PreparedStatement prepareStatement(String sql, int resultSetType, int resultSetConcurrency) throws SQLException {
        int quavilixCallDepth = -1;
        SQLException sqle = null;
        PreparedStatement pstmt = null;
        try {
            // Uses TYPE_JPSTMT like every prepareStatement overload; the result-set type and
            // concurrency are passed through untouched.
            quavilixCallDepth = com.dalrimex.j2ee.agent.gw.TraceGW.traceBegin(this, Constants.TYPE_JPSTMT, "", "public PreparedStatement", orgConn.getClass().getName() + ".prepareStatement", "(String,int,int)", 0);
            pstmt = orgConn.prepareStatement(sql, resultSetType, resultSetConcurrency);
            try {

                if (!Config.traceJdbcPreparedStatementWrappingEnable) return pstmt;
                return new OraclePreparedStatementWrapper(this, (OraclePreparedStatement) pstmt, sql);

            } catch (Exception e) {
                Logger.error(e.getMessage());
                return pstmt;
            }
        } catch (SQLException e) {
            sqle = e;
            throw e;
        } finally {
            com.dalrimex.j2ee.agent.gw.TraceGW.traceEnd(this, Constants.TYPE_JPSTMT, "public PreparedStatement", orgConn.getClass().getName() + ".prepareStatement", "(String,int,int)", quavilixCallDepth, pstmt, sqle);
        }
    }

    /* (non-Javadoc)
     * @see java.sql.Connection#prepareCall(java.lang.String)
     */
    @Override
    public CallableStatement prepareCall(String sql) throws SQLException {
        int quavilixCallDepth = -1;
        SQLException sqle = null;
        CallableStatement cstmt = null;
        // SYS package calls are passed through untraced and unwrapped
        if (sql != null && sql.startsWith("{call SyS.")) return orgConn.prepareCall(sql);
        // Reached when sql is null or does not begin with exactly "{call SyS."; the match is
        // case-sensitive, so "{call SYS.pkg.proc}" or a leading space takes this traced path, and
        // the bypass above returns before any traceBegin, so it has no matching traceEnd.
        try {
            quavilixCallDepth = com.dalrimex.j2ee.agent.gw.TraceGW.traceBegin(this, Constants.TYPE_JCSTMT, "", "public CallableStatement", orgConn.getClass().getName() + ".prepareCall", "(String)", 0);
            cstmt = orgConn.prepareCall(sql);
            try {

                // Controlled by its own flag, so callable statements can be left unwrapped while
                // plain and prepared statements are still wrapped.
                if (!Config.traceJdbcCallableStatementWrappingEnable) return cstmt;
                return new OracleCallableStatementWrapper(this, (OracleCallableStatement) cstmt, sql);
            } catch (Exception e) {
                Logger.error(e.getMessage());
                return cstmt;
            }
        } catch (SQLException e) {
            sqle = e;
            throw e;
        } finally {
            com.dalrimex.j2ee.agent.gw.TraceGW.traceEnd(this, Constants.TYPE_JCSTMT, "public CallableStatement", orgConn.getClass().getName() + ".prepareCall", "(String)", quavilixCallDepth, cstmt, sqle);
        }
    }

    /* (non-Javadoc)
     * @see java.sql.Connection#prepareCall(java.lang.String, int, int)
     */
    @Override
    public CallableStatement prepareCall(String sql, int resultSetType, int resultSetConcurrency) throws SQLException {
        int quavilixCallDepth = -1;
        SQLException sqle = null;
        CallableStatement cstmt = null;
        try {
            // Unlike the single-argument overload, this one has no SyS. bypass, so every call is
            // traced and, when enabled, wrapped.
            quavilixCallDepth = com.dalrimex.j2ee.agent.gw.TraceGW.traceBegin(this, Constants.TYPE_JCSTMT, "", "public CallableStatement", orgConn.getClass().getName() + ".prepareCall", "(String,int,int)", 0);
            cstmt = orgConn.prepareCall(sql, resultSetType, resultSetConcurrency);
            try {

                if (!Config.traceJdbcCallableStatementWrappingEnable) return cstmt;
                return new OracleCallableStatementWrapper(this, (OracleCallableStatement) cstmt, sql);
            } catch (Exception e) {
                Logger.error(e.getMessage());
                return cstmt;
            }
        } catch (SQLException e) {
            sqle = e;
            throw e;
        } finally {
            com.dalrimex.j2ee.agent.gw.TraceGW.traceEnd(this, Constants.TYPE_JCSTMT, "public CallableStatement", orgConn.getClass().getName() + ".prepareCall", "(String,int,int)", quavilixCallDepth, cstmt, sqle);
        }
    }

    /* (non-Javadoc)
     * @see java.sql.Connection#clearWarnings()
     */
    @Override
    public void clearWarnings() throws SQLException {
        // Catching and rethrowing SQLException unchanged behaves the same as a direct call; this
        // pattern, used by several simple getters and setters below, adds no tracing or state
        // change.
        try {
            orgConn.clearWarnings();
        } catch (SQLException e) {
            throw e;
        }
    }

    /* (non-Javadoc)
     * @see java.sql.Connection#commit()
     */
    @Override
    public void commit() throws SQLException {
        int quavilixCallDepth = -1;
        SQLException sqle = null;
        try {
            // Commit is traced under TYPE_JCCMT; the trace begins before isCommitted is set and
            // before the driver commit.
            quavilixCallDepth = com.dalrimex.j2ee.agent.gw.TraceGW.traceBegin(this, Constants.TYPE_JCCMT, "", "public void", orgConn.getClass().getName() + ".commit", "()", 0);
            // Marked before the driver call, so a commit that throws still leaves isCommitted
            // true.
            isCommitted = true;
            orgConn.commit();
        } catch (SQLException e) {
            sqle = e;
            throw e;
        } finally {
            com.dalrimex.j2ee.agent.gw.TraceGW.traceEnd(this, Constants.TYPE_JCCMT, "public void", orgConn.getClass().getName() + ".commit", "()", quavilixCallDepth, "", sqle);
        }
    }

    /* (non-Javadoc)
     * @see java.sql.Connection#getAutoCommit()
     */
    @Override
    public boolean getAutoCommit() throws SQLException {
        try {
            return orgConn.getAutoCommit();
        } catch (SQLException e) {
            throw e;
        }
    }

    /* (non-Javadoc)
     * @see java.sql.Connection#getCatalog()
     */
    @Override
    public String getCatalog() throws SQLException {
        try {
            return orgConn.getCatalog();
        } catch (SQLException e) {
            throw e;
        }
    }

    /* (non-Javadoc)
     * @see java.sql.Connection#getMetaData()
     */
    @Override
    public DatabaseMetaData getMetaData() throws SQLException {
        // Returns null rather than throwing when no driver connection is held; otherwise the
        // driver's metadata object is returned as is.
        if (orgConn != null) return orgConn.getMetaData();
        return null;
    }

    /* (non-Javadoc)
     * @see java.sql.Connection#getTransactionIsolation()
     */
    @Override
    public int getTransactionIsolation() throws SQLException {
        try {
            return orgConn.getTransactionIsolation();
        } catch (SQLException e) {
            throw e;
        }
    }

    /* (non-Javadoc)
     * @see java.sql.Connection#getWarnings()
     */
    @Override
    public SQLWarning getWarnings() throws SQLException {
        try {
            return orgConn.getWarnings();
        } catch (SQLException e) {
            throw e;
        }
    }

    /* (non-Javadoc)
     * @see java.sql.Connection#isReadOnly()
     */
    @Override
    public boolean isReadOnly() throws SQLException {
        try {
            return orgConn.isReadOnly();
        } catch (SQLException e) {
            throw e;
        }
    }

    /* (non-Javadoc)
     * @see java.sql.Connection#nativeSQL(java.lang.String)
     */
    @Override
    public String nativeSQL(String sql) throws SQLException {
        try {
            return orgConn.nativeSQL(sql);
        } catch (SQLException e) {
            throw e;
        }
    }

    /* (non-Javadoc)
     * @see java.sql.Connection#rollback()
     */
    @Override
    public void rollback() throws SQLException {
        int quavilixCallDepth = -1;
        SQLException sqle = null;
        try {
            // Rollback of the whole transaction is traced under TYPE_JCRBK, the same type the
            // savepoint overload uses; the "()" signature string distinguishes the two in the
            // trace.
            quavilixCallDepth = com.dalrimex.j2ee.agent.gw.TraceGW.traceBegin(this, Constants.TYPE_JCRBK, "", "public void", orgConn.getClass().getName() + ".rollback", "()", 0);
            orgConn.rollback();
        } catch (SQLException e) {
            sqle = e;
            throw e;
        } finally {
            com.dalrimex.j2ee.agent.gw.TraceGW.traceEnd(this, Constants.TYPE_JCRBK, "public void", orgConn.getClass().getName() + ".rollback", "()", quavilixCallDepth, "", sqle);
        }
    }

    /* (non-Javadoc)
     * @see java.sql.Connection#setAutoCommit(boolean)
     */
    @Override
    public void setAutoCommit(boolean autoCommit) throws SQLException {
        try {
            // The field is updated only after the driver accepts the new mode, so a failing call
            // leaves isAutoCommit at its previous value.
            orgConn.setAutoCommit(autoCommit);
            isAutoCommit = autoCommit;
        } catch (SQLException e) {
            throw e;
        }
    }

    /* (non-Javadoc)
     * @see java.sql.Connection#setCatalog(java.lang.String)
     */
    @Override
    public void setCatalog(String catalog) throws SQLException {
        try {
            orgConn.setCatalog(catalog);
        } catch (SQLException e) {
            throw e;
        }
    }

    /* (non-Javadoc)
     * @see java.sql.Connection#setReadOnly(boolean)
     */
    @Override
    public void setReadOnly(boolean readOnly) throws SQLException {
        try {
            orgConn.setReadOnly(readOnly);
        } catch (SQLException e) {
            throw e;
        }
    }

    /* (non-Javadoc)
     * @see java.sql.Connection#setTransactionIsolation(int)
     */
    @Override
    public void setTransactionIsolation(int level) throws SQLException {
        try {
            orgConn.setTransactionIsolation(level);
        } catch (SQLException e) {
            throw e;
        }
    }

    /* (non-Javadoc)
     * @see java.sql.Connection#isClosed()
     */
    @Override
    public boolean isClosed() throws SQLException {
        // Reports the driver's state, not isWrapClose, so a connection closed directly on the
        // driver also reads as closed here.
        return orgConn.isClosed();
    }

    /* (non-Javadoc)
     * @see java.sql.Connection#getHoldability()
     */
    @Override
    public int getHoldability() throws SQLException {
        try {
            return orgConn.getHoldability();
        } catch (SQLException e) {
            throw e;
        }
    }

    /* (non-Javadoc)
     * @see java.sql.Connection#setHoldability(int)
     */
    @Override
    public void setHoldability(int holdability) throws SQLException {
        try {
            orgConn.setHoldability(holdability);
        } catch (SQLException e) {
            throw e;
        }
    }

    /* (non-Javadoc)
     * @see java.sql.Connection#setSavepoint()
     */
    @Override
    public Savepoint setSavepoint() throws SQLException {
        try {
            return orgConn.setSavepoint();
        } catch (SQLException e) {
            throw e;
        }
    }

    /* (non-Javadoc)
     * @see java.sql.Connection#setSavepoint(java.lang.String)
     */
    @Override
    public Savepoint setSavepoint(String name) throws SQLException {
        try {
            return orgConn.setSavepoint(name);
        } catch (SQLException e) {
            throw e;
        }
    }

    /* (non-Javadoc)
     * @see java.sql.Connection#rollback(java.sql.Savepoint)
     */
    @Override
    public void rollback(Savepoint savepoint) throws SQLException {
        int quavilixCallDepth = -1;
        SQLException sqle = null;
        try {
            // Same bracket as rollback(), with "(Savepoint)" as the signature string; the
            // savepoint object goes to the driver as received.
            quavilixCallDepth = com.dalrimex.j2ee.agent.gw.TraceGW.traceBegin(this, Constants.TYPE_JCRBK, "", "public void", orgConn.getClass().getName() + ".rollback", "(Savepoint)", 0);
            orgConn.rollback(savepoint);
        } catch (SQLException e) {
            sqle = e;
            throw e;
        } finally {
            com.dalrimex.j2ee.agent.gw.TraceGW.traceEnd(this, Constants.TYPE_JCRBK, "public void", orgConn.getClass().getName() + ".rollback", "(Savepoint)", quavilixCallDepth, "", sqle);
        }
    }

    /* (non-Javadoc)
     * @see java.sql.Connection#releaseSavepoint(java.sql.Savepoint)
     */
    @Override
    public void releaseSavepoint(Savepoint savepoint) throws SQLException {
        try {
            orgConn.releaseSavepoint(savepoint);
        } catch (SQLException e) {
            throw e;
        }
    }

    /* (non-Javadoc)
     * @see java.sql.Connection#prepareStatement(java.lang.String, int, int, int)
     */
    @Override
    public PreparedStatement prepareStatement(String sql, int resultSetType, int resultSetConcurrency, int resultSetHoldability) throws SQLException {
        int quavilixCallDepth = -1;
        SQLException sqle = null;
        PreparedStatement pstmt = null;
        try {
            // Holdability is the only extra argument compared with the (String,int,int) overload;
            // sql itself is still not sent to traceBegin.
            quavilixCallDepth = com.dalrimex.j2ee.agent.gw.TraceGW.traceBegin(this, Constants.TYPE_JPSTMT, "", "public PreparedStatement", orgConn.getClass().getName() + ".prepareStatement", "(String,int,int,int)", 0);
            pstmt = orgConn.prepareStatement(sql, resultSetType, resultSetConcurrency, resultSetHoldability);
            try {
                if (!Config.traceJdbcPreparedStatementWrappingEnable) return pstmt;
                return new OraclePreparedStatementWrapper(this, (OraclePreparedStatement) pstmt, sql);
            } catch (Exception e) {
                Logger.error(e.getMessage());
                return pstmt;
            }
        } catch (SQLException e) {
            sqle = e;
            throw e;
        } finally {
            com.dalrimex.j2ee.agent.gw.TraceGW.traceEnd(this, Constants.TYPE_JPSTMT, "public PreparedStatement", orgConn.getClass().getName() + ".prepareStatement", "(String,int,int,int)", quavilixCallDepth, pstmt, sqle);
        }
    }

    /* (non-Javadoc)
     * @see java.sql.Connection#prepareCall(java.lang.String, int, int, int)
     */
    @Override
    public CallableStatement prepareCall(String sql, int resultSetType, int resultSetConcurrency, int resultSetHoldability) throws SQLException {
        int quavilixCallDepth = -1;
        SQLException sqle = null;
        CallableStatement cstmt = null;
        try {
            // Like the other multi-argument prepareCall overloads, this one has no SyS. bypass and
            // always goes through traceBegin.
            quavilixCallDepth = com.dalrimex.j2ee.agent.gw.TraceGW.traceBegin(this, Constants.TYPE_JCSTMT, "", "public CallableStatement", orgConn.getClass().getName() + ".prepareCall", "(String,int,int,int)", 0);
            cstmt = orgConn.prepareCall(sql, resultSetType, resultSetConcurrency, resultSetHoldability);

            try {
                if (!Config.traceJdbcCallableStatementWrappingEnable) return cstmt;
                return new OracleCallableStatementWrapper(this, (OracleCallableStatement) cstmt, sql);
            } catch (Exception e) {
                Logger.error(e.getMessage());
                return cstmt;
            }
        } catch (SQLException e) {
            sqle = e;
            throw e;
        } finally {
            com.dalrimex.j2ee.agent.gw.TraceGW.traceEnd(this, Constants.TYPE_JCSTMT, "public CallableStatement", orgConn.getClass().getName() + ".prepareCall", "(String,int,int,int)", quavilixCallDepth, cstmt, sqle);
        }
    }

    /* (non-Javadoc)
     * @see java.sql.Connection#prepareStatement(java.lang.String, int)
     */
    @Override
    public PreparedStatement prepareStatement(String sql, int autoGeneratedKeys) throws SQLException {
        int quavilixCallDepth = -1;
        SQLException sqle = null;
        PreparedStatement pstmt = null;
        try {
            quavilixCallDepth = com.dalrimex.j2ee.agent.gw.TraceGW.traceBegin(this, Constants.TYPE_JPSTMT, "", "public PreparedStatement", orgConn.getClass().getName() + ".prepareStatement", "(String,int)", 0);
            pstmt = orgConn.prepareStatement(sql, autoGeneratedKeys);
            try {

                if (!Config.traceJdbcPreparedStatementWrappingEnable) return pstmt;
                return new OraclePreparedStatementWrapper(this, (OraclePreparedStatement) pstmt, sql);
            } catch (Exception e) {
                Logger.error(e.getMessage());
                return pstmt;
            }

        } catch (SQLException e) {
            sqle = e;
            throw e;
        } finally {
            com.dalrimex.j2ee.agent.gw.TraceGW.traceEnd(this, Constants.TYPE_JPSTMT, "public PreparedStatement", orgConn.getClass().getName() + ".prepareStatement", "(String,int)", quavilixCallDepth, pstmt, sqle);
        }
    }

    /* (non-Javadoc)
     * @see java.sql.Connection#prepareStatement(java.lang.String, int[])
     */
    @Override
    public PreparedStatement prepareStatement(String sql, int[] columnIndexes) throws SQLException {
        int quavilixCallDepth = -1;
        SQLException sqle = null;
        PreparedStatement pstmt = null;
        try {
            quavilixCallDepth = com.dalrimex.j2ee.agent.gw.TraceGW.traceBegin(this, Constants.TYPE_JPSTMT, "", "public PreparedStatement", orgConn.getClass().getName() + ".prepareStatement", "(String,int[])", 0);
            // The columnIndexes array reaches the driver as the same reference, so later changes
            // by the caller to that array are seen by whatever the driver keeps.
            pstmt = orgConn.prepareStatement(sql, columnIndexes);

            try {
                if (!Config.traceJdbcPreparedStatementWrappingEnable) return pstmt;
                return new OraclePreparedStatementWrapper(this, (OraclePreparedStatement) pstmt, sql);
            } catch (Exception e) {
                Logger.error(e.getMessage());
                return pstmt;
            }
        } catch (SQLException e) {
            sqle = e;
            throw e;
        } finally {
            com.dalrimex.j2ee.agent.gw.TraceGW.traceEnd(this, Constants.TYPE_JPSTMT, "public PreparedStatement", orgConn.getClass().getName() + ".prepareStatement", "(String,int[])", quavilixCallDepth, pstmt, sqle);
        }
    }

    /* (non-Javadoc)
     * @see java.sql.Connection#prepareStatement(java.lang.String, java.lang.String[])
     */
    @Override
    public PreparedStatement prepareStatement(String sql, String[] columnNames) throws SQLException {
        int quavilixCallDepth = -1;
        SQLException sqle = null;
        PreparedStatement pstmt = null;
        try {
            quavilixCallDepth = com.dalrimex.j2ee.agent.gw.TraceGW.traceBegin(this, Constants.TYPE_JPSTMT, "", "public PreparedStatement", orgConn.getClass().getName() + ".prepareStatement", "(String,String[])", 0);
            pstmt = orgConn.prepareStatement(sql, columnNames);

            try {
                if (!Config.traceJdbcPreparedStatementWrappingEnable) return pstmt;
                return new OraclePreparedStatementWrapper(this, (OraclePreparedStatement) pstmt, sql);
            } catch (Exception e) {
                Logger.error(e.getMessage());
                return pstmt;
            }
        } catch (SQLException e) {
            sqle = e;
            throw e;
        } finally {
            com.dalrimex.j2ee.agent.gw.TraceGW.traceEnd(this, Constants.TYPE_JPSTMT, "public PreparedStatement", orgConn.getClass().getName() + ".prepareStatement", "(String,String[])", quavilixCallDepth, pstmt, sqle);
        }
    }

    /**
     * From here on, the Oracle-specific methods forward straight to orgConn with no tracing, no
     * wrapping of results and no change to the wrapper's own fields.
     */
    @Override
    public void clearClientIdentifier(String arg0) throws SQLException {
        orgConn.clearClientIdentifier(arg0);
    }

    @Override
    public Object getClientData(Object arg0) {
        return orgConn.getClientData(arg0);
    }

    @Override
    public Object removeClientData(Object arg0) {
        return orgConn.removeClientData(arg0);
    }

    @Override
    public Object setClientData(Object arg0, Object arg1) {
        return orgConn.setClientData(arg0, arg1);
    }

    @Override
    public void setClientIdentifier(String arg0) throws SQLException {
        orgConn.setClientIdentifier(arg0);
    }

    @Override
    public int CHARBytesToJavaChars(byte[] arg0, int arg1, char[] arg2) throws SQLException {
        return orgConn.CHARBytesToJavaChars(arg0, arg1, arg2);
    }

    @Override
    public boolean IsNCharFixedWith() {
        return orgConn.IsNCharFixedWith();
    }

    @Override
    public int NCHARBytesToJavaChars(byte[] arg0, int arg1, char[] arg2) throws SQLException {
        return orgConn.NCHARBytesToJavaChars(arg0, arg1, arg2);
    }

    @Override
    public void abort() throws SQLException {
        // Goes straight to the driver; unlike close it neither sets isWrapClose nor removes the
        // LiveConnectionTracer entry, which only close and finalize do.
        orgConn.abort();
    }

    @Override
    public void cancel() throws SQLException {
        orgConn.cancel();
    }

    @Override
    public Class classForNameAndSchema(String arg0, String arg1) throws ClassNotFoundException {
        return orgConn.classForNameAndSchema(arg0, arg1);
    }

    @Override
    public void clearAllApplicationContext(String arg0) throws SQLException {
        orgConn.clearAllApplicationContext(arg0);
    }

    /**
     * Closing through this method skips the traced close path, so isWrapClose stays false and the
     * tracker entry stays registered.
     */
    @Override
    public void closeInternal(boolean arg0) throws SQLException {
        orgConn.closeInternal(arg0);
    }

    @Override
    public BFILE createBfile(byte[] arg0) throws SQLException {
        return orgConn.createBfile(arg0);
    }

    @Override
    public BfileDBAccess createBfileDBAccess() throws SQLException {
        return orgConn.createBfileDBAccess();
    }

    @Override
    public BLOB createBlob(byte[] arg0) throws SQLException {
        return orgConn.createBlob(arg0);
    }

    @Override
    public BlobDBAccess createBlobDBAccess() throws SQLException {
        return orgConn.createBlobDBAccess();
    }

    @Override
    public CLOB createClob(byte[] arg0) throws SQLException {
        return orgConn.createClob(arg0);
    }

    @Override
    public CLOB createClob(byte[] arg0, short arg1) throws SQLException {
        return orgConn.createClob(arg0, arg1);
    }

    @Override
    public ClobDBAccess createClobDBAccess() throws SQLException {
        return orgConn.createClobDBAccess();
    }

    @Override
    public Enumeration descriptorCacheKeys() {
        return orgConn.descriptorCacheKeys();
    }

    @Override
    public boolean getBigEndian() throws SQLException {
        return orgConn.getBigEndian();
    }

    @Override
    public int getC2SNlsRatio() {
        return orgConn.getC2SNlsRatio();
    }

    @Override
    public int getConnectionCacheCallbackFlag() throws SQLException {
        return orgConn.getConnectionCacheCallbackFlag();
    }

    @Override
    public OracleConnectionCacheCallback getConnectionCacheCallbackObj() throws SQLException {
        return orgConn.getConnectionCacheCallbackObj();
    }

    @Override
    public Object getConnectionCacheCallbackPrivObj() throws SQLException {
        return orgConn.getConnectionCacheCallbackPrivObj();
    }

    @Override
    public Properties getDBAccessProperties() throws SQLException {
        return orgConn.getDBAccessProperties();
    }

    @Override
    public String getDatabaseProductVersion() throws SQLException {
        return orgConn.getDatabaseProductVersion();
    }

    @Override
    public short getDbCsId() throws SQLException {
        return orgConn.getDbCsId();
    }

    @Override
    public boolean getDefaultFixedString() {
        return orgConn.getDefaultFixedString();
    }

    @Override
    public Object getDescriptor(byte[] arg0) {
        return orgConn.getDescriptor(arg0);
    }

    @Override
    public short getDriverCharSet() {
        return orgConn.getDriverCharSet();
    }

    @Override
    public byte[] getFDO(boolean arg0) throws SQLException {
        return orgConn.getFDO(arg0);
    }

    @Override
    public void getForm(OracleTypeADT arg0, OracleTypeCLOB arg1, int arg2) throws SQLException {
        orgConn.getForm(arg0, arg1, arg2);
    }

    @Override
    public int getHeapAllocSize() throws SQLException {
        return orgConn.getHeapAllocSize();
    }

    @Override
    public int getHeartbeatNoChangeCount() throws SQLException {
        return orgConn.getHeartbeatNoChangeCount();
    }

    @Override
    public Map getJavaObjectTypeMap() {
        return orgConn.getJavaObjectTypeMap();
    }

    @Override
    public short getJdbcCsId() throws SQLException {
        return orgConn.getJdbcCsId();
    }

    @Override
    public Connection getLogicalConnection(OraclePooledConnection arg0, boolean arg1) throws SQLException {
        // Returns whatever logical connection the driver builds for the pooled connection; it is
        // not wrapped in an OracleConnectionWrapper.
        return orgConn.getLogicalConnection(arg0, arg1);
    }

    @Override
    public int getMaxCharSize() throws SQLException {
        return orgConn.getMaxCharSize();
    }

    @Override
    public int getMaxCharbyteSize() {
        return orgConn.getMaxCharbyteSize();
    }

    @Override
    public int getMaxNCharbyteSize() {
        return orgConn.getMaxNCharbyteSize();
    }

    @Override
    public short getNCharSet() {
        return orgConn.getNCharSet();
    }

    @Override
    public int getOCIEnvHeapAllocSize() throws SQLException {
        return orgConn.getOCIEnvHeapAllocSize();
    }

    @Override
    public Properties getOCIHandles() throws SQLException {
        return orgConn.getOCIHandles();
    }

    /**
     * Returns the driver's internal connection object, through which later calls would bypass this
     * wrapper's tracing.
     */
    @Override
    public oracle.jdbc.internal.OracleConnection getPhysicalConnection() {
        return orgConn.getPhysicalConnection();
    }

    @Override
    public void getPropertyForPooledConnection(OraclePooledConnection arg0) throws SQLException {
        orgConn.getPropertyForPooledConnection(arg0);
    }

    @Override
    public String getProtocolType() {
        return orgConn.getProtocolType();
    }

    @Override
    public Properties getServerSessionInfo() throws SQLException {
        return orgConn.getServerSessionInfo();
    }

    @Override
    public long getStartTime() throws SQLException {
        return orgConn.getStartTime();
    }

    @Override
    public short getStructAttrNCsId() throws SQLException {
        return orgConn.getStructAttrNCsId();
    }

    @Override
    public long getTdoCState(String arg0, String arg1) throws SQLException {
        return orgConn.getTdoCState(arg0, arg1);
    }

    @Override
    public int getTxnMode() {
        return orgConn.getTxnMode();
    }

    @Override
    public String getURL() throws SQLException {
        // Asks the driver on every call, whereas getCachedURL returns the value stored by
        // setMetaInfo; the two can differ if setMetaInfo was given another URL.
        return orgConn.getURL();
    }

    @Override
    public short getVersionNumber() throws SQLException {
        return orgConn.getVersionNumber();
    }

    @Override
    public oracle.jdbc.OracleConnection getWrapper() {
        // The answer comes from the driver connection; this object does not put itself into the
        // result.
        return orgConn.getWrapper();
    }

    @Override
    public XAResource getXAResource() throws SQLException {
        return orgConn.getXAResource();
    }

    @Override
    public boolean isCharSetMultibyte(short arg0) {
        return orgConn.isCharSetMultibyte(arg0);
    }

    @Override
    public boolean isDescriptorSharable(oracle.jdbc.internal.OracleConnection arg0) throws SQLException {
        return orgConn.isDescriptorSharable(arg0);
    }

    @Override
    public boolean isStatementCacheInitialized() {
        return orgConn.isStatementCacheInitialized();
    }

    @Override
    public boolean isV8Compatible() throws SQLException {
        return orgConn.isV8Compatible();
    }

    @Override
    public int javaCharsToCHARBytes(char[] arg0, int arg1, byte[] arg2) throws SQLException {
        return orgConn.javaCharsToCHARBytes(arg0, arg1, arg2);
    }

    @Override
    public int javaCharsToNCHARBytes(char[] arg0, int arg1, byte[] arg2) throws SQLException {
        return orgConn.javaCharsToNCHARBytes(arg0, arg1, arg2);
    }

    @Override
    public ResultSet newArrayDataResultSet(Datum[] arg0, long arg1, int arg2, Map arg3) throws SQLException {
        return orgConn.newArrayDataResultSet(arg0, arg1, arg2, arg3);
    }

    @Override
    public ResultSet newArrayDataResultSet(ARRAY arg0, long arg1, int arg2, Map arg3) throws SQLException {
        return orgConn.newArrayDataResultSet(arg0, arg1, arg2, arg3);
    }

    @Override
    public ResultSet newArrayLocatorResultSet(ArrayDescriptor arg0, byte[] arg1, long arg2, int arg3, Map arg4) throws SQLException {
        return orgConn.newArrayLocatorResultSet(arg0, arg1, arg2, arg3, arg4);
    }

    @Override
    public ResultSetMetaData newStructMetaData(StructDescriptor arg0) throws SQLException {
        return orgConn.newStructMetaData(arg0);
    }

    @Override
    public int numberOfDescriptorCacheEntries() {
        return orgConn.numberOfDescriptorCacheEntries();
    }

    @Override
    public void putDescriptor(byte[] arg0, Object arg1) throws SQLException {
        orgConn.putDescriptor(arg0, arg1);
    }

    @Override
    public void removeAllDescriptor() {
        orgConn.removeAllDescriptor();
    }

    @Override
    public void removeDescriptor(String arg0) {
        orgConn.removeDescriptor(arg0);
    }

    @Override
    public void setAbandonedTimeoutEnabled(boolean arg0) throws SQLException {
        orgConn.setAbandonedTimeoutEnabled(arg0);
    }

    @Override
    public void setApplicationContext(String arg0, String arg1, String arg2) throws SQLException {
        orgConn.setApplicationContext(arg0, arg1, arg2);
    }

    @Override
    public void setDefaultFixedString(boolean arg0) {
        orgConn.setDefaultFixedString(arg0);
    }

    @Override
    public void setFDO(byte[] arg0) throws SQLException {
        orgConn.setFDO(arg0);
    }

    @Override
    public void setJavaObjectTypeMap(Map arg0) {
        orgConn.setJavaObjectTypeMap(arg0);
    }

    @Override
    public void setStartTime(long arg0) throws SQLException {
        orgConn.setStartTime(arg0);
    }

    @Override
    public void setTxnMode(int arg0) {
        orgConn.setTxnMode(arg0);
    }

    @Override
    public Datum toDatum(CustomDatum arg0) throws SQLException {
        return orgConn.toDatum(arg0);
    }

    @Override
    public oracle.jdbc.internal.OracleStatement refCursorCursorToStatement(int arg0) throws SQLException {
        // The statement built from the ref cursor comes back from the driver unwrapped, so calls
        // on it are not traced by this package.
        return orgConn.refCursorCursorToStatement(arg0);
    }

    public void cleanupAndClose(boolean arg0) throws SQLException {
    }

    @Override
    public String getUserName() throws SQLException {
        // Reads the user from the driver each time; the userName field filled by setMetaInfo is
        // not used here.
        return orgConn.getUserName();
    }

    @Override
    public Object getDescriptor(String s) {
        return orgConn.getDescriptor(s);
    }

    /* (non-Javadoc)
     * @see oracle.jdbc.OracleConnection#physicalConnectionWithin()
     */
    @Override
    public oracle.jdbc.internal.OracleConnection physicalConnectionWithin() {
        return orgConn.physicalConnectionWithin();
    }

    @Override
    public void putDescriptor(String s, Object obj) throws SQLException {
        orgConn.putDescriptor(s, obj);
    }

    public String getDefaultSchemaNameForNamedTypes() throws SQLException {
        return null;
    }

    public BLOB createBlobWithUnpickledBytes(byte[] arg0) throws SQLException {
        return null;
    }

    public CLOB createClobWithUnpickledBytes(byte[] arg0) throws SQLException {
        return null;
    }

    /* (non-Javadoc)
     * @see java.sql.Connection#createClob()
     */
    @Override
    public Clob createClob() throws SQLException {
        // The JDBC 4 LOB and XML factories below forward without tracing; the objects they return
        // belong to the driver connection.
        return orgConn.createClob();
    }

    /* (non-Javadoc)
     * @see java.sql.Connection#createBlob()
     */
    @Override
    public Blob createBlob() throws SQLException {
        return orgConn.createBlob();
    }

    /* (non-Javadoc)
     * @see java.sql.Connection#createNClob()
     */
    @Override
    public NClob createNClob() throws SQLException {
        return orgConn.createNClob();
    }

    /* (non-Javadoc)
     * @see java.sql.Connection#createSQLXML()
     */
    @Override
    public SQLXML createSQLXML() throws SQLException {
        return orgConn.createSQLXML();
    }

    /* (non-Javadoc)
     * @see java.sql.Connection#isValid(int)
     */
    @Override
    public boolean isValid(int timeout) throws SQLException {
        // The timeout in seconds is passed through unchanged; the driver decides how a negative
        // value is treated.
        return orgConn.isValid(timeout);
    }

    /* (non-Javadoc)
     * @see java.sql.Connection#setClientInfo(java.lang.String, java.lang.String)
     */
    @Override
    public void setClientInfo(String name, String value) throws SQLClientInfoException {
        // The narrower throws clause matches java.sql.Connection, so SQLClientInfoException from
        // the driver propagates directly.
        orgConn.setClientInfo(name, value);
    }

    /* (non-Javadoc)
     * @see java.sql.Connection#setClientInfo(java.util.Properties)
     */
    @Override
    public void setClientInfo(Properties properties) throws SQLClientInfoException {
        orgConn.setClientInfo(properties);
    }

    /* (non-Javadoc)
     * @see java.sql.Connection#getClientInfo(java.lang.String)
     */
    @Override
    public String getClientInfo(String name) throws SQLException {
        return orgConn.getClientInfo(name);
    }

    /* (non-Javadoc)
     * @see java.sql.Connection#getClientInfo()
     */
    @Override
    public Properties getClientInfo() throws SQLException {
        return orgConn.getClientInfo();
    }

    /* (non-Javadoc)
     * @see java.sql.Connection#createArrayOf(java.lang.String, java.lang.Object[])
     */
    @Override
    public Array createArrayOf(String typeName, Object[] elements) throws SQLException {
        return orgConn.createArrayOf(typeName, elements);
    }

    /* (non-Javadoc)
     * @see java.sql.Connection#createStruct(java.lang.String, java.lang.Object[])
     */
    @Override
    public Struct createStruct(String typeName, Object[] attributes) throws SQLException {
        return orgConn.createStruct(typeName, attributes);
    }

    /* (non-Javadoc)
     * @see java.sql.Wrapper#unwrap(java.lang.Class)
     */
    @Override
    public <T> T unwrap(Class<T> iface) throws SQLException {
        // Delegated to the driver, so the answer concerns the driver connection only; this
        // wrapper's own class is not checked before asking.
        return orgConn.unwrap(iface);
    }

    /* (non-Javadoc)
     * @see java.sql.Wrapper#isWrapperFor(java.lang.Class)
     */
    @Override
    public boolean isWrapperFor(Class<?> iface) throws SQLException {
        // Like unwrap(Class), the result reflects only what the driver connection wraps or
        // implements.
        return orgConn.isWrapperFor(iface);
    }

    /* (non-Javadoc)
     * @see java.sql.Connection#setSchema(java.lang.String)
     */
    @Override
    public void setSchema(String schema) throws SQLException {
        orgConn.setSchema(schema);
    }

    /* (non-Javadoc)
     * @see java.sql.Connection#getSchema()
     */
    @Override
    public String getSchema() throws SQLException {
        return orgConn.getSchema();
    }

    /* (non-Javadoc)
     * @see java.sql.Connection#abort(java.util.concurrent.Executor)
     */
    @Override
    public void abort(Executor executor) throws SQLException {
        // The executor-based abort also goes straight to the driver and leaves isWrapClose and the
        // tracker entry unchanged.
        orgConn.abort(executor);
    }

    /* (non-Javadoc)
     * @see java.sql.Connection#setNetworkTimeout(java.util.concurrent.Executor, int)
     */
    @Override
    public void setNetworkTimeout(Executor executor, int milliseconds) throws SQLException {
        // The timeout in milliseconds and the executor are passed to the driver as given; the
        // wrapper keeps no copy.
        orgConn.setNetworkTimeout(executor, milliseconds);
    }

    /* (non-Javadoc)
     * @see java.sql.Connection#getNetworkTimeout()
     */
    @Override
    public int getNetworkTimeout() throws SQLException {
        return orgConn.getNetworkTimeout();
    }
}
