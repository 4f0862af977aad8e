package com.dalrimex.j2ee.agent.entity;

import com.dalrimex.j2ee.agent.Constants;
import com.dalrimex.j2ee.agent.util.ByteCompressor;
import com.dalrimex.j2ee.codec.PacketWriter;

import java.io.IOException;
import java.io.OutputStream;

public class SecuLogicPacket {
	
	private String name;
	private String type;
	private float version;
	private boolean compress = false;
	
	private PacketWriter payload = null;
	
	public SecuLogicPacket(PacketWriter payload, boolean compress, String name, String type, float version) {
		this.payload = payload;
		this.compress = compress;
		this.name = name;
		this.type = type;
		this.version = version;
	}

	private PacketWriter buildHeader() throws IOException{
		PacketWriter writer = new PacketWriter();
		writer.write(this.name); //String
		writer.write(this.type); //String
		writer.write(this.version);//float
		writer.write(this.compress); // boolean
		return writer;
	}
	
	private byte[] getPayloadBytes(){
		byte[] payloadBytes = null;
		if(compress)
			payloadBytes = ByteCompressor.compress(payload.toByteArray());
		else
			payloadBytes = payload.toByteArray();
		return payloadBytes;
	}
	
	/**
	 * Frame layout is header (name, type, version, compress flag), then payload, then
	 * PACKET_DELIMETER. Only the payload is compressed, so the receiver can read the flag first.
	 */
	public void writeTo(OutputStream os) throws IOException{
		PacketWriter buildHeader = buildHeader();
		buildHeader.write(getPayloadBytes(), true);
		os.write(buildHeader.toByteArray());
		os.write(Constants.PACKET_DELIMETER);
		os.flush();
	}
}
