/*
 * Holds the state of one traced HTTP request: its URI and query string, client and remote IPs, a
 * user id taken from a cookie or generated, a browser name from the user agent, JDBC counters, I/O
 * times, and the child trace objects kept by the parent class. Setters parse request data into
 * these fields. Check methods use the fields together with Config to decide whether a request is
 * rejected, ignored or a FEM injection target. traceEnd closes the timing, sets the leak count and
 * releases the SLC slot. The serializers write the same state as binary records or comma-separated
 * lines, each in a fixed field order that its reader must match.
 */
package com.dalrimex.j2ee.agent.entity;

import com.dalrimex.j2ee.agent.Constants;
import com.dalrimex.j2ee.agent.config.Config;
import com.dalrimex.j2ee.agent.log.Logger;
import com.dalrimex.j2ee.agent.predict.WebPredict;
import com.dalrimex.j2ee.agent.thread.CommonMonitorThread;
import com.dalrimex.j2ee.agent.util.ByteUtil;
import com.dalrimex.j2ee.agent.util.StringUtil;
import com.dalrimex.j2ee.agent.util.Util;
import com.dalrimex.j2ee.protocol.ByteWriter;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.Random;

public class TraceObjects extends TraceObject {
	public String domainName = "Unknown";
	public String uri = "";
	private String queryString = null;
	public String method = "";

	public String remoteIP = "";
	public String clientIP = "";

	private String uid = "Unknown";
	public boolean newUid = false;
	
	public String txid = "Unknown";
	
	public int rejectType = 0;
	public int slcRejectType = 0;
	public int serviceRejectType = 0;

	
	private String cookie = null;
	private String userAgentInfo = null;

	public String userId = "Unknown";
	
	public String httpConnection = null;
	public String httpProxyConnection  = null;
	public String httpRequestedSessionId  = null;
	public String requestContentType = null;
	public String responseContentType = null;
	/**
	 * Captured when the object is created, so these three describe the thread that builds the
	 * trace. threadId is the Thread's hashCode, not its getId value.
	 */
	public Thread executionThread = Thread.currentThread();
	public int threadId = Thread.currentThread().hashCode();	
	public String threadName = executionThread.getName();
	
	public Object httpServletRequest = null;
	public Object httpServletResponse = null;
	
	public boolean success = true;
	public boolean traceEnable = true;

	/**
	 * totalTraceCnt, traceCnt and truncateCnt are written as a trio by every serializer, and
	 * traceCnt - truncateCnt is sent as the active trace count.
	 */
	public int totalTraceCnt = 1; // Method 전체 Trace 수 
	public int traceCnt = 1; // 실제 Trace 수
	public int truncateCnt = 0; // 제외 Trace 수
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
	
	public int jdbcConnectionLeakCnt = 0;
	/**
	 * Maps a connection id to the exception recorded when that connection was taken; traceEnd
	 * counts any entries still present as leaked connections.
	 */
	public Hashtable usedConnectionExceptions = new Hashtable(); //Leak Connection
	
	/// 현재 Trace
	public TraceObject currentTraceObject = null;
	/**
	 * When set, traceEnd decrements its cnt under the object's own lock, so this request's slot is
	 * handed back.
	 */
	public SlcConfig slcConfig = null;
	
	public boolean dumpStack = false;
	public String jsessionName = "Unknown"; // jsessionid
	public String jessionId = "Unknown"; // jsessionid
	public String browerName = "Unknown";
	public int exceptionCount = 0;
	public ArrayList exceptionTraces = new ArrayList();
	/**
	 * Static, so one value is shared by every instance.
	 */
	public static String dumpStackFileName = null;
	public boolean isAttachedUri = false; // parent request가 파싱된 URI 추가 되면 true
	
	
	/**
	 * Passes type -1 and an empty name, and skips the threadName fallback that the two-argument
	 * constructor applies.
	 */
	public TraceObjects() {
		super(-1, "");
	}
	
	public TraceObjects(int type, String name) {
		super(type, name);
		
		// Falls back to the numeric thread hash so threadName is never null in dumps and lines
		// that print it.
		if ( threadName == null ) {
			threadName = Integer.toString(threadId);
		}
	}
	
	/**
	 * Finishes timing first, so getElapsedTime and the serializers called after this see the final
	 * elapsed value.
	 */
	public void traceEnd() {
		super.updateElapsedTime();
		
		// The leak count is only overwritten when entries remain; an empty map leaves any earlier
		// value in place.
		if ( usedConnectionExceptions.size() > 0 ) {
			jdbcConnectionLeakCnt = usedConnectionExceptions.size();
		}
		
		if ( slcConfig != null ) {
			if ( Config._debugSLC ) {
				Logger.debug("URL SLC decrease :"+slcConfig.cnt);
			}
			// Decrements only while cnt is above -1, so repeated calls stop at -1 instead of going
			// further negative.
			synchronized ( slcConfig ) { if ( slcConfig.cnt > -1 ) slcConfig.cnt--; }
		}
		
	}
	
	public String getUri() {
		return uri;
	}
	public String getUid() {
		return uid;
	}
	public String getUserAgentInfo() {
		return userAgentInfo;
	}

	/**
	 * Rejects the "Other" browser class and any method other than GET or POST; a null method skips
	 * the method check and goes straight to the URI match.
	 */
	public boolean isFemInjectionTarget() {
		if ( browerName.endsWith("Other") ) {
			return false;
		}
		if ( method!=null && !method.equals("GET") && !method.equals("POST") ) {
			return false;
		}
		if ( Config.femUriConfig.matchUri(this) ) {
			return true;
		}
		return false;
	}
	/**
	 * Joins start time and txid with a comma, for example sTime 12345 and txid "abc" give
	 * "12345,abc".
	 */
	public String getFemId () {
		return sTime+","+txid;
	}
	
