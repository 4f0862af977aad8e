/*
 * Base class for queue-driven sender threads that forward byte arrays to a TCP server. execute
 * opens the connection lazily through connectToServer, which waits while
 * Config.secuLogicSendEnable is false and retries until a socket opens. send then frames each
 * non-empty array as a 28-byte header, the compressed body and a delimiter. The socket and streams
 * are shared instance state that clear tears down after a write failure, so the next execute
 * reconnects.
 */
package com.dalrimex.j2ee.net;

import com.dalrimex.j2ee.agent.IgConstants;
import com.dalrimex.j2ee.agent.config.Config;
import com.dalrimex.j2ee.agent.log.Logger;
import com.dalrimex.j2ee.agent.util.Compression;
import com.dalrimex.j2ee.agent.util.ConvUtil;
import com.dalrimex.j2ee.common.util.ThreadUtil;
import com.dalrimex.j2ee.util.queue.Queue;
import com.dalrimex.j2ee.util.queue.QueueProcessor;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.UnknownHostException;

public abstract class SecuLogicSenderProcessor extends QueueProcessor {
	/**
	 * Read timeout in milliseconds and the Nagle setting. Both are applied only when
	 * connectToServer creates a socket, so changing them does not affect an open connection.
	 */
	protected int TCP_TIMEOUT = 30000;
	protected boolean TCP_NODELAY = false;

	protected String serverIp;
	protected int serverPort;
	private Socket socket;

	protected OutputStream output;

	protected InputStream input;

	public SecuLogicSenderProcessor(Queue queue) {
		super(queue);
	}

	public void setServerIp(String serverIp) {
		this.serverIp = serverIp;
	}

	public void setServerPort(int serverPort) {
		this.serverPort = serverPort;
	}

	/**
	 * Failures are handled by type. An IOException drops the connection so the next call
	 * reconnects. Any other Exception keeps the connection but pauses this thread for 5 seconds.
	 * Other Throwables are only logged. A null object still triggers a connect but sends nothing.
	 */
	public void execute(final Object object) {
		if (socket == null || output == null) {
			connectToServer();
		}

		try {
			if (object != null) {
				send(object);
			}
		} catch (IOException e) {
			Logger.warn(getName() + e.getMessage() + ": failed to send data(" + object.getClass().getName() + ").");
			clear();
		} catch (Exception e) {
			Logger.warn(getName() + e.getMessage() + ": failed to send data(" + object.getClass().getName() + ").");
			Logger.warn("SLEEPING for 5 seconds");
			ThreadUtil.sleep(5000);
		} catch (Throwable t) {
			Logger.warn(getName() + t.getMessage() + ": errors occured sending data(" + object.getClass().getName() + ").");
		}
	}

	/**
	 * Objects that are not byte arrays, empty arrays, and calls made while output is null are
	 * skipped without error.
	 */
	public void send(final Object object) throws IOException {
		if (output != null && object instanceof byte[]) {
			byte[] body = (byte[]) object;
			if (body.length > 0) {
				// Compression runs first because the header must carry the compressed length, not
				// the original one.
				byte[] compress = getBodyPacket(body);
				output.write(getHeaderPacket(compress.length));
				output.write(compress);
				// packet delimiter "$^||^$"
				output.write( new byte[]{36,94,124,124,94,36} );
				flush();
			}
		}
	}

	private byte[] getBodyPacket(byte[] body) {
		return Compression.compressFast(body);
	}

	// 헤더 28byte: 프로토콜명, 전체 길이(20), 바디 길이(24)
	private byte[] getHeaderPacket(int bodyLen) {
		byte[] header = new byte[28];
		byte[] protocol = IgConstants.INTEGRATION_HEADER_PROTOCOL_NAME_V1_BYTES;
		int totSize = 28 + bodyLen;

		System.arraycopy(protocol, 0, header, 0, protocol.length);
		// The total size is placed at an offset taken from an IgConstants length constant, while
		// the body length uses a literal 24. For bodyLen 50, totSize is 78.
		System.arraycopy(ConvUtil.intToBytes(totSize), 0, header, IgConstants.INTEGRATION_HEADER_PROTOCOL_NAME_V1_LENGTH, 4);
		System.arraycopy(ConvUtil.intToBytes(bodyLen), 0, header, 24, 4);

		return header;
	}


	protected void flush() throws IOException {
		output.flush();
	}

	protected abstract void sendSpecific() throws IOException;

	protected abstract void restart();

	/**
	 * Loops until connected. While sending is disabled it polls every second and leaves the
	 * current state alone. Otherwise it closes any old streams, opens a new socket, and waits 5
	 * seconds after any failure before trying again. It has no retry limit, so the calling thread
	 * blocks here for as long as the server stays unreachable.
	 */
	private void connectToServer() {
		boolean isConnected = false;

		while (!isConnected) {
			// 전송이 비활성화된 동안은 대기
			if(Config.secuLogicSendEnable == false) {
				ThreadUtil.sleep(1000);
				continue;
			}

			clear();
			try {
				socket = new Socket(serverIp, serverPort);
				socket.setReuseAddress(true);
				socket.setSoTimeout(TCP_TIMEOUT);
				socket.setTcpNoDelay(TCP_NODELAY);

				output = new BufferedOutputStream(socket.getOutputStream());
				input = new BufferedInputStream(socket.getInputStream());

				isConnected = true;
				break;
			} catch (UnknownHostException e) {
				Logger.warn(getName() + e.getMessage() + " failed to connect to server(" + serverIp + ":" + serverPort + ").");
			} catch (IOException e) {
				Logger.warn(getName() + e.getMessage() + " failed to connect to server(" + serverIp + ":" + serverPort + ").");
			} catch (Exception e) {
				Logger.warn(getName() + e.getMessage() + " failed to connect to server(" + serverIp + ":" + serverPort + ").");
			}

			try {
				Logger.warn(getName() + " try to connect after 5 seconds.");
				Thread.sleep(5000);
			} catch (InterruptedException e) {
				Logger.warn(getName() + e.getMessage());
			}
		}
	}

	/**
	 * Close failures are ignored so teardown always finishes. Setting output and socket to null is
	 * what makes execute reconnect on its next call.
	 */
	protected void clear() {
		if (output != null) {
			try {
				output.close();
			} catch (IOException e) {

			}
		}
		if (input != null) {
			try {
				input.close();
			} catch (IOException e) {

			}
		}
		if (socket != null) {
			try {
				socket.close();
			} catch (IOException e) {
			}
		}
		output = null;
		socket = null;
	}
}
