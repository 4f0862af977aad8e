/*
 * Carries the trace state of one HTTP request on top of TraceObject: request identity (URI, query,
 * IPs, a uid taken from the cookie, a browser class), timing and JDBC counters, and a map of
 * connections still held, which is used to count leaks. Setters such as setCookie,
 * setUserAgentInfo and setQueryString fill and normalize fields as the request arrives. traceEnd
 * closes the trace and lowers the count on the shared slcConfig. The same fields are then written
 * in several fixed orders: a SecuLogic packet, a protocol-30 byte block, a compact state block or
 * comma row, a comma-separated access log line and a text service dump. The reject and validity
 * checks read Config flags and lists each time they are called.
 */
package com.dalrimex.j2ee.agent.entity;

import com.dalrimex.j2ee.agent.Constants;
import com.dalrimex.j2ee.agent.config.Config;
import com.dalrimex.j2ee.agent.log.Logger;
import com.dalrimex.j2ee.agent.predict.WebPredict;
import com.dalrimex.j2ee.agent.thread.CommonMonitorThread;
import com.dalrimex.j2ee.agent.util.StringUtil;
import com.dalrimex.j2ee.agent.util.Util;
import com.dalrimex.j2ee.codec.PacketWriter;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;

public class TraceObjects extends TraceObject {
	public String domainName = "Unknown";
	public String uri = "";
	private String queryString = null;
	public String method = "";
	public String remoteIP = "";
	public String clientIP = "";
	/**
	 * Stays "Unknown" until setCookie extracts a value or generates one. setCookie treats
	 * "Unknown" as the sign that no id was found.
	 */
	private String uid = "Unknown";
	/**
	 * Set only by setCookie, and only when it generates the uid itself. getUserAgentRejectCode
	 * reads it.
	 */
	public boolean newUid = false;
	public String txid = "Unknown";
	public int rejectType = 0;
	public int slcRejectType = 0;
	public int serviceRejectType = 0;
	private String cookie = null;
	private String userAgent = null;
	public String userId = "Unknown";
	public String httpConnection = null;
	public String httpProxyConnection = null;
	public String httpRequestedSessionId = null;
	public String requestContentType =null;
	public String responseContentType = null;
	/**
	 * Field initializers run on the thread that builds the object. executionThread and threadName
	 * therefore describe that thread, and the later isAlive/isInterrupted reads in the serializers
	 * report its state.
	 */
	public Thread executionThread = Thread.currentThread();
	/**
	 * This is the hash code of the Thread object, not its thread ID. It is sent as the thread id
	 * and used as the fallback name.
	 */
	public int threadId = Thread.currentThread().hashCode();
	public String threadName = executionThread.getName();
	public Object httpServletRequest = null;
	public Object httpServletResponse = null;
	public boolean success = true;
	public boolean traceEnable = true;
	public int totalTraceCnt = 1;
	/**
	 * traceCnt minus truncateCnt is what writeByteArray and toDelimeter report as the trace count.
	 */
	public int traceCnt = 1;
	public int truncateCnt = 0;
	public int timeDbWait = 0;
	public int timeSql = 0;
	public int timeFetch = 0;
	public int timeFIO = 0;
	public int timeSIO = 0;
	public int timeNIO = 0;
	public int jdbcGetPhysicalConnections = 0;
	public int jdbcGetConnections = 0;
	public int jdbcSqlExecutions = 0;
	public int jdbcSelectRowCnt = 0;
	public int jdbcInsertRowCnt = 0;
	public int jdbcUpdateRowCnt = 0;
	public int jdbcDeleteRowCnt = 0;
	/**
	 * traceEnd fills this from the size of usedConnectionExceptions. It stays 0 when the map is
	 * empty.
	 */
	public int jdbcConnectionLeakCnt = 0;
	//JDBC Connection Leak 체크를 위해서...
	public Map usedConnectionExceptions = new ConcurrentHashMap();

