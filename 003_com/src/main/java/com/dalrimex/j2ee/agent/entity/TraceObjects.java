/*
 * Holds the trace record for one HTTP request: its identity (URI, query, method, IPs, user agent,
 * a uid taken from or generated for the cookie), its JDBC and I/O counters, and the thread that
 * runs it. Setters such as setUserAgentInfo, setCookie and setQueryString parse raw request values
 * into fields that the reject and filter checks (getUserAgentRejectCode, isIgnoreUrl,
 * isHttpRequstValid, isFemInjectionTarget) then read. JDBC acquisitions are registered with
 * addUsedConnection and removed with removeUsedConnection. traceEnd turns any that remain into the
 * leak count and releases a slot on the shared slcConfig counter. Several serializers
 * (toSecuLogic, toProtocol30, writeByteArray, toDelimeter, toAccessLogString) emit the fields in
 * fixed orders, so the order of their writes is the format a reader depends on.
 */
package com.dalrimex.j2ee.agent.entity;

import com.dalrimex.j2ee.agent.Constants;
import com.dalrimex.j2ee.agent.config.Config;
import com.dalrimex.j2ee.agent.log.Logger;
import com.dalrimex.j2ee.agent.predict.WebPredict;
import com.dalrimex.j2ee.agent.thread.CommonMonitorThread;
import com.dalrimex.j2ee.agent.util.StringUtil;
import com.dalrimex.j2ee.agent.util.Util;
import com.dalrimex.j2ee.common.util.CommonByteArrayOutput;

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

	public String remoteIP = ""; // remoteAddr (tomcat base)
	public String clientIP = ""; // remoteAddr , xforwordedIP (web base)

	/**
	 * Defaults to "Unknown". setCookie treats null or "Unknown" as having no uid and generates
	 * one.
	 */
	private String uid = "Unknown";
	/**
	 * Set to true only by setCookie when it generates a uid. getUserAgentRejectCode and the
	 * serializers read it.
	 */
	public boolean newUid = false;
	public String txid = "Unknown";
	public int rejectType = Constants.REJECT_TYPE_NONE;
	public int slcRejectType = Constants.SLC_REJECT_TYPE_NONE;
	public int serviceRejectType = Constants.SERVICE_REJECT_TYPE_NONE;

	private String cookieStr = null;
	private String userAgentInfo = null;
	public String userId = "Unknown";
	public String httpConnection = null;
	public String httpProxyConnection = null;
	public String httpRequestedSessionId = null;
	public String requestContentType = null;
	public String responseContentType = null;

	/**
	 * Captured when the object is created, so it is the thread that constructs the trace, not
	 * necessarily a later caller.
	 */
	public Thread executionThread = Thread.currentThread();
	/**
	 * This is the thread's hashCode, not Thread.getId, so it identifies the thread only as far as
	 * hashCode does.
	 */
	public int threadId = Thread.currentThread().hashCode();
	public String threadName = executionThread.getName();

	public Object httpServletRequest = null;
	public Object httpServletResponse = null;

	public boolean success = true;
	public boolean traceEnable = true;
	/**
	 * writeByteArray and toDelimeter report traceCnt minus truncateCnt. For example, 10 and 3 give
	 * 7.
	 */
	public int totalTraceCnt = 1;
	public int traceCnt = 1;
	public int truncateCnt = 0;

	public int timeDbWait = 0; // jdbc connection
	public int timeSql = 0; // jdbc Sqlexecution
	public int timeFetch = 0; // jdbc resultset
	public int timeFIO = 0; // file io
	public int timeSIO = 0; // socket io
	public int timeNIO = 0; // not io

	public int jdbcGetPhysicalConnections = 0;
	public int jdbcGetConnections = 0;
	public int jdbcSqlExecutions = 0;
	public int jdbcSelectRowCnt = 0;
	public int jdbcInsertRowCnt = 0;
	public int jdbcUpdateRowCnt = 0;
	public int jdbcDeleteRowCnt = 0;
	public int jdbcConnectionLeakCnt = 0;

	/**
	 * Maps a connection hash to an Exception captured at acquisition, so its stack trace shows
	 * where the connection was taken. Entries still present at traceEnd set jdbcConnectionLeakCnt.
	 */
	public Map<String, Exception> usedConnectionExceptions = new ConcurrentHashMap();
	/**
	 * writeByteArray and toDelimeter write -1 when this is null. toProtocol30 with active=true
	 * calls it directly, so that call requires it to be set.
	 */
	public TraceObject currentTraceObject = null;
	/**
	 * Counter object shared with other traces. traceEnd decrements its cnt while holding its
	 * monitor.
	 */
	public SlcConfig slcConfig = null;
	public boolean dumpStack = false;
	public String jsessionName = "Unknown";
	public String jessionId = "Unknown";
	public String browerName = "Unknown";

	public int exceptionCount = 0;

	/**
	 * Elements are read back as Strings by getExceptionTraces.
	 */
	public ArrayList exceptionTraces = new ArrayList();

	/**
	 * Static, so one value is shared by every instance.
	 */
	public static String dumpStackFileName = null;
	/**
	 * Makes addApc2ParameterToURI append at most once per trace.
	 */
	public boolean isAttachedUri = false;

	/**
	 * Type -1 and an empty name mark a trace with no specific type.
	 */
	public TraceObjects() {
		super(-1, "");
	}

	/**
	 * Falls back to the decimal threadId when the captured thread name is null.
	 */
	public TraceObjects(int type, String name) {
		super(type, name);
		if (threadName == null)
			this.threadName = Integer.toString(threadId);
	}

	/**
	 * Returns a new list built from the current values, so callers can iterate it while
	 * connections keep being added or removed.
	 */
	public List<Exception> findAllByJdbcLeak() {
		return new ArrayList(this.usedConnectionExceptions.values());
	}

	/**
	 * The leak count is assigned only when entries remain; otherwise it keeps its previous value.
	 * The slcConfig decrement is synchronized so that concurrent traces sharing one config do not
	 * lose updates. It only runs while cnt > -1, so cnt stops at -1: 0 becomes -1, and a further
	 * call leaves it at -1.
	 */
	public void traceEnd() {
		super.setEndTime();

		if (this.usedConnectionExceptions.size() > 0)
			this.jdbcConnectionLeakCnt = this.usedConnectionExceptions.size();
		if (this.slcConfig != null) {
			if (Config._debugSLC)
				Logger.debug("URL SLC decrease :" + this.slcConfig.cnt);
			synchronized (this.slcConfig) {
				if (this.slcConfig.cnt > -1)
					this.slcConfig.cnt -= 1;
			}
		}
	}

	public String getUri() {
		return this.uri;
	}

	public String getUid() {
		return this.uid;
	}

	public String getUserAgentInfo() {
		return this.userAgentInfo;
	}

	/**
	 * "Other" is the fallback name from setUserAgentInfo, so unrecognized agents are excluded.
	 * Methods other than GET and POST are excluded, but a null method passes that check. The final
	 * decision is femUriConfig.matchUri.
	 */
	public boolean isFemInjectionTarget() {
		if (this.browerName.endsWith("Other"))
			return false;
		if ((this.method != null) && (!this.method.equals("GET")) && (!this.method.equals("POST")))
			return false;
		if (Config.femUriConfig.matchUri(this))
			return true;
		return false;
	}

	/**
	 * Joins the start time and txid with a comma. For example, sTime 123 and txid "AB" give
	 * "123,AB".
	 */
	public String getFemId() {
		return this.sTime + "," + this.txid;
	}

	/**
	 * The input includes System.nanoTime and the identity hash, so repeated calls give different
	 * ids. If getTextId throws, txid keeps its earlier value ("Unknown" by default) and a warning
	 * is logged.
	 */
	public void setTxId() {
		try {
			this.txid = StringUtil.getTextId(this.name + this.sTime + this.uri + System.nanoTime() + hashCode());
		} catch (Exception e) {
			Logger.warn("setTxId error : " + e.getMessage());
		}
	}

	public String getTxId() {
		return this.txid;
	}

	/**
	 * Keyed by connHash, so registering the same hash again replaces the earlier stack trace
	 * rather than adding a second entry.
	 */
	public void addUsedConnection(Exception stackTrace, String connHash) {
		this.usedConnectionExceptions.put(connHash, stackTrace);
	}

	public void removeUsedConnection(String connHash) {
		this.usedConnectionExceptions.remove(connHash);
	}

	public String traceToString() {
		return traceToStringBuffer().toString();
	}

	/**
	 * Writes to standard output, not to Logger.
	 */
	public void println() {
		System.out.println("- Method : " + this.method + ", URL : " + getURL() + ", IP:" + this.remoteIP + ", Client IP:" + this.clientIP);
		System.out.println(traceToString());
	}

	/**
	 * For uri "/a" and query "x=1" this gives "/a?x=1". A null query gives just the uri.
	 */
	public String getURL() {
		if (this.queryString == null)
			return this.uri;
		else
			return this.uri + '?' + this.queryString;
	}

	/**
	 * Appends with '+': uri "/a" and str "p" become "/a+p". After the first successful append,
	 * later calls are ignored. An empty str neither appends nor sets the flag, and a null uri is
	 * replaced by str.
	 */
	public void addApc2ParameterToURI(String str) {
		if (StringUtil.isEmpty(str))
			return;
		if (this.isAttachedUri)
			return;
		if (this.uri == null)
			this.uri = str;
		else
			this.uri = (this.uri + '+' + str);
		this.isAttachedUri = true;
	}

	/**
	 * The first non-empty id wins; later calls cannot overwrite it.
	 */
	public void setUserId(String userId) {
		if (this.userId.equals("Unknown") && !StringUtil.isEmpty(userId))
			this.userId = userId;
	}

	/**
	 * Fills a sub buffer and copies it into the main buffer as one block at the very end, so an
	 * error raised before that write returns the main buffer without the sub block. Unlike
	 * toProtocol30, the cookie, user agent and content types are written regardless of the
	 * collection flags.
	 */
	public byte[] toSecuLogic() {
		CommonByteArrayOutput cbaoMain = new CommonByteArrayOutput();
		CommonByteArrayOutput cbaoSub = new CommonByteArrayOutput();

		try {
			cbaoSub.writeText(this.domainName);
			cbaoSub.writeText(this.browerName);
			cbaoSub.writeText(this.uid);
			cbaoSub.writeText(this.jessionId);
			cbaoSub.writeText(this.uri);
			cbaoSub.writeText(this.queryString);
			cbaoSub.writeText(this.txid);
			cbaoSub.writeText(this.cookieStr);
			cbaoSub.writeText(this.userAgentInfo);
			cbaoSub.writeBoolean(this.newUid);
			cbaoSub.writeText(this.requestContentType);
			cbaoSub.writeText(this.responseContentType);
			cbaoSub.writeText(this.clientIP);
			cbaoSub.writeText(this.remoteIP);

			cbaoSub.writeDecimal(this.threadId);
			cbaoSub.writeDecimal(this.sTime);
			cbaoSub.writeText(this.method);
			cbaoSub.writeDecimal(this.totalTraceCnt);
			cbaoSub.writeDecimal(this.traceCnt);
			cbaoSub.writeDecimal(this.truncateCnt);
			cbaoSub.writeDecimal(Config.traceTruncThreslhold);
			cbaoSub.writeDecimal(Config.traceCollectLen);
			cbaoSub.writeDecimal(Config.maxTraceLen);
			cbaoSub.writeDecimal(this.rejectType);
			cbaoSub.writeDecimal(this.slcRejectType);
			cbaoSub.writeDecimal(this.serviceRejectType);

			cbaoSub.writeDecimal(this.eCpuTime);
			cbaoSub.writeDecimal(this.eCpuUserTime);
			cbaoSub.writeBoolean(this.success);

			cbaoSub.writeBoolean(Config.traceMethodParameterValue);
			cbaoSub.writeBoolean(Config.traceMethodReturnValue);
			cbaoSub.writeBoolean(Config.exceptionTrace);

			cbaoSub.writeBoolean(this.executionThread.isDaemon());
			cbaoSub.writeBoolean(this.executionThread.isAlive());
			cbaoSub.writeBoolean(this.executionThread.isInterrupted());

			cbaoSub.writeDecimal(this.exceptionCount);
			// The inherited trace serializer writes this object's call trace into the same sub
			// buffer, between the exception count and the JDBC counters.
			traceToSecuLogic(this, cbaoSub, true);

			cbaoSub.writeDecimal(this.jdbcGetPhysicalConnections);
			cbaoSub.writeDecimal(this.jdbcGetConnections);
			cbaoSub.writeDecimal(this.jdbcSqlExecutions);

			cbaoSub.writeDecimal(this.jdbcSelectRowCnt);
			cbaoSub.writeDecimal(this.jdbcInsertRowCnt);
			cbaoSub.writeDecimal(this.jdbcUpdateRowCnt);
			cbaoSub.writeDecimal(this.jdbcDeleteRowCnt);
			cbaoSub.writeDecimal(this.jdbcConnectionLeakCnt);
			cbaoSub.writeDecimal(this.timeDbWait);

			cbaoSub.writeDecimal(this.timeSql);
			cbaoSub.writeDecimal(this.timeFetch);

			cbaoSub.writeDecimal(this.timeFIO);
			cbaoSub.writeDecimal(this.timeSIO);
			cbaoSub.writeDecimal(this.timeNIO);

			cbaoMain.write(cbaoSub.toByteArray(), true);
		} catch (Throwable e) {
			Logger.error(Util.excpetionToStacktraceString(e));
		}

		return cbaoMain.toByteArray();
	}

	/**
	 * Produces two blocks in the main buffer: request and header fields first, then the trace
	 * tree. Cookie, user agent and content types become "NotCollect" when their Config flags are
	 * off. Any Throwable is logged and null is returned instead of partial bytes.
	 */
	public byte[] toProtocol30(boolean active) {
		CommonByteArrayOutput cbaoMain = new CommonByteArrayOutput();
		CommonByteArrayOutput cbaoSub = new CommonByteArrayOutput();
		try {
			cbaoSub.writeText(Config.getAgentName());
			cbaoSub.writeText(this.domainName);
			cbaoSub.writeText(this.browerName);
			cbaoSub.writeText(this.uid);
			cbaoSub.writeText(this.jessionId);
			cbaoSub.writeText(this.uri);
			cbaoSub.writeText(this.queryString);
			cbaoSub.writeText(this.txid);
			cbaoSub.writeText(Config.traceCookie ? this.cookieStr : "NotCollect");
			cbaoSub.writeText(Config.traceCollectUserAgent ? this.userAgentInfo : "NotCollect");
			cbaoSub.writeBoolean(this.newUid);
			cbaoSub.writeText(Config.traceContentType ? this.requestContentType : "NotCollect");
			cbaoSub.writeText(Config.traceContentType ? this.responseContentType : "NotCollect");
			cbaoSub.writeText(this.clientIP);
			cbaoSub.writeText(this.remoteIP);

			cbaoSub.writeDecimal(this.threadId);
			cbaoSub.writeDecimal(this.sTime);
			cbaoSub.writeText(this.method);
			cbaoSub.writeDecimal(this.totalTraceCnt);
			cbaoSub.writeDecimal(this.traceCnt);
			cbaoSub.writeDecimal(this.truncateCnt);
			cbaoSub.writeDecimal(Config.traceTruncThreslhold);
			cbaoSub.writeDecimal(Config.traceCollectLen);
			cbaoSub.writeDecimal(Config.maxTraceLen);
			cbaoSub.writeDecimal(this.rejectType);
			cbaoSub.writeDecimal(this.slcRejectType);
			cbaoSub.writeDecimal(this.serviceRejectType);

			cbaoSub.writeDecimal(this.jdbcGetPhysicalConnections);
			cbaoSub.writeDecimal(this.jdbcGetConnections);
			cbaoSub.writeDecimal(this.jdbcSqlExecutions);
			cbaoSub.writeDecimal(this.jdbcSelectRowCnt);
			cbaoSub.writeDecimal(this.jdbcInsertRowCnt);
			cbaoSub.writeDecimal(this.jdbcUpdateRowCnt);
			cbaoSub.writeDecimal(this.jdbcDeleteRowCnt);
			cbaoSub.writeDecimal(this.jdbcConnectionLeakCnt);

			cbaoSub.writeDecimal(this.eCpuTime);
			cbaoSub.writeDecimal(this.eCpuUserTime);
			cbaoSub.writeBoolean(this.success);

			cbaoSub.writeBoolean(Config.traceMethodParameterValue);
			cbaoSub.writeBoolean(Config.traceMethodReturnValue);
			cbaoSub.writeBoolean(Config.exceptionTrace);

			cbaoSub.writeBoolean(this.executionThread.isDaemon());
			cbaoSub.writeBoolean(this.executionThread.isAlive());
			cbaoSub.writeBoolean(this.executionThread.isInterrupted());

			// For an in-flight request, elapsed times up the chain from the current trace object
			// are computed before the tree is serialized.
			if (active) {
				this.currentTraceObject.calcElapsedTimeToTop();
			}

			cbaoMain.write(cbaoSub.toByteArray(), true);
			// A fresh buffer keeps the header fields out of the second block.
			cbaoSub = new CommonByteArrayOutput();

			traceToProtocol30(this, active, cbaoSub);
			cbaoMain.write(cbaoSub.toByteArray(), true);

			return cbaoMain.toByteArray();
		} catch (Throwable e) {
			Logger.error(Util.excpetionToStacktraceString(e));
		}
		return null;
	}

	/**
	 * A single Counter is passed to every child, so line numbering continues across all children
	 * instead of restarting. cnt only labels this dump's header.
	 */
	public void serviceDump(PrintStream out, int cnt) {
		String startDate = Constants.dateFormat.format(new java.util.Date(this.sTime));
		Counter traceCnt = new Counter();
		out.println();
		out.println("No           : " + cnt);
		out.println("Thread Name  : " + this.executionThread.getName());
		out.println("Call Time    : " + startDate);
		out.println("Domain Name  : " + this.domainName);
		out.println("Request URI  : " + (this.uri == null ? "" : this.uri));
		out.println("Query String : " + (this.queryString == null ? "" : this.queryString));
		out.println("Client IP    : " + this.clientIP + "   Remote IP    : " + this.remoteIP);
		out.println("--No--Time(ms)--Class#Method,JDBC Info-------------------------------------------------------------------------------------------------");
		if (this.childTraceObjects.size() > 0) {
			TraceObject to = null;
			for (int i = 0; i < this.childTraceObjects.size(); ++i) {
				to = (TraceObject) this.childTraceObjects.get(i);
				to.traceToServiceDump(out, traceCnt);
			}
		}

		out.println();
	}

	/**
	 * Builds one comma-separated access-log line. The port is the AJP port unless it is -1, in
	 * which case the listen port is used: ajp -1 and listen 8080 give 8080. Booleans appear as
	 * T/F, and a null query string appears as "-".
	 */
	public String toAccessLogString() {
		StringBuffer sb = new StringBuffer();
		String callTime = Constants.dateFormat.format(new java.util.Date(this.sTime));

		sb.append(callTime);
		sb.append(",").append(Config.getAgentNameDirect());
		sb.append(",").append(CommonMonitorThread.WasInfo.containerName);
		sb.append(",").append(Constants.HOST_NAME);
		sb.append(",").append(Config.agentIp);

		int ajpPort = CommonMonitorThread.WasInfo.ajPPort;
		int listenPort = CommonMonitorThread.WasInfo.listenPort;
		sb.append(",").append((ajpPort != -1) ? ajpPort : listenPort);

		sb.append(",").append(this.domainName);
		sb.append(",").append(this.uri);
		sb.append(",").append(this.method);

		sb.append(",").append(this.clientIP);
		sb.append(",").append(this.remoteIP);
		sb.append(",").append(this.browerName);
		sb.append(",").append(this.jessionId);
		sb.append(",").append(this.uid);

		sb.append(",").append(this.newUid ? "T" : "F");
		sb.append(",").append(this.success ? "T" : "F");

		sb.append(",").append(this.exceptionCount);
		sb.append(",").append(getExceptionTraces());

		sb.append(",").append(this.eTime);
		sb.append(",").append(this.timeDbWait);
		sb.append(",").append(this.timeSql);
		sb.append(",").append(this.timeFetch);

		sb.append(",").append(this.timeFIO);
		sb.append(",").append(this.timeSIO);
		sb.append(",").append(this.timeNIO);

		sb.append(",").append(this.jdbcGetPhysicalConnections);
		sb.append(",").append(this.jdbcGetConnections);
		sb.append(",").append(this.jdbcSqlExecutions);

		sb.append(",").append(this.jdbcSelectRowCnt);
		sb.append(",").append(this.jdbcInsertRowCnt);
		sb.append(",").append(this.jdbcUpdateRowCnt);
		sb.append(",").append(this.jdbcDeleteRowCnt);
		sb.append(",").append(this.jdbcConnectionLeakCnt);

		sb.append(",").append(this.eCpuTime);
		sb.append(",").append(this.eCpuUserTime);
		sb.append(",").append((this.queryString == null) ? "-" : this.queryString);
		return sb.toString();
	}

	/**
	 * Joins the entries with commas, putting a comma before every entry except the first:
	 * ["A","B"] gives "A,B". An empty list gives "-".
	 */
	private String getExceptionTraces() {
		String result = "-";

		int total = this.exceptionTraces.size();
		if (total > 0) {
			StringBuffer sb = new StringBuffer();
			for (int iter = 0; iter < total; ++iter) {
				String exception = (String) this.exceptionTraces.get(iter);
				if ((iter > 0) && (iter < total)) {
					sb.append(",");
				}
				sb.append(exception);
			}
			result = sb.toString();
		}
		return result;
	}

	public String getQueryString() {
		return this.queryString;
	}

	/**
	 * A null argument keeps the previous value. Longer strings are cut to
	 * requestParameterTruncateValueLen characters: with a limit of 5, "abcdefgh" becomes "abcde".
	 */
	public void setQueryString(String queryString) {
		if (queryString == null) {
			return;
		}

		if (Config.requestParameterTruncateValueLen < queryString.length())
			this.queryString = queryString.substring(0, Config.requestParameterTruncateValueLen);
		else
			this.queryString = queryString;
	}

	/**
	 * Concatenates with no separator and no truncation, unlike setQueryString. A null current
	 * value is replaced outright.
	 */
	public void addQueryString(String queryString) {
		if (this.queryString == null)
			this.queryString = queryString;
		else
			this.queryString += queryString;
	}

	/**
	 * Appends one block to the caller's buffer. The block is written only at the end, so if an
	 * exception occurs while fields are being gathered, cbaoMain receives nothing from this call.
	 */
	public void writeByteArray(boolean isActive, CommonByteArrayOutput cbaoMain) {
		CommonByteArrayOutput cbaoSub = new CommonByteArrayOutput();
		try {
			cbaoSub.writeText(Config.getAgentName());
			cbaoSub.writeDecimal(this.type);
			cbaoSub.writeDecimal(this.currentTraceObject == null ? -1 : this.currentTraceObject.type);
			cbaoSub.writeText(this.txid);
			cbaoSub.writeDecimal(this.sTime);
			cbaoSub.writeText(this.clientIP);

			cbaoSub.writeText(this.remoteIP);
			// The trace count minus the truncated entries.
			cbaoSub.writeDecimal(this.traceCnt - this.truncateCnt);
			cbaoSub.writeDecimal(getElapsedTime());

			cbaoSub.writeBoolean(this.executionThread.isAlive());
			cbaoSub.writeBoolean(this.executionThread.isInterrupted());
			cbaoSub.writeBoolean(this.executionThread.isDaemon());

			cbaoSub.writeDecimal(this.threadId);
			cbaoSub.writeText(this.executionThread.getName());
			cbaoSub.writeText(this.uri);
			cbaoSub.writeText(getQueryString());
			cbaoSub.writeText((this.currentTraceObject != null) ? this.currentTraceObject.getActiveName() : "");
			cbaoSub.writeText(this.domainName);
			cbaoSub.writeText(this.uid);
			cbaoMain.write(cbaoSub.toByteArray(), true);
		} catch (Exception e) {
			Logger.error(Util.excpetionToStacktraceString(e));
		}
	}

	/**
	 * Returns null unless isActive. In the active active-name field, commas become "0x2E" and
	 * newlines become "0x0D", so the value stays a single field on a single line. A null
	 * currentTraceObject or query string is written as "-1". The line ends with "\n".
	 */
	public String toDelimeter(boolean isActive) {
		if (isActive) {
			StringBuffer sb = new StringBuffer();

			sb.append(this.type).append(",");
			sb.append(this.currentTraceObject == null ? "-1" : Integer.toString(this.currentTraceObject.type)).append(",");
			sb.append(this.txid).append(",");
			sb.append(this.sTime).append(",");
			sb.append(this.clientIP).append(",");

			sb.append(this.remoteIP).append(",");
			sb.append(this.traceCnt - this.truncateCnt).append(",");
			sb.append(getElapsedTime()).append(",");

			sb.append(this.executionThread.isAlive() ? "T" : "F").append(",");
			sb.append(this.executionThread.isInterrupted() ? "T" : "F").append(",");
			sb.append(this.executionThread.isDaemon() ? "T" : "F").append(",");

			sb.append(this.threadId).append(",");
			sb.append(this.executionThread.getName()).append(",");
			sb.append(this.uri).append(",");
			sb.append(getQueryString() == null ? "-1" : getQueryString()).append(",");

			if (this.currentTraceObject != null) {
				String frist = this.currentTraceObject.getActiveName();
				String next = Util.replace(frist, ",", "0x2E");
				sb.append(Util.replace(next, "\n", "0x0D")).append(",");
			} else {
				sb.append("-1").append(",");
			}
			sb.append(this.domainName).append(",");
			sb.append(this.uid).append("\n");

			return sb.toString();
		}
		return null;
	}

	/**
	 * An empty or null argument leaves both the stored agent and browerName unchanged. The trimmed
	 * value is stored, while the substring tests use the argument, which gives the same results.
	 * For example, an iPhone agent containing "AppleWebKit" and "Mobile" yields "Mobile" before
	 * the Mac test can yield "Safari".
	 */
	public void setUserAgentInfo(String userAgentInfo) {
		if (StringUtil.isEmpty(userAgentInfo)) {
			return;
		}

		this.userAgentInfo = userAgentInfo.trim();

		// Order matters. Mobile WebKit is tested before the "Mac" check, because mobile Apple
		// agents also contain "Mac". Chrome and Firefox on a Mac skip the "Mac" check and get
		// their own names. "Trident" is tested only after the Chrome check.
		if (userAgentInfo.indexOf("MSIE") > -1)
			this.browerName = "IE";
		else if ((userAgentInfo.indexOf("AppleWebKit") > -1) && (userAgentInfo.indexOf("Mobile") > -1))
			this.browerName = "Mobile";
		else if ((userAgentInfo.indexOf("Android") > -1) || (userAgentInfo.indexOf("webOS") > -1) || (userAgentInfo.indexOf("BlackBerry") > -1) || (userAgentInfo.indexOf("Opera Mini") > -1) || (userAgentInfo.indexOf("Opera Mobi") > -1) || (userAgentInfo.indexOf("IEMobile") > -1))
			this.browerName = "Mobile";
		else if (((userAgentInfo.indexOf("Apple Computer") > -1) || (userAgentInfo.indexOf("Mac") > -1)) && (userAgentInfo.indexOf("Chrome") < 0) && (userAgentInfo.indexOf("Firefox") < 0))
			this.browerName = "Safari";
		else if (userAgentInfo.indexOf("Chrome") > -1)
			this.browerName = "Chrome";
		else if (userAgentInfo.indexOf("Trident") > -1)
			this.browerName = "IE";
		else if (userAgentInfo.indexOf("Firefox") > -1)
			this.browerName = "FireFox";
		else if (userAgentInfo.indexOf("Opera") > -1)
			this.browerName = "Opera";
		else
			this.browerName = "Other";
	}

	/**
	 * The raw cookie is stored even when null. The uid is the text from UNIQUE_COOKIE_KEY up to
	 * the next ';' (or the end), keeping what follows the first '='. With a key K, "a=1; K=xyz;
	 * b=2" gives "xyz". If there is no '=', indexOf returns -1, so the whole match is kept.
	 */
	public boolean setCookie(String cookieStr) {
		this.cookieStr = cookieStr;

		if (cookieStr != null) {
			int idxStart = cookieStr.indexOf(Constants.UNIQUE_COOKIE_KEY);
			if (idxStart > -1) {
				int idxEnd = cookieStr.indexOf(";", idxStart);
				if (idxEnd > -1)
					this.uid = cookieStr.substring(idxStart, idxEnd);
				else {
					this.uid = cookieStr.substring(idxStart);
				}
				// keep only the value after '='
				this.uid = this.uid.substring(this.uid.indexOf(61) + 1);
			}
		}

		// Generates a uid from the URL, clientIP's hash, a random long and the current time. It
		// returns true only in this case. If generation throws, newUid has already been set to
		// true, yet false is returned.
		if ((this.uid == null) || (this.uid.equals("Unknown"))) {
			try {
				this.newUid = true;
				this.uid = StringUtil.getTextId(getURL() + this.clientIP.hashCode() + new Random().nextLong() + System.currentTimeMillis());

				return true;
			} catch (Exception ignored) {
				return false;
			}
		}
		return false;
	}

	/**
	 * Checks run in a fixed priority and the first match wins; -1 means no reject. The
	 * session-only, proxy and blacklist checks apply even when userAgentRejectPatternEnable is
	 * off. Patterns match as substrings of the user agent, and null patterns are skipped.
	 */
	public int getUserAgentRejectCode() {
		if ((Config.serviceSessionRejectApSessionOnlyEnable) && (this.newUid) && (!(this.jessionId.equals("Unknown")))) {
			return Constants.SERVICE_REJECT_TYPE_APSESSION_ONLY;
		}
		if ((Config.serviceProxyConnectionRejectEnable) && (this.httpProxyConnection != null)) {
			return Constants.SERVICE_REJECT_TYPE_PROXY_CONNECTION;
		}
		if ((Config.serviceUserAgentBlacklistRejectEnable) && (this.userAgentInfo != null) && (Config.isUserAgentBlacklist(this.userAgentInfo))) {
			return Constants.SERVICE_REJECT_TYPE_USER_AGENT_BLACKLIST;
		}
		if (!(Config.userAgentRejectPatternEnable)) {
			return -1;
		}
		if (this.userAgentInfo == null) {
			if (Config.userAgentNullRejectEnable) {
				return Constants.SERVICE_REJECT_TYPE_USER_AGENT_NULL;
			}
			return -1;
		}
		if (Config.userAgentRejectPatterns == null) {
			return -1;
		}

		List alUserAgentRejectPatterns = Config.userAgentRejectPatterns;
		String userAgentRejectPattern = null;
		for (int i = 0; i < alUserAgentRejectPatterns.size(); ++i) {
			userAgentRejectPattern = (String) alUserAgentRejectPatterns.get(i);
			if ((userAgentRejectPattern != null) && (this.userAgentInfo.indexOf(userAgentRejectPattern) > -1)) {
				return Constants.SERVICE_REJECT_TYPE_USER_AGENT_PATTERN;
			}
		}
		return -1;
	}

	/**
	 * Matches by suffix: an entry ".css" ignores "/s/a.css". Null entries are skipped, and a null
	 * uri or empty list gives false.
	 */
	public boolean isIgnoreUrl() {
		if (Config.ignoreUrl == null)
			return false;
		if (Config.ignoreUrl.length <= 0)
			return false;
		if (this.uri == null)
			return false;

		for (int i = 0; i < Config.ignoreUrl.length; ++i) {
			if (Config.ignoreUrl[i] == null)
				continue;
			if (this.uri.endsWith(Config.ignoreUrl[i])) {
				return true;
			}

		}

		return false;
	}

	/**
	 * Requires a method, a user agent, a requested session id and a Connection value, with no
	 * proxy connection value. The method must be GET or POST, and the user agent must contain one
	 * of WebPredict.browserEngine. Any exception during the engine scan yields false.
	 */
	public boolean isHttpRequstValid() {
		if (this.method == null) {
			return false;
		}
		if (this.userAgentInfo == null) {
			return false;
		}
		if (this.httpRequestedSessionId == null) {
			return false;
		}
		if (this.httpProxyConnection != null) {
			return false;
		}
		if (this.httpConnection == null) {
			return false;
		}

		boolean result = false;
		try {
			if ((this.method.equals("GET")) || (this.method.equals("POST"))) {
				int total = WebPredict.browserEngine.length;
				for (int iter = 0; iter < total; ++iter) {
					if (this.userAgentInfo.indexOf(WebPredict.browserEngine[iter]) > -1) {
						result = true;
						break;
					}
				}
			}

		} catch (Exception ignored) {
			result = false;
		}

		return result;
	}
}
