/*
 * Asks the active service monitor thread to write a thread dump and replies "SUCCESS", or "ERROR:"
 * plus the failure message; unlike the list commands, this reply has no leading type byte.
 */
package com.dalrimex.j2ee.agent.command2;

import com.dalrimex.j2ee.agent.main.MainServer;

import java.io.IOException;

public class CreateThreadDumpCommand extends Command {
    public static final String commandName4 = "CreateThreadDump";

    public CreateThreadDumpCommand() {
        super(commandName4);
    }

    public void execute() throws IOException {
        String result = "SUCCESS";
        try {
            MainServer.activeServiceMonitorThread.threadDump();
        } catch(Throwable t) {
            result = new StringBuffer("ERROR:").append(t.getMessage()).toString();
        }
        super.sendResponse(result.getBytes());
    }
}
