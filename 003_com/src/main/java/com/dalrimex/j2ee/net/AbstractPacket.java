/*
 * Gives packet classes a shared framing routine alongside their own toPacket encoding. firePacket
 * builds a body of protocol type, agent id, data length and data, and passes it through
 * Compression.compressFast. It then prefixes a fixed 28-byte header and appends
 * Constants.PACKET_DELIMETER.
 */
package com.dalrimex.j2ee.net;

import com.dalrimex.j2ee.agent.Constants;
import com.dalrimex.j2ee.agent.util.Compression;
import com.dalrimex.j2ee.agent.util.ConvUtil;
import com.dalrimex.j2ee.common.util.CommonByteArrayOutput;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public abstract class AbstractPacket {
    public abstract byte[] toPacket() throws IOException;
    
    /**
     * If an IOException occurs, the stack trace is printed and whatever mainBao holds at that
     * point is returned, so the caller may get a partial or empty array instead of an exception.
     */
    public byte[] firePacket(String agent_id, String headerType, String protocolType, byte[] data) {
    	ByteArrayOutputStream mainBao = new ByteArrayOutputStream();
    	
    	try {
    		CommonByteArrayOutput cbaoBody = new CommonByteArrayOutput();
    		cbaoBody.writeText(protocolType);
        	cbaoBody.writeText(agent_id);
        	cbaoBody.writeDecimal(data.length);
        	cbaoBody.write(data);
        	
        	byte[] body = cbaoBody.toByteArray();
        	byte[] data_compressed = Compression.compressFast(body);
			// 28-byte header: type name, total length at 20, body length at 24
			int len = 28 + data_compressed.length;
			byte[] header = new byte[28];
			System.arraycopy(headerType.getBytes(), 0, header, 0, headerType.length());
			System.arraycopy(ConvUtil.intToBytes(len), 0, header, 20, 4);
			System.arraycopy(ConvUtil.intToBytes(data_compressed.length), 0, header, 24, 4);
			mainBao.write(header);
			mainBao.write(data_compressed);
			mainBao.write(Constants.PACKET_DELIMETER);
    	} catch (IOException e) {
    		e.printStackTrace();
    	}
		
    	return mainBao.toByteArray();
    }
}
