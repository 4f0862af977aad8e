/*
 * Builds a per-thread call tree for instrumented code and hands each finished tree to TraceThread.
 * traceBegin opens a node and returns its depth, and traceEnd closes the current node for that
 * depth. The file, socket and I/O helpers call both back to back to record a single event. The
 * tree is the TraceObjects held by TraceThread for the current thread: a root is created only for
 * servlet, JSP, NONE_J2EE or SEJBSVR types, and later begins attach children under
 * tos.currentTraceObject. Closing depth 0 on the root publishes the tree and clears the thread
 * slot; shared counters in CommonMonitorThread are updated under its class lock.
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

/**
 * Every member is static, so the flags below are shared by all threads, while the trace tree
 * itself is reached per thread through TraceThread.
 */
public class TraceGW {
	
	/**
	 * Gates every file and socket helper below: until some caller wins claimFirstRequest, they
	 * return without recording anything.
	 */
	public static boolean bFirstRequest = false;
	/**
	 * Checked and set when a NONE_J2EE or SEJBSVR root is created, so
	 * ConnectionTrace.setConnectionTrace is attempted on the first such root only.
	 */
	public static boolean bFirstTxServerRequest = false;

	/**
	 * Sets bFirstRequest; true only for the one caller that set it.
	 */
	public static synchronized boolean claimFirstRequest() {
		// The method is synchronized, so when several threads race only the first sees false here
		// and gets true; every later call returns false.
		if(bFirstRequest) {
			return false;
		}
		bFirstRequest = true;
		return true;
	}

	public static Object servletObject = null;
	
	/**
	 * Once set, later AbstractMethodError or NoClassDefFoundError failures from injectionFem are
	 * still caught but no longer logged.
	 */
	public static boolean bInjectionFemErrorPrint = false;

	/**
	 * Each primitive overload turns the parameter into its String form and passes a null second
	 * parameter; for example, int 5 becomes "5".
	 */
	public static int traceBegin(Object objClass, int type, boolean param, String methodPrefix, String methodName, String sigParam, int isVoid) {
		return traceBegin(objClass, type, String.valueOf(param), null, methodPrefix, methodName, sigParam, isVoid);
	}

	public static int traceBegin(Object objClass, int type, char param, String methodPrefix, String methodName, String sigParam, int isVoid) {
		return traceBegin(objClass, type, String.valueOf(param), null, methodPrefix, methodName, sigParam, isVoid);
	}

	public static int traceBegin(Object objClass, int type, byte param, String methodPrefix, String methodName, String sigParam, int isVoid) {
		return traceBegin(objClass, type, String.valueOf(param), null, methodPrefix, methodName, sigParam, isVoid);
	}

	public static int traceBegin(Object objClass, int type, short param, String methodPrefix, String methodName, String sigParam, int isVoid) {
		return traceBegin(objClass, type, String.valueOf(param), null, methodPrefix, methodName, sigParam, isVoid);
	}

	public static int traceBegin(Object objClass, int type, int param, String methodPrefix, String methodName, String sigParam, int isVoid) {
		return traceBegin(objClass, type, String.valueOf(param), null, methodPrefix, methodName, sigParam, isVoid);
	}

	public static int traceBegin(Object objClass, int type, long param, String methodPrefix, String methodName, String sigParam, int isVoid) {
		return traceBegin(objClass, type, String.valueOf(param), null, methodPrefix, methodName, sigParam, isVoid);
	}

	public static int traceBegin(Object objClass, int type, float param, String methodPrefix, String methodName, String sigParam, int isVoid) {
		return traceBegin(objClass, type, String.valueOf(param), null, methodPrefix, methodName, sigParam, isVoid);
	}

	public static int traceBegin(Object objClass, int type, double param, String methodPrefix, String methodName, String sigParam, int isVoid) {
		return traceBegin(objClass, type, String.valueOf(param), null, methodPrefix, methodName, sigParam, isVoid);
	}

	/**
	 * The object is passed on unchanged, which lets a caller supply a ready TraceObjects that
	 * traceBegin adopts as the root.
	 */
	public static int traceBegin(Object objClass, int type, Object param, String methodPrefix, String methodName, String sigParam, int isVoid) {
		return traceBegin(objClass, type, param, null, methodPrefix, methodName, sigParam, isVoid);
	}

