/*
 * Deletes a comma-separated list of files from the dump directory. Names that don't exist or
 * resolve outside the directory are skipped. The reply is "SUCCESS" after the loop, or "ERROR:"
 * plus the exception message if anything throws. Files deleted before the failure stay deleted.
 */
package com.dalrimex.j2ee.agent.command;

import com.dalrimex.j2ee.agent.config.Config;
import com.dalrimex.j2ee.common.util.CommonByteArrayOutput;

import java.io.File;
import java.io.IOException;
import java.util.StringTokenizer;

public class DeleteThreadDumpListHandler extends AbstractCommand {
	public static final String DELETE_THREAD_DUMP_LIST_NAME = "DeleteThreadDumpList";

	public DeleteThreadDumpListHandler() {
		super(DELETE_THREAD_DUMP_LIST_NAME);
	}

	@Override
	public void execute() throws IOException {
		CommonByteArrayOutput resp = null;
		try {
			String fileNames = this.header.readString();
			// Empty tokens are dropped, so repeated or trailing commas add no names.
			StringTokenizer st = new StringTokenizer(fileNames, ",");
			File file = null;
			String fileName = null;
			while (st.hasMoreElements()) {
				fileName = st.nextToken();
				file = new File(Config.getDumpDir() + File.separator + fileName);
				if (file.exists() && isInsideDir(Config.getDumpDir(), file)) {
					file.delete();
				}
			}
			resp = new CommonByteArrayOutput();
			resp.writeText("SUCCESS");
			super.sendResponse(this.response.write(resp, true).toByteArray());
		} catch (Throwable e) {
			resp = new CommonByteArrayOutput();
			// A null exception message gives the text "ERROR:null".
			resp.writeText("ERROR:" + e.getMessage());
			super.sendResponse(this.response.write(resp, true).toByteArray());
		}
	}

	/**
	 * Returns true only when an ancestor of the canonical file equals the canonical dump
	 * directory, so "../x" style names fail.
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
