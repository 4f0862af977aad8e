/*
 * Subclasses turn their data into wire bytes through toPacket, and buildPacket gives them a common
 * frame. It serializes the app name, the type, the payload length and the payload, compresses that
 * body, prefixes a 28-byte header and appends the packet delimiter.
 */
package com.dalrimex.j2ee.net;

import com.dalrimex.j2ee.agent.Constants;
import com.dalrimex.j2ee.agent.util.Compression;
import com.dalrimex.j2ee.agent.util.ConvUtil;
import com.dalrimex.j2ee.common.util.CommonByteArrayOutput;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public abstract class Packet {

    public abstract byte[] toPacket() throws IOException;

    public byte[] buildPacket(final String type, final String uuid, final String appName,
                              final byte[] payload){
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try {
            byte[] message = new CommonByteArrayOutput()
                            .writeText(appName)
                            .writeText(type)
                            .writeDecimal((long) payload.length)
                            .write(payload)
                            .toByteArray();

            byte[] compressedMessage = Compression.compress(message);

            // header: uuid (20 bytes), total length (4 bytes), compressed body length (4 bytes)
            byte[] header = new byte[28];
            // The total length counts the header and the compressed body but not the trailing
            // delimiter.
            int length = header.length + compressedMessage.length;
            // New arrays are zero-filled, so a uuid shorter than 20 bytes leaves the rest of its
            // field as zeros.
            System.arraycopy(uuid.getBytes(), 0, header, 0, uuid.length());
            System.arraycopy(ConvUtil.intToBytes(length), 0, header, 20, 4);
            System.arraycopy(ConvUtil.intToBytes(compressedMessage.length), 0, header, 24, 4);
            bos.write(header);
            bos.write(compressedMessage);
            bos.write(Constants.PACKET_DELIMETER);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return bos.toByteArray();
    }

}
