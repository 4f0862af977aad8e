/*
 * Lists the thread dump files in the agent's dump directory. Files must end in ".dmp", contain the
 * agent name, and be classifiable by classifyDump. Each entry is type|length|name, joined by "^",
 * and the reply starts with one code byte. An unreadable directory gives an empty list, and any
 * thrown error leaves only the code byte.
 */
package com.dalrimex.j2ee.agent.command;

import com.dalrimex.j2ee.agent.config.Config;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;

public class GetThreadDumpList extends AgentCommand {
	
	public static final String NAME = "GetThreadDumpList";
	
	public GetThreadDumpList() {
		super(NAME);
	}

	public void handle(BufferedInputStream dis, BufferedOutputStream dos, int payloadSize) throws IOException {
		byte[] respBuff = null;
		int responseCode = 76;
		// Counts the entries already appended, so "^" goes only between entries, not before the
		// first.
		int size = 0;
		
		try {
			
			super.readPayload(dis, dos, payloadSize);
			
			StringBuffer reqBuf = new StringBuffer();
			String targetDir = Config.getDumpDir();
			File targetDirFiles = new File(targetDir);
			
			File []files = targetDirFiles.listFiles();
			
			if(files != null) {
				for(int i = 0; i < files.length; ++i) {
					String fileName = files[i].getName();
					
					if(fileName.endsWith(".dmp") && (fileName.indexOf(Config.getAgentName()) > -1)) {
						String type = classifyDump(fileName);
						if(type != null) {
							if(size > 0)
								reqBuf.append("^");
							reqBuf.append(type);
							reqBuf.append("|");
							reqBuf.append(files[i].length());
							reqBuf.append("|");
							reqBuf.append(fileName);
							++size;
						}
					}
				}
			}
			
			respBuff = reqBuf.toString().getBytes();
			
		}catch(Throwable e) {
			respBuff = new byte[0];
			
		}
		
		byte []sendData = new byte[respBuff.length+1];
		sendData[0] = (byte)responseCode;
		System.arraycopy(respBuff, 0, sendData, 1, respBuff.length);
		
		super.writeResponse(dos, sendData);
	}
	
	/**
	 * Checks the markers in a fixed order: service, then thread, then deadlock, then synclock. So
	 * "x_thread_deadlock.dmp" is "Thread". A name with none of the markers returns null and is
	 * left out of the list.
	 */
	private String classifyDump(String filename) {
		boolean isService = false;
		boolean isThread = false;
		boolean isDeadLock = false;
		boolean isSyncLock = false;
		
		if(filename.indexOf("_service") > -1)
			isService = true;
		if(filename.indexOf("_thread") > -1)
			isThread = true;
		if(filename.indexOf("_deadlock") > -1)
			isDeadLock = true;
		if(filename.indexOf("_synclock") > -1)
			isSyncLock = true;
		
		if(isService)
			return "Service";
		else if(isThread)
			return "Thread";
		else if(isDeadLock)
			return "DeadLock";
		else if(isSyncLock)
			return "SyncLock";
		
		return null;
	}

}
