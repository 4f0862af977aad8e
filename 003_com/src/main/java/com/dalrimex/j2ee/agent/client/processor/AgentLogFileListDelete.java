/*
 * Deletes the agent log files named in a comma-separated request string. Each name is resolved
 * under Config.getAgentLogDir() and deleted only if it exists and its canonical path stays inside
 * that directory. The reply is plain text with no opcode byte: "SUCCESS", or "ERROR:" followed by
 * the exception message.
 */
package com.dalrimex.j2ee.agent.client.processor;

import com.dalrimex.j2ee.agent.Constants;
import com.dalrimex.j2ee.agent.config.Config;
import com.dalrimex.j2ee.agent.util.ConvUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.StringTokenizer;

/**
 * <pre>
 * 설명 : 선택한 Agent 로그 삭제
 * </pre>
 * 
 */
public class AgentLogFileListDelete extends PacketProcessor {
	
	public static final String PROTOCOL_NAME = "DeleteAgentLogFileList";  //파일 삭제 요청
	
	public AgentLogFileListDelete(){
		super(PROTOCOL_NAME);
	}

	public void process(BufferedInputStream bis, BufferedOutputStream bos, int requestDataSize) throws IOException {
		byte[] bsProtocol = null;
		
		String msg = "SUCCESS";
		try {
			super.readRequest(bis, bos, requestDataSize);
			int pos = 0;
			int size = ConvUtil.bytesToInt(inBytes);
			pos +=Constants.INTERGER_SIZE;
			
			String fileNames = ConvUtil.bytesToString(inBytes,pos);
			String fileName = null;
			File file = null;
			StringTokenizer st = new StringTokenizer(fileNames,",");
			
			// Names that fail either check, or whose delete() returns false, are skipped without
			// notice, and the reply stays "SUCCESS". StringTokenizer drops empty tokens, so
			// ",,a.log" yields only "a.log".
			while( st.hasMoreElements() ) {
				fileName =st.nextToken();
				file = new File(Config.getAgentLogDir() + File.separator + fileName);
				if ( file.exists() && isInsideDir(Config.getAgentLogDir(), file) )
					file.delete();
			}
			
		} catch(Throwable th ) {
			msg = new StringBuffer("ERROR:").append(th.getMessage()).toString();
		  
		}
		bsProtocol = msg.getBytes();
		
		super.sendResponse(bos, bsProtocol);
		
	}

	/**
	 * Because existence is tested first, a missing name never reaches this canonical-path test. An
	 * IOException from canonicalisation ends the loop and produces the "ERROR:" reply.
	 */
	private static boolean isInsideDir(String baseDir, File file) throws IOException {
		String base = new File(String.valueOf(baseDir) + File.separator).getCanonicalPath();
		if (!base.endsWith(File.separator)) {
			base = base + File.separator;
		}
		return file.getCanonicalPath().startsWith(base);
	}

}
