/*
 * On the first servlet entry, lazily creates the shared HTTP tracer through HttpTraceFactory using
 * the request's class loader. It also sets up JDBC connection wrapping once, either through
 * DBTraceFactory or by calling ConnectionTrace directly, depending on Config. Every call then
 * wraps its arguments in an ExecutionInfo and returns the tracer's result.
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
	
	/**
	 * Set once under lock; when the tracer class can't be loaded, it holds the factory's fallback,
	 * which logs and returns -1.
	 */
	public static QuavilixIHttpTrace httpTrace = null;
	public static Object servletObject;

	private static Object lock = new Object();
	public static int traceBeginServlet(Object _this, int type, Object REQ, Object RES, String accessName,
							String methodname, String signature, int returnType) throws RejectException {
		// The lock makes the null checks and the one-time setup atomic, so concurrent first
		// requests create one tracer and hook JDBC once.
		synchronized (lock) {
			// Only the first servlet instance seen is kept; later ones are ignored.
			if(servletObject ==null) {
				servletObject = _this;
			}
			if (httpTrace == null) {
				// The request's loader becomes the parent of the jar loader, and LoaderManager
				// caches one loader per parent and jar.
				httpTrace =  HttpTraceFactory.create(REQ.getClass().getClassLoader());
				if (Config.isTraceJdbcWrapperClassAutoAttach) {
					if (DBTraceFactory.create(REQ.getClass().getClassLoader()).isHookingSuccess()) {
						Logger.info("[HTTP] JDBC Connection Wrapper Hooking Success");
					} else {
						Logger.info("[HTTP] JDBC Connection Wrapper Hooking Fail");
					}
				} else {
					Logger.info("[HTTP] JDBC Connection Wrapper Hooking Manual Mode");
					try {
						ConnectionTrace.setConnectionTrace();
						Logger.info("[HTTP] JDBC Connection Wrapper Hooking Success");
					} catch (Exception e) {
						Logger.error("[HTTP] JDBC Connection Wrapper Hooking Fail[Exception] : " + e.getMessage());
					} catch (NoClassDefFoundError e) {
						Logger.error("[HTTP] JDBC Connection Wrapper Hooking Fail[NoClassDefFoundError] : " + e.getMessage());
					}
				}
			}
		}
		ExecutionInfo ei = new ExecutionInfo(_this, type, accessName,methodname, signature, returnType,new Object[]{REQ, RES} );
		// The shown factory never returns null, so after the block above this call always has a
		// target.
		return httpTrace.traceBeginServlet(ei);
	}
}
