package com.dalrimex.j2ee.agent.entity;

import com.dalrimex.j2ee.agent.config.Config;
import com.dalrimex.j2ee.common.util.CommonByteArrayOutput;
import com.dalrimex.j2ee.net.Packet;

import java.io.IOException;

/**
 * Packet carrying one trace text; the body is only the text, encoded with CommonByteArrayOutput.
 */
public class FmeTracePacket extends Packet {

	public String text = null;

	public FmeTracePacket(String text) {
		this.text = text;
	}

	@Override
	public byte[] toPacket() throws IOException {
		byte[] encode = new CommonByteArrayOutput().writeText(text).toByteArray();
		return buildPacket(Config.agentID, "J2EEAGT0_3.0C", "J2EE_FMETRACE", encode);
	}
}
