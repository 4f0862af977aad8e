/*
 * Triggers a thread dump through the monitor thread held by MainServer. It replies with the text
 * SUCCESS, or with ERROR: followed by the failure message. The payload is read from the stream but
 * its contents are not used.
 */
package com.dalrimex.j2ee.agent.command;

import com.dalrimex.j2ee.agent.main.MainServer;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;

/** Creates a thread dump.
 * 
 */
public class CreateThreadDumpCommand extends AgentCommand {
	public final static String NAME = "CreateThreadDump";
	
	public CreateThreadDumpCommand() {
		super(NAME);
	}
	
    public void handle(BufferedInputStream in, BufferedOutputStream out, int payloadCount) throws IOException 
	{
    	String response = null;
    	
    	try {
    		super.readPayload(in, out, payloadCount);
    		// make thread dump
    		MainServer.activeServiceMonitorThread.threadDump();
    		response = "SUCCESS";
    	} catch (Throwable th) {
    		// Any failure, including an unset monitor thread, is reported in the reply instead of
    		// being thrown.
    		response = "ERROR:" + th.getMessage();
    	} 
    	super.writeResponse(out, response.getBytes());
    }
}