	public void setTxId() {
		try {
			// Mixes name, start time, URI, the nanosecond clock and the identity hash, so two
			// requests with the same URI in the same millisecond still get different input. If
			// getTextId throws, txid keeps its previous value.
			txid = StringUtil.getTextId(name+sTime+uri+System.nanoTime()+hashCode());
		} catch ( Exception ex ) {
			Logger.warn("setTxId error : "+ex.getMessage());
		}
	}
	public String getTxId() {
		return txid;
	}

	/**
	 * Called with the same id later passed to removeUsedConnection; a duplicate id replaces the
	 * earlier exception.
	 */
	public void addUsedConnection(Exception ex, String temId) {
		usedConnectionExceptions.put(temId, ex);
	}
	public void removeUsedConnection(String temId) {
		usedConnectionExceptions.remove(temId);
	}

	public String traceToString() {
		return traceToStringBuffer().toString();
	}

	public void println() {
		System.out.println("- Method : "+method+", URL : "+getURL()
	            +", IP:"+remoteIP+", Client IP:"+clientIP);
		System.out.println(traceToString());
	}
	
	/**
	 * With uri "/a" and queryString "x=1" the result is "/a?x=1"; with no query string only the
	 * URI is returned.
	 */
	public String getURL() {
		if ( queryString == null ) {
			return uri;
		}
		return uri+"?"+queryString;
	}

	/**
	 * 부모 요청의 URI를 현재 URI 뒤에 '+'로 한 번만 덧붙인다.
	 * @param parentUri
	 */
	public void addApc2ParameterToURI(String parentUri) {
	    if(StringUtil.isEmpty(parentUri)) return;
	    if(isAttachedUri) {//이미 추가 되었다면
	        return ;
	    }
	    // A null URI takes the parent URI alone; otherwise "/a" with parent "/b" becomes "/a+/b".
	    if(uri == null) {
	        this.uri = parentUri;
	    } else {
	         this.uri =  this.uri + "+" + parentUri;
	    }
	    // Set after the change so a second call returns early and the parent URI is never appended
	    // twice.
	    isAttachedUri = true;
	}
	
	public void setUserId(String userId) {
		// Only the first non-empty user id is kept; later calls are ignored once the field leaves
		// "Unknown".
		if ( this.userId.equals( "Unknown") ) {
			if ( StringUtil.isEmpty(userId) == false ) {
				this.userId = userId;
			}
		}
	}

