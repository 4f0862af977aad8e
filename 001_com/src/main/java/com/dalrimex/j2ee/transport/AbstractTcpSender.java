/*
 * TCP sender base that connects on demand and sends each non-empty byte array as a 28-byte header,
 * the fast-compressed payload and a six-byte trailer. put() calls connect() whenever the socket or
 * output stream is missing, then calls writeData(), which compresses, builds the header and
 * flushes. Unlike AbstractConfigurableSender, connecting does not consult Config: it retries every
 * 5 s while isRunning() is true, and failures are logged with stack traces. disconnect() is used
 * by both the send and connect paths and resets the fields that trigger reconnection.
 */
package com.dalrimex.j2ee.transport;

import com.dalrimex.j2ee.agent.log.Logger;
import com.dalrimex.j2ee.agent.util.ByteUtil;
import com.dalrimex.j2ee.agent.util.Compression;
import com.dalrimex.j2ee.agent.util.Util;
import com.dalrimex.j2ee.protocol.SleepUtil;
import com.dalrimex.j2ee.queue.MessageBuffer;
import com.dalrimex.j2ee.queue.QueueConsumer;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.UnknownHostException;

public abstract class AbstractTcpSender extends QueueConsumer {
	protected String host;
	protected int port;
	/**
	 * Read timeout in milliseconds, applied with setSoTimeout each time connect() opens a socket.
	 */
	protected int timeout = 30 * 1000;
	protected boolean tcpNoDelay = false;

	protected OutputStream outputStream;
	protected InputStream inputStream;

	private Socket socket;

	public AbstractTcpSender(MessageBuffer queue) {
		super(queue);
	}

	public void setHost(String host) {
		this.host = host;

	}

	public void setPort(int port) {
		this.port = port;
	}

	/**
	 * Blocks in connect() until a connection exists or the sender is shut down, even when data is
	 * null. An IOException drops the connection so the next call reconnects. Other exceptions keep
	 * the connection and pause 5 s. Anything else is only logged.
	 */
	public void put(Object data) {
		if (socket == null || outputStream == null) {
			connect();
		}
		try {
			if (data != null) {
				writeData(data);
			}
		} catch (IOException ioe) {
			Logger.warn(getName() + " failed to send data(" + data.getClass().getName() + ").");
			Logger.warn(Util.excpetionToStacktraceString(ioe));
			disconnect();
		} catch (Exception ioe) {
			Logger.warn(getName() + " failed to send data(" + data.getClass().getName() + ").");
			Logger.warn(Util.excpetionToStacktraceString(ioe));
			Logger.warn("SLEEPING for " + 5 + " seconds");
			SleepUtil.sleep(5000);
		} catch (Throwable e) {
			Logger.warn(getName() + " errors occured sending data(" + data.getClass().getName() + ").");
			Logger.warn(e.getMessage());
		}
	}

	public void writeData(Object data) throws IOException {
		if (outputStream != null) {
			if (data instanceof byte[]) {
				byte[] bytes = (byte[]) data;
				// Non-byte-array data and empty arrays are dropped without error; the header needs
				// the compressed length, so encoding comes first.
				if (bytes.length > 0) {
					byte[] sendBytes = encode(bytes);
					outputStream.write(buildHeader(sendBytes.length));
					outputStream.write(sendBytes);
					// packet trailer "$^||^$"
					outputStream.write(new byte[] { 36, 94, 124, 124, 94, 36 });
					flush();
				}
			}
		}
	}

	private byte[] encode(byte[] bytes) {
		return Compression.compressFast(bytes);
	}

	// 28-byte header: protocol name, total packet size at offset 20, payload length at offset 24
	private byte[] buildHeader(int length) {
		byte[] header = new byte[28];
		byte[] protocolName = "Dalrimex_3.5C".getBytes();

		// The trailer is not counted: a 100-byte compressed payload gives packetSize 128 and
		// length 100.
		int packetSize = header.length + length;

		// The 13-character name fills the start of the header, and the bytes up to offset 20 stay
		// zero.
		System.arraycopy(protocolName, 0, header, 0, protocolName.length);
		System.arraycopy(ByteUtil.toBytes(packetSize), 0, header, 20, 4);
		System.arraycopy(ByteUtil.toBytes(length), 0, header, 24, 4);
		return header;
	}

	protected void flush() throws IOException {
		outputStream.flush();
	}

	protected abstract void onConnected() throws IOException;

	protected abstract void onDisconnected();

	/**
	 * Retries every 5 s until a socket opens or the sender is shut down, closing any previous
	 * socket first. An interrupt is logged.
	 */
	private void connect() {
		boolean connected = false;
		while (connected == false && isRunning()) {
			// Closing first releases a socket left from a failed attempt or a dropped connection
			// before a new one is opened.
			disconnect();
			try {
				socket = new Socket(host, port);

				socket.setReuseAddress(true);
				socket.setSoTimeout(timeout);
				socket.setTcpNoDelay(tcpNoDelay);

				outputStream = new BufferedOutputStream(socket.getOutputStream());
				inputStream = new BufferedInputStream(socket.getInputStream());
				connected = true;
				break;
			} catch (UnknownHostException uhe) {
				Logger.warn(getName() + " failed to connect to server(" + host + ":" + port + ").");
			} catch (IOException ioe) {
				Logger.warn(getName() + " failed to connect to server(" + host + ":" + port + ").");
			} catch (Exception e) {
				Logger.error(Util.excpetionToStacktraceString(e));
			}

			try {
				Logger.warn(getName() + " try to connect after 5 seconds.");
				Thread.sleep(5000);
			} catch (InterruptedException ie) {
				Logger.error(Util.excpetionToStacktraceString(ie));
			}
		}
	}

	/**
	 * Close failures are ignored; clearing outputStream and socket makes the next put() reconnect.
	 */
	protected void disconnect() {
		if (outputStream != null) {
			try {
				outputStream.close();
			} catch (IOException e) {

			}
		}
		if (inputStream != null) {
			try {
				inputStream.close();
			} catch (IOException e) {

			}
		}
		if (this.socket != null) {
			try {
				socket.close();
			} catch (IOException e) {

			}
		}
		outputStream = null;
		socket = null;
	}

}
