/*
 * SecuLogic sender for operation data. It keeps the base class's connect, framing and retry
 * behaviour and adds only runtime retargeting and TCP option changes.
 */
package com.dalrimex.j2ee.net.seculogic;

import com.dalrimex.j2ee.agent.log.Logger;
import com.dalrimex.j2ee.net.SecuLogicSenderProcessor;
import com.dalrimex.j2ee.util.queue.Queue;

import java.io.IOException;

public class TcpSecuOperationSender extends SecuLogicSenderProcessor {

	public TcpSecuOperationSender(Queue queue) {
		super(queue);

		super.setDaemon(true);
	}

	@Override
	public void send(Object object) throws IOException {
		super.send(object);
	}

	@Override
	protected void flush() throws IOException {
		super.flush();
	}

	@Override
	protected void sendSpecific() throws IOException {
	}

	/**
	 * clear nulls socket and output, so the next execute reconnects to the newly set address.
	 */
	public void reconnected(String serverIP, int serverPort) {
		super.clear();
		super.setServerIp(serverIP);
		super.setServerPort(serverPort);
		Logger.info(super.getName() + " Changed >> SERVER_IP=" + this.serverIp + ",SERVER_PORT=" + this.serverPort + "," + "TCP_NODELAY=" + this.TCP_NODELAY + ",TCP_TIMEOUT=" + this.TCP_TIMEOUT);
	}

	@Override
	protected void restart() {
	}

	/**
	 * The new values are read only when a socket is created, so a live connection keeps its old
	 * options until it is cleared.
	 */
	public void setTcpOption(boolean tcpNodelayEnable, int tcpTimeout) {
		this.TCP_NODELAY = tcpNodelayEnable;
		this.TCP_TIMEOUT = tcpTimeout;
	}
}
