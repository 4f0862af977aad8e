/*
 * Lists the files in the agent log directory whose names end with ".log" and contain the
 * configured agent name. The reply is a decimal count followed by one nested record per file, each
 * holding the file size and then its name. If listFiles returns null, for example because the
 * directory is missing, the count is 0.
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

public class AgentLogFileList extends PacketProcessor {

	public static final String PROTOCOL_NAME = "AgentLogFileList";

	public AgentLogFileList() {
		super(PROTOCOL_NAME);
	}

	public void process() throws IOException {
		try {
			StringBuffer sbResult = new StringBuffer();
			File fileLogDir = new File(Config.getAgentLogDir());
			File[] fileList = fileLogDir.listFiles();
			int  serachCnt = 0;

			List<FileInfo> find = new ArrayList();
			if (fileList != null)  {
				for (int i = 0; i < fileList.length; i++) {
					String fileName = fileList[i].getName();
					if(fileName.endsWith(".log") && fileName.indexOf(Config.getAgentName())>-1){
						FileInfo file = new FileInfo();
						file.name=fileName;
						file.size=fileList[i].length();
						find.add(file);
					}
				}
			}
			CommonByteArrayOutput Data = new CommonByteArrayOutput();
			Data.writeDecimal(find.size());
			for (FileInfo file : find) {
				// Each record is built in its own CommonByteArrayOutput and nested with write(...,
				// true), the same way the whole Data block is then nested into cbo.
				Data.write(new CommonByteArrayOutput().writeDecimal(file.size).writeText(file.name), true);
			}
			cbo.write(Data, true);
			super.sendResponse(cbo.toByteArray());
		}catch(Throwable th){
			Logger.error(Util.excpetionToStacktraceString(th));
		}
	}
	/**
	 * Holds the size and name of one matched file between the scan and the encoding loop.
	 */
	class FileInfo {
		public long size;
		public String name;

	}
}