	/**
	 * Holds the current child trace. writeByteArray and toDelimeter send -1 as its type when it is
	 * null, but toProtocol30 with the virtual-end flag calls into it directly.
	 */
	public TraceObject currentTraceObject = null;
	/**
	 * Shared by every request that matches the same pattern. traceEnd decrements its cnt while
	 * holding a lock on the object.
	 */
	public SlcConfig slcConfig = null;
	public boolean dumpStack = false;
	public String jsessionName = "Unknown"; //실제 jsession name
	public String jessionId = "Unknown";	//실제 jsession id 값
	public String browerName = "Unknown";
	
	public int exceptionCount = 0;
	//중복 Exception을 허용한다.
	public ArrayList exceptionTraces = new ArrayList();

	/**
	 * Static, so a single value is shared by every instance.
	 */
	public static String dumpStackFileName = null;
	/**
	 * Guards addApc2ParameterToURI so that it appends at most once per object.
	 */
	public boolean isAttachedUri = false;
	
	/**
	 * Uses type -1 and an empty display. Unlike the two-argument constructor, it does not replace
	 * a null threadName.
	 */
	public TraceObjects() {
		super(-1, "");
	}

	public TraceObjects(int type, String display) {
		super(type, display);
		
		//threadName이 null일 경우가 있다.
		if(this.threadName == null) {
			// Falls back to the decimal form of threadId.
			threadName = Integer.toString(threadId);
		}
	}
	
	/**
	 * Returns a new list copied from the map's values, so callers can iterate it while connections
	 * are still being added or removed.
	 */
	public List findAllByJdbcLeak() {		
		return new ArrayList(usedConnectionExceptions.values());
		}

	/**
	 * Call once when the request finishes. The leak count becomes the number of connections still
	 * registered, and each call lowers the shared slcConfig count.
	 */
	public void traceEnd() {
		super.finish();

		if(this.usedConnectionExceptions.size() > 0) {
			// A connection that is never removed counts as a leak. For example, three added and
			// one removed gives 2.
			this.jdbcConnectionLeakCnt = this.usedConnectionExceptions.size();
		}
		
		//차단 패턴 개수를 감소시킨다.
		if(slcConfig != null) {
			if(Config._debugSLC)
				Logger.debug("URL SLC decrease :"+slcConfig.cnt);
			synchronized(slcConfig) {
			// cnt stops at -1: 0 becomes -1, and a further call leaves -1 as it is. The lock
			// serializes concurrent traceEnd calls from requests that share this config.
			if(slcConfig.cnt > -1) 
				slcConfig.cnt--;
			}
		}
	}
	public String getUri() {
		return uri;
	}
	public String getUid() {
		return this.uid;
	}
	public String getUserAgentInfo() {
		return userAgent;
	}
	
	public boolean isFemInjectionTarget() {
		// A browser class ending in "Other" is never a target, and neither is any method other
		// than GET or POST. A null method skips the method check and goes on to the URI match.
		if(browerName.endsWith("Other"))
			return false;
		else if(this.method != null && !this.method.equals("GET") && !this.method.equals("POST"))
			return false;
		
			// The final decision is left to the configured URI matcher, which receives this whole
			// object.
			if(Config.femUriConfig.matchUri(this))
				return true;
			
		return false;
	}
	public String getFemId() {
		//fem 관련 id에는 sTime 과 txId값을 ','로 나누어 사용한다.
		return new StringBuilder().append(this.sTime).append(',').append(this.txid).toString();
	}
	public void setTxId() {
		try {
			// Mixes name, start time, URI, nanoTime and this object's hash, so two requests to the
			// same URI in the same millisecond still feed different input. If the call fails, txid
			// keeps its previous value.
			this.txid = StringUtil.getTextId(new StringBuilder().append(this.name).append(this.sTime).append(this.uri).append(System.nanoTime()).append(this.hashCode()).toString());
		}
		catch (Exception ex) {
			Logger.warn(new StringBuilder().append("setTxId error : ").append(ex.getMessage()).toString());
		}
	}

	public String getTxId() {
		return this.txid;
	}
	
