/*
 * Base for each command handler shown. setPacket binds the parsed Packet and creates the body
 * reader cbi at the packet's offset. It also starts the reply in cbo with the request's first
 * string, the agent type 1 and the handler's protocol name. The subclass's process reads its
 * arguments from cbi, appends its result to cbo and calls sendResponse. setPacket must therefore
 * run before process.
 */
package com.dalrimex.j2ee.agent.server.command;

import com.dalrimex.j2ee.agent.config.Config;
import com.dalrimex.j2ee.agent.log.Logger;
import com.dalrimex.j2ee.agent.main.MainServer;
import com.dalrimex.j2ee.agent.util.Util;
import com.dalrimex.j2ee.protocol.ByteReader;
import com.dalrimex.j2ee.common.util.CommonByteArrayOutput;
import com.dalrimex.j2ee.net.AbstractPacket;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public abstract class PacketProcessor extends AbstractPacket {
			
	protected byte[] inBytes;
	protected String protocolName;
	
	protected Packet packet = null;	
	protected CommonByteArrayOutput cbo;
	protected ByteReader cbi;
	
	
	public static final int AGENT_J2EE = 1;
	
	public PacketProcessor(String protocolName) {
		this.protocolName = protocolName;
		cbo = new CommonByteArrayOutput();
	} 
	public abstract void process()  throws IOException;

	
	/**
	 * Drops a null or empty payload. A "+key" suffix on the request's type sets protocolName to
	 * "+key"; for example, "GetThreadDumpList+42" gives "+42". A reply is queued only when the
	 * sender matches the configured server; errors are logged, not thrown.
	 */
	protected void sendResponse( byte[] protocolStream ) throws IOException {
		
		if (protocolStream == null || protocolStream.length  == 0)
			return;
		
		
		ByteArrayOutputStream baos = new ByteArrayOutputStream();

		try {
			int cmdKeyPos = this.packet.protocolType.indexOf("+");
			
			if(cmdKeyPos > -1 ){
				String cmdKey = this.packet.protocolType.substring(cmdKeyPos+1);
				
				this.protocolName = "+"+cmdKey;
			}
			
			
			// Joins ip and port with no separator; for example, host "h" and port 9000 give
			// "h9000", and the configured pair is joined the same way for the comparison.
			String senderIp = this.packet.ip + Integer.toString(this.packet.port);
			String sSecuLogic = Config.secuLogicIp +  Integer.toString(Config.secuLogicTcpCommPort);
			String SRecvIp = Config.serverIP + Integer.toString( Config.serverTcpCommPort);
			
			if (senderIp.equals(SRecvIp)) {
				// Wraps the reply with the agent id, a fixed version label and the type
				// "CommandResponse", then hands it to the receiver thread's put.
				MainServer.commandTcpRecevierThread.put( firePacket( Config.agentID,  "J2EEAGT0_3.0C", "CommandResponse", protocolStream ) );
				Logger.info(">> Quavilix Server Response ");				
			}
			
		} catch (Exception e) {
			Logger.error("Command sendResponse Error" +Util.excpetionToStacktraceString(e));
			
		} finally {
			baos.close();
		}
	}
	
	public void setPacket(Packet packet) {
		this.packet = packet; 
		cbi = new ByteReader(this.packet.packet, this.packet.offSet);
		try {
			// Echoes the body's first string into the reply header, which consumes it from cbi so
			// process starts at the next field.
			cbo.writeText(cbi.readString());	
			cbo.writeDecimal(AGENT_J2EE);
			cbo.writeText(this.protocolName);
		} catch (IOException e) {
			Logger.error(Util.excpetionToStacktraceString(e));
		}
	}
	@Override
	public byte[] toPacket() throws IOException {
		return null;
	}
}
