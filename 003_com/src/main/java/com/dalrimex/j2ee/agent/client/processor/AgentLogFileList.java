/*
 * Lists the agent's own log files. These are entries in Config.getAgentLogDir() whose name ends
 * with ".log" and contains Config.getAgentName(). Each is written as "size|name", joined by
 * commas, after opcode 'L'; two files give "1024|a.log,2048|b.log".
 */
package com.dalrimex.j2ee.agent.client.processor;

import com.dalrimex.j2ee.agent.config.Config;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;

/**
 * <pre>
 * 설명 : Agent 로그정보 파일 리스트 정보 
 * </pre>
 * 
 */
public class AgentLogFileList extends PacketProcessor {
	
	public static final String PROTOCOL_NAME = "GetAgentLogFileList";  //리스트 조회 프로토콜
	
	public AgentLogFileList(){
		super(PROTOCOL_NAME);
	}

	public void process(BufferedInputStream bis, BufferedOutputStream bos, int requestDataSize) throws IOException {
		byte[] bsContents = null; 
		byte[] bsProtocol = null;
		byte opCode = 'L';
		try {
			super.readRequest(bis, bos, requestDataSize);
			
			StringBuffer sb = new StringBuffer();
			File fileLogDir = new File(Config.getAgentLogDir());
			// listFiles returns null when the directory is missing or cannot be read, and that
			// case yields an empty list.
			File[] fileList =  fileLogDir.listFiles();
						
			int serachCnt = 0;
			String fileName = null;
			
			if ( fileList != null ) {
				for (int i=0; i < fileList.length ;i++ ) {
					fileName = fileList[i].getName();
					
					// The agent name may appear anywhere in the file name, not only at its start.
					if (fileName.endsWith(".log") && fileName.indexOf(Config.getAgentName() ) > -1) {
						if ( serachCnt > 0) sb.append(",");
						sb.append(fileList[i].length());
						sb.append("|");
						sb.append(fileName);
						serachCnt++;
					} 
				}
			}
			bsContents = sb.toString().getBytes();
		} catch(Throwable e ) {
			e.printStackTrace();
			// On any failure the reply is the opcode byte alone.
			bsContents = new byte[0];
		}
		bsProtocol = new byte[1+ bsContents.length];
		bsProtocol[0] = opCode;
		System.arraycopy(bsContents, 0,bsProtocol, 1, bsContents.length);
		
		super.sendResponse(bos, bsProtocol);
	}
}