	public void addUsedConnection(Exception exception, String usedConnectionId) {
		// A repeated id replaces the earlier exception, so each connection is counted once.
		this.usedConnectionExceptions.put(usedConnectionId, exception);
	}

	public void removeUsedConnection(String usedConnectionId) {
		this.usedConnectionExceptions.remove(usedConnectionId);
	}

	public String traceToString(){
		return traceToStringBuffer().toString();
	}
	public void println() {
		// Writes to standard output, not to the agent Logger.
		System.out.println("- Method : " + this.method + ", URL : " + getURL() + ", IP:" + this.remoteIP + ", Client IP:" + this.clientIP);
		System.out.println(traceToString());
	}

	public String getURL() {
		// For example, uri "/a.do" and query "x=1" give "/a.do?x=1". A null query returns the bare
		// URI.
		if(this.queryString == null)
			return this.uri;
		else
			return this.uri + "?" + this.queryString;
	}

	public void addApc2ParameterToURI(String queryStr) {
		// Empty input does nothing, and so does any call after the first. The first call joins
		// with '+': "/a.do" and "cmd=list" give "/a.do+cmd=list". A null uri is replaced by the
		// input.
		if(StringUtil.isEmpty(queryStr))
			return;
		
		if(this.isAttachedUri == true)
			return;

		if(this.uri == null)
			this.uri = queryStr;
		else
			this.uri = this.uri + "+" + queryStr;
		
		this.isAttachedUri = true;
	}

	public void setUserId(String userId) {
		// The first non-empty id wins. Once userId is no longer "Unknown", later calls are
		// ignored.
		if(this.userId.equals("Unknown") && !StringUtil.isEmpty(userId))
			this.userId = userId;
	}

	public SecuLogicPacket toSecuLogicTxSendPacket() {
		PacketWriter writer = new PacketWriter();
		SecuLogicPacket returnData = null;
				
		try {
			// The order of these writes is the format the receiver decodes, so adding or
			// reordering writes breaks decoding. Null strings such as queryString, cookie and
			// userAgent are passed to PacketWriter as they are.
			writer.write(this.sTime);
			writer.write(Config.agentId);
			writer.write(Constants.HOST_NAME);
			writer.write(Config.agentIp);
			writer.write(this.domainName); //String
			writer.write(this.clientIP); //String
			writer.write(this.remoteIP); //String
			writer.write(this.uri); //String
			writer.write(this.queryString); //String
			writer.write(this.method); //String
			writer.write(this.cookie); //String
			writer.write(this.userAgent); //String
			writer.write(this.requestContentType); //String
			writer.write(this.responseContentType); //String
			writer.write(this.uid); //String
			writer.write(this.jessionId); //String
			writer.write(this.newUid); //boolean
			writer.write(this.userId); //String
			writer.write((long) this.eTime); //long
			writer.write(this.success); //boolean
			writer.write((long) this.rejectType); //long
			
			//Statistic Info 정보를 묶어서 전송한다. 
			int[] value = new int[15];
			// The timing and JDBC counters travel as a single int array, in the order they are
			// assigned below.
			int i = 0;
			value[i++] = this.eCpuTime;
			value[i++] = this.eCpuUserTime;
			value[i++] = this.timeDbWait;
			value[i++] = this.timeSql;
			value[i++] = this.timeFetch;
			value[i++] = this.timeFIO;
			value[i++] = this.timeSIO;
			value[i++] = this.timeNIO;
			value[i++] = calcOtherTime();
			value[i++] = this.jdbcSqlExecutions;
			value[i++] = this.jdbcSelectRowCnt;
			value[i++] = this.jdbcInsertRowCnt;
			value[i++] = this.jdbcUpdateRowCnt;
			value[i++] = this.jdbcDeleteRowCnt;
			writer.writeIntArray(value);

			// The writer itself becomes the payload, and the config flag as it stands now decides
			// compression. Any failure above leaves returnData null, so callers must check for
			// null.
			returnData = new SecuLogicPacket(writer, Config.secuLogicServerTcpCompressEnable, "SecuLogic", "Tx", 1.0F);
		}
		catch (Throwable e) {
			Logger.error(Util.excpetionToStacktraceString(e));
		}

		return returnData;
	}
	
