/*
 * Asks the active service monitor thread to write a thread dump and replies with SUCCESS, or with
 * ERROR: plus the exception message when that call throws.
 */
package com.dalrimex.j2ee.agent.command;

import com.dalrimex.j2ee.agent.main.MainServer;
import com.dalrimex.j2ee.common.util.CommonByteArrayOutput;

import java.io.IOException;

public class ThreadDumpCommand extends AbstractCommand {
	public static final String COMMAND_NAME = "CreateThreadDump";

	public ThreadDumpCommand() {
		super(COMMAND_NAME);
	}

	@Override
	public void execute() throws IOException {
		String response = "SUCCESS";
		try {
			MainServer.activeServiceMonitorThread.threadDump();
		} catch (Throwable th) {
			response = "ERROR:" + th.getMessage();
		}

		CommonByteArrayOutput responsePacket = new CommonByteArrayOutput();
		responsePacket.writeText(response);
		// The local String response shadows the inherited field, so this.response is needed to
		// reach the header buffer filled by setRequest.
		super.sendResponse(this.response.write(responsePacket, true).toByteArray());

	}

}
