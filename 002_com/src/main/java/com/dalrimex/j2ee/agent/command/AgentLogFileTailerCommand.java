/*
 * Starts or reuses a background LogTailerThread for a log file under the agent log directory and
 * replies with a line count followed by text lines, including the thread's current protocol
 * output. Threads are kept in the static tailerThreads map, keyed by requesting host name plus
 * file name, so repeated requests from the same host for one file share one thread. Each request
 * refreshes lastAccessTime, which stopIdleTailers checks to stop every thread after 20 seconds
 * without requests.
 */
package com.dalrimex.j2ee.agent.command;

import com.dalrimex.j2ee.agent.config.Config;
import com.dalrimex.j2ee.agent.log.Logger;
import com.dalrimex.j2ee.agent.thread.LogTailerThread;
import com.dalrimex.j2ee.agent.util.Util;
import com.dalrimex.j2ee.common.util.CommonByteArrayOutput;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 실시간으로 로그 파일을 읽어서 전송합니다.
 */ 
public class AgentLogFileTailerCommand extends AbstractCommand {
	public static final String COMMAND_NAME = "AgentLogFileTailer";

	public AgentLogFileTailerCommand(){
		super(COMMAND_NAME);
	}
	
	private String logFileName = "";
	/**
	 * Shared by all instances and guarded by synchronizing on the map itself; it holds at most 10
	 * threads because new ones are refused at that size.
	 */
	public static Map tailerThreads = new HashMap();
	private static long lastAccessTime = System.currentTimeMillis();
	
	public void execute() throws IOException {
		byte[] logTailFailCode = "LogTailFail".getBytes();
		// Refreshed before anything else, so even a failing request counts as activity for
		// stopIdleTailers.
		lastAccessTime = System.currentTimeMillis();
		try { 
			  logFileName = this.header.readString();
			  String absoluteLogFileName = Config.getAgentLogDir() + File.separator + logFileName;
			  String key = getTailerKey();
			  
			  CommonByteArrayOutput writer = new CommonByteArrayOutput();
			  List displayLines = new ArrayList();
			  try {
				  synchronized (tailerThreads) {
				  // At the 10-thread limit no thread is started, but a request whose key already
				  // exists still gets its thread's output added below the warning line.
				  if (tailerThreads.size() >= 10 ) {
					  displayLines.add("Exceeded Elevsior Agent Log Viewer : 10 ");
				  } else if (!tailerThreads.containsKey(key)){
						LogTailerThread thread = new LogTailerThread();
						// The path must resolve inside the log directory before the file name is
						// handed to the thread; the thread is started and stored only when both
						// checks pass.
						boolean isReady = isInsideDir(new File(Config.getAgentLogDir() + File.separator), new File(absoluteLogFileName))
								&& thread.setLogFileName(absoluteLogFileName);
						if (isReady) {
							thread.start();
							tailerThreads.put(key, thread);
						} else { 
							displayLines.add("is not Ready  Log Tailing");
						}
					}
				
					if(tailerThreads.containsKey(key)) {
						LogTailerThread tailerThread = (LogTailerThread)tailerThreads.get(key);
						displayLines.add(tailerThread.toProtocol());
						
					} else {
						displayLines.add("Not Started Log Tail");
					}
				  }
					
				// 바디를 만든다 
				writer.writeDecimal(displayLines.size()); // 줄 수 
				for (Iterator iter = displayLines.iterator(); iter.hasNext();) {
					String string = (String) iter.next();
					writer.writeText(string);
				}
				
				// 응답 데이터 전송 
				this.sendResponse( this.response.write(writer, true ).toByteArray() );
				return ;
			  } catch (Exception e) {
					// Lines gathered before the failure are kept and the error line is appended,
					// so the reply keeps the count-then-lines layout.
					displayLines.add("Agent File Read Error : " + e.getMessage() );
					CommonByteArrayOutput errorWriter = new CommonByteArrayOutput();
					errorWriter.writeDecimal(displayLines.size());
					for (Iterator iter = displayLines.iterator(); iter.hasNext();) {
						errorWriter.writeText((String) iter.next());
					}
					this.sendResponse( this.response.write(errorWriter, true ).toByteArray() );
			} 
		} catch (Throwable t) {
			// Failures outside the inner block, such as reading the file name, are logged with a
			// stack trace and get no reply.
			Logger.error(  Util.excpetionToStacktraceString(t));
		}

	}
	/**
	 * Host name and file name are joined with no separator.
	 */
	private String getTailerKey() {
		return request.hostName+logFileName;
	}

	/**
	 * Both paths are made canonical so ".." and links are resolved first; the added trailing
	 * separator keeps "/logs2/a" from matching directory "/logs".
	 */
	private static boolean isInsideDir(File dir, File file) throws IOException {
		String dirPath = dir.getCanonicalPath();
		if (!dirPath.endsWith(File.separator)) {
			dirPath = dirPath + File.separator;
		}
		return file.getCanonicalPath().startsWith(dirPath);
	}
		
	protected static void stopAllTailers() {
		synchronized (tailerThreads) {
		if (tailerThreads.size() > 0) {
			Set keys = tailerThreads.keySet();
			for (Iterator iter = keys.iterator(); iter.hasNext();) {
				String key = (String) iter.next();
				LogTailerThread tailer = (LogTailerThread)tailerThreads.get(key);
				tailer.stopAll(); 
				// Removing through the iterator empties the map while walking it without a
				// ConcurrentModificationException.
				iter.remove();
			}
		}
		}
	}
	/**
	 * 특정 시간 동안 사용이 없을 경우 중지 한다.  
	 */
	public static void stopIdleTailers() {
		// Stops all tailers together, not only idle ones, once 20000 ms pass since the last
		// request from any host.
		if (((System.currentTimeMillis() -lastAccessTime ) >= 20000)) {
			stopAllTailers();
		}
	}
}
