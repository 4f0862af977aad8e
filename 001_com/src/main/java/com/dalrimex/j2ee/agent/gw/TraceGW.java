/*
 * Records a per-thread call tree of trace entries, driven by instrumented code through static
 * begin/end calls. traceBegin either opens a root TraceObjects for the thread (types 1, 2, 3 and
 * 27) or adds or merges a child TraceObject under the thread's current node and raises the depth.
 * traceEnd moves back to the parent, and for reqId 0 on the root it finishes the request, updates
 * the shared CommonMonitorThread counters and hands the tree to TraceThread. The value traceBegin
 * returns is the reqId its matching traceEnd expects, with -1 meaning nothing was recorded. The
 * file and socket helpers wrap one begin/end pair around a single event, and all state lives in
 * the thread-bound TraceObjects plus a few static flags.
 */
package com.dalrimex.j2ee.agent.gw;

import com.dalrimex.j2ee.agent.Constants;
import com.dalrimex.j2ee.agent.bcel.entity.JavaDaemonMethodConfig;
import com.dalrimex.j2ee.agent.config.Config;
import com.dalrimex.j2ee.agent.entity.FemException;
import com.dalrimex.j2ee.agent.entity.RejectException;
import com.dalrimex.j2ee.agent.entity.TraceObject;
import com.dalrimex.j2ee.agent.entity.TraceObjects;
import com.dalrimex.j2ee.agent.jdbc.ConnectionTrace;
import com.dalrimex.j2ee.agent.jdbc.ConnectionTraceInterface;
import com.dalrimex.j2ee.agent.lic.L;
import com.dalrimex.j2ee.agent.log.Logger;
import com.dalrimex.j2ee.agent.predict.WasPredict;
import com.dalrimex.j2ee.agent.thread.CommonMonitorThread;
import com.dalrimex.j2ee.agent.thread.TraceThread;
import com.dalrimex.j2ee.agent.util.Util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.net.Socket;
import java.sql.Date;
import java.util.StringTokenizer;

public class TraceGW {
	/**
	 * Gates every file and socket helper below, which return at once while it is false; nothing in
	 * this class sets it.
	 */
	public static boolean bFirstRequest = false;
	/**
	 * Set to true before the JDBC connection wrapper hook is attempted, so later type 3 or 27
	 * roots skip the hook even if that attempt failed.
	 */
	public static boolean bFirstTxServerRequest = false;
    public static Object servletObject = null;

	/**
	 * Turned on after the first AbstractMethodError or NoClassDefFoundError from injectionFem, so
	 * that warning is logged only once per process.
	 */
	public static boolean bInjectionFemErrorPrint = false;

    /**
     * Primitive overloads pass the value as its String form and null as val2, so the main
     * traceBegin always sees a non-null val; an int 5, for example, arrives as "5".
     */
    public static int traceBegin(Object obj, int type, boolean val, String preStr, String paramStr, String endStr, int fstResNotify) {
    	return traceBegin(obj, type, String.valueOf(val), null, preStr,  paramStr,  endStr,  fstResNotify);
    }

    public static int traceBegin(Object obj, int type, char val, String preStr, String paramStr, String endStr, int fstResNotify) {
    	return traceBegin(obj, type, String.valueOf(val), null, preStr, paramStr, endStr, fstResNotify);
    }

    public static int traceBegin(Object obj, int type, byte val, String preStr, String paramStr, String endStr, int fstResNotify) {
    	return traceBegin(obj, type, String.valueOf(val), null, preStr, paramStr, endStr, fstResNotify);
    }

    public static int traceBegin(Object obj, int type, short val, String preStr, String paramStr, String endStr, int fstResNotify) {
    	return traceBegin(obj, type, String.valueOf(val), null, preStr, paramStr, endStr, fstResNotify);
    }

    public static int traceBegin(Object obj, int type, int val, String preStr, String paramStr, String endStr, int fstResNotify) {
    	return traceBegin(obj, type, String.valueOf(val), null, preStr, paramStr, endStr, fstResNotify);
    }

    public static int traceBegin(Object obj, int type, long val, String preStr, String paramStr, String endStr, int fstResNotify) {
    	return traceBegin(obj, type, String.valueOf(val), null, preStr, paramStr, endStr, fstResNotify);
    }

    public static int traceBegin(Object obj, int type, float val, String preStr, String paramStr, String endStr, int fstResNotify) {
    	return traceBegin(obj, type, String.valueOf(val), null, preStr, paramStr,  endStr,  fstResNotify);
    }

    public static int traceBegin(Object obj, int type, double val, String preStr, String paramStr, String endStr, int fstResNotify) {
    	return traceBegin(obj, type, String.valueOf(val), null, preStr, paramStr,  endStr,  fstResNotify);
    }

