/*
 * A daemon thread that handles one received command. The constructor parses the bytes into a
 * Packet tagged with the server's ip and port and records whether the body size matched. run picks
 * a handler through Processor, binds the packet and runs it. A packet that failed the size check
 * only produces warnings. The header field widths that Packet relies on are defined here.
 */
package com.dalrimex.j2ee.agent.server.command;

import com.dalrimex.j2ee.agent.log.Console;
import com.dalrimex.j2ee.agent.log.Logger;
import com.dalrimex.j2ee.agent.util.Util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class ReceiverProcessor extends Thread{

	/**
	 * With the 4-byte size field and the 9-byte timestamp, the body starts at offset 63.
	 */
	public static final  int PROTOCOL_NAME_SIZE = 50;
	public static final int REQUEST_DATA_SIZE = 4;
	
	public static final int SOCKET_ERROR = 0;	
	public static final int SOCKET_SUCCESS = 1;
	public static final int SOCKET_CLOSE = -1;
	
	private InputStream bis;
	private OutputStream bos;
	private Packet packet;
	private boolean valid = false;
	
	public ReceiverProcessor(byte[] read, String serverIp, int serverPort) {
		super("Quavilix Server Command processor : ");
		this.setDaemon(true);
		this.packet = new Packet();
		this.packet.ip = serverIp;
		this.packet.port = serverPort;
		// Validity is decided once here, from paser's exact body-length check.
		this.valid = this.packet.paser(read);
	}
	
	
	protected void process() throws IOException {
		
		if (this.valid) {
			if (Console.isDebug()) {
				Logger.debug(this.packet.toString());
			}
			PacketProcessor packetProcessor = Processor.getProcessor(this.packet.protocolType);
				
			if(packetProcessor != null){
				packetProcessor.setPacket(this.packet);
				packetProcessor.process();
			}  else { 
				Logger.warn(" ReceiverProcessor, Processor = null  ( " + this.packet.protocolType + ")");	
			}
			
		} else {
			Logger.warn("Commonad Receiver Packet is not vaild");
			Logger.warn(this.packet.toString());
			
		}
	}	
	
	/**
	 * IOExceptions and other Exceptions are logged as warnings so the thread ends quietly; Errors
	 * are not caught.
	 */
	public void run() {
	     try{						
	        	process();		        	
	     }catch(IOException ioe) {
	    	Logger.warn("ClientProcessor RUN IOException:"+ Util.excpetionToStacktraceString(ioe));
	    }catch(Exception e){
	    	Logger.warn("ClientProcessor RUN IOException:"+ Util.excpetionToStacktraceString(e));
	    }
	}

}
