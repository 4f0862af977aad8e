/*
 * Servlet filter that traces every request and starts the agent on first init. doFilter opens a
 * trace with traceBeginServlet, runs the rest of the chain, and closes the trace with traceEnd,
 * passing the call depth returned by the begin call. On an exception, traceEnd also receives the
 * throwable. init copies the home and config init-params into system properties when the JVM has
 * none, records which source each came from, and then starts MainServer once.
 */
package com.dalrimex.j2ee.agent.mate;

import com.dalrimex.j2ee.agent.Constants;
import com.dalrimex.j2ee.agent.bcel.attach.HttpServletAttach;
import com.dalrimex.j2ee.agent.config.Config;
import com.dalrimex.j2ee.agent.gw.TraceGW;
import com.dalrimex.j2ee.agent.log.Console;
import com.dalrimex.j2ee.agent.main.MainServer;
import com.dalrimex.j2ee.agent.util.StringUtil;
import com.dalrimex.j2ee.agent.util.Util;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

// 서블릿 요청을 trace 하는 표준 filter 구현
public class QuavilixMateFilter implements Filter {
	/**
	 * Kept from init or setFilterConfig and cleared by destroy.
	 */
	protected FilterConfig filterConfig = null;
	
	public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) 
		throws IOException, ServletException {
		// Stays -1 if traceBeginServlet throws, and the handlers then pass -1 to traceEnd.
		int quavilixCallDepth = -1;
		try {
			quavilixCallDepth = HttpServletAttach.traceBeginServlet(request,
                    Constants.TYPE_SERVLET
                    , request, response, "public void", "javax.servlet.http.HttpServlet.service", "(ServletRequest,ServletResponse)", 1);
			chain.doFilter(request, response);
            // This call is inside the try, so a RuntimeException thrown here reaches the
            // RuntimeException handler just like one from the chain.
            TraceGW.traceEnd(this, Constants.TYPE_SERVLET, "public void", "javax.servlet.http.HttpServlet.service", "(ServletRequest,ServletResponse)", quavilixCallDepth, "");
		} catch(IOException ioe) {
			int i = TraceGW.traceEnd(this, Constants.TYPE_SERVLET, "public void", "javax.servlet.http.HttpServlet.service", "(ServletRequest,ServletResponse)",ioe,quavilixCallDepth);
			// An exception is rethrown unless traceEnd returns 1, in which case it is
			// swallowed. Errors are always rethrown.
			if(i!=1) throw ioe;
		} catch(ServletException se) {
			int i = TraceGW.traceEnd(this, Constants.TYPE_SERVLET, "public void", "javax.servlet.http.HttpServlet.service", "(ServletRequest,ServletResponse)",se,quavilixCallDepth);
			if(i!=1) throw se;
		} catch(RuntimeException re) {
			int i = TraceGW.traceEnd(this, Constants.TYPE_SERVLET, "public void", "javax.servlet.http.HttpServlet.service", "(ServletRequest,ServletResponse)",re,quavilixCallDepth);
			if(i!=1) throw re;
		} catch(Error er) {
			// The return value is ignored here, unlike the other handlers.
			TraceGW.traceEnd(this, Constants.TYPE_SERVLET, "public void", "javax.servlet.http.HttpServlet.service", "(ServletRequest,ServletResponse)",er,quavilixCallDepth);
			throw er;
		}
	}
	
	public void destroy() {
		try {
			this.filterConfig = null;
		} catch (Exception e) {}
	}
	
	public FilterConfig getFilterConfig() {
		return null;
	}

	public void setFilterConfig(FilterConfig filterConfig) {
		this.filterConfig = filterConfig;
	}

	public void init(FilterConfig filterConfig) throws ServletException {
		this.filterConfig = filterConfig;
		// Once the agent has been started, a later init only stores the config.
		if(MainServer.firstInit == true) return;
		String quavilixHome = null;
		String quavilixAgentConfig = null;
		
		try {
			// A failure while reading the params is swallowed, leaving both values null.
			quavilixHome = filterConfig.getInitParameter("quavilix_home");
			quavilixAgentConfig = filterConfig.getInitParameter("quavilix_config");
		} catch (Exception e) {}
		
		String sysQuavilixHome = Util.getSystemProperties("quavilix_home", null);
		String sysQuavilixAgentConfig = Util.getSystemProperties("quavilix_config", null);
		
		// A value already set in the JVM wins: the init-param is copied into the system property
		// only when the JVM property is null.
		if(sysQuavilixHome==null)	{
			if(quavilixHome != null) System.setProperty("quavilix_home", quavilixHome); 
			// False whenever the JVM had no value, even if the init-param is also missing.
			Config.readAgentHomeJVM=false;
		}
		if(sysQuavilixAgentConfig==null) {
			if(quavilixAgentConfig != null) System.setProperty("quavilix_config", quavilixAgentConfig);
			Config.readAgentConfigJVM=false;
		}
		
		// Startup proceeds unless home and config are empty in both the init-params and the JVM.
		if(StringUtil.isEmpty(quavilixHome) && StringUtil.isEmpty(sysQuavilixHome) && StringUtil.isEmpty(quavilixAgentConfig) && StringUtil.isEmpty(sysQuavilixAgentConfig)) 
			Console.printf("Eleivosr Mate not Running ( cause : quavilix_home & quavilix_config Not Setting !!!) ");
		else {
			// The mate flag is set before getInstance, which runs the full MainServer startup on
			// its first call.
			Config.setMateStart(true);
			MainServer.getInstance();
		}
	}
}
