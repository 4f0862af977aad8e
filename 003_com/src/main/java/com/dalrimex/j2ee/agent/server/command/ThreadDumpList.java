/*
 * Lists the thread dump files in the dump directory whose names end in ".dmp", contain the agent
 * name and carry a kind marker. The reply is a count followed by one record per file giving its
 * kind, its size in bytes and its file name. If the directory is missing, listFiles returns null
 * and the count is 0.
 */
package com.dalrimex.j2ee.agent.server.command;

import com.dalrimex.j2ee.agent.config.Config;
import com.dalrimex.j2ee.agent.log.Logger;
import com.dalrimex.j2ee.agent.util.Util;
import com.dalrimex.j2ee.common.util.CommonByteArrayOutput;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class ThreadDumpList extends PacketProcessor {
			
	final public static String PROTOCOL_NAME = "GetThreadDumpList";	
	
	
	public ThreadDumpList() {
		super(PROTOCOL_NAME);
	} 

	public void process() throws IOException {
		byte[] bsContents = null;
		byte[] bsProtocol = null;
		byte opCode = 'L';
		
		int serachCnt = 0;
		try{	
			
			StringBuffer sb = new StringBuffer();
			File fileLogDir = new File(Config.getDumpDir());
			File[] fileList = fileLogDir.listFiles();
			
			List<FileInfo> dumpList = new ArrayList<FileInfo>();		
			if (fileList != null) {
				for (int i=0;i<fileList.length;i++) {
					String fileName = fileList[i].getName();
					if (fileName.endsWith(".dmp") && fileName.indexOf(Config.getAgentName()) > -1) {
						
						String gubunName = getGunbunName(fileName);
						if (gubunName != null) {
							FileInfo file = new FileInfo();
							file.name = gubunName;
							file.size = fileList[i].length();
							file.filename = fileName;
							dumpList.add(file);							
						}
						
					}
				}
			}	
			
			CommonByteArrayOutput result = new CommonByteArrayOutput();
			result.writeDecimal(dumpList.size());
			for (FileInfo fs : dumpList) {
				// Each record is built in its own CommonByteArrayOutput and appended to result.
				result.write((new CommonByteArrayOutput()).writeText(fs.name).writeDecimal(fs.size).writeText(fs.filename), true );
			}
			
			super.sendResponse(cbo.write(result, true ).toByteArray());
			
		
		} catch (Throwable th) {
	    	Logger.error(Util.excpetionToStacktraceString(th));
		}
	}
	
	/**
	 * Tests the markers in a fixed order and returns the first that matches; for example,
	 * "agent_thread_deadlock.dmp" gives "Thread". Returns null for a name with no marker, and that
	 * file is left out of the list.
	 */
	private String getGunbunName(String fileName) {	
		boolean isService = fileName.indexOf("_service") > -1;
		boolean isThread = fileName.indexOf("_thread") > -1;
		boolean isDeadLock = fileName.indexOf("_deadlock") > -1;
		boolean isSyncLock = fileName.indexOf("_synclock") > -1;
		
		if ( isService )
			return "Service";
		if ( isThread )
			return "Thread";
		if ( isDeadLock )
			return "DeadLock";
		if ( isSyncLock )
			return "SyncLock";
		return null;
	}
	/**
	 * Holds one list entry: kind label, byte size and file name.
	 */
	class FileInfo {
		public String name;
		public long size;
		public String filename;
	}

}
