/*
 * Starts performance tracing for an incoming servlet request and may refuse the request before it
 * runs. For the outermost call on a thread, it fills a TraceObjects from the HTTP request,
 * resolves the client address, and issues a tracking cookie when needed. It then answers browser
 * timing beacons, applies user-agent and service-limit rejections, and does one-time first-request
 * setup and web server detection. It can also prepare a timing script for the page, and finally
 * passes everything to TraceGW.traceBegin. Nested calls on the same thread only report the URI.
 * The method returns a trace id, or -1 when the request is not traced, and throws RejectException
 * for rejected requests.
 */
package com.dalrimex.j2ee.agent.bcel.attach;

import com.dalrimex.j2ee.agent.Constants;
import com.dalrimex.j2ee.agent.bcel.BcelClassTransformer;
import com.dalrimex.j2ee.agent.bcel.entity.LoadClass;
import com.dalrimex.j2ee.agent.bcel.DynamicLoadClassRegistry;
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
import java.util.Date;
import java.util.Enumeration;
import java.util.List;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Holds only static members, so every request thread in the JVM shares the context field below and
 * calls the single static entry point.
 */
public class HttpServletAttach {

    /**
     * 최초 요청에서 전달된 trace context 를 1회만 보관한다.
     */	
	public static Object servletTraceContext = null;

