/*
 * Holds one agent protocol message: the raw bytes, a read cursor, the protocol name taken from the
 * first DATA_OFFSET bytes, and the body size read as an int right after that name. parseHeader
 * works on an array that is already fully received. readRemaining parses the same header from the
 * bytes buffered so far, then pulls more bytes from the stream into that same buffer until the
 * declared body has arrived. Command classes then read their fields from packet starting at
 * offset, and advance it with addOffset. The ip, port, extra and reserved fields are not set
 * anywhere in this class.
 */
package com.dalrimex.j2ee.agent.command2;

import com.dalrimex.j2ee.agent.log.Logger;
import com.dalrimex.j2ee.agent.util.ByteUtil;
import com.dalrimex.j2ee.agent.util.Util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * <code>AgentProtocolPacket</code>
 * AgentProtocolPacket : Agent가 받는 패킷의 헤더를 추출하는 class
 *
 */
public class AgentProtocolPacket {

	public String extra = null;
	public String ip = null;
	public int port = -1;
	public String protocolType = null;
	public String reserved = null;
	public byte[] packet;
	/**
	 * Read cursor into packet. After a header parse it marks where the body starts, and each
	 * command moves it forward as it reads fields.
	 */
	public int offset = 0;
	/**
	 * Stays -1 until a header is parsed. It is then compared with the bytes left after offset to
	 * tell whether the whole body is present.
	 */
	private int bodySize = -1;
	
	/**
	 * Callers step past each field they have read, for example by 4 after an int.
	 */
	public void addOffset(int len) {
		offset += len;
	}
	
	public String toString() {
		StringBuffer buffer = new StringBuffer();
		buffer.append(new StringBuffer("protocolType=").append(protocolType).toString());
		buffer.append(new StringBuffer(", ip=").append(ip).toString());
		buffer.append(new StringBuffer(", port=").append(port).toString());
		buffer.append(new StringBuffer(", packet length=").append((packet != null ? packet.length : 0)).toString());
		buffer.append(new StringBuffer(", bodySize length=").append(bodySize).toString());
		if (packet != null) {
			// T means the declared body size equals the bytes from the current offset to the end
			// of packet.
			buffer.append(new StringBuffer(", check result=").append((bodySize == (packet.length - offset) ? "T" : "F")).toString());
		}
		buffer.append(new StringBuffer(", offSet=").append(offset).toString());
		
		return buffer.toString();
		
	}

	/**
	 * Returns true only when the array holds exactly a header plus the declared body. If the size
	 * field says 100, the array must be DATA_OFFSET + HEADER_LENGTH + 100 bytes long. The fields
	 * are set even when it returns false.
	 */
	public boolean parseHeader(byte[] head) {
		// 패킷을 Agent에 저장한다.
		this.packet = head;
		// Offset을 설정한다. (Protocol 명 길이)
		this.offset = CommandProcessor.DATA_OFFSET;

		// Protocol 명 추출
		this.protocolType = new String(head, 0, offset).trim();
		// Body 크기 추출 후 Offset 설정
		this.bodySize = ByteUtil.readIntAt(head, offset);
		offset += CommandProcessor.HEADER_LENGTH;

		if (bodySize == (this.packet.length - offset)) {
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * The header must already be in bos. Bytes read here are appended to bos, so the caller takes
	 * the full message from bos; this method does not set packet. The return value depends only on
	 * the protocol name, not on how the body read went.
	 */
	public boolean readRemaining(ByteArrayOutputStream bos, InputStream input) throws IOException {
		int available = 0;
		byte buf[];
		
		byte[] head = bos.toByteArray();

		// Offset을 설정한다. (Protocol 명 길이)
		this.offset = CommandProcessor.DATA_OFFSET;

		// Protocol 명 추출
		this.protocolType = new String(head, 0, offset).trim();
		// Body 크기 추출 후 Offset 설정
		this.bodySize = ByteUtil.readIntAt(head, offset);
		offset += CommandProcessor.HEADER_LENGTH;

		if (bodySize > (head.length - offset)) {
			int total = 0;
			// remain is the count of body bytes still missing. With a body size of 500 and 200
			// body bytes already buffered, remain is 300.
			int remain = bodySize - (head.length - offset);
			try {
				do {
					// available() may report 0, so at least one byte is always asked for, and read
					// then blocks until data arrives.
					if ((available = Math.max(input.available(), 1)) > 0) {
						buf = new byte[available];
						if ((available = input.read(buf)) != -1) {
							bos.write(buf, 0, available);
						} else {
							throw new IOException("end of stream before body was complete");
						}
					}
					// Each read is sized by available(), so one read can take in more than remain;
					// any such bytes also end up in bos.
					total += available;
					if (total == remain)
						break;
				} while (total <= remain);
			} catch (Exception e) {
				Logger.error(Util.excpetionToStacktraceString(e));
				// Every failure, including an early end of stream, is logged and then rethrown as
				// an IOException that wraps the cause.
				throw new IOException(e.toString(), e);
			}
		}

		return (protocolType.equals("CommandReceiverOK")) ? true : false;
	}
	
	/**
	 * Needs protocolType from an earlier parse. It matches by prefix, in the same way as
	 * CommandFactory.
	 */
	public boolean isHeartBeat() {
		return this.protocolType.startsWith("AgentHeartBeat");
	}
}
