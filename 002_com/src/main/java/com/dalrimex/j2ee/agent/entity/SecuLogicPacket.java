/*
 * Frames a payload buffer for sending. writeTo builds a header of name, type, version and compress
 * flag, then appends the payload bytes, compressing them first when the flag is set. It writes the
 * whole block followed by the packet delimiter and flushes. The payload is read only when writeTo
 * runs, so what is sent is its content at that moment.
 */
package com.dalrimex.j2ee.agent.entity;

import com.dalrimex.j2ee.agent.Constants;
import com.dalrimex.j2ee.agent.util.Compression;
import com.dalrimex.j2ee.common.util.CommonByteArrayOutput;

import java.io.IOException;
import java.io.OutputStream;

public class SecuLogicPacket {
	
	private String name;
	private String type;
	private float version;
	private boolean compress = false;
	
	private CommonByteArrayOutput payload = null;
	
	public SecuLogicPacket(CommonByteArrayOutput payload, boolean compress, String name, String type, float version) {
		this.payload = payload;
		this.compress = compress;
		this.name = name;
		this.type = type;
		this.version = version;
	}

	private CommonByteArrayOutput buildHeader() throws IOException{
		CommonByteArrayOutput writer = new CommonByteArrayOutput();
		writer.writeText(this.name); //String
		writer.writeText(this.type); //String
		writer.writeFloat(this.version);//float
		// The receiver reads this flag to know whether the payload that follows was compressed.
		writer.writeBoolean(this.compress); // boolean
		return writer;
	}
	
	private byte[] getPayloadBytes(){
		byte[] payloadBytes = null;
		if(compress)
			payloadBytes = Compression.compress(payload.toByteArray());
		else
			payloadBytes = payload.toByteArray();
		return payloadBytes;
	}
	
	public void writeTo(OutputStream os) throws IOException{
		CommonByteArrayOutput buildHeader = buildHeader();
		buildHeader.write(getPayloadBytes(), true);
		os.write(buildHeader.toByteArray());
		// The delimiter closes each packet on the stream, so every writeTo call emits exactly one
		// framed packet.
		os.write(Constants.PACKET_DELIMETER);
		os.flush();
	}
}
