/*
 * Starts tracing of a servlet call and, on the first call only, sets up the shared HTTP trace and
 * JDBC connection tracing. That first call, under the lock, stores the servlet object and builds
 * the HTTP trace from the request's class loader. It then either loads a connection trace through
 * DBTraceFactory or calls ConnectionTrace.setConnectionTrace directly, as Config chooses. Every
 * call then wraps its arguments in an ExecutionInfo and returns the HTTP trace's result.
 */
package com.quavilix.j2ee.agent.hooking.attach;

import com.quavilix.j2ee.agent.entity.ExecutionInfo;
import com.quavilix.j2ee.agent.proxy.DBTraceFactory;
import com.quavilix.j2ee.agent.proxy.QuavilixIHttpTrace;
import com.quavilix.j2ee.agent.proxy.HttpTraceFactory;
import com.dalrimex.j2ee.agent.config.Config;
import com.dalrimex.j2ee.agent.entity.RejectException;
import com.dalrimex.j2ee.agent.jdbc.ConnectionTrace;
import com.dalrimex.j2ee.agent.jdbc.ConnectionTraceInterface;
import com.dalrimex.j2ee.agent.log.Logger;

public class HttpServletAttach {
	// Servlet Hooking Begin!!
	public static QuavilixIHttpTrace httpTrace = null;
	
	/**
	 * Guards the one-time setup so that concurrent first requests create the HTTP trace only once.
	 */
	private static Object lock = new Object();
	public static Object servletObject;

	public static int traceBeginServlet(Object objClass, int type,
			Object req, Object res, String methodPrefix, String methodName,
			String sigParam, int isVoid) throws RejectException {		
		synchronized (lock) {
			if (servletObject == null) {
				servletObject = objClass;
			}
			if (httpTrace == null) {
				httpTrace = HttpTraceFactory.create(req.getClass()
						.getClassLoader());
				if(Config.isTraceJdbcWrapperClassAutoAttach){
					ConnectionTraceInterface connTrace = DBTraceFactory.create(req.getClass().getClassLoader());
					if(connTrace.isHookingSuccess()){
						Logger.info("[HTTP] JDBC Connection Wrapper Hooking Success");
					}else {
						Logger.info("[HTTP] JDBC Connection Wrapper Hooking Fail");
					}
				}else {
					Logger.info("[HTTP] JDBC Connection Wrapper Hooking Manual Mode");
					try {
						ConnectionTrace.setConnectionTrace();
						Logger.info("[HTTP] JDBC Connection Wrapper Hooking Success");
					} catch (Exception e) {
						Logger.error("[HTTP] JDBC Connection Wrapper Hooking Fail[Exception] : "+e.getMessage());
					} catch (NoClassDefFoundError e) {
						Logger.error("[HTTP] JDBC Connection Wrapper Hooking Fail[NoClassDefFoundError] : "+e.getMessage());
					}
				}
			}
		}
		
		// The request and response are passed as a two-element array, request first.
		ExecutionInfo excute = new ExecutionInfo(objClass, type,
				methodPrefix, methodName, sigParam, isVoid, new Object[] { req,
						res });
		return httpTrace.traceBeginServlet(excute);
	}
}
