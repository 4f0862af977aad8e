/*
 * Records the start of a servlet call for tracing, decides whether to turn the request away, and
 * opens the trace through TraceGW.traceBegin. When the thread has no TraceObjects yet and the
 * request is an HttpServletRequest, the request data goes into a new TraceObjects in this order:
 * skip checks, client IP and cookies, the FEM beacon, user-agent reject, URI and user-id
 * additions, logging and server detection, FEM script injection, SLC limits, and then traceBegin.
 * Static state in Config, CommonMonitorThread, WebPredict and WasPredict is read and updated along
 * the way. The caller is signalled with -1 (not traced), FemException (a beacon was answered) or
 * RejectException (the request was rejected).
 */
package com.quavilix.j2ee.agent.xtra.http;

import com.quavilix.j2ee.agent.entity.ExecutionInfo;
import com.quavilix.j2ee.agent.proxy.QuavilixIHttpTrace;
import com.dalrimex.j2ee.agent.Constants;
import com.dalrimex.j2ee.agent.bcel.entity.LoadClass;
import com.dalrimex.j2ee.agent.config.Config;
import com.dalrimex.j2ee.agent.entity.FemException;
import com.dalrimex.j2ee.agent.entity.RejectException;
import com.dalrimex.j2ee.agent.entity.SlcConfig;
import com.dalrimex.j2ee.agent.entity.TraceObjects;
import com.dalrimex.j2ee.agent.gw.TraceGW;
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

public class HttpTrace implements QuavilixIHttpTrace {
  /**
   * Set by the first call that gets past the ignore, marker and FEM checks; a non-null value is
   * never overwritten later.
   */
  public static Object servletObject = null;

