/*
 * Servlet filter that starts the monitoring agent from filter init-params or JVM properties and
 * wraps each request in trace begin and end calls. init stores the FilterConfig and returns early
 * when an agent already exists. Otherwise it copies init-params into system properties where the
 * JVM has none, then starts the agent through Config.setMateStart and AgentManager.getInstance.
 * doFilter pairs traceBeginServlet with exactly one traceEnd call and passes it the trace id
 * returned at the start.
 */
package com.dalrimex.j2ee.agent.mate;

import com.dalrimex.j2ee.agent.bcel.attach.HttpServletAttach;
import com.dalrimex.j2ee.agent.core.AgentManager;
import com.dalrimex.j2ee.agent.config.Config;
import com.dalrimex.j2ee.agent.gw.TraceGW;
import com.dalrimex.j2ee.agent.log.Console;
import com.dalrimex.j2ee.agent.util.StringUtil;
import com.dalrimex.j2ee.agent.util.Util;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

public class QuavilixMateFilter implements Filter {
    protected  FilterConfig filterConfig =null;
    
    public QuavilixMateFilter() {
    }

    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
        // If traceBeginServlet throws one of the caught types, this stays -1 and traceEnd receives
        // -1.
        int traceId = -1 ;
        try {
    		traceId = HttpServletAttach.traceBeginServlet( request,1, request,response,"public void","javax.servlet.http.HttpServlet.service","(ServletRequest,ServletResponse)",1);
    		chain.doFilter(request, response);
        	// Every exception takes the exception overload; errors always propagate.
        	TraceGW.traceEnd(this, 1, "public void","javax.servlet.http.HttpServlet.service", "(ServletRequest,ServletResponse)", traceId,"");
        	
        }  catch( IOException e) {
        	// rethrow unless traceEnd reports the call as handled (1)
        	int tracedBy = TraceGW.traceEnd( this, 1,"public void","javax.servlet.http.HttpServlet.service", "(ServletRequest,ServletResponse)", e, traceId);
        	if( tracedBy !=1 ) {
        		throw e;
        	}
		} catch (ServletException e) {
			// This branch follows the IOException branch: the exception is swallowed only when
			// traceEnd returns 1.
			int tracedBy = TraceGW.traceEnd( this, 1,"public void","javax.servlet.http.HttpServlet.service", "(ServletRequest,ServletResponse)", e, traceId);
			if( tracedBy !=1 ) {
				throw e;
			} 
		} catch (RuntimeException e) {
			int tracedBy = TraceGW.traceEnd( this, 1,"public void","javax.servlet.http.HttpServlet.service", "(ServletRequest,ServletResponse)", e, traceId);
			if( tracedBy !=1 ) {
				throw e;
			}
		} catch (Error e) {
			// traceEnd's return value is ignored here, so an Error is rethrown whatever traceEnd
			// reports.
			TraceGW.traceEnd( this, 1,"public void","javax.servlet.http.HttpServlet.service", "(ServletRequest,ServletResponse)", e, traceId);
			throw e;
		}

    }

    public void destroy() {
        try {
            filterConfig = null;
        }
        catch(Exception ne) {
        }
    }

	public FilterConfig getFilterConfig() {
		return null;
	}
    public void setFilterConfig(FilterConfig filterConfig) {
        this.filterConfig = filterConfig;
    }
    
    public void init(FilterConfig filterConfig) throws ServletException {
    	this.filterConfig = filterConfig;
    	// When an agent already exists only filterConfig is kept, so a second filter instance does
    	// not start another agent.
    	if( AgentManager.instanceCreated ) {
    		return ;
    	} else {
    		String mateHome 	= null ;
    		String mateConfig 	= null; 
    		// An exception while reading init-params leaves both values null, and null then counts
    		// as not set.
    		try {
    			mateHome 	= filterConfig.getInitParameter("quavilix_home");
    			mateConfig  = filterConfig.getInitParameter("quavilix_config");
    		} catch (Exception e) {
    		}
    		String sysHome 		= null ; 
    		String sysConfig  	= null; 
    		sysHome 	= Util.getSystemProperties("quavilix_home",null);
        	sysConfig 	= Util.getSystemProperties("quavilix_config",null);
        	//jvm의 옵션이 우선
        	if (sysHome ==null ) {
        		if (mateHome != null)
        			System.setProperty("quavilix_home", mateHome);
        		// This flag is cleared whenever the JVM lacks quavilix_home, even when the
        		// init-param is also absent.
        		Config.readAgentHomeJVM=false ;
        	}
        	if (sysConfig ==null) {
        		if (mateConfig != null)
        			System.setProperty("quavilix_config", mateConfig);
        		Config.readAgentConfigJVM=false ;
        	}
        	// The agent starts unless home and config are empty in both the init-params and the JVM.
        	if ( StringUtil.isEmpty(mateHome) && StringUtil.isEmpty(sysHome) && StringUtil.isEmpty(mateConfig) && StringUtil.isEmpty(sysConfig)) {
        		Console.printf("Eleivosr Mate not Running ( cause : quavilix_home & quavilix_config Not Setting !!!) ");
        	} else {
        		//Agent 시작
        		Config.setMateStart(true);
        		// The System.setProperty calls above run before this, so the copied values are
        		// already in place when the agent starts.
        		AgentManager.getInstance();
        	}
        }
    }
}