	/**
	 * Returns the depth of the node it opened or merged into, or -1 when the call is filtered out
	 * or fails; the caller must hand this value to the matching traceEnd, and -1 tells traceEnd
	 * that nothing was opened.
	 */
	public static int traceBegin(Object objClass, int type, Object param, Object secondParam, String methodPrefix, String methodName, String sigParam, int isVoid) {
		int depth = -1;

		TraceObject prevLastTo = null;

		int ioByteLen = 0;
		int ioElapsedTime = 0;

		if(Config.isAgentEnabled()==false) {
			return depth;
		}

		///////////////////////////////////////////////////////////////////////
		// 라이센스 KEY 체크
		///////////////////////////////////////////////////////////////////////
		if(Config.isLiteVersion()==true) {
			// With a lite edition or an invalid license, only types 43, 1 and 2 get past this
			// point while no tree exists yet; once a tree exists, the second check below narrows
			// this to type 43 alone.
			if(type!=43 &&
				type!=1 && type!=2){
					return depth;
			}
		}

		if(Config.isValidLicense() == false){
			if(type != 43 && 
			   type != 1 && type != 2){
			   
				return depth;
			}
		}

		///////////////////////////////////////////////////////////////////////
		// JDBC TRACE 제한
		///////////////////////////////////////////////////////////////////////
		if(Config.traceJdbcEnable==false && (type>=Constants.TYPE_JCONN && type<=Constants.TYPE_JRCLOSE)){
			// Every type in the inclusive range TYPE_JCONN through TYPE_JRCLOSE is dropped when
			// JDBC tracing is switched off.
			return depth;
		}
		///////////////////////////////////////////////////////////////////////
		// SOCKET IO TRACE 제한
		///////////////////////////////////////////////////////////////////////
		if(Config.traceSocketIOEnable==false && (type==Constants.TYPE_SOPEN || type==Constants.TYPE_SCLOSE)){
			return depth;
		}

		///////////////////////////////////////////////////////////////////////
		// JDBC 결과셋 Wrapping 제한
		///////////////////////////////////////////////////////////////////////
		if(Config.traceJdbcResultsetWrappingEnable==false && (type==Constants.TYPE_JRMOVE || type==Constants.TYPE_JRFETCH)){
			return depth;
		}
		
		// A null result means no root is open on this thread yet.
		TraceObjects tos = TraceThread.getThreadTraceObjects();
		if(tos==null){
			// Without a tree, a null parameter is rejected unless the type can start a root
			// without one, namely NONE_J2EE or SEJBSVR.
			if(param==null && type!=Constants.TYPE_NONE_J2EE && type!=Constants.TYPE_SEJBSVR){
				return depth;
			}
		}
		
		if(tos!=null){
			// A tree whose traceEnable is false accepts no new nodes; the stack dump below
			// switches it off while it runs.
			if(tos.traceEnable==false){
				return depth;
			}
		}

		if(tos!=null){
			///////////////////////////////////////////////////////////////////////
			// 라이센스 KEY 체크
			///////////////////////////////////////////////////////////////////////
			if(Config.isLiteVersion()==true) {
				// Once a tree exists, a lite or unlicensed agent adds only type 43 nodes, which
				// traceEnd uses to carry its license message.
				if(type!=43){
						return depth;
				}
			}

			if(Config.isValidLicense() == false) {
				if(type!=43){
					return depth;
				}
			}
		}

		///////////////////////////////////////////////////////////////////////
		// "{call SyS." 로 시작하는 호출 제외
		///////////////////////////////////////////////////////////////////////
		if(type==Constants.TYPE_JCSTMT && param.toString().startsWith("{call SyS.")){
			// param.toString() is called here, so a JCSTMT begin relies on a non-null parameter.
			return depth;
		}

		//////////////////////////////////////////////////////////////
		// root 시작
		//////////////////////////////////////////////////////////////
		if(tos==null){
			// Only these four types may open a root; any other begin on a thread with no tree
			// returns -1.
			if(type!=Constants.TYPE_SERVLET && type!=Constants.TYPE_JSP && type!=Constants.TYPE_NONE_J2EE && type!=Constants.TYPE_SEJBSVR){
				return depth;
			} else {
				if(param instanceof TraceObjects){
					// An adopted TraceObjects keeps its own state; only its type and name are
					// overwritten.
					tos = (TraceObjects)param;
					tos.type = type;
					tos.name = makeClassMethodName(type, objClass, methodPrefix, methodName, sigParam);
				} else {
					tos = new TraceObjects(type, makeClassMethodName(type, objClass, methodPrefix, methodName, sigParam));
					if(type==Constants.TYPE_NONE_J2EE || type==Constants.TYPE_SEJBSVR){
						// These roots have no HTTP request, so the URI is made from the name with
						// spaces replaced. For example, prefix "Foo", name "run" and signature
						// "()" give the name "Foo run()" and the URI "Foo_run()".
						tos.uri = tos.name.replace(" ", "_");
						if(type==Constants.TYPE_NONE_J2EE){
							tos.method = "NJ2E";
						}else{
							tos.method = "SEJB";
						}
						tos.remoteIP = "Unkown";
						tos.clientIP = "Unkown";

						if(param!=null){
							tos.setParamObj(param);
						}


						/////////////////////////////////////////////////////////////////////////////////
						// NJ2E 프로파일 설정
						////////////////////////////////////////////////////////////////////////////////
						if(type==Constants.TYPE_NONE_J2EE){
							// In dynamic profile mode, the method config is keyed by name plus
							// signature and the parameter is always appended to the URI. Otherwise
							// the JavaDaemonMethodConfig is looked up by the bare method name, and
							// the parameter goes into the URI only when that config asks for it.
							if(Config._dynamicProfileModeEnable==true){
								tos.setApc2MethodConfig(methodName+sigParam);
								tos.addApc2ParameterToURI(tos.strParam);

								tos.setParamStr(tos);
							}else{
								JavaDaemonMethodConfig jdm = tos.getJavaDaemonMethodConfig(methodName);
								if(jdm!=null){
									if(jdm.isAttachURI()){
										tos.setParamStr(tos);
										tos.addApc2ParameterToURI(tos.strParam);
									}
								}
							}
						}

						/////////////////////////////////////////////////////////////////////////////////
						// TX SERVER 쪽 JDBC Connection Wrapper Hooking (최초 1회)
						////////////////////////////////////////////////////////////////////////////////
						if(bFirstTxServerRequest == false){
							// The flag is set before the attempt, so a hook that fails with
							// NoClassDefFoundError is logged once and not retried.
							bFirstTxServerRequest = true;
							try{
								ConnectionTrace.setConnectionTrace();
								Logger.info("[Tx-Server] JDBC Connection Wrapper Hooking Success");
							}catch(NoClassDefFoundError e){
								Logger.error("[Tx-Server] JDBC Connection Wrapper Hooking Fail : " + e.getMessage());
							}
						}

					}

				}
				// The root is its own current node, so the first child begin attaches directly
				// under it.
				tos.currentTraceObject = tos;
				TraceThread.setThreadTraceObjects(tos);

				// Arrival counters are shared by all threads, so they are changed only while
				// holding the CommonMonitorThread class lock.
				synchronized (CommonMonitorThread.class) {
					CommonMonitorThread.cntArrival++;
					CommonMonitorThread.cntWebArrival++;
				}

				depth = tos.depth;

				// This is the root depth; traceEnd treats depth 0 with the root as current node as
				// the close of the whole tree.
				return tos.depth;
			}
		} else {
		//////////////////////////////////////////////////////////////
		// 2차 이후 depth 처리
		//////////////////////////////////////////////////////////////
			//////////////////////////////////////////////////////////////
			// THREAD dump(요청된 경우)
			//////////////////////////////////////////////////////////////
			if(tos.dumpStack==true) {
				// When a dump was requested for this tree, tracing is paused and a stack is
				// captured from the running thread. Lines containing the agent's own package or
				// the java.lang.Exception header are dropped. The rest is written after a line
				// with the thread and a timestamp, and then tracing resumes.
				tos.traceEnable = false;
				
				StringBuffer sb = new StringBuffer();
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				new Exception().printStackTrace(new PrintStream(baos));

				StringTokenizer st = new StringTokenizer(baos.toString(), "\n");
				sb.append(tos.executionThread.toString());
				sb.append(" " + Constants.dateFormat.format(new Date(System.currentTimeMillis())));
				sb.append("\n");
				String lineStr = null;
				while(st.hasMoreElements()) {
					lineStr = st.nextToken();
					if(lineStr.indexOf("dalrimex")>-1 || lineStr.indexOf("java.lang.Exception")>-1) {
						continue;
					}

					sb.append(lineStr).append("\n");
				}

				Logger.writeThreadDump(TraceObjects.dumpStackFileName, sb.toString());
				tos.dumpStack = false;
				tos.traceEnable = true;
			}

			//////////////////////////////////////////////////////////////
			// trace enable 여부
			//////////////////////////////////////////////////////////////
			if(Config.traceEnable==false) {
				// The global switch is checked only for child nodes; roots are still created and
				// closed while it is off.
				return depth;
			}

			//////////////////////////////////////////////////////////////
			// apc trace 여부
			//////////////////////////////////////////////////////////////
			if(type==Constants.TYPE_APC && Config.apcTraceEnable==false) {
				return depth;
			}

			/*
			 * 트랜잭션 최대 TRACE LEN 제한
			 */
			if(tos.totalTraceCnt>=Config.maxTraceLen) {
				// totalTraceCnt counts kept and skipped nodes alike, so once it reaches
				// maxTraceLen every further begin in this tree is ignored.
				return depth;
			}
			
			/*
			 * 트랜잭션별 TRACE 수집 length 제한
			 */
			if((tos.traceCnt-tos.truncateCnt)>=Config.traceCollectLen) {
				// traceCnt minus truncateCnt is the number of nodes actually kept. For example,
				// with traceCollectLen 100 and maxTraceLen 1000, after 100 kept nodes further
				// begins are only counted, until the count reaches 1000.
				tos.totalTraceCnt++;
				return depth;
			}
	
			if(type==Constants.TYPE_JAUTOC){
				// Auto-commit calls never become nodes.
				return depth;
			}

			// currentTo is the open node, and any new child attaches under it.
			TraceObject currentTo = tos.currentTraceObject;
			//////////////////////////////////////////////////////////////
			// JDBC 노드 하위 trace 제한
			//////////////////////////////////////////////////////////////
			if(Config.traceSocketIOJDBCEnable==false) {
				if(currentTo!=null && (currentTo.type>=Constants.TYPE_JCONN && currentTo.type<=Constants.TYPE_JRCLOSE)) {
					// When this option is off, nothing is recorded beneath an open JDBC node.
					return depth;
				}
			}

			//////////////////////////////////////////////////////////////
			// 마지막 자식 노드(34~36 타입)가 임계시간 이하이면 제거
			//////////////////////////////////////////////////////////////
			if(currentTo.childTraceObjects.size()>0){
				// A short I/O leaf is removed when something of another type follows it. For
				// example, with a threshold of 10 and a last FIO child whose eTime is 3, a
				// following JDBC begin removes that child and raises truncateCnt, so it no longer
				// counts against traceCollectLen. A following begin of the same I/O type keeps the
				// leaf so that the two can merge.
				prevLastTo = (TraceObject) currentTo.childTraceObjects.get(currentTo.childTraceObjects.size()-1);

				if( (prevLastTo.type==Constants.TYPE_FIO || prevLastTo.type==Constants.TYPE_SIO || prevLastTo.type == Constants.TYPE_NIO)
					&& prevLastTo.type != type && Config.traceTruncThreslhold>=prevLastTo.eTime && tos != prevLastTo ){
					tos.truncateCnt++;

					currentTo.removeChildTraceObject(prevLastTo);
				}
			}

			////////////////////////////////////////////////////////////////////////
			// 현재 노드와 동일 TYPE의 경우 trace하지 않도록 설정
			////////////////////////////////////////////////////////////////////////
			if(currentTo.type>=Constants.TYPE_JCONN && currentTo.type<=Constants.TYPE_MEJBSVR && currentTo.type==type) {
				// For types from TYPE_JCONN through TYPE_MEJBSVR, a nested begin of the same type
				// as the open node is not recorded; it returns -1, so its matching traceEnd does
				// nothing.
				return depth;
			}

			if(type==Constants.TYPE_FIO || type==Constants.TYPE_SIO || type==Constants.TYPE_NIO){
				//////////////////////////////////////////////////////////////
				// IO byte 처리 및 IO 시간 처리
				//////////////////////////////////////////////////////////////
				try {
					// For I/O types, traceFileIO and socketIO pass the byte count and elapsed time
					// as decimal strings; a value that fails to parse leaves that amount at 0.
					if(param!=null){
						ioByteLen = Integer.parseInt((String)param);
					}
					if(secondParam!=null){
						ioElapsedTime = Integer.parseInt((String)secondParam);
					}
				} catch(Exception e){
					// do nothing
				}
			}
			
			try {
				boolean dupCall = false;
				String name = null;

				// File and I/O nodes are named by methodName plus sigParam alone, so a read of
				// "/tmp/a.log" is named "/tmp/a.log(read)".
				if(type != Constants.TYPE_FIO && type != Constants.TYPE_FOPEN && type != Constants.TYPE_FCLOSE &&
					type != Constants.TYPE_NIO && type != Constants.TYPE_SIO){
					name = makeClassMethodName(type, objClass, methodPrefix, methodName, sigParam);
				} else {
					name = methodName+sigParam;
				}
				///////////////////////////////////////////////////////////////
				// 이전 자식과 동일 호출(dup call)인지 확인
				//////////////////////////////////////////////////////////////
				int childSize = currentTo.childTraceObjects.size();
				// A begin matching the last child's type and name merges into it instead of adding
				// a node. For example, two reads of the same file of 100 and 200 bytes give one
				// node whose callCount has risen and whose ioByteLen has grown by 300. The merged
				// node becomes current and depth rises, so the matching traceEnd pops back as
				// usual. APC and APC2 calls always get a node of their own.
				if(childSize > 0 && type != Constants.TYPE_APC &&
				   type != Constants.TYPE_APC2 ){
					TraceObject prevTo = (TraceObject)currentTo.childTraceObjects.get(childSize-1);
					if(prevTo.type==type && prevTo.name.equals(name)){
						tos.currentTraceObject = prevTo;
						prevTo.callCount++;


						// IO BYTE 처리
						prevTo.ioByteLen+=ioByteLen;

						////////////////////////////////////////////////////////////
						// IO TIME 처리
						////////////////////////////////////////////////////////////
						prevTo.eTime+=ioElapsedTime;

						// depth 증가
						tos.depth = tos.depth + 1;

						depth = tos.depth;
						dupCall = true;
					}
				}
	
				// Only new nodes raise traceCnt; merged calls leave it unchanged, so merges do not
				// use up the traceCollectLen budget.
				if(dupCall == false){
					// trace len 증가
					tos.traceCnt++;

					tos.totalTraceCnt++;
					
					TraceObject newTo = new TraceObject(type, name);

					newTo.parentTraceObject = currentTo;
					newTo.setParamObj(param);

					///////////////////////////////////////////////////////////
					// apc2 method config 설정
					///////////////////////////////////////////////////////////
					if(methodName!=null && type == Constants.TYPE_APC2) {
						// In dynamic profile mode the APC2 config is keyed by name plus signature;
						// otherwise it is keyed by the bare name.
						if(Config._dynamicProfileModeEnable==true){
							newTo.setApc2MethodConfig(methodName+sigParam);
						}else{
							newTo.setApc2MethodConfig(methodName);
						}
					}

					// IO BYTE 처리
					newTo.ioByteLen += ioByteLen;

					////////////////////////////////////////////////////////////
					// IO TIME 처리
					////////////////////////////////////////////////////////////
					newTo.eTime += ioElapsedTime;

					if( type == Constants.TYPE_JSP && secondParam!=null ){
						// For JSP nodes, a non-null second parameter replaces the first as the
						// stored parameter.
						newTo.setParamObj(secondParam);
					}

					currentTo.addChildTraceObject(newTo);
	
					// depth 증가
					tos.depth = tos.depth + 1;
					// The node records its own depth, which is one deeper than its parent.
					newTo.depth	= tos.depth;

					depth = tos.depth;
					// The new node becomes current, so nested begins attach under it until its
					// traceEnd moves back to the parent.
					tos.currentTraceObject = newTo;
				}
			}catch(Exception e){
				// Any failure while building the node returns -1, so the caller's traceEnd ignores
				// it.
				return -1;
			}
		}

		return depth;
	}

