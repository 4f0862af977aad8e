/*
 * Records one traced call (a method, SQL statement, JDBC step, or file, socket or NIO operation)
 * as a node in a call tree linked through parentTraceObject and childTraceObjects. The constructor
 * takes the start wall time and a start CPU sample, and setEndTime later fills eTime. traceEnd
 * then adds counters and time buckets to the shared TraceObjects, drops nodes that are too fast,
 * and turns kept parameters and return values into strings. The traceTo* methods walk the tree
 * depth-first, parent before children, and each calls calcChildTime to get self time by
 * subtracting the direct children's totals. For APC2 routing in setRetVal and setParamStr to
 * apply, setApc2MethodConfig and setParamObj must run before traceEnd.
 */
package com.dalrimex.j2ee.agent.entity;

import com.dalrimex.j2ee.agent.Constants;
import com.dalrimex.j2ee.agent.bcel.entity.Apc2ClassConfig;
import com.dalrimex.j2ee.agent.bcel.entity.Apc2MethodConfig;
import com.dalrimex.j2ee.agent.bcel.entity.DynamicProfileConfigItem;
import com.dalrimex.j2ee.agent.bcel.entity.JavaDaemonClassConfig;
import com.dalrimex.j2ee.agent.bcel.entity.JavaDaemonMethodConfig;
import com.dalrimex.j2ee.agent.config.Config;
import com.dalrimex.j2ee.agent.jmx.jdk5.JmxMben;
import com.dalrimex.j2ee.agent.log.Console;
import com.dalrimex.j2ee.agent.log.Logger;
import com.dalrimex.j2ee.agent.util.ConvUtil;
import com.dalrimex.j2ee.agent.util.ThreadDumps;
import com.dalrimex.j2ee.agent.util.Jdk6Util;
import com.dalrimex.j2ee.agent.util.Util;
import com.dalrimex.j2ee.common.util.CommonByteArrayOutput;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Hashtable;
import java.util.Vector;

/**
 * 메소드에 대한 수행시간을 담기 위한 객체이다.
 */
public class TraceObject {
	/**
	 * 메소드에 대한 Depth (Root:0이다.)
	 */
	public int depth = 0;
	
	/**
	 * 기타 이벤트 국한(SQL, File, Socket)에 대한 Type 정보를 갖는다.
	 */
	public int type = -1;
	/**
	 * Text of the call: getActiveName reads SQL types as "jdbcInfo||sqlText", and
	 * setApc2MethodConfig and getJavaDaemonMethodConfig split it at its last dot into class and
	 * method.
	 */
	public String name = "";	
	
	/**
	 * 메소드 실행시작 시간
	 */
	public long sTime = -1;
	
	/**
	 * 메소드 수행시간
	 */	
	public int eTime = -1;
	
	/**
	 * 메소드 수행시작 시간 CPU
	 */
	public long sCpuTime = 0;
	
	/**
	 * 메소드 수행시간 CPU
	 */	
	public int eCpuTime = 0;
	
	/**
	 * 메소드 수행시작 시간 User CPU
	 */
	public long sCpuUserTime = 0;
	
	/**
	 * 메소드 수행시간 User CPU
	 */	
	public int eCpuUserTime = 0;

	/**
	 * 자신의 메소드수행시간 - 자기가 호출한 메소드시간 
	 */
	public int thisElapsedTime = 0;
	/**
	 * Self CPU and user CPU times in ms, set by calcChildTime; both are clamped to the range 0 to
	 * thisElapsedTime.
	 */
	public int thisCpuTime = 0;
	public int thisCpuUserTime = 0;	
	
	/**
	 * 부모 메소드 정보
	 */	
	public TraceObject parentTraceObject = null;
	
	/**
	 * 자식 메소들트 정보
	 */
	public ArrayList childTraceObjects = new ArrayList();	
	
	/**
	 * 자식을 삭제 시 Array Position 정보 (Truncate 기능 활용시)
	 */
	public int childTraceObjectsArrayPos = -1;

	/**
	 * 메소드 수행 횟수
	 */
	public int callCount = 1;
	
	/**
	 * 메소드 수행시 발생한 예외
	 */	
	public Throwable uncaughtException = null;

	/**
	 * I/O 처리 시 Byte 정보 
	 */
	public int ioByteLen = 0;
	
	/**
	 * 서브 메소드에 대한 Trace Byte수
	 */
	public int totalTraceLen = 0;
	public int traceLen = 0;
	
	/**
	 * 리턴값 정보 (java.lang.String형태로 저장됨)
	 */
	public String strRetVal = null;
	
	/**
	 * 입력 파라메터 원본값을 유지함.(TOS에서 메소드 실행완료 후 Truncating 하기위함)
	 */
	public Object objParam = null;
	/**
	 * Printable parameter built by setParamStr, sometimes prefixed with a capture position; for
	 * file and socket I/O, traceEnd overwrites it with the byte count.
	 */
	public String strParam = null;
	
	/**
	 * APC2 설정 정보
	 */	
	// Dynamic Profile용 APC2 정보
	private DynamicProfileConfigItem apc2DynamicProfileConfigItem = null;
	// Configuration File 기반의 APC2 정보
	private Apc2MethodConfig apc2MethodConfig = null;
	

	/**
	 * Method Start 시에만 사용되는 생성자이다.
	 * 
	 */
	public TraceObject(int type, String name) {
		this.type = type;
		this.name  = name;
		// Wall-clock start in ms; setEndTime, getElapsedTime and traceToServiceDump all measure
		// from here.
		this.sTime = System.currentTimeMillis();
		if(Config.isJDK5678) {
			// The start CPU sample is taken only when Config flags a JDK 5 or later runtime;
			// setEndTime makes the same call with false.
			JmxMben.getCurrentThreadCpuTime(this, true);
		}
	}
	
