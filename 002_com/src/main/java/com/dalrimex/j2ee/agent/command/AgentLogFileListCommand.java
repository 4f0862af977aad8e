/*
 * Answers a log-file-list request by scanning the agent log directory from Config, keeping files
 * that end in .log and contain the agent name, and sending back their sizes and names. The reply
 * is appended to the header that setRequest already wrote into response, so setRequest must run
 * before execute. sendResponse then drops the reply unless the request's host and port match this
 * server's.
 */
package com.dalrimex.j2ee.agent.command;

import com.dalrimex.j2ee.agent.config.Config;
import com.dalrimex.j2ee.agent.log.Logger;
import com.dalrimex.j2ee.agent.util.Util;
import com.dalrimex.j2ee.common.util.CommonByteArrayOutput;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Agent 로그 파일 명 리스트를 전송함
 *
 */
public class AgentLogFileListCommand extends AbstractCommand {
	public static final String COMMAND_NAME = "AgentLogFileList";

	public AgentLogFileListCommand() {
		super(COMMAND_NAME);
	}

	@Override
	public void execute() throws IOException {
		try {
			StringBuffer result = new StringBuffer();
			String logDirName = Config.getAgentLogDir();
			File logFileDir = new File(logDirName);

			// 로그파일의 파일명을 읽음
			File[] files = logFileDir.listFiles();
			int fileCount = 0;

			List<LogFileInfo> resultList = new ArrayList<LogFileInfo>();
			// listFiles returns null when the directory is missing or unreadable, which leaves the
			// list empty and sends a count of 0.
			if (files == null) {
			} else {
				for (int loop = 0; loop < files.length; loop++) {
					String fileName = files[loop].getName();
					if (fileName.endsWith(".log")
						&& fileName.indexOf(Config.getAgentName()) > -1) {
						LogFileInfo info = new LogFileInfo();
						info.fileName = fileName;
						info.size = files[loop].length();
						resultList.add(info);

					}
				}
			}

			CommonByteArrayOutput resultData = new CommonByteArrayOutput();
			resultData.writeDecimal(resultList.size());
			for (LogFileInfo info : resultList) {
				resultData.write(new CommonByteArrayOutput()
							.writeDecimal(info.size)
							.writeText(info.fileName), true);
			}

			response.write(resultData, true);
			super.sendResponse(response.toByteArray());

		} catch (Throwable th) {
			Logger.error(Util.excpetionToStacktraceString(th));
		}

	}

	class LogFileInfo {
		public long size;
		public String fileName;
	}

}
