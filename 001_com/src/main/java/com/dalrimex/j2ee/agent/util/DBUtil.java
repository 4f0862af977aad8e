/*
 * Sets Oracle session attributes through stored procedure calls on the given connection. Each
 * method returns true on success and false on a null connection or any exception, closing the
 * statement on both paths.
 */
package com.dalrimex.j2ee.agent.util;

import com.dalrimex.j2ee.agent.config.Config;
import com.dalrimex.j2ee.agent.entity.TraceObjects;
import com.dalrimex.j2ee.agent.thread.TraceThread;

import java.sql.CallableStatement;
import java.sql.Connection;

public class DBUtil {
    public DBUtil() {
    }

    public static boolean setApplicationModuleInfo(Connection con, String module, String action) {
        CallableStatement cst = null;
        if(con == null) return false;

        try {
            cst = con.prepareCall("{call SyS.DBMS_APPLICATION_INFO.SET_MODULE( ?, ? )}");
            cst.setString(1, module);
            cst.setString(2, action);
            cst.executeQuery();
            cst.close();
            return true;
        } catch (Exception e) {
            if(cst != null) try { cst.close(); } catch (Exception ignored) { }
            return false;
        }
    }

    public static boolean setApplicationClientInfo(Connection con, String clientInfo) {
        CallableStatement cst = null;
        TraceObjects to = null;
        if(con == null) return false;
        to = TraceThread.getThreadTraceObjects();
        // Without trace objects on this thread, no call is made and false is returned.
        if(to == null) return false;
        try {
            // The call runs with the thread's traceEnable flag off, and both the success and the
            // failure path set it back to true.
            to.traceEnable = false;
            // A value of 1 selects SET_CLIENT_INFO; any other value selects
            // DBMS_SESSION.SET_IDENTIFIER.
            if(Config.traceJdbcApplicationInfoType == 1) {
                cst = con.prepareCall("{call SyS.DBMS_APPLICATION_INFO.SET_CLIENT_INFO( ? )}");
            } else  {
                cst = con.prepareCall("{call SyS.DBMS_SESSION.SET_IDENTIFIER( ? )}");
            }
            cst.setString(1, clientInfo);
            cst.executeQuery();
            cst.close();
            to.traceEnable = true;
            return true;
        } catch (Exception e) {
            if(cst != null) try { cst.close(); } catch (Exception ignored) { }
            to.traceEnable = true;
            return false;
        }
    }
}