	/*
	 * trace file open
	 */
	public static String traceOpenFileRead(FileInputStream input, File file){
		String result = "Unknown";

		try{
			result = file.getCanonicalPath();
			traceFileReadOpen(result);
		}catch(Exception e){
			Logger.error(Util.excpetionToStacktraceString(e));
		}
		return result;
	}

	/*
	 * trace write file open
	 */
	public static String traceWriteFileOpen(FileOutputStream fos, File file){
		String result = "Unknown";

		try{
			result = file.getCanonicalPath();
			traceFileWriteOpen(result);
		}catch(Exception e){
			Logger.error(Util.excpetionToStacktraceString(e));
		}
		return result;
	}

	/*
	 * write file open
	 */
	public static void traceFileWriteOpen(String fileName){
		traceFileOpen(fileName, true);
	}

	/*
	 * read file open
	 */
	public static void traceFileReadOpen(String fileName){
		traceFileOpen(fileName, false);
	}

	/**
	 * Records the open as a leaf: begin and end run back to back, so the node is current only
	 * briefly. It is named by the file name plus "(readOpen)" or "(writeOpen)".
	 */
	private static void traceFileOpen(String fileName, boolean bWrite){

		/*
		 * first request check
		 */
		if(bFirstRequest == false){
			return;
		}

		/*
		 * start trace
		 */
		if(Config.traceFileIOEnable==false) {
			return;
		}
		
		// The empty parameter is non-null, which keeps it clear of the null check that applies
		// when no tree exists.
		int depth = TraceGW.traceBegin(null, Constants.TYPE_FOPEN, "", "", fileName, bWrite ? "(writeOpen)" : "(readOpen)", 1);
		if(depth == -1){
			return;
		}

		////////////////////////////////////////////////////////////////////
		// trace end
		////////////////////////////////////////////////////////////////////
		TraceGW.traceEnd(null, Constants.TYPE_FOPEN, null, fileName, null, depth);
	}

