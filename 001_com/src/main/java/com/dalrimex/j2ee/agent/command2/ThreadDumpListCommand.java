/*
 * Lists this agent's thread dump files and sends them back as one reply. A file in the dump
 * directory is listed when its name ends in ".dmp", contains the agent name and carries a tag that
 * getDumpType recognises; each becomes "type|size|name", with entries joined by "^". The reply is
 * the type byte 76 followed by that text, or by nothing if listing threw.
 */
package com.dalrimex.j2ee.agent.command2;

import com.dalrimex.j2ee.agent.config.Config;

import java.io.File;
import java.io.IOException;

public class ThreadDumpListCommand extends Command {
    public static final String commandName3 = "GetThreadDumpList";

    public ThreadDumpListCommand() {
        super(commandName3);
    }

    public void execute() throws IOException {
        byte[] dumpListData = null;
        int cmd = 76;
        try {
            StringBuffer dumpListSb = new StringBuffer();
            File f = new File(Config.getDumpDir());
            File[] files = f.listFiles();
            int cnt = 0;
            // A missing or unreadable dump directory gives null here, leaving an empty list and a
            // reply of just the type byte.
            if(files != null){
                String name;
                String dumpTypeName;
                for(int i=0; i<files.length; i++){
                    name = files[i].getName();
                    if(name.endsWith(".dmp") && name.indexOf(Config.getAgentName()) > -1) {
                        // Dump files without a recognised tag are left out rather than sent with
                        // an empty type.
                        dumpTypeName = getDumpType(name);
                        if(dumpTypeName != null ) {
                            if(cnt > 0) dumpListSb.append("^");
                            dumpListSb.append(dumpTypeName).append("|").append(files[i].length()).append("|").append(name);
                            cnt++;
                        }
                    }
                }
            }
            dumpListData = dumpListSb.toString().getBytes();
        } catch(Throwable t) {
            dumpListData = new byte[0];
        }

        byte[] sendData = new byte[dumpListData.length+1];
        sendData[0] = (byte)cmd;
        System.arraycopy(dumpListData, 0, sendData, 1, dumpListData.length);
        super.sendResponse(sendData);
    }

    /**
     * Tags are checked in a fixed order, so a name containing both "_service" and "_thread" is
     * reported as "Service"; a name with none of the four tags gives null.
     */
    private String getDumpType(String fileName) {
    	boolean service = (fileName.indexOf("_service") > -1);
    	boolean thread = (fileName.indexOf("_thread") > -1);
    	boolean deadLock = (fileName.indexOf("_deadlock") > -1);
    	boolean sysncLock = (fileName.indexOf("_synclock") > -1);

    	if(service)
    		return "Service";
    	else if(thread)
    		return "Thread";
    	else if(deadLock)
    		return"DeadLock";
    	else if(sysncLock)
    		return"SyncLock";
    	else return null;
    }    
}