	/**
	 * Writes cookie and user agent as collected, ignoring the Config collect switches that
	 * toProtocol30 applies, and places the JDBC and timing counters after the child traces rather
	 * than before them.
	 */
	public byte[] toSecuLogic() {
		ByteWriter b = new ByteWriter();
		ByteWriter res = new ByteWriter();
		try {
			b.writeString(domainName);
			b.writeString(browerName);
			b.writeString(uid);
			b.writeString(jessionId);
			b.writeString(uri);
			b.writeString(queryString);
			b.writeString(txid);
			b.writeString(cookie);
			b.writeString(userAgentInfo);

			b.writeBoolean(newUid);
			b.writeString(requestContentType);
			b.writeString(responseContentType);
			b.writeString(clientIP);
			b.writeString(remoteIP);
			b.writeLong(threadId);
			b.writeLong(sTime);
			b.writeString(method);

			b.writeLong(totalTraceCnt);
			b.writeLong(traceCnt);
			b.writeLong(truncateCnt);
			b.writeLong(Config.traceTruncThreslhold);
			b.writeLong(Config.traceCollectLen);
			b.writeLong(Config.maxTraceLen);
			b.writeLong(rejectType);
			b.writeLong(slcRejectType);
			b.writeLong(serviceRejectType);
			
			b.writeLong(eCpuTime);
			b.writeLong(eCpuUserTime);
			
			b.writeBoolean(success);
			
			b.writeBoolean(Config.traceMethodParameterValue);
			b.writeBoolean(Config.traceMethodReturnValue);
			b.writeBoolean(Config.exceptionTrace);
			
			b.writeBoolean(executionThread.isDaemon());
			b.writeBoolean(executionThread.isAlive());
			b.writeBoolean(executionThread.isInterrupted());
			
			b.writeLong(exceptionCount);

			// Serializes the child traces into the same writer, between the thread flags and the
			// JDBC counters; the reader expects them exactly here.
			traceToSecuLogic(this, b, true);
			
			b.writeLong(jdbcGetPhysicalConnections);
			b.writeLong(jdbcGetConnections);
			b.writeLong(jdbcSqlExecutions);
			b.writeLong(jdbcSelectRowCnt);
			b.writeLong(jdbcInsertRowCnt);
			b.writeLong(jdbcUpdateRowCnt);
			b.writeLong(jdbcDeleteRowCnt);
			b.writeLong(jdbcConnectionLeakCnt);
			b.writeLong(timeDbWait);
			b.writeLong(timeSql);
			b.writeLong(timeFetch);
			b.writeLong(timeFIO);
			b.writeLong(timeSIO);
			b.writeLong(timeNIO);
			// Wraps the finished body as a single block in res. If any write throws, the catch
			// logs it and res stays empty, so an empty array is returned.
			res.writeBytes(b.toByteArray() , true);

		} catch ( Throwable tex ) {
			Logger.error(Util.excpetionToStacktraceString(tex));
		}

		return res.toByteArray();
	}
	/**
	 * The body is built as two blocks in res, the request header fields and then the trace tree,
	 * and is wrapped in an envelope of protocol tag, agent name and body length.
	 */
	public byte[] toProtocol30(boolean toTop) {
		ByteWriter b = new ByteWriter();
		ByteWriter res = new ByteWriter();
		try {
			b.writeString(domainName);
			b.writeString(browerName);
			b.writeString(uid);
			b.writeString(jessionId);
			b.writeString(uri);
			b.writeString(queryString);
			b.writeString(txid);
			// With a collect switch off, the literal "NotCollect" is sent in place of the value,
			// so the field count stays the same.
			b.writeString( Config.traceCookie ? cookie : "NotCollect");
			b.writeString( Config.traceCollectUserAgent ? userAgentInfo : "NotCollect");

			b.writeBoolean(newUid);
			b.writeString( Config.traceContentType ? requestContentType : "NotCollect");
			b.writeString( Config.traceContentType ? responseContentType : "NotCollect");
			b.writeString(clientIP);
			b.writeString(remoteIP);
			b.writeLong(threadId);
			b.writeLong(sTime);
			b.writeString(method);

			b.writeLong(totalTraceCnt);
			b.writeLong(traceCnt);
			b.writeLong(truncateCnt);
			b.writeLong(Config.traceTruncThreslhold);
			b.writeLong(Config.traceCollectLen);
			b.writeLong(Config.maxTraceLen);
			b.writeLong(rejectType);
			b.writeLong(slcRejectType);
			b.writeLong(serviceRejectType);

			b.writeLong(jdbcGetPhysicalConnections);
			b.writeLong(jdbcGetConnections);			
			b.writeLong(jdbcSqlExecutions);			
			b.writeLong(jdbcSelectRowCnt);
			b.writeLong(jdbcInsertRowCnt);
			b.writeLong(jdbcUpdateRowCnt);
			b.writeLong(jdbcDeleteRowCnt);
			b.writeLong(jdbcConnectionLeakCnt);
			b.writeLong(eCpuTime);
			b.writeLong(eCpuUserTime);

			b.writeBoolean(success);
			b.writeBoolean(Config.traceMethodParameterValue);
			b.writeBoolean(Config.traceMethodReturnValue);
			b.writeBoolean(Config.exceptionTrace);
			b.writeBoolean(executionThread.isDaemon());
			b.writeBoolean(executionThread.isAlive());
			b.writeBoolean(executionThread.isInterrupted());
			
			// Recomputes elapsed times up to the top trace before the trees are serialized. This
			// needs currentTraceObject to be non-null when toTop is true; otherwise the catch logs
			// the error before either block is written.
			if(toTop)currentTraceObject.calcElapsedTimeToTop();
			
			res.writeBytes(b.toByteArray() , true);
			// A fresh writer keeps the trace tree as its own block, separate from the header
			// block.
			b = new ByteWriter();
			traceToProtocol30(this, toTop, b);
			res.writeBytes(b.toByteArray() , true);
		} catch ( Throwable tex ) {
			Logger.error(Util.excpetionToStacktraceString(tex));
		}
		
		ByteArrayOutputStream aos = new ByteArrayOutputStream(); 
		try {
			// HEADER PROTOCOL VERSION 
			ByteUtil.writePadded(aos, "Trace37".getBytes(), 20);
			
			// HEADER AGENT NAME
			aos.write(Config.AGENT_NAME);
			
			// BODY
			byte[] bodyBytes = res.toByteArray();
			// Body length goes before the body so the reader knows where the record ends.
			ByteUtil.writeInt(aos, bodyBytes.length);
			ByteUtil.writePadded(aos, bodyBytes , bodyBytes.length);
			
		} catch ( Throwable th ) { 
			Logger.error(Util.excpetionToStacktraceString(th)); 
		}
		
		return aos.toByteArray();
	}

	
	/**
	 * Builds the record by hand. A header of 123 fixed bytes plus a 4-byte length and the data for
	 * each of 14 variable fields, followed by the trace byte arrays from traceToProtocol. Returns
	 * null if anything throws.
	 */
	public byte[] toProtocol287(boolean toTop) {
		byte[] log = null;
		
		try {
			
			int hp = 0;
			//결과 배열 사이즈  = hp 길이+ 캐릭 long값등 상수 값들 길이
			int headerLength = 123;

			byte[] domainName = this.domainName.getBytes();
			byte[] uri =this.uri.getBytes();
			// The query string is the only field encoded with Config.fileEncoding; the other
			// fields use getBytes with the platform default charset.
			byte[] qstr = this.queryString == null ? null : Util.makeEncodedStringBytes(this.queryString, Config.fileEncoding);
			byte[] uid = new StringBuffer().append(this.uid).append(",").append(this.userId).toString().getBytes();
			byte[] txid = this.txid.getBytes();
			byte[] remoteIp = this.remoteIP.getBytes();
			byte[] clientIP = this.clientIP.getBytes();
			byte[] method = this.method.getBytes();
			byte[] jsessionId = this.jessionId.getBytes();
			byte[] browerName = this.browerName.getBytes();
			byte[] userAgentInfo = null;
			byte[] cookie = null;
			byte[] requestContentType = null;
			byte[] responseContentType = null;
			byte[] newUid = null;
		    if(Config.traceCollectUserAgent) {
		    		// Empty values become "NONE" so the field is never zero-length when collection
		    		// is on.
		    		userAgentInfo =	( StringUtil.isEmpty(this.userAgentInfo) ? "NONE".getBytes() : this.userAgentInfo.getBytes() );
		    } else
		        userAgentInfo = Constants.NOT_COLLECT_BYTES;
		    
		    newUid =this.newUid ? "T".getBytes() : "F".getBytes();  

		    if(Config.traceCookie) {
		        cookie = (this.cookie == null || this.cookie.equals("") ? "NONE".getBytes() : this.cookie.getBytes());
		    } else {
		        cookie = Constants.NOT_COLLECT_BYTES;
		    }
		    
		    if(Config.traceContentType) {
		        requestContentType = (this.requestContentType == null || this.requestContentType.equals("") ? "NONE".getBytes() : this.requestContentType.getBytes()) ;
		        responseContentType = (this.responseContentType == null || this.responseContentType.equals("") ? "NONE".getBytes() : this.responseContentType.getBytes()) ;
		    } else {
		        requestContentType = Constants.NOT_COLLECT_BYTES;
		        responseContentType = Constants.NOT_COLLECT_BYTES;
		    }
		    
		    //가변 길이 필드 (길이 4바이트 + 데이터)
			headerLength += 4 + domainName.length;
			headerLength += 4 + uri.length;
			headerLength += 4 + uid.length;
			headerLength += 4 + jsessionId.length;
			headerLength += 4 + browerName.length;
			headerLength += 4 + clientIP.length;
			headerLength += 4 + remoteIp.length;
			headerLength += 4 + txid.length;
			headerLength += 4 + cookie.length;
			headerLength += 4 + userAgentInfo.length;
			headerLength += 4 + newUid.length;
			headerLength += 4 + requestContentType.length;
			headerLength += 4 + responseContentType.length;
			headerLength += 4 + ( qstr == null ? 0 :  qstr.length);

			// headerLength must equal the sum of all hp increments below; adding or resizing a
			// field means changing both places.
			byte[] headerData = new byte[headerLength];
			ArrayList<byte[]> traceResult = new ArrayList<byte[]>();
			//헤더 정보를 채워넣는다.(지금부터 serialize를 한다 생각하면 됨.)
			System.arraycopy(Constants.HEADER_PROTOCOL_TYPE_TRACE287_BYTES,0, headerData, hp, Constants.HEADER_PROTOCOL_TYPE_TRACE287_BYTES.length); 
			// The tag slot is 20 bytes wide whatever the tag's length.
			hp += 20;
			System.arraycopy(Config.AGENT_NAME, 0, headerData, hp, Config.AGENT_NAME.length); 
			// The agent name slot is fixed at 4 bytes.
			hp += 4;
			
			System.arraycopy(ByteUtil.toBytes(txid.length), 0, headerData, hp, 4); hp += 4; //length;
			System.arraycopy(txid, 0, headerData, hp, txid.length); // byte[]
			hp += txid.length;
			
			
			System.arraycopy(ByteUtil.toBytes(cookie.length), 0, headerData, hp, 4); hp += 4;
			System.arraycopy(cookie, 0, headerData, hp, cookie.length);
			hp += cookie.length;
			
			System.arraycopy(ByteUtil.toBytes(userAgentInfo.length), 0, headerData, hp, 4); hp += 4;
			System.arraycopy(userAgentInfo, 0, headerData, hp, userAgentInfo.length);
			hp += userAgentInfo.length;
			
			System.arraycopy(ByteUtil.toBytes(newUid.length), 0, headerData, hp, 4); hp += 4;
			System.arraycopy(newUid, 0, headerData, hp, newUid.length);
			hp += newUid.length;
			
			System.arraycopy(ByteUtil.toBytes(requestContentType.length), 0, headerData, hp, 4); hp += 4;
			System.arraycopy(requestContentType, 0, headerData, hp, requestContentType.length);
			hp += requestContentType.length;

			System.arraycopy(ByteUtil.toBytes(responseContentType.length), 0, headerData, hp, 4); hp += 4;
			System.arraycopy(responseContentType, 0, headerData, hp, responseContentType.length);
			hp += responseContentType.length;
			
			System.arraycopy(ByteUtil.toBytes(clientIP.length), 0, headerData, hp, 4); hp += 4;
			System.arraycopy(clientIP, 0, headerData, hp, clientIP.length);
			hp += clientIP.length;
			
			System.arraycopy(ByteUtil.toBytes(remoteIp.length), 0, headerData, hp, 4); hp += 4;
			System.arraycopy(remoteIp, 0, headerData, hp, remoteIp.length);
			hp += remoteIp.length;
			
			System.arraycopy(ByteUtil.toBytes(threadId), 0, headerData, hp, 4); hp += 4;
			System.arraycopy(ByteUtil.toBytes(sTime), 0, headerData, hp, 8); hp += 8;
			
			System.arraycopy(method, 0, headerData, hp, method.length);
			// Method bytes go into a fixed 4-byte slot; "GET" fills 3 of them and leaves the
			// fourth as zero.
			hp += 4;
			System.arraycopy(ByteUtil.toBytes(totalTraceCnt), 0, headerData, hp, 4); hp += 4;
			System.arraycopy(ByteUtil.toBytes(traceCnt), 0, headerData, hp, 4); hp += 4;
			System.arraycopy(ByteUtil.toBytes(truncateCnt), 0, headerData, hp, 4); hp += 4;
			System.arraycopy(ByteUtil.toBytes(Config.traceTruncThreslhold), 0, headerData, hp, 4); hp += 4;
			System.arraycopy(ByteUtil.toBytes(Config.traceCollectLen), 0, headerData, hp, 4); hp += 4;
			System.arraycopy(ByteUtil.toBytes(Config.maxTraceLen), 0, headerData, hp, 4); hp += 4;
			System.arraycopy(ByteUtil.toBytes(rejectType), 0, headerData, hp, 4); hp += 4;
			System.arraycopy(ByteUtil.toBytes(slcRejectType), 0, headerData, hp, 4); hp += 4;
			System.arraycopy(ByteUtil.toBytes(serviceRejectType), 0, headerData, hp, 4); hp += 4;
			 
			System.arraycopy(ByteUtil.toBytes(jdbcGetPhysicalConnections), 0, headerData, hp, 4); hp += 4;
			System.arraycopy(ByteUtil.toBytes(jdbcGetConnections), 0, headerData, hp, 4); hp += 4;
			System.arraycopy(ByteUtil.toBytes(jdbcSqlExecutions), 0, headerData, hp, 4); hp += 4;
			System.arraycopy(ByteUtil.toBytes(jdbcSelectRowCnt), 0, headerData, hp, 4); hp += 4;
			System.arraycopy(ByteUtil.toBytes(jdbcInsertRowCnt), 0, headerData, hp, 4); hp += 4;
			System.arraycopy(ByteUtil.toBytes(jdbcUpdateRowCnt), 0, headerData, hp, 4); hp += 4;
			System.arraycopy(ByteUtil.toBytes(jdbcDeleteRowCnt), 0, headerData, hp, 4); hp += 4;
			System.arraycopy(ByteUtil.toBytes(jdbcConnectionLeakCnt), 0, headerData, hp, 4); hp += 4;
			System.arraycopy(ByteUtil.toBytes(eCpuTime), 0, headerData, hp, 4); hp += 4;
			System.arraycopy(ByteUtil.toBytes(eCpuUserTime), 0, headerData, hp, 4); hp += 4;
			
			// Each flag is one byte, ASCII "T" or "F", in the order success, parameter, return,
			// exception, daemon, alive, interrupted.
			System.arraycopy(( success ? "T" : "F").getBytes(), 0, headerData, hp, "F".getBytes().length); hp ++;
			System.arraycopy((Config.traceMethodParameterValue ? "T"  : "F").getBytes(), 0, headerData, hp, "F".getBytes().length); hp ++;
			System.arraycopy((Config.traceMethodReturnValue ? "T"  : "F").getBytes(), 0, headerData, hp, "F".getBytes().length); hp ++;
			System.arraycopy((Config.exceptionTrace ? "T"  : "F").getBytes(), 0, headerData, hp, "F".getBytes().length); hp ++;
			System.arraycopy((executionThread.isDaemon() ? "T"  : "F").getBytes(), 0, headerData, hp, "F".getBytes().length); hp ++;
			System.arraycopy((executionThread.isAlive() ? "T"  : "F").getBytes(), 0, headerData, hp, "F".getBytes().length); hp ++;
			System.arraycopy((executionThread.isInterrupted()? "T"  : "F").getBytes(), 0, headerData, hp, "F".getBytes().length); hp ++;  
			 	 
			System.arraycopy(ByteUtil.toBytes(uid.length), 0, headerData, hp, 4); hp += 4;
			System.arraycopy(uid, 0, headerData, hp, uid.length);
			hp += uid.length;
			
			System.arraycopy(ByteUtil.toBytes(domainName.length), 0, headerData, hp, 4); hp += 4;
			System.arraycopy(domainName, 0, headerData, hp, domainName.length);
			hp += domainName.length;

			System.arraycopy(ByteUtil.toBytes(jsessionId.length), 0, headerData, hp, 4); hp += 4;
			System.arraycopy(jsessionId, 0, headerData, hp, jsessionId.length);
			hp += jsessionId.length;
	
			System.arraycopy(ByteUtil.toBytes(browerName.length), 0, headerData, hp, 4); hp += 4;
			System.arraycopy(browerName, 0, headerData, hp, browerName.length);
			hp += browerName.length;
			
			System.arraycopy(ByteUtil.toBytes(uri.length), 0, headerData, hp, 4); hp += 4;
			System.arraycopy(uri, 0, headerData, hp, uri.length);
			hp += uri.length;

			if(qstr == null) {
			    // A null query string is written as length 0 with no data, matching the 4 bytes
			    // reserved for it.
			    System.arraycopy(ByteUtil.toBytes(0), 0, headerData, hp, 4); hp += 4;
			} else {
			    System.arraycopy(ByteUtil.toBytes(qstr.length), 0, headerData, hp, 4); hp += 4;
			    System.arraycopy(qstr, 0, headerData, hp, qstr.length);
			    hp += qstr.length;
			}
					
			// Elapsed times must be recomputed before traceToProtocol reads them.
			if(toTop) currentTraceObject.calcElapsedTimeToTop();
			traceToProtocol(this, traceResult, toTop);
			int traceSize = 0;
			for(int i  = 0 ; i< traceResult.size() ; i++) {
			    byte[] one = traceResult.get(i);
			    traceSize += one.length;
			}
			
			// 데아터 저장 하기 
			log = new byte[headerData.length + traceSize];
			int start = 0;
			System.arraycopy(headerData, 0, log,start, headerData.length);//헤더의 길이를 복사하고,
			start += headerData.length;
			
			for(int i  = 0 ; i< traceResult.size() ; i++) {
				byte[] a = traceResult.get(i);
				System.arraycopy(a, 0, log,start, a.length);
				start += a.length;
			}
		}catch(Exception e) {
			e.printStackTrace();
			Logger.warn(Util.excpetionToStacktraceString(e));
		} 
		return log;
	}
	