	/*
	 * write file close
	 */
	public static void traceFileWriteClose(String fileName){
		traceFileClose(fileName, true);
	}
	/*
	 * file close
	 */
	public static void traceFileReadClose(String fileName){
		traceFileClose(fileName, false);
	}

	/**
	 * Records the close as a leaf named by the file name plus "(readClose)" or "(writeClose)", in
	 * the same way as traceFileOpen.
	 */
	private static void traceFileClose(String fileName, boolean bWrite){

		/*
		 * first request check
		 */
		if(bFirstRequest == false){
			return;
		}

		/*
		 * start trace
		 */
		if(Config.traceFileIOEnable==false) {
			return;
		}
		int depth = TraceGW.traceBegin(null, Constants.TYPE_FCLOSE, "", "", fileName, bWrite ? "(writeClose)" : "(readClose)", 1);
		if(depth == -1){
			return;
		}

		////////////////////////////////////////////////////////////////////
		// trace end
		////////////////////////////////////////////////////////////////////
		TraceGW.traceEnd(null, Constants.TYPE_FCLOSE, null, fileName, null, depth);
	}

	/*
	 * file read
	 */
	public static void traceFileRead(String fileName, byte[] readByte, long sTime, long eTime){
		/*
		 * first request check
		 */
		if(bFirstRequest == false){
			return;
		}
		/*
		 * start trace
		 */
		if(Config.traceFileIOEnable==false) {
			return;
		}
		
		int length = readByte.length;
		if(length>0){
			// The global disk-read counter grows before any per-thread check, so bytes are counted
			// even when this thread has no tree.
			CommonMonitorThread.Resource.ioDiskRead+=length;
		}

		// The elapsed time is the difference of the two times, cast to int before it is passed to
		// traceBegin as a string.
		traceFileIO(fileName, length, (int)(eTime - sTime), false);
	}
	public static void traceFileRead(String fileName, int length, long sTime, long eTime){
		/*
		 * first request check
		 */
		if(bFirstRequest == false){
			return;
		}

		if(Config.traceFileIOEnable==false) {
			return;
		}

		// A length of -1 is neither counted here nor traced, because traceFileIO returns at once
		// for -1.
		if(length>0){
			CommonMonitorThread.Resource.ioDiskRead+=length;
		}

		traceFileIO(fileName, length, (int)(eTime - sTime), false);
	}

