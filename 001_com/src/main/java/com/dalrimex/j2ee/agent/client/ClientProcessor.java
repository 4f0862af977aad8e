/*
 * Serves one command per connection. It reads a fixed 50-byte command name and a 4-byte payload
 * size, looks up the matching AgentCommand by name, and lets it read the payload and write the
 * reply on this connection's streams. It then closes the streams and the socket. The read helpers
 * share one result convention: they return a byte count, NONE (-1) at end of stream, or EMPTY (0)
 * after an IOException.
 */
package com.dalrimex.j2ee.agent.client;

import com.dalrimex.j2ee.agent.command.AgentCommand;
import com.dalrimex.j2ee.agent.command.CommandProcessor;
import com.dalrimex.j2ee.agent.log.Logger;
import com.dalrimex.j2ee.agent.util.ByteUtil;
import com.dalrimex.j2ee.agent.util.Util;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.net.Socket;

public class ClientProcessor extends Thread {
	public final static int BUF_SIZE = 50;
	public final static int INT_SIZE = 4;
	public final static int EMPTY = 0;
	public final static int ONE = 1;
	public final static int NONE = -1;

	private Socket socket  = null;
	private BufferedInputStream  input  = null;
	private BufferedOutputStream output = null;
	
	/**
	 * If the streams cannot be opened, input and output stay null and run returns without reading.
	 * The socket is also closed when the failure is an IOException.
	 */
	public ClientProcessor(Socket socket, long connectionID) {
		super("Quavilix client processor" + " : " + connectionID);
		this.setDaemon(true);
		try {
			this.socket = socket;
			this.input  = new BufferedInputStream(socket.getInputStream());
			this.output = new BufferedOutputStream(socket.getOutputStream());
		} catch (IOException ioE) {
			Logger.warn(ioE.getMessage());
			try {
				socket.close();
			} catch (IOException e) {
			}
		} catch (Exception e) {
			Logger.warn(e.getMessage());
		}
	}

	/**
	 * Each close has its own try, so a failure on one stream still lets the other stream and the
	 * socket be closed.
	 */
	public void close() {
		try {
			this.output.close();
		} catch (IOException ioE) {
		}
		try {
			this.input.close();
		} catch (IOException ioE) {
		}
		try {
			this.socket.close();
		} catch (IOException ioE) {
		}
	}

	/**
	 * An unknown name yields no command, so nothing is written and run just closes the connection.
	 */
	protected void dispatch(String commandName, int payloadSize) throws IOException {
		AgentCommand command = CommandProcessor.getProcessor(commandName);
		if (command != null) {
			command.handle(input, output, payloadSize);
			command.setSocket(this.socket);
		}
	}

	protected int readBytes(byte[] buf) {
		int size = NONE;
		try {
			size = this.input.read(buf);
			if (size != -1) return size;

		} catch (IOException ioE) {
			size = EMPTY;
			Logger.warn("ClientProcessor READ Errr:"+Util.excpetionToStacktraceString(ioE));
		}
		
		return size;
	}

	protected int readBytes(byte[] buf, int startPos, int length) {
		int size = NONE;
		try {
			size = this.input.read(buf, startPos, length);
			if (size != -1) return size;

		} catch (IOException ioE) {
			size = EMPTY;
			Logger.warn("ClientProcessor READ Errr:"+Util.excpetionToStacktraceString(ioE));
		}

		return size;
	}

	/**
	 * Keeps reading until the buffer is full, because one read may return fewer bytes. For
	 * example, a 50-byte name arriving as 30 and then 20 bytes takes two reads and returns 50. It
	 * stops early with NONE at end of stream or EMPTY on a read error, and run treats either as a
	 * dropped connection.
	 */
	private int readFully(byte[] buf) {
		int total = EMPTY;
		while (total < buf.length) {
			int n = readBytes(buf, total, buf.length - total);
			if (n == NONE || n == EMPTY) return n;
			total += n;
		}
		return total;
	}

	public void run() {
		if (input == null || output == null) return;
		byte[] byteName = new byte[BUF_SIZE];
		byte[] bufSize = new byte[INT_SIZE];
		
		int payloadSize = EMPTY;
		String name = null;

		int nSize = EMPTY;

		nSize = readFully(byteName);
		if (nSize == NONE || nSize == EMPTY) { close(); return; }

		nSize = readFully(bufSize);
		if (nSize == NONE || nSize == EMPTY) { close(); return; }

		// The 4 bytes are decoded by ByteUtil.readInt and passed on as the number of payload bytes
		// the command should read.
		payloadSize = ByteUtil.readInt(bufSize);
		
		try {
			// All 50 bytes, including any padding, are decoded with the platform default charset
			// to form the name.
			dispatch(new String(byteName), payloadSize);
		} catch (IOException ioE) {
			nSize = EMPTY;
			Logger.warn("ClientProcessor RUN IOE:" + Util.excpetionToStacktraceString(ioE));
		} catch (Exception e) {
			Logger.warn("ClientProcessor RUN E:" + Util.excpetionToStacktraceString(e));
		}
		
		// The connection is closed whatever dispatch did, so each connection carries one command.
		if (nSize == NONE || nSize == EMPTY) { close(); return; }
		close();
	}

}
