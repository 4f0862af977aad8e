/*
 * Answers a heartbeat by skipping a 4-byte integer in the raw request body, reading the text after
 * it and replying "A:OK->S:" followed by that text.
 */
package com.dalrimex.j2ee.agent.command;

import com.dalrimex.j2ee.agent.util.ConvUtil;

import java.io.IOException;

/**
 * 에이전트 정보 수신 명령어  
 */
public class AgentHeartBeatCommand extends AbstractCommand {
	public static final String COMMAND_NAME = "AgentHeartBeat";

	public AgentHeartBeatCommand(){
		super(COMMAND_NAME);
	}
	
	public void execute() throws IOException {
		// System 정보 
		ConvUtil.bytesToInt(request.packet, request.offset);
		request.addOffset(CommandReceiverThread.INT_LENGTH);
		String systemInfo = ConvUtil.bytesToString(request.packet, request.offset);

		String message  = "A:OK->S:"+systemInfo;
		super.sendResponse(message.getBytes());
	}

}