	/**
	 *  트레이스 객체를 서비스 덤프용 스트림에 쓴다.
	 *  
	 */
	public void serviceDump(PrintStream printStream, int no) {
		String callTime = Constants.dateFormat.format(new Date(sTime));
		// One counter is shared by all children, so entries are numbered in sequence across the
		// whole tree.
		Counter counter = new Counter();
		printStream.println();
		printStream.println("No           : "+no);
		printStream.println("Thread Name  : "+executionThread.getName());
		printStream.println("Call Time    : "+callTime);
		printStream.println("Domain Name  : "+domainName);
		printStream.println("Request URI  : "+(uri==null ? "" : uri));
		printStream.println("Query String : "+(queryString==null ? "" : queryString));

		printStream.println("Client IP    : "+clientIP+"   Remote IP    : "+remoteIP);
		printStream.println("--No--Time(ms)--Class#Method,JDBC Info-------------------------------------------------------------------------------------------------");
		// Only direct children are walked here; each child's traceToServiceDump prints its own
		// part of the tree.
		if ( childTraceObjects.size() > 0 ) {
			TraceObject traceObject = null;
			for ( int i = 0 ; i < childTraceObjects.size() ; i++ ) {
				traceObject = (TraceObject)childTraceObjects.get(i);
				traceObject.traceToServiceDump( printStream, counter );
			}
		}
		printStream.println();
	}
	