  /**
   * Returns the depth from TraceGW.traceBegin, or -1 for ignored URLs, requests already forwarded
   * to a reject page, non-HTTP requests and internal errors. FemException and RejectException pass
   * through to the caller.
   */
  public int traceBeginServlet(ExecutionInfo excute) {

    // The first two parameters are taken as request and response. The response is cast only when
    // the request is an HttpServletRequest.
    Object req = excute.params[0];
    Object res = excute.params[1];

    int depth = -1;
    int rejectCode = Constants.SLC_REJECT_TYPE_NONE;
    SlcConfig slcConfig = null;
    TraceObjects tos = null;
    HttpServletRequest httpReq = null;
    HttpServletResponse httpRes = null;
    Object rejectObj = null;

    // Trace objects already bound to this thread send control to the final else branch, which
    // opens a trace keyed by the request URI and skips every check below.
    tos = TraceThread.getThreadTraceObjects();    
    if (tos == null) {
      tos = new TraceObjects();

      if (req instanceof HttpServletRequest){
        httpReq = (HttpServletRequest) req;
        httpRes = (HttpServletResponse) res;

        tos.uri = httpReq.getRequestURI();
        tos.setUserAgentInfo(httpReq.getHeader("user-agent"));
        tos.remoteIP = httpReq.getRemoteAddr();
        tos.setQueryString(httpReq.getQueryString());
        tos.method = httpReq.getMethod();
        // This marker attribute is set just before this method forwards to a reject page, so the
        // forwarded request carries it and returns -1 below instead of being traced or rejected a
        // second time.
        rejectObj = httpReq.getAttribute("QUAVILIX_SLC_REJECT");
        tos.requestContentType = httpReq.getContentType();        
        tos.httpServletRequest = req;
        tos.httpServletResponse = res;
        
        tos.httpConnection    = httpReq.getHeader("connection"); 
        tos.httpProxyConnection = httpReq.getHeader("Proxy-Connection"); 
        tos.httpRequestedSessionId = httpReq.getRequestedSessionId(); 
        
        // Host and port joined with a colon, for example "app.local:8080". This becomes the key
        // later passed to WebPredict.addDomainName.
        tos.domainName			 = httpReq.getServerName() + ":" + httpReq.getServerPort();
              
        // Ignored URLs return before the client IP, the cookies or any counter is touched.
        if(tos.isIgnoreUrl()){
          return -1;
        }
        
        if(rejectObj != null){
          return -1; 
        }
                          
        String clientIP = null;
        try{        
           // A configured header wins whenever it is non-empty, even if it holds "unknown",
           // because the check below looks only for null or empty. Exceptions from the lookup are
           // logged and the fallback chain is used.
           if(Config.ipHeaderKey != null && !Config.ipHeaderKey.equals("")) clientIP = httpReq.getHeader(Config.ipHeaderKey);        
        } catch(Exception e){
          Logger.warn("traceBeginServlet ipHeaderKey Exception=" + e.getMessage()); 
        }        
        if (clientIP == null || clientIP.length() == 0) {
          clientIP = httpReq.getHeader("X-Forwarded-For");
          if (clientIP == null || clientIP.length() == 0 || "unknown".equalsIgnoreCase(clientIP)) {
            clientIP = httpReq.getHeader("Proxy-Client-IP");
          }
          if (clientIP == null || clientIP.length() == 0 || "unknown".equalsIgnoreCase(clientIP)) {
            clientIP = httpReq.getHeader("WL-Proxy-Client-IP");
          }
          if (clientIP == null || clientIP.length() == 0 || "unknown".equalsIgnoreCase(clientIP)) {
            clientIP = httpReq.getHeader("HTTP_CLIENT_IP");
          }
          if (clientIP == null || clientIP.length() == 0 || "unknown".equalsIgnoreCase(clientIP)) {
            clientIP = httpReq.getHeader("HTTP_X_FORWARDED_FOR");
          }
          if (clientIP == null || clientIP.length() == 0 || "unknown".equalsIgnoreCase(clientIP)) {
            // The socket peer address is the last resort, so clientIP is only null when
            // getRemoteAddr also returns null.
            clientIP = httpReq.getRemoteAddr();
          }
        }
                
        tos.clientIP = clientIP;
        
        // When setCookie reports true, a cookie carrying tos.getUid() is issued and counted as a
        // new session. The max age is 60*60*24*365 = 31,536,000 seconds, and path "/" makes the
        // cookie visible to every path on the host.
        if (tos.setCookie(httpReq.getHeader("Cookie"))) {
        	Cookie newCookie = new Cookie(Constants.UNIQUE_COOKIE_KEY, tos.getUid());
        	newCookie.setMaxAge(60 * 60 * 24 * 365);
        	newCookie.setPath("/");
        	httpRes.addCookie(newCookie);
          CommonMonitorThread.cntNewQuavilixSession++; 
        }
        
        // The first cookie whose name exactly equals Config.traceCookieName supplies the session
        // id. A request without that cookie counts as a new application session.
        if(Config.isTraceSession){ 
        	String cookieId = Config.traceCookieName;
          Cookie[] traceCookie = httpReq.getCookies();
          boolean apSessionFind = false;
          if(traceCookie != null){
            for(int iter = 0; iter < traceCookie.length; iter++){
              if(traceCookie[iter].getName().equals(cookieId)){              	
                tos.jsessionName = cookieId;                
                tos.jessionId = traceCookie[iter].getValue();
                apSessionFind = true;
                break ;
              }
            }
          }
          if(!apSessionFind){
            CommonMonitorThread.cntNewApSession++;        
          }
        }
        
        // The script injected further down sends its timing data back in this header. The data is
        // queued, "success" is written as the reply, and FemException is thrown in place of a
        // return, so a beacon request never begins a trace. It is thrown even when the write
        // fails.
        String quavilixFemData = httpReq.getHeader("QUAVILIX_FEM_DATA");
        if(quavilixFemData != null){
          FemTraceThread.addFemObject(quavilixFemData);
          try {
            httpRes.getOutputStream().println("success");
            httpRes.getOutputStream().flush();
          } catch (IOException e) {
            Logger.warn("QUAVILIX_FEM_DATA_NAME Write Error:" + Util.excpetionToStacktraceString(e));    
          }  

         throw new FemException("Quavilix FEM Data");
        }
        
        if(servletObject == null) servletObject = excute.thisObject;          
       
        // UserAgent Reject
        int userAgentRejectCode = tos.getUserAgentRejectCode();
        // A code of -1 means the user agent is not rejected. Type 1 writes the configured message
        // and closes the stream, type 2 forwards to the configured URL, and any other type writes
        // nothing but still records the reject and throws.
        if(userAgentRejectCode != -1){
          try {
            if(Config.userAgentRejectType == 1){
              CommonMonitorThread.cntServiceReject++;
              httpRes.getOutputStream().println(Config.userAgentRejectMessage);
              httpRes.getOutputStream().flush();
              httpRes.getOutputStream().close();
            }else if(Config.userAgentRejectType == 2 && rejectObj == null){
                  
                  // Forward to the reject page
                  RequestDispatcher rd = httpReq.getRequestDispatcher(Config.userAgentRejectRedirectUrl);
                  try {
                    // The marker has to be set before forward, because the forwarded request
                    // re-enters this method and must stop at the marker check. The value comes
                    // from StringUtil.getTextId and is only tested for non-null.
                    httpReq.setAttribute("QUAVILIX_SLC_REJECT", StringUtil.getTextId("abcdefghkmli"));
                    CommonMonitorThread.cntServiceReject++;
                    rd.forward(httpReq, httpRes);                    
                  }catch(ServletException e){
                    Logger.error("User-Agent Reject ServletException " + Util.excpetionToStacktraceString(e));    
                  }catch(Exception e){
                    Logger.error("User-Agent Reject Exception " + Util.excpetionToStacktraceString(e));                      
                  }                 
                }

            // The rejected call still gets a trace with its reject reason so that it shows up in
            // trace data. The depth is not used because RejectException follows.
            tos.rejectType = Constants.REJECT_TYPE_SERVICE;
            tos.serviceRejectType = userAgentRejectCode;
            depth = TraceGW.traceBegin(excute.thisObject, 2, tos, excute.accessName, excute.methodname, excute.signature, excute.returnType);
            
            // Writes one comma-separated line: time, reject description, client IP, remote IP,
            // user id, method, session id, uid, newUid, URI, query string and the user agent in
            // brackets. Empty session id, uid, query and agent are written as NONE. The code
            // indexes SERVICE_REJECT_TYPE_DESC, and any exception is caught and logged.
            if(Config.userAgentRejectLogEnable){
              String callTime = Constants.dateFormat.format(new Date(System.currentTimeMillis()));         
              StringBuffer sb = new StringBuffer();
              sb.append(callTime).append(",");
              sb.append(Constants.SERVICE_REJECT_TYPE_DESC[userAgentRejectCode]).append(",");              
              sb.append(tos.clientIP).append(",");
              sb.append(tos.remoteIP).append(",");
              sb.append(tos.userId).append(",");  
              sb.append(tos.method).append(",");                         
              sb.append((StringUtil.isEmpty(tos.jessionId)) ? "NONE" : tos.jessionId).append(",");
              sb.append((StringUtil.isEmpty(tos.getUid())) ? "NONE" : tos.getUid()).append(",");           
              sb.append(tos.newUid).append(",");                        
              sb.append(tos.uri).append(",");
              sb.append((StringUtil.isEmpty(tos.getQueryString())) ? "NONE" : tos.getQueryString()).append(",[");
              sb.append((StringUtil.isEmpty(tos.getUserAgentInfo())) ? "NONE" : tos.getUserAgentInfo()).append("]");          
              UserAgentRejectLogger.getInstance().log(sb.toString());           
            }        
          }catch(IOException ioe){
            Logger.warn("User-Agent Reject Exception : " + ioe.getMessage());
          }catch(Exception e){
            Logger.warn("Exception : " + e.getMessage());            
          }
          // Thrown after every user-agent reject, whether or not the write or forward succeeded.
          throw new RejectException("Service Rejected by Quavilix");                  
        }

        try{
          // Non-empty values of the listed parameters are appended to the URI. Example: list [cmd,
          // page] with cmd=list and page empty gives "cmd=list&", which is trimmed to "cmd=list",
          // so "/board.do" becomes "/board.do+cmd=list". The SLC URI lookup below uses this
          // extended URI, so its keys must match it.
          if (!StringUtil.isEmpty(tos.method)) {
            List<String> traceList = Config.getPostTraceList();
            if (traceList != null) {
              int total = traceList.size();
              
              StringBuffer sb = new StringBuffer();
              
              for(int iter = 0; iter < total; iter++){
                String tracePostName   = traceList.get(iter);
                String resultPostParam = httpReq.getParameter(tracePostName);
                
                if(!StringUtil.isEmpty(resultPostParam)) sb.append(tracePostName + "=").append(resultPostParam).append("&");
              }
              if(!StringUtil.isEmpty(sb.toString())){
                String addPost = sb.toString();
                // Every appended pair ends with "&", so the trailing one is always cut off here.
                if(addPost.endsWith("&")) {
                  int totalLen = addPost.length();
                  addPost = addPost.substring(0, (totalLen-1));
                }
                
                tos.uri = tos.uri + "+" +addPost;
              }  
            }
          }

          // The user id is the first non-empty request parameter named in the list. Parameters
          // later in the list are not read once a match is found.
          if(Config.traceUserIdReqestHeaderNameList != null){
            List<String> traceList = Config.traceUserIdReqestHeaderNameList;
            int total = traceList.size();
            StringBuffer sb = new StringBuffer();
            for(int iter = 0; iter < total; iter++){
              String traceParamName   = traceList.get(iter);
              String resultParam = httpReq.getParameter(traceParamName);
              if(!StringUtil.isEmpty(resultParam)){
                tos.userId = resultParam;
                break ;
              }
            }
          }

          // Only a call for which claimFirstRequest succeeds writes the first-request block.
          // LoadClass receives the URI, or the method name when the URI is empty.
          if (!TraceGW.bFirstRequest && TraceGW.claimFirstRequest()) {
            new LoadClass(((tos.getUri() != null && tos.getUri().length() > 0) ? tos.getUri() : excute.methodname), "first request");
              Logger.info("-- First Request Info ------------------------------------------------------");
              Logger.info("Thread Name=" + Thread.currentThread().getName());
              Logger.info("HttpServletRequest ClassName=" + httpReq.getClass().getName());
              
              if (Config.sysPropertiesLogWrite) {
                Logger.info(">>>> System Properties");
                List<String> alProps = Util.getSystemPropertiesArrayList();
                for (int j=0; j<alProps.size(); j++){
                  Logger.info("     " + alProps.get(j));
                }
              }          
          }

          /*
           *  Http Request Info Logging
           */
          try {
            // Only requests that isHttpRequstValid accepts register their domain. A newly seen
            // domain sends the full dump to the main log once. loggingRequestHeaderInfoEnable
            // sends it to the request-header log on every request.
            boolean isValidHttpRequest = tos.isHttpRequstValid();
            
            boolean isNewDomain = false;
            if(isValidHttpRequest)
            	isNewDomain = WebPredict.getIntance().addDomainName( tos.domainName );          
            
            if(isNewDomain || Config.loggingRequestHeaderInfoEnable ){
              try {        
                StringBuffer sb = new StringBuffer();
                
                if(isNewDomain) sb.append(">> WAS Http Reqeust Info\n");
                sb.append("- Http Reqeust Base Info").append("\n");
                sb.append("\tMethod=").append(httpReq.getMethod()).append(", \tProtocol=").append(httpReq.getProtocol()).append(", Scheme=").append(httpReq.getScheme()).append("\n");
                sb.append("\tServerName=").append(httpReq.getServerName()).append(", ServerPort=").append(httpReq.getServerPort()).append("\n");                
                sb.append("\tAuthType=").append(httpReq.getAuthType()).append(", CharacterEncoding=").append(httpReq.getCharacterEncoding()).append(",\tRequestedSessionId=").append(httpReq.getRequestedSessionId()).append("\n");
                sb.append("\tContentLength=").append(httpReq.getContentLength()).append(", ContentType=").append(httpReq.getContentType()).append("\n");                
                sb.append("\tRequestURI=").append(httpReq.getRequestURI()).append(",  RequestURL=").append(httpReq.getRequestURL()).append("\n");
                sb.append("\tQueryString=").append(httpReq.getQueryString()).append("\n");                                  
                sb.append("\tRemoteAddr=").append(httpReq.getRemoteAddr()).append(",\tRemoteUser=").append(httpReq.getRemoteUser()).append(", PathInfo=").append(httpReq.getPathInfo()).append("\n"); 
                sb.append("\tisRequestedSessionIdValid=").append(httpReq.isRequestedSessionIdValid()).append(",\tisRequestedSessionIdFromCookie=").append(httpReq.isRequestedSessionIdFromCookie()).append(", isRequestedSessionIdFromURL=").append(httpReq.isRequestedSessionIdFromURL()).append("\n");
                
                sb.append("- Http Reqeust Header").append("\n");
                // Each header is read by name with getHeader, so a header sent more than once
                // shows only the value getHeader returns.
                Enumeration HeaderEn = httpReq.getHeaderNames();
                while (HeaderEn.hasMoreElements()) {
                  String key = (String) HeaderEn.nextElement();
                  sb.append("\t").append(key).append("=").append(httpReq.getHeader(key)).append("\n");
                }               
                
                sb.append("- Attribute Info");
                Enumeration Attrien = httpReq.getAttributeNames();
                while (Attrien.hasMoreElements()) {
                  String key = (String) Attrien.nextElement();
                  sb.append("\t").append(key).append("=").append(httpReq.getAttribute(key)).append("\n");
                } 
                
                if(Config.loggingRequestHeaderInfoEnable) RequestHeaderInfoLogger.getInstance().log(sb.toString());

                if(isNewDomain)                
                  Logger.info(sb.toString()); 
              }catch(Exception e){
                Logger.warn("Requst Info Logging Error : " + e.getMessage());            
              }
            }
            
            // When isWebLogic() is true, a Proxy-Client-IP header replaces remoteIP. If the socket
            // address differs from it, that address is recorded as a web server together with the
            // listen port. If the two are equal, AJP use is marked, and only once.
            if(WasPredict.getIntance().isWebLogic()){
              String proxyHeader = httpReq.getHeader("Proxy-Client-IP");
              if(proxyHeader != null){

                tos.remoteIP = proxyHeader;
            
                String webServerIp = httpReq.getRemoteAddr();
                if(webServerIp != null){
                  if(!webServerIp.equals(tos.remoteIP)){
                    String webServerHostName = httpReq.getRemoteHost();
                    WebPredict.getIntance().addWebserverInfo(webServerIp, webServerIp, webServerHostName);
                    WasPredict.getIntance().addListenPort(httpReq.getServerPort());
                  }else{
                    if(!CommonMonitorThread.WebInfo.isAjp()){
                      CommonMonitorThread.WebInfo.setAjpWebserverUsed(true);
                      WebPredict.getIntance().setAjpWebServerIP();
                    }
                  }
                }               
              }
            }else if(WasPredict.getIntance().isTomcat()){              
              String threadName = Thread.currentThread().getName();
              // When isTomcat() is true, a worker thread name starting with "TP-" or "ajp-" is
              // taken as a sign of AJP. Any other thread name records the request's server port as
              // a listen port.
              if(threadName.startsWith("TP-") || threadName.startsWith("ajp-")){
                if(!CommonMonitorThread.WebInfo.isAjp()){
                  CommonMonitorThread.WebInfo.setAjpWebserverUsed(true);
                  WebPredict.getIntance().setAjpWebServerIP();
                }
              } else 
                WasPredict.getIntance().addListenPort(httpReq.getServerPort());
            } else if(WasPredict.getIntance().isJBoss()){              
              String threadName = Thread.currentThread().getName();
              String ajpHttpName = JBossConfig.getIntance().getHttpExectorName();
              
              // When isJBoss() is true, a port different from the configured HTTP port counts as
              // AJP only on an AJP-style thread name; a different port on any other thread records
              // nothing. A parse failure of the configured port is caught by the outer handler and
              // logged, and the rest of the method carries on.
              int httpPort = Integer.parseInt(JBossConfig.getIntance().getHttpPort());
              int port = httpReq.getServerPort();
              
              if(httpPort != port){
                if(threadName.startsWith("TP-") || threadName.startsWith("ajp-") || threadName.startsWith(ajpHttpName)){
                  if(!CommonMonitorThread.WebInfo.isAjp()){
                    CommonMonitorThread.WebInfo.setAjpWebserverUsed(true);
                    WebPredict.getIntance().setAjpWebServerIP();
                  }
                }
              }else{
                WasPredict.getIntance().addListenPort(httpReq.getServerPort());   
              }
            }else {
              /*
               * UnKnown Type Server 
               */
              
              WasPredict.getIntance().addListenPort(httpReq.getServerPort());
            }         
          } catch(Exception e){ Logger.warn("WEB Domain/IP Predict Exception : " + e.getMessage()); }  
          
          // For POST only, every configured key is appended, even when its value is missing.
          // Example: keys [a, b] with a=1 and b absent gives "(a=1&b=)".
          if(Config.httpPostRequestKeys != null && "POST".equals(tos.method)){
            StringBuffer sbKey = new StringBuffer();
            sbKey.append("(");
            for(int i=0; i<Config.httpPostRequestKeys.length ; i++){
              sbKey.append(Config.httpPostRequestKeys[i]);
              sbKey.append("=");              
              String val = httpReq.getParameter(Config.httpPostRequestKeys[i]);
              if(val != null) sbKey.append(val);
              if(i < Config.httpPostRequestKeys.length-1) sbKey.append("&");              
            }
            sbKey.append(")");
            tos.addQueryString(sbKey.toString());      
          }
          
          // Called after the URI and query string have their final values for this request.
          tos.setTxId(); 
          
          // Builds a script that runs on window load, reads Navigation Timing, and sends femId
          // plus eight intervals as one comma-separated header on a GET. The header is
          // QUAVILIX_FEM_DATA, which the beacon branch above consumes. Example: navigationStart
          // 1000 and loadEventEnd 2500 give a totalPageLoadTime of 1500.
          if (Config.femUriConfig != null){  
            if(tos.isFemInjectionTarget()){
              StringBuffer sb = new StringBuffer();
              sb.append("<script type=\"text/javascript\">\n");
              sb.append(" var quavilix_fem_result_page = \"quavilix_fem_result.jsp\";\n");
              sb.append("var e_fem_module={\n");
              sb.append("    urlPrefix:\"\",\n");
              sb.append("    parameter:\"\",\n");
              sb.append("    e_fem_complete : function(){\n");
              sb.append("      window.setTimeout(function () {\n");
              sb.append("        try{\n");
              sb.append("          var femId = \"").append(tos.getFemId());

              // The two script variants differ only in target URL. This one sends to the page's
              // own path; the other sends to quavilix_fem_result.jsp in the same directory, so
              // "/shop/list.jsp" targets "/shop/quavilix_fem_result.jsp".
              if(CommonMonitorThread.WasInfo.isJEUS() || Config.femCallbackSameUri){
                sb.append("\";\n");
                sb.append("          e_fem_module.url = window.location.pathname;\n");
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
                sb.append("         //console.log(e_fem_module.parameter);\n");
                sb.append("          e_fem_module.e_sendMeasureData();\n\n");
                sb.append("        }catch(e){\n");
                sb.append("        //  console.log(\"Cannot extract data{quavilix_front end module} : \" + e);\n");
                sb.append("        }\n");
                sb.append("      },0);\n");
                sb.append("    },\n");
                sb.append("    e_sendMeasureData :function(){\n");
                sb.append("      try {\n");
                sb.append("           var url = e_fem_module.url;\n\n");
                sb.append("        var axObj = new XMLHttpRequest();\n");
                sb.append("        axObj.open('GET', url, true);\n");
                sb.append("        axObj.setRequestHeader('QUAVILIX_FEM_DATA', e_fem_module.parameter );\n");
                sb.append("        axObj.send();\n");
                sb.append("      } catch (e) {\n"); 
                sb.append("        throw e;\n");
                sb.append("          // console.log(\"Cannot extract data{quavilix front end module} : \" + e);\n");
                sb.append("      }\n");
                sb.append("    }\n");
                sb.append("};\n");
              }else{
                sb.append("\";\n");                
                sb.append("          e_fem_module.url = window.location.pathname;\n");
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
                sb.append("         //console.log(e_fem_module.parameter);\n");
                sb.append("          e_fem_module.e_sendMeasureData();\n\n");
                sb.append("        }catch(e){\n");
                sb.append("        //  console.log(\"Cannot extract data{quavilix_front end module} : \" + e);\n");
                sb.append("        }\n");
                sb.append("      },0);\n");
                sb.append("    },\n");
                sb.append("    e_sendMeasureData :function(){\n");
                sb.append("      try {\n");
                sb.append("           var idx=e_fem_module.url.lastIndexOf(\"/\");\n");
                sb.append("           var uriPrefix=e_fem_module.url.substr(0,idx+1);\n");
                sb.append("           var url = uriPrefix+quavilix_fem_result_page;\n\n");
                
                sb.append("        var axObj = new XMLHttpRequest();\n");
                sb.append("        axObj.open('GET', url, true);\n");
                sb.append("        axObj.setRequestHeader('QUAVILIX_FEM_DATA', e_fem_module.parameter );\n");
                sb.append("        axObj.send();\n");
                sb.append("      } catch (e) {\n"); 
                sb.append("        throw e;\n");
                sb.append("          // console.log(\"Cannot extract data{quavilix front end module} : \" + e);\n");
                sb.append("      }\n");
                sb.append("    }\n");
                sb.append("};\n");
              }              
              sb.append("\n");
              sb.append("if (window.addEventListener)\n");
              sb.append("  window.addEventListener('load', e_fem_module.e_fem_complete, false);\n");
              sb.append("else if (window.attachEvent)\n");
              sb.append("  window.attachEvent('onload', e_fem_module.e_fem_complete);\n");
              sb.append("</script>");
              
              // The script is only stored as a request attribute here; nothing is written to the
              // response.
              httpReq.setAttribute("QUAVILIX_FEM_SCRIPT", sb.toString());
                  
              if(Console.isDebug())
                Logger.debug("FME Injection config success :" + tos.uri + "\n");
            }
          }          
            
          // The active-service limit is reached when the count is equal to it or greater. Example:
          // a limit of 200 with 200 active requests gives SLC_REJECT_TYPE_ACTIVE.
          int activeServiceCnt = TraceThread.getActiveTraceObjectsCnt();
          if (Config.slcOn && activeServiceCnt >= Config.slcServiceLimit && httpRes != null) rejectCode = Constants.SLC_REJECT_TYPE_ACTIVE;                    
          if(Config.slcUriOn && httpReq != null){
            try {
              // Looked up by the possibly extended URI. Check and hit run under the entry's own
              // lock so that concurrent requests see a consistent count. An entry under its limit
              // is hit and kept on tos even when the active check has already chosen a reject. A
              // URI reject never replaces an active reject.
              slcConfig = Config.slcUri.get(tos.uri);
              
              if(slcConfig != null){
                synchronized (slcConfig) {
                if(slcConfig.cnt >= slcConfig.limit){
                  if(rejectCode == Constants.SLC_REJECT_TYPE_NONE) rejectCode = Constants.SLC_REJECT_TYPE_URI;
                  if(Config._debugSLC){
                    Logger.debug("SLC URI Patten reject requestURI=" + tos.uri + ",slcConfig=" + slcConfig);
                  }
                } else {
                  tos.slcConfig = slcConfig;
                  slcConfig.hit();		
                }
                }
              }
            } catch(Exception e){
              Logger.error("SLC URI Check Error:" + Util.excpetionToStacktraceString(e));            
            }
          }
          if(Config._debugSLC){
            Logger.debug("SLC RejectCode=" + rejectCode);
          }
          // Any positive code counts as a rejection. Type 1 writes the configured message and
          // closes the stream. Type 2 forwards with the marker set, and a present marker resets
          // the code instead.
          if(rejectCode > 0){
            try {
              if(Config.slcType == 1){
                CommonMonitorThread.cntSlcReject++;
                httpRes.getOutputStream().println(Config.slcMessage);
                httpRes.getOutputStream().flush();
                httpRes.getOutputStream().close();
              }
              
              if(Config.slcType == 2){ // forward to the reject page
                if(Config._debugSLC){
                  Logger.debug("Config.slcRedirectUrl=" + Config.slcRedirectUrl +",reqeustURI=" + tos.uri + ",QUAVILIX_SLC_REJECT_Code=" + rejectObj);
                }
                if(rejectObj == null){                					
                    RequestDispatcher rd = httpReq.getRequestDispatcher(Config.slcRedirectUrl);
                    try {
                      CommonMonitorThread.cntSlcReject++;
                      httpReq.setAttribute("QUAVILIX_SLC_REJECT", StringUtil.getTextId("abcdefghkmli"));
                      rd.forward(httpReq, httpRes);
                    }catch(ServletException e){
                      Logger.error("SLC ServletException " + Util.excpetionToStacktraceString(e));    
                    }
                }else rejectCode = Constants.SLC_REJECT_TYPE_NONE;
              }   
            }catch(IOException ioe){
              Logger.error("SLC IOException Error: " + Util.excpetionToStacktraceString(ioe));
            }

            if(rejectCode == Constants.SLC_REJECT_TYPE_ACTIVE) Logger.info("Service Rejected by Quavilix - Active Service Count = " + activeServiceCnt);
            // slcConfig is non-null here, because a URI code is only set inside the null check
            // above.
            if(rejectCode == Constants.SLC_REJECT_TYPE_URI) Logger.info("Service Rejected by Quavilix - URI[" + slcConfig.uri + "] count[" + slcConfig.cnt + "] limit[" + slcConfig.limit + "]"); 	
             				
            // The rejected call is traced with its SLC reason before RejectException is thrown.
            tos.rejectType = Constants.REJECT_TYPE_SLC;
            tos.slcRejectType= rejectCode;
            depth = TraceGW.traceBegin(excute.thisObject, 2, tos, excute.accessName, excute.methodname, excute.signature, excute.returnType);

            if(rejectCode > 0) throw new RejectException("SLC Rejected by Quavilix");            
          }          
          // The normal path: the request passed every check and its trace begins with the fully
          // built TraceObjects.
          depth = TraceGW.traceBegin(excute.thisObject, 2, tos, excute.accessName, excute.methodname, excute.signature, excute.returnType);          
        }catch(RejectException e){
          throw e;
        }catch(Exception e){
          Logger.error("Exception=" + Util.excpetionToStacktraceString(e));
          depth = -1;
        }
      } else {
        Logger.info("traceBeginServlet return -1");
        return depth;
      }
      
    } else {
      // The cast assumes the nested call also receives an HttpServletRequest. The trace is begun
      // with the URI alone and without new TraceObjects.
      httpReq = (HttpServletRequest)req;
      return TraceGW.traceBegin(excute.thisObject, 2, httpReq.getRequestURI(), null, excute.accessName, excute.methodname, excute.signature, excute.returnType);
    }

    return depth;
  }
  
}
