/*
 * Returns the text of one file from the agent log directory. The requested name is joined to that
 * directory, and the file is served only when it is readable and its canonical path lies under the
 * directory. Files over 5 MB get a message instead of their content. Every reply is decimal 1
 * followed by text, and an exception's stack trace is sent the same way.
 */
package com.dalrimex.j2ee.agent.command;

import com.dalrimex.j2ee.agent.config.Config;
import com.dalrimex.j2ee.agent.log.Logger;
import com.dalrimex.j2ee.agent.util.Util;
import com.dalrimex.j2ee.common.util.CommonByteArrayOutput;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public class AgentLogFileContentsHandler extends AbstractCommand {
	public static final String	AGENT_LOG_FILE_CONTENTS_NAME	= "AgentLogFileContents";

	public AgentLogFileContentsHandler() {
		super(AGENT_LOG_FILE_CONTENTS_NAME);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.dalrimex.j2ee.agent.command.AbstractCommand#execute()
	 */
	@Override
	public void execute() throws IOException {
		FileInputStream fis = null;

		try {
			String fileName = this.header.readString();
			File readFile = new File(Config.getAgentLogDir() + File.separator + fileName);
			try {

				// An unreadable file or one outside the log directory sends no reply.
				if (readFile.canRead() && isInsideDir(Config.getAgentLogDir(), readFile)) {
					int MAX_FILE_SIZE = 5 * 1024 * 1024;
					long fileSize = readFile.length();

					// The limit is 5 * 1024 * 1024 = 5,242,880 bytes, so a 5,242,881-byte file
					// gets only the message.
					if (fileSize > 0 && fileSize > MAX_FILE_SIZE) {
						this.response.write(new CommonByteArrayOutput().writeDecimal(1L).writeText("Log File Size over 5M can't load"), true);
						super.sendResponse(this.response.toByteArray());
					} else {

						byte[] buffer = new byte[(int) fileSize];
						fis = new FileInputStream(readFile);
						// A single read call fills the buffer, and the bytes are decoded with the
						// platform default charset.
						fis.read(buffer);
						this.response.write(new CommonByteArrayOutput().writeDecimal(1L).writeText(new String(buffer)), true);
						super.sendResponse(this.response.toByteArray());
					}

				}
			} catch (Exception e1) {
				this.response.write(new CommonByteArrayOutput().writeDecimal(1L).writeText(Util.excpetionToStacktraceString(e1)), true);
				super.sendResponse(this.response.toByteArray());
			} finally {
				try {
					if (fis != null)
						fis.close();
				} catch (Exception ignore) {
				}
			}

		} catch (Throwable e) {
			Logger.error(Util.excpetionToStacktraceString(e));
		}
	}

	/**
	 * Walks the canonical file's parent chain and returns true when any ancestor equals the
	 * canonical base; e.g. base /logs and name "../x.log" resolve to /x.log, whose only parent is
	 * /, so the result is false.
	 */
	private static boolean isInsideDir(String baseDir, File file) throws IOException {
		File base = new File(baseDir + File.separator).getCanonicalFile();
		for (File p = file.getCanonicalFile().getParentFile(); p != null; p = p.getParentFile()) {
			if (p.equals(base)) {
				return true;
			}
		}
		return false;
	}
}