	/**
	 * Produces one comma-separated access log row. Values are appended as they are, so the column
	 * order here is the row layout.
	 */
	public String toAccessLogString() {
		StringBuffer buffer = new StringBuffer();
		buffer.append( Constants.dateFormat.format(new Date(sTime)));
		buffer.append( "," ).append( Config.getAgentNameDirect());
		buffer.append( "," ).append( CommonMonitorThread.WasInfo.containerName);
		buffer.append( "," ).append( Constants.HOST_NAME);
		buffer.append( "," ).append( Config.agentIp);
		// Uses the AJP port when it is set, -1 meaning unset, and the listen port otherwise.
		int ajPPort = CommonMonitorThread.WasInfo.ajPPort != -1 ? CommonMonitorThread.WasInfo.ajPPort : CommonMonitorThread.WasInfo.listenPort;
		buffer.append( "," ).append( ajPPort );
		
		buffer.append( "," ).append( domainName);
		buffer.append( "," ).append( uri);
		buffer.append( "," ).append( method );
		buffer.append( "," ).append( clientIP);
		buffer.append( "," ).append( remoteIP);
		buffer.append( "," ).append( browerName );
		buffer.append( "," ).append( jessionId );
		
		buffer.append( "," ).append( uid );
		buffer.append( "," ).append( newUid ? "T" : "F" );
		buffer.append( "," ).append( success ? "T" : "F" );
		buffer.append( "," ).append( exceptionCount );
		buffer.append( "," ).append( joinExceptionTraces() );
		buffer.append( "," ).append( eTime);
		buffer.append( "," ).append( timeDbWait);
		buffer.append( "," ).append( timeSql);
		buffer.append( "," ).append( timeFetch);
		buffer.append( "," ).append( timeFIO);
		buffer.append( "," ).append( timeSIO);
		buffer.append( "," ).append( timeNIO);
		
		buffer.append( "," ).append( jdbcGetPhysicalConnections);
		buffer.append( "," ).append( jdbcGetConnections);			
		buffer.append( "," ).append( jdbcSqlExecutions);			
		buffer.append( "," ).append( jdbcSelectRowCnt);
		buffer.append( "," ).append( jdbcInsertRowCnt);
		buffer.append( "," ).append( jdbcUpdateRowCnt);
		buffer.append( "," ).append( jdbcDeleteRowCnt);
		buffer.append( "," ).append( jdbcConnectionLeakCnt);
		buffer.append( "," ).append( eCpuTime);
		buffer.append( "," ).append( eCpuUserTime);
		// The query string is the last column and is "-" when absent.
		buffer.append( "," ).append( queryString==null ?"-" : queryString);
		
		return buffer.toString();
	}
	/**
	 * Returns "-" for no traces; otherwise joins them with commas, for example ["A","B"] gives
	 * "A,B".
	 */
	private String joinExceptionTraces() {
		String exceptions = "-";
		int n = exceptionTraces.size();
		if ( n > 0 ) {
			StringBuffer buffer = new StringBuffer();
			String exceptionTrace = null;
			for ( int i = 0 ; i < n ; i++ ) {
				exceptionTrace = (String)exceptionTraces.get(i);
				if ( i > 0 && i < n ) buffer.append( "," );
				buffer.append( exceptionTrace );
			}
			return buffer.toString();
		}
		return exceptions;
	}
	public String getQueryString() {
		return queryString;
	}
	public void setQueryString(String str) {
		if ( str == null ) {
			return ;
		}
		// With a limit of 100 and a 150-character string, only the first 100 characters are kept.
		// A null argument leaves the current value unchanged.
		if ( Config.requestParameterTruncateValueLen < str.length() ) {
			this.queryString = str.substring(0, Config.requestParameterTruncateValueLen);
		} else {
			this.queryString = str;
		}
	}
	/**
	 * Appends with no separator and no truncation, so a value already cut by setQueryString can
	 * grow past the limit.
	 */
	public void addQueryString(String str) {
		if ( this.queryString == null ) {
			this.queryString = str;
		} else {
			this.queryString += str;
		}
	}
	/**
	 * Writes a snapshot of the running request as one block in the given writer, with type -1
	 * standing for no current trace. Errors are logged and nothing is added to the writer.
	 */
	public void writeByteArray(boolean type, ByteWriter writer) {
		ByteWriter w = new ByteWriter();
		try {
			w.writeLong(this.type);
			w.writeLong(currentTraceObject == null ? -1 : currentTraceObject.type );
			w.writeString(this.txid);
			w.writeLong(sTime);
			w.writeString(clientIP);
			w.writeString(remoteIP);
			// Active trace count, for example traceCnt 10 and truncateCnt 3 give 7.
			w.writeLong(traceCnt - truncateCnt);
			w.writeLong(getElapsedTime());
			w.writeBoolean(executionThread.isAlive());
			w.writeBoolean(executionThread.isInterrupted());
			w.writeBoolean(executionThread.isDaemon());
			w.writeLong(threadId);
			w.writeString(executionThread.getName());
			w.writeString(this.uri);
			w.writeString( this.getQueryString() );
			w.writeString( currentTraceObject != null ?  currentTraceObject.getActiveName() : "");
			w.writeString(domainName);
			w.writeString(uid);
			writer.writeBytes(w.toByteArray(), true);
		} catch ( Exception ex ) {
			Logger.error(Util.excpetionToStacktraceString(ex));
		}
	}
	/**
	 * Returns null when disabled; otherwise returns one newline-terminated line whose columns
	 * follow writeByteArray's order, with "-1" for an absent query string or current trace.
	 */
	public String toDelimeter(boolean enabled) {
		if ( enabled == false ) {
			return null;
		}
		StringBuffer buffer = new StringBuffer();
		buffer.append(this.type).append(",");
		buffer.append( currentTraceObject == null ? "-1" : Integer.toString(currentTraceObject.type) ).append(",");
		buffer.append( this.txid).append(",");
		buffer.append(sTime).append(",");
		buffer.append(clientIP).append(",");
		buffer.append(remoteIP).append(",");
		buffer.append( traceCnt - truncateCnt ).append(",");
		buffer.append( getElapsedTime() ).append(",");
		buffer.append( executionThread.isAlive() ? "T" : "F" ).append(",");
		buffer.append( executionThread.isInterrupted() ? "T" : "F" ).append(",");
		buffer.append( executionThread.isDaemon() ? "T" : "F" ).append(",");
		buffer.append(threadId).append(",");
		buffer.append(executionThread.getName()).append(",");
		buffer.append(uri).append( "," );
		buffer.append( getQueryString() ==null ? "-1" : getQueryString() ).append(",");
		if ( currentTraceObject != null ) {
			// Commas and newlines in the active name are replaced with the literal text tokens
			// shown, so the name cannot add columns or split the line.
			buffer.append(
					Util.replace( 
							Util.replace(currentTraceObject.getActiveName(), ",", "0x2E"), "\n", "0x0D" )
					).append(",");
		} else {
			buffer.append( "-1" ).append(",");
		}
		buffer.append(domainName).append(",");
		buffer.append(uid).append("\n");
		return buffer.toString();
	}
	/**
	 * Layout is a 20-byte padded tag, the agent name, a 4-byte length, a comma-separated request
	 * summary, and then the raw trace arrays, without the toTop recompute.
	 */
	public byte[] toTraceDelimeter() {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		byte[] result = null;
		try {
			ByteUtil.writePadded(baos, Constants.HEADER_PROTOCOL_TYPE_TRACE_BYTES, 20);
			baos.write(Config.AGENT_NAME);
			StringBuffer buffer = new StringBuffer();

			buffer.append(this.remoteIP  ).append( "," );
			buffer.append(this.threadId  ).append( "," );
			buffer.append(this.sTime  ).append( "," );
			buffer.append(this.method  ).append( "," );
			buffer.append(this.totalTraceCnt  ).append( "," );
			buffer.append(this.traceCnt  ).append( "," );
			buffer.append(this.truncateCnt  ).append( "," );
			buffer.append(Config.traceTruncThreslhold  ).append( "," );
			buffer.append(Config.maxTraceLen  ).append( "," );
			buffer.append(this.jdbcGetPhysicalConnections  ).append( "," );
			buffer.append(this.jdbcGetConnections  ).append( "," );
			buffer.append(this.jdbcSqlExecutions  ).append( "," );
			
			buffer.append(this.jdbcSelectRowCnt  ).append( "," );
			buffer.append(this.jdbcInsertRowCnt  ).append( "," );
			buffer.append(this.jdbcUpdateRowCnt  ).append( "," );
			buffer.append(this.jdbcDeleteRowCnt  ).append( "," );
			buffer.append(this.jdbcConnectionLeakCnt  ).append( "," );
			
			buffer.append(this.eCpuTime  ).append( "," );
			buffer.append(this.eCpuUserTime  ).append( "," );
			buffer.append( success ? "T" : "F" ).append( "," );
			buffer.append( Config.traceMethodParameterValue ? "T" : "F" ).append( "," );
			buffer.append( Config.traceMethodReturnValue ? "T" : "F" ).append( "," );
			buffer.append( Config.exceptionTrace ? "T" : "F" ).append( "," );
			buffer.append( executionThread.isDaemon() ? "T":"F" ).append( "," );
			buffer.append( executionThread.isAlive() ? "T":"F" ).append( "," );
			buffer.append( executionThread.isInterrupted()? "T":"F").append( "," );
			buffer.append( uri ).append( "," );
			//Query String이 있을경우 붙여준다.
			buffer.append( queryString==null ? "-1" : queryString ).append(",");
			
			buffer.append(uid ).append( "," );
			buffer.append(domainName ).append( "," );
			buffer.append(jsessionName ).append( "," );
			buffer.append(browerName );
			
			// The length is taken from the same getBytes output that is written next, so the
			// length prefix matches the data.
			ByteUtil.writeInt(baos, buffer.toString().getBytes().length);
			ByteUtil.writePadded(baos, buffer.toString().getBytes(), buffer.toString().getBytes().length);

			ArrayList<byte[]> traceResult = new ArrayList<byte[]>();
			traceToProtocol(this, traceResult, false);
			for(int i  = 0 ; i< traceResult.size(); i++) {
				byte[] one = traceResult.get(i); 
				baos.write( one , 0, one.length );
			}
		} catch ( Exception ex ) {
			Logger.warn(Util.excpetionToStacktraceString(ex));
		} finally {
			// Set in finally, so on failure whatever was already written is still returned rather
			// than null.
			result = baos.toByteArray();
			try {
				if ( baos != null ) baos.close();
				baos = null;
			} catch ( Exception ex ) {}
		}
		return result;
	}
	