	private int calcOtherTime() {
		// Subtracts the measured DB, SQL, fetch and I/O times from eTime. For example, eTime 500
		// with 120 of SQL and 30 of fetch gives 350. Nothing clamps the result, so parts that add
		// up to more than eTime give a negative value.
		return eTime - this.timeDbWait - this.timeSql
				- this.timeFetch - this.timeFIO - this.timeSIO - this.timeNIO;
	}
	
	public byte[] toProtocol30(boolean isVirtualEndTransaction) {
		PacketWriter allWriter = new PacketWriter();
		// Uses two writers. The first collects the transaction header and is embedded into
		// allWriter as one block. A fresh writer then gathers the trace tree as a second block.
		PacketWriter writer = new PacketWriter();
		try {
			writer.write(Config.getAgentName());
			writer.write(domainName); // String domain;
			writer.write(browerName); // String brower;
			writer.write(uid); // String uid;
			writer.write(jessionId);
			writer.write(uri); // String uri;
			writer.write(queryString); // String queryString;
			writer.write(txid);
			// On each call, Config flags decide whether cookie, user agent and content types are
			// sent or replaced by "NotCollect".
			writer.write(Config.traceCookie?cookie:"NotCollect"); // String cookie;
			writer.write(Config.traceCollectUserAgent?userAgent:"NotCollect"); // String userAgent;
			writer.write(newUid); // boolean isNewUid;
			writer.write(Config.traceContentType?requestContentType:"NotCollect");
			writer.write(Config.traceContentType?responseContentType:"NotCollect");
			writer.write(clientIP); // String clientIp;
			writer.write(remoteIP); // String remoteIp;
			writer.write((long) threadId); // long threadId;
			writer.write(sTime); // sTime;
			writer.write(method); // String method;
			writer.write((long) totalTraceCnt); // long totalCnt;
			writer.write((long) traceCnt); // long traceCnt;
			writer.write((long) truncateCnt); // long truncCnt;
			writer.write((long) Config.traceTruncThreslhold);// long truncThreshold,
			writer.write((long) Config.traceCollectLen);// long collectCnt,
			writer.write((long) Config.maxTraceLen);// long traceLimit,
			writer.write((long) rejectType); // long rejectType;
			writer.write((long) slcRejectType); // long slcRjectType;
			writer.write((long) serviceRejectType); // long serviceRejectType;
			writer.write((long) jdbcGetPhysicalConnections); // long jdbcGetPhysicalConnections;
			writer.write((long) jdbcGetConnections); // long jdbcGetConnections;
			writer.write((long) jdbcSqlExecutions); // long jdbcSqlExecutions;
			writer.write((long) jdbcSelectRowCnt); // long jdbcSelectRowCnt;
			writer.write((long) jdbcInsertRowCnt); // long jdbcInsertRowCnt;
			writer.write((long) jdbcUpdateRowCnt); // long jdbcUpdateRowCnt;
			writer.write((long) jdbcDeleteRowCnt); // long jdbcDeleteRowCnt;
			writer.write((long) jdbcConnectionLeakCnt);// jdbcLeakCnt
			writer.write( (long) eCpuTime );
			writer.write( (long) eCpuUserTime );
			writer.write(success); // boolean success;
			writer.write(Config.traceMethodParameterValue);//isMethodParamValue
			writer.write(Config.traceMethodReturnValue);//isMethodResultValue
			writer.write(Config.exceptionTrace);//isExceptionValue 
			writer.write(this.executionThread.isDaemon());
			writer.write(this.executionThread.isAlive());
			writer.write(this.executionThread.isInterrupted());

			if(isVirtualEndTransaction) {
				// For a transaction still in progress, elapsed times are computed up the tree
				// before serializing. currentTraceObject must be non-null here; otherwise the
				// exception is caught and null is returned.
				this.currentTraceObject.calcElapsedTimeToTop();
			}

			allWriter.write(writer.toByteArray(), true);
			writer = new PacketWriter();

			// Writes this trace and its children into the second block.
			traceToProtocol30(this, isVirtualEndTransaction, writer);
			allWriter.write(writer.toByteArray(), true);

			return allWriter.toByteArray();
		} catch (Throwable e) {
			Logger.error(Util.excpetionToStacktraceString(e));
			// Returning null tells the caller that serialization failed, and any partial output is
			// discarded.
			return null;
		}
	}

