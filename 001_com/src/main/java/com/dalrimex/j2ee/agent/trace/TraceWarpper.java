/*
 * Tracks the TraceObjects of active threads in a ConcurrentHashMap keyed by thread name, and
 * counts registrations and removals. setThreadTraceObjects and clearThreadTraceObjects are meant
 * as a pair, one per traced thread.
 */
package com.dalrimex.j2ee.agent.trace;

import com.dalrimex.j2ee.agent.config.Config;
import com.dalrimex.j2ee.agent.entity.TraceObjects;
import com.dalrimex.j2ee.agent.log.Logger;

import java.util.HashMap;
import java.util.concurrent.ConcurrentHashMap;

public class TraceWarpper {
    private static ConcurrentHashMap activeTraceObjects = new ConcurrentHashMap();
    public static int inCount = 0;
    public static int outCount = 0;

    public static void setThreadTraceObjects(TraceObjects tos) {
        // put replaces any earlier entry for the same thread name; the replaced value is only
        // logged.
        Object obj = activeTraceObjects.put(tos.threadName, tos);
        if(Config._isDebugActiveServiceManageInfo) {
            Logger.debug((new StringBuilder(">> setThreadTraceObjects  inCnt=")).append(inCount).append(", outCnt=").append(outCount).append(", tos.threadName=").append(tos.threadName).append(", Obj =").append(obj).toString());
        }

        // The counters are raised under the class lock, but the debug lines read them without it.
        synchronized (TraceWarpper.class) {
            ++inCount;
        }
    }

    public static void clearThreadTraceObjects(TraceObjects tos) {
        Object obj = activeTraceObjects.remove(tos.threadName);
        if(Config._isDebugActiveServiceManageInfo) {
            Logger.debug((new StringBuilder(">> clearThreadTraceObjects  inCnt=")).append(inCount).append(", outCnt=").append(outCount).append(", tos.threadName=").append(tos.threadName).append(", Obj =").append(obj).toString());
        }

        synchronized (TraceWarpper.class) {
            ++outCount;
        }
    }

    public static Object getActiveTraceObjects() {
        // A copy, so later registrations do not change what the caller holds.
        return new HashMap(activeTraceObjects);
    }

    public static int getActiveTraceObjectsCnt() {
        return activeTraceObjects.size();
    }
}