	/*
	 * write file
	 */
	public static void traceFileWrite(String fileName, byte[] bytes, long sTime, long eTime){
		/*
		 * first request check
		 */
		if(bFirstRequest == false){
			return;
		}

		/*
		 * start trace
		 */
		if(Config.traceFileIOEnable==false) {
			return;
		}
		
		int length = bytes.length;
		if(length>0){
			// The disk-write counter is updated before the per-thread checks, as for reads.
			CommonMonitorThread.Resource.ioDiskWrite+=length;
		}
		traceFileIO(fileName, length, (int)(eTime - sTime), true);
	}

	public static void traceFileWrite(String fileName, int length, long sTime, long eTime){
		/*
		 * first request check
		 */
		if(bFirstRequest == false){
			return;
		}

		/*
		 * start trace
		 */
		if(Config.traceFileIOEnable==false) {
			return;
		}
		
		if(length>0){
			CommonMonitorThread.Resource.ioDiskWrite+=length;
		}
		traceFileIO(fileName, length, (int)(eTime - sTime), true);
	}
	
	/**
	 * Adds or merges an FIO node for one read or write. Because FIO cannot start a root, it does
	 * nothing unless a tree is already open on this thread.
	 */
	private static void traceFileIO(String fileName, int byteCount, int elapsedTime, boolean bWrite){

		if(bFirstRequest == false){
			return;
		} 

		if(Config.traceFileIOEnable == false){
			return;
		}

		if(fileName == null){
			return;
		}

		if(byteCount == -1){
			return;
		}

		TraceObjects tos = TraceThread.getThreadTraceObjects();
		if(tos==null) {
			return;
		}

		// The byte count and time are passed as strings so that traceBegin can parse them into
		// ioByteLen and eTime, or add them to a merged node.
		int depth = TraceGW.traceBegin(null, Constants.TYPE_FIO, 
																		Integer.toString(byteCount), 
																		Integer.toString(elapsedTime),
																		"", 
																		fileName, 
																		bWrite ? "(write)" : "(read)",
																		1);
		if(depth == -1){
			return;
		}
		////////////////////////////////////////////////////////////////////
		// trace end
		////////////////////////////////////////////////////////////////////
		TraceGW.traceEnd(null, Constants.TYPE_FIO, null, fileName, null, depth);
	}

