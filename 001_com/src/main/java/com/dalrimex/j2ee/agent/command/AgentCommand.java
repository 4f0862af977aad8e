/*
 * Base for agent socket commands: each subclass implements handle, fills the shared payload field
 * with readPayload or readPayloadCount, and replies through writeResponse, which puts a fixed
 * header carrying the command name before the body. getRemoteAddress returns null until setSocket
 * is called.
 */
package com.dalrimex.j2ee.agent.command;

import com.dalrimex.j2ee.agent.util.ByteUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.net.Socket;

public abstract class AgentCommand {

	protected byte[] payload;

	protected String name;

	private Socket socket = null;

	public AgentCommand(String name) {
		this.name = name;
	}

	public abstract void handle(BufferedInputStream in, BufferedOutputStream out, int length) throws IOException;

	/**
	 * Loops because one read may return fewer bytes than asked; at end of stream it stops early
	 * and leaves the tail zero. A zero length leaves payload as it was.
	 */
	protected void readPayload(BufferedInputStream in, BufferedOutputStream out, int length) throws IOException {
		if (length == 0)
			return;
		payload = new byte[length];
		int off = 0;
		while (off < length) {
			int n = in.read(payload, off, length - off);
			if (n < 0)
				break;
			off += n;
		}
	}

	/**
	 * Does a single read, so the count may be below length; -1 means zero length or end of stream.
	 */
	protected int readPayloadCount(BufferedInputStream in, BufferedOutputStream out, int length) throws IOException {
		if (length == 0)
			return -1;
		payload = new byte[length];
		return in.read(payload);
	}

	// header: command name in the first 50 bytes, payload length at offset 50
	protected void writeResponse(BufferedOutputStream out, byte[] response) throws IOException {
		// The 54-byte header holds the name at offset 0, zero-padded up to 50, then the body
		// length as 4 bytes at 50. A null or empty response sends length 0 and no body.
		byte[] m = name.getBytes();
		byte[] s = new byte[54];
		System.arraycopy(m, 0, s, 0, m.length);
		int length = 0;
		if (response != null && response.length != 0) {
			length = response.length;
		}
		System.arraycopy(ByteUtil.toBytes(length), 0, s, 50, 4);
		out.write(s);
		if (response != null && response.length > 0)
			out.write(response);
		out.flush();
	}

	public void setSocket(Socket socket) {
		this.socket = socket;
	}

	public String getRemoteAddress() {
		if (socket != null) {
			return socket.getInetAddress().getHostAddress();
		} else {
			return null;
		}
	}

}