    /**
     * Keeps val as given, so a null here makes traceBegin return -1 when the thread has no trace
     * yet and the type is neither 3 nor 27.
     */
    public static int traceBegin(Object obj, int type, Object val, String preStr, String paramStr, String endStr, int fstResNotify) {
    	return traceBegin(obj, type, val, null, preStr,  paramStr,  endStr,  fstResNotify);
    }

    /**
     * Returns the new depth, which the caller passes back to traceEnd as reqId, or -1 when nothing
     * was recorded. For types 34 to 36, val2 carries the elapsed time string; for type 2 children
     * it is the extra parameter object.
     */
    public static int traceBegin(Object obj, int type, Object val, Object val2, String preStr, String paramStr, String endStr, int fstResNotify) {

        int rtVal = -1;
        TraceObjects tos = null;
        int ioByteLen = 0;
        int eTime = 0;

		if (!Config.isAgentEnabled()) return -1;
        // Lite version and an invalid license both narrow tracing to types 43, 1 and 2 here; once
        // a thread trace exists, the check further down narrows it to type 43 alone.
        if (Config.isLiteVersion()) { //light version
            if (type != 43 && type != 1 && type != 2) {
                return -1;
            }
        }
        if (!Config.isValidLicense()) {
            if (type != 43 && type != 1 && type != 2) {
                return -1;
            }
        }

        // Types 15 and 16 fall inside 4..19, so the resultset switch below only has an effect
        // while traceJdbcEnable is on.
        if (!Config.traceJdbcEnable) {
            if (type >= 4 && type <= 19) return -1;
        }

		if (Config.traceSocketIOEnable == false) {
			if (type == 32 || type == 33) return -1;
		}

        if (Config.traceJdbcResultsetWrappingEnable == false) {
            if (type == 15 || type == 16) return -1;
        }

        TraceObjects threadTraceObjects = TraceThread.getThreadTraceObjects();

        // With no trace on the thread, a null val can only start a root for types 3 and 27; types
        // 1 and 2 need a non-null val.
        if (threadTraceObjects == null && val == null && type != 3 && type != 27) return -1;

        if (threadTraceObjects != null) {
            if (!threadTraceObjects.traceEnable) return -1;

            if (Config.isLiteVersion()) {
                if (type != 43) return -1;
            }

            if (!Config.isValidLicense()) {
                if (type != 43) return -1;
            }
        }

        // A type 10 call whose text begins with "{call SyS." is never recorded.
        if (type == 10 && val.toString().startsWith("{call SyS.")) {
            return -1 ;
        }

        // No trace on this thread: only types 1, 2, 3 and 27 can open a root, and any other type
        // returns -1 without recording anything.
        if (threadTraceObjects == null) {
            if (type == 1 || type == 2 || type == 3 || type == 27) {
                // A caller may pass a prebuilt TraceObjects as val; it is reused with only its
                // type and name overwritten, so the uri, method and JDBC hook setup below are
                // skipped for it.
                if(val instanceof TraceObjects){
                    tos = (TraceObjects)val;
                    tos.type = type;
                    tos.name = buildTraceName(type, obj, preStr, paramStr, endStr);
                }else{
                    tos = new TraceObjects(type, buildTraceName(type, obj, preStr, paramStr, endStr));
                    // Roots of type 3 and 27 derive their uri from the name, so "Batch run"
                    // becomes "Batch_run", and take fixed method and address values.
                    if (type == 3 || type == 27) {
                        tos.uri = tos.name.replace(" ", "_") ; // 이름의 공백을 '_'로 바꿔 uri로 사용한다.
                        if (type == 3) {
                            tos.method = "NJ2E"; // native J2EE
                        } else {
                            tos.method = "SEJB";
                        }
                        tos.remoteIP = "Unkown";
                        tos.clientIP = "Unkown";
                        if (val != null) {
                            tos.setParamObj(val);
                        }
                        //dynamic에서 attachUri 옵션이 있다면 parameter 추가처리
                        if (type == 3) {
                            // In dynamic profile mode the method config is keyed by paramStr +
                            // endStr and its parameters are always appended to the uri. Otherwise
                            // they are appended only when the JavaDaemonMethodConfig found for
                            // paramStr has attachUri set.
                            if (Config._dynamicProfileModeEnable) {
                                tos.setApc2MethodConfig(paramStr + endStr) ;
                                tos.addApc2ParameterToURI(tos.strParam) ;
                                tos.setParamStr(tos) ;
                            } else {
                                JavaDaemonMethodConfig jdmc = tos.getJavaDaemonMethodConfig(paramStr) ;
                                if (jdmc != null && jdmc.isAttachUri()) {
                                    tos.setParamStr(tos) ;
                                    tos.addApc2ParameterToURI(tos.strParam) ;
                                }
                            }
                        }

		            	//********** Tx-Server J2EE 일 경우 최초에 JDBC Connection Wraping : START
		            	if (bFirstTxServerRequest == false) {
		            		bFirstTxServerRequest = true;
		            		try {
		            			ConnectionTrace.setConnectionTrace();
		            			Logger.info("[Tx-Server] JDBC Connection Wrapper Hooking Success");
		            		} catch (NoClassDefFoundError nce) {
		            			Logger.error("[Tx-Server] JDBC Connection Wrapper Hooking Fail : " + nce.getMessage());
		            		}
		            	}
		            	//********************************** : END
                    }
                }

                // The root is its own current node, so the first child attaches directly under it,
                // and traceEnd recognises the root by currentTraceObject being the TraceObjects
                // itself.
                tos.currentTraceObject = tos;
                TraceThread.setThreadTraceObjects(tos);
                // The arrival counters are shared across threads, so they are raised under the
                // CommonMonitorThread class lock, the same lock traceEnd uses for its counters.
                synchronized (CommonMonitorThread.class) {
                    CommonMonitorThread.cntArrival++;
                    CommonMonitorThread.cntWebArrival++;
                }

                // traceEnd treats a reqId of 0 with the root current as the end of the whole
                // request.
                return tos.depth;
            } else {
                return -1; //threadTraceObjects is null
            }
        } else {

            // A pending stack dump request is served on the next traced call of this thread.
            // Tracing is paused while the stack is captured and logged, so the agent's own work is
            // not recorded, and the flags are then restored.
            if(threadTraceObjects.dumpStack) {
				threadTraceObjects.traceEnable = false;

				//스택덤프를 받을 경우 에이젼트에서 처리되는 trace는 출력하지 않는다
				StringBuffer sb = new StringBuffer();
				ByteArrayOutputStream bao = new ByteArrayOutputStream();
            	Exception e = new Exception();
            	e.printStackTrace(new PrintStream(bao));

            	// The stack is taken by printing a fresh Exception. Lines mentioning the agent's
            	// own package and the java.lang.Exception header are dropped, which leaves the
            	// application frames under a header of thread and timestamp.
            	StringTokenizer tk = new StringTokenizer(bao.toString(), "\n");
    			sb.append(threadTraceObjects.executionThread.toString());
    			sb.append(" " + Constants.dateFormat.format(new Date(System.currentTimeMillis())));
    			sb.append("\n");

    			String tmp = null;
    			while(tk.hasMoreElements()) {
    				tmp = tk.nextToken();
    				if (tmp.indexOf("dalrimex") > -1) {
    					continue;
    				} else if(tmp.indexOf("java.lang.Exception") > -1) {
    					continue;
    				} else {
    					sb.append(tmp).append("\n");
    				}
    			}

    			Logger.writeThreadDump(TraceObjects.dumpStackFileName, sb.toString());

            	threadTraceObjects.dumpStack = false;
				threadTraceObjects.traceEnable = true;
            }

            // This global switch is checked only after a root exists, so roots are still created
            // and counted while tracing is off, but no children are added.
            if (!Config.traceEnable) return -1;

            if(type == 41 && !Config.apcTraceEnable) return -1;

            // maxTraceLen caps every child attempt counted in totalTraceCnt, while traceCollectLen
            // caps the stored ones net of truncated I/O entries. For example, with traceCollectLen
            // 100, traceCnt 105 and truncateCnt 5, the call is rejected but still raises
            // totalTraceCnt, until maxTraceLen stops even that.
            if (threadTraceObjects.totalTraceCnt >= Config.maxTraceLen) return -1;
            if (threadTraceObjects.traceCnt - threadTraceObjects.truncateCnt >= Config.traceCollectLen) {
                threadTraceObjects.totalTraceCnt++;
                return -1;
            }

            if (type == 101) return -1;

            TraceObject currentTraceObject = threadTraceObjects.currentTraceObject;

            // While traceSocketIOJDBCEnable is off, nothing is nested under a current node of type
            // 4..19.
            if(Config.traceSocketIOJDBCEnable == false) {
            	if(currentTraceObject!=null && currentTraceObject.type >= 4 && currentTraceObject.type <= 19) {
            		return -1;
            	}
            }

            //Socket Read Ignore 처리하기
            if (currentTraceObject.childTraceObjects.size() > 0) {
            	TraceObject lastChildObject = (TraceObject)currentTraceObject.childTraceObjects.get(currentTraceObject.childTraceObjects.size()-1);
            	if (lastChildObject.type == 34 || lastChildObject.type == 35 || lastChildObject.type == 36) {
            		if (lastChildObject.type != type) {
            			if(Config.traceTruncThreslhold >= lastChildObject.eTime) {
            				if(threadTraceObjects != lastChildObject) {
                   				threadTraceObjects.truncateCnt++;
                			    currentTraceObject.removeChildTraceObject(lastChildObject);
                			}
            			}
                    }
                }
			}

            // A current node of type 4..29 ignores a nested call of its own type, so a type 10
            // call made inside a type 10 call adds no node.
            if (currentTraceObject.type >= 4 && currentTraceObject.type <= 29 && currentTraceObject.type == type) {
                return -1;
            }
             // For types 34-36, val and val2 carry the byte count and the elapsed time as decimal
             // strings; a non-String or unparsable value leaves them at 0.
             if(type == 34 || type == 35 || type == 36) {
              try {
              	if(val!=null) ioByteLen = Integer.parseInt((String)val);
              	if(val2!=null) eTime = Integer.parseInt((String) val2);
                } catch(Exception e){}
            }
            try {
                boolean dupChk = false;
                String name = null;

               // Types 30, 31 and 34-36 are named by paramStr + endStr alone, such as
               // "/tmp/a.log(read)", so repeated events on one file share a name; other types go
               // through buildTraceName.
               if (type == 34 || type == 30 || type == 31 || type == 36 || type == 35) {
                	name = paramStr + endStr;
                } else {
                	name = buildTraceName(type, obj, preStr, paramStr, endStr);
                }

                // Consecutive calls with the same type and name under one parent merge into the
                // last child instead of adding a node: the counts and eTime accumulate and that
                // child becomes current again. Types 41 and 42 never merge. For example, three
                // 100-byte reads in a row leave one node with ioByteLen 300 and its callCount
                // raised twice.
                int lastIdx = currentTraceObject.childTraceObjects.size();
                if (lastIdx > 0 && (type != 41 && type != 42)) {
                    TraceObject lastObj = (TraceObject)currentTraceObject.childTraceObjects.get(lastIdx - 1);

                    if (lastObj.type == type && lastObj.name.equals(name)) {
                        threadTraceObjects.currentTraceObject = lastObj;
                        lastObj.callCount++;
                        lastObj.ioByteLen += ioByteLen;
                        lastObj.eTime += eTime;
                        threadTraceObjects.depth++;
                        rtVal = threadTraceObjects.depth;
                        dupChk = true;
                    } else {
                        dupChk = false;
                    }
                }

                // A new child counts toward both traceCnt and totalTraceCnt, becomes current and
                // stores the raised depth, which is also the return value.
                if (!dupChk) {
                    threadTraceObjects.traceCnt++;
                    threadTraceObjects.totalTraceCnt++;

                    TraceObject tObj = new TraceObject(type, name);
                    tObj.parentTraceObject = currentTraceObject;
                    tObj.setParamObj(val);
                    // Type 42 nodes get a method config keyed like type 3 roots: paramStr + endStr
                    // in dynamic profile mode, paramStr otherwise.
                    if (paramStr != null && type == 42) {
                    	if (Config._dynamicProfileModeEnable) {
                        	tObj.setApc2MethodConfig(paramStr + endStr);
                    	} else {
                    		tObj.setApc2MethodConfig(paramStr);
                    	}
                    }
                    tObj.ioByteLen += ioByteLen;
                    tObj.eTime += eTime;
                    // For type 2 children, a non-null val2 replaces val as the parameter object.
                    if (type == 2 && val2 != null) {
                    	tObj.setParamObj(val2);
                    }
                    currentTraceObject.addChildTraceObject(tObj);
                    threadTraceObjects.depth++;
                    tObj.depth = threadTraceObjects.depth;
                    rtVal = threadTraceObjects.depth;
                    threadTraceObjects.currentTraceObject = tObj;
                }

                return rtVal;
            } catch (Exception e) {
                return -1;
            }
        }
    }