	/**
	 * Records one socket transfer of the caller-given type, named by desc alone because the
	 * signature is empty. A consecutive transfer with the same type and desc merges into the
	 * previous node.
	 */
	public static void socketIO(int type, boolean bWrite, String desc, int len, long sTime, long eTime) {
		if(bFirstRequest == false){
			return;
		} 
		if(Config.traceSocketIOEnable == false){
			return;
		}
		
		TraceObjects tos = TraceThread.getThreadTraceObjects();
		if(tos==null) {
			return;
		}

		int depth = TraceGW.traceBegin(null, type, 
																		Integer.toString(len), 
																		Integer.toString((int)(eTime-sTime)),
																		"", 
																		desc, 
																		"", 
																		1);
		if(depth == -1){
			return;
		}
		////////////////////////////////////////////////////////////////////
		// trace end
		////////////////////////////////////////////////////////////////////
		TraceGW.traceEnd(null, type, null, desc, null, depth);
	}

	/**
	 * Each primitive return value is turned into its String form before the call reaches the full
	 * traceEnd; the overloads without a throwable pass null.
	 */
	public static void traceEnd(Object objClass, int type, String prefixMethod, String methodName, String sigParam, int depth, boolean retVal) {
		traceEnd(objClass, type, prefixMethod, methodName, sigParam, depth, String.valueOf(retVal), null);
	}

	public static void traceEnd(Object objClass, int type, String prefixMethod, String methodName, String sigParam, int depth, boolean retVal, Throwable throwable) {
		traceEnd(objClass, type, prefixMethod, methodName, sigParam, depth, String.valueOf(retVal), throwable);
	}

	public static void traceEnd(Object objClass, int type, String prefixMethod, String methodName, String sigParam, int depth, char retVal) {
		traceEnd(objClass, type, prefixMethod, methodName, sigParam, depth, String.valueOf(retVal), null);
	}

	public static void traceEnd(Object objClass, int type, String prefixMethod, String methodName, String sigParam, int depth, char retVal, Throwable throwable) {
		traceEnd(objClass, type, prefixMethod, methodName, sigParam, depth, String.valueOf(retVal), throwable);
	}

	public static void traceEnd(Object objClass, int type, String prefixMethod, String methodName, String sigParam, int depth, byte retVal) {
		traceEnd(objClass, type, prefixMethod, methodName, sigParam, depth, String.valueOf(retVal), null);
	}

	public static void traceEnd(Object objClass, int type, String prefixMethod, String methodName, String sigParam, int depth, byte retVal, Throwable throwable) {
		traceEnd(objClass, type, prefixMethod, methodName, sigParam, depth, String.valueOf(retVal), throwable);
	}

	public static void traceEnd(Object objClass, int type, String prefixMethod, String methodName, String sigParam, int depth, short retVal) {
		traceEnd(objClass, type, prefixMethod, methodName, sigParam, depth, String.valueOf(retVal), null);
	}

	public static void traceEnd(Object objClass, int type, String prefixMethod, String methodName, String sigParam, int depth, short retVal, Throwable throwable) {
		traceEnd(objClass, type, prefixMethod, methodName, sigParam, depth, String.valueOf(retVal), throwable);
	}

	public static void traceEnd(Object objClass, int type, String prefixMethod, String methodName, String sigParam, int depth, int retVal) {
		traceEnd(objClass, type, prefixMethod, methodName, sigParam, depth, String.valueOf(retVal), null);
	}

	public static void traceEnd(Object objClass, int type, String prefixMethod, String methodName, String sigParam, int depth, int retVal, Throwable throwable) {
		traceEnd(objClass, type, prefixMethod, methodName, sigParam, depth, String.valueOf(retVal), throwable);
	}

	public static void traceEnd(Object objClass, int type, String prefixMethod, String methodName, String sigParam, int depth, long retVal) {
		traceEnd(objClass, type, prefixMethod, methodName, sigParam, depth, String.valueOf(retVal), null);
	}

	public static void traceEnd(Object objClass, int type, String prefixMethod, String methodName, String sigParam, int depth, long retVal, Throwable throwable) {
		traceEnd(objClass, type, prefixMethod, methodName, sigParam, depth, String.valueOf(retVal), throwable);
	}

	public static void traceEnd(Object objClass, int type, String prefixMethod, String methodName, String sigParam, int depth, float retVal) {
		traceEnd(objClass, type, prefixMethod, methodName, sigParam, depth, String.valueOf(retVal), null);
	}

	public static void traceEnd(Object objClass, int type, String prefixMethod, String methodName, String sigParam, int depth, float retVal, Throwable throwable) {
		traceEnd(objClass, type, prefixMethod, methodName, sigParam, depth, String.valueOf(retVal), throwable);
	}

	public static void traceEnd(Object objClass, int type, String prefixMethod, String methodName, String sigParam, int depth, double retVal) {
		traceEnd(objClass, type, prefixMethod, methodName, sigParam, depth, String.valueOf(retVal), null);
	}

	public static void traceEnd(Object objClass, int type, String prefixMethod, String methodName, String sigParam, int depth, double retVal, Throwable throwable) {
		traceEnd(objClass, type, prefixMethod, methodName, sigParam, depth, String.valueOf(retVal), throwable);
	}

	public static void traceEnd(Object objClass, int type, String prefixMethod, String methodName, String sigParam, int depth, Object retVal) {
		traceEnd(objClass, type, prefixMethod, methodName, sigParam, depth, retVal, null);
	}

	/**
	 * This overload takes the throwable before the depth and returns the full method's result.
	 */
	public static int traceEnd(Object objClass, int type, String prefixMethod, String methodName, String sigParam, Throwable throwable, int depth) {
		return traceEnd(objClass, type, prefixMethod, methodName, sigParam, depth, null, throwable);
	}

	public static void traceEnd(Object objClass, int type, String prefixMethod, String methodName, String sigParam, int depth) {
		traceEnd(objClass, type, prefixMethod, methodName, sigParam, depth, null, null);
	}

