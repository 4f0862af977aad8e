/*
 * Parses and holds one command packet: a 50-byte command name, a size field read at byte 50, and a
 * body starting at byte 63. parseHeader checks a buffer that is already complete, while
 * readRemaining reads the rest of a body from a stream. offset tracks the reading position that
 * commands advance while they consume body fields.
 */
package com.dalrimex.j2ee.agent.command;

import com.dalrimex.j2ee.agent.log.Logger;
import com.dalrimex.j2ee.agent.util.ConvUtil;
import com.dalrimex.j2ee.agent.util.Util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * 프로토콜을 해석하여 저장 합니다. 
 * 
 *
 */ 
public class ProtocolPacket {
	public  String ip           = null;
	public  String hostName     = null; // HostName
	public  int    port         = -1;   // 포트 
	public  String protocolType       = null; // 요청 명령어 
	public  String command      = null; // 요청 명령어  
	public byte[]   packet       ; // 요청 명령어 본문 
	/**
	 * Set to 63 by parsing; commands move it forward with addOffset as they read body fields.
	 */
	public int      offset       = 0;
	private int     bodySize     = -1; // 본문 사이즈 
	
	public void addOffset(int bodySize) {
		this.offset += bodySize;
	}
	
	public String toString() {
		StringBuffer buff = new StringBuffer();
		buff.append("protocolType="  + this.protocolType) ;
		buff.append(", ip="  + this.hostName) ;
		buff.append(", port="  + this.port) ;
		buff.append(", packet length=" + ((this.packet != null)?this.packet.length:0)) ;
		buff.append(", bodySize length=" + bodySize);
		if (this.packet != null) {
			// T means the declared body size equals the bytes left after the current offset; right
			// after parseHeader this is the same test that parseHeader applies.
			buff.append(", check result=" + ((this.bodySize == this.packet.length - this.offset)? "T": "F"));
		}
		buff.append(", offSet=" + offset);
		return buff.toString();
	}
	
	public boolean parseHeader(byte[] packet) {
		this.packet = packet ;
		this.offset = CommandReceiverThread.HEADER_LENGTH;
		this.protocolType    = new String(packet,0, this.offset).trim();
		this.bodySize  = ConvUtil.bytesToInt(packet, this.offset);
		// The body starts 13 bytes after the start of the size field, at byte 63.
		this.offset += 13;
		// Example: a 163-byte packet is valid only with bodySize 100; a shorter or padded buffer
		// returns false.
		if (this.bodySize != this.packet.length - this.offset ) {
			return false;
		}
		return true;
	}

	/**
	 * Parses the header from the bytes already in outPut and, if the body is incomplete, reads the
	 * missing bytes from in and appends them to outPut; unlike parseHeader it leaves packet
	 * unchanged, and it returns true only for the name "CommandReceiverOK".
	 */
	public boolean readRemaining(ByteArrayOutputStream outPut, InputStream in) throws IOException {
		byte[] parBuf = outPut.toByteArray();
		this.offset = CommandReceiverThread.HEADER_LENGTH;
		this.protocolType    = new String(parBuf,0, this.offset).trim();
		this.bodySize  = ConvUtil.bytesToInt(parBuf, this.offset);
		this.offset += 13;

		if (this.bodySize > parBuf.length - this.offset ) {
			int nRead = 0;
			int remaining = this.bodySize - (parBuf.length - this.offset);
			try {
				// The loop ends once nRead reaches or passes remaining; reads sized by available()
				// can take more bytes than remaining.
				do {
					// At least one byte is requested, so read blocks when nothing is available
					// instead of spinning.
					int av = Math.max(in.available(), 1);

					if (av > 0) {
						byte[] buf = new byte[av];
						int n = in.read(buf);
						if (n == -1 ) {
							throw new IOException("end of stream before body was complete");
						}
						nRead += n;
						outPut.write(buf, 0, n);
					}
				} while (nRead != remaining && nRead <= remaining);
			} catch (Exception e) {
				Logger.error(Util.excpetionToStacktraceString(e) );
				// Every failure, including end of stream, is logged and rethrown as an IOException
				// that keeps the cause.
				throw new IOException(e.toString(), e);
			}
		}
		
		if (this.protocolType.equals("CommandReceiverOK")) {
			return true;
		} else {
			return false;
		}

	}
	
	public boolean isHeartBeat(){
		return this.protocolType.startsWith("AgentHeartBeat");
	}

}
