/*
 * Deletes listed files from the agent's dump directory. The payload is a 4-byte int followed by
 * comma-separated file names. A name that is not a bare file name is skipped, and a missing file
 * is ignored. The reply is "SUCCESS" whatever the individual deletes returned, or "ERROR:" plus
 * the message if anything is thrown.
 */
package com.dalrimex.j2ee.agent.command;

import com.dalrimex.j2ee.agent.config.Config;
import com.dalrimex.j2ee.agent.util.ByteUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.StringTokenizer;

public class DeleteThreadDumpList extends AgentCommand {
	
	public static final String NAME = "DeleteThreadDumpList";

	public DeleteThreadDumpList() {
		super(NAME);
	}
	
	public void handle(BufferedInputStream dis, BufferedOutputStream dos, int payloadSize) throws IOException {
		String respBuff = null;

		try {
			super.readPayload(dis, dos, payloadSize);

			int currentOffSet = 0;
			int bufferSize = ByteUtil.readInt(payload);
			currentOffSet = currentOffSet + 4;
			String fileList = ByteUtil.readString(payload, currentOffSet);
			
			File targetFile = null;
			StringTokenizer st = null;
			String fileName = null;
			st = new StringTokenizer(fileList,",");

			while (st.hasMoreElements()) {
				fileName = st.nextToken();
				if (!isDumpFileName(fileName)) {
					continue;
				}
				targetFile = new File(Config.getDumpDir() + File.separator + fileName);
				if (targetFile.exists()) {
					targetFile.delete();
				}
			}

			respBuff = "SUCCESS";

		} catch (Throwable e) {
			respBuff = "ERROR:" + e.getMessage();
		}

		super.writeResponse(dos, respBuff.getBytes());
	}

	/**
	 * Rejects empty names, "." and "..", and any name containing a path part. "a.dmp" equals its
	 * own getName and passes, while "../x.dmp" gives getName "x.dmp" and is rejected.
	 */
	private boolean isDumpFileName(String fileName) {
		if (fileName.length() == 0 || ".".equals(fileName) || "..".equals(fileName)) {
			return false;
		}
		return fileName.equals(new File(fileName).getName());
	}

}