    /**
     * Resolves the canonical path, records a read open for it and returns it, or "Unknown" if
     * resolving the path throws.
     */
    public static String traceOpenFileRead(FileInputStream fis, File file) {
        String strFileName = "Unknown";
        try {
            strFileName = file.getCanonicalPath();
            traceFileReadOpen(strFileName);
        } catch (Exception exc) {
            Logger.error(Util.excpetionToStacktraceString(exc));
        }
        return strFileName;
    }

    public static String traceWriteFileOpen(FileOutputStream fos, File file) {
        String strFileName = "Unknown";
        try {
            strFileName = file.getCanonicalPath();
            traceFileWriteOpen(strFileName);
        } catch (Exception exc) {
            Logger.error(Util.excpetionToStacktraceString(exc));
        }
        return strFileName;
    }

    public static void traceFileWriteOpen(String param) {
        traceFileOpen(param, true);
    }

    public static void traceFileReadOpen(String param) {
        traceFileOpen(param, false);
    }

    /**
     * Opens and closes are recorded as a begin/end pair of type 30 (31 for close). endStr tags the
     * mode, so read and write opens of one path get different names and do not merge.
     */
    private static void traceFileOpen(String param, boolean writeMode) {
		if (bFirstRequest == false || Config.traceFileIOEnable == false) return ;
	    int reqId = traceBegin(null, 30, "", "", param, writeMode ? "(writeOpen)" : "(readOpen)", 1);
	    if (reqId == -1) {
            return;
	    }
	    traceEnd(null, 30, null, param, null, reqId);
    }

