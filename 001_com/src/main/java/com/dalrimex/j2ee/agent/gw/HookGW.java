/*
 * Routes JDBC connections through an installed ConnectionTraceInterface so that traced requests
 * get wrapped connections. The tracer sits in a static field shared by all threads, and until
 * setConnectionTrace installs one, every connection passes through unchanged. Connections without
 * a URL are wrapped whenever tracing is on for the current thread. DriverManager connections are
 * also logged once per URL and wrapped only when the URL starts with a configured pool name
 * prefix.
 */
package com.dalrimex.j2ee.agent.gw;

import com.dalrimex.j2ee.agent.config.Config;
import com.dalrimex.j2ee.agent.jdbc.ConnectionTraceInterface;
import com.dalrimex.j2ee.agent.log.Logger;
import com.dalrimex.j2ee.agent.thread.TraceThread;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;

public class HookGW {
    
    /**
     * Used as a set of URLs already logged, each stored as key and value; guarded by synchronizing
     * on the map itself.
     */
    private static HashMap urlsSeen = new HashMap();
    private static ConnectionTraceInterface connectionTrace = null;

    public static void setConnectionTrace(ConnectionTraceInterface ct) {
        connectionTrace = ct;
        Logger.info("Quavilix ConnectionTrace Hooking Success");
    }
    public static ConnectionTraceInterface getConnectionTracer() {
        return connectionTrace;
    }
    
    public static Connection getConnection(Connection oco) throws SQLException{
    	if(Config.isLiteVersion()) return oco;
    	
    	try{
	        if(!Config.traceJdbcConnectionWrappingEnable) return oco;
	        if(!Config.traceJdbcEnable) return oco;
	        if(TraceThread.getThreadTraceObjects()==null) return oco;
	    	
	        if(connectionTrace == null || oco == null) return oco;
	        return connectionTrace.getConnection(oco, null);
    	}catch(Exception e){
    		e.printStackTrace();
    		return oco;
    	}
    }
    
    public static Connection getConnection(String url, Connection oco) throws SQLException {
    	if(Config.isLiteVersion()) return oco;
    	
        // Computed before the try so the log line below can mark configured URLs.
        boolean bIsValidUrl = isPoolUrl(url);
        
    	try{
            if(url != null) {
                synchronized(urlsSeen) {
                    if(urlsSeen.get(url) == null) {
                        // Caps the log-once set at 1000 distinct URLs; beyond that, new URLs are
                        // neither stored nor logged, which keeps the map bounded.
                        if(urlsSeen.size() < 1000) {
                            Logger.info("Called DriverManager URL : " + url + (bIsValidUrl?" Configured":""));
                            urlsSeen.put(url, url);
                        }
                    }
                }
            }

	        if(!Config.traceJdbcConnectionWrappingEnable) return oco;
	        if(!Config.traceJdbcEnable) return oco;
	        if(TraceThread.getThreadTraceObjects()==null) return oco;

	        if(connectionTrace == null || oco == null || Config.jdbcDriverManagerPoolNamePrefixes==null) return oco;
	        // For example, with prefixes {"jdbc:a"}, the URL "jdbc:a:x" is wrapped and "jdbc:b:x"
	        // is returned as is.
	        if(!bIsValidUrl) return oco;

	        return connectionTrace.getConnection(oco, url);
    	}catch(Exception e){
    		e.printStackTrace();
    		return oco;
    	}
    }
    
    /**
     * True when url begins with any configured prefix; a null url, a null array or an empty array
     * all give false.
     */
    private static boolean isPoolUrl(String url){
    	if(url==null) return false;
    	if(Config.jdbcDriverManagerPoolNamePrefixes == null) return false;
    	if (Config.jdbcDriverManagerPoolNamePrefixes.length > 0) {
    		for(int i=0;i<Config.jdbcDriverManagerPoolNamePrefixes.length;i++){
    			if(url.startsWith(Config.jdbcDriverManagerPoolNamePrefixes[i])){
    				return true;
    			}
    		}
    		return false;
    	}
    	return false;
    }
}
