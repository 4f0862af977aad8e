/*
 * Serializes a text message into a byte frame: a protocol-type header written through
 * ByteUtil.writePadded with length 20, the agent name bytes, an int length, then the text bytes.
 * Any failure is logged rather than thrown.
 */
package com.dalrimex.j2ee.agent.entity;

import com.dalrimex.j2ee.agent.Constants;
import com.dalrimex.j2ee.agent.config.Config;
import com.dalrimex.j2ee.agent.log.Logger;
import com.dalrimex.j2ee.agent.util.ByteUtil;
import com.dalrimex.j2ee.agent.util.Util;

import java.io.ByteArrayOutputStream;

public class FemMessage {
    public String text = null;

    public FemMessage(String text) {
        this.text = text;
    }

    public byte[] toBytes() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buff = null;

        try {
            ByteUtil.writePadded(out, Constants.HEADER_PROTOCOL_TYPE_FEM_TRACE.getBytes(), 20);
            // The agent name gets no length prefix or padding of its own here.
            out.write(Config.getAgentNameDirect().getBytes());

            // getBytes() uses the platform default charset, and the length written next counts
            // bytes, not characters, so multibyte text gives a larger value than text.length().
            byte[] textBytes = text.getBytes();
            int bytesLength = textBytes.length;
            ByteUtil.writeInt(out, bytesLength);
            // byte array write.
            ByteUtil.writePadded(out, textBytes, bytesLength);

        }
        catch (Exception e) {
            Logger.warn(Util.excpetionToStacktraceString(e));
        }
        finally {
            // Taken in finally, so bytes written before a failure are still returned; a null text
            // fails at getBytes() and yields only the header.
            buff = out.toByteArray();

            if (out != null)
                try {
                    out.close();
                }
                catch (Exception ex) {
                }
        }

        return buff;
    }
}
