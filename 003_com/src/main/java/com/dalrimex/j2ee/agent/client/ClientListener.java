/*
 * Accepts TCP connections on one port and hands each one from the configured collector address to
 * its own ClientProcessor thread. createServerSocket must succeed before start(), because run
 * returns at once when the server socket is null or already closed. The accept loop runs until
 * keepGoing is cleared. closeSocket closes the server socket, which makes a blocked accept throw,
 * and then drops the reference.
 */
package com.dalrimex.j2ee.agent.client;

import com.dalrimex.j2ee.agent.config.Config;
import com.dalrimex.j2ee.agent.log.Logger;
import com.dalrimex.j2ee.agent.util.Util;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * Main Thread
 *
 * 다중 Client의 연계를 받기위한 Class
 *
 */
public class ClientListener extends Thread {
	public static final int SOCKET_CLOSE = -1;
	public static final int SOCKET_ERROR = 0;
	public static final int SOCKET_SUCCESS = 1;

	/**
	 * Checked once per loop pass, so clearing it takes effect only after the current accept
	 * returns or throws.
	 */
	public boolean keepGoing = true;
	private ServerSocket serverSocket = null;
	/**
	 * Stays -1 until createServerSocket gets a real port, and is used only in log text.
	 */
	private int port = -1;

	public static final int PROTOCOL_NAME_SIZE = 4;
	public static final int REQUEST_DATA_SIZE = 4;
	public static String ip;

	public ClientListener() {
		super("Quavilix Client Listener");
		// Daemon, so this listener never keeps the JVM alive on its own.
		this.setDaemon(true);
	}

	/**
	 * Returns false without binding when the port is -1, and false when binding fails. The port is
	 * stored before the attempt so that failure logs still show it.
	 */
	public boolean createServerSocket(int port) {
		if (port == -1) {
			return false;
		}
		this.port = port;
		try {
			this.serverSocket = new ServerSocket(port);

			Logger.info("Created server socket, port=" + port);

			return true;
		} catch (IOException ioe) {
			Logger.error("Quavilix : Can't create socket, port=" + port + " : "
					+ Util.excpetionToStacktraceString(ioe));
			return false;
		} catch (Exception e) {
			Logger.error("Quavilix : Can't create socket, port=" + port + " : "
					+ Util.excpetionToStacktraceString(e));
			return false;
		}
	}

	public void run() {
		if (this.serverSocket == null) {
			Logger.error("Quavilix : ServerSocket is Null, port=" + port);
			return;
		}

		if (this.serverSocket.isClosed()) {
			Logger.error("Quavilix : ServerSocket is Closed, port=" + port);
			return;
		}

		// Names each processor thread. Only accepted, allowed connections use an id, so refused
		// peers leave no gaps.
		long clientId = 0;

		while (this.keepGoing) {
			try {
				Socket client = serverSocket.accept();
				// only the collector that the agent reports to (server_info.ip) may send commands
				if (!client.getInetAddress().equals(InetAddress.getByName(Config.serverIP))) {
					// Config.serverIP is resolved again on every accept, so a host name is looked
					// up each time. A refused socket is closed without any reply.
					Logger.warn("ClientListener refused " + client.getInetAddress().getHostAddress() + ", port=" + port);
					client.close();
					continue;
				}
				// From here the processor thread owns the socket and closes it.
				final ClientProcessor processer = new ClientProcessor(client, clientId++);
				processer.start();
			} catch (IOException ioe) {
				Logger.error("ClientListener.run IOException , port=" + port + " ["
						+ Util.excpetionToStacktraceString(ioe) + "]");
			} catch (Exception e) {
				Logger.error("ClientListener.run Exception , port=" + port + " ["
						+ Util.excpetionToStacktraceString(e) + "]");
			}
		}
	}

	public void closeSocket() {
		try {
			if (serverSocket != null) {
				serverSocket.close();
			}

			Logger.info("Close server socket, port=" + port);

			// Nulled after close so a later call does not close it again.
			serverSocket = null;
		} catch (IOException e) {
			Logger.error("Client Close Error : " + Util.excpetionToStacktraceString(e));
		}
	}
}
