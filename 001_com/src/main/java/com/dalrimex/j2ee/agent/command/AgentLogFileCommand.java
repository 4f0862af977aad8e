/*
 * Returns the contents of a named file from the agent log directory. The payload holds an int and
 * then the file name. The file is resolved under Config.getAgentLogDir and must pass isInLogDir.
 * Its bytes are sent whole, or a text message is sent instead when it exceeds 5 MB or reading
 * fails. The body is one status byte followed by those bytes, framed by writeResponse.
 */
package com.dalrimex.j2ee.agent.command;

import com.dalrimex.j2ee.agent.config.Config;
import com.dalrimex.j2ee.agent.util.ByteUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public class AgentLogFileCommand extends AgentCommand {

	public static final String COMMAND_NAME = "GetAgentLogFileContents";

	public AgentLogFileCommand() {
		super(COMMAND_NAME);
	}

	public void handle(BufferedInputStream in, BufferedOutputStream out, int length) throws IOException {
		byte[] response = null;
		FileInputStream fis = null;
		int status = 0x56;
		try {
			// Payload layout is a 4-byte int at offset 0, then the name string read from offset 4.
			super.readPayload(in, out, length);
			int index = 0;
			// the leading int field is read but not used
			ByteUtil.readInt(payload);
			index += 4;
			String logfileName = ByteUtil.readString(payload, index);
			File logFile = new File(Config.getAgentLogDir() + File.separator + logfileName);
			try {
				if (isInLogDir(logFile) && logFile.canRead()) {
					long logsize = logFile.length();
					// The limit is 5 * 1024 * 1024 = 5242880 bytes, so a 6000000-byte file gets
					// the message and not its contents.
					if(logsize > 0 && logsize > 1024 * 1024 * 5) {
						response = "Log File Size over 5M can't load".getBytes();
					} else {
						response = new byte[(int)logsize];
						fis = new FileInputStream(logFile);
						fis.read(response);
					}
				}
			} catch (Exception e) {
				response = new StringBuffer("Log File Read Error : ").append(e.getMessage()).toString().getBytes();
			} finally {
				try {
					if (fis != null) {
						fis.close();
					}
				} catch (Exception err) {
				}
			}

		} catch (Throwable t) {
			t.printStackTrace();
		}
		// Puts the status byte first: a 3-byte response becomes a 4-byte body with the status at
		// index 0.
		byte[] s = new byte[response.length + 1];
		s[0] = (byte) status;
		System.arraycopy(response, 0, s, 1, response.length);
		super.writeResponse(out, s);
	}

	private static boolean isInLogDir(File file) throws IOException {
		// Canonical paths resolve ".." and symbolic links, so a name such as "../x" lands outside
		// base and fails the prefix test. The added separator stops a sibling directory such as
		// "logs2" from matching the base "logs".
		String base = new File(Config.getAgentLogDir() + File.separator).getCanonicalPath();
		if (!base.endsWith(File.separator)) {
			base = base + File.separator;
		}
		return file.getCanonicalPath().startsWith(base);
	}
}
