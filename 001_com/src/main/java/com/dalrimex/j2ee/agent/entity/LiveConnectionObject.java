/*
 * Tracks one database connection entry: pool key, URL, user and counters, plus the Connection
 * objects queued since the last lookup. getRelationInfo drains that queue and, for Oracle entries
 * when Config.wasDatabaseinformationTrace is set, runs a session-context query through
 * setRelationInfoData to fill relationInfo; once it is known, the cached value is returned.
 * getDBName builds a caret-joined identity string. Fields are public and unsynchronized, so
 * callers share and change them directly.
 */
package com.dalrimex.j2ee.agent.entity;

import com.dalrimex.j2ee.agent.config.Config;
import com.dalrimex.j2ee.agent.log.Logger;
import com.dalrimex.j2ee.agent.util.Util;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;

public class LiveConnectionObject {
    public int countLive = 1;
    public int countUsed = 0;
    public int status;
    public String userName;
    public String url;
    public String poolKey;
    public String poolName = null;
    public String sessionId;
    public long cTime = System.currentTimeMillis();
    public long rTime;
    boolean pending = false;
    private String relationInfo = "Unknown";
    public String relationInfo2 = "Unknown";
    private int retryCount = 0;
    /**
     * Raw list of Connection objects queued by addConnection; getRelationInfo swaps it for a fresh
     * list on each call, so each queued connection is looked at no more than once.
     */
    private ArrayList connections = new ArrayList();
    private String dbType = "Unknown";

    public LiveConnectionObject(String dbType, String url, String userName, String poolKey, Connection conn) {
        this.dbType = dbType;
        this.userName = userName;
        this.url = url;
        this.poolKey = poolKey;
        addConnection(conn);
    }

    public LiveConnectionObject(String url, String userName, String poolKey, Connection conn) {
        this.userName = userName;
        this.url = url;
        this.poolKey = poolKey;
        addConnection(conn);
    }

    public void addConnection(Connection conn) {
        connections.add(conn);
    }

    public String getRelationInfo() {
        Connection conn;
        // The swap happens before every early return, so queued connections are dropped even when
        // no query runs.
        ArrayList backup = connections;
        connections = new ArrayList();
        if (backup.size() == 0) {
            return relationInfo;
        }
        if (!relationInfo.equals("Unknown")) {
            return relationInfo;
        }
        if (!Config.wasDatabaseinformationTrace) {
            return relationInfo;
        }
        // The four-argument constructor leaves dbType as "Unknown", so those entries never reach
        // the query.
        boolean isOracle = dbType.toUpperCase().equals("ORACLE");
        if (!isOracle) {
            return relationInfo;
        }
        // setRelationInfoData catches its own query errors, so this catch only sees failures such
        // as isClosed() throwing, and it skips the remaining connections; a later successful query
        // overwrites an earlier value.
        for (int i = 0; i < backup.size(); i++) {
            try {
                conn = (Connection) backup.get(i);
                if (conn != null && !conn.isClosed()) {
                    setRelationInfoData(conn, true);
                }
            }
            catch (Exception e) {
                Logger.error("DB Releation info Error:" + e.getMessage());
                return relationInfo;
            }
        }
        return relationInfo;
    }

    public void setRelationInfoData(Connection conn, boolean tryOne) {
        // Skips the query only when a value is known and more than three counted (tryOne=false)
        // calls have been made; after four such calls retryCount is 4 and later calls return here.
        if ((!relationInfo.equals("Unknown")) && (retryCount > 3)) {
            return;
        }
        if (!tryOne) {
            retryCount++;
        }
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            stmt = conn.prepareStatement(
                "SELECT SYS_CONTEXT('QUAVILIX_CTX', SYS_CONTEXT('USERENV','INSTANCE')) RELATION_INFO FROM DUAL");
            rs = stmt.executeQuery();
            String relInfo;
            if (rs.next() && ((relInfo = rs.getString(1)) != null)) {
                relationInfo = relInfo;
                relationInfo2 = Util.replace(relInfo, "^", "$");
            }
        }
        catch (Exception e) {
            Logger.warn(e.getMessage());
        }
        finally {
            try {
                if (rs != null) {
                    rs.close();
                }
            }
            catch (Exception e) {
                Logger.warn(e.getMessage());
            }
            try {
                if (stmt != null) {
                    stmt.close();
                }
            }
            catch (Exception e) {
                Logger.warn(e.getMessage());
            }
        }
    }

    /**
     * Example: poolKey "k1", no pool name, url "jdbc:x", user "app" gives "k1^none^jdbc:x^app"; a
     * null field appears as "null".
     */
    public String getDBName() {
        StringBuffer sb = new StringBuffer();
        sb.append(poolKey);
        sb.append("^");

        if (poolName != null) {
            sb.append(poolName);
        }
        else {
            sb.append("none");
        }

        sb.append("^");
        sb.append(url);
        sb.append("^");
        sb.append(userName);
        return sb.toString();
    }
}