	/**
	 * Returns name shortened for display, and only for the three SQL types; every other type
	 * returns name unchanged. With a clip length of 10, "db1||SELECT * FROM T" becomes
	 * "db1||SELECT * F": the JDBC prefix is kept whole and only the SQL text is clipped.
	 */
	public String getActiveName() {
		
		if(name == null)
			return name;
		
		String result = name;
		try {
			if(type == Constants.TYPE_JSSQL 
					|| type == Constants.TYPE_JPSQL
					|| type == Constants.TYPE_JCSQL) {
				int clippingLen = Config.activeNameClippingNameLenth;
				int nameLength = name.length();
				// With no "||" there is no JDBC prefix, so the whole name is clipped instead.
				int idx = name.indexOf("||");
				if(idx == -1) {
					if(nameLength > clippingLen) {
						result = name.substring(0, clippingLen);
					}
					else {
						result = name;
					}
				}
				else {
					String jdbcInfo = name.substring(0, idx);
					String sqlText = name.substring(idx + 2);
					
					if(sqlText.length() > clippingLen)
						sqlText = sqlText.substring(0,clippingLen);
					result = jdbcInfo + "||" + sqlText;
				}
			}
		} catch (Exception e) {
			// Any failure is logged and the method still returns result, which starts as the full
			// name.
			Logger.error(Util.excpetionToStacktraceString(e));
		}
		return result;
	}
	
	public void setEndCpuTime(long endTime) {
		// The nanosecond CPU delta is converted to ms, then clamped at 0, e.g.
		// 25,000,000 ns becomes 25 ms. It is finally capped at eTime so CPU time never exceeds
		// wall time. While eTime is still -1, that cap sets it to -1.
		// Convert to Nano to Milisec
		eCpuTime = (int) ((endTime - sCpuTime) / 1000000);
		// Timer Adjust
		if(eCpuTime < 0)
			eCpuTime = 0;
		
		// Timer Adjust
		if(eTime < eCpuTime)
			eCpuTime = eTime;
	}
	
	/**
	 * User-CPU counterpart of setEndCpuTime, with the same ns-to-ms conversion, zero floor and cap
	 * at eTime.
	 */
	public void setEndCpuUserTime(long endTime) {	
		// Convert to Nano to Milisec
		eCpuUserTime = (int) ((endTime - sCpuUserTime) / 1000000);
		// Timer Adjust
		if(eCpuUserTime < 0)
			eCpuUserTime = 0;
		
		// Timer Adjust
		if(eTime < eCpuUserTime)
			eCpuUserTime = eTime;
	}	
	
	
	/**
	 * Method End 시에 수행시간을 설정하는 메소드이다.
	 * 
	 */
	protected void setEndTime() {
		// Cast to int ms. Later calls, from calcElapsedTimeToTop or from the serializers on an
		// active trace, overwrite it with a larger value.
		eTime = (int) (System.currentTimeMillis() - sTime);
		if(Config.isJDK5678) {
			JmxMben.getCurrentThreadCpuTime(this, false);
		}
	}
	
	/**
	 * APC2모듈의 데이터 모듈 매칭을 위한 메소드이다.
	 * 
	 */
	public void setApc2MethodConfig(String name) {
		
		// Two config sources, chosen by the same flag that setRetVal and setParamStr test: a
		// static class/method map, or the dynamic profile. Only the field for the active source is
		// filled.
		if(Config._dynamicProfileModeEnable == false) {
			int length = -1;
			int idx = -1;
		
			// APC2사용시에만 수행됨
			if(Config.hmApc2ClassConfig == null)
				return;
			
			try {
				length = name.length();
				// "com.a.B.run" splits into class "com.a.B" and method "run"; an empty name or a
				// name without a dot leaves apc2MethodConfig null.
				idx = name.lastIndexOf(".");
				if(length == 0 || idx == -1) {
					return;
				}
				
				String className = name.substring(0, idx);
				String methodName = name.substring(idx + 1);
				
				Apc2ClassConfig apc2ClassConfig = Config.hmApc2ClassConfig.get(className);
				if(apc2ClassConfig != null) {
					apc2MethodConfig = apc2ClassConfig.getMethodConfig(methodName);
				}
			} catch (Exception e) {
				Logger.error("setApc2MethodConfig Error:" + Util.excpetionToStacktraceString(e));
			}
		}
		else {
			// Dynamic mode with no profile loaded leaves apc2DynamicProfileConfigItem null, which
			// turns off APC2 routing later.
			if(Config.dynamicProfileManager.getDynamicProfileConfig() == null)
				return;
			
			apc2DynamicProfileConfigItem = Config.dynamicProfileManager.getDynamicProfileConfig().getMatchedApc2ConfigItem(name);
		}
	}
	

	
	/**
	 * 외부 예약 Java데몬 TX 처리를 위한 설정정보를 가져온다.
	 */
	public JavaDaemonMethodConfig getJavaDaemonMethodConfig(String name) {
		int length = -1;
		int idx = -1;
		
		JavaDaemonMethodConfig javaDaemonMethodConfig = null;
		
		// Java데몬 TX 설정이 있을 때에만 수행됨
		if(Config.hmJavaDaemonStartTxConfig == null)
			return null;
		
		// Uses the same last-dot split as setApc2MethodConfig. It returns null when there is no
		// map, no dot, an empty name or no matching class; an exception is logged as a warning and
		// whatever was found so far is returned.
		try {
			length = name.length();
			idx = name.lastIndexOf(".");
			if(length == 0 || idx == -1) {
				return null;
			}
			
			// Class Checker 
			String className = name.substring(0, idx);
			String methodName = name.substring(idx + 1);
			
			JavaDaemonClassConfig javaDaemonClassConfig = (JavaDaemonClassConfig) Config.hmJavaDaemonStartTxConfig.get(className);
			if(Console.isDebug()) {
				Logger.debug("getJavaDaemonMethodConfig Class Checker className=" + className + ", methodName=" +  methodName + "," + javaDaemonClassConfig);
			}
			
			// Method Checker
			if(javaDaemonClassConfig != null) {
				javaDaemonMethodConfig = javaDaemonClassConfig.getMethodConfig(methodName);
				if(Console.isDebug()) {
					Logger.debug("getJavaDaemonMethodConfig Method Checker  className=" + className + ", methodName=" +  methodName + "," + javaDaemonClassConfig);
				}
			}

			
		} catch (Exception e) {
			Logger.warn("getJavaDaemonMethodConfig error:" + Util.excpetionToStacktraceString(e));
		}
		
		return javaDaemonMethodConfig;
	}
	
