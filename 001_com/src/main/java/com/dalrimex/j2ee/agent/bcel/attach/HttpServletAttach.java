/*
 * Starts tracing an incoming servlet request: it copies request details into a new TraceObjects,
 * picks a client IP, issues an ID cookie when needed, and may reject the request before handing it
 * to TraceGW.traceBegin. A request carrying the FEM data header only has its payload queued and
 * ends with FemException. A user-agent match or a service limit hit (global active count or
 * per-URI) writes a message or forwards to a configured page, records the reject through TraceGW,
 * and ends with RejectException. Otherwise the first request does one-time setup, the detected
 * application server type guides listen-port and AJP inference, and a browser timing script may be
 * stored for injection.
 */
package com.dalrimex.j2ee.agent.bcel.attach;

import com.dalrimex.j2ee.agent.Constants;
import com.dalrimex.j2ee.agent.bcel.ClassTransformer;
import com.dalrimex.j2ee.agent.bcel.entity.LoadClass;
import com.dalrimex.j2ee.agent.bcel.ClassInstrumenter;
import com.dalrimex.j2ee.agent.config.Config;
import com.dalrimex.j2ee.agent.entity.FemException;
import com.dalrimex.j2ee.agent.entity.RejectException;
import com.dalrimex.j2ee.agent.entity.SlcConfig;
import com.dalrimex.j2ee.agent.entity.TraceObjects;
import com.dalrimex.j2ee.agent.gw.TraceGW;
import com.dalrimex.j2ee.agent.jdbc.ConnectionTrace;
import com.dalrimex.j2ee.agent.log.Console;
import com.dalrimex.j2ee.agent.log.Logger;
import com.dalrimex.j2ee.agent.log.RequestHeaderInfoLogger;
import com.dalrimex.j2ee.agent.log.UserAgentRejectLogger;
import com.dalrimex.j2ee.agent.predict.JBossConfig;
import com.dalrimex.j2ee.agent.predict.WasPredict;
import com.dalrimex.j2ee.agent.predict.WebPredict;
import com.dalrimex.j2ee.agent.thread.CommonMonitorThread;
import com.dalrimex.j2ee.agent.thread.FemTraceThread;
import com.dalrimex.j2ee.agent.thread.TraceThread;
import com.dalrimex.j2ee.agent.util.StringUtil;
import com.dalrimex.j2ee.agent.util.Util;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Holds only static state; traceBeginServlet is the single entry point and needs no instance.
 */
public class HttpServletAttach {
	/**
	 * Shared across all requests; set from the first traceAttach that gets past the FEM check and
	 * never reset here.
	 */
	public static Object traceAgent = null;
	
