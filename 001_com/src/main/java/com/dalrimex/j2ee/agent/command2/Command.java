/*
 * Base for agent commands: a subclass receives the incoming packet through setRequest, builds its
 * reply bytes in execute, and passes them to sendResponse. sendResponse frames the reply according
 * to which configured server the request came from, and hands it to that server's sender.
 */
package com.dalrimex.j2ee.agent.command2;

import com.dalrimex.j2ee.agent.config.Config;
import com.dalrimex.j2ee.agent.log.Logger;
import com.dalrimex.j2ee.agent.util.ByteUtil;
import com.dalrimex.j2ee.agent.util.Util;
import com.dalrimex.j2ee.protocol.ByteWriter;
import com.dalrimex.j2ee.transport.tcp.TcpCommandReceiver;
import com.dalrimex.j2ee.agent.main.MainServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public abstract class Command {
    /**
     * Starts as the subclass's command name, but sendResponse may overwrite it for the rest of
     * this instance's life.
     */
    protected String  commandName;
    protected AgentProtocolPacket request = null;
    protected byte[] payload;

    public Command(String name) {
        commandName = name;
    }

    public abstract void execute() throws IOException;

    /**
     * Null or empty data sends nothing. setRequest must have been called first; otherwise the
     * request lookup throws and, like any other failure here, is only logged.
     */
    protected void sendResponse(byte[] sendData) throws IOException{
        if (sendData == null || sendData.length == 0)
            return;

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        try {
            // A protocol type containing "+" replaces the header name with "+" and the text after
            // it, so "X+2" sends "+2".
            int idx = request.protocolType.indexOf("+");
            if (idx > -1) {
                String protocolVer = request.protocolType.substring(idx + 1);
                commandName = "+" + protocolVer;
            }

            String fromAddress = request.ip + Integer.toString(request.port);
            String secuServerAddress = Config.secuLogicIp + Integer.toString(Config.secuLogicTcpCommPort);
            if (fromAddress.equals(Config.serverIP + Integer.toString(Config.serverTcpCommPort))) {
                // command name padded to 20 bytes + agent name + payload
                ByteUtil.writePadded(baos, commandName.getBytes(), 20);
                baos.write(Config.getAgentNameDirect().getBytes());
                baos.write(sendData);
                MainServer.commandTcpRecevierThread.put(baos.toByteArray());
                Logger.info(">> Quavilix Server Response ");
            }

            if (fromAddress.equals(secuServerAddress)) {
                // command name padded to 30 bytes + length + serialized agent ip, agent name and payload
                ByteUtil.writePadded(baos, commandName.getBytes(), 30);
                ByteWriter writer = new ByteWriter();
                writer.writeString(Config.agentIp);
                writer.writeString(Config.getAgentNameDirect());
                writer.writeBytes(sendData, true);
                byte[] writerBytes = writer.toByteArray();
                Logger.info(">> SecuLogic Server Response / Send Size" + writerBytes.length);
                // The length counts only the serialized writer bytes, not the 30-byte name header
                // before it.
                ByteUtil.writeInt(baos, writerBytes.length);
                ByteUtil.writePadded(baos, writerBytes, writerBytes.length);

                TcpCommandReceiver.getInstance().send(baos.toByteArray());
            }
        } catch (Exception e) {
            Logger.error("Command sendResponse Error" + Util.excpetionToStacktraceString(e));
        } finally {
            baos.close();
        }
    }

    public void setRequest(AgentProtocolPacket packet) {
        this.request = packet;
    }
}