	/**
	 * 자식 메소드에 대한 정보(TraceObject객체)를 추가한다.
	 */	
	public void addChildTraceObject(TraceObject to) {
		// Stores the index the child is about to take, so removeChildTraceObject can later remove
		// it by position instead of searching.
		to.childTraceObjectsArrayPos = childTraceObjects.size();
		childTraceObjects.add(to);
	}
	
	/**
	 * 자식 메소드에 대한 정보(TraceObject객체)를 삭제한다.
	 */	
	public void removeChildTraceObject(TraceObject to) {
		// Removes by the index stored in addChildTraceObject, not by equality;
		// ArrayList.remove(int) shifts the later elements left.
		childTraceObjects.remove(to.childTraceObjectsArrayPos);
	}
	
	/**
	 * 수행시간을 설정하기 위한 메소드이다.
	 */
	public void calcElapsedTimeToTop() {
		// Stamps the current elapsed time on this node and then on every ancestor up to the root,
		// so an unfinished trace shows times as of now.
		setEndTime();
		
		if(parentTraceObject != null) {
			parentTraceObject.calcElapsedTimeToTop();
		}
	}
	
	/**
	 * traceEnd 호출시 TraceType에 따라 정보를 추가처리를 한다.
	 */
	public void traceEnd(TraceObjects tos, String methodName, Object retVal) {
		try {
			
			// For file, socket and NIO types eTime is not set here, so the truncation test below
			// uses whatever value eTime already has.
			if(type != Constants.TYPE_FIO && type != Constants.TYPE_SIO && type != Constants.TYPE_NIO) {
				setEndTime();
			}
			
			// JDBC Connection 정보를 추가
			switch (type) {
			case Constants.TYPE_JCONN:
				tos.jdbcGetConnections++;
				break;
			case Constants.TYPE_JPCONN:
				tos.jdbcGetPhysicalConnections++;
				break;
			case Constants.TYPE_JSSQL:
			case Constants.TYPE_JPSQL:
			case Constants.TYPE_JCSQL:
				tos.jdbcSqlExecutions++;
				// A null return skips row counting but still counts the SQL execution above.
				if(retVal == null)
					break;
				try {
					// Row counts come only from executeUpdate calls, and the statement kind is
					// found by keyword in the upper-cased name, tested in the order INSERT,
					// UPDATE, DELETE. For example, name "update t set a=1" with retVal "3" adds 3
					// to jdbcUpdateRowCnt. A non-numeric return is silently ignored.
					if(methodName.lastIndexOf("executeUpdate") > -1) {
						String nameUpper = name.toUpperCase();
						if(nameUpper.indexOf("INSERT ") > -1) {
							int rows = Integer.parseInt((String) retVal);
							tos.jdbcInsertRowCnt += rows;
						}
						else if(nameUpper.indexOf("UPDATE ") > -1) {
							int rows = Integer.parseInt((String) retVal);
							tos.jdbcUpdateRowCnt += rows;
						}
						else if(nameUpper.indexOf("DELETE ") > -1) {
							int rows = Integer.parseInt((String) retVal);
							tos.jdbcDeleteRowCnt += rows;
						}
					}
				} catch (Exception e) {
				}
				break;
			case Constants.TYPE_JRFETCH:
				tos.jdbcSelectRowCnt++;
				break;
			case Constants.TYPE_FIO:
			case Constants.TYPE_SIO:
				// For file and socket I/O the byte count takes the place of a parameter string.
				strParam = String.valueOf(ioByteLen);
				break;
			}
			
			// A node counts as too fast when eTime is at or below a non-negative threshold: with
			// threshold 5, an eTime of 3 (or an unset -1) is pruned from its parent and counted in
			// truncateCnt. APC2 nodes are never pruned; file and socket nodes enter this branch
			// but are neither removed nor given param/return strings.
			if(Config.traceTruncThreslhold > -1 && Config.traceTruncThreslhold >= eTime
					&& tos != this && type !=  Constants.TYPE_APC2) {
				
				if(type != Constants.TYPE_SIO && type != Constants.TYPE_FIO) {
					tos.truncateCnt++;
					if(parentTraceObject != null) {
						parentTraceObject.removeChildTraceObject(this);
					}
				}
			}
			else {
				// Only nodes that were kept pay for converting their return value and parameter to
				// strings.
				if(retVal != null)
					setRetVal(tos, retVal);
				if(objParam != null)
					setParamStr(tos);
			}
			
			// Socket or File IO or JDBC 계산
			if(((type >= Constants.TYPE_JCONN) && (type <= Constants.TYPE_JSCLOSE))
					|| ((type >= Constants.TYPE_JCCMT) && (type <= Constants.TYPE_JRCLOSE))
				)
				tos.timeDbWait += thisElapsedTime;
			else if(type == Constants.TYPE_JSSQL
					|| type == Constants.TYPE_JPSQL
					|| type == Constants.TYPE_JCSQL) {
				// traceEnd does not call calcChildTime, so every bucket in this type chain gets
				// the thisElapsedTime last stored, which is 0 if calcChildTime never ran.
				// Overlapping ranges are settled by branch order: the JDBC ranges are tested
				// first.
				tos.timeSql += thisElapsedTime;
			}
			else if(type == Constants.TYPE_JRMOVE
					|| type == Constants.TYPE_JRFETCH) {
				tos.timeFetch += thisElapsedTime;
			}
			else if(type == Constants.TYPE_FIO
					|| type == Constants.TYPE_FOPEN
					|| type == Constants.TYPE_FCLOSE) {
				tos.timeFIO += thisElapsedTime;
			}
			else if(type == Constants.TYPE_SIO
					|| type == Constants.TYPE_SOPEN
					|| type == Constants.TYPE_SCLOSE) {
				tos.timeSIO += thisElapsedTime;
			}			
			else if(type == Constants.TYPE_NIO) {
				tos.timeNIO += thisElapsedTime;
			}
		} catch(Exception e) {
			Logger.error(Util.excpetionToStacktraceString(e));
		}
	}

	
	/**
	 * Trace Message 반환
	 */
	private String getExceptionMsg(TraceObjects tos, boolean active) {
		
		// Returns a live stack dump of tos.executionThread when an active trace is serialized with
		// a non-null tos, which happens only for the root, because children get null. Otherwise it
		// returns the uncaught exception as "ClassName^^stack trace"; the two cases never both
		// apply, so an active root never reports its exception.
		String resultMsg = null;
		
		if(Config.isLiteVersion() == false && tos != null && active) {
			if(Config.isJDK5678) {
				StringBuffer sbStack0 = new StringBuffer();
				StringBuffer sb = null;
				
				if(Config.isJDK678) {
					sb = Jdk6Util.dumpCurrentThread(tos.executionThread);
				}
				else {
					sb = ThreadDumps.getThreadStackTrace(tos.executionThread);
				}
				
				if(sb != null) {
					sbStack0.append("Current Stack Trace");
					sbStack0.append("^^");
					sbStack0.append(sb.toString());				
					resultMsg = sbStack0.toString();
				}
			}
		}
		else if(uncaughtException != null && Config.exceptionTrace) {
			StringBuffer sb = new StringBuffer();
			String exceptionMessage = null;
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			uncaughtException.printStackTrace(new PrintStream(baos));
			
			exceptionMessage = baos.toString();
			try {
				baos.close();
			} catch (Exception e) {
			}
			
			sb.append(uncaughtException.getClass().getName());
			sb.append("^^");
			sb.append(exceptionMessage);
				
			try {
				if(tos != null) {
					tos.exceptionCount++;
				
					// Short root-cause name taken from the first stack line, for example
					// "java.sql.SQLException: timeout": "Exception" starts at index 12, the cut at
					// 21 gives "java.sql.SQLException", and the text after the last dot gives
					// "SQLException". Throwables whose first line lacks "Exception", such as
					// Errors, add nothing.
					String[] strArr = exceptionMessage.split("\n");
					String rootCasuse = strArr[0];
	
					int exceptionPos = rootCasuse.indexOf("Exception");
					if(exceptionPos > -1) {
						String rootExceptionExt = rootCasuse.substring(0, exceptionPos + 9);
						int lastPos = rootExceptionExt.lastIndexOf(".");
						if(lastPos > -1) {
							String result = rootExceptionExt.substring(lastPos + 1, rootExceptionExt.length());
							tos.exceptionTraces.add(result);
						}
					}
				}
			} catch (Exception e) {
				Logger.error(Util.excpetionToStacktraceString(e));
			}
			resultMsg = sb.toString();
		}
		return resultMsg;
	}
	
