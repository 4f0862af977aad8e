package com.dalrimex.j2ee.agent.command;

import com.dalrimex.j2ee.agent.core.AgentCore;
import com.dalrimex.j2ee.codec.PacketWriter;

import java.io.IOException;

public class ThreadDumpCommand extends AbstractCommand {
	public static final String COMMAND_NAME = "CreateThreadDump";

	public ThreadDumpCommand() {
		super(COMMAND_NAME);
	}

	@Override
	public void execute() throws IOException {
		// A failure is sent back as "ERROR:" plus the exception message instead of being thrown,
		// so a reply is always attempted.
		String response = "SUCCESS";
		try {
			AgentCore.activeServiceMonitor.threadDump();
		} catch (Throwable th) {
			response = "ERROR:" + th.getMessage();
		}

		PacketWriter responsePacket = new PacketWriter();
		responsePacket.writeString(response);
		super.sendResponse(this.response.writePacket(responsePacket, true).toByteArray());

	}

}
