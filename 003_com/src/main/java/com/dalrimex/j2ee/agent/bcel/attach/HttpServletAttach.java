/*
 * Traces the entry of an HTTP servlet call for a monitoring agent and, along the way, applies
 * service rejection and load limits, records client and session details, and detects web-server
 * and connector topology. traceBeginServlet is the single entry point, and it takes one of two
 * paths. On the outermost call of a thread it builds a new TraceObjects from the request, runs a
 * fixed sequence of checks, and finally opens the trace through TraceGW.traceBegin. On a nested
 * call, where the thread already has trace objects, it only opens a child trace for the request
 * URI. Shared state lives in static fields of Config and CommonMonitorThread and in the static
 * servletObject below.
 */
package com.dalrimex.j2ee.agent.bcel.attach;

import com.dalrimex.j2ee.agent.Constants;
import com.dalrimex.j2ee.agent.bcel.BCELInst;
import com.dalrimex.j2ee.agent.bcel.BCELInst3;
import com.dalrimex.j2ee.agent.bcel.entity.LoadClass;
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
 * Stateless apart from the static servletObject; every call works only on its own request,
 * response and the thread's trace objects.
 */
public class HttpServletAttach {
  /**
   * Holds the objClass of the first servlet call that passes the early checks; it is assigned only
   * while still null.
   */
  public static Object servletObject = null;

