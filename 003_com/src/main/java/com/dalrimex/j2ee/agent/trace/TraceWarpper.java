/*
 * Tracks the trace objects of the threads currently active, keyed by thread name, and counts how
 * many were set and how many were cleared.
 */
package com.dalrimex.j2ee.agent.trace;

import com.dalrimex.j2ee.agent.config.Config;
import com.dalrimex.j2ee.agent.entity.TraceObjects;
import com.dalrimex.j2ee.agent.log.Logger;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class TraceWarpper {
	/**
	 * A second set under the same thread name replaces the earlier entry, so the map size can be
	 * lower than inCount minus outCount.
	 */
	private static Map<String, TraceObjects> hmActiveThreadTraceObjects = new ConcurrentHashMap<String, TraceObjects>();
	public static int inCount = 0;
	public static int outCount = 0;
	
	public static void setThreadTraceObjects(TraceObjects tos) {
		TraceObjects in = hmActiveThreadTraceObjects.put(tos.threadName, tos);
		// The debug line shows the counts from before this call is added.
		if(Config._isDebugActiveServiceManageInfo) Logger.debug(">> setThreadTraceObjects  inCnt="+inCount+", outCnt="+outCount+", tos.threadName="+tos.threadName+", Obj ="+in);
		synchronized(TraceWarpper.class) { inCount++; }
	}
	
	public static void clearThreadTraceObjects(TraceObjects tos) {
		TraceObjects out = hmActiveThreadTraceObjects.remove(tos.threadName);
		if(Config._isDebugActiveServiceManageInfo) Logger.debug(">> clearThreadTraceObjects  inCnt="+inCount+", outCnt="+outCount+", tos.threadName="+tos.threadName+", Obj ="+out);
		synchronized(TraceWarpper.class) { outCount++; }
	}
	
	public static List<TraceObjects> getActiveTraceObjects() {
		// Copies the values into a new list, so later set or clear calls do not change the list a
		// caller already holds.
		return new ArrayList<TraceObjects>(hmActiveThreadTraceObjects.values());
	}

	public static int getActiveTraceObjectsCnt() {
		return hmActiveThreadTraceObjects.size();
	}
}
