/*
 * Lists the dump files in Config's dump directory that end in .dmp, contain the agent name and
 * carry a recognised dump-type marker. It replies with a count followed by one block per file
 * holding type, size and name. The header written by setRequest comes before this list in
 * response. Any failure is only logged, and then no reply is sent.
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
 * 스레드 덤프 파일 목록을 전송함
 */
public class ThreadDumpListCommand extends AbstractCommand {
	public static final String COMMAND_NAME = "GetThreadDumpList";

	public ThreadDumpListCommand() {
		super(COMMAND_NAME);
	}

	@Override
	public void execute() throws IOException {
		File dumpFileDir = null;
		File[] files = null;
		String fileName = null;
		StringBuffer result = null;
		String filePath = null;
		String line = null;
		String dumpType = null;

		int offset = 76;
		int readSize = 0;
		try {
			result = new StringBuffer();
			String dumpDirName = Config.getDumpDir();
			dumpFileDir = new File(dumpDirName);

			// 덤프파일의 파일명을 읽음
			files = dumpFileDir.listFiles();

			List<DumpFileInfo> resultList = new ArrayList<DumpFileInfo>();

			// A missing or unreadable directory gives null here and produces a reply with a count
			// of 0.
			if (files != null) {
				for (int loop = 0; loop < files.length; loop++) {
					fileName = files[loop].getName();
					if (fileName.endsWith(".dmp") && fileName.indexOf(Config.getAgentName()) > -1) {
						dumpType = getDumpType(fileName);
						// Files with none of the _service, _thread, _deadlock or _synclock markers
						// are left out of the reply even though they end in .dmp.
						if (dumpType == null) {
							continue;
						}

						DumpFileInfo dumpInfo = new DumpFileInfo();
						dumpInfo.dumpType = dumpType;
						dumpInfo.size = files[loop].length();
						dumpInfo.fileName = fileName;
						resultList.add(dumpInfo);
					}
				}
			}

			CommonByteArrayOutput dumpList = new CommonByteArrayOutput();
			dumpList.writeDecimal(resultList.size());
			for (DumpFileInfo dumpFileInfo : resultList) {
				dumpList.write(new CommonByteArrayOutput()
					.writeText(dumpFileInfo.dumpType)
					.writeDecimal(dumpFileInfo.size)
					.writeText(dumpFileInfo.fileName)
				, true);
			}

			CommonByteArrayOutput tgtResponse = response.write(dumpList, true);
			byte[] tgtData = tgtResponse.toByteArray();
			super.sendResponse(tgtData);
		} catch (Throwable ioe) {
			Logger.error(Util.excpetionToStacktraceString(ioe));
		}

	}

	/**
	 * Maps a file name to its dump type by substring search, and the first match wins in the order
	 * service, thread, deadlock, synclock. For example a_thread_deadlock.dmp gives Thread, and a
	 * name with none of the markers gives null.
	 */
	private String getDumpType(String originalFileName) {
		boolean isServiceDump = false;
		boolean isThreadDump = false;
		boolean isDeadLockDump = false;
		boolean isSyncLockDump = false;

		isServiceDump = originalFileName.indexOf("_service") > -1;
		isThreadDump = originalFileName.indexOf("_thread") > -1;
		isDeadLockDump = originalFileName.indexOf("_deadlock") > -1;
		isSyncLockDump = originalFileName.indexOf("_synclock") > -1;

		String result = null;
		if (isServiceDump) {
			result = "Service";
		} else if (isThreadDump) {
			result = "Thread";
		} else if (isDeadLockDump) {
			result = "DeadLock";
		} else if (isSyncLockDump) {
			result = "SyncLock";
		} else {
			result = null;
		}
		return result;
	}

	class DumpFileInfo {
		public String dumpType;
		public long size;
		public String fileName;
	}

}