	public void serviceDump(PrintStream out, int idx) {
		String traceTime = Constants.dateFormat.format(new Date(this.sTime));
		// One ServiceDumpContext is shared by all the children, so they write against common state
		// during this dump.
		ServiceDumpContext logging = new ServiceDumpContext();
		out.println();
		out.println("No           : " + idx);
		out.println("Thread Name  : " + this.executionThread.getName());
		out.println("Call Time    : " + traceTime);
		out.println("Domain Name  : " + this.domainName);
		out.println("Request URI  : " + (this.uri == null ? "" : this.uri));
		out.println("Query String : " + (this.queryString == null ? "" : this.queryString));
		out.println("Client IP    : " + this.clientIP + "   Remote IP    : " + this.remoteIP + "");
		out.println("--No--Time(ms)--Class#Method,JDBC Info-------------------------------------------------------------------------------------------------");

		//dump Service 관련 내용을 추가한다.
		if (this.childTraceObjects.size() > 0) {
			TraceObject parent = null;

			int i;
			// Each child writes itself and its subtree to out, in list order.
			for (i = 0; i < this.childTraceObjects.size(); ++i)
				((TraceObject)this.childTraceObjects.get(i)).traceToServiceDump(out, logging);
		}

		out.println();
	}

	public String toAccessLogString() {
		StringBuffer sb =new StringBuffer();
		sb.append(Constants.dateFormat.format(new Date(this.sTime)));
		sb.append(",").append(Config.getAgentNameDirect());
		sb.append(",").append(CommonMonitorThread.WasInfo.containerName);
		sb.append(",").append(Constants.HOST_NAME);
		sb.append(",").append(Config.agentIp);
		// An AJP port other than -1 takes precedence over the listen port.
		int wasPort = CommonMonitorThread.WasInfo.ajPPort != -1 ? CommonMonitorThread.WasInfo.ajPPort : CommonMonitorThread.WasInfo.listenPort;
		sb.append(",").append(wasPort);
		sb.append(",").append(this.domainName);
		sb.append(",").append(this.uri);
		sb.append(",").append(this.method);
		sb.append(",").append(this.clientIP);
		sb.append(",").append(this.remoteIP);
		sb.append(",").append(browerName);
		sb.append(",").append(this.jessionId);
		sb.append(",").append(this.uid);
		// Booleans appear as "T" or "F".
		sb.append(",").append(newUid?"T":"F");
		sb.append(",").append(this.success?"T":"F");
		sb.append(",").append(this.exceptionCount);
		sb.append(",").append(joinExceptionTraces());
		sb.append(",").append(eTime);
		sb.append(",").append(timeDbWait);
		sb.append(",").append(timeSql);
		sb.append(",").append(timeFetch);
		sb.append(",").append(timeFIO);
		sb.append(",").append(timeSIO);
		sb.append(",").append(timeNIO);
		sb.append(",").append(this.jdbcGetPhysicalConnections);
		sb.append(",").append(this.jdbcGetConnections);
		sb.append(",").append(this.jdbcSqlExecutions);
		sb.append(",").append(this.jdbcSelectRowCnt);
		sb.append(",").append(this.jdbcInsertRowCnt);
		sb.append(",").append(this.jdbcUpdateRowCnt);
		sb.append(",").append(this.jdbcDeleteRowCnt);
		sb.append(",").append(this.jdbcConnectionLeakCnt);
		sb.append(",").append( (long) eCpuTime );
		sb.append(",").append( (long) eCpuUserTime );
		// The query string is the last column, and a null query is written as "-".
		sb.append(",").append(this.queryString == null ? "-" : this.queryString);

		return sb.toString();
	}
	
