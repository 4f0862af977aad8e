/*
 * Processes one received command packet on its own daemon thread. The constructor parses the
 * header of the already-read buffer, and run asks CommandFactory for a command object by the
 * packet's protocol type, hands it the packet and executes it. Invalid headers and unknown command
 * names are only logged.
 */
package com.dalrimex.j2ee.agent.command;

import com.dalrimex.j2ee.agent.log.Console;
import com.dalrimex.j2ee.agent.log.Logger;
import com.dalrimex.j2ee.agent.util.Util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * 명령어 처리 쓰레드 
 *
 */ 
public class CommandReceiverThread extends Thread {

	public static final int STATE_UNKNOWN   = -1;
	public static final int STATE_INITIAL  = 0;
	public static final int STATE_READY     = 1;
	
	/**
	 * The first 50 bytes of a packet hold the command name, which ProtocolPacket trims.
	 */
	public static final int HEADER_LENGTH = 50;
	// INT LENGT
	public static final int INT_LENGTH = 4;

	private InputStream input;
	private OutputStream output;
	private ProtocolPacket packet ;
	private boolean valid = false;
	
	public CommandReceiverThread(byte[] buffer, String hostName , int port) {
		super("Quavilix Server Command processor : ");
		this.setDaemon(true);
		this.packet = new ProtocolPacket();

		this.packet.hostName = hostName;
		this.packet.port = port ;
		// Parsing happens at construction, so valid is fixed before the thread starts.
		this.valid  = packet.parseHeader(buffer);
	}
	protected void process() throws 
		IOException {
			if (this.valid) {
				if (Console.isDebug()) {
					Logger.debug(packet.toString()); 
				}

				AbstractCommand requestHandler = CommandFactory.create(packet.protocolType);
				if(requestHandler != null) {
				   // setRequest must come before execute so the command has the parsed packet to
				   // read from.
				   requestHandler.setRequest(packet) ;
				   requestHandler.execute();
				} else { 
					Logger.warn(" ReceiverProcessor, Processor = null  ( " + packet.protocolType + ")");
				}
			} else {
				Logger.warn("Commonad Receiver Packet is not vaild");
				Logger.warn(packet.toString());
			}
	}
	
	public void run() {
		try {
			// Any exception ends the thread after logging; no reply is sent from here.
			this.process();
		} catch (IOException e) {
			Logger.warn("ClientProcessor RUN IOException:" + Util.excpetionToStacktraceString(e));				
		} catch (Exception e) {
			Logger.warn("ClientProcessor RUN IOException:" + Util.excpetionToStacktraceString(e));
		}
	}

}