    public static void traceFileWriteClose(String param) {
        traceFileClose(param, true);
    }

    public static void traceFileReadClose(String param) {
        traceFileClose(param, false);
    }

    private static void traceFileClose(String param, boolean writeMode) {
		if (bFirstRequest == false || Config.traceFileIOEnable == false) return ;
	    int reqId = traceBegin(null, 31, "", "", param, writeMode ? "(writeClose)" : "(readClose)", 1);
	    if (reqId == -1) {
            return;
	    }
	    traceEnd(null, 31, null, param, null, reqId);
    }

    /**
     * Disk byte totals in CommonMonitorThread.Resource grow even when this thread has no trace,
     * and only positive lengths count; the elapsed time is narrowed from long to int.
     */
    public static void traceFileRead(String param, byte[] b, long fileReadStartTime, long fileReadEndTime) {
		if (bFirstRequest == false || Config.traceFileIOEnable == false) return ;
        int len = b.length;
		if (len > 0) CommonMonitorThread.Resource.ioDiskRead += len;
	    traceFileIO(param, len, (int)(fileReadEndTime-fileReadStartTime),false);
    }

    public static void traceFileRead(String param, int len, long fileReadStartTime, long fileReadEndTime) {
		if (bFirstRequest == false || Config.traceFileIOEnable == false) return ;
		if (len > 0) CommonMonitorThread.Resource.ioDiskRead += len;
	    traceFileIO(param, len, (int)(fileReadEndTime-fileReadStartTime),false);
    }

