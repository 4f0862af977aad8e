/*
 * Answers a heartbeat by skipping the leading int and echoing the string that follows with the
 * prefix "A:OK->S:", so "ping" comes back as "A:OK->S:ping". A malformed packet throws out of
 * execute instead of producing a reply.
 */
package com.dalrimex.j2ee.agent.command2;

import com.dalrimex.j2ee.agent.util.ByteUtil;

import java.io.IOException;

public class HeartBeatCommand extends Command
{
    public static final String HEARTBEAT_COMMAND_NAME = "AgentHeartBeat";

    public HeartBeatCommand()
    {
        super(HEARTBEAT_COMMAND_NAME);
    }

    public void execute() throws IOException
    {
        ByteUtil.readIntAt(request.packet, request.offset);
        request.addOffset(CommandProcessor.HEADER_LENGTH);

        String info = ByteUtil.readString(request.packet, request.offset);

        StringBuffer stringBuffer = new StringBuffer();

        stringBuffer.append("A:OK->S:").append(info);

        super.sendResponse(stringBuffer.toString().getBytes());
    }

}