	private String joinExceptionTraces() {
		// Returns "-" when there are no traces. Otherwise the entries are joined by commas, so
		// ["A","B"] gives "A,B". Each element is cast to String.
		String retValue = "-";
		
		int size = this.exceptionTraces.size();
		if(size > 0) {
			StringBuffer sb = new StringBuffer();
			
			for(int i=0; i<size; i++) {
				String exceptionTrace = (String) this.exceptionTraces.get(i);
				if(i > 0 && i < size) sb.append(",");
				sb.append(exceptionTrace);
			}
			
			retValue = sb.toString(); 
		}
		
		return retValue;
	}

	public String getQueryString() {
		return this.queryString;
	}	
	public void setQueryString(String queryString) {
		if(queryString == null)
			return;

		// Truncates to the configured length. With a limit of 100, a 150-character string keeps
		// its first 100 characters. Null input leaves the current value unchanged.
		if(Config.requestParameterTruncateValueLen < queryString.length())
			this.queryString = queryString.substring(0, Config.requestParameterTruncateValueLen);
		else
			this.queryString = queryString;
	}

	public void addQueryString(String queryString) {
		// Appends directly, with no separator and no truncation, so the combined string can exceed
		// requestParameterTruncateValueLen.
		if(this.queryString == null)
			this.queryString = queryString;
		else
			this.queryString += queryString;
	}

	public void writeByteArray(boolean isVirtualEndTxStarted, PacketWriter dos) {
		// Builds a standalone block and then appends it to dos. If an exception occurs, nothing is
		// appended to dos and the error is logged.
		PacketWriter writer = new PacketWriter();

		try {
			writer.write(Config.getAgentName()); //String agentName

			writer.write((long) this.type);
			writer.write((long) (this.currentTraceObject == null?-1:this.currentTraceObject.type)); // 자식이 없을 때는 자식의 타입을 -1로 정의한다.

			writer.write(this.txid);
			writer.write(this.sTime);
			writer.write(this.clientIP);
			writer.write(this.remoteIP);
			// Reports only the traces that were not truncated. For example, traceCnt 50 and
			// truncateCnt 10 send 40.
			writer.write((long) (this.traceCnt-this.truncateCnt));
			writer.write((long) (this.getElapsedTime()));
			writer.write(this.executionThread.isAlive());
			writer.write(this.executionThread.isInterrupted());
			writer.write(this.executionThread.isDaemon());
			writer.write((long) this.threadId);

			//Trace Object 이름과 Trace Object URL을 전달한다.
			writer.write(this.executionThread.getName());
			writer.write(this.uri);
			writer.write(this.getQueryString());
			// An empty string here means there is no current child, whereas toDelimeter uses "-1"
			// for the same case.
			writer.write((this.currentTraceObject != null)?this.currentTraceObject.getActiveName():"");
			writer.write(this.domainName);
			writer.write(this.uid);

			dos.write(writer.toByteArray(), true);
		} catch (Exception ex) {
            Logger.error(Util.excpetionToStacktraceString(ex));
		}
	}

