/*
 * Queue-driven TCP sender base that sends each non-empty byte array as one frame: a 28-byte
 * header, the fast-compressed payload, then a fixed six-byte trailer. put() opens the connection
 * on demand through connect(), then passes data to writeData(). writeData() compresses first
 * because the header carries the compressed length. The socket and both streams are shared by
 * these methods. disconnect() clears outputStream and socket, so the next put() reconnects.
 */
package com.dalrimex.j2ee.transport;

import com.dalrimex.j2ee.agent.AgentProtocol;
import com.dalrimex.j2ee.agent.config.Config;
import com.dalrimex.j2ee.agent.log.Logger;
import com.dalrimex.j2ee.agent.util.ByteUtil;
import com.dalrimex.j2ee.agent.util.Compression;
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

public abstract class AbstractConfigurableSender extends QueueConsumer {
	protected String host;
	protected int port;
	/**
	 * Socket read timeout in milliseconds (30 s). connect() applies it with setSoTimeout, so a
	 * change only takes effect on the next connect.
	 */
	protected int timeout = 30 * 1000;
	protected boolean tcpNoDelay = false;

	protected OutputStream outputStream;
	protected InputStream inputStream;

	private Socket socket;

	public AbstractConfigurableSender(MessageBuffer queue) {
		super(queue);
	}

	public void setHost(String host) {
		this.host = host;
	}

	public void setPort(int port) {
		this.port = port;
	}

	/**
	 * Blocks in connect() until a connection exists, so while sending is disabled in Config this
	 * waits until the sender is shut down. Send failures are handled as in the plain sender: reconnect on
	 * IOException, a 5 s pause on other exceptions.
	 */
	public void put(Object data) {
		// If connect() returns because isRunning() is false, outputStream stays null and
		// writeData() writes nothing.
		if (socket == null || outputStream == null) {
			connect();
		}
		try {
			if (data != null) {
				writeData(data);
			}
		} catch (IOException ioe) {
			Logger.warn(getName() + ioe.getMessage() + ": failed to send data(" + data.getClass().getName() + ").");
			disconnect();
		} catch (Exception ioe) {
			Logger.warn(getName() + ioe.getMessage() + ": failed to send data(" + data.getClass().getName() + ").");
			Logger.warn("SLEEPING for " + 5 + " seconds");
			SleepUtil.sleep(5000);
		} catch (Throwable e) {
			Logger.warn(
					getName() + e.getMessage() + ": errors occured sending data(" + data.getClass().getName() + ").");
		}
	}

	public void writeData(Object data) throws IOException {
		if (outputStream != null) {
			// Only non-empty byte arrays are framed; any other object or an empty array is dropped
			// without error.
			if (data instanceof byte[]) {
				byte[] bytes = (byte[]) data;
				if (bytes.length > 0) {
					byte[] sendBytes = encode(bytes);
					outputStream.write(buildHeader(sendBytes.length));
					outputStream.write(sendBytes);
					// packet trailer "$^||^$"
					outputStream.write(new byte[] { 36, 94, 124, 124, 94, 36 });
					// Flushing after the trailer pushes the whole frame out of the buffered stream
					// at once.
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
		byte[] protocolName = AgentProtocol.PROTOCOL_NAME_BYTES;

		// The total counts header and payload but not the trailer: a payload compressed to 100
		// bytes gives packetSize 128 and length 100.
		int packetSize = header.length + length;

		System.arraycopy(protocolName, 0, header, 0, protocolName.length);
		System.arraycopy(ByteUtil.toBytes(packetSize), 0, header, AgentProtocol.PROTOCOL_NAME_LENGTH, 4);
		System.arraycopy(ByteUtil.toBytes(length), 0, header, 24, 4);
		return header;
	}

	protected void flush() throws IOException {
		outputStream.flush();
	}

	protected abstract void onConnected() throws IOException;

	protected abstract void onDisconnected();

	private void connect() {
		boolean connected = false;
		// While Config.secuLogicSendEnable is false this only re-checks the flag each second.
		// Otherwise it closes any old socket, tries a new one, and waits 5 s after a failure.
		while (connected == false && isRunning()) {
			if (Config.secuLogicSendEnable == true) {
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
					Logger.warn(getName() + uhe.getMessage() + " failed to connect to server(" + host + ":" + port
							+ ").");
				} catch (IOException ioe) {
					Logger.warn(getName() + ioe.getMessage() + " failed to connect to server(" + host + ":" + port
							+ ").");
				} catch (Exception e) {
					Logger.warn(getName() + e.getMessage() + " failed to connect to server(" + host + ":" + port
							+ ").");
				}

				try {
					Logger.warn(getName() + " try to connect after 5 seconds.");
					Thread.sleep(5000);
				} catch (InterruptedException ie) {
					Logger.warn(getName() + ie.getMessage());
				}
			} else {
				SleepUtil.sleep(1000);
			}
		}
	}

	/**
	 * Close failures are ignored. outputStream and socket are cleared so put() calls connect()
	 * again.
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