	/**
	 * Closes the current node, or the whole tree when depth is 0 and the root is current. It
	 * returns 1 for the two early exception cases and -1 on every other path.
	 */
	public static int traceEnd(Object objClass, int type, String prefixMethod, String methodName, String sigParam, int depth, Object retVal, Throwable throwable) {
		String excpetionClassName = null;

		//////////////////////////////////////////////////////////////////
		// was backend service trace 여부, socket connect관련 trace 함수 호출
		//////////////////////////////////////////////////////////////////
		if( Config.wasBackEndServiceTrace == true && type==Constants.TYPE_SOPEN && objClass instanceof Socket ){
			// Back-end connection reporting runs for every socket open that passes the Socket
			// instance, before any depth check.
			WasPredict.getIntance().connectBackEnd( (Socket)objClass );
		}
		
		if(depth==-1 && throwable!=null && throwable instanceof FemException){
			// A FemException on a call that opened nothing ends here, leaving the tree untouched.
			return 1;
		}
		
		//////////////////////////////////////////////////////////////////////////////////////////////////////////////
		// RejectException으로 종료된 경우 trace 종료 처리
		//////////////////////////////////////////////////////////////////////////////////////////////////////////////
		if(throwable!=null && depth==-1 && (type == Constants.TYPE_SERVLET || type == Constants.TYPE_JSP) && (throwable instanceof RejectException)){
			// A servlet or JSP rejected before its node opened still has its tree ended, published
			// and cleared, so the thread does not keep a stale tree.
			TraceObjects tos = TraceThread.getThreadTraceObjects();
			if(tos!=null){
				tos.traceEnd();
				TraceThread.addTraceObjects(tos);
				TraceThread.clearThreadTraceObjects(tos);
			}
			return 1;
		}
		
		if(depth < 0){
			return -1;
		}
		
		/*
		 * license key check
		 */
		if(type!=43){
			// Under a lite edition or an invalid license, ending any non-43 node adds a type 43
			// leaf carrying the message. This does not recurse further, because those nested calls
			// use type 43.
			if(Config.isLiteVersion()==true) {
				int quavilixCallDepth = TraceGW.traceBegin("", 43, "", "Can't Support Trace, ", "Enterprise Edition Only", "", 0);
				TraceGW.traceEnd("", 43, "Can't Support Trace, ", "Enterprise Edition Only", "", quavilixCallDepth, "");
			}
			if(Config.isValidLicense() == false){
				String msg = L.getLicenseKeyMessage();
				int quavilixCallDepth = TraceGW.traceBegin("", 43, "", "Can't Support Trace, ", msg, "", 0);
				TraceGW.traceEnd("", 43, "Can't Support Trace, ", msg, "", quavilixCallDepth, "");
			}
		}
		
		TraceObjects tos = TraceThread.getThreadTraceObjects();
		if(tos==null) {
			if(depth==0) {
				Thread thisThread = Thread.currentThread();
				// Only a missing root close is logged; a missing tree at a deeper level returns
				// silently.
				Logger.warn("traceEnd:" + "Not Found TraceObjects, Thread Info[isAlive="+thisThread.isAlive()+",isDaemon="+thisThread.isDaemon()+",isInterrupted="+thisThread.isInterrupted());
			}
			return -1;		
		}

		// The node closed is whatever is current, not looked up by depth, so begins and ends must
		// be strictly nested; depth only selects closing the root or closing a child.
		TraceObject currentTo = tos.currentTraceObject;

		///////////////////////////////////////////////////////////////////////////////
		// exception 처리
		////////////////////////////////////////////////////////////////////////////////
		if(throwable!=null){
			excpetionClassName = throwable.getClass().getName();
			// The exception is stored on the node only when its class name is configured for
			// exception tracing.
			if(Config.isExceptionTrace(excpetionClassName)==true){
				currentTo.uncaughtException = throwable;
			}
		}

		try {
			if(depth==0 && currentTo instanceof TraceObjects ){
				synchronized (CommonMonitorThread.class) {
					// Completion and failure counters are shared, so they change only under the
					// CommonMonitorThread class lock.
					CommonMonitorThread.cntProcess++;
					CommonMonitorThread.cntWebProcess++;
				}
				
				if(throwable!=null){
					tos.success = false;
					synchronized (CommonMonitorThread.class) {
						CommonMonitorThread.cntFail++;
					}
				}

				//ConnectionTrace에 tos를 넘겨줌
				if(tos.httpServletRequest!=null && Config.femInjectionEnable==true){
					// When a servlet request is present and injection is enabled, the finished
					// root is handed to the connection tracer before it is published.
					ConnectionTraceInterface ct = HookGW.getConnectionTracer();
					if(ct!=null){
						try{
							ct.injectionFem(tos);
						}catch(AbstractMethodError e){
							if(!bInjectionFemErrorPrint){
								Logger.warn("ConnectionTraceInterface injection Front Fail(AbstractMethodError), " + e.getMessage());
							}
							bInjectionFemErrorPrint = true;
						}catch(NoClassDefFoundError e){
							if(!bInjectionFemErrorPrint){
								Logger.warn("ConnectionTraceInterface injection Front Fail(NoClassDefFoundError), " + e.getMessage());
							}
							bInjectionFemErrorPrint = true;
						}
					}
				}

				// A NONE_J2EE root also runs the node-level end with the method name and return
				// value before the tree-level end.
				if(type==Constants.TYPE_NONE_J2EE){
					currentTo.traceEnd(tos, methodName, retVal);
				}
	
				//현재 trace 종료 시간 설정
				tos.traceEnd();

				synchronized (CommonMonitorThread.class) {
					CommonMonitorThread.timeTotalResponse += tos.eTime;
				}
				if(retVal != null){
					tos.strRetVal = tos.makeParamRetString(retVal);
				}

				// Publishing comes before clearing, and after clearing the next root begin on this
				// thread starts a new tree.
				TraceThread.addTraceObjects(tos);
				TraceThread.clearThreadTraceObjects(tos);
			} else {

				// The parent becomes current before the node is finished, so the next begin
				// attaches beside this node, not under it.
				tos.currentTraceObject = currentTo.parentTraceObject;

				if(type==Constants.TYPE_JCONN){
					String url = (currentTo.getParam()==null ? "" : currentTo.getParam().toString());

					// A JDBC connection whose URL contains ":@" or ":?" is re-typed as
					// TYPE_JPCONN, and its return text is cut at the first "^"; for example,
					// "conn^123" becomes "conn".
					if(url.indexOf(":@")>-1 || url.indexOf(":?")>-1){
						currentTo.type = Constants.TYPE_JPCONN;
						if(retVal!=null){
							String ret = retVal.toString();
							int idx = ret.indexOf("^");
							if(idx>-1){
								retVal = ret.substring(0, idx);
							}
						}
					}
				}
				currentTo.traceEnd(tos, methodName, retVal);

				// Depth falls by one here, matching the increase made by the begin that opened or
				// merged this node.
				tos.depth=tos.depth-1;

			}
		}catch(Exception e) {
			e.printStackTrace();
			// If closing the root fails, the thread slot is still cleared, so the next request on
			// this thread starts a new tree.
			if(depth==0 && currentTo instanceof TraceObjects){
				TraceThread.clearThreadTraceObjects(tos);
			}
		}

		return -1;
	}

