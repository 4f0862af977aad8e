/*
 * Handles a remote request to inspect, interrupt or stop one traced request thread. The payload
 * gives a command code, a thread id and a start time. The handler scans the active trace objects
 * from TraceThread for the entry matching both id and start time, acts on it, and writes back
 * either that entry's protocol dump or a text message. getClassFilePath resolves a class name to
 * the file of its class resource, found through the attached servlet object's class when one is
 * set.
 */
package com.dalrimex.j2ee.agent.command;

import com.dalrimex.j2ee.agent.bcel.attach.HttpServletAttach;
import com.dalrimex.j2ee.agent.config.Config;
import com.dalrimex.j2ee.agent.entity.TraceObjects;
import com.dalrimex.j2ee.agent.log.Logger;
import com.dalrimex.j2ee.agent.thread.TraceThread;
import com.dalrimex.j2ee.agent.util.ByteUtil;
import com.dalrimex.j2ee.agent.util.Util;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;

public class ActiveThreadControlCommand extends AgentCommand {
	public final static String NAME = "ActiveThreadControl";
	
	public ActiveThreadControlCommand() {
		super(NAME);
	}
	
    public void handle(BufferedInputStream in, BufferedOutputStream out, int payloadCount) throws IOException 
	{
    	byte[] bsResult = null;
    	int cmd = -1;
    	int threadId = -1;
    	long startTime = -1;
    	try {
    		super.readPayload(in, out, payloadCount);
    		/*
				protocol header
				Command(4):
				Thread ID(4):
				Thread sTime(8):
    		*/
    		int off = 0;
    		// header
    		cmd = ByteUtil.readInt(payload); off += 4;
    		// After the 4-byte command code come a 4-byte thread id at offset 4 and an 8-byte
    		// start time at offset 8, so a full header is 16 bytes.
    		threadId = ByteUtil.readIntAt(payload,off); off += 4;
    		startTime = ByteUtil.readLong(payload, off);
    		
    		HashMap map = (HashMap)TraceThread.getActiveTraceObjects();
    		Iterator iter = map.values().iterator();
    		TraceObjects obj = null;
    		if (Config._isDebugActiveThreadControl) Logger.debug("ActiveThreadControl : cmd="+cmd+",  threadId=" + threadId + ", callTime=" + startTime + ",Active count=" + map.size());
    		while (iter.hasNext()) {
    			obj = (TraceObjects)iter.next();
    			if (obj == null) {
    				continue;
    			}
	    		if (Config._isDebugActiveThreadControl) {
	    			StringBuffer sb = new StringBuffer();
	    			sb.append("S:("+threadId+","+startTime+")");
	    			sb.append("->A:(" + obj.threadId + "," + obj.sTime + ")");
	    			Logger.debug(sb.toString());
	    		}
    			// Both the id and the start time must match. The first match ends the loop, and an
    			// unknown cmd value leaves bsResult null, which produces the not-found text below.
    			if (obj.threadId == threadId && obj.sTime == startTime) {
    				switch(cmd) {
    				case 1 : // info
    					bsResult = obj.toProtocol30(true);
    					break;
    				case 2 : // interrupt
    					bsResult = "Current Thread interrupt called".getBytes();
    					try {obj.executionThread.interrupt();} catch (Exception e) {Logger.error(Util.excpetionToStacktraceString(e));}
    					// Waits one second so the info sent back shows the thread after the
    					// interrupt; it replaces the interrupt message set above.
    					Thread.sleep(1000);
    					bsResult = obj.toProtocol30(true);
    					break;
    				case 3 : // stop
    					bsResult = "Current Thread stop called".getBytes();
    					try {obj.executionThread.stop();} catch (Exception e) {Logger.error(Util.excpetionToStacktraceString(e));}
    					// After a stop, the entry is removed from the active set, and the reply is
    					// only the text message, not a protocol dump.
    					TraceThread.clearThreadTraceObjects(obj);
    					break;
    				}
	    			break;
	    		}
    		}
    	} catch (Throwable th) {
    		th.printStackTrace();
    		// Any failure, including a payload too short for the header, goes back to the client
    		// as the error's message text instead of being thrown.
    		bsResult = (th.getMessage() != null ? th.getMessage() : th.toString()).getBytes();
    	} 
    	
    	// no matching active thread
    	if (bsResult == null) {
    		StringBuffer sb = new StringBuffer();
    		sb.append("Thread ID(").append(threadId).append(") : Completed or Not Found !!!");
    		bsResult = sb.toString().getBytes();
    	}
    	
    	// No response-type byte is prefixed here, unlike several other commands; the reply is the
    	// message or dump bytes alone.
    	byte[] res = new byte[bsResult.length];
    	System.arraycopy(bsResult, 0, res, 0, bsResult.length);
    	super.writeResponse(out, res);
    }
	
	public String getClassFilePath(String className) {
		try {
    		Object obj = null;
    		if (HttpServletAttach.servletObject != null) {
    			obj = HttpServletAttach.servletObject;
    		} else {
    			obj = this;
    		}
	        // A name such as a.b.C becomes the resource path /a/b/C.class. The leading slash makes
	        // getResource search from the class path root, not from the package of the class used.
	        String _tempClass="/"+className.replace('.', '/') + ".class";
			URL url = null;
			Class c = null;
			c = obj.getClass();
			url = c.getResource(_tempClass);
			if (url == null) {
				return "not found";
			} else {
				return url.getFile();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
        return null;
	}
}
