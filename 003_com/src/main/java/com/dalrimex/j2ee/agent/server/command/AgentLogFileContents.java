/*
 * Returns the whole content of one named file from the agent log directory as a single text reply
 * prefixed by the decimal 1. Files larger than 5,242,880 bytes get a fixed message instead, and
 * read errors send the stack trace text. If the file cannot be read, no response is sent.
 */
package com.dalrimex.j2ee.agent.server.command;

import com.dalrimex.j2ee.agent.config.Config;
import com.dalrimex.j2ee.agent.log.Logger;
import com.dalrimex.j2ee.agent.util.Util;
import com.dalrimex.j2ee.common.util.CommonByteArrayOutput;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public class AgentLogFileContents extends PacketProcessor{

	public static final String PROTOCOL_NAME      = "AgentLogFileContents";
	
	public AgentLogFileContents(){
		super(PROTOCOL_NAME);
	}
	
	public void process() throws IOException {
		FileInputStream fs = null;
		try{
			String fileName = cbi.readString();
			// only the plain name is used, so the file stays inside the log directory
			String safeName = fileName == null ? null : new File(fileName).getName();
			File dumpFile  = new File(Config.getAgentLogDir() + File.separator + safeName);
			
			try{
				if(dumpFile.canRead()){
					long fileSize  = dumpFile.length();
					if(fileSize > 0 && fileSize > 5242880){
						cbo.write(new CommonByteArrayOutput().writeDecimal(1).writeText("Log File Size over 5M can't load"), true);
						super.sendResponse(cbo.toByteArray());
					}else{
						// The 5 MiB cap keeps the int cast in range. The file is taken with a
						// single read call into an array of its length and decoded with the
						// platform default charset.
						byte[] read = new byte[(int)fileSize];
						fs = new FileInputStream(dumpFile);
						fs.read(read);
						cbo.write(new CommonByteArrayOutput().writeDecimal(1).writeText(new String(read) ), true);
						super.sendResponse(cbo.toByteArray());
					}
				}
			}catch(Exception e){
				cbo.write(new CommonByteArrayOutput().writeDecimal(1).writeText(Util.excpetionToStacktraceString(e) ), true);
				super.sendResponse(cbo.toByteArray());
			}finally{
				try{
					// Runs whether the read succeeded or failed, so the stream is closed on both
					// paths.
					if(fs != null)fs.close();
				}catch(Exception ee){}
			}
		 } catch (Throwable th){
			 Logger.error(Util.excpetionToStacktraceString(th));
		 }
	}//Method End.
	
}
