/*
 * Decides whether an object returned by a naming lookup is replaced by a tracing wrapper: a plain
 * javax.sql.DataSource becomes a WrapDataSource, and a naming Context under the component
 * environment becomes a WrapContext, both tagged with the given URL or JNDI name. Agent
 * initialization, lite mode or any disabled JDBC tracing setting hands the object back unchanged.
 */
package com.dalrimex.j2ee.agent.gw;

import com.dalrimex.j2ee.agent.config.Config;
import com.dalrimex.j2ee.agent.core.AgentManager;
import com.dalrimex.j2ee.agent.log.Logger;
import com.dalrimex.j2ee.agent.thread.TraceThread;
import com.dalrimex.j2ee.agent.util.Util;
import com.dalrimex.j2ee.agent.wrap.WrapContext;
import com.dalrimex.j2ee.agent.wrap.WrapDataSource;

import javax.naming.Context;

public class DataSourceGW {


    public static Object wrapDataSource(Object obj, String urlorjndi){
        if(Config.isJDBCDebug()) {
            Logger.debug("DataSourceGW.wrapDataSource obj="+obj+", name="+urlorjndi
                +", Is javax.sql.DataSource="+(obj instanceof javax.sql.DataSource)
                +", Is javax.naming.Context="+(obj instanceof javax.naming.Context)
                +", Is WrapDataSource="+(obj instanceof WrapDataSource)
            );
            if(Config.traceJdbcDebugStackTraceEnable){
                Logger.debug(Util.excpetionToStacktraceString(new Exception()));
            }
        }

        // Checked before the try, so during agent startup nothing is wrapped.
        if(AgentManager.initializing) return obj;
        if(Config.isLiteVersion()) return obj;
        try{
            if(!Config.traceJdbcEnable) return obj;
            if(!Config.traceJdbcDatasource) return obj;
            // With datasource caching off, wrapping happens only on a thread that already carries
            // trace objects.
            if(!Config.traceJdbcDatasourceCache && TraceThread.getThreadTraceObjects()==null){
                return obj;
            }
            // Skipping WrapDataSource keeps an already wrapped source from being wrapped twice; an
            // object that is both DataSource and Context takes this branch.
            if (obj instanceof javax.sql.DataSource && !(obj instanceof WrapDataSource)) {
                javax.sql.DataSource oco = (javax.sql.DataSource) obj;
                obj = new WrapDataSource(oco, urlorjndi);
            } else if((urlorjndi.startsWith("java:comp/env") || urlorjndi.startsWith("java:/comp/env")) && obj instanceof javax.naming.Context){
                obj = new WrapContext((Context)obj, urlorjndi);
            }
        }catch(Exception e){
            Logger.error("InitialContext.lookup error : " + e.getMessage());
        }
        return obj;
    }

}