	/**
	 * SQL node types are named by methodName alone. Other types join prefix, a space, the name and
	 * the signature; for example, "Foo", "run" and "()" give "Foo run()". With a non-null object
	 * and a null prefix the result is "". With both null, string concatenation gives "null run()".
	 */
	private static String makeClassMethodName(int type, Object obj, String methodPrefix, String methodName, String sigParam) {
		if(type == Constants.TYPE_JPSQL || type == Constants.TYPE_JSSQL || 
		   type == Constants.TYPE_JCSQL){
			return methodName;
		}
		
		if(obj != null){
			return (methodPrefix == null ? "" : methodPrefix + " " + methodName+sigParam);
		}
		return methodPrefix + " " + methodName+sigParam;
	}

	public static void setCommonBindValue(Object objClass, int type, int pos, Object value){
	}

	public static void setBindValue(Object objClass, int type, int pos, Date value, String methodName){
		setCommonBindValue(objClass, type, pos, String.valueOf(value));
	}

	public static void setBindValue(Object objClass, int type, int pos, Object value, String methodName){
		// A null object is replaced by the text "null" before it is passed on; the other overloads
		// pass String.valueOf of their value.
		if(value==null){
			value = "null";
		}
		setCommonBindValue(objClass, type, pos, String.valueOf(value));
	}
	public static void setBindValue(Object objClass, int type, int pos, boolean value, String methodName){
		setCommonBindValue(objClass, type, pos, String.valueOf(value));
	}

	public static void setBindValue(Object objClass, int type, int pos, char value, String methodName){
		setCommonBindValue(objClass, type, pos, String.valueOf(value));
	}

	public static void setBindValue(Object objClass, int type, int pos, byte value, String methodName){
		setCommonBindValue(objClass, type, pos, String.valueOf(value));
	}

	public static void setBindValue(Object objClass, int type, int pos, short value, String methodName){
		setCommonBindValue(objClass, type, pos, String.valueOf(value));
	}

	public static void setBindValue(Object objClass, int type, int pos, int value, String methodName){
		setCommonBindValue(objClass, type, pos, String.valueOf(value));
	}

	public static void setBindValue(Object objClass, int type, int pos, long value, String methodName){
		setCommonBindValue(objClass, type, pos, String.valueOf(value));
	}

	public static void setBindValue(Object objClass, int type, int pos, float value, String methodName){
		setCommonBindValue(objClass, type, pos, String.valueOf(value));
	}

	public static void setBindValue(Object objClass, int type, int pos, double value, String methodName){
		setCommonBindValue(objClass, type, pos, String.valueOf(value));
	}

	/*
	 * 현재 trace 노드의 타입 가져오기
	 */
	public static int getTraceTopType(){
		if(Config.isAgentEnabled()==false) {
			return -1;
		}

		TraceObjects tos = TraceThread.getThreadTraceObjects();
		if(tos==null) {
			return -1;
		}
		
		try {
			return tos.currentTraceObject.type;
		}catch(Exception e) {
			//do nothing
		}
		return -1;
	}

	/*
	 * agent,threadId,sTime,statementHashCode
	 */
	public static String getApplicationInfo(int stmtHashCode){
		StringBuffer appInfo = new StringBuffer();

		/*
		 * trace SQL application info 옵션
		 */
		if(Config.traceJdbcApplicationInfo == false){
			return null;
		}

		TraceObjects tos = TraceThread.getThreadTraceObjects();
		if(tos==null) {
			return null;
		}
		
		if(tos.traceEnable==false){
			return null;
		}
		
		try{
			appInfo.append(Config.getAgentNameDirect());
			appInfo.append(",").append(tos.threadId);
			appInfo.append(",").append(tos.sTime);
			appInfo.append(",").append(stmtHashCode);

			return appInfo.toString();		
		}catch(Exception e) {
			// do nothing
		}

		return null;
	}
}
