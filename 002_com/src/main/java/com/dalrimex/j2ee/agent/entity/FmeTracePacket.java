package com.dalrimex.j2ee.agent.entity;

import com.dalrimex.j2ee.agent.config.Config;
import com.dalrimex.j2ee.codec.PacketWriter;
import com.dalrimex.j2ee.net.Packet;

import java.io.IOException;

/**
 * Packet carrying one trace text; the body is only the text, encoded with PacketWriter.
 */
public class FmeTracePacket extends Packet {

	public String text = null;

	public FmeTracePacket(String text) {
		this.text = text;
	}

	@Override
	public byte[] toPacket() throws IOException {
		byte[] encode = new PacketWriter().write(text).toByteArray();
		return buildPacket(Config.agentId, "J2EEAGT0_3.0C", "J2EE_FMETRACE", encode);
	}
}
