/*
 * Answers with a listing of this agent's log files. These are the entries in the agent log
 * directory whose name ends in .log and contains the agent name. Each is written as size|name, the
 * entries are joined by commas, and a one-byte response type comes first.
 */
package com.dalrimex.j2ee.agent.command;

import com.dalrimex.j2ee.agent.config.Config;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;

/** Lists the agent log files with their sizes.
 * 
 */
public class AgentLogListCommand extends AgentCommand {
	public final static String NAME = "GetAgentLogFileList";
	
	public AgentLogListCommand() {
		super(NAME);
	}
	
    public void handle(BufferedInputStream in, BufferedOutputStream out, int payloadCount) throws IOException 
	{
    	byte[] res = null;
    	int responseType = 76;
    	try {
    		super.readPayload(in, out, payloadCount);
    		StringBuffer sb = new StringBuffer();
    		File dir = new File(Config.getAgentLogDir());
    		File files[] = dir.listFiles();
    		int f = 0;
    		String fileName;
    		// listFiles returns null when the directory is missing or unreadable; the null check
    		// turns that into an empty listing.
    		for (int i = 0 ; files != null && i < files.length ; i++) {
    			fileName = files[i].getName();
    			if (fileName.endsWith(".log") && fileName.indexOf(Config.getAgentName())>-1) {
    				if (f>0) sb.append(",");
    				sb.append(files[i].length());
					sb.append("|");
    				sb.append(fileName);
    				f++;
    			} 
			}
    		res = sb.toString().getBytes();
    	} catch (Throwable th) {
    		// Failures are rethrown as IOException with the cause kept, so in that case no
    		// response is written by this method.
    		throw (IOException) new IOException(th.toString()).initCause(th);
    	} 
    	
    	// Example: two matching files give 1024|a.log,2048|b.log, sent as byte 76 followed by
    	// those bytes.
    	byte[] resSend = new byte[res.length+1];
    	resSend[0] = (byte)responseType;
    	System.arraycopy(res, 0, resSend, 1, res.length);
    	super.writeResponse(out, resSend);
    }
}