	public String toDelimeter(boolean isVirtualEndTxStarted) {
	    // Returns null unless the flag is set. Otherwise it builds one row whose fields mirror
	    // writeByteArray, ending in a newline.
	    if (isVirtualEndTxStarted) {
			StringBuffer currentInstance = new StringBuffer();

			currentInstance.append(this.type).append(","); // Trace Type
			currentInstance.append(this.currentTraceObject == null?"-1":Integer.toString(this.currentTraceObject.type)).append(","); // Child Trace Type
			currentInstance.append(this.txid).append(","); // TX ID
			currentInstance.append(this.sTime).append(","); // Transaction Start Time
			currentInstance.append(this.clientIP).append(","); // Client IP
			currentInstance.append(this.remoteIP).append(","); // Remote IP
			currentInstance.append(this.traceCnt-this.truncateCnt).append(","); // Trace Count (For LTR)
			currentInstance.append(this.getElapsedTime()).append(","); // Trace ElapsedTime
			currentInstance.append(this.executionThread.isAlive()?"T":"F").append(","); // Trace Thread isAlive
			currentInstance.append(this.executionThread.isInterrupted()?"T":"F").append(","); // Trace Thread isInterrupted
			currentInstance.append(this.executionThread.isDaemon()?"T":"F").append(","); // Trace Thread isDaemon
			currentInstance.append(this.threadId).append(","); // Thread ID
			currentInstance.append(this.executionThread.getName()).append(","); // Thread Name

			// Trace Object 이름과 Trace Object URL을 전달한다.
			currentInstance.append(this.uri).append(",");
			// A null query becomes "-1" so that the number of columns stays fixed.
			currentInstance.append(this.getQueryString()==null?"-1":this.getQueryString()).append(",");
			if(this.currentTraceObject != null)
				currentInstance.append(Util.replace(Util.replace(this.currentTraceObject.getActiveName(),",","0x2E"), "\n", "0x0D")).append(",");
			else
				currentInstance.append("-1").append(",");
			currentInstance.append(this.domainName).append(","); 
			currentInstance.append(this.uid).append("\n"); //엔터도 구분자

			return currentInstance.toString();
	    }

		return null;
	}

	/**
	 * Empty input leaves browerName unchanged. Check order decides the result: "MSIE" wins first,
	 * and "Mac" is tested before "Chrome", but Chrome and Firefox on macOS skip it and keep their names.
	 */
	public void setUserAgentInfo(String userAgent) {
		if(StringUtil.isEmpty(userAgent))
			return;

		// The stored value is trimmed, but the checks below read the untrimmed argument.
		this.userAgent = userAgent.trim();

		if(userAgent.indexOf("MSIE") > -1 ) {
			this.browerName = "IE";
		} else if(userAgent.indexOf("AppleWebKit") > -1 && userAgent.indexOf("Mobile") > -1) {
			this.browerName = "Mobile";
		} else if(userAgent.indexOf("Android") > -1 || userAgent.indexOf("webOS") > -1 || userAgent.indexOf("BlackBerry") > -1 || userAgent.indexOf("Opera Mini") > -1 ||userAgent.indexOf("Opera Mobi") > -1 || userAgent.indexOf("IEMobile") > -1 ) {
			this.browerName = "Mobile";
		} else if((userAgent.indexOf("Apple Computer") > -1 || userAgent.indexOf("Mac") > -1) && userAgent.indexOf("Chrome") < 0 && userAgent.indexOf("Firefox") < 0) {
			this.browerName = "Safari";
		} else if(userAgent.indexOf("Chrome") > -1) {
			this.browerName = "Chrome";
		} else if(userAgent.indexOf("Trident") > -1) {
			this.browerName = "IE";
		} else if(userAgent.indexOf("Firefox") > -1) {
			this.browerName = "FireFox";
		} else if(userAgent.indexOf("Opera") > -1) {
			this.browerName = "Opera";
		} else {
			// An agent that matches none of the markers becomes "Other", which
			// isFemInjectionTarget excludes.
			this.browerName = "Other";
		}
	}

	public boolean setCookie(String cookieData) {
		// The raw cookie is stored even when it is null.
		this.cookie = cookieData;
		if(cookieData != null){
			// Example: "a=1; <key>=abc; b=2" is cut from the key to the next ';', giving
			// "<key>=abc". Everything after the first '=' then gives "abc". Without a following
			// ';', the cut runs to the end of the string.
			int startIdx = cookieData.indexOf(Constants.UNIQUE_COOKIE_KEY);
			if(startIdx > -1){
				int endIdx = cookieData.indexOf(";", startIdx);
				if(endIdx > -1){
					this.uid = cookieData.substring(startIdx, endIdx);
				} else{
					this.uid = cookieData.substring(startIdx);
				}
				this.uid = this.uid.substring(this.uid.indexOf('=')+1);
			}
		}
		// If no id was found, uid is still "Unknown". A new uid is then derived from the URL, the
		// client IP hash, a random long and the current time; newUid is set and the method returns
		// true, so true means a new uid was created. A null clientIP throws here; the exception is
		// caught and the method returns false, with newUid already set.
		if(this.uid == null || this.uid.equals("Unknown")){
			try{
				this.newUid = true;
				this.uid = StringUtil.getTextId(getURL() + clientIP.hashCode() + new Random().nextLong() + System.currentTimeMillis());
				return true;
			} catch(Exception e){
				return false;
			}
		}
		return false;
	}

