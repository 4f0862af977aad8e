/*
 * Starts or reuses a background tailer on one agent log file per client and returns that tailer's
 * current state. Tailers live in the static tailerThreads map, keyed by the client's remote
 * address plus the file name, and no new key is added once 10 exist. Each request stamps
 * lastAccessTime. When stopIfIdle is called and 20 seconds have passed since the last request, it
 * stops every tailer and empties the map.
 */
package com.dalrimex.j2ee.agent.command;

import com.dalrimex.j2ee.agent.config.Config;
import com.dalrimex.j2ee.agent.thread.LogTailerThread;
import com.dalrimex.j2ee.agent.util.ByteUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class AgentLogTailerCommand extends AgentCommand {
    public final static String NAME = "GetAgentLogFileTailer";
    /**
     * Set from each request's payload before getTailerKey runs, since the key is built from it.
     */
    private String currentLogFileName = "";
    /**
     * Shared by all instances of this command; entries are added only while fewer than 10 exist,
     * so it holds at most 10.
     */
    public static Map tailerThreads = new HashMap();
    /**
     * Static, so a request from any client keeps every tailer alive as far as stopIfIdle is
     * concerned.
     */
    private static long lastAccessTime = System.currentTimeMillis();
    
	public AgentLogTailerCommand() {
		super(NAME);
	}
	
    public void handle(BufferedInputStream in, BufferedOutputStream out, int payloadCount) 
    	throws IOException {
    	byte[] res = "LogTailFail".getBytes();
    	int responseType = 86;
    	FileInputStream fis = null;
    	int rtn = 0;
    	lastAccessTime = System.currentTimeMillis();
    	try {
    		super.readPayload(in, out, payloadCount);
    		
    		int off = 0;
    		// header
    		int headerCount = ByteUtil.readInt(payload); off += 4;
    		currentLogFileName = ByteUtil.readString(payload, off);
    		String logFilePath = Config.getAgentLogDir() + File.separator + currentLogFileName;
    		// remote address + file name
    		String tailerKey = getTailerKey();
    		try {
    			// The cap only refuses new keys; a client already tailing this file is still
    			// answered when the map is full.
    			boolean limitReached = tailerThreads.size() >= 10 && tailerThreads.containsKey(tailerKey) == false;
    			if (limitReached) {
    				res = "Exceeded Elevsior Agent Log Viewer : 10 ".getBytes();
    			} else if (tailerThreads.containsKey(tailerKey) == false
    					&& isInsideDir(Config.getAgentLogDir(), new File(logFilePath))) {
	    			LogTailerThread ltt = new LogTailerThread();
					// prepare
	    			if (!ltt.setLogFileName(logFilePath)) {
						res = "Not Started Log Tail".getBytes();
	    			} else {
		    			// start
		    			ltt.start();
		    			// save
		    			tailerThreads.put(tailerKey, ltt);
	    			}
    			}
    			// New and existing tailers both answer with their current protocol text; when the
    			// limit was reached, the limit message is kept instead.
    			if (tailerThreads.containsKey(tailerKey) == true) {
    				LogTailerThread curr = (LogTailerThread)tailerThreads.get(tailerKey);
    				res = curr.toProtocol().getBytes();
    			} else if (!limitReached) {
    				res = "Not Started Log Tail".getBytes();
    			}
    		} catch (Exception e) {
    			res = new StringBuffer("Agent File Read Error : ").append(e.getMessage()).toString().getBytes();
    		} finally {
    			if(fis != null) try { fis.close(); } catch(Exception ignore){}
    		}
    	} catch (Throwable th) {
    		// Errors outside the inner try only print a trace; res keeps its initial failure text,
    		// so a reply is still written.
    		th.printStackTrace();
    	} 
    	
    	byte[] resSend = new byte[res.length];
    	System.arraycopy(res, 0, resSend, 0, res.length);
    	super.writeResponse(out, resSend);
    }
	private static boolean isInsideDir(String dir, File file) throws IOException {
		String base = new File(dir + File.separator).getCanonicalPath();
		// Adding the trailing separator keeps a sibling such as logs2 from matching as inside
		// logs.
		if (!base.endsWith(File.separator)) base = base + File.separator;
		return file.getCanonicalPath().startsWith(base);
	}
	private String getTailerKey() {
		String remoteIP = getRemoteAddress();
		return new StringBuffer().append(remoteIP).append(currentLogFileName).toString();
	}
	protected static void stopAllTailers() {
		if (tailerThreads.size() > 0) {
			String key;
			Set set = tailerThreads.keySet();
			// Removing through the iterator empties the map without a
			// ConcurrentModificationException.
			Iterator it = set.iterator();
			while (it.hasNext()) {
				key = (String)it.next();
				LogTailerThread ltt = (LogTailerThread)tailerThreads.get(key);
				ltt.stopAll();
				it.remove();
			}
		}
	}
	public static void stopIfIdle() {
		// 20 seconds is 20000 ms since the last request from any client.
		if ((System.currentTimeMillis() - lastAccessTime) >= 1000*20) { // 20 seconds
			stopAllTailers();
		}
	}
}