	/**
	 * Walks the tree depth-first. Eleven elapsed and self times are written only for the first
	 * node seen (count 0); after that, each node only bumps cbaoTrace.count and adds its freshly
	 * computed self time to the tos time buckets.
	 */
	public void traceToSecuLogic(TraceObjects tos, CommonByteArrayOutput cbaoTrace, boolean isIncludeSIO) {
		try {
			// 자식 Elapsed Time
			calcChildTime();
			if(cbaoTrace.count == 0) {
				cbaoTrace.writeDecimal(eTime);				// Method Elapsed Time
				cbaoTrace.writeDecimal(thisElapsedTime);	// My Elapsed Time
			}
			
			// A socket node whose name contains the remote IP (searched from index 5) is changed
			// to NIO for good, which also changes how later serializers see its type.
			if(type == Constants.TYPE_SIO) {
				if(name.indexOf(tos.remoteIP, 5) > -1) {
					type = Constants.TYPE_NIO;
				}
			}
			
			cbaoTrace.count++;	
			
			// Socket or File IO or JDBC 계산
			if(((type >= Constants.TYPE_JCONN) && (type <= Constants.TYPE_JSCLOSE))
					|| ((type >= Constants.TYPE_JCCMT) && (type <= Constants.TYPE_JRCLOSE))
				)
				tos.timeDbWait += thisElapsedTime;
			else if(type == Constants.TYPE_JSSQL
					|| type == Constants.TYPE_JPSQL
					|| type == Constants.TYPE_JCSQL) {
				tos.timeSql += thisElapsedTime;
			}
			else if(type == Constants.TYPE_JRMOVE
					|| type == Constants.TYPE_JRFETCH) {
				tos.timeFetch += thisElapsedTime;
			}
			else if(type == Constants.TYPE_FIO
					|| type == Constants.TYPE_FOPEN
					|| type == Constants.TYPE_FCLOSE) {
				tos.timeFIO += thisElapsedTime;
			}
			else if(type == Constants.TYPE_NIO) {
				tos.timeNIO += thisElapsedTime;
				
			}			
			else if(isIncludeSIO && 
					(type == Constants.TYPE_SIO || type == Constants.TYPE_SOPEN || type == Constants.TYPE_SCLOSE)) {
				tos.timeSIO += thisElapsedTime;
			}
			
			TraceObject inPrev = this;
			for(int iter = 0; iter < childTraceObjects.size(); iter++) {
				TraceObject to = (TraceObject)childTraceObjects.get(iter);
				// inPrev starts as this node, so a socket child that follows a JDBC-range sibling,
				// or a JDBC-range parent when it is the first child, gets isIncludeSIO false and
				// its time is kept out of timeSIO.
				boolean isSIOCalc = ((to.type == Constants.TYPE_SIO) && (inPrev != null) 
						&& ((inPrev.type >= Constants.TYPE_JCONN) && (inPrev.type <= Constants.TYPE_JRCLOSE)));
				to.traceToSecuLogic(tos, cbaoTrace, !isSIOCalc);
				inPrev = to;
			}
		} catch (Throwable e) {
			Logger.error(Util.excpetionToStacktraceString(e));
		}
	}
	
