/*
 * Keeps per-pool counts of live physical connections and of connections in use, in static maps
 * keyed by a string pool key. A connection registered before its URL, user and product name are
 * known is queued, and createLivePhysicalConnectionObjectLater later reads its DatabaseMetaData
 * and registers it again. getConnection and returnConnection move countUsed between 0 and
 * countLive and, with leak tracing on, record or drop the connection on the current thread's trace
 * objects. close lowers countLive. The synchronized static methods and the synchronized block all
 * lock the class object, so they share one lock.
 */
package com.dalrimex.j2ee.agent.trace;

import com.dalrimex.j2ee.agent.config.Config;
import com.dalrimex.j2ee.agent.entity.LiveConnectionObject;
import com.dalrimex.j2ee.agent.entity.PrefixedKey;
import com.dalrimex.j2ee.agent.entity.TraceObjects;
import com.dalrimex.j2ee.agent.log.Logger;
import com.dalrimex.j2ee.agent.thread.TraceThread;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.util.ArrayList;
import java.util.HashMap;

public class LiveConnectionTracer {
    private static HashMap connectionPools = new HashMap();
    private static HashMap driverNames = new HashMap();

    public LiveConnectionTracer() {
    }

    public static LiveConnectionObject getLiveConnectionObject(Connection conn, String jdbcUrl, String userId) {
        // The key is the decimal hashCode of jdbcUrl and userId joined, with a null part written
        // as "null"; for example "a" and "b" give "ab".hashCode() = 97*31+98 = 3105, so the key is
        // "3105".
        String poolKey = Integer.toString(((new StringBuffer(String.valueOf(jdbcUrl))).append(userId)).toString().hashCode());
        LiveConnectionObject lco = null;

        try {
            lco = (LiveConnectionObject)connectionPools.get(poolKey);
            // An unknown key returns null without touching conn.
            if (lco == null) return (LiveConnectionObject) null;
            lco.setRelationInfoData(conn, false);
        } catch (Exception e) {
            Logger.warn(e.getMessage());
        }

        return lco;
    }

    /**
     * Holds connections whose URL, user and product name were all null at registration; the list
     * is replaced rather than cleared when drained.
     */
    private static ArrayList pendingConnections = new ArrayList();

    public static void createLivePhysicalConnectionObjectLater() {
        String jdbcUrl = null;
        String userName = null;
        String driverVersion = null;
        String databaseProductName = null;
        String databaseProductVersion = null;
        String poolKey = null;
        LiveConnectionObject lco = null;
        ArrayList tmpConnections;
        // The list is swapped for an empty one under the lock, so the metadata calls below run
        // without holding it, and connections queued meanwhile go to the new list.
        synchronized(LiveConnectionTracer.class) {
        if(pendingConnections.size() == 0)
            return;

        tmpConnections = pendingConnections;

        pendingConnections = new ArrayList();
        }
        for(int k = 0; k < tmpConnections.size(); ++k) {
            Connection conn = (Connection)tmpConnections.get(k);
            try {
                // Any metadata failure drops that connection silently; it is not queued again, and
                // a closed connection is skipped the same way.
                DatabaseMetaData meta = conn.getMetaData();
                userName = meta.getUserName();
                jdbcUrl = meta.getURL();
                driverVersion = meta.getDriverVersion();
                databaseProductName = meta.getDatabaseProductName();
                databaseProductVersion = meta.getDatabaseProductVersion();
                if(!conn.isClosed())
                    createLivePhysicalConnectionObject(jdbcUrl, userName, databaseProductName, driverVersion, databaseProductVersion, conn);
            }catch(Exception e) {
            }
        }
    }

