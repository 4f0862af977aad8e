/*
 * Wraps an object returned from a naming lookup so that JDBC use through it can be traced. A
 * DataSource that is not already wrapped becomes a WrapDataSource, and a naming Context under
 * java:comp/env becomes a WrapContext, so lookups made through that context can be wrapped in
 * turn. In every other case the object comes back unchanged, as it also does during agent
 * initialization, in the lite version, or when JDBC or data source tracing is off. Exceptions are
 * logged and the original object is returned.
 */
package com.dalrimex.j2ee.agent.gw;

import com.dalrimex.j2ee.agent.core.AgentCore;
import com.dalrimex.j2ee.agent.config.Config;
import com.dalrimex.j2ee.agent.log.Logger;
import com.dalrimex.j2ee.agent.thread.TraceThread;
import com.dalrimex.j2ee.agent.util.Util;
import com.dalrimex.j2ee.agent.wrap.WrapContext;
import com.dalrimex.j2ee.agent.wrap.WrapDataSource;

import javax.naming.Context;
import javax.sql.DataSource;

public class DataSourceGW {

	public static Object wrapDataSource(Object obj, String name) {

		if (Config.isJDBCDebug()) {
			Logger.debug("DataSourceGW.wrapDataSource obj=" + obj + ", name=" + name + ", Is javax.sql.DataSource=" + (obj instanceof DataSource)
					+ ", Is javax.naming.Context=" + (obj instanceof Context) + ", Is WrapDataSource=" + (obj instanceof WrapDataSource));

			if (Config.traceJdbcDebugStackTraceEnable)
				Logger.debug(Util.excpetionToStacktraceString(new Exception()));
		}

		if (AgentCore.initializing)
			return obj;
		
		if (Config.isLiteVersion())
			return obj;

		try {
			if (!Config.traceJdbcEnable || !Config.traceJdbcDatasource)
				return obj;

			// With caching off, wrapping happens only while the current thread carries trace
			// objects. With caching on, objects looked up outside a trace are wrapped too.
			if (!Config.traceJdbcDatasourceCache) {
				if (TraceThread.getThreadTraceObjects() == null) {
					return obj;
				}
			}

			// Excluding WrapDataSource stops an already wrapped source from being wrapped a second
			// time when it is looked up again.
			if (obj instanceof DataSource && !(obj instanceof WrapDataSource)) {
				DataSource ds = (DataSource) obj;
				return new WrapDataSource(ds, name);
			} else if ((name.startsWith("java:comp/env") || name.startsWith("java:/comp/env")) && (obj instanceof Context)) {
				Context ctx = (Context) obj;
				WrapContext wc = new WrapContext(ctx, name);
				return wc;
			}
		} catch (Exception e) {
			Logger.error("InitialContext.lookup error : " + e.getMessage());
		}

		return obj;
	}

}