	/**
	 * Writes one record per node into cbaoSub in pre-order, in this field order: type, depth, call
	 * count, elapsed, self, CPU, user CPU, name, param, return, message. Children get a null tos,
	 * so only the root can carry a live stack dump or count exceptions.
	 */
	public void traceToProtocol30(TraceObjects tos, boolean active, CommonByteArrayOutput cbaoSub) {
		CommonByteArrayOutput cbaoTrace = new CommonByteArrayOutput();
		
		// In an active trace, unfinished nodes still hold eTime -1; they get elapsed-so-far, and
		// finished nodes keep their value.
		if(active && eTime == -1) {
			setEndTime();
		}
		
		try {
			cbaoTrace.writeDecimal(type);
			
			// The first record of an active trace is written at depth 0 whatever its real depth,
			// so the output always starts at a root.
			if(active && cbaoSub.count == 0) {
				cbaoTrace.writeDecimal(0L);				// Depth=0
			}
			else  {
				cbaoTrace.writeDecimal(depth);			// Depth			
			}
			cbaoTrace.writeDecimal(callCount);			// Call Count
			cbaoTrace.writeDecimal(eTime);				// Method Elapsed Time
			
			calcChildTime();
			
			cbaoTrace.writeDecimal(thisElapsedTime);	// My Elapsed Time
			cbaoTrace.writeDecimal(thisCpuTime);		// My CPU Time			
			cbaoTrace.writeDecimal(thisCpuUserTime);	// User Cpu Time				
			cbaoTrace.writeText(name);			// Class Name + Method name
			cbaoTrace.writeText(strParam);				// param string
			cbaoTrace.writeText(strRetVal);				// return string
			cbaoTrace.writeText(getExceptionMsg(tos, active));
			
			cbaoSub.write(cbaoTrace.toByteArray(), true);
			cbaoSub.count++;
			
						
			for(int iter = 0; iter < childTraceObjects.size(); iter++) {
				TraceObject to = (TraceObject)childTraceObjects.get(iter);
				to.traceToProtocol30(null, active, cbaoSub);
			}
		} catch (Throwable e) {
			Logger.error(Util.excpetionToStacktraceString(e));
		}
	}	

	
	/**
	 * 서비스 트랜젝션에 대한 전문을 생성한다.
	 */
	public void traceToProtocol(TraceObjects tos, ArrayList alTrace, boolean active) {
		
		int pos = 0;
		// The name uses the platform default charset, while param, return and exception text below
		// use Config.fileEncoding.
		byte[] bsClassMethod = name.getBytes();
		byte[] bsParameter = null;
		byte[] bsRetuen = null;
		byte[] bsException = null;
		byte[] bsTrace = null;
		
		if(active && eTime == -1) {
			setEndTime();
		}
		
		if(tos != null) {
			if(type == Constants.TYPE_NONE_J2EE 
					|| type == Constants.TYPE_SEJBSVR ) {
				// For non-J2EE and server-EJB types the trace-level return value replaces this
				// node's own.
				if(tos.strRetVal != null) {
					strRetVal = tos.strRetVal;
				}
			}
		}
		
		// String Value
		
		if(strParam != null && !strParam.equals(""))
			bsParameter = Util.makeEncodedStringBytes(strParam, Config.fileEncoding);
		if(strRetVal != null && !strRetVal.equals(""))
			bsRetuen = Util.makeEncodedStringBytes(strRetVal, Config.fileEncoding);
		
		// Trace Message
		if(uncaughtException != null && Config.exceptionTrace) {
			StringBuffer sb = new StringBuffer();
			String exceptionMessage = null;
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			uncaughtException.printStackTrace(new PrintStream(baos));
			
			exceptionMessage = baos.toString();
			try {
				baos.close();
			} catch (Exception e) {
			}
			
			sb.append(uncaughtException.getClass().getName());
			sb.append("^^");
			sb.append(exceptionMessage);
				
			try {
				if(tos != null) {
					tos.exceptionCount++;
				
					String[] strArr = exceptionMessage.split("\n");
					String rootCasuse = strArr[0];
	
					int exceptionPos = rootCasuse.indexOf("Exception");
					if(exceptionPos > -1) {
						String rootExceptionExt = rootCasuse.substring(0, exceptionPos + 9);
						int lastPos = rootExceptionExt.lastIndexOf(".");
						if(lastPos > -1) {
							String result = rootExceptionExt.substring(lastPos + 1, rootExceptionExt.length());
							tos.exceptionTraces.add(result);
						}
					}
				}
			} catch (Exception e) {
				Logger.error(Util.excpetionToStacktraceString(e));
			}
			
			bsException = Util.makeEncodedStringBytes(sb.toString(), Config.fileEncoding);
		}
		
		// When a live stack dump is available it overwrites any exception bytes built above, so an
		// active root reports its current stack instead.
		if(Config.isLiteVersion() == false && tos != null && active) {
			if(Config.isJDK5678) {
				StringBuffer sbStack0 = new StringBuffer();
				StringBuffer sb = null;
				
				if(Config.isJDK678) {
					sb = Jdk6Util.dumpCurrentThread(tos.executionThread);
				}
				else {
					sb = ThreadDumps.getThreadStackTrace(tos.executionThread);
				}
				
				if(sb != null) {
					sbStack0.append("Current Stack Trace");
					sbStack0.append("^^");
					sbStack0.append(sb.toString());				
					bsException = Util.makeEncodedStringBytes(sbStack0.toString(), Config.fileEncoding);
				}
			}
		}
		
		// For bsTrace Array Size: 11 Int fields (4 bytes each) + variable data lengths
		int bsTraceSize = 44;
		bsTraceSize += bsClassMethod.length;
		if(bsParameter != null)
			bsTraceSize += bsParameter.length;
		if(bsRetuen != null)
			bsTraceSize += bsRetuen.length;
		if(bsException != null)
			bsTraceSize += bsException.length;
		
		// For example, a 10-byte name, a 3-byte parameter, and no return or exception give 44 + 10
		// + 3 = 57 bytes. An empty or null field still takes its 4-byte zero length.
		bsTrace = new byte[bsTraceSize];
		
		// Type
		System.arraycopy(ConvUtil.intToBytes(type), 0, bsTrace, pos, 4);
		pos += 4;
		
		// Depth 
		if(active && alTrace.size() == 0) {
			System.arraycopy(ConvUtil.intToBytes(0), 0, bsTrace, pos, 4);
		}
		else  {
			System.arraycopy(ConvUtil.intToBytes(depth), 0, bsTrace, pos, 4);			
		}
		pos += 4;			
		
		// Method Count 
		System.arraycopy(ConvUtil.intToBytes(callCount), 0, bsTrace, pos, 4);
		pos += 4;
		
		// Elapsed Time 
		System.arraycopy(ConvUtil.intToBytes(eTime), 0, bsTrace, pos, 4);
		pos += 4;
		
		// My Elapsed Time
		calcChildTime();	
		System.arraycopy(ConvUtil.intToBytes(thisElapsedTime), 0, bsTrace, pos, 4);
		pos += 4;
		
		// My Elapsed CPU Time
		System.arraycopy(ConvUtil.intToBytes(thisCpuTime), 0, bsTrace, pos, 4);
		pos += 4;	
		
		// My Elapsed User CPU Time
		System.arraycopy(ConvUtil.intToBytes(thisCpuUserTime), 0, bsTrace, pos, 4);
		pos += 4;				
		
		// Class Name + Method name
		System.arraycopy(ConvUtil.intToBytes(bsClassMethod.length), 0, bsTrace, pos, 4);
		pos += 4;
		System.arraycopy(bsClassMethod, 0, bsTrace, pos, bsClassMethod.length);
		pos += bsClassMethod.length;
		
		// Parameter1
		if(bsParameter != null) {
			System.arraycopy(ConvUtil.intToBytes(bsParameter.length), 0, bsTrace, pos, 4);
			pos += 4;
			System.arraycopy(bsParameter, 0, bsTrace, pos, bsParameter.length);
			pos += bsParameter.length;
		}
		else {
			System.arraycopy(ConvUtil.intToBytes(0), 0, bsTrace, pos, 4);
			pos += 4;
		}

		// Return Value
		if(bsRetuen != null) {
			System.arraycopy(ConvUtil.intToBytes(bsRetuen.length), 0, bsTrace, pos, 4);
			pos += 4;
			System.arraycopy(bsRetuen, 0, bsTrace, pos, bsRetuen.length);
			pos += bsRetuen.length;
		}
		else {
			System.arraycopy(ConvUtil.intToBytes(0), 0, bsTrace, pos, 4);
			pos += 4;
		}
		
		// Exception
		if(bsException != null) {
			System.arraycopy(ConvUtil.intToBytes(bsException.length), 0, bsTrace, pos, 4);
			pos += 4;
			System.arraycopy(bsException, 0, bsTrace, pos, bsException.length);
			pos += bsException.length;
		}
		else {
			System.arraycopy(ConvUtil.intToBytes(0), 0, bsTrace, pos, 4);
			pos += 4;
		}		
		
		
		// Add Array
		alTrace.add(bsTrace);
		
		if(childTraceObjects.size() > 0) {
			TraceObject to = null;
			for(int i=0; i<childTraceObjects.size(); i++) {
				to = (TraceObject)childTraceObjects.get(i);
				to.traceToProtocol(null, alTrace, active);
			}
		}
	}
	