	/**
	 * An empty or null value leaves both fields unchanged. Matching uses the untrimmed string,
	 * while the stored value is trimmed. Check order decides the result. MSIE is checked before
	 * Trident. Mobile checks come before the Mac check, so AppleWebKit with Mobile gives "Mobile".
	 * The Mac check comes before Chrome, but Chrome and Firefox on a Mac skip it and keep their names.
	 */
	public void setUserAgentInfo(String str) {
		if ( StringUtil.isEmpty(str) ) {
			return ;
		}
		// The value is stored trimmed, but matching below runs on the raw argument.
		this.userAgentInfo = str.trim();
		
		if ( str.indexOf("MSIE") > -1 ) {
			browerName = "IE";
		} else if ( str.indexOf("AppleWebKit") > -1 && str.indexOf("Mobile") > -1 ) {
			browerName = "Mobile";
		} else if ( str.indexOf("Android") > -1
				 || str.indexOf("webOS") > -1 
				 || str.indexOf("BlackBerry") > -1 
				 || str.indexOf("Opera Mini") > -1 
				 || str.indexOf("Opera Mobi") > -1 
				 || str.indexOf("IEMobile") > -1 
		) {
			browerName = "Mobile";
		} else if ( 
					(
							  str.indexOf("Apple Computer") > -1 
							 || str.indexOf("Mac") > -1 
					) && str.indexOf("Chrome") < 0 && str.indexOf("Firefox") < 0
				) {
			browerName = "Safari";
		} else if ( str.indexOf("Chrome") > -1 ) {
			browerName = "Chrome";
		} else if ( str.indexOf("Trident") > -1 ) {
			browerName = "IE";
		} else if ( str.indexOf("Firefox") > -1 ) {
			browerName = "FireFox";
		} else if ( str.indexOf("Opera") > -1 ) {
			browerName = "Opera";
		} else {
			browerName = "Other";
		}

	}
	/**
	 * Extracts the uid from the cookie entry that starts with Constants.UNIQUE_COOKIE_KEY. The
	 * entry runs up to the next ';' or the end, and the value is what follows its first '='. For
	 * an entry "<key>=abc; x=1" the uid becomes "abc".
	 */
	public boolean setCookie(String str) {
		this.cookie = str;
		if ( str != null ) {
			int first = this.cookie.indexOf(Constants.UNIQUE_COOKIE_KEY);
			if ( first > -1 ) {
				int last = this.cookie.indexOf(";", first);
				if ( last > -1 ) {
					this.uid = this.cookie.substring(first, last);
				} else {
					this.uid = this.cookie.substring(first);
				}
				this.uid = this.uid.substring(this.uid.indexOf('=')+1);
			}
		}
		
		// When no uid was found, a random one is generated from the URL, client IP hash, a random
		// long and the clock. The method returns true only in this case.
		if ( this.uid == null || this.uid.equals("Unknown") ) {
			try {
	        	// Set before the id is generated, so if getTextId throws, newUid stays true while
	        	// uid stays "Unknown" and the method returns false.
	        	newUid = true;
	        	this.uid = StringUtil.getTextId(getURL()+clientIP.hashCode()+new Random().nextLong()+System.currentTimeMillis());
	        	return true;
	        } catch ( Exception ex ) {
	        }
		}
		
		return false;
	}
	