    /**
     * When URL, user and product name are all null, conn is queued and returned itself; otherwise
     * the PrefixedKey is returned, not the pool entry. The first registration for a key creates
     * the entry, and each later one adds one to countLive.
     */
    public synchronized static Object createLivePhysicalConnectionObject(String jdbcUrl, String userName, String databaseProductName, String driverVersion, String databaseProductVersion, Connection conn) {
        if(jdbcUrl == null && userName == null && databaseProductName == null) {
            pendingConnections.add(conn);
            return conn;
        }

        PrefixedKey prefixedKey = new PrefixedKey(jdbcUrl, userName);
        Object o = connectionPools.get(prefixedKey.hash);
        // driverNames serves as a set, so the driver message is logged only the first time each
        // product name is seen, once with each logger flag.
        if(databaseProductName != null && driverNames.get(databaseProductName) == null) {
            driverNames.put(databaseProductName, databaseProductName);
            Logger.info((new StringBuffer("JDBC Driver Loaded.. Product Name[")).append(databaseProductName).append("], Driver Version[").append(driverVersion).append("], Database Version[").append(databaseProductVersion).append("]").toString(), true);
            Logger.info((new StringBuffer("JDBC Driver Loaded.. Product Name[")).append(databaseProductName).append("], Driver Version[").append(driverVersion).append("], Database Version[").append(databaseProductVersion).append("]").toString(), false);
        }
        LiveConnectionObject lco;
        if(o == null) {
            lco = new LiveConnectionObject(databaseProductName, jdbcUrl, userName, prefixedKey.hash, conn);
            // The new entry is stored under its own poolKey field.
            connectionPools.put(lco.poolKey, lco);
        } else {
            lco = (LiveConnectionObject)o;
            ++lco.countLive;
            if(Config._debugLiveGetConnection) {
                Logger.debug((new StringBuffer("createLivePhysical =")).append(lco != null?(new StringBuffer(String.valueOf(lco.poolKey))).append(",").append(lco.countLive).toString():"-").toString());
            }
        }
        return prefixedKey;
    }

    /**
     * countUsed rises only while it is below countLive, so this method never pushes it past
     * countLive. An unknown key returns before any logging or leak tracking.
     */
    public synchronized static void getConnection(String poolKey, String usedPoolKey, Exception se) {
        LiveConnectionObject lco = (LiveConnectionObject)connectionPools.get(poolKey);
        if(lco == null) return;
        if(lco.countUsed < lco.countLive) ++lco.countUsed;

        if(Config._debugLiveGetConnection) {
            Logger.debug((new StringBuffer("getConnection poolKey=")).append(poolKey).append(", connectionHashCode=").append(usedPoolKey).append(", lco=").append(lco != null?(new StringBuffer(String.valueOf(lco.countUsed))).append(",").append(lco.countLive).toString():"-").toString());
        }

        if(Config.connLeakTrace) {
            TraceObjects to = TraceThread.getThreadTraceObjects();
            if(to != null) to.addUsedConnection(se, usedPoolKey);
        }

    }

    /**
     * countUsed never drops below 0. Unlike getConnection, an unknown key still logs and still
     * removes the connection from the thread's leak list.
     */
    public synchronized static void returnConnection(String poolKey, String usedPoolKey) {
        LiveConnectionObject lco = (LiveConnectionObject)connectionPools.get(poolKey);
        if(lco != null && lco.countUsed > 0) {
            --lco.countUsed;
        }

        if(Config._debugLiveReturnConnection) {
            Logger.debug((new StringBuffer("returnConnection poolKey=")).append(poolKey).append(", connectionHashCode=").append(usedPoolKey).append(", lco=").append(lco != null?(new StringBuffer(String.valueOf(lco.countUsed))).append(",").append(lco.countLive).toString():"-").toString());
        }

        if(Config.connLeakTrace) {
            TraceObjects to = TraceThread.getThreadTraceObjects();
            if(to != null) to.removeUsedConnection(usedPoolKey);
        }

    }

    /**
     * Builds the key like getLiveConnectionObject, as the hashCode of password followed by
     * poolKey; either argument null does nothing.
     */
    public static void close(String password, String poolKey) {
        if(password == null || poolKey == null) {
            return;
        }

        poolKey = Integer.toString(((new StringBuffer(String.valueOf(password))).append(poolKey)).toString().hashCode());
        close(poolKey);
    }

    /**
     * countLive never drops below 0, and countUsed is left unchanged.
     */
    public synchronized static void close(String poolKey) {
        LiveConnectionObject lco = (LiveConnectionObject)connectionPools.get(poolKey);
        if(lco != null && lco.countLive > 0) {
            --lco.countLive;
        }

        if(Config._debugLiveReturnConnection) {
            Logger.debug((new StringBuffer("closePhysical =")).append(lco != null?(new StringBuffer(String.valueOf(poolKey))).append(",").append(lco.countLive).toString():"-").toString());
        }

    }

    /**
     * Returns the shared map itself, so callers read it without the class lock.
     */
    public static HashMap getConnectionPools() {
        return connectionPools;
    }
}