	/**
	 * 서비스 동작점검 근거자료를 출력한다.
	 */	
	public void traceToServiceDump(PrintStream out, Counter traceCnt) {
		final DecimalFormat DECIMAL_FORMAT = new DecimalFormat("#,###,###");
		String spaceString = Util.getWhiteSpaceDepth(depth);
		String paramReturnStr = null;
		
		traceCnt.increment();
		// DECIMAL_FORMAT groups digits, so 12345 prints as "12,345" before padding.
		out.print(Util.getPad(DECIMAL_FORMAT.format(traceCnt.getCount()), 4));
		out.print(Util.getPad(DECIMAL_FORMAT.format(System.currentTimeMillis() - sTime), 9));
		out.print(" " + spaceString);
		out.print(name);
		
		if(strParam != null && !strParam.equals("") && type != Constants.TYPE_JSP) {
			paramReturnStr = "Param1[" + strParam + "]";
		}
		if(strRetVal != null && !strRetVal.equals("")) {
			if(paramReturnStr == null) {
				paramReturnStr = "Ret[" + strRetVal + "]";
			}
			else {
				paramReturnStr = paramReturnStr + "   Ret["  + strRetVal + "]";
			}
		}
		
		if(paramReturnStr != null) {
			out.print("\n");
			out.print(spaceString);
			out.print("                     ");
			out.print(paramReturnStr);
		}
		
		if(uncaughtException != null) {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			uncaughtException.printStackTrace(new PrintStream(baos));
			String	exceptionMessage = baos.toString();
			try {
				baos.close();
			} catch (Exception e) {				
			}
			out.print("\n");
			out.print(spaceString);
			out.print("                     ");
			out.print("Exception[");
			out.println(uncaughtException.getClass().getName());
			out.println(exceptionMessage);
		}
		
		out.println();
		
		if(childTraceObjects.size() > 0) {
			TraceObject to = null;
			for(int i=0; i<childTraceObjects.size(); i++) {
				to = (TraceObject)childTraceObjects.get(i);
				to.traceToServiceDump(out, traceCnt);
			}
		}
	}