	/**
	 * Checked in fixed order, and the first match wins: 4 new uid with an existing session id, 5
	 * proxy header, 3 blacklisted agent, 2 missing agent, 1 agent containing a reject pattern, -1
	 * none. Codes 2 and 1 apply only when userAgentRejectPatternEnable is on.
	 */
	public int getUserAgentRejectCode() {
		if ( Config.serviceSessionRejectApSessionOnlyEnable  && newUid && !jessionId.equals("Unknown") ) {
			return 4;
		}
		if ( Config.serviceProxyConnectionRejectEnable && httpProxyConnection != null ) {
			return 5;
		}
		if ( Config.serviceUserAgentBlacklistRejectEnable && userAgentInfo != null && Config.isUserAgentBlacklist(userAgentInfo) ) {
			return 3;
		}
		
		if ( Config.userAgentRejectPatternEnable == false ) {
			return -1;
		}
		if ( userAgentInfo == null ) {
			if ( Config.userAgentNullRejectEnable ) {
				return 2;
			}
			return -1;
		}
		
		if ( Config.userAgentRejectPatterns == null ) {
			return -1;
		}
		
		ArrayList patterns = Config.userAgentRejectPatterns; 
		String pattern = null;  

		for ( int i = 0 ; i < patterns.size() ; i++ ) {
			pattern = (String)patterns.get(i);
			if ( pattern != null ) {
				// Plain substring match, for example pattern "bot" rejects any agent containing
				// "bot"; null entries in the list are skipped.
				if ( this.userAgentInfo.indexOf(pattern) > -1 ) {
					return 1;
				}
			}
		}
		
		return -1;
	}
	// 무시할 URL 접미사와 일치하는지 확인
	public boolean isIgnoreUrl() {
		if( Config.ignoreUrl == null) return false;
		if( Config.ignoreUrl.length <= 0) return false;
		if( uri == null ) return false;
		
		// Suffix test, for example an entry ".css" matches "/static/a.css"; null entries are
		// skipped.
		for( int i = 0 ; i < Config.ignoreUrl.length ; i ++ ) {
			if( Config.ignoreUrl[i] != null && uri.endsWith( Config.ignoreUrl[i] )) return true;
		}
		return false;
	}
	/**
	 * A request counts as a real browser call only when method, user agent, requested session id
	 * and Connection header are present and there is no proxy connection header.
	 */
	public boolean isHttpRequstValid() {
		if ( method == null ) {
			return false;
		}
		if ( userAgentInfo == null ) {
			return false;
		}
		if ( httpRequestedSessionId == null ) {
			return false;
		}
		if ( httpProxyConnection != null ) {
			return false;
		}
		if ( httpConnection == null ) {
			return false;
		}
		
		try {
			// After those checks, the method must be GET or POST and the user agent must contain
			// one of WebPredict.browserEngine. Any other method, or an exception during the scan,
			// gives false.
			if ( method.equals("GET") || method.equals("POST")  ) {
				int n = WebPredict.browserEngine.length;
				for ( int i = 0 ; i < n ; i++ ) {
					if ( userAgentInfo.indexOf( WebPredict.browserEngine[i] ) > -1 ) {
						return true;
					}
				}
			} else {
				return false;
			}
		} catch ( Exception ex ) {
			return false;
		}
		return false;
	}
	
}