    public static void traceFileWrite(String param, byte[] b, long fileWriteStartTime, long fileWriteEndTime) {
		if (bFirstRequest == false || Config.traceFileIOEnable == false) return ;
        int len = b.length;
		if (len > 0) CommonMonitorThread.Resource.ioDiskWrite += len;
	    traceFileIO(param, len, (int)(fileWriteEndTime-fileWriteStartTime), true);
    }

    public static void traceFileWrite(String param, int len, long fileWriteStartTime, long fileWriteEndTime) {
		if (bFirstRequest == false || Config.traceFileIOEnable == false) return ;
		if (len > 0) CommonMonitorThread.Resource.ioDiskWrite += len;
	    traceFileIO(param, len, (int)(fileWriteEndTime-fileWriteStartTime), true);
    }

    /**
     * A len of -1 is skipped, matching the end-of-stream result of the stream read methods. The
     * byte count and elapsed time travel to traceBegin as strings in val and val2.
     */
    private static void traceFileIO(String param, int len, int executionTime, boolean writeMode) {
		if (bFirstRequest == false || Config.traceFileIOEnable == false) return ;
		if (param == null) return ;
        if (len == -1) return ;
        TraceObjects threadTraceObjects = TraceThread.getThreadTraceObjects();
	    if (threadTraceObjects == null) return ;

	    // Reads and writes share type 34 and differ only by endStr, so alternating reads and
	    // writes of one file produce separate nodes, while a run of reads merges into one.
	    int reqId = traceBegin(null, 34, Integer.toString(len), Integer.toString(executionTime), "", param, writeMode ? "(write)" : "(read)", 1);

	    if (reqId == -1) {
            return;
	    }
	    traceEnd(null, 34, null, param, null, reqId);
    }

    /**
     * The caller picks the I/O type. For types 35 and 36 the node name is remoteAddr itself, so
     * repeated transfers with one peer merge; other types get a name with a leading space from
     * buildTraceName.
     */
    public static void socketIO(int type, boolean methodLevel, String remoteAddr, int len, long startTime, long endTime) {
		if (bFirstRequest == false || Config.traceSocketIOEnable == false) return ;
        TraceObjects threadTraceObjects = TraceThread.getThreadTraceObjects();
	    if (threadTraceObjects == null) return ;

	    int reqId = traceBegin(null, type, Integer.toString(len), Integer.toString((int)(endTime-startTime)), "", remoteAddr, "", 1);

	    if (reqId == -1) {
	            return;
	    }
	    traceEnd(null, type, null, remoteAddr, null, reqId);
    }

	/**
	 * Primitive overloads pass the value as its String form for the return value; overloads
	 * without a Throwable pass null.
	 */
	public static void traceEnd(Object obj, int type, String preStr, String paramStr, String endStr, int reqId, boolean val) {
    	traceEnd(obj, type, preStr, paramStr, endStr, reqId, String.valueOf(val),null);
    }
    public static void traceEnd(Object obj, int type, String preStr, String paramStr, String endStr, int reqId, boolean val, Throwable t) {
    	traceEnd(obj, type, preStr, paramStr, endStr, reqId, String.valueOf(val),t);
    }