	/**
	 * 서비스 정보를 String으로 반환한다.
	 */	
	public StringBuffer traceToStringBuffer() {
		StringBuffer sb = new StringBuffer();
		StringBuffer sbTmp = null;
		
		sb.append("[" + depth + "][" + eTime + "] " + Util.getWhiteSpaceDepth(depth));
		sb.append(name);
		if(strParam != null && !strParam.equals("")) {
			sb.append(" Param1=" + strParam);
		}		
		if(strRetVal != null && !strRetVal.equals("")) {
			sb.append(" Ret="  + strRetVal);
		}
		
		sb.append("\n");
		if(childTraceObjects.size() > 0) {
			TraceObject to = null;
			for(int i=0; i<childTraceObjects.size(); i++) {
				to = (TraceObject)childTraceObjects.get(i);
				sbTmp = to.traceToStringBuffer();
				sb.append(sbTmp);
			}
		}
		return sb;
	}

	/**
	 * 수행시간을 반환하기 위한 메소드이다.
	 */
	public int getElapsedTime() {
		// Live elapsed time from sTime, still counting after setEndTime. A negative value, as when
		// the clock moves back, returns 0.
		int elapsed = (int) (System.currentTimeMillis() - sTime);
		if(elapsed > -1)
			return elapsed;
		else
			return 0;
	}
	
	/**
	 * 자식 메소드에 대한 시간을 추출하기 위한 메소드이다.
	 */	
	
	private void calcChildTime() {
			
		// Subtracts only direct children's totals. For example, eTime 100 with children of 30 and
		// 50 gives self time 20; CPU 40 with child CPU 10 gives 30, which is then capped at 20. A
		// child still at eTime -1 adds 1 to this node's self time.
		int childElapsedSum = 0;
		int childCpuTimeSum = 0;
		int childCpuUserTimeSum = 0;
		
		TraceObject to = null;
		
		if(childTraceObjects.size() > 0) {
			for(int i=0; i<childTraceObjects.size(); i++) {
				to = (TraceObject)childTraceObjects.get(i);
				childCpuUserTimeSum += to.eCpuUserTime;				
				childCpuTimeSum += to.eCpuTime;
				childElapsedSum  += to.eTime;
			}
		}
		// Real Elapsed Time
		thisElapsedTime = eTime - childElapsedSum;	
		// Real CPU Time
		thisCpuTime = eCpuTime - childCpuTimeSum;
		// Real User CPU Time
		thisCpuUserTime = eCpuUserTime - childCpuUserTimeSum;
		
		// Normalize Timer
		if(thisElapsedTime < 0)
			thisElapsedTime = 0;
		// Normalize CPU Time Timer
		if(thisCpuTime < 0)
			thisCpuTime = 0;
		// Normalize CPU Time Timer
		if(thisCpuTime > thisElapsedTime)
			thisCpuTime = thisElapsedTime;
		
		// Normalize User CPU Time
		if(thisCpuUserTime < 0)
			thisCpuUserTime = 0;
		// Normalize User CPU Time Timer
		if(thisCpuUserTime > thisElapsedTime)
			thisCpuUserTime = thisElapsedTime;		
	}
	
	
	/**
	 * TraceObject객체에 설정된 파라메터 스트링을 얻기 위한 메소드이다.
	 */
	public String getParameterString() {
		return strParam;
	}
	
