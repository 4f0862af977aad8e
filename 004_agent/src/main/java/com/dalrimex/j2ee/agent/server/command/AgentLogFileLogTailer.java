/*
 * Serves a command that starts or reuses a tail of one file in the agent log directory and replies
 * with that tail's current output. Tailer threads live in a shared static map keyed by the
 * requester's IP plus the file name, with at most 10 at a time, and every access to the map is
 * synchronized on it. Each request refreshes checkTime, and cleanSession stops and removes all
 * tailers once 20 seconds pass without a request.
 */
package com.dalrimex.j2ee.agent.server.command;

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

public class AgentLogFileLogTailer extends PacketProcessor{
	public static final String PROTOCOL_NAME = "AgentLogFileTailer";
	private String fileName ="";
	public static Map thLogTailMap = new HashMap();
	private static long checkTime = System.currentTimeMillis();

	
	public AgentLogFileLogTailer(){
		super(PROTOCOL_NAME);
	}
	
	@Override
	public void process() throws IOException {
		byte[] bsFail = "LogTailFail".getBytes();
		byte opCode = 86;
		boolean isReady = false;
		// Refreshing checkTime on every request, including a failing one, keeps cleanSession from
		// stopping tailers while a viewer is still polling.
		checkTime = System.currentTimeMillis();
		try{
			fileName =cbi.readString();
			String filefullPath = Config.getAgentLogDir() + File.separator + fileName;
			String key = getUniquKey();
			CommonByteArrayOutput result = new CommonByteArrayOutput();
			List<String> msgList = new ArrayList<String>();	
			try {
				synchronized (thLogTailMap) {
				// With 10 or more tailers no new one is created, but a requester whose key is
				// already in the map still gets its tailer's output after this message.
				if(thLogTailMap.size() >= 10){
					msgList.add("Exceeded Elevsior Agent Log Viewer : 10 ");
				} else if (!thLogTailMap.containsKey(key)) {
					LogTailerThread thLogtail = new LogTailerThread();
					// A tailer is started and stored only if the canonical path stays inside the
					// log directory and setLogFileName accepts it, so a name such as ../other.log
					// leaves the map unchanged.
					isReady = isWithinDir(Config.getAgentLogDir(), filefullPath) && thLogtail.setLogFileName(filefullPath);
					if(isReady){
						thLogtail.start();
						thLogTailMap.put(key, thLogtail);
					}else{
						msgList.add("is not Ready  Log Tailing");
					}
				}
				if (thLogTailMap.containsKey(key)) {
					LogTailerThread thOwner = (LogTailerThread) thLogTailMap.get(key);
					msgList.add(thOwner.toProtocol());
				}else{
					msgList.add("Not Started Log Tail");
				}
				}
			} catch (Exception e) {
				msgList.add("Agent File Read Error : " + e.getMessage());
			}
			// The reply is the message count followed by each message as text.
			result.writeDecimal(msgList.size());
			for (String msg : msgList) {
				result.writeText(msg);
			}
			super.sendResponse(cbo.write(result, true).toByteArray());
		}catch(Throwable th){
			Logger.error(Util.excpetionToStacktraceString(th));
		}
	}
	private static boolean isWithinDir(String baseDir, String path) throws IOException {
		String basePath = new File(baseDir + File.separator).getCanonicalPath();
		// Adding the trailing separator stops a sibling such as /logs-old from matching a base of
		// /logs through a plain prefix test.
		if(!basePath.endsWith(File.separator)){
			basePath = basePath + File.separator;
		}
		String targetPath = new File(path).getCanonicalPath();
		return targetPath.startsWith(basePath);
	}
	// one tailer per requesting host and file
	private String getUniquKey() {
		return packet.ip+fileName;
	}
	protected static void stopAll() {
		synchronized (thLogTailMap) {
		if (thLogTailMap.size()>0) {
			Set keys = thLogTailMap.keySet();
			Iterator iter = keys.iterator();
			while (iter.hasNext()) {
				String key = (String) iter.next();
				LogTailerThread thLogTail = (LogTailerThread) thLogTailMap.get(key);
				thLogTail.stopAll();
				// Removing through the iterator empties the map while walking it without a
				// ConcurrentModificationException.
				iter.remove();
			}
		}else{
			return;
		}
		}
	}
	// stops all tailers once no request has arrived for 20 seconds
	public static void cleanSession() {
		long runningTime = System.currentTimeMillis();
		long progressTime = runningTime-checkTime;
		if(progressTime>=20000){
			stopAll();
		}
	}
}
