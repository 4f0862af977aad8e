/*
 * Wraps a text message as an outgoing packet: toPacket writes msg as text and passes the bytes to
 * firePacket with the agent ID and two fixed labels.
 */
package com.dalrimex.j2ee.agent.entity;

import com.dalrimex.j2ee.agent.config.Config;
import com.dalrimex.j2ee.common.util.CommonByteArrayOutput;
import com.dalrimex.j2ee.net.AbstractPacket;

import java.io.IOException;

public class FemObject extends AbstractPacket {
	public String msg=null;
	
	public FemObject(String msg) {
		this.msg=msg;
	}
	
	@Override
	public byte[] toPacket() throws IOException {
		byte[] data=new CommonByteArrayOutput().writeText(msg).toByteArray();
		return firePacket(Config.agentID,"J2EEAGT0_3.0C","J2EE_FMETRACE",data);
	}
}
