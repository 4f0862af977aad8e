/*
 * Asks the active service monitor thread for a thread dump and replies "SUCCESS", or "ERROR:" plus
 * the message of any Throwable it raised.
 */
package com.dalrimex.j2ee.agent.server.command;

import com.dalrimex.j2ee.agent.main.MainServer;
import com.dalrimex.j2ee.common.util.CommonByteArrayOutput;

import java.io.IOException;

public class ThreadDumpCall extends PacketProcessor {
			
	final public static String PROTOCOL_NAME = "CreateThreadDump";	
	
	
	public ThreadDumpCall() {
		super(PROTOCOL_NAME);
	} 

	public void process() throws IOException {
		String msg = "SUCCESS";
		try{	
			MainServer.activeServiceMonitorThread.threadDump();
		}catch(Throwable th){
	    	msg = "ERROR:" + th.getMessage();
		}
		super.sendResponse(cbo.write((new CommonByteArrayOutput()).writeText(msg) , true ).toByteArray());
	
	}
}
