/*
 * Daemon sender whose target can change at run time. reconfigure() drops the connection and stores
 * the new host and port, so the next put() finds no socket and connect() opens one to the new
 * address.
 */
package com.dalrimex.j2ee.transport.tcp;

import com.dalrimex.j2ee.agent.log.Logger;
import com.dalrimex.j2ee.queue.MessageBuffer;
import com.dalrimex.j2ee.transport.AbstractConfigurableSender;

import java.io.IOException;

public class ReconfigurableTcpSender extends AbstractConfigurableSender {

	public ReconfigurableTcpSender(MessageBuffer queue) {
		super(queue);
		super.setDaemon(true);
	}

	public void writeData(Object data) throws IOException {
		super.writeData(data);
	}

	protected void flush() throws IOException {
		super.flush();
	}

	protected void onConnected() throws IOException {

	}

	public void reconfigure(String serverIp, int serverPort) {
		super.disconnect();
		super.setHost(serverIp);
		super.setPort(serverPort);
		Logger.info(new StringBuffer(super.getName()).append(" Changed >> ")
				.append("SERVER_IP=").append(this.host).append(",")
				.append("SERVER_PORT=").append(this.port)
				.append(",")
				.append("TCP_NODELAY=").append(this.tcpNoDelay)
				.append(",")
				.append("TCP_TIMEOUT=").append(this.timeout)
				.toString());
	}

	protected void onDisconnected() {

	}

	/**
	 * These options only apply when connect() next opens a socket, for example after
	 * reconfigure().
	 */
	public void setTcpOptions(boolean noDelay, int timeout) {
		this.tcpNoDelay = noDelay;
		this.timeout = timeout;
	}

}