    public static void traceEnd(Object obj, int type, String preStr, String paramStr, String endStr, int reqId, char val) {
    	traceEnd(obj, type, preStr, paramStr, endStr, reqId, String.valueOf(val),null);
    }
    public static void traceEnd(Object obj, int type, String preStr, String paramStr, String endStr, int reqId, char val, Throwable t) {
    	traceEnd(obj, type, preStr, paramStr, endStr, reqId, String.valueOf(val),t);
    }

    public static void traceEnd(Object obj, int type, String preStr, String paramStr, String endStr, int reqId, byte val) {
    	traceEnd(obj, type, preStr, paramStr, endStr, reqId, String.valueOf(val),null);
    }
    public static void traceEnd(Object obj, int type, String preStr, String paramStr, String endStr, int reqId, byte val, Throwable t) {
    	traceEnd(obj, type, preStr, paramStr, endStr, reqId, String.valueOf(val),t);
    }

    public static void traceEnd(Object obj, int type, String preStr, String paramStr, String endStr, int reqId, short val) {
    	traceEnd(obj, type, preStr, paramStr, endStr, reqId, String.valueOf(val),null);
    }
    public static void traceEnd(Object obj, int type, String preStr, String paramStr, String endStr, int reqId, short val, Throwable t) {
    	traceEnd(obj, type, preStr, paramStr, endStr, reqId, String.valueOf(val),t);
    }

    public static void traceEnd(Object obj, int type, String preStr, String paramStr, String endStr, int reqId, int val) {
    	traceEnd(obj, type, preStr, paramStr, endStr, reqId, String.valueOf(val),null);
    }
    public static void traceEnd(Object obj, int type, String preStr, String paramStr, String endStr, int reqId, int val, Throwable t) {
    	traceEnd(obj, type, preStr, paramStr, endStr, reqId, String.valueOf(val),t);
    }

    public static void traceEnd(Object obj, int type, String preStr, String paramStr, String endStr, int reqId, long val) {
    	traceEnd(obj, type, preStr, paramStr, endStr, reqId, String.valueOf(val),null);
    }
    public static void traceEnd(Object obj, int type, String preStr, String paramStr, String endStr, int reqId, long val, Throwable t) {
    	traceEnd(obj, type, preStr, paramStr, endStr, reqId, String.valueOf(val),t);
    }

    public static void traceEnd(Object obj, int type, String preStr, String paramStr, String endStr, int reqId, float val) {
    	traceEnd(obj, type, preStr, paramStr, endStr, reqId, String.valueOf(val),null);
    }
    public static void traceEnd(Object obj, int type, String preStr, String paramStr, String endStr, int reqId, float val, Throwable t) {
    	traceEnd(obj, type, preStr, paramStr, endStr, reqId, String.valueOf(val),t);
    }

    public static void traceEnd(Object obj, int type, String preStr, String paramStr, String endStr, int reqId, double val) {
    	traceEnd(obj, type, preStr, paramStr, endStr, reqId, String.valueOf(val),null);
    }
    public static void traceEnd(Object obj, int type, String preStr, String paramStr, String endStr, int reqId, double val, Throwable t) {
    	traceEnd(obj, type, preStr, paramStr, endStr, reqId, String.valueOf(val),t);
    }

    public static void traceEnd(Object obj, int type, String preStr, String paramStr, String endStr, int reqId, Object val) {
    	traceEnd(obj, type, preStr, paramStr, endStr, reqId, val,null);
    }

    /**
     * Only this overload hands back traceEnd's int result, which is 1 for the ignored FemException
     * and RejectException cases and -1 otherwise.
     */
    public static int traceEnd(Object obj, int type, String preStr, String paramStr, String endStr, Throwable t, int reqId) {
    	return traceEnd(obj, type, preStr, paramStr, endStr, reqId, null,t);
    }

    public static void traceEnd(Object obj, int type, String preStr, String paramStr, String endStr, int reqId) {
    	traceEnd(obj, type, preStr, paramStr, endStr, reqId, null,null);
    }

