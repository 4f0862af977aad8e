/*
 * Decides whether an object returned from a JNDI lookup is handed back unchanged or wrapped for
 * JDBC tracing. wrapDataSource runs a chain of early returns (boot phase, lite mode, tracing
 * switched off, and no trace objects on the thread when the datasource cache is off). Only after
 * those does it wrap a plain DataSource or an env-scoped naming Context. Any exception falls back
 * to the original object.
 */
package com.dalrimex.j2ee.agent.gw;

import com.dalrimex.j2ee.agent.config.Config;
import com.dalrimex.j2ee.agent.entity.TraceObjects;
import com.dalrimex.j2ee.agent.log.Logger;
import com.dalrimex.j2ee.agent.main.MainServer;
import com.dalrimex.j2ee.agent.thread.TraceThread;
import com.dalrimex.j2ee.agent.util.Util;
import com.dalrimex.j2ee.agent.wrap.WrapContext;
import com.dalrimex.j2ee.agent.wrap.WrapDataSource;

import javax.naming.Context;
import javax.sql.DataSource;

// javax.naming.InitialContext Class 로 부터 wrapDataSource 메쏘드가 호출 된다
// lookup() 메쏘드를 사용 할 경우 wrapDataSource 메쏘드가 호출 되며
// DataSource 객체이면 WrapDataSource 로 리턴하고
// javax.naming.Context 객체이면 WrapContext 로 리턴한다
public class DataSourceGW {
	public static Object wrapDataSource(Object obj, String name) {
		TraceObjects tos = null;
		if (Config.isJDBCDebug()) {
			Logger.debug("DataSourceGW.wrapDataSource obj="+obj+", name="+name+
					", Is javax.sql.DataSource="+(obj instanceof DataSource)+
					", Is javax.naming.Context="+(obj instanceof Context)+
					", Is WrapDataSource="+(obj instanceof WrapDataSource)
					);
			if (Config.traceJdbcDebugStackTraceEnable) {
				Logger.debug(Util.excpetionToStacktraceString(new Exception()));
			}
		}
		if (MainServer.isBoot) {
			return obj;
		}
		if (Config.isLiteVersion()) {
			return obj;
		}
		try{
			if (!Config.traceJdbcEnable
					|| !Config.traceJdbcDatasource
					) {
				return obj;
			}

			// With the cache off, wrapping happens only inside a traced request. With it on, this
			// check is skipped, so lookups outside a request are wrapped too.
			if (!Config.traceJdbcDatasourceCache) {
				tos = TraceThread.getThreadTraceObjects();
				
				if (tos == null)
					return obj;
			}

			// Excluding WrapDataSource stops an already wrapped object from being wrapped a second
			// time.
			if ((obj instanceof DataSource) && !(obj instanceof WrapDataSource)) {
				DataSource ds = (DataSource) obj;
				return new WrapDataSource(ds, name);
			} else if ((name.startsWith("java:comp/env") || name.startsWith("java:/comp/env")) && (obj instanceof Context)) {
				return new WrapContext((Context) obj, name);
			} else {
				return obj;
			}
		}catch(Exception e){
			Logger.error("InitialContext.lookup error : "+e.getMessage());
			return obj;
		}

	}

}
