/*
 * Called by instrumented servlet code when a servlet method begins. The first call builds the
 * shared HTTP trace and sets up JDBC connection tracing. Each call then wraps its details in an
 * ExecutionInfo and hands it to that trace. Setup runs under a lock and is skipped once httpTrace
 * is non-null.
 */
package com.quavilix.j2ee.agent.hooking.attach;

import com.quavilix.j2ee.agent.entity.ExecutionInfo;
import com.quavilix.j2ee.agent.proxy.DBTraceFactory;
import com.quavilix.j2ee.agent.proxy.QuavilixIHttpTrace;
import com.quavilix.j2ee.agent.proxy.HttpTraceFactory;
import com.dalrimex.j2ee.agent.config.Config;
import com.dalrimex.j2ee.agent.entity.RejectException;
import com.dalrimex.j2ee.agent.jdbc.ConnectionTrace;
import com.dalrimex.j2ee.agent.log.Logger;

public class HttpServletAttach {
	
	public static QuavilixIHttpTrace httpTrace = null;
	
	private static Object lock = new Object();
	public static Object servletObject = null;
	
	public static int traceBeginServlet(Object servletObj, int classIndex, Object obj1, Object obj2, String methodName, String className,
			String classLoaderName, int executionKind) throws RejectException {
		synchronized(lock) {
			// Only the first servlet object seen is kept; later ones never replace it.
			if(HttpServletAttach.servletObject == null) HttpServletAttach.servletObject = servletObj;

			if (httpTrace == null) {
				// The trace is built from obj1's class loader, so obj1 must be non-null on the
				// first call or a NullPointerException is thrown inside the lock.
				httpTrace = HttpTraceFactory.create(obj1.getClass().getClassLoader());

				if(Config.isTraceJdbcWrapperClassAutoAttach) {
					if (DBTraceFactory.create(obj1.getClass().getClassLoader()).isHookingSuccess())
						Logger.info("[HTTP] JDBC Connection Wrapper Hooking Success");
					else Logger.info("[HTTP] JDBC Connection Wrapper Hooking Fail");

				} else {
					Logger.info("[HTTP] JDBC Connection Wrapper Hooking Manual Mode");

					try {
						ConnectionTrace.setConnectionTrace();
						Logger.info("[HTTP] JDBC Connection Wrapper Hooking Success");
					} catch (Exception ex) {
						Logger.error("[HTTP] JDBC Connection Wrapper Hooking Fail[Exception] : " + ex.getMessage());
					} catch (NoClassDefFoundError er) {
						Logger.error("[HTTP] JDBC Connection Wrapper Hooking Fail[NoClassDefFoundError] : " + er.getMessage());
					}
				}
			}
		}

		// Built outside the lock; obj1 and obj2 travel together as a two-element argument array.
		ExecutionInfo info = new ExecutionInfo(servletObj, classIndex, methodName, className, classLoaderName, executionKind, new Object[] {obj1,obj2});
		return httpTrace.traceBeginServlet(info);
	}

}