	/**
	 * 웹요청을 성능수집 목적으로 등록
	 * 
	 * @param <code>Object servletTraceContext</code>
	 * @param <code>int traceType</code>
	 * @param <code>Object httpServletRequest</code>
	 * @param <code>Object httpServletResponse</code>
	 * @param <code>string className</code>
	 * @param <code>string methodName</code>
	 * @param <code>string signature</code>
	 * @param <code>int sourceLine</code>
	 * @throws RejectException 
	 * @return <code>int</code>
	 */	
	public static int traceBeginServlet(Object servletTraceContext,
										int traceType,
										Object httpServletRequest,
										Object httpServletResponse,
										String className,
										String methodName,
										String signature,
										int sourceLine) throws RejectException{
		
		// Stays -1 unless a TraceGW.traceBegin call sets it; -1 is also returned for ignored URLs,
		// requests already forwarded to a reject page, non-HTTP requests and any unexpected
		// exception inside the main try block.
		int traceId = -1;
		// 0: reject 없음, 1: 활성 서비스 수 초과, 2: URI 패턴 제한 초과
		int slcReject = 0;
		// Set only when the URI matches a per-URI limit entry; it is read again when a per-URI
		// rejection is logged, so the log can show that entry's uri, count and limit.
		SlcConfig slcConfig = null;
		
		// Stored as rejectType for user-agent rejections, while the service-limit path stores 1,
		// so the two kinds of rejection carry different rejectType values in the trace.
		int QUEUED_TRACE_END_METHOD = 2;
		
		// A null thread-bound TraceObjects means this is the outermost traced call on this thread;
		// any nested call takes the else branch and passes only the request URI to
		// TraceGW.traceBegin.
		if(TraceThread.getThreadTraceObjects() == null) {	//## STACK LEVEL = 0 ##

			// Filled in step by step below and handed to TraceGW.traceBegin on every traced path,
			// including both rejection paths.
			TraceObjects traceObjects = new TraceObjects();
			// A null request or a non-HTTP request fails this test and returns -1 without tracing.
			if (httpServletRequest instanceof HttpServletRequest) {
				
		     	HttpServletRequest hsRequest = (HttpServletRequest)httpServletRequest;				    
		     	HttpServletResponse hsResponse = (HttpServletResponse)httpServletResponse;	        	
		     	
		     	// The URI read here can later get selected parameter values appended to it, so
		     	// steps further down see the extended form.
		     	traceObjects.uri = hsRequest.getRequestURI();
		     	
		     	traceObjects.setUserAgentInfo(hsRequest.getHeader("user-agent"));
		     	
		     	traceObjects.remoteIP = hsRequest.getRemoteAddr();
		     	
		     	traceObjects.setQueryString(hsRequest.getQueryString());
		     	
		     	traceObjects.method = hsRequest.getMethod();

				// Read up front so both the early return below and the reject branches can use it;
				// a non-null value marks a request that this method already forwarded to a reject
				// page.
				Object reject = hsRequest.getAttribute("QUAVILIX_SLC_REJECT");

	     		traceObjects.requestContentType = hsRequest.getContentType();
	     		
	     		traceObjects.httpServletRequest = httpServletRequest;
	     		
	     		traceObjects.httpServletResponse = httpServletResponse;
	     		
	     		traceObjects.httpConnection = hsRequest.getHeader("connection");
	     		
	     		traceObjects.httpProxyConnection = hsRequest.getHeader("Proxy-Connection");
	     		
	     		traceObjects.httpRequestedSessionId = hsRequest.getRequestedSessionId();
	     		
	     		// Host and port are joined with a colon; for example, server name web01 and port
	     		// 8080 give web01:8080, which is the value later offered to addDomainName.
	     		traceObjects.domainName = hsRequest.getServerName()+":"+hsRequest.getServerPort();

				// Ignored URLs leave before any cookie, counter or response write happens, so
				// their only effect is the header reads above.
				if (traceObjects.isIgnoreUrl()) {
					return -1;
				}
				
				// reject 로 forward 된 요청은 추적하지 않는다.
				if(reject != null)
					return -1;

				// Client IP를 가져온다.
				String ip = null;
				// A failure while reading the configured header is only logged; ip stays null, and
				// the standard fallback chain below runs.
				try {
					// A configured header name takes priority over every standard proxy header.
					if (Config.ipHeaderKey != null && !Config.ipHeaderKey.equals("")) {
						ip = hsRequest.getHeader(Config.ipHeaderKey);
					}
				} catch (Exception e) {
					Logger.warn("traceBeginServlet ipHeaderKey Exception="+e.getMessage());
				}
				
				// Each header is tried in turn, and the next one is read when the value is null,
				// empty or the word unknown in any case; getRemoteAddr is the last fallback. For
				// example, if X-Forwarded-For is unknown, the Proxy-Client-IP value is used. A
				// value from the configured header is checked only for null and empty here.
				if (ip == null || ip.length() == 0) {
					ip = hsRequest.getHeader("X-Forwarded-For");
					if( ip == null || ip.length() == 0 || "unknown".equalsIgnoreCase(ip)) {
						ip = hsRequest.getHeader("Proxy-Client-IP");
					}
					if( ip == null || ip.length() == 0 || "unknown".equalsIgnoreCase(ip)) { 
						ip = hsRequest.getHeader("WL-Proxy-Client-IP");
					}
					if( ip == null || ip.length() == 0 || "unknown".equalsIgnoreCase(ip)) {
						ip = hsRequest.getHeader("HTTP_CLIENT_IP");
					}
					if( ip == null || ip.length() == 0 || "unknown".equalsIgnoreCase(ip)) {	
						ip = hsRequest.getHeader("HTTP_X_FORWARDED_FOR");
					}
					if( ip == null || ip.length() == 0 || "unknown".equalsIgnoreCase(ip)) {
						ip= hsRequest.getRemoteAddr();
					}
				}
				// clientIP holds the resolved end-user address, while remoteIP keeps the direct
				// peer address unless the WebLogic step below replaces it.
				traceObjects.clientIP = ip;

				//(Quavilix - Session Id) Start
				if(traceObjects.setCookie(hsRequest.getHeader("Cookie"))) {
			        // Runs only when setCookie reports true; the cookie carries traceObjects' uid,
			        // and the new-session counter goes up once for each cookie issued.
			        Cookie cookie = new Cookie(Constants.UNIQUE_COOKIE_KEY, traceObjects.getUid());
			        // 31536000 is 365 days of 86400 seconds; path / makes the browser send the
			        // cookie for every path on the host.
			        cookie.setMaxAge(31536000); //31536000 초 = 1년
			        cookie.setPath("/");
			        hsResponse.addCookie(cookie);
			        CommonMonitorThread.cntNewQuavilixSession++;
				}


				// traceSession 처리
				if(Config.isTraceSession) {
					// The first request cookie whose name equals the configured name supplies the
					// session name and id; if no cookie matches, the request counts as a new
					// application session.
					String session_key = Config.traceCookieName;
					// getCookies returns null rather than an empty array when the request has no
					// cookies, which is why the loop is guarded.
					Cookie[] cookies = hsRequest.getCookies();
					boolean isValid = false;
					if (cookies != null) {
						for (int i = 0; i < cookies.length; i++) {
							if (cookies[i].getName().equals(session_key)) {
								traceObjects.jsessionName = session_key;
								traceObjects.jessionId = cookies[i].getValue();
								isValid = true;
								break;
							}
						}
					}
					if(isValid == false)
						CommonMonitorThread.cntNewApSession++;
				}

				// A request with this header is a timing beacon sent by the page script built
				// further down. Its payload is queued, success is written back and FemException is
				// thrown, so no reject or trace logic runs for it.
				String femData= hsRequest.getHeader("QUAVILIX_FEM_DATA");


				if(femData != null) {
					FemTraceThread.addFemObject(femData);
					try {
						hsResponse.getOutputStream().println("success");
						hsResponse.getOutputStream().flush();
					} catch (IOException e) {
						Logger.warn("QUAVILIX_FEM_DATA_NAME Write Error:" + Util.excpetionToStacktraceString(e));
					}
					throw new FemException("Quavilix FEM Data");
				}
				
				// Only the first context seen at stack level 0 is kept in the shared field; later
				// requests leave it unchanged.
				if(HttpServletAttach.servletTraceContext == null) {
					HttpServletAttach.servletTraceContext = servletTraceContext;
				}
				// UserAgent 로 서비스를 Reject.
				int uaReject = traceObjects.getUserAgentRejectCode();
				// -1 means the user agent is not rejected; any other value is the reject code,
				// which also indexes SERVICE_REJECT_TYPE_DESC in the log line below.
				if(uaReject != -1){
					try{
						// Type 1 writes the configured message, then flushes and closes the
						// response stream; the trace is still begun below so the rejection is
						// recorded.
						if(Config.userAgentRejectType == 1){			//기본적으로 Elevisor에서 지정한 메시지를 Out 하게 한다.						
							CommonMonitorThread.cntServiceReject++;
							
							hsResponse.getOutputStream().println(Config.userAgentRejectMessage);
					        hsResponse.getOutputStream().flush();  
					        hsResponse.getOutputStream().close(); 
							
						} else if(Config.userAgentRejectType == 2){		//차단된 Client를 다른 페이지로 forward 한다. QUAVILIX_SLC_REJECT 값이 없는 경우에만...
							if(reject == null){
								RequestDispatcher rd = hsRequest.getRequestDispatcher(Config.userAgentRejectRedirectUrl);
								
								try{
									// The attribute is set before forwarding, so when the
									// forwarded request enters this method again it returns -1 at
									// the reject check instead of being rejected or traced a
									// second time.
									hsRequest.setAttribute("QUAVILIX_SLC_REJECT", StringUtil.getTextId("abcdefghkmli"));
									CommonMonitorThread.cntServiceReject++;
									rd.forward(hsRequest, hsResponse);
								} catch( ServletException e){
									Logger.error("User-Agent Reject ServletException " + Util.excpetionToStacktraceString(e));
								} catch (Exception e){
									Logger.error("User-Agent Reject Exception " + Util.excpetionToStacktraceString(e));
								}
							}
						}
						// The rejection is traced with its own rejectType and reject code, so it
						// shows up in the collected data even though the application never handles
						// the request.
						traceObjects.rejectType = QUEUED_TRACE_END_METHOD;
						traceObjects.serviceRejectType = uaReject;
						traceId = TraceGW.traceBegin(servletTraceContext, 2, traceObjects, className, methodName, signature, sourceLine);
						
						
						//User-Agent reject data logging
						if(Config.userAgentRejectLogEnable){
							// Builds one comma-separated line per rejection: time, reject
							// description, client IP, remote IP, user id, method, session id, uid,
							// newUid, URI, query string and the user agent in brackets. Session
							// id, uid, query string and user agent are written as NONE when empty.
							String dateTime = Constants.dateFormat.format(new Date(System.currentTimeMillis()));
							StringBuffer sb =  new StringBuffer();
							sb.append(dateTime).append(",");
							sb.append(Constants.SERVICE_REJECT_TYPE_DESC[uaReject]).append(",");
							sb.append(traceObjects.clientIP).append(",");
							sb.append(traceObjects.remoteIP).append(",");
							sb.append(traceObjects.userId).append(",");
							sb.append(traceObjects.method).append(",");
							sb.append(StringUtil.isEmpty(traceObjects.jessionId)?"NONE":traceObjects.jessionId).append(",");
							sb.append(StringUtil.isEmpty(traceObjects.getUid())?"NONE":traceObjects.getUid()).append(",");
							sb.append(traceObjects.newUid).append(",");	
							sb.append(traceObjects.uri).append(",");
							sb.append(StringUtil.isEmpty(traceObjects.getQueryString())?"NONE":traceObjects.getQueryString()).append(",[");
							sb.append(StringUtil.isEmpty(traceObjects.getUserAgentInfo())?"NONE":traceObjects.getUserAgentInfo()).append("]");
							
							UserAgentRejectLogger.getInstance().log(sb.toString());
						}
					} catch(IOException e){
						// Write, forward and logging failures are only logged, and the
						// RejectException below is still thrown.
						Logger.warn("User-Agent Reject Exception : "+e.getMessage());
					} catch(Exception e){
						Logger.warn("Exception : "+e.getMessage());
					}
					// Thrown whenever the user agent matched, whatever the reject type and whether
					// or not the steps above failed, so the normal trace path below is never
					// reached.
					throw new RejectException("Service Rejected by Quavilix");
				}	        					        					

				// Inside this block an unexpected exception is logged and makes the method return
				// -1, while RejectException is rethrown unchanged.
				try {
	
					// Runs for any request with a non-empty method. Each configured parameter with
					// a non-empty value is added as name=value, the pairs are joined by &, and the
					// result is appended to the URI after a plus sign. For example, uri /order.do
					// with id=7 and type empty becomes /order.do+id=7.
					if(!StringUtil.isEmpty(traceObjects.method)){	// dalrimex - post request bodyparmeter
						List plist = Config.getPostTraceList();
						if(plist != null){
							int size = plist.size();

							StringBuffer sb = new StringBuffer();
							
							for(int i=0;i<size;i++){
								String pname = (String)plist.get(i);
								
								String pvalue = hsRequest.getParameter(pname);
								
								if(!StringUtil.isEmpty(pvalue)){
									sb.append(pname+"=").append(pvalue).append("&");
								}
							}
							
							if(!StringUtil.isEmpty(sb.toString())){
								
								String paramterString = sb.toString();
								
								// Drops the trailing & that the loop leaves after the last pair.
								if(paramterString.endsWith("&")){
									paramterString = paramterString.substring(0,paramterString.length()-1);
								}
								
								String originUri = traceObjects.uri;
								
								// Because the URI itself changes, every later step keyed by URI
								// sees the extended value, including the per-URI limit lookup.
								traceObjects.uri = originUri+"+"+paramterString;
							}
						}
					}
					
					// The first configured name whose request parameter is non-empty becomes the
					// user id, and the remaining names are skipped; values are read with
					// getParameter, not getHeader.
					if(Config.traceUserIdReqestHeaderNameList != null){
						
						List userIdList = Config.traceUserIdReqestHeaderNameList;
						
						int size = userIdList.size();
						
						StringBuffer sb =  new StringBuffer();
						
						for(int i=0;i<size;i++){
							String headerName = (String)userIdList.get(i);
							
							String userId = hsRequest.getParameter(headerName);
							
							// 첫번째 유효한 ID를 얻으면...
							if(!StringUtil.isEmpty(userId)){
								traceObjects.userId = userId;
								break;
							}
						}						
					}
										
					// 최초 요청 시 1회만 수행한다.
					boolean isFirstRequest = false;
					// Only the thread that changes the flag from false to true runs the one-time
					// block; holding the lock keeps two concurrent requests from both doing so.
					synchronized (TraceGW.class) {
						if (!TraceGW.bFirstRequest) {
							TraceGW.bFirstRequest = true;
							isFirstRequest = true;
						}
					}
					if (isFirstRequest) {
						
						// loadClasses에 저장한다.
						LoadClass clazz = new LoadClass((traceObjects.getUri()!=null&&traceObjects.getUri().length()>0) ? traceObjects.getUri() : methodName, "first request");
						// The first-request marker uses the URI, or the method name when the URI
						// is empty, and goes into the class list of the active profiling mode.
						if(Config._dynamicProfileModeEnable){
							DynamicLoadClassRegistry.loadClasses.add(clazz);
						}else{
							BcelClassTransformer.loadClasses.add(clazz);
						}						
						
						// Start for Loggiing
						{
							// Logged once, together with the concrete request class name, which
							// shows which container implementation created the request.
							Logger.info("-- First Request Info ------------------------------------------------------");
							Logger.info("Thread Name="+Thread.currentThread().getName());
							Logger.info("HttpServletRequest ClassName="+hsRequest.getClass().getName());
							
							if(Config.sysPropertiesLogWrite) {
								Logger.info(">>>> System Properties");
								List propList =  Util.getSystemPropertiesArrayList();
								for(int i=0; i<propList.size(); i++) {
									Logger.info("     "+propList.get(i));
								}
							}
						}
						
						// JDBC Connection Wrapper Hooking
						{
							try {
								// With auto-attach enabled, support jars are added to the request
								// class's loader before the JDBC connection trace is installed.
								if(Config.isTraceJdbcWrapperClassAutoAttach && hsRequest != null){
									Util.addSupportJarToClassPath(hsRequest.getClass().getClassLoader());
								}
								
								// Any failure here, including NoClassDefFoundError, is logged, and
								// request handling continues.
								ConnectionTrace.setConnectionTrace();
								
								Logger.info("[HTTP] JDBC Connection Wrapper Hooking Success");
								
							} catch (Exception e) {
								Logger.error("[HTTP] JDBC Connection Wrapper Hooking Fail[Exception] : "+e.getMessage());
							}catch (NoClassDefFoundError e) {
								Logger.error("[HTTP] JDBC Connection Wrapper Hooking Fail[NoClassDefFoundError] : "+e.getMessage());
							}

						}	
					}	
					
					
					// WEB Domain List 를 추출한다.
					try{
						
						// Only requests that isHttpRequstValid accepts are offered to
						// addDomainName; a true result from that call also sends the request dump
						// below to the main log.
						boolean isValidWebDomain = traceObjects.isHttpRequstValid();
						
						boolean addressBarWebDomain = false;
						
						if(isValidWebDomain){
							addressBarWebDomain = WebPredict.getIntance().addDomainName(traceObjects.domainName);															
						}

						// Http Request Info를 저장한다. 구분하기 위해서 addressBarWebDomain를 사용한다.
						if(addressBarWebDomain || Config.loggingRequestHeaderInfoEnable){
	
							try{
								// The dump lists base request properties, every header and every
								// attribute. It goes to the request-header logger when that logger
								// is enabled, and to the main log when addDomainName returned
								// true.
								StringBuffer sb = new StringBuffer();
								
								if(addressBarWebDomain)
									sb.append(">> WAS Http Reqeust Info"+"\n");
								
								sb.append("- Http Reqeust Base Info").append("\n");
								
								sb.append("\tMethod="+hsRequest.getMethod()).append(", \tProtocol="+hsRequest.getProtocol()).append(", Scheme="+hsRequest.getScheme()).append("\n");
								sb.append("\tServerName="+hsRequest.getServerName()).append(", ServerPort="+hsRequest.getServerPort()).append("\n");
								sb.append("\tAuthType="+hsRequest.getAuthType()).append(", CharacterEncoding="+hsRequest.getCharacterEncoding()).append(",\tRequestedSessionId="+hsRequest.getRequestedSessionId()).append("\n");
								sb.append("\tContentLength="+hsRequest.getContentLength()).append(", ContentType="+hsRequest.getContentType()).append("\n");
								sb.append("\tRequestURI="+hsRequest.getRequestURI()).append(",  RequestURL="+hsRequest.getRequestURL()).append("\n");
								sb.append("\tQueryString="+hsRequest.getQueryString()).append("\n");
								sb.append("\tRemoteAddr="+hsRequest.getRemoteAddr()).append(",\tRemoteUser="+hsRequest.getRemoteUser()).append(", PathInfo="+hsRequest.getPathInfo()).append("\n");
								sb.append("\tisRequestedSessionIdValid="+hsRequest.isRequestedSessionIdValid()).append(",\tisRequestedSessionIdFromCookie="+hsRequest.isRequestedSessionIdFromCookie()).append(", isRequestedSessionIdFromURL="+hsRequest.isRequestedSessionIdFromURL()).append("\n");
								sb.append("- Http Reqeust Header").append("\n");
										
								Enumeration headerNames = hsRequest.getHeaderNames();
								
								while (headerNames.hasMoreElements()) {
									String headerName = (String) headerNames.nextElement();
									sb.append("\t"+headerName+"="+hsRequest.getHeader(headerName)).append("\n");
								}
								
								sb.append("- Attribute Info");
								
								Enumeration attrNames = hsRequest.getAttributeNames();
																
								while (attrNames.hasMoreElements()) {
									
									String attrName = (String) attrNames.nextElement();
									sb.append("\t"+attrName+"="+hsRequest.getAttribute(attrName)).append("\n");
								}
								
								// Do Logging
								if(Config.loggingRequestHeaderInfoEnable)
									RequestHeaderInfoLogger.getInstance().log(sb.toString());
								
								// addDomainName 결과가 true 인 경우에만 로그에 남긴다.
								if(addressBarWebDomain)
									Logger.info(sb.toString());
								
							}catch(Exception e){
								Logger.warn("Requst Info Logging Error : "+e.getMessage());
							}
																												
						}							
						
						// WEB IP List 를 추출한다.
						if(WasPredict.getIntance().isWebLogic()){
								// On WebLogic, a Proxy-Client-IP header replaces remoteIP. If the
								// direct peer differs from it, that peer is registered as a web
								// server and the port is recorded; otherwise the AJP web server
								// flag is set the first time.
								String proxyClientIp = hsRequest.getHeader("Proxy-Client-IP");
								
								if(proxyClientIp != null){
									traceObjects.remoteIP = proxyClientIp;
									
									String webClientIp = hsRequest.getRemoteAddr();
									
									if(webClientIp != null){
										if(!webClientIp.equals(traceObjects.remoteIP)){
											String webIpAndHost = hsRequest.getRemoteHost();
											WebPredict.getIntance().addWebserverInfo(webClientIp, webClientIp, webIpAndHost);
											WasPredict.getIntance().addListenPort(hsRequest.getServerPort());
										}else{
											if(CommonMonitorThread.WebInfo.isAjpWebserverUsed == false){
												CommonMonitorThread.WebInfo.isAjpWebserverUsed = true;
												WebPredict.getIntance().setAjpWebServerIP();											
											}
										}
									}
								}
						}else if(WasPredict.getIntance().isTomcat()){						
							// On Tomcat, thread names starting with TP- or ajp- set the AJP web
							// server flag once; any other thread records the request's server port
							// as a listen port.
							String threadName = Thread.currentThread().getName();
								
							if(threadName.startsWith("TP-") || threadName.startsWith("ajp-")){
								if(CommonMonitorThread.WebInfo.isAjpWebserverUsed == false){
									CommonMonitorThread.WebInfo.isAjpWebserverUsed = true;
									WebPredict.getIntance().setAjpWebServerIP();
								}
								
							}else{								                
								WasPredict.getIntance().addListenPort(hsRequest.getServerPort());
							}
						} else if(WasPredict.getIntance().isJBoss()){
							
							String threadName = Thread.currentThread().getName();
							
							// On JBoss, a request port equal to the configured HTTP port records a
							// listen port; otherwise the thread name decides the AJP flag. A
							// non-numeric configured port throws NumberFormatException, which the
							// handler below catches.
							String httpExectorName = JBossConfig.getIntance().getHttpExectorName();
															
							if(Integer.parseInt(JBossConfig.getIntance().getHttpPort()) != hsRequest.getServerPort()){
								if(threadName.startsWith("TP-") || threadName.startsWith("ajp-") || threadName.startsWith(httpExectorName)){
									if(CommonMonitorThread.WebInfo.isAjpWebserverUsed == false){
										CommonMonitorThread.WebInfo.isAjpWebserverUsed = true;
										WebPredict.getIntance().setAjpWebServerIP();
									}
								}
							}else{
								WasPredict.getIntance().addListenPort(hsRequest.getServerPort());
							}							 							
						}else{						
							// Any other container only records the request's server port.
							WasPredict.getIntance().addListenPort(hsRequest.getServerPort());
						}
					}catch(Exception e){
						// Detection failures are logged only, and tracing continues.
						Logger.warn("WEB Domain/IP Predict Exception : "+e.getMessage());
						
					}

					// POST parameter 처리
					if(Config.httpPostRequestKeys != null && "POST".equals(traceObjects.method)){
						// Lists every configured key, with an empty value when the parameter is
						// absent, inside parentheses, and adds the result to the query string of
						// POST requests. For example, keys a and b with only a=1 present give
						// (a=1&b=).
						StringBuffer postRequsetInfo = new StringBuffer();
						
						postRequsetInfo.append("(");
						
						for(int i=0;i<Config.httpPostRequestKeys.length;i++){
							postRequsetInfo.append(Config.httpPostRequestKeys[i]);
							postRequsetInfo.append("=");
							String temp = hsRequest.getParameter(Config.httpPostRequestKeys[i]);
							
							if(temp != null){
								postRequsetInfo.append(temp);
							}	
							
							if(i<Config.httpPostRequestKeys.length-1)
								postRequsetInfo.append("&");
						}

						postRequsetInfo.append(")");
						
						traceObjects.addQueryString(postRequsetInfo.toString());
					}

					// Runs after every change to the URI and query string above.
					traceObjects.setTxId();


					// For target pages, a script is stored in a request attribute. On page load
					// the browser reads window.performance.timing and sends the FEM id and timings
					// in a header on a GET request, which the beacon branch near the top then
					// queues and answers.
					if(Config.femUriConfig != null && traceObjects.isFemInjectionTarget() == true){
						StringBuffer femScript = new StringBuffer();


						// The result page name is used only by the second variant, which sends the
						// beacon to that page in the same directory as the current page.
						femScript.append("<script type=\"text/javascript\">\n var quavilix_fem_result_page = \"" + "quavilix_fem_result.jsp" + "\";\n");
                        femScript.append("var e_fem_module={\n");
                        femScript.append("    urlPrefix:\"\",\n");
                        femScript.append("    parameter:\"\",\n");
                        femScript.append("    e_fem_complete : function(){\n");
                        femScript.append("      window.setTimeout(function () {\n");
                        femScript.append("        try{\n");
                        femScript.append("          var femId = \"").append(traceObjects.getFemId());
						// On JEUS, or when the callback is set to reuse the URI, the beacon goes
						// to the current page's own path; otherwise it goes to the result page
						// beside it. Both variants build the same parameter string.
						if(CommonMonitorThread.WasInfo.isJEUS() || Config.femCallbackSameUri){
                            femScript.append("\";\n");
							femScript.append("          e_fem_module.url = window.location.pathname;\n");
							femScript.append("          var timing = window.performance.timing;\n");
							femScript.append("          docStartTime = timing.navigationStart;\n");
							femScript.append("          var dnsLookup = timing.domainLookupEnd - timing.domainLookupStart;\n");
							femScript.append("          var reqTime = timing.responseStart - timing.connectStart;\n");
							femScript.append("          var respTime = timing.responseEnd - timing.responseStart;\n");
							femScript.append("          var domCompleteTime = timing.domComplete;\n");
							femScript.append("          var domTime = timing.domContentLoadedEventEnd - timing.domLoading;\n");
							femScript.append("          var renderTime = domCompleteTime - timing.domContentLoadedEventEnd;\n");
							femScript.append("          var pageLoadTime = timing.loadEventEnd - timing.responseEnd;\n");
							femScript.append("          var networkDelayTime = timing.responseEnd - timing.fetchStart;\n");                        
							femScript.append("          var totalPageLoadTime = timing.loadEventEnd - timing.navigationStart;\n");
							// Field order is femId, domTime, renderTime, dnsLookup, reqTime,
							// respTime, pageLoadTime, networkDelayTime and totalPageLoadTime.
							femScript.append("          e_fem_module.parameter =  femId + ','\n");
							femScript.append("                      + domTime + ',' + renderTime + ',' + dnsLookup\n");
							femScript.append("                      + ',' + reqTime + ',' + respTime +',' + pageLoadTime\n");
							femScript.append("                      + ',' + networkDelayTime +',' + totalPageLoadTime;\n");
							femScript.append("         //console.log(e_fem_module.parameter);\n");
							femScript.append("          e_fem_module.e_sendMeasureData();\n\n");
							femScript.append("        }catch(e){\n");
							femScript.append("        //  console.log(\"Cannot extract data{quavilix_front end module} : \" + e);\n");                        
							femScript.append("        }\n");
							femScript.append("      },0);\n");
							femScript.append("    },\n");  
							femScript.append("    e_sendMeasureData :function(){\n");
							femScript.append("      try {\n");
							femScript.append("           var url = e_fem_module.url;\n\n");
							femScript.append("        var axObj = new XMLHttpRequest();\n");
							femScript.append("        axObj.open('GET', url, true);\n");
							femScript.append("        axObj.setRequestHeader('QUAVILIX_FEM_DATA', e_fem_module.parameter );\n");
							femScript.append("        axObj.send();\n");
							femScript.append("      } catch (e) {\n");
							femScript.append("        throw e;\n");
							femScript.append("          // console.log(\"Cannot extract data{quavilix front end module} : \" + e);\n"); 
							femScript.append("      }\n");
							femScript.append("    }\n");
							femScript.append("};\n\n");                        
							// addEventListener is used when the browser has it, and attachEvent is
							// the fallback.
							femScript.append("if (window.addEventListener)\n");
							femScript.append("  window.addEventListener('load', e_fem_module.e_fem_complete, false);\n");                    
							femScript.append("else if (window.attachEvent)\n");
							femScript.append("  window.attachEvent('onload', e_fem_module.e_fem_complete);\n</script>");

						}else{
                            femScript.append("\";\n");
							femScript.append("          e_fem_module.url = window.location.pathname;\n");
							femScript.append("          var timing = window.performance.timing;\n");
							femScript.append("          docStartTime = timing.navigationStart;\n");
							femScript.append("          var dnsLookup = timing.domainLookupEnd - timing.domainLookupStart;\n");
							femScript.append("          var reqTime = timing.responseStart - timing.connectStart;\n");
							femScript.append("          var respTime = timing.responseEnd - timing.responseStart;\n");
							femScript.append("          var domCompleteTime = timing.domComplete;\n");
							femScript.append("          var domTime = timing.domContentLoadedEventEnd - timing.domLoading;\n");
							femScript.append("          var renderTime = domCompleteTime - timing.domContentLoadedEventEnd;\n");
							femScript.append("          var pageLoadTime = timing.loadEventEnd - timing.responseEnd;\n");
							femScript.append("          var networkDelayTime = timing.responseEnd - timing.fetchStart;\n");                        
							femScript.append("          var totalPageLoadTime = timing.loadEventEnd - timing.navigationStart;\n");
							femScript.append("          e_fem_module.parameter =  femId + ','\n");
							femScript.append("                      + domTime + ',' + renderTime + ',' + dnsLookup\n");
							femScript.append("                      + ',' + reqTime + ',' + respTime +',' + pageLoadTime\n");
							femScript.append("                      + ',' + networkDelayTime +',' + totalPageLoadTime;\n");
							femScript.append("         //console.log(e_fem_module.parameter);\n");
							femScript.append("          e_fem_module.e_sendMeasureData();\n\n");
							femScript.append("        }catch(e){\n");
							femScript.append("        //  console.log(\"Cannot extract data{quavilix_front end module} : \" + e);\n");                        
							femScript.append("        }\n");
							femScript.append("      },0);\n");
							femScript.append("    },\n");
							femScript.append("    e_sendMeasureData :function(){\n");
							femScript.append("      try {\n");
							// For example, path /shop/cart.jsp gives idx 5 and prefix /shop/, so
							// the beacon goes to /shop/ followed by the result page name.
							femScript.append("           var idx=e_fem_module.url.lastIndexOf(\"/\");\n");
							femScript.append("           var uriPrefix=e_fem_module.url.substr(0,idx+1);\n");
							femScript.append("           var url = uriPrefix+quavilix_fem_result_page;\n\n");
							femScript.append("        var axObj = new XMLHttpRequest();\n");
							femScript.append("        axObj.open('GET', url, true);\n");
							femScript.append("        axObj.setRequestHeader('QUAVILIX_FEM_DATA', e_fem_module.parameter );\n");
							femScript.append("        axObj.send();\n");
							femScript.append("      } catch (e) {\n");
							femScript.append("        throw e;\n");
							femScript.append("          // console.log(\"Cannot extract data{quavilix front end module} : \" + e);\n");
							femScript.append("      }\n");
							femScript.append("    }\n");
							femScript.append("};\n\n");
							femScript.append("if (window.addEventListener)\n");
							femScript.append("  window.addEventListener('load', e_fem_module.e_fem_complete, false);\n");
							femScript.append("else if (window.attachEvent)\n");
							femScript.append("  window.attachEvent('onload', e_fem_module.e_fem_complete);\n</script>");

						}
						
						// quavilix fem script set
						hsRequest.setAttribute("QUAVILIX_FEM_SCRIPT", femScript.toString());

						if(Console.isDebug()){
							Logger.debug("FME Injection config success :" + traceObjects.uri + "\n");
						}
					}
					
					//SLC - Service Limit Control
					int serviceCount = TraceThread.getActiveTraceObjectsCnt();

					// 활성 서비스 수 제한
					if(Config.slcOn && serviceCount >= Config.slcServiceLimit && hsResponse != null){
						// With a limit of 100 and 100 traces already active, 100 >= 100 sets code
						// 1; this is checked before the current request's own trace begins.
						slcReject = 1;
					}
											
					// URI 별 제한
					if(Config.slcUriOn && hsRequest != null){
						try {
							// The lookup is an exact match on the possibly extended URI, and a
							// found entry is attached to traceObjects whether or not it rejects.
							slcConfig = (SlcConfig)Config.slcUri.get(traceObjects.uri);
							
							if(slcConfig != null){
								traceObjects.slcConfig = slcConfig;
								// cnt is compared and hit is called while holding the entry's own
								// lock. A request below the limit calls hit and a rejected one
								// does not, and an existing code 1 is never replaced by 2.
								synchronized(slcConfig) {
								if(slcConfig.cnt >= slcConfig.limit){								
									if(slcReject == 0)
										slcReject = 2;
									
									if(Config._debugSLC)
										Logger.debug("SLC URI Patten reject requestURI="+traceObjects.uri+",slcConfig="+slcConfig);
									
								}else{								
									slcConfig.hit();
								}
								}
							}							
						} catch (Exception e) {
							Logger.error("SLC URI Check Error:"+Util.excpetionToStacktraceString(e));
						}						
					}	
					
					if(Config._debugSLC)
						Logger.debug("SLC RejectCode="+slcReject);										
					
					//SLC Check(정책 작용확인)
					if(slcReject > 0){
						try{							
							// Type 1 writes the configured message and closes the response, type 2
							// forwards to the configured page, and any other type only records the
							// rejection and throws.
							if(Config.slcType == 1){		//기본적으로 Elevisor에서 지정한 메시지를 Out 하게 한다.
								CommonMonitorThread.cntSlcReject++;
								hsResponse.getOutputStream().println(Config.slcMessage);
						        hsResponse.getOutputStream().flush();  
						        hsResponse.getOutputStream().close(); 
							}
							
							if(Config.slcType == 2){	//차단된 Client를 다른 페이지로 forward 한다. QUAVILIX_SLC_REJECT 값이 없는 경우에만...
								if(Config._debugSLC)
									Logger.debug("Config.slcRedirectUrl="+Config.slcRedirectUrl+",reqeustURI="+traceObjects.uri+",QUAVILIX_SLC_REJECT_Code="+reject);
								
								if(reject == null){
									RequestDispatcher rd = hsRequest.getRequestDispatcher(Config.slcRedirectUrl);
									try {										
										CommonMonitorThread.cntSlcReject++;
										hsRequest.setAttribute("QUAVILIX_SLC_REJECT", StringUtil.getTextId("abcdefghkmli"));
										rd.forward(hsRequest, hsResponse);
									} catch (ServletException e) {
										Logger.error("SLC ServletException "+ Util.excpetionToStacktraceString(e));
									}									
								}else{
									slcReject = 0;
								}
								
							}
						}catch(IOException e){
							Logger.error("SLC IOException Error: "+ Util.excpetionToStacktraceString(e));
						}
						
						// Code 1 logs the active service count, and code 2 logs the matched
						// entry's uri, count and limit.
						if(slcReject == 1)
							Logger.info("Service Rejected by Quavilix - Active Service Count = " + serviceCount);
						
						if(slcReject == 2)
							Logger.info("Service Rejected by Quavilix - URI["+slcConfig.uri+"] count["+slcConfig.cnt+"] limit["+slcConfig.limit+"]");
												
						// rejectType 1 marks a service-limit rejection and slcRejectType keeps
						// which limit fired, so the trace begun next records it.
						traceObjects.rejectType = 1;
						traceObjects.slcRejectType = slcReject;							
						
						traceId = TraceGW.traceBegin(servletTraceContext, 2, traceObjects, className, methodName, signature, sourceLine);
						
						// The catch below rethrows RejectException, so this rejection is not
						// treated as a generic error and turned into -1.
						if(slcReject > 0)
							throw new RejectException("SLC Rejected by Quavilix");
					}
					
					// Normal path: reached when no rejection applied, and the id it returns is the
					// method's result.
					traceId = TraceGW.traceBegin(servletTraceContext, 2, traceObjects, className, methodName, signature, sourceLine);					 
									
				} catch (RejectException e) {
					throw e;
				} catch (Exception e) {
					// Any other exception raised during setup is logged with its stack trace and
					// the method returns -1 instead of propagating it.
					Logger.error("Exception="+Util.excpetionToStacktraceString(e));
					traceId = -1;
				}         

			} else {
				// Reached for a null or non-HTTP request, which is logged and returns -1.
				Logger.info("traceBeginServlet return -1");
				return traceId;
			}  
		}else{
			// 이미 추적 중인 요청 (STACK LEVEL > 0)
			return TraceGW.traceBegin(servletTraceContext, 2, ((HttpServletRequest)httpServletRequest).getRequestURI(), null, className, methodName, signature, sourceLine);
		}
		
		// Reached after a normal trace begin, returning its id, or after a caught exception,
		// returning -1.
		return traceId;
	}
}