	/**
	 * Returns the value from TraceGW.traceBegin, or -1 when the request is skipped, is not an
	 * HttpServletRequest, or hits a non-reject exception inside the main try block.
	 */
	public static int traceBeginServlet(Object traceAttach, int trace_type,Object request, Object response, String className, 
			String methodName, String filterName, int hcode) throws RejectException {

		// Stays -1 unless the final TraceGW.traceBegin call completes, so any logged exception in
		// the main block leads to a -1 return.
		int ret = -1;
		// 0 means no service-limit reject, 1 means the global active-request limit was reached, 2
		// means the per-URI limit was reached; 1 takes priority over 2.
		int rejectCode = 0;
		SlcConfig  slcConfig = null;
		Object femId = null;
		Object serviceRejectType = null;
		Object slcRejectType = null;
		// When the current thread already has trace objects, only the request URI is passed on and
		// none of the checks below run.
		if(TraceThread.getThreadTraceObjects() != null){
			return TraceGW.traceBegin(traceAttach, 2, ((HttpServletRequest)request).getRequestURI(), 
					null , className , methodName , filterName , hcode);
		}
		
		// Filled step by step below and handed whole to TraceGW.traceBegin on every path that
		// reaches it.
		TraceObjects traceObjects = new TraceObjects();

		if (request instanceof HttpServletRequest) {
			HttpServletRequest httpRequest = (HttpServletRequest) request;
			HttpServletResponse  httpResponse = (HttpServletResponse)response;
			traceObjects.uri = httpRequest.getRequestURI();

			String agent = httpRequest.getHeader("user-agent");
			traceObjects.setUserAgentInfo(agent);
			traceObjects.remoteIP = httpRequest.getRemoteAddr();
			traceObjects.setQueryString(httpRequest.getQueryString());
			traceObjects.method = httpRequest.getMethod();
			// Read before any forward is made here; a non-null value means this request is the
			// forward that an earlier reject produced.
			Object slcRejected = httpRequest.getAttribute("QUAVILIX_SLC_REJECT");
			traceObjects.requestContentType = httpRequest.getContentType();
			traceObjects.httpServletRequest = request;
			traceObjects.httpServletResponse = response;
			traceObjects.httpConnection = httpRequest.getHeader("connection");
			traceObjects.httpProxyConnection = httpRequest.getHeader("Proxy-Connection");
			traceObjects.httpRequestedSessionId = httpRequest.getRequestedSessionId();
			// Built as host:port, for example "app.local:8080", and later passed to WebPredict to
			// learn the domains this server answers.
			traceObjects.domainName = new StringBuffer().append(httpRequest.getServerName()).append(":").append(httpRequest.getServerPort()).toString(); 
			
			// Both early returns happen before cookies, counters or rejects, so ignored URLs and
			// reject forwards are neither counted nor traced.
			if(traceObjects.isIgnoreUrl()){
				return -1;
			}
			// Stops the forwarded reject page from being rejected and forwarded again in a loop.
			if(slcRejected !=null){
				return -1;
			}
			
			// x-forwarded-for
			/** X-Forwarded-For or Proxy-Client-IP or WL-Proxy-Client-IP:실제 IP */
			String ip = null;
			try{
				// A configured header takes precedence; only a null or empty value from it falls
				// back to the chain below, so its value is used even when it reads "unknown".
				if ( Config.ipHeaderKey != null && !Config.ipHeaderKey.equals("")) {
					ip = httpRequest.getHeader(Config.ipHeaderKey);
				}
			}catch(Exception e){
				Logger.warn("traceBeginServlet ipHeaderKey Exception="+e.getMessage());
			}            
			// Each fallback header is tried in turn while the value is null, empty or "unknown"
			// (any case), ending at the socket address; the chosen header value is stored whole,
			// with no splitting of comma-separated lists.
			if (ip == null || ip.length() == 0) {
				ip = httpRequest.getHeader("X-Forwarded-For");
				if (ip == null || ip.length() == 0 || "unknown".equalsIgnoreCase(ip)) {
					ip = httpRequest.getHeader("Proxy-Client-IP");
				}
				if (ip == null || ip.length() == 0 || "unknown".equalsIgnoreCase(ip)) {
					ip = httpRequest.getHeader("WL-Proxy-Client-IP"); //WEBLOGIC
				}
				if (ip == null || ip.length() == 0 || "unknown".equalsIgnoreCase(ip)) {
					ip = httpRequest.getHeader("HTTP_CLIENT_IP");
				}
				if (ip == null || ip.length() == 0 || "unknown".equalsIgnoreCase(ip)) {
					ip = httpRequest.getHeader("HTTP_X_FORWARDED_FOR");
				}
				if (ip == null || ip.length() == 0 || "unknown".equalsIgnoreCase(ip)) {
					ip = httpRequest.getRemoteAddr();
				}
			} 
			
			traceObjects.clientIP = ip;
			// setCookie returning true triggers a new ID cookie; the max age of 31536000 seconds
			// is 365 days, and the path "/" makes the browser send it for every path on the host.
			if(traceObjects.setCookie(httpRequest.getHeader("Cookie"))){
				Cookie c = new Cookie(Constants.UNIQUE_COOKIE_KEY,traceObjects.getUid());
				c.setMaxAge(31536000); //1 year
				c.setPath("/");
				httpResponse.addCookie(c);
				CommonMonitorThread.cntNewQuavilixSession++;
			}
			
			//Session Analysis...
			if(Config.isTraceSession){
				// The first cookie whose name matches the configured name supplies the session ID;
				// when none match, or there are no cookies, the request counts as a new
				// application session.
				String cookieName = Config.traceCookieName;
				//인증 쿠키가 있을 경우
				Cookie[] cookies = httpRequest.getCookies();
				boolean isAuth = false;
				if(cookies != null) {
					for(int i=0; i<cookies.length; i++) {
						if(cookies[i].getName().equals(cookieName)){
							traceObjects.jsessionName = cookieName;
							traceObjects.jessionId = cookies[i].getValue();
							isAuth = true;
							break;
						}
					}
				}
				if(!isAuth){
					CommonMonitorThread.cntNewApSession++;	
				}
			}
			
			// This header is set by the timing script built further down, so its callback request
			// is absorbed here: the payload is queued, "success" is written, and FemException ends
			// normal handling.
			String femData = httpRequest.getHeader("QUAVILIX_FEM_DATA");
			if (femData!=null) {
				FemTraceThread.addFemObject(femData);
				try {
					httpResponse.getOutputStream().println("success");
					httpResponse.getOutputStream().flush();
				}catch(IOException e) {
					Logger.warn("QUAVILIX_FEM_DATA_NAME Write Error:"+Util.excpetionToStacktraceString(e));
				}
				throw new FemException("Quavilix FEM Data");
			}

			// Set here rather than at the top so the FEM callback and early-return requests do not
			// supply the shared agent.
			if(traceAgent == null) {
				traceAgent = traceAttach;
			}

			// -1 means the user agent matched no reject rule; any other value also indexes
			// SERVICE_REJECT_TYPE_DESC in the reject log.
			int userAgentRejectCode = traceObjects.getUserAgentRejectCode();
			if(userAgentRejectCode != -1){
				try{	
					// Type 1 writes the configured message and closes the output stream; type 2
					// marks the request with the reject attribute before forwarding, so the
					// forwarded request stops at the earlier check and is not traced.
					if(Config.userAgentRejectType == 1) {
						CommonMonitorThread.cntServiceReject++;
						httpResponse.getOutputStream().println(Config.userAgentRejectMessage);
						httpResponse.getOutputStream().flush();
						httpResponse.getOutputStream().close();
					}else if(Config.userAgentRejectType == 2) {
						if(slcRejected == null) {
							RequestDispatcher rd = httpRequest.getRequestDispatcher(Config.userAgentRejectRedirectUrl);
							try {
								httpRequest.setAttribute("QUAVILIX_SLC_REJECT", StringUtil.getTextId("abcdefghkmli"));
								CommonMonitorThread.cntServiceReject++;
								rd.forward(httpRequest,httpResponse);
							} catch (ServletException e) {
								Logger.error("User-Agent Reject ServletException "+Util.excpetionToStacktraceString(e));
							}catch(Exception e) {
								Logger.error("User-Agent Reject Exception "+Util.excpetionToStacktraceString(e));
							}
						}
					}
					// The reject is still recorded through TraceGW with reject type 2 so it shows
					// in trace data, even though the request is about to end.
					traceObjects.rejectType = 2;
					traceObjects.serviceRejectType = userAgentRejectCode;
					TraceGW.traceBegin(traceAttach, 2, traceObjects , className , methodName , filterName , hcode);
					// Writes one comma-separated line: time, reject description, client IP, remote
					// IP, user ID, method, session ID, unique ID, new-ID flag, URI, query string,
					// then the user agent in brackets; empty fields become "NONE".
					if(Config.userAgentRejectLogEnable) {
						String time = Constants.dateFormat.format(new Date(System.currentTimeMillis()));	
						StringBuffer sb = new StringBuffer();
						sb.append(time).append(",");
						sb.append(Constants.SERVICE_REJECT_TYPE_DESC[userAgentRejectCode]).append(",");
						sb.append(traceObjects.clientIP).append(",");
						sb.append(traceObjects.remoteIP).append(",");
						sb.append(traceObjects.userId).append(",");
						sb.append(traceObjects.method).append(",");
						sb.append(StringUtil.isEmpty(traceObjects.jessionId)?"NONE":traceObjects.jessionId).append(",");
						sb.append(StringUtil.isEmpty(traceObjects.getUid())?"NONE":traceObjects.getUid()).append(",");
						sb.append(traceObjects.newUid).append(",");
						sb.append(traceObjects.uri).append(",");
						sb.append(StringUtil.isEmpty(traceObjects.getQueryString())?"NONE":traceObjects.getQueryString()).append(",");
						sb.append("[").append(StringUtil.isEmpty(traceObjects.getUserAgentInfo())?"NONE":traceObjects.getUserAgentInfo()).append("]");
						UserAgentRejectLogger.getInstance().log(sb.toString());
					}
				}catch(IOException e) {
					Logger.warn("User-Agent Reject Exception : " + e.getMessage());
				}catch(Exception e) {
					Logger.warn("Exception : " + e.getMessage());
				}		
				// Thrown outside the try, so the request always ends here once a user-agent reject
				// matched, even if writing, forwarding or logging failed.
				throw new RejectException("Service Rejected by Quavilix");
			}

			// RejectException is rethrown below while every other exception is only logged,
			// leaving ret at -1 and the request to run untraced.
			try {

				// The condition only needs a non-empty HTTP method, so configured parameters are
				// appended for every method, not just POST.
				if(!StringUtil.isEmpty(traceObjects.method)) {
					ArrayList<String> list = Config.getPostTraceList();
					if(list != null) {
						int len = list.size();
						StringBuffer postBody = new StringBuffer();
						// Only parameters with non-empty values are added; for example list [a, b]
						// with a=1 and b empty turns "/x.do" into "/x.do+a=1" once the trailing
						// ampersand is removed.
						for(int i=0; i<len; i++) {
							String key = list.get(i);
							String value = httpRequest.getParameter(key);
							if(!StringUtil.isEmpty(value)) {
								postBody.append(key+"=").append(value).append("&");
							}
						}
						if(!StringUtil.isEmpty(postBody.toString())) {
							String tmp = postBody.toString();
							if(tmp.endsWith("&")) {
								tmp = tmp.substring(0,tmp.length()-1);
							}
							String uri = traceObjects.uri;
							traceObjects.uri = new StringBuffer().append(uri).append("+").append(tmp).toString();
						}
					}
				}
				// UserId Extract
				if(Config.traceUserIdReqestHeaderNameList != null) {
					ArrayList<String> list = Config.traceUserIdReqestHeaderNameList;
					int len = list.size();
					StringBuffer val = new StringBuffer();
					for(int i=0; i<len; i++) {
						String key = list.get(i);
						String value = httpRequest.getParameter(key);
						if(!StringUtil.isEmpty(value)) {
							traceObjects.userId = value;							
							break;
						}
					}	
				}

				// first request debug
				boolean firstRequest = false;
				// The lock on TraceGW.class lets exactly one request claim the first-request flag
				// even when several arrive at once.
				synchronized(TraceGW.class) {
					if(TraceGW.bFirstRequest == false) { TraceGW.bFirstRequest = true; firstRequest = true; }
				}
				if(firstRequest){
					// Uses the URI as the entry name when it is non-empty, otherwise the servlet
					// class name; the list chosen depends on whether dynamic profile mode is on.
					LoadClass loadClass = new LoadClass(traceObjects.getUri()!=null&&traceObjects.getUri().length()>0?traceObjects.getUri():className,"first request");
					if(Config._dynamicProfileModeEnable)
						ClassInstrumenter.loadClassList.add(loadClass);
					else
						ClassTransformer.loadedClasses.add(loadClass);

					Logger.info("-- First Request Info ------------------------------------------------------");
					Logger.info("Thread Name="+Thread.currentThread().getName()); 
					Logger.info("HttpServletRequest ClassName="+httpRequest.getClass().getName());						
					if(Config.sysPropertiesLogWrite){
						Logger.info(">>>> System Properties");
						ArrayList<String> sysProperties = Util.getSystemPropertiesArrayList();	
						for(int i=0; i<sysProperties.size(); i++) {
							Logger.info("     " + sysProperties.get(i));
						}
					}
					
					// The JDBC wrapper hook runs once, on the first request, using the request's
					// class loader to add the support jar; NoClassDefFoundError is caught too so a
					// missing class cannot break the request.
					try {
						if(Config.isTraceJdbcWrapperClassAutoAttach && httpRequest != null) {
							Util.addSupportJarToClassPath(httpRequest.getClass().getClassLoader());
						}
						ConnectionTrace.setConnectionTrace();
						Logger.info("[HTTP] JDBC Connection Wrapper Hooking Success");			
					}catch(Exception e){
						Logger.error("[HTTP] JDBC Connection Wrapper Hooking Fail[Exception] : "+e.getMessage());
					}catch(NoClassDefFoundError e){
						Logger.error("[HTTP] JDBC Connection Wrapper Hooking Fail[NoClassDefFoundError] : "+e.getMessage());
					}
				}

				try {
					boolean isDomainAdd = false;
					// Only a request that passes isHttpRequstValid can add a domain; when
					// addDomainName reports true, the full request dump goes to the main log once
					// for that domain.
					if(traceObjects.isHttpRequstValid()) {
						isDomainAdd = WebPredict.getIntance().addDomainName(traceObjects.domainName);
					}

					// The same dump is built for either reason; it goes to the request-header log
					// when that log is enabled and to the main log when a domain was just added.
					if(isDomainAdd || Config.loggingRequestHeaderInfoEnable) {
						try {
							StringBuffer sb = new StringBuffer();
							if(isDomainAdd)	sb.append(">> WAS Http Reqeust Info").append("\n");
							sb.append("- Http Reqeust Base Info").append("\n");
							sb.append("	Method=").append(httpRequest.getMethod())
							.append(", 	Protocol=").append(httpRequest.getProtocol())
							.append(", Scheme=").append(httpRequest.getScheme()).append("\n");
							sb.append("	ServerName=").append(httpRequest.getServerName())
							.append(", ServerPort=").append(httpRequest.getServerPort()).append("\n");
							sb.append("	AuthType=").append(httpRequest.getAuthType())
							.append(", CharacterEncoding=").append(httpRequest.getCharacterEncoding())
							.append(",	RequestedSessionId=").append(httpRequest.getRequestedSessionId()).append("\n");
							sb.append("	ContentLength=").append(httpRequest.getContentLength())
							.append(", ContentType=").append(httpRequest.getContentType()).append("\n");
							sb.append("	RequestURI=").append(httpRequest.getRequestURI())
							.append(",  RequestURL=").append(httpRequest.getRequestURL()).append("\n");
							sb.append("	QueryString=").append(httpRequest.getQueryString()).append("\n");
							sb.append("	RemoteAddr=").append(httpRequest.getRemoteAddr())
							.append(",	RemoteUser=").append(httpRequest.getRemoteUser())
							.append(", PathInfo=").append(httpRequest.getPathInfo()).append("\n");
							sb.append("	isRequestedSessionIdValid=").append(httpRequest.isRequestedSessionIdValid())
							.append(",	isRequestedSessionIdFromCookie=").append(httpRequest.isRequestedSessionIdFromCookie())
							.append(", isRequestedSessionIdFromURL=").append(httpRequest.isRequestedSessionIdFromURL()).append("\n");
							sb.append("- Http Reqeust Header").append("\n");
							for (Enumeration hdrEnum = httpRequest.getHeaderNames(); hdrEnum.hasMoreElements();) {
								String s = (String) hdrEnum.nextElement();
								sb.append("	").append(s).append("=").append(httpRequest.getHeader(s)).append("\n");
							}
							sb.append("- Attribute Info");
							for (Enumeration<?> introspected = httpRequest.getAttributeNames(); introspected.hasMoreElements();) {
								final String attribute = (String) introspected.nextElement();
								sb.append("	").append(attribute).append("=").append(httpRequest.getAttribute(attribute)).append("\n");	
							}
							
							if(Config.loggingRequestHeaderInfoEnable) {
								RequestHeaderInfoLogger.getInstance().log(sb.toString());
							}

							if(isDomainAdd)	{
								Logger.info(sb.toString());
							}
						}catch(Exception e) {
							Logger.warn("Requst Info Logging Error : "+e.getMessage());
						}
					}

					// check web server ip in WAS info
					if(WasPredict.getIntance().isWebLogic()){

						// When this header is present it replaces remoteIP; a socket address that
						// differs from it is recorded as a web server, while an equal one is taken
						// as AJP traffic.
						String proxyClientIp  = httpRequest.getHeader("Proxy-Client-IP");
						if(proxyClientIp != null){
							traceObjects.remoteIP = proxyClientIp;
							String remoteAddr = httpRequest.getRemoteAddr();
							if(remoteAddr != null){
								if(remoteAddr.equals(traceObjects.remoteIP) == false){
									String remoteHost = httpRequest.getRemoteHost();
									WebPredict.getIntance().addWebserverInfo(remoteAddr, remoteAddr, remoteHost);
									WasPredict.getIntance().addListenPort(httpRequest.getServerPort());
								}else if(CommonMonitorThread.WebInfo.isAjpWebserverUsed == false){
									CommonMonitorThread.WebInfo.isAjpWebserverUsed = true;	
									WebPredict.getIntance().setAjpWebServerIP();
								}
							}
						}
					}else if(WasPredict.getIntance().isTomcat()){
						String threadName = Thread.currentThread().getName();
						// Thread names starting with "TP-" or "ajp-" are taken as AJP connector
						// threads; any other thread records the server port as a listen port.
						if(threadName.startsWith("TP-") || threadName.startsWith("ajp-")){
							if(CommonMonitorThread.WebInfo.isAjpWebserverUsed == false){
								CommonMonitorThread.WebInfo.isAjpWebserverUsed = true;
								WebPredict.getIntance().setAjpWebServerIP();
							}
						}else{
							WasPredict.getIntance().addListenPort(httpRequest.getServerPort());
						}
					}else if(WasPredict.getIntance().isJBoss()) {
						String threadName = Thread.currentThread().getName();
						String exectorName = JBossConfig.getIntance().getHttpExectorName();
						// A non-numeric configured port throws NumberFormatException, which the
						// catch below logs as a warning, so no port or AJP info is recorded for
						// that request.
						int remoteServerPort = Integer.parseInt(JBossConfig.getIntance().getHttpPort());
						// A match with the configured HTTP port means direct HTTP traffic;
						// otherwise AJP is inferred only when the thread name has one of the
						// prefixes or starts with the configured executor name.
						if(remoteServerPort == httpRequest.getServerPort()) {
							WasPredict.getIntance().addListenPort(httpRequest.getServerPort());	
						}else if(threadName.startsWith("TP-") || threadName.startsWith("ajp-") 
								|| threadName.startsWith(exectorName)) {
							if(CommonMonitorThread.WebInfo.isAjpWebserverUsed == false){
								CommonMonitorThread.WebInfo.isAjpWebserverUsed = true;
								WebPredict.getIntance().setAjpWebServerIP();
							}
						}
					}else{
						WasPredict.getIntance().addListenPort(httpRequest.getServerPort());
					}
				}catch(Exception e){ Logger.warn("WEB Domain/IP Predict Exception : "+e.getMessage()); }

				// Every configured key is written even when the parameter is absent; for example
				// keys [id, page] with id=7 and no page give "(id=7&page=)".
				if(Config.httpPostRequestKeys != null && "POST".equals(traceObjects.method)) {
					StringBuffer buffer = new StringBuffer(); 
					buffer.append("(");								
					for(int h=0;h<Config.httpPostRequestKeys.length;h++) {
						buffer.append(Config.httpPostRequestKeys[h]);
						buffer.append("=");
						String val = (String) httpRequest.getParameter(Config.httpPostRequestKeys[h]);
						if(val != null) buffer.append(val);
						if(h<Config.httpPostRequestKeys.length-1)
							buffer.append("&");
					}
					buffer.append(")");
					traceObjects.addQueryString(buffer.toString());	
				}
				
				// Runs after all URI and query string changes, just before the FEM ID is written
				// into the script.
				traceObjects.setTxId();
				// The generated script waits for window load, computes eight navigation timing
				// values, and sends them with the FEM ID as the FEM data header that the check
				// near the top of this method absorbs.
				if(Config.femUriConfig != null && traceObjects.isFemInjectionTarget()) {
					StringBuffer femScript = new StringBuffer(); 
					femScript.append("<script type=\"text/javascript\">\n var quavilix_fem_result_page = \"").append("quavilix_fem_result.jsp").append("\";\n");
					femScript.append("var e_fem_module={\n    urlPrefix:\"\",\n    parameter:\"\",\n    e_fem_complete : function(){\n      window.setTimeout(function () {\n        try{\n          var femId = \"");
					femScript.append(traceObjects.getFemId());
					// This variant sends the timing GET back to the page's own path; the other
					// variant sends it to quavilix_fem_result.jsp in the same directory as the
					// page.
					if(CommonMonitorThread.WasInfo.isJEUS() || Config.femCallbackSameUri) {
						femScript.append("\";\n          e_fem_module.url = window.location.pathname;\n          var timing = window.performance.timing;\n          docStartTime = timing.navigationStart;\n          var dnsLookup = timing.domainLookupEnd - timing.domainLookupStart;\n          var reqTime = timing.responseStart - timing.connectStart;\n"
								+"          var respTime = timing.responseEnd - timing.responseStart;\n          var domCompleteTime = timing.domComplete;\n          var domTime = timing.domContentLoadedEventEnd - timing.domLoading;\n          var renderTime = domCompleteTime - timing.domContentLoadedEventEnd;\n          var pageLoadTime = timing.loadEventEnd - timing.responseEnd;\n"
								+"          var networkDelayTime = timing.responseEnd - timing.fetchStart;\n          var totalPageLoadTime = timing.loadEventEnd - timing.navigationStart;\n          e_fem_module.parameter =  femId + ','\n                      + domTime + ',' + renderTime + ',' + dnsLookup\n                      + ',' + reqTime + ',' + respTime +',' + pageLoadTime\n"
								+"                      + ',' + networkDelayTime +',' + totalPageLoadTime;\n         //console.log(e_fem_module.parameter);\n          e_fem_module.e_sendMeasureData();\n\n        }catch(e){\n        //  console.log(\"Cannot extract data{quavilix_front end module} : \" + e);\n        }\n      },0);\n    },\n    e_sendMeasureData :function(){\n      try {\n"
								+"           var url = e_fem_module.url;\n\n        var axObj = new XMLHttpRequest();\n        axObj.open('GET', url, true);\n        axObj.setRequestHeader('QUAVILIX_FEM_DATA', e_fem_module.parameter );\n        axObj.send();\n      } catch (e) {\n        throw e;\n          // console.log(\"Cannot extract data{quavilix front end module} : \" + e);\n      }\n    }\n};\n\nif (window.addEventListener)\n  window.addEventListener('load', e_fem_module.e_fem_complete, false);\nelse if (window.attachEvent)\n  window.attachEvent('onload', e_fem_module.e_fem_complete);\n</script>");
					}else {
						femScript.append("\";\n          e_fem_module.url = window.location.pathname;\n          var timing = window.performance.timing;\n          docStartTime = timing.navigationStart;\n          var dnsLookup = timing.domainLookupEnd - timing.domainLookupStart;\n          var reqTime = timing.responseStart - timing.connectStart;\n"
								+"          var respTime = timing.responseEnd - timing.responseStart;\n          var domCompleteTime = timing.domComplete;\n          var domTime = timing.domContentLoadedEventEnd - timing.domLoading;\n          var renderTime = domCompleteTime - timing.domContentLoadedEventEnd;\n          var pageLoadTime = timing.loadEventEnd - timing.responseEnd;\n"
								+"          var networkDelayTime = timing.responseEnd - timing.fetchStart;\n          var totalPageLoadTime = timing.loadEventEnd - timing.navigationStart;\n          e_fem_module.parameter =  femId + ','\n                      + domTime + ',' + renderTime + ',' + dnsLookup\n                      + ',' + reqTime + ',' + respTime +',' + pageLoadTime\n"
								+"                      + ',' + networkDelayTime +',' + totalPageLoadTime;\n         //console.log(e_fem_module.parameter);\n          e_fem_module.e_sendMeasureData();\n\n        }catch(e){\n        //  console.log(\"Cannot extract data{quavilix_front end module} : \" + e);\n        }\n      },0);\n    },\n    e_sendMeasureData :function(){\n      try {\n"
								+"           var idx=e_fem_module.url.lastIndexOf(\"/\");\n           var uriPrefix=e_fem_module.url.substr(0,idx+1);\n           var url = uriPrefix+quavilix_fem_result_page;\n\n        var axObj = new XMLHttpRequest();\n        axObj.open('GET', url, true);\n        axObj.setRequestHeader('QUAVILIX_FEM_DATA', e_fem_module.parameter );\n        axObj.send();\n      } catch (e) {\n        throw e;\n          // console.log(\"Cannot extract data{quavilix front end module} : \" + e);\n      }\n    }\n};\n\nif (window.addEventListener)\n  window.addEventListener('load', e_fem_module.e_fem_complete, false);\nelse if (window.attachEvent)\n  window.attachEvent('onload', e_fem_module.e_fem_complete);\n</script>");
					}
					// Only stored as a request attribute; writing it into the page is left to
					// whatever reads this attribute.
					httpRequest.setAttribute("QUAVILIX_FEM_SCRIPT",femScript.toString());
					if(Console.isDebug()) {
						Logger.debug("FME Injection config success :"+traceObjects.uri + "\n");
					}
				}

				// Counts active trace objects, so the current request, not yet passed to
				// TraceGW.traceBegin, may not be included.
				int reqeustCnt = TraceThread.getActiveTraceObjectsCnt();
				if (Config.slcOn) {
					//서비스 제한 설정이 되어 있을 경우
					if (Config.slcServiceLimit <= reqeustCnt && httpResponse != null) {
						//Slc 리젝이 되어야 한다면
						rejectCode = 1;
					}
				}

				if(Config.slcUriOn) {
					if (httpRequest != null) {
						try {
							// Looked up by the URI as modified above, so appended POST parameters
							// must be part of the key to match.
							slcConfig = (SlcConfig) Config.slcUri.get(traceObjects.uri);
							if(slcConfig != null) {
								traceObjects.slcConfig = slcConfig;
								// Check and increment run under the entry's own lock so parallel
								// requests cannot both pass a limit; for example limit 3 and cnt 3
								// rejects, while cnt 2 calls hit().
								synchronized(slcConfig) {
								if(slcConfig.cnt >= slcConfig.limit) {
									// A global reject already set keeps code 1, but the URI entry
									// is still attached to traceObjects.
									if(rejectCode == 0) {
										rejectCode = 2;
									}
									if(Config._debugSLC) {
										Logger.debug("SLC URI Patten reject requestURI="+traceObjects.uri+",slcConfig="+slcConfig);
									}
								}else {
									slcConfig.hit();
								}
								}
							}
						}catch(Exception e) {
							Logger.error("SLC URI Check Error:"+Util.excpetionToStacktraceString(e));
						}
					}
				}

				if(Config._debugSLC) {
					Logger.debug("SLC RejectCode="+rejectCode);
				}


				// Type 1 writes the configured message and closes the stream; type 2 sets the
				// reject marker before forwarding so the forwarded request returns early instead
				// of being limited again.
				if (rejectCode > 0) {
					try{
						if (Config.slcType == 1) {// 메세지 출력
							CommonMonitorThread.cntSlcReject++;
							httpResponse.getOutputStream().println(Config.slcMessage);
							httpResponse.getOutputStream().flush();
							httpResponse.getOutputStream().close();
						}
						if (Config.slcType == 2) {// 지정한 페이지로 포워딩
							if(Config._debugSLC) {
								Logger.debug("Config.slcRedirectUrl="+Config.slcRedirectUrl + ",reqeustURI=" +traceObjects.uri+",QUAVILIX_SLC_REJECT_Code="+slcRejected);
							}
							if(slcRejected == null) {
								RequestDispatcher rd = httpRequest.getRequestDispatcher(Config.slcRedirectUrl);
								try {
									CommonMonitorThread.cntSlcReject++;
									httpRequest.setAttribute("QUAVILIX_SLC_REJECT", StringUtil.getTextId("abcdefghkmli"));
									rd.forward(httpRequest,httpResponse);
								} catch (ServletException e) {
									Logger.error("SLC ServletException "+Util.excpetionToStacktraceString(e));
								}
							}else{
								rejectCode = 0;
							}
						}
					}catch (IOException e) {
						Logger.error("SLC IOException Error: "+Util.excpetionToStacktraceString(e));
					}
					if (rejectCode == 1) {
						Logger.info("Service Rejected by Quavilix - Active Service Count = "+reqeustCnt);
					}
					if(rejectCode == 2) {
						// slcConfig is non-null whenever rejectCode is 2, since code 2 is only set
						// after a successful lookup.
						Logger.info("Service Rejected by Quavilix - URI["+slcConfig.uri+"] count["+slcConfig.cnt+"] limit["+slcConfig.limit+"]");
					}			

					// The reject is recorded through TraceGW with reject type 1 and the SLC code
					// before the exception ends the request.
					traceObjects.rejectType = 1;
					traceObjects.slcRejectType = rejectCode;
					TraceGW.traceBegin(traceAttach, 2, traceObjects , className , methodName , filterName , hcode);
					if(rejectCode > 0) {
						throw new RejectException("SLC Rejected by Quavilix");
					}
				}

				// Reached only when no reject was raised; its result is what the method returns.
				ret = TraceGW.traceBegin(traceAttach, 2, traceObjects , className , methodName , filterName , hcode);
			}catch(RejectException e2){
				throw e2;
			}catch(Exception e){
				Logger.error("Exception="+Util.excpetionToStacktraceString(e));
			}

		}else{
			// Only requests that are not HttpServletRequest instances reach this branch, and they
			// return -1 untraced.
			Logger.info("traceBeginServlet return -1");
		}

		return ret;
	}
}
