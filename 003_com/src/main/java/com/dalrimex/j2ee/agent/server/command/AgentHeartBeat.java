/*
 * Replies to a heartbeat by echoing the request text, prefixed with "A:OK->S:".
 */
package com.dalrimex.j2ee.agent.server.command;

import com.dalrimex.j2ee.agent.Constants;
import com.dalrimex.j2ee.agent.util.ConvUtil;

import java.io.IOException;

public class AgentHeartBeat extends PacketProcessor{

	public static final String PROTOCOL_NAME = "AgentHeartBeat";
	public AgentHeartBeat(){
		super(PROTOCOL_NAME);
	}
	
	public void process()  throws IOException{
		
		// The leading int is discarded; reading it only moves the offset past it to the message.
		ConvUtil.bytesToInt(packet.packet,packet.offSet);packet.incressOffSet(Constants.INTERGER_SIZE);
		String 	requestMsg 		= ConvUtil.bytesToString(packet.packet, packet.offSet);
		byte[] bsProtocol = new StringBuilder("A:OK->S:").append(requestMsg).toString().getBytes();
		super.sendResponse(bsProtocol);
	}
	
}
