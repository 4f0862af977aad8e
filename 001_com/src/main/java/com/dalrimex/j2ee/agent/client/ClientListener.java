/*
 * Accepts TCP connections on one port and gives each connection from the configured server address
 * its own ClientProcessor thread, numbering the connections from 0. openSocket must succeed before
 * the thread is started; otherwise run logs the null or closed socket and returns at once.
 * Connections from any other address are closed unread. The accept loop runs while running is
 * true, and an accept error is logged without ending the loop.
 */
package com.dalrimex.j2ee.agent.client;

import com.dalrimex.j2ee.agent.command.AgentCommand;
import com.dalrimex.j2ee.agent.config.Config;
import com.dalrimex.j2ee.agent.log.Logger;
import com.dalrimex.j2ee.agent.util.Util;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * Daemon thread, so it does not keep the JVM alive on its own.
 */
public class ClientListener extends Thread {
	public final static int NONE = -1;
	public final static int EMPTY = 0;
	public final static int ONE = 1;

	public final static int INT_SIZE = 4;
	public final static int BYTE_SIZE = 4;

	public static String listenerName;
	public boolean running = true;
	private ServerSocket serverSocket = null;
	private int port = -1;

	public ClientListener() {
		super("Quavilix Client Listener");
		this.setDaemon(true);

	}

	/**
	 * Returns false for the -1 sentinel or when the socket cannot be bound. The port is recorded
	 * before binding so that later log lines name it even after a failure.
	 */
	public boolean openSocket(int port) {
		if (port == -1)
			return false;

		this.port = port;
		try {
			serverSocket = new ServerSocket(port);
			Logger.info("Created server socket, port=" + port);
			return true;
		} catch (IOException ioE) {
			Logger.error("Quavilix : Can't create socket, port=" + port + " : " + Util.excpetionToStacktraceString(ioE));
			return false;
		} catch (Exception ioE) {
			Logger.error("Quavilix : Can't create socket, port=" + port + " : " + Util.excpetionToStacktraceString(ioE));
			return false;
		}
	}
	
	public void run() {
		if(serverSocket == null) {
			Logger.error("Quavilix : ServerSocket is Null, port=" + this.port);
			return;
		}
		
		if(serverSocket.isClosed()) {
			Logger.error("Quavilix : ServerSocket is Closed, port=" + this.port);
			return;
		}
		
		// Only used to name processor threads, so the count grows by one per accepted connection
		// and never for refused ones.
		long connectionID = 0;
		while (running) {
			try {
				Socket socket = serverSocket.accept();
				// only the collector that the agent reports to (server_info.ip) may send commands
				if (!socket.getInetAddress().equals(InetAddress.getByName(Config.serverIP))) {
					Logger.warn("ClientListener refused " + socket.getInetAddress().getHostAddress() + ", port=" + this.port);
					socket.close();
					continue;
				}
				ClientProcessor processor = new ClientProcessor(socket, connectionID++);
				processor.start();
			} catch (IOException e) {
				Logger.error("ClientListener.run IOException , port=" + this.port + " [" + Util.excpetionToStacktraceString(e) + "]");
			} catch (Exception e) {
				Logger.error("ClientListener.run Exception , port=" + this.port + " [" + Util.excpetionToStacktraceString(e) + "]");
			}
		}
	}

	/**
	 * Setting the field to null makes a later run return at its null check instead of using the
	 * closed socket.
	 */
	public void closeSocket() {
		try {
			if (serverSocket != null)
				serverSocket.close();

			Logger.info("Close server socket, port=" + port);
			serverSocket = null;
		} catch (IOException ioE) {
			Logger.error("Client Close Error : " + Util.excpetionToStacktraceString(ioE));
		}
	}
}
