/*
 * Builds a comma-separated list of this agent's log files and sends it back through the shared
 * response path in Command. A file in the configured log directory is listed when its name ends in
 * ".log" and contains the agent name. The reply is one type byte (76) followed by the list text,
 * or by "Fail" if listing threw.
 */
package com.dalrimex.j2ee.agent.command2;

import com.dalrimex.j2ee.agent.config.Config;

import java.io.File;
import java.io.IOException;

public class AgentLogFileListCommand extends Command {
    public static final String commandName5 = "AgentLogFileList";

    public AgentLogFileListCommand() {
        super(commandName5);
    }

    public void execute() throws IOException {
        byte[] logListData = null;
        int cmd = 76;
        try {
            StringBuffer logListSb = new StringBuffer();
            File f = new File(Config.getAgentLogDir());
            File[] files = f.listFiles();
            int cnt = 0;
            // listFiles returns null when the directory is missing or unreadable; the list then
            // stays empty and the reply is just the type byte.
            if(files != null){
                String name;
                for(int i=0; i<files.length; i++){
                    name = files[i].getName();
                    if(name.endsWith(".log") && name.indexOf(Config.getAgentName()) > -1){
                        // The comma goes before every entry but the first, e.g.
                        // "120|a.log,88|b.log".
                        if(cnt > 0) logListSb.append(",");
                        logListSb.append(files[i].length()).append("|").append(name);
                        cnt++;
                    }
                }
            }
            logListData = logListSb.toString().getBytes();
        } catch(Throwable t) {
            logListData = null;
        }

        byte[] sendData = null;
        if(logListData != null){
            sendData = new byte[logListData.length+1];
        }else{
            logListData = "Fail".getBytes();
            sendData = new byte[logListData.length+1];
        }
        sendData[0] = (byte)cmd;
        System.arraycopy(logListData, 0, sendData, 1, logListData.length);
        super.sendResponse(sendData);
    }
}
