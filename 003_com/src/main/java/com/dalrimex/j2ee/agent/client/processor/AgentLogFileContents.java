/*
 * Returns the full contents of one file from the agent log directory, named in the request. The
 * name is joined to Config.getAgentLogDir() and must resolve inside that directory. The file is
 * read whole into memory, and the reply is opcode 'V' followed by the bytes, or by a text message
 * when the file is too large or cannot be read.
 */
package com.dalrimex.j2ee.agent.client.processor;

import com.dalrimex.j2ee.agent.Constants;
import com.dalrimex.j2ee.agent.config.Config;
import com.dalrimex.j2ee.agent.util.ConvUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * <pre>
 * 설명 : Agent 로그 파일 상세 내역 조회 
 * </pre>
 * 
 */
public class AgentLogFileContents extends PacketProcessor {
	
	public static final String PROTOCOL_NAME = "GetAgentLogFileContents"; //특정 로그 파일 내용 요청
	public AgentLogFileContents(){
		super(PROTOCOL_NAME);
	}

	public void process(BufferedInputStream bis, BufferedOutputStream bos, int requestDataSize) throws IOException {
		byte[] bsContents = null; 
		byte[] bsProtocol = null;
		byte opCode = 'V';
		FileInputStream fs = null;
		try {
			super.readRequest(bis, bos, requestDataSize);
			int pos = 0;
			int size = ConvUtil.bytesToInt(inBytes);
			pos +=Constants.INTERGER_SIZE;
			
			String fileName = ConvUtil.bytesToString(inBytes,pos);
			File dumpFile = new File(Config.getAgentLogDir() + File.separator + fileName);
			try {
				if (!isInsideDir(Config.getAgentLogDir(), dumpFile)) {
					throw new IOException("Invalid log file name");
				}
				// canRead is false both for a file that cannot be read and for one that does not
				// exist.
				if (dumpFile.canRead()) {
					long fileSize = dumpFile.length();
					// The limit is 5 * 1024 * 1024 = 5,242,880 bytes. The fileSize > 0 test is
					// already implied by the second comparison.
					if ( fileSize > 0 && fileSize > 1024*1024*5) {
						bsContents = "Log File Size over 5M can't load".getBytes();
					} else { 
						bsContents = new byte[(int)fileSize];
						fs = new FileInputStream(dumpFile);
						fs.read(bsContents);
					}
				} 
				
			} catch(Exception e ) {
				// Failures, including the directory check at the top, become a text reply that
				// still goes out after opcode 'V'.
				bsContents = new StringBuffer("Log File Read Error : ").append(e.getMessage()).toString().getBytes();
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
		bsProtocol = new byte[1+ bsContents.length];
		bsProtocol[0] = opCode;
		System.arraycopy(bsContents, 0,bsProtocol, 1, bsContents.length);
		
		super.sendResponse(bos, bsProtocol);
	}

	/**
	 * Compares canonical paths, which resolve ".." and symbolic links, so "../x.log" lands outside
	 * the base and fails. The canonical form drops the trailing separator, so it is added back;
	 * without it, a sibling directory "logs2" would pass for base "logs".
	 */
	private static boolean isInsideDir(String baseDir, File file) throws IOException {
		String base = new File(String.valueOf(baseDir) + File.separator).getCanonicalPath();
		if (!base.endsWith(File.separator)) {
			base = base + File.separator;
		}
		return file.getCanonicalPath().startsWith(base);
	}
}
