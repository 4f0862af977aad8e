/*
 * Keeps the TraceObjects of currently active threads in a concurrent map keyed by thread name, and
 * counts registrations and removals. setThreadTraceObjects and clearThreadTraceObjects pair up per
 * thread name, and getActiveTraceObjects returns a copy of the current entries.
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
	private static Map threadTraceObjects = new ConcurrentHashMap();
	/**
	 * Counts every set call, including ones that replace an existing entry, so inCnt minus outCnt
	 * can differ from the map size.
	 */
	public static int inCnt=0;
	public static int outCnt=0;
	
	/*
	 * Active TraceObjects Manage routine by the thread name
	 */
	public static void setThreadTraceObjects(TraceObjects tos) {
		// A second registration under the same thread name replaces the first; the replaced object
		// only appears in the debug log.
		Object obj=threadTraceObjects.put(tos.threadName, tos);
		if(Config._isDebugActiveServiceManageInfo) {
			Logger.debug(">> setThreadTraceObjects "
					+" inCnt="+inCnt
					+", outCnt="+outCnt
					+", tos.threadName="+tos.threadName
					+", Obj ="+obj
					);
		}
		inCnt++;
	}
	
	public static void clearThreadTraceObjects(TraceObjects tos) {
		Object obj=threadTraceObjects.remove(tos.threadName);
	
		if(Config._isDebugActiveServiceManageInfo) {
			Logger.debug(">> clearThreadTraceObjects "
					+" inCnt="+inCnt
					+", outCnt="+outCnt
					+", tos.threadName="+tos.threadName
					+", Obj ="+obj
					);
		}
		outCnt++;
	}

	public static List getActiveTraceObjects() {
		return new ArrayList(threadTraceObjects.values());
	}
	public static int getActiveTraceObjectsCnt() {
		return threadTraceObjects.size();
	}
}