	/**
	 * 메소드 파라메터와 리턴값을 저장하기 위한 값을 반환해준다.
	 */
	public String makeParamRetString(Object retVal) {
		
		// A Collection becomes "Type[ElemType,size]", with names passed through
		// Util.getClassNameOnly and the element type taken from the first element. A String is
		// kept as is, and any other object becomes its short class name. A null first element in
		// the generic-collection branch throws, is printed, and null is returned.
		String result = null;
		
		if(retVal == null)
			return null;
		
		try {
			if(retVal instanceof Collection) {
				Collection col = (Collection)retVal;
				String colClassName = "";
				int colSize = col.size();
				if(colSize > 0) {
					if(retVal instanceof ArrayList) {
						Object obj = ((ArrayList) retVal).get(0);
						if(obj != null)
							colClassName =  obj.getClass().getName();
					}
					else if(retVal instanceof Vector) {
						Object obj = ((Vector) retVal).get(0);
						if(obj != null)
							colClassName = obj.getClass().getName();
					}
					else if(retVal instanceof Hashtable) {
						Object obj = ((Hashtable) retVal).elements().nextElement();
						if(obj != null)
							colClassName = obj.getClass().getName();
					}
					else { // 기타 Collection
						Object[] obj  =  col.toArray();
						colClassName =  obj[0].getClass().getName();
					}
				}
				result = Util.getClassNameOnly(retVal.getClass().getName()) + "[" + Util.getClassNameOnly(colClassName) + "," + colSize + "]";
			}
			else if(retVal instanceof String) {
				result = (String) retVal;
			}
			else {
				result = Util.getClassNameOnly(retVal.getClass().getName());
			}
			// Except for connection types, results longer than the limit are cut: with limit 5,
			// "HelloWorld" becomes "Hello...".
			if(type != Constants.TYPE_JCONN
				&& type != Constants.TYPE_JPCONN
				&& Config.traceMethodTruncateValueLen < result.length()) {
				result = result.substring(0, Config.traceMethodTruncateValueLen) + "...";
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return result;
	}
	
	/**
	 * 메소드 리턴값(java.lang.String형태)을 설정하기 위한 메소드이다.
	 */
	private void setRetVal(TraceObjects tos, Object objRet) {
		
		if(objRet == null)
			return;
		
		// With return capture off, types 4..7 still capture; every other type returns early.
		if(Config.traceMethodReturnValue == false
				&& (type < Constants.TYPE_JCONN || type > Constants.TYPE_JPCLOSE)) {
			return;
		}
		else { 
			// The return string goes to tos as a URI parameter and/or user id, using whichever
			// config source setApc2MethodConfig filled under the same flag.
			strRetVal = makeParamRetString(objRet);
		
			if(Config._dynamicProfileModeEnable) {
				if(apc2DynamicProfileConfigItem != null && strRetVal != null && strRetVal.equals("") == false) {
					if(apc2DynamicProfileConfigItem.isAttachUriReturnValue() == true)
						tos.addApc2ParameterToURI(strRetVal);
					if(apc2DynamicProfileConfigItem.isUserIdReturnValue() == true)
						tos.setUserId(strRetVal);
				}
			}
			else {
				if(apc2MethodConfig != null && strRetVal != null && strRetVal.equals("") == false) {
					if(apc2MethodConfig.isAttachURI() == true)
						tos.addApc2ParameterToURI(strRetVal);
					if(apc2MethodConfig.isReturnValueUserIdCapture() == true)
						tos.setUserId(strRetVal);
				}
			}
		}
	}
	
	/**
	 * 메소드 리턴값 정보를 반환한다.
	 */
	public String getRetValStr() {
		return strRetVal;
	}
	
	/**
	 * 메소드 파라메터을 반환한다.
	 */	
	public Object getParam() {
		return objParam;
	}	
	/**
	 * 메소드 Parameter(java.lang.String형태)를 설정하기 위한 메소드이다.
	 */
	public void setParamObj(Object objParam) {	
		
		// type 9 는 Param정보 수집X
		if(type == Constants.TYPE_JPSTMT)
			return;
		
		// With parameter capture off, parameters are still kept for file open/close, file I/O,
		// socket I/O and the JDBC range; for every other type both fields are cleared.
		if(Config.traceMethodParameterValue == false
				&& (type != Constants.TYPE_FOPEN && type != Constants.TYPE_FCLOSE
					&& type != Constants.TYPE_FIO && type != Constants.TYPE_SIO
					&& (type < Constants.TYPE_JCONN || type > Constants.TYPE_JPCLOSE) 
						)) {
			objParam = null;
			strParam = null;
			return;
		}
		else {
			// Only the raw object is kept; its string is built in setParamStr, which runs only
			// when traceEnd keeps the node.
			this.objParam = objParam;
		}
	}
	
	
	/**
	 * Turns objParam into strParam, routes it to tos as a URI parameter and/or user id, then
	 * prefixes the configured capture position. With position 2, "abc" becomes "2:abc".
	 */
	public void setParamStr(TraceObjects tos) {
		
		if(objParam == null)
			return;
		
		strParam = makeParamRetString(objParam);
		if(strParam == null || strParam.equals(""))
			return;
		
		try {
			if(Config._dynamicProfileModeEnable) {
				if(apc2DynamicProfileConfigItem != null) {
					if(apc2DynamicProfileConfigItem.isAttachUriParameterValue() == true)
						tos.addApc2ParameterToURI(strParam);
					if(apc2DynamicProfileConfigItem.isUserIdParameterValue() == true)
						tos.setUserId(strParam);
					// The prefix is added after routing, so tos gets the bare value and only the
					// stored string carries the position.
					strParam = apc2DynamicProfileConfigItem.parameterCapturePosition + ":" + strParam;
				}
			}
			else {
				if(apc2MethodConfig != null) {
					// The same isAttachURI flag controls URI attachment for both parameters and
					// return values in the static-config mode.
					if(apc2MethodConfig.isAttachURI() == true)
						tos.addApc2ParameterToURI(strParam);
					if(apc2MethodConfig.isParameterValueUserIdCapture() == true)
						tos.setUserId(strParam);
					strParam = apc2MethodConfig.getCapturePosition() + ":" + strParam;
				}
			}
		} catch (Exception e) {
			Logger.error("APC2 URI Attach Error:" + Util.excpetionToStacktraceString(e));
		}			
	}
}
