/*
 * Starts or polls a LogTailerThread for one log file per client address and file name. Running
 * tailers live in the static thLogTailMap, which every instance shares, with at most ten at a
 * time. Each request refreshes checkTime. When cleanSession is called 20 seconds or more after the
 * latest request, it stops and removes every tailer through stopAll. Replies carry no opcode byte,
 * only the tailer's toProtocol() text or a status message.
 */
package com.dalrimex.j2ee.agent.client.processor;

import com.dalrimex.j2ee.agent.Constants;
import com.dalrimex.j2ee.agent.config.Config;
import com.dalrimex.j2ee.agent.thread.LogTailerThread;
import com.dalrimex.j2ee.agent.util.ConvUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * <pre>
 * 설명 : Log Viewer 처리구현
 * </pre>
 * 
 */
public class AgentLogFileLogTailer extends PacketProcessor {
	
	public static final String PROTOCOL_NAME = "GetAgentLogFileTailer";  // 로그Tail 정보요청
	
	private String fileName ="";
	
	/**
	 * The key is the client IP followed by the file name. The map is a plain HashMap shared by all
	 * requests and by cleanSession.
	 */
	public static Map thLogTailMap = new HashMap();
	private static long checkTime = System.currentTimeMillis();
	
	public AgentLogFileLogTailer(){
		super(PROTOCOL_NAME);
	}
	
	public void process(BufferedInputStream bis, BufferedOutputStream bos, int requestDataSize) throws IOException {
		byte[] bsContents = "LogTailFail".getBytes(); 
		
		byte[] bsProtocol = null;
		byte opCode = 'V';
		FileInputStream fs = null;
		boolean isReady = false;
		// Updated before the request is read, so even a failing request keeps the tailers alive
		// for another 20 seconds.
		checkTime = System.currentTimeMillis();
		try {
			super.readRequest(bis, bos, requestDataSize);
			int pos = 0;
			ConvUtil.bytesToInt(inBytes);
			pos +=Constants.INTERGER_SIZE;
			fileName = ConvUtil.bytesToString(inBytes,pos);
			String filefullPath = new StringBuffer(String.valueOf(Config.getAgentLogDir())).append(File.separator).append(fileName).toString();
			
			String key = getUniquKey();
			
			try {
				if (!isInsideDir(String.valueOf(Config.getAgentLogDir()), new File(filefullPath))) {
					throw new IOException("Invalid log file name");
				}
				// At ten tailers, a client without its own tailer gets this message. A client
				// whose key already exists still gets its output from the lookup below.
				if ( thLogTailMap.size() >= 10 ) {
					bsContents = "Exceeded Elevsior Agent Log Viewer : 10 ".getBytes();
				}
				
				// Only a thread whose setLogFileName returned true is started and stored, so the
				// map holds only running tailers.
				if ( thLogTailMap.size() < 10 && thLogTailMap.containsKey(key) == false ) {
					LogTailerThread thLogtail = new LogTailerThread();
					isReady = thLogtail.setLogFileName(filefullPath);
					if ( isReady ) {
						thLogtail.start();
						thLogTailMap.put(key, thLogtail);
					} else {
						bsContents = "Not Started Log Tail".getBytes();
					}
				}

				// On a first request this returns the new tailer's first output, and later
				// requests with the same key just poll it. The else branch here means
				// setLogFileName failed.
				if ( thLogTailMap.containsKey(key) ) {
					LogTailerThread thOwner = (LogTailerThread)thLogTailMap.get(key);
					bsContents = thOwner.toProtocol().getBytes();
				} else if ( thLogTailMap.size() < 10 ) {
					bsContents = "Not Started Log Tail".getBytes();
				}
			
			} catch(Exception e ) {
				bsContents = new StringBuffer("Agent File Read Error : ").append(e.getMessage()).toString().getBytes();
			} finally {
				if ( fs != null ) {
					try {
						fs.close(); 
					}catch(Exception e2) {}
				}
				
			}
			
		} catch(Throwable th ) {
		  th.printStackTrace();
		}
		bsProtocol = new byte[bsContents.length];
		System.arraycopy(bsContents, 0,bsProtocol, 0, bsContents.length);
		super.sendResponse(bos, bsProtocol);
	}
	
	private static boolean isInsideDir(String baseDir, File file) throws IOException {
		String base = new File(String.valueOf(baseDir) + File.separator).getCanonicalPath();
		if (!base.endsWith(File.separator)) {
			base = base + File.separator;
		}
		return file.getCanonicalPath().startsWith(base);
	}

	/**
	 * Returns the key for this client and file; the overview example at 478 shows the format.
	 */
	private String getUniquKey() {
		String remoteUser = getClientIp();
		
		return new StringBuffer(String.valueOf(remoteUser)).append(fileName).toString();
	}
	
	/**
	 * Each tailer's own stopAll is called before it is removed through the iterator. Removing this
	 * way avoids a ConcurrentModificationException while iterating.
	 */
	protected static void stopAll() {
		if ( thLogTailMap.size() > 0) { 
			Set keys = thLogTailMap.keySet();
			Iterator iter = keys.iterator();
			String key;
			LogTailerThread thLogTail = null;
			while( iter.hasNext()) {
				key = (String)iter.next();
				thLogTail = (LogTailerThread)thLogTailMap.get(key);
				thLogTail.stopAll();
				iter.remove();
			}	
		}
		
	}
	
	/**
	 * If the last request came at time t, a call at t+19999 ms does nothing and a call at t+20000
	 * ms stops everything. This stops the tailers of all clients, not just an idle one.
	 */
	public static void cleanSession() {
		long runningTime = System.currentTimeMillis();
		long progressTime = runningTime - checkTime;
		if ( progressTime >= 20000) {
			stopAll();
		}
	}
}
