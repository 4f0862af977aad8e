/*
 * Base class for queue-driven sender threads that write raw byte arrays to a TCP server, with no
 * framing or compression. execute connects lazily through connectToServer, which retries every 5
 * seconds until a socket opens. send then writes and flushes each non-empty array. The socket and
 * streams are instance state, and clear closes them after a write failure so the next execute
 * opens a fresh connection.
 */
package com.dalrimex.j2ee.net;

import com.dalrimex.j2ee.agent.log.Logger;
import com.dalrimex.j2ee.agent.util.Util;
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

public abstract class ServerSenderProcessor extends QueueProcessor {
	/**
	 * Applied only when a socket is created in connectToServer.
	 */
	protected int TCP_TIMEOUT = 30000;
	protected boolean TCP_NODELAY = false;

	protected String serverIp;
	protected int serverPort;
	private Socket socket;

	protected OutputStream output;
	protected InputStream input;

	public ServerSenderProcessor(Queue queue) {
		super(queue);
	}

	public void setServerIp(String serverIp) {
		this.serverIp = serverIp;
	}

	public void setServerPort(int serverPort) {
		this.serverPort = serverPort;
	}

	/**
	 * An IOException tears down the connection. Other Exceptions keep it but sleep 5 seconds,
	 * which throttles repeated failures. Anything else is logged with only its message.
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
			Logger.warn(getName() + " failed to send data(" + object.getClass().getName() + ").");
			Logger.warn(Util.excpetionToStacktraceString(e));
			clear();
		} catch (Exception e) {
			Logger.warn(getName() + " failed to send data(" + object.getClass().getName() + ").");
			Logger.warn(Util.excpetionToStacktraceString(e));
			Logger.warn("SLEEPING for 5 seconds");
			ThreadUtil.sleep(5000);
		} catch (Throwable t) {
			Logger.warn(getName() + " errors occured sending data(" + object.getClass().getName() + ").");
			Logger.warn(t.getMessage());
		}
	}

	/**
	 * Writes the array unchanged. Objects that are not byte arrays, empty arrays and a null output
	 * are skipped without error.
	 */
	public void send(final Object object) throws IOException {
		if (output != null && object instanceof byte[]) {
			byte[] body = (byte[]) object;
			if (body.length > 0) {
				output.write(body);
				flush();
			}
		}
	}

	protected void flush() throws IOException {
		output.flush();
	}

	protected abstract void sendSpecific() throws IOException;

	protected abstract void restart();

	/**
	 * This variant has no enable switch, so it starts connecting at once and blocks the caller
	 * until a connection succeeds.
	 */
	private void connectToServer() {
		boolean isConnected = false;
		while (!isConnected) {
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
				Logger.warn(getName() + " failed to connect to server(" + serverIp + ":" + serverPort + ").");
			} catch (IOException e) {
				Logger.warn(getName() + " failed to connect to server(" + serverIp + ":" + serverPort + ").");
			} catch (Exception e) {
				Logger.error(Util.excpetionToStacktraceString(e));
			}
			try {
				Logger.warn(getName() + " try to connect after 5 seconds.");
				Thread.sleep(5000);
			} catch (InterruptedException e) {
				Logger.error(Util.excpetionToStacktraceString(e));
			}
		}
	}

	/**
	 * Close errors are swallowed. Nulling output and socket is the signal execute uses to
	 * reconnect.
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