	/**
	 * Returns the first reject code found in check order, or -1 if none applies. The codes are 4
	 * when newUid is set and a session id is known, 5 for a proxy connection header, 3 for a
	 * blacklisted agent, 2 for a null agent when null rejection is on, and 1 for a pattern hit. A
	 * blacklisted agent sent through a proxy gives 5, because the proxy check runs first.
	 */
	public int getUserAgentRejectCode() {
		//JESSION ID Only Session 이면서 AP SESSION ONLY Rejeck Mode일때
		if(Config.serviceSessionRejectApSessionOnlyEnable && newUid && !this.jessionId.equals("Unknown"))
			return 4;
		
		if(Config.serviceProxyConnectionRejectEnable && this.httpProxyConnection !=null)
			return 5;
		else if(Config.serviceUserAgentBlacklistRejectEnable && this.userAgent != null && Config.isUserAgentBlacklist(this.userAgent))
			return 3;
		else if(Config.userAgentRejectPatternEnable) {

			if(userAgent == null) {
				// With pattern rejection on, a null agent yields 2 or -1 and the pattern list is
				// never consulted.
				if(Config.userAgentNullRejectEnable) {
					return 2;
				} else {
					return -1;
				}
			}

			if(Config.userAgentRejectPatterns == null)
				return -1;

			List rejectPatterns = Config.userAgentRejectPatterns;

			//패턴 정보를 읽어서 비교한다.
			String patternStr = null;
			for (int i = 0; i < rejectPatterns.size(); i++) {
				patternStr = (String)rejectPatterns.get(i);
				if(patternStr == null)
					continue;
				
	            // This is a plain substring match. The first pattern found in the agent returns 1,
	            // and null entries are skipped.
	            if(userAgent.indexOf(patternStr) > -1 ) {
					return 1;
				}
	       }
		}
		
		return -1;
	}

	public boolean isIgnoreUrl() {
		if(Config.ignoreUrl == null)
			return false;
		else if(Config.ignoreUrl.length <= 0) 
			return false;
		else if(uri == null)
			return false;
		
		// Each configured entry is matched as a suffix, so ".css" ignores "/static/site.css". Null
		// entries are skipped.
		for(int i=0; i<Config.ignoreUrl.length; i++) {
			if(Config.ignoreUrl[i] != null && this.uri.endsWith(Config.ignoreUrl[i]))
				return true;
		}
		
		return false;
	}
	
	//특정한 프로그램 방식 접근을 차단함
	public boolean isHttpRequstValid() {
		// The method, agent, requested session id and connection header must all be present, and
		// no proxy connection header may be set. Only then is the browser-engine list checked.
		if(this.method == null)
			return false;
		
		if(this.userAgent == null) 
			return false;
				
		if(this.httpRequestedSessionId == null)
			return false;
		
		if(this.httpProxyConnection != null) 
			return false;
		
		if(this.httpConnection == null)
			return false;		
		
		try {
			// Only GET or POST passes, and only with an agent containing one of the
			// WebPredict.browserEngine entries. Any exception during the scan counts as invalid.
			if(this.method.equals("GET") ||this.method.equals("POST")) {
				for(int i=0, len =WebPredict.browserEngine.length; i<len; i++) {
					if(this.userAgent.indexOf(WebPredict.browserEngine[i]) > -1)
						return true;
				}
			}
		} catch (Exception e) {
			return false;
		}
		
		return false;
	}
}
