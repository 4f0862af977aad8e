/*
 * Runs one received packet as a command on its own daemon thread. The constructor stores the
 * sender's ip and port and parses the header into an AgentProtocolPacket. run calls
 * processCommand, which, if parsing succeeded, gets a command for the packet's protocol type from
 * CommandFactory, hands it the packet and executes it. An invalid header or an unknown type is
 * logged and dropped. Exceptions are logged, not rethrown.
 */
package com.dalrimex.j2ee.agent.command2;

import com.dalrimex.j2ee.agent.log.Console;
import com.dalrimex.j2ee.agent.log.Logger;
import com.dalrimex.j2ee.agent.util.Util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class CommandProcessor extends Thread
{

    public static final int DATA_OFFSET     = 50;

    /**
     * The width of each 4-byte int field that the commands read and then step over with addOffset.
     */
    public static final int HEADER_LENGTH   = 4;

    public static final int CMD_NULL        = 0;

    public static final int CMD_DEFAULT     = 1;

    public static final int CMD_INVALID     = -1;

    private InputStream inputStream;

    private OutputStream outputStream;

    private AgentProtocolPacket packet;

    /**
     * Set once in the constructor from parseHeader. When false, processCommand only logs the
     * packet.
     */
    private boolean valid = false;

    public CommandProcessor(byte recv[], String ip, int port)
    {
        super("Quavilix Server Command processor : ");

        // A daemon thread does not keep the JVM running if it is still busy at shutdown.
        setDaemon(true);

        packet = new AgentProtocolPacket();
        packet.ip = ip;
        packet.port = port;
        valid = packet.parseHeader(recv);
    }

    protected void processCommand() throws IOException
    {
        if (valid)
        {
            if (Console.isDebug())
            {
                Logger.debug(packet.toString());
            }

            Command command = CommandFactory.create(packet.protocolType);

            if (command != null)
            {
                // The request must be set before execute, because each command reads its fields
                // from it.
                command.setRequest(packet);
                command.execute();
            }
            else
            {
                Logger.warn(new StringBuffer(" ReceiverProcessor, Processor = null  ( ").append(packet.protocolType).append(")").toString());
            }
        }
        else
        {
            Logger.warn("Commonad Receiver Packet is not vaild");
            Logger.warn(packet.toString());
        }
    }

    @Override
    public void run()
    {
        try
        {
            processCommand();
        }
        catch (IOException e)
        {
            Logger.warn(new StringBuffer("ClientProcessor RUN IOException:")
                    .append(Util.excpetionToStacktraceString(e))
                    .toString());
        }
        catch (Exception e)
        {
            Logger.warn(new StringBuffer("ClientProcessor RUN IOException:")
                    .append(Util.excpetionToStacktraceString(e))
                    .toString());
        }
    }

}