    /**
     * Closes the node opened by the traceBegin that returned reqId. A reqId of 0 with the root
     * current finishes the request, a positive reqId closes the current node and moves to its
     * parent, and a negative reqId records nothing. reqId is not matched against the node, so
     * begin and end calls must nest strictly.
     */
    public static int traceEnd(Object obj, int type, String preStr, String paramStr, String endStr, int reqId, Object val, Throwable t) {

        //wasPredict : Socket 연결 정보 전달
        if (Config.wasBackEndServiceTrace && type == 32 && obj instanceof Socket) {
	    	WasPredict.getIntance().connectBackEnd((Socket)obj);
	    }

        // A FemException with no recorded node returns 1 without touching the thread's trace.
        if (reqId == -1 && t != null && t instanceof FemException) {
            return 1;
        }

        // 거부된 요청이면 스레드에 남은 TraceObjects 정리
        if(t != null && reqId == -1 && (type == 1 || type == 2) && t instanceof RejectException) {
            TraceObjects tmp = TraceThread.getThreadTraceObjects();
            if(tmp != null) {
                tmp.traceEnd();
				TraceThread.addTraceObjects(tmp);
				TraceThread.clearThreadTraceObjects(tmp);
            }
            return 1;
        }

        if (reqId < 0) return -1;

		// Under lite version or an invalid license, each end of another type adds a type 43
		// message node and closes it at once. Those inner calls use type 43, so this block does
		// not repeat inside them, and the real end below still runs.
		if (type != 43) {//Light-Version Trace Category이면 처리하지 않음
	        if (Config.isLiteVersion()) {
	            int _traceRequestId = traceBegin("", 43, "", "Can't Support Trace, ", "Enterprise Edition Only", "", 0);
	            traceEnd("", 43, "Can't Support Trace, ", "Enterprise Edition Only", "", _traceRequestId, "");
	        }
			if (!Config.isValidLicense()) {
	            String licenseKeyMessage = L.getLicenseKeyMessage();
	            int _traceRequestId = traceBegin("", 43, "", "Can't Support Trace, ", licenseKeyMessage, "", 0);
	            traceEnd("", 43, "Can't Support Trace, ", licenseKeyMessage, "", _traceRequestId, "");
			}
        }

        TraceObjects threadTraceObjects = TraceThread.getThreadTraceObjects();

        // reqId 0 without a thread trace means the root's TraceObjects is no longer bound to this
        // thread; this is logged, then ignored.
        if (threadTraceObjects == null && reqId == 0) {
            Thread cT = Thread.currentThread();
            Logger.warn("traceEnd:Not Found TraceObjects, Thread Info[isAlive="+cT.isAlive()+",isDaemon="+cT.isDaemon()+",isInterrupted="+cT.isInterrupted());
		}

        if (threadTraceObjects == null) return -1;

        TraceObject currentTraceObject = threadTraceObjects.currentTraceObject;

        // Only Throwables whose class name Config.isExceptionTrace accepts are kept on the current
        // node.
        if (t != null) {
            if (Config.isExceptionTrace(t.getClass().getName())) {
                currentTraceObject.uncaughtException = t;
            }
        }

        try {
            // Root finish: the request is counted as processed, and also as failed when any
            // Throwable was passed, under the shared counter lock.
            if (reqId == 0 && currentTraceObject instanceof TraceObjects) {
            	synchronized (CommonMonitorThread.class) {
            		CommonMonitorThread.cntProcess++;
            		CommonMonitorThread.cntWebProcess++;
            	}
                //에러가 발생한 경우 실패로 표시
                if(t != null) {
                	threadTraceObjects.success = false;
                	synchronized (CommonMonitorThread.class) {
                		CommonMonitorThread.cntFail++;
                	}
                }

                // FEM injection runs only for roots that carry an HTTP servlet request. Linkage
                // errors from the tracer are caught and logged once, and the request still
                // completes.
                if(threadTraceObjects.httpServletRequest != null && Config.femInjectionEnable) {
                    ConnectionTraceInterface connectionTracer =  HookGW.getConnectionTracer();
                    if(connectionTracer != null) {
                        try{
                            connectionTracer.injectionFem(threadTraceObjects);//주입!
                        }catch (AbstractMethodError ame) {
                        	if (!bInjectionFemErrorPrint) {
                                Logger.warn("ConnectionTraceInterface injection Front Fail(AbstractMethodError), " + ame.getMessage());
                        	}
                        	bInjectionFemErrorPrint = true;
                        }catch (NoClassDefFoundError nde) {
                        	if (!bInjectionFemErrorPrint) {
                                Logger.warn("ConnectionTraceInterface injection Front Fail(NoClassDefFoundError), " + nde.getMessage());
                        	}
                        	bInjectionFemErrorPrint = true;
                        }

                    }
                }

                // J2EE_SERVER인 경우 TraceObject(depth = 0)에 직접 responseVal을 셋팅해야 함
                if(type == 3){
                    currentTraceObject.traceEnd(threadTraceObjects, paramStr, val);
                }
                threadTraceObjects.traceEnd();

                //물리적시간 계산
                synchronized (CommonMonitorThread.class) {
                    CommonMonitorThread.timeTotalResponse += threadTraceObjects.eTime;
                }

                //make returnValue string
                if(val != null) {
                	threadTraceObjects.strRetVal = threadTraceObjects.makeParamRetString(val);
                }

                // After the handoff and unbinding, the next traceBegin on this thread finds no
                // trace and must open a new root.
                TraceThread.addTraceObjects(threadTraceObjects);
                TraceThread.clearThreadTraceObjects(threadTraceObjects);
                return -1;
            } else {
                // Non-root end: the parent becomes current before the node is closed.
                threadTraceObjects.currentTraceObject = currentTraceObject.parentTraceObject;
                // A type 4 node whose parameter text contains ":@" or ":?" is retyped to 5, and
                // its return value is cut at the first '^', so "conn^extra" becomes "conn".
                if (type == 4) { //JDBC 스트링에 접속 정보가 있으면 타입 변경, 반환값은 '^' 앞부분만 사용
            		String param = "";
            		if(currentTraceObject.getParam() == null) {
            			param = "";
            		}  else {
            			param = currentTraceObject.getParam().toString();
            		}

            		if(param.indexOf(":@") > -1 || param.indexOf(":?") > -1) {
                        currentTraceObject.type = 5;

                        if(val != null) {
                        	String temp = val.toString();
                        	int index = temp.indexOf("^");
                        	if(index > -1) {
                        		val = temp.substring(0, index);
                        	}
                        }
                    }
                }
                currentTraceObject.traceEnd(threadTraceObjects, paramStr, val);
                threadTraceObjects.depth--;
            }
        } catch (Exception e) {
        	e.printStackTrace();
        	if (reqId == 0 && currentTraceObject instanceof TraceObjects) {
        		TraceThread.clearThreadTraceObjects(threadTraceObjects);
        	}
        }
        return -1;
    }

