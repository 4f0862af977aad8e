/*
 * Checks two wire rules with JUnit: a hand-built command packet is accepted by Packet.paser only
 * when its size field equals its body length, and the decimals and texts that
 * CommonByteArrayOutput writes are read back unchanged, in order, by ByteReader.
 */
package com.dalrimex.j2ee.agent.server.command;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;

import org.junit.Test;

import com.dalrimex.j2ee.agent.util.ConvUtil;
import com.dalrimex.j2ee.common.util.CommonByteArrayOutput;
import com.dalrimex.j2ee.protocol.ByteReader;

/** The wire rules the commands rest on: the command packet's size check and the value encoding. */
public class PacketRulesTest {

	/**
	 * Lays out the packet the parser expects: the name zero-padded into 50 bytes (a name over 50
	 * characters makes arraycopy throw), then the size field, then nine '0' characters, then the
	 * body, so the body starts at the offset 63 asserted below.
	 */
	private static byte[] packet(String name, int sizeField, byte[] body) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] n = new byte[50];
		System.arraycopy(name.getBytes("ISO-8859-1"), 0, n, 0, name.length());
		out.write(n);
		out.write(ConvUtil.intToBytes(sizeField));
		out.write("000000000".getBytes("ISO-8859-1"));
		out.write(body);
		return out.toByteArray();
	}

	@Test
	public void aPacketIsValidOnlyWhenItsSizeFieldMatchesItsBody() throws Exception {
		byte[] body = new CommonByteArrayOutput().writeText("k1").toByteArray();
		Packet ok = new Packet();
		assertTrue(ok.paser(packet("GetAgentLogFileList", body.length, body)));
		assertEquals("GetAgentLogFileList", ok.protocolType);
		assertEquals(63, ok.offSet);
		// A size field one over or one under the real body length must both be rejected.
		assertFalse(new Packet().paser(packet("GetAgentLogFileList", body.length + 1, body)));
		assertFalse(new Packet().paser(packet("GetAgentLogFileList", body.length - 1, body)));
	}

	@Test
	public void decimalsAndTextsReadBackAsWritten() throws Exception {
		// The values straddle the byte, short, three-byte, int and long limits, so each encoded
		// width is written and read.
		long[] decimals = { 0, -5, 127, 200, -32768, 0x7fffff, 0x800000, Integer.MIN_VALUE, 1L << 38, 1L << 40, Long.MIN_VALUE };
		// 300 characters passes a one-byte length and 70000 passes 65535, so longer length
		// prefixes are used too.
		String longText = new String(new char[300]).replace('\0', 'a');
		String veryLongText = new String(new char[70000]).replace('\0', 'b');
		CommonByteArrayOutput out = new CommonByteArrayOutput();
		for (long d : decimals) {
			out.writeDecimal(d);
		}
		out.writeText("").writeText("key").writeText(longText).writeText(veryLongText);
		byte[] bytes = out.toByteArray();
		// The first two values fix the leading bytes: 0 is a single 0 byte, and -5 is 1 followed
		// by 0xfb, the low byte of -5.
		assertArrayEquals(new byte[] { 0, 1, (byte) 0xfb }, java.util.Arrays.copyOf(bytes, 3));

		ByteReader in = new ByteReader(bytes, 0);
		for (long d : decimals) {
			assertEquals(d, in.readVarLong());
		}
		assertEquals("", in.readString());
		assertEquals("key", in.readString());
		assertEquals(longText, in.readString());
		assertEquals(veryLongText, in.readString());
		// The reader must end exactly at the last byte, so no value is read with more or fewer
		// bytes than were written.
		assertEquals(bytes.length, in.getPosition());
	}
}
