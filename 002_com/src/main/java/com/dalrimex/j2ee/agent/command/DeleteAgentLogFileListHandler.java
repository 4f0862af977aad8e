/*
 * Deletes a comma-separated list of files from the agent log directory. Names that don't exist or
 * resolve outside the directory are skipped. Errors are only logged, and the reply is always
 * "SUCCESS", even when no file was deleted.
 */
package com.dalrimex.j2ee.agent.command;

import com.dalrimex.j2ee.agent.config.Config;
import com.dalrimex.j2ee.agent.log.Logger;
import com.dalrimex.j2ee.agent.util.Util;
import com.dalrimex.j2ee.common.util.CommonByteArrayOutput;

import java.io.File;
import java.io.IOException;
import java.util.StringTokenizer;

public class DeleteAgentLogFileListHandler extends AbstractCommand {
	public static final String	DELETE_AGENT_LOG_FILE_LIST_NAME	= "DeleteAgentLogFileList";

	public DeleteAgentLogFileListHandler() {
		super(DELETE_AGENT_LOG_FILE_LIST_NAME);
	}

	@Override
	public void execute() throws IOException {
		CommonByteArrayOutput resp = null;
		try {
			String fileNames = this.header.readString();
			// StringTokenizer drops empty tokens, so "a.log,,b.log" yields two names.
			StringTokenizer st = new StringTokenizer(fileNames, ",");
			File file = null;
			String fileName = null;
			while (st.hasMoreElements()) {
				fileName = st.nextToken();
				file = new File(Config.getAgentLogDir() + File.separator + fileName);
				if (file.exists() && isInsideDir(Config.getAgentLogDir(), file)) {
					// The result of delete is not checked, so a file that could not be removed
					// goes unreported.
					file.delete();
				}
			}
		} catch (Throwable e) {
			Logger.error(Util.excpetionToStacktraceString(e));
		}
		resp = new CommonByteArrayOutput();
		resp.writeText("SUCCESS");
		this.response.write(resp, true);
		super.sendResponse(this.response.toByteArray());
	}

	/**
	 * Returns true only when one of the canonical file's ancestors equals the canonical base
	 * directory; ".." segments are resolved before the comparison.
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