    /**
     * Types 12, 13 and 14 use paramStr alone. Otherwise the name is preStr, a space, then paramStr
     * and endStr, so "exec", "Foo.bar", "()" gives "exec Foo.bar()". With a non-null obj and a
     * null preStr the result is the empty string.
     */
    private static String buildTraceName(int type, Object obj, String preStr, String paramStr, String endStr) {
        if (type == 13 || type == 12 || type == 14) {
            return paramStr;
        } else {
            if (obj == null) {
                return preStr + " " + paramStr + endStr;
            } else {
                if (preStr == null) {
                    return "";
                }
                return preStr + " " + paramStr + endStr;
            }
        }
    }

    //bind 관련 함수 처리
    public static void setBindValue(Object obj, int bindType, int idx, Date val, String paramTypeStr) {
        setCommonBindValue(obj, bindType, idx, String.valueOf(val));
    }

    public static void setBindValue(Object obj, int bindType, int idx, Object val, String paramTypeStr) {
    	if(val == null) val = "null";
        setCommonBindValue(obj, bindType, idx, String.valueOf(val));
    }

    public static void setBindValue(Object obj, int bindType, int idx, boolean val, String paramTypeStr) {
        setCommonBindValue(obj, bindType, idx, String.valueOf(val));
    }

    public static void setBindValue(Object obj, int bindType, int idx, char val, String paramTypeStr) {
        setCommonBindValue(obj, bindType, idx, String.valueOf(val));
    }

    public static void setBindValue(Object obj, int bindType, int idx, byte val, String paramTypeStr) {
        setCommonBindValue(obj, bindType, idx, String.valueOf(val));
    }

    public static void setBindValue(Object obj, int bindType, int idx, short val, String paramTypeStr) {
        setCommonBindValue(obj, bindType, idx, String.valueOf(val));
    }

    public static void setBindValue(Object obj, int bindType, int idx, int val, String paramTypeStr) {
        setCommonBindValue(obj, bindType, idx, String.valueOf(val));
    }

    public static void setBindValue(Object obj, int bindType, int idx, long val, String paramTypeStr) {
        setCommonBindValue(obj, bindType, idx, String.valueOf(val));
    }

    public static void setBindValue(Object obj, int bindType, int idx, float val, String paramTypeStr) {
        setCommonBindValue(obj, bindType, idx, String.valueOf(val));
    }

    public static void setBindValue(Object obj, int bindType, int idx, double val, String paramTypeStr) {
        setCommonBindValue(obj, bindType, idx, String.valueOf(val));
    }

    public static void setCommonBindValue(Object obj, int bindType, int idx, Object val) {
    }

    //외부에서 현재 Trace의 Level을 알기위한 메소드
    public static int getTraceTopType() {
    	if(!Config.isAgentEnabled()) return -1;

        TraceObjects traceObjects = TraceThread.getThreadTraceObjects();
        if (traceObjects == null) return -1;
        try {
            TraceObject tObj = traceObjects.currentTraceObject;
            return tObj.type;
        } catch (Exception e) {
            return -1;
        }
    }

    //JDBC를 위한 Application Name정보 추가
    public static String getApplicationInfo(int methodType) {
    	StringBuffer sb = new StringBuffer();
    	if(!Config.traceJdbcApplicationInfo) return null;//설정이 되어있지 않으면 처리하지 않음

    	TraceObjects threadTraceObjects = TraceThread.getThreadTraceObjects();
    	if (threadTraceObjects == null) return null;
        if (!threadTraceObjects.traceEnable) return null;

    	try {
    		sb.append(Config.getAgentNameDirect());
    		sb.append("," + threadTraceObjects.threadId);
    		sb.append("," + threadTraceObjects.sTime);
    		sb.append("," + methodType);
    		return sb.toString();
    	} catch (Exception e) {
    		return null;
    	}
    }
}
