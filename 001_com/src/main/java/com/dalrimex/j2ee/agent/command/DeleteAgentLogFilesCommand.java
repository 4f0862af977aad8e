/*
 * Deletes agent log files named in the request. The payload holds a 4-byte count and then a string
 * of comma-separated file names. Each name is resolved under the agent log directory and deleted
 * only if its canonical path stays inside that directory and the file exists. The reply is SUCCESS
 * even when some names matched no file.
 */
package com.dalrimex.j2ee.agent.command;

import com.dalrimex.j2ee.agent.config.Config;
import com.dalrimex.j2ee.agent.util.ByteUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.StringTokenizer;

public class DeleteAgentLogFilesCommand extends AgentCommand {
	public final static String NAME = "DeleteAgentLogFileList";
	
	public DeleteAgentLogFilesCommand() {
		super(NAME);
	}
	
    public void handle(BufferedInputStream in, BufferedOutputStream out, int payloadCount) throws IOException 
	{
    	String response = null;
    	
    	try {
    		super.readPayload(in, out, payloadCount);
    		/*
				protocol header
				HeaderCount:4
				FileNames:String (comma separated)
    		*/
    		int off = 0;
    		// header
    		int headerCount = ByteUtil.readInt(payload); off += 4;
    		String targetFiles = ByteUtil.readString(payload, off);
    		File fileDir;
    		File file;
    		String fileName;
    		fileDir = null;
    		// StringTokenizer skips empty tokens, so a,,b yields just a and b.
    		StringTokenizer st = new StringTokenizer(targetFiles,",");
    		while(st.hasMoreElements()) {
    			fileName = st.nextToken();
    			file = new File(Config.getAgentLogDir()+File.separator+fileName);
    			if (isInsideDir(Config.getAgentLogDir(), file) && file.exists()) {
    				// The boolean returned by delete is not checked, so a file that cannot be
    				// removed still leads to SUCCESS.
    				file.delete();
    			}
    		}
    		response = "SUCCESS";
    	} catch (Throwable th) {
    		response = "ERROR:" + th.getMessage();
    	} 
    	super.writeResponse(out, response.getBytes());
    }

    private static boolean isInsideDir(String dir, File file) throws IOException {
    	String base = new File(dir + File.separator).getCanonicalPath();
    	// The trailing separator keeps a sibling such as logs-old from passing as inside logs.
    	if (!base.endsWith(File.separator)) base = base + File.separator;
    	return file.getCanonicalPath().startsWith(base);
    }
}
