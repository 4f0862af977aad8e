/*
 * Deletes dump files named in a comma-separated list. Each name is resolved inside the dump
 * directory, and names that resolve outside it or do not exist are skipped. The reply is "SUCCESS"
 * once all names are processed, or "ERROR:" plus the message if anything throws along the way.
 */
package com.dalrimex.j2ee.agent.server.command;

import com.dalrimex.j2ee.agent.config.Config;
import com.dalrimex.j2ee.common.util.CommonByteArrayOutput;

import java.io.File;
import java.io.IOException;
import java.util.StringTokenizer;

public class ThreadDumpListDelete extends PacketProcessor {
			
	final public static String PROTOCOL_NAME = "DeleteThreadDumpList";	
	
	
	public ThreadDumpListDelete() {
		super(PROTOCOL_NAME);
	} 

	private static boolean isInsideDir(String baseDir, File file) throws IOException {
		String base = new File(baseDir + File.separator).getCanonicalPath();
		String prefix = base.endsWith(File.separator) ? base : base + File.separator;
		return file.getCanonicalPath().startsWith(prefix);
	}

	public void process() throws IOException {
		byte[] bsProtocol = null;

		try{	
			
			int pos = 0;
			
			String  fileNames = cbi.readString();
			
			String fileName = null;
			File file = null;
			// StringTokenizer skips empty tokens, so "a.dmp,,b.dmp" yields two names; spaces
			// around a name are kept as part of it.
			StringTokenizer st = new StringTokenizer(fileNames,",");
			while(st.hasMoreElements()){
				fileName = st.nextToken(); 
				file = new File(Config.getDumpDir() + File.separator+fileName);	
				if(isInsideDir(Config.getDumpDir(), file) && file.exists()){
					// 파일 삭제
					file.delete();
				}
			} 
		
			
			super.sendResponse(cbo.write((new CommonByteArrayOutput()).writeText( "SUCCESS") , true ).toByteArray());
		
		}catch(Throwable th){
	    	super.sendResponse(cbo.write((new CommonByteArrayOutput()).writeText( 
	    			new StringBuilder("ERROR:").append(th.getMessage()).toString()), true ).toByteArray());
		}
	}
}
