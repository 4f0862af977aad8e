/*
 * Follows the same pattern as DBTraceFactory for the HTTP tracer. It resolves a cached jar loader,
 * loads and instantiates the tracer class by name, and returns a logging fallback that answers -1
 * when the loader or the class is unavailable.
 */
package com.quavilix.j2ee.agent.proxy;

import com.quavilix.j2ee.agent.entity.ExecutionInfo;
import com.dalrimex.j2ee.agent.log.Logger;
import com.dalrimex.j2ee.agent.util.Util;

public class HttpTraceFactory {
	private static final String HTTP_TRACE_CLASS_NAME="com.quavilix.j2ee.agent.xtra.http.HttpTrace";
	public static final QuavilixIHttpTrace dummy = new QuavilixIHttpTrace() {
		public int traceBeginServlet(ExecutionInfo ei) {
			Logger.warn("traceBeginServlet Fail ..." );
			return -1;
		}
	};
	public static QuavilixIHttpTrace create(ClassLoader cl) {
		try{
			ClassLoader loader = LoaderManager.getQuavilixHttpLoader(cl);
			if(loader == null)
				return dummy;
			Class httpTrace = Class.forName(HTTP_TRACE_CLASS_NAME,true, loader);
			return (QuavilixIHttpTrace) httpTrace.newInstance();
		}catch(Throwable t){
			Logger.error("fail to create"+ Util.excpetionToStacktraceString(t));
		}
		return dummy;
	}
}