   /**
    * Returns the depth from TraceGW.traceBegin, or -1 when the URL is ignored, the call is a
    * forwarded reject re-entry, the request is not an HttpServletRequest, or an unexpected
    * exception occurs. It throws RejectException when a user-agent or load-limit rule refuses the
    * request. The type parameter is not read; TraceGW.traceBegin is always given 2.
    */
   public static int traceBeginServlet(Object objClass, int type, Object req, Object res, String methodPrefix,
      String methodName, String sigParam, int isVoid) throws RejectException {
    
    // Stays -1 on every path that returns before TraceGW.traceBegin is reached, so callers can
    // tell an untraced call from a traced one.
    int depth = -1;
    // Raised to an active-count or URI reject type by the load-limit checks below; any value above
    // zero is treated as a reject.
    int rejectCode = Constants.SLC_REJECT_TYPE_NONE;
    SlcConfig slcConfig = null;
    TraceObjects tos = null;
    HttpServletRequest httpReq = null;
    HttpServletResponse httpRes = null;
    Object rejectObj = null;
    
      // A null result means this is the outermost servlet call on this thread and a full trace
      // must be started. A non-null result sends control to the nested-call branch at the end.
      tos = TraceThread.getThreadTraceObjects();
      if( tos == null ) {
        
        tos = new TraceObjects();
        
        if ( req instanceof HttpServletRequest ) {
          httpReq = (HttpServletRequest)req;
          httpRes = (HttpServletResponse)res;

          // Request details are copied into tos before any decision, because the ignore check and
          // the later reject, logging and trace steps read them from tos rather than from the
          // request.
          tos.uri = httpReq.getRequestURI();
          
          tos.setUserAgentInfo(httpReq.getHeader("user-agent"));
          
          tos.remoteIP = httpReq.getRemoteAddr();
          tos.setQueryString(httpReq.getQueryString());
          tos.method = httpReq.getMethod();
          // This attribute is set by this method just before forwarding to a reject page, so a
          // non-null value marks the forwarded second pass through the same thread.
          rejectObj = httpReq.getAttribute("QUAVILIX_SLC_REJECT");
          tos.requestContentType = httpReq.getContentType();
          tos.httpServletRequest = req;
          tos.httpServletResponse = res;
          tos.httpConnection = httpReq.getHeader("connection");
          tos.httpProxyConnection = httpReq.getHeader("Proxy-Connection");
          tos.httpRequestedSessionId = httpReq.getRequestedSessionId();
          // Joins server name and port with a colon; the domain registration further down keys on
          // this value.
          tos.domainName = new StringBuilder().append(httpReq.getServerName()).append(":").append(httpReq.getServerPort()).toString();

          // Ignored URLs get no trace, no reject check and no cookie, and the method returns -1.
          if( tos.isIgnoreUrl() ) {
            return depth;
          }
         
          //SLC 처리에 의한 재요청인 경우
          if( rejectObj != null ) {
            // Without this early return, the forwarded reject page would itself be counted,
            // limited and possibly rejected again, forwarding in a loop.
            return depth;
          }


          // 클라이언트 IP 얻어오기
          String clientIP = null;
          
          try {
            
            // The configured header takes priority over all fallbacks. Its value is kept even when
            // it is "unknown", because the fallback chain below only runs for a null or empty
            // value.
            if( Config.ipHeaderKey != null && !Config.ipHeaderKey.equals("")) {
              clientIP = httpReq.getHeader(Config.ipHeaderKey);
            }
          
          } catch ( Exception e) {
            // A failure here is only logged; clientIP stays null, so the header fallback chain
            // below takes over.
            Logger.warn(new StringBuilder().append("traceBeginServlet ipHeaderKey Exception=").append(e.getMessage()).toString());
          } 
          
          // Each later header is tried only while the current value is null, empty or "unknown" in
          // any case, and the remote address is the last resort. For example, with X-Forwarded-For
          // absent and Proxy-Client-IP equal to "Unknown", the WL-Proxy-Client-IP value is used if
          // present.
          if( clientIP == null  || clientIP.length() == 0) {
            clientIP = httpReq.getHeader("X-Forwarded-For");
            if( clientIP == null  || clientIP.length() == 0 || "unknown".equalsIgnoreCase(clientIP)) {
              clientIP = httpReq.getHeader("Proxy-Client-IP");
            }
            
            if( clientIP == null  || clientIP.length() == 0 || "unknown".equalsIgnoreCase(clientIP)) {
              // WebLogic
              clientIP = httpReq.getHeader("WL-Proxy-Client-IP"); 
            }
            
            if( clientIP == null  || clientIP.length() == 0 || "unknown".equalsIgnoreCase(clientIP)) {
              clientIP = httpReq.getHeader("HTTP_CLIENT_IP"); 
            }
            
            if( clientIP == null  || clientIP.length() == 0 || "unknown".equalsIgnoreCase(clientIP)) {
              clientIP = httpReq.getHeader("HTTP_X_FORWARDED_FOR"); 
            }
            
            if( clientIP == null || clientIP.length() == 0 || "unknown".equalsIgnoreCase(clientIP)) {
              clientIP = httpReq.getRemoteAddr();
            }
            
          }
          // The chosen header value is stored as is, so a comma-separated forwarding chain is not
          // split here.
          tos.clientIP = clientIP;
          
          /**
           * 클라이언트에 Top Stack Value 쿠키 심기
           */
            if( tos.setCookie(httpReq.getHeader("Cookie"))) {
              
              Cookie newCookie = new Cookie(Constants.UNIQUE_COOKIE_KEY, tos.getUid());
              // 60*60*24*365 = 31,536,000 seconds, which keeps the id for 365 days; the path "/"
              // makes it come back on every path of the host.
              newCookie.setMaxAge(60*60*24*365);
              newCookie.setPath("/");
              httpRes.addCookie(newCookie);
              CommonMonitorThread.cntNewQuavilixSession++;
            }
            
          /**
           * setTraceSession Cookie 체크
           */
            
          if( Config.isTraceSession ) {
            
            // Searches the request cookies for the configured session cookie name. The first match
            // supplies the session name and id, and if no cookie matches, the request counts as a
            // new application session.
            String cookieId = Config.traceCookieName;
            Cookie[] traceCookie = httpReq.getCookies();
            boolean apSessionFind = false;
            if( traceCookie != null ) {
              for(int iter=0;iter<traceCookie.length;iter++) {
                if( traceCookie[iter].getName().equals(cookieId) ) {
                  tos.jsessionName = cookieId;
                  tos.jessionId = traceCookie[iter].getValue();
                  apSessionFind = true;
                  break;
                }
              }
            }
            if( !apSessionFind ) {
              CommonMonitorThread.cntNewApSession++;
            }
          }
            
          // A request carrying this header is a measurement sent back by the browser script built
          // further down. Its payload is queued, "success" is written, and FemException ends the
          // call, so such requests never reach the reject, limit or trace steps.
          String quavilixFemData = httpReq.getHeader("QUAVILIX_FEM_DATA");
          
          if(quavilixFemData != null ) {
            FemTraceThread.addFemObject(quavilixFemData);
            try {
              httpRes.getOutputStream().println("success");
              httpRes.getOutputStream().flush();
            } catch ( IOException e) {
              Logger.warn(new StringBuilder().append("QUAVILIX_FEM_DATA_NAME Write Error:").append(Util.excpetionToStacktraceString(e)).toString());
            }
            
            throw new FemException("Quavilix FEM Data");
          }
          
          // Set before any reject check, so it can come from a request that is then refused.
          if( servletObject == null ) {
            servletObject = objClass;
          }

          /**
           * 서비스 ReJect 관련
           */
          
          int userAgentRejectCode = tos.getUserAgentRejectCode();

          if( userAgentRejectCode != -1 ) {

            try {
              // Type 1 answers with the configured message and closes the stream, so the servlet
              // has nothing left to write to.
              if( Config.userAgentRejectType == 1 ) {

                CommonMonitorThread.cntServiceReject++;

                httpRes.getOutputStream().println(Config.userAgentRejectMessage);
                httpRes.getOutputStream().flush();
                httpRes.getOutputStream().close();

              } 

              // Type 2 forwards to the configured page. The marker attribute is set before the
              // forward, so the nested pass returns early at the re-entry check instead of being
              // rejected again.
              if( Config.userAgentRejectType == 2 ) {

                if( rejectObj == null ) {
                  RequestDispatcher rd = httpReq.getRequestDispatcher(Config.userAgentRejectRedirectUrl);

                  try {
                    httpReq.setAttribute("QUAVILIX_SLC_REJECT", StringUtil.getTextId("abcdefghkmli"));

                    CommonMonitorThread.cntServiceReject++;
                    rd.forward(httpReq, httpRes);

                  } catch (ServletException e ) {
                    Logger.error(new StringBuilder().append("User-Agent Reject ServletException ").append(Util.excpetionToStacktraceString(e)).toString());
                  } catch ( Exception e) {
                    Logger.error(new StringBuilder().append("User-Agent Reject Exception ").append(Util.excpetionToStacktraceString(e)).toString());
                  } 
                }
              }

              // The reject reason is stored before traceBegin, so the trace it opens records why
              // the request was refused.
              tos.rejectType = Constants.REJECT_TYPE_SERVICE;
              tos.serviceRejectType = userAgentRejectCode;

              // A rejected request is still traced, so rejects show up in monitoring next to
              // normal calls.
              depth = TraceGW.traceBegin(objClass, 2, tos, methodPrefix, methodName, sigParam,isVoid);

              if( Config.userAgentRejectLogEnable  ) {

                // Writes one comma-separated line: time, reject description, client IP, remote IP,
                // user id, method, session id, uid, new-uid flag, URI, query string and bracketed
                // user agent. Empty session id, uid and query string are written as NONE.
                String callTime = Constants.dateFormat.format(new Date(System.currentTimeMillis()));

                StringBuffer sb = new StringBuffer();

                sb.append(callTime).append(",");

                sb.append(Constants.SERVICE_REJECT_TYPE_DESC[userAgentRejectCode]).append(",");
                sb.append(tos.clientIP).append(",");
                sb.append(tos.remoteIP).append(",");
                sb.append(tos.userId).append(",");
                sb.append(tos.method).append(",");

                sb.append(StringUtil.isEmpty(tos.jessionId) ? "NONE":tos.jessionId).append(",");
                sb.append(StringUtil.isEmpty(tos.getUid()) ? "NONE":tos.getUid()).append(",");
                sb.append(tos.newUid).append(",");
                sb.append(tos.uri).append(",");
                sb.append(StringUtil.isEmpty(tos.getQueryString()) ? "NONE":tos.getQueryString()).append(",[");
                sb.append(StringUtil.isEmpty(tos.getUserAgentInfo()) ? "NONE":tos.getUserAgentInfo()).append("]");

                UserAgentRejectLogger.getInstance().log(sb.toString());
              }

            } catch ( IOException ioe ) {
              Logger.warn(new StringBuilder().append("User-Agent Reject Exception : ").append(ioe.getMessage()).toString());
            } catch (Exception e ) {
              Logger.warn(new StringBuilder().append("Exception : ").append(e.getMessage()).toString());
            }

            // Thrown after the try block, so the request is refused even when writing the reply,
            // forwarding or logging failed.
            throw new RejectException("Service Rejected by Quavilix");
          }
            
            /*********** 
             * SLC
             * Service 동시접속 SLC 조사
             * URI 패턴 기반 서비스 중지
             ***********/
            try {
              
            	// Configured parameter names that have non-empty values are appended to tos.uri.
            	// For example, a list [a, b] with a=1 and b empty turns "/x.do" into "/x.do+a=1".
            	// This runs for any non-empty method, not only POST.
            	if( !StringUtil.isEmpty(tos.method) ) {

            		List<String> traceList = Config.getPostTraceList();

            		if( traceList != null ) {

            			int total = traceList.size();

            			StringBuffer sb = new StringBuffer();


            			for(int iter=0;iter<total;iter++) {

            				String tracePostName = traceList.get(iter);
            				String resultPostParam = httpReq.getParameter(tracePostName);

            				if(!StringUtil.isEmpty(resultPostParam)) {
            					sb.append(new StringBuilder().append(tracePostName).append("=").toString()).append(resultPostParam).append("&");
            				}
            			}


            			if(!StringUtil.isEmpty(sb.toString())) {

            				String addPost = sb.toString();

            				// Removes the trailing "&" that the loop leaves after the last
            				// name=value pair.
            				if(addPost.endsWith("&")) {
            					int totalLen = addPost.length();
            					addPost = addPost.substring(0, totalLen-1);
            				}

            				// The enlarged tos.uri is the key used later for the URI load-limit
            				// lookup, so a configured pattern must match the URI with this suffix.
            				tos.uri = new StringBuilder().append(tos.uri).append("+").append(addPost).toString();

            			}
            		}
            	}
            	
            	
            	//사용자 명 추출 조건
            	if( Config.traceUserIdReqestHeaderNameList != null ) {
            		List<String> traceList = Config.traceUserIdReqestHeaderNameList;
            		int total = traceList.size();
            		StringBuffer sb = new StringBuffer();
            		for(int iter=0;iter<total;iter++) {
            			String traceParamName = traceList.get(iter);
            			String resultParam = httpReq.getParameter(traceParamName);

            			if(!StringUtil.isEmpty(resultParam)){
            				tos.userId = resultParam;
            				break;
            			}

            		}
            	}
                
                /**
                 * 서비스 호출시 ClassLoading 값 구함
                 */
                
                if( !TraceGW.bFirstRequest && TraceGW.claimFirstRequest()) {
                  
                  // The entry is labelled with the request URI, or with the method name when the
                  // URI is null or empty.
                  LoadClass loadClass = new LoadClass(tos.getUri() != null && tos.getUri().length() > 0 ? tos.getUri() : methodName, "first request");
                  
                  // The entry goes to the class-loading list of whichever instrumenter the dynamic
                  // profile setting selects.
                  if( Config._dynamicProfileModeEnable ) {
                    BCELInst3.loadingClassList.add(loadClass);
                  } else {
                    BCELInst.loadingClassList.add(loadClass);
                  }
                  
                  Logger.info("-- First Request Info ------------------------------------------------------");
                  Logger.info(new StringBuilder().append("Thread Name=").append(Thread.currentThread().getName()).toString());
                  Logger.info(new StringBuilder().append("HttpServletRequest ClassName=").append(httpReq.getClass().getName()).toString());
                  
                  
                  if( Config.sysPropertiesLogWrite ) {
                    Logger.info(">>>> System Properties");
                    List<String> alProps = Util.getSystemPropertiesArrayList();
                    
                    for(int i=0;i<alProps.size();i++) {
                      Logger.info(new StringBuilder().append("     ").append(alProps.get(i)).toString());
                    }
                  }
                  
                  try {
                    
                    // Puts the agent support jar on the class loader that loaded the request
                    // class, so the JDBC wrapper classes can be resolved from the application's
                    // loader.
                    if( Config.isTraceJdbcWrapperClassAutoAttach && httpReq != null ) {
                      Util.addSupportJarToClassPath(httpReq.getClass().getClassLoader());
                    }
                    
                    /**
                     * Set JDBC Connection Wrapper
                     */
                    ConnectionTrace.setConnectionTrace();
                    
                    Logger.info("[HTTP] JDBC Connection Wrapper Hooking Success");
                    
                  } catch ( Exception e) {
                    Logger.error(new StringBuilder().append("[HTTP] JDBC Connection Wrapper Hooking Fail[Exception] : ").append(e.getMessage()).toString());
                  } catch ( NoClassDefFoundError e) {
                    Logger.error(new StringBuilder().append("[HTTP] JDBC Connection Wrapper Hooking Fail[NoClassDefFoundError] : ").append(e.getMessage()).toString());
                  }
                  
                }
                
                
                /**
                 * 서비스 호출시 Domain 정보를 로깅한다.
                 */
                try {
                  
                  // Only requests that tos considers valid can register a domain; otherwise
                  // isNewDomain stays false.
                  boolean isValidHttpRequest = tos.isHttpRequstValid();
                  
                  boolean isNewDomain = false;
                  
                  if( isValidHttpRequest ) {
                    isNewDomain = WebPredict.getIntance().addDomainName(tos.domainName);
                  }
                  
                  /********
                   * isNewDomain=true일시 HttpRequest Info 정보 기록
                   */
                  if( isNewDomain || Config.loggingRequestHeaderInfoEnable  ) {

                    try {

                      StringBuffer sb = new StringBuffer();

                      if( isNewDomain ) {
                        sb.append(">> WAS Http Reqeust Info\n");
                      }

                      sb.append("- Http Reqeust Base Info").append("\n");

                      sb.append(new StringBuilder().append("\tMethod=").append(httpReq.getMethod()).toString()).append(new StringBuilder().append(", \tProtocol=").append(httpReq.getProtocol()).toString()).append(new StringBuilder().append(", Scheme=").append(httpReq.getScheme()).toString()).append("\n");
                      sb.append(new StringBuilder().append("\tServerName=").append(httpReq.getServerName()).toString()).append(new StringBuilder().append(", ServerPort=").append(httpReq.getServerPort()).toString()).append("\n");
                      sb.append(new StringBuilder().append("\tAuthType=").append(httpReq.getAuthType()).toString()).append(new StringBuilder().append(", CharacterEncoding=").append(httpReq.getCharacterEncoding()).toString()).append(new StringBuilder().append(",\tRequestedSessionId=").append(httpReq.getRequestedSessionId()).toString()).append("\n");
                      sb.append(new StringBuilder().append("\tContentLength=").append(httpReq.getContentLength()).toString()).append(new StringBuilder().append(", ContentType=").append(httpReq.getContentType()).toString()).append("\n");
                      sb.append(new StringBuilder().append("\tRequestURI=").append(httpReq.getRequestURI()).toString()).append(new StringBuilder().append(",  RequestURL=").append(httpReq.getRequestURL()).toString()).append("\n");
                      sb.append(new StringBuilder().append("\tQueryString=").append(httpReq.getQueryString()).toString()).append("\n");
                      sb.append(new StringBuilder().append("\tRemoteAddr=").append(httpReq.getRemoteAddr()).toString()).append(new StringBuilder().append(",\tRemoteUser=").append(httpReq.getRemoteUser()).toString()).append(new StringBuilder().append(", PathInfo=").append(httpReq.getPathInfo()).toString()).append("\n");
                      sb.append(new StringBuilder().append("\tisRequestedSessionIdValid=").append(httpReq.isRequestedSessionIdValid()).toString()).append(new StringBuilder().append(",\tisRequestedSessionIdFromCookie=").append(httpReq.isRequestedSessionIdFromCookie()).toString()).append(new StringBuilder().append(", isRequestedSessionIdFromURL=").append(httpReq.isRequestedSessionIdFromURL()).toString()).append("\n");

                      sb.append("- Http Reqeust Header").append("\n");

                      // getHeader returns only the first value of a repeated header, so
                      // multi-valued headers show one value each.
                      Enumeration HeaderEn = httpReq.getHeaderNames();

                      while (HeaderEn.hasMoreElements())
                      {
                        String key = (String)HeaderEn.nextElement();
                        sb.append(new StringBuilder().append("\t").append(key).append("=").append(httpReq.getHeader(key)).toString()).append("\n");
                      }

                      sb.append("- Attribute Info");

                      // Lists every attribute present at this point, including ones the container
                      // has already set on the request.
                      Enumeration Attrien = httpReq.getAttributeNames();

                      while (Attrien.hasMoreElements())
                      {
                        String key = (String)Attrien.nextElement();
                        sb.append(new StringBuilder().append("\t").append(key).append("=").append(httpReq.getAttribute(key)).toString()).append("\n");
                      }

                      if( Config.loggingRequestHeaderInfoEnable ) {
                        RequestHeaderInfoLogger.getInstance().log(sb.toString());
                      }

                      if( isNewDomain ) {
                        Logger.info(sb.toString());
                      }
                    } catch (Exception e) {
                      Logger.warn(new StringBuilder().append("Requst Info Logging Error : ").append(e.getMessage()).toString());
                    }


                  }
                  
                  /** WebServer 정보 수집 **/
                  if( WasPredict.getIntance().isWebLogic() ) {
                    
                    String proxyHeader = httpReq.getHeader("Proxy-Client-IP");
                    
                    // Here the proxy header replaces remoteIP, which had been set from the socket
                    // address.
                    if( proxyHeader != null ) { 
                      tos.remoteIP = proxyHeader;
                      String webServerIp = httpReq.getRemoteAddr();
                      if( webServerIp != null ) {
                        
                        // A socket address that differs from the proxy header is taken as a
                        // fronting web server and registered along with the listen port. An equal
                        // address instead marks the AJP connector as in use.
                        if( !webServerIp.equals(tos.remoteIP)) {
                          String webServerHostName = httpReq.getRemoteHost();
                  
                        WebPredict.getIntance().addWebserverInfo(webServerIp,webServerIp,webServerHostName);
                        
                          WasPredict.getIntance().addListenPort(httpReq.getServerPort());
                        } else {
                          // The flag makes setAjpWebServerIP run only for the first request that
                          // takes this branch.
                          if( !CommonMonitorThread.WebInfo.isAjpWebserverUsed ) {
                            CommonMonitorThread.WebInfo.isAjpWebserverUsed = true;
                            WebPredict.getIntance().setAjpWebServerIP();
                          }
                        }
                      }
                    }
                    
                    
                  } else if( WasPredict.getIntance().isTomcat() ) {
                    
                    try {
                      String threadName = Thread.currentThread().getName();
                
                      // Thread names beginning with "TP-" or "ajp-" are treated as AJP connector
                      // threads; any other thread adds its server port as a listen port.
                      if( !threadName.startsWith("TP-") && !threadName.startsWith("ajp-") ) {
                        WasPredict.getIntance().addListenPort(httpReq.getServerPort());
                      } else {
                        if( !CommonMonitorThread.WebInfo.isAjpWebserverUsed ) {
                          CommonMonitorThread.WebInfo.isAjpWebserverUsed = true;
                          WebPredict.getIntance().setAjpWebServerIP();
                        }
                      }
                    } catch ( Exception e) {
                    }
                  
                  } else if( WasPredict.getIntance().isJBoss() ) {
                    
                    String threadName = Thread.currentThread().getName();
                    String ajpHttpName = JBossConfig.getIntance().getHttpExectorName();
                    
                    // A non-numeric configured port throws NumberFormatException, which the outer
                    // catch logs before skipping this block.
                    int httpPort = Integer.parseInt(JBossConfig.getIntance().getHttpPort());
                    int port = httpReq.getServerPort();
                    
                    // A request on a port other than the configured HTTP port counts as AJP only
                    // when the thread name also matches a known prefix or the configured executor
                    // name.
                    if( httpPort != port ) {
                      
                      if( threadName.startsWith("TP-") || threadName.startsWith("ajp-") || threadName.startsWith(ajpHttpName) ) {
                        if( !CommonMonitorThread.WebInfo.isAjpWebserverUsed ) {
                          CommonMonitorThread.WebInfo.isAjpWebserverUsed = true;
                          WebPredict.getIntance().setAjpWebServerIP();
                        }
                      }
                    } else {
                      WasPredict.getIntance().addListenPort(httpReq.getServerPort());
                    }
                  
                  } else {
                    // Servers that are not specially detected simply record the request's server
                    // port.
                    WasPredict.getIntance().addListenPort(httpReq.getServerPort());
                  }
                } catch ( Exception e) {
                  Logger.warn(new StringBuilder().append("WEB Domain/IP Predict Exception : ").append(e.getMessage()).toString());
                }
                
                /**
                 * Post 방식으로 넘어 오는 특정 Key를 추출 시, 설정 정보에 설정된 키를 조사하여 추출한다.
                 */
                if( Config.httpPostRequestKeys != null && "POST".equals(tos.method)) {
                  
                  StringBuffer sbKey = new StringBuffer();
                  
                  sbKey.append("(");
                  
                  for(int i=0;i<Config.httpPostRequestKeys.length;i++) {
                    
                    sbKey.append(Config.httpPostRequestKeys[i]);
                    sbKey.append("=");
                    
                    String val = httpReq.getParameter(Config.httpPostRequestKeys[i]);
                    
                    if( val != null ) {
                      sbKey.append(val);
                    }
                    
                    // The separator goes between keys only, never after the last one.
                    if( i < Config.httpPostRequestKeys.length-1) {
                      sbKey.append("&");
                    } 
                  }
                  
                  sbKey.append(")");
                  
                  tos.addQueryString(sbKey.toString());
                }
                
                
                //요청 정보에 TxId를 설정한다.
                tos.setTxId();
                
                
                /**
                 * FEM 스크립트 삽입
                 */
                if ( Config.femUriConfig != null  && tos.isFemInjectionTarget() ) {
                  // Builds a browser script that, after page load, reads navigation timing and
                  // sends it in the FEM data header, which the header check near the top of this
                  // method receives.
                  StringBuffer sb = new StringBuffer();
                  // The result page name is used only by the relative-URL branch below; the
                  // same-URI branch declares it but does not send to it.
                  sb.append("<script type=\"text/javascript\">\n var quavilix_fem_result_page = \"").append("quavilix_fem_result.jsp").append("\";\n");
                  sb.append("var e_fem_module={\n    urlPrefix:\"\",\n    parameter:\"\",\n    e_fem_complete : function(){\n      window.setTimeout(function () {\n        try{\n          var femId = \"").append(tos.getFemId());
                  
                  // The two branches differ only in the target URL: here the current page path
                  // receives the measurement, and otherwise a result page in the same directory
                  // does.
                  if( CommonMonitorThread.WasInfo.isJEUS() || Config.femCallbackSameUri ) {
                    /**
                     * JEUS 또는 femCallbackSameUri 설정시 현재 URI로 결과 전송
                     */
                    sb.append("\";\n          e_fem_module.url = window.location.pathname;\n");
                    // Each metric is a difference of navigation timing marks, for example the DNS
                    // time is domainLookupEnd minus domainLookupStart, in milliseconds.
                    sb.append("          var timing = window.performance.timing;\n");
                    sb.append("          docStartTime = timing.navigationStart;\n");
                    sb.append("          var dnsLookup = timing.domainLookupEnd - timing.domainLookupStart;\n");
                    sb.append("          var reqTime = timing.responseStart - timing.connectStart;\n");
                    sb.append("          var respTime = timing.responseEnd - timing.responseStart;\n");
                    sb.append("          var domCompleteTime = timing.domComplete;\n");
                    sb.append("          var domTime = timing.domContentLoadedEventEnd - timing.domLoading;\n");
                    sb.append("          var renderTime = domCompleteTime - timing.domContentLoadedEventEnd;\n");
                    sb.append("          var pageLoadTime = timing.loadEventEnd - timing.responseEnd;\n");
                    sb.append("          var networkDelayTime = timing.responseEnd - timing.fetchStart;\n");
                    sb.append("          var totalPageLoadTime = timing.loadEventEnd - timing.navigationStart;\n");
                    // The fixed field order is femId, dom, render, dns, request, response, page
                    // load, network delay and total load time, joined by commas.
                    sb.append("          e_fem_module.parameter =  femId + ','\n");
                    sb.append("                      + domTime + ',' + renderTime + ',' + dnsLookup\n");
                    sb.append("                      + ',' + reqTime + ',' + respTime +',' + pageLoadTime\n");
                    sb.append("                      + ',' + networkDelayTime +',' + totalPageLoadTime;\n");
                    sb.append("         ").append("//console.log(e_fem_module.parameter);\n");
                    sb.append("          e_fem_module.e_sendMeasureData();\n\n");
                    sb.append("        }catch(e){\n");
                    sb.append("        ").append("//  console.log(\"Cannot extract data{quavilix_front end module} : \" + e);\n");
                    sb.append("        }\n");
                    sb.append("      },0);\n    },\n    e_sendMeasureData :function(){\n      try {\n");
                    sb.append("           var url = e_fem_module.url;\n\n");
                    // A GET is enough because the data travels in a request header, not a body.
                    sb.append("        var axObj = new XMLHttpRequest();\n        axObj.open('GET', url, true);\n");
                    sb.append("        axObj.setRequestHeader('").append("QUAVILIX_FEM_DATA").append("', e_fem_module.parameter );\n");
                    sb.append("        axObj.send();\n      } catch (e) {\n ");
                    sb.append("       ").append("throw e;\n          ").append("// console.log(\"Cannot extract data{quavilix front end module} : \" + e);\n      }\n    }\n};\n\n");
                    sb.append("if (window.addEventListener)\n  window.addEventListener('load', e_fem_module.e_fem_complete, false);\nelse if (window.attachEvent)\n  window.attachEvent('onload', e_fem_module.e_fem_complete);\n</script>");

                  } else {
                    /**
                     * 그 외: 현재 경로의 결과 페이지로 결과 전송
                     */
                    sb.append("\";\n          e_fem_module.url = window.location.pathname;\n");
                    sb.append("          var timing = window.performance.timing;\n");
                    sb.append("          docStartTime = timing.navigationStart;\n");
                    sb.append("          var dnsLookup = timing.domainLookupEnd - timing.domainLookupStart;\n");
                    sb.append("          var reqTime = timing.responseStart - timing.connectStart;\n");
                    sb.append("          var respTime = timing.responseEnd - timing.responseStart;\n");
                    sb.append("          var domCompleteTime = timing.domComplete;\n");
                    sb.append("          var domTime = timing.domContentLoadedEventEnd - timing.domLoading;\n");
                    sb.append("          var renderTime = domCompleteTime - timing.domContentLoadedEventEnd;\n");
                    sb.append("          var pageLoadTime = timing.loadEventEnd - timing.responseEnd;\n");
                    sb.append("          var networkDelayTime = timing.responseEnd - timing.fetchStart;\n");
                    sb.append("          var totalPageLoadTime = timing.loadEventEnd - timing.navigationStart;\n");
                    sb.append("          e_fem_module.parameter =  femId + ','\n");
                    sb.append("                      + domTime + ',' + renderTime + ',' + dnsLookup\n");
                    sb.append("                      + ',' + reqTime + ',' + respTime +',' + pageLoadTime\n");
                    sb.append("                      + ',' + networkDelayTime +',' + totalPageLoadTime;\n");
                    sb.append("         ").append("//console.log(e_fem_module.parameter);\n");
                    sb.append("          e_fem_module.e_sendMeasureData();\n\n");
                    sb.append("        }catch(e){\n");
                    sb.append("        ").append("//  console.log(\"Cannot extract data{quavilix_front end module} : \" + e);\n");
                    sb.append("        }\n");
                    sb.append("      },0);\n    },\n    e_sendMeasureData :function(){\n      try {\n");
                    // For a path "/app/order/list.jsp", the last slash is at index 10, so the
                    // prefix is "/app/order/" and the target becomes
                    // "/app/order/quavilix_fem_result.jsp".
                    sb.append("           var idx=e_fem_module.url.lastIndexOf(\"/\");\n");
                    sb.append("           var uriPrefix=e_fem_module.url.substr(0,idx+1);\n");
                    sb.append("           var url = uriPrefix+quavilix_fem_result_page;\n\n");
                    sb.append("        var axObj = new XMLHttpRequest();\n        axObj.open('GET', url, true);\n");
                    sb.append("        axObj.setRequestHeader('").append("QUAVILIX_FEM_DATA").append("', e_fem_module.parameter );\n");
                    sb.append("        axObj.send();\n      } catch (e) {\n ");
                    sb.append("       ").append("throw e;\n          ").append("// console.log(\"Cannot extract data{quavilix front end module} : \" + e);\n      }\n    }\n};\n\n");
                    sb.append("if (window.addEventListener)\n  window.addEventListener('load', e_fem_module.e_fem_complete, false);\nelse if (window.attachEvent)\n  window.attachEvent('onload', e_fem_module.e_fem_complete);\n</script>");

                  }
                  // Only stored as a request attribute; this method never writes the script into
                  // the response.
                  httpReq.setAttribute("QUAVILIX_FEM_SCRIPT", sb.toString());

                  if( Console.isDebug()) {
                    Logger.debug(new StringBuilder().append("FME Injection config success :").append(tos.uri).append("\n").toString());
                  }
                }
                 /**
                 * 동시 접속 서비스 수에 의한 Service Limit Check
                 */
                //서비스 SLC 기능 사용중이면서 동시 접속자 수가 제한 갯수 이상시
                int activeServiceCnt = TraceThread.getActiveTraceObjectsCnt();
                
                // The thread-wide active trace count is compared with the limit, so reaching the
                // limit exactly already rejects.
                if( Config.slcOn && activeServiceCnt >= Config.slcServiceLimit ) {
                  
                  // With no response object there is nowhere to send a reject reply, so no
                  // active-count reject is raised.
                  if( httpRes != null ) {
                    rejectCode = Constants.SLC_REJECT_TYPE_ACTIVE;
                  }
                }
                
                /**
                 * URI 패턴에 의한 Service Limit Check
                 * Service Count Monitoring for URI Pattern
                 */
                if( Config.slcUriOn && httpReq != null ) {
                  try {
                    
                    // An exact map lookup on tos.uri, including any parameter suffix added above;
                    // a URI with no entry is not limited.
                    slcConfig = Config.slcUri.get(tos.uri);
                    if( slcConfig != null ) {
                      // Locking the shared config makes the count check and hit() one step, so two
                      // requests cannot both pass at the last free slot.
                      synchronized( slcConfig ) {
                      if( slcConfig.cnt >= slcConfig.limit ) {
                        // An active-count reject already set keeps priority, and the URI reject
                        // only fills in when none was set.
                        if( rejectCode == Constants.SLC_REJECT_TYPE_NONE ) {
                          rejectCode = Constants.SLC_REJECT_TYPE_URI;
                        }
                        
                        if(Config._debugSLC) {
                          Logger.debug(new StringBuilder().append("SLC URI Patten reject requestURI="+tos.uri).append(",slcConfig="+slcConfig).toString());
                        }
                      } else {
                        // A request under the limit is counted, and its config is kept on tos.
                        tos.slcConfig = slcConfig;
                        slcConfig.hit();
                      }
                      }
                    }
                  } catch ( Exception e) {
                    Logger.error(new StringBuilder().append("SLC URI Check Error:").append(Util.excpetionToStacktraceString(e)).toString());
                  }
                }
                
                if( Config._debugSLC ) {
                  Logger.debug(new StringBuilder().append("SLC RejectCode=").append(rejectCode).toString());
                }
                
                if( rejectCode > 0) {
                  
                  try {
                    /**
                     * 서비스 처리 방법 (1) : Message
                     */
                    if( Config.slcType == 1 ) {
                      
                      // The reject counter is raised before the reply is written, so it counts
                      // even if the write fails.
                      CommonMonitorThread.cntSlcReject++;
                      
                      httpRes.getOutputStream().println(Config.slcMessage);
                      httpRes.getOutputStream().flush();
                      httpRes.getOutputStream().close();
                    }
                    
                    /**
                     * 서비스 처리 방법 (2) : Redirect URL
                     */
                    if( Config.slcType == 2 ) {
                      
                      if(Config._debugSLC) {
                        Logger.debug(new StringBuilder().append("Config.slcRedirectUrl=").append(Config.slcRedirectUrl).append(",reqeustURI=").append(tos.uri).append(",QUAVILIX_SLC_REJECT_Code=").append(rejectObj).toString());
                      }
                      
                      
                      // The forward happens only while the re-entry marker is absent; setting it
                      // first makes the forwarded pass return early.
                      if( rejectObj == null ) {
                        RequestDispatcher rd = httpReq.getRequestDispatcher(Config.slcRedirectUrl);
                        
                        try {
                          CommonMonitorThread.cntSlcReject++;
                          httpReq.setAttribute("QUAVILIX_SLC_REJECT",StringUtil.getTextId("abcdefghkmli"));
                          rd.forward(httpReq, httpRes);
                        } catch (ServletException e) {
                          Logger.error(new StringBuilder().append("SLC ServletException ").append(Util.excpetionToStacktraceString(e)).toString());
                        }
                      } else {
                        rejectCode = Constants.SLC_REJECT_TYPE_NONE;
                      }
                    }
                   } catch ( IOException ioe ) {
                    Logger.error(new StringBuilder().append("SLC IOException Error: ").append(Util.excpetionToStacktraceString(ioe)).toString());
                  }
                  
                  /**
                   * SLC 기능에 의한 서비스 거절에 대한 로깅
                   */
                  if( rejectCode == Constants.SLC_REJECT_TYPE_ACTIVE) {
                    // Logs the active count that triggered the reject.
                    Logger.info(new StringBuilder().append("Service Rejected by Quavilix - Active Service Count = ").append(activeServiceCnt).toString());
                  }
                  
                  if( rejectCode == Constants.SLC_REJECT_TYPE_URI ) {
                    // slcConfig is non-null here, since the URI reject type is set only after a
                    // successful lookup.
                    Logger.info(new StringBuilder().append("Service Rejected by Quavilix - URI[")
                        .append(slcConfig.uri).append("] count[")
                        .append(slcConfig.cnt).append("] limit[")
                        .append(slcConfig.limit)
                        .append("]").toString());
                  }
                  
                  tos.rejectType = Constants.REJECT_TYPE_SLC;
                  tos.slcRejectType = rejectCode;
                  
                  // A rejected request is traced first, then the exception is thrown while
                  // rejectCode is still positive.
                  depth = TraceGW.traceBegin(objClass, 2, tos, methodPrefix, methodName, sigParam,isVoid);
                  
                  if( rejectCode > 0 ) {
                    throw new RejectException("SLC Rejected by Quavilix");
                  }
                }
                
                // Normal path: the trace opens only after every check has passed.
                depth = TraceGW.traceBegin(objClass, 2, tos, methodPrefix, methodName, sigParam,isVoid);

             } catch ( RejectException e) {
              // Rethrown so the broader Exception catch below does not swallow the reject.
              throw e;
            } catch ( Exception e) {
              // Any other failure is logged with its stack trace, and -1 is returned so the caller
              // treats the call as untraced.
              Logger.error(new StringBuilder().append("Exception=").append(Util.excpetionToStacktraceString(e)).toString());
              depth = -1;
            }
          } else {
            // A non-HTTP request gets no trace, and -1 is returned.
            Logger.info("traceBeginServlet return -1");
          }
        } else {
        // ServletService 메소드로부터 파생 메소드 
         httpReq = (HttpServletRequest)req;
          
          // A nested call on a thread that already has a trace opens a child entry keyed by the
          // request URI, and none of the checks above are repeated.
          depth = TraceGW.traceBegin(objClass, 2, httpReq.getRequestURI(), null, methodPrefix, methodName, sigParam,isVoid);
      }
      
    // Returns -1 unless one of the traceBegin calls above set a depth.
    return depth;
  }
}
