/*
 * Holds one raw command packet and the parse state over it. The protocol type comes from a fixed
 * 50-byte name field and the declared body size from the next 4 bytes. After parsing, offSet
 * points past a further 9-byte timestamp to the start of the body. paser checks a buffer that has
 * already been read; decode parses bytes gathered in a ByteArrayOutputStream and reads from an
 * InputStream until the declared body has arrived. Handlers later advance offSet as they consume
 * the body.
 */
package com.dalrimex.j2ee.agent.server.command;

import com.dalrimex.j2ee.agent.log.Logger;
import com.dalrimex.j2ee.agent.util.ConvUtil;
import com.dalrimex.j2ee.agent.util.Util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class Packet {

	public String protocolName = null;
	public String ip = null;
	public int port = -1;
	
	public String protocolType = null;
	public String agentName = null;
	/**
	 * The whole received buffer, header included; offSet indexes into it.
	 */
	public byte[] packet;
	public int offSet = 0;
	
	/**
	 * Stays -1 until paser or decode reads it from the header.
	 */
	private int bodySize = -1;
	

	/**
	 * Handlers add the count of bytes they have consumed, so offSet keeps pointing at the next
	 * unread byte.
	 */
	public void incressOffSet (int inc) {
		this.offSet += inc;
	}
	
	public String toString() {
		StringBuffer sb = new StringBuffer();
		
		sb.append("protocolType=" + this.protocolType);
		sb.append(", ip="+this.ip);
		sb.append(", port="+this.port);
		sb.append(", packet length="+(packet!=null?packet.length:0));
		sb.append(", bodySize length="+this.bodySize);
		
		if (packet != null) {
			// Prints T when the bytes after offSet equal the declared body size, the same test
			// paser makes.
			sb.append(", check result=" + (bodySize == (packet.length - offSet)?"T":"F"));
		}
		sb.append(", offSet="+this.offSet);
		return sb.toString();
	}
	
	/**
	 * Sets offSet to 63 (50 + 4 + 9) and returns true only if exactly bodySize bytes follow. For
	 * example, with a declared body of 200, a 263-byte buffer passes while 262 or 264 bytes fail.
	 * The array is stored by reference, not copied.
	 */
	public boolean paser(byte[] read) {
		packet = read;
		
		offSet = ReceiverProcessor.PROTOCOL_NAME_SIZE;
		
		// trim removes the padding around a name shorter than the 50-byte field.
		protocolType = new String(read, 0, offSet).trim();
		//-> bodySize : offset ~ offset+4 , int 
		bodySize = ConvUtil.bytesToInt(read, offSet);		
		offSet += (ReceiverProcessor.REQUEST_DATA_SIZE + 9 ); // length(4) + sendTimestamp( 9)
		////////////////////////////////////////////////////////////////////////////////////////////////////////////
		// 	protocolType(50)	packetSize(4)	sendTimeStamp(9)		protocolData(?)	
		////////////////////////////////////////////////////////////////////////////////////////////////////////////
		
		if (bodySize == (packet.length - offSet)) {
			return true;
		} 
		
		return false;
	}
	
	
	
	/**
	 * Parses the header from baos and, when the body is not complete yet,
	 * reads the remaining bytes from input into baos.
	 * @return true if the protocol type is CommandReceiverOK
	 */
	
	public boolean decode(ByteArrayOutputStream baos, InputStream input) throws IOException{
		// Takes a snapshot of the bytes gathered so far; later reads go into baos, not into read
		// or packet, so the caller must take the full data from baos.
		byte read[] = baos.toByteArray();

		
		offSet = ReceiverProcessor.PROTOCOL_NAME_SIZE;
		protocolType = new String(read,0,offSet).trim();
		bodySize = ConvUtil.bytesToInt(read, offSet);
		offSet += (ReceiverProcessor.REQUEST_DATA_SIZE + 9);
		////////////////////////////////////////////////////////////////////////////////////////////////////////////
		// 	protocolType(50)	packetSize(4)	sendTimeStamp(9)		protocolData(?)	
		////////////////////////////////////////////////////////////////////////////////////////////////////////////
		if (bodySize > (read.length - offSet)) {
			/**
			 * recevie over the body size
			 */
			int readTotal = 0;
			// Computes the bytes still missing; for example, a body of 1,000 with 400 already
			// present after the header leaves 600.
			int total = this.bodySize - (read.length - offSet);
			try {		

				do {
					
					// Asks for at least one byte, so read blocks while nothing is available
					// instead of looping; the loop stops once readTotal reaches or passes total.
					int inComingSize = Math.max(input.available(), 1);		
					if(inComingSize > 0){
						
						byte[] readBuf = new byte[inComingSize ];
						int result = input.read(readBuf);
						// An end of stream before the body is complete becomes an IOException,
						// which is logged and rewrapped below.
						if (result == -1) {
							throw new IOException("end of stream before body was complete");
						}
						readTotal += result;
						baos.write(readBuf, 0, result);
					}
				} while (!(readTotal == total) && readTotal <= total);
				
			} catch (Exception e) {
				Logger.error(Util.excpetionToStacktraceString(e));
				throw new IOException(e.toString(), e);
			}
			
		} 
		// The result reports only the protocol type, not whether the body was complete.
		if(protocolType.equals("CommandReceiverOK")){
			return true; 
		} else {
			
			return false; 
		}

	
		
	}	
	
	public boolean isHeartBeatArrive() {
		// Uses a prefix test, so a type with anything after "AgentHeartBeat" also counts.
		return this.protocolType.startsWith("AgentHeartBeat");
	}
	
	}
