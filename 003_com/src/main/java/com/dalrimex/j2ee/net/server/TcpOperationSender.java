/*
 * Daemon sender thread for operation data, built on ServerSenderProcessor. Its server address and
 * TCP options can be changed at run time.
 */
package com.dalrimex.j2ee.net.server;

import com.dalrimex.j2ee.agent.log.Logger;
import com.dalrimex.j2ee.net.ServerSenderProcessor;
import com.dalrimex.j2ee.util.queue.Queue;

import java.io.IOException;

public class TcpOperationSender extends ServerSenderProcessor {

	public TcpOperationSender(Queue queue) {
		super(queue);
		super.setDaemon(true);
	}
	public void send(Object object) throws IOException {
		super.send(object);
	}
	protected void flush() throws IOException {
		super.flush();
	}
	protected void sendSpecific() throws IOException {
	}
	
	/*
	 * Server Ip or Port가 변경되었을 경우 
	 * */
	public void reconnected(String serverIP, int serverPort) {
		 // The parent's clear() runs before the new address is stored. The logged TCP values are
		 // the parent's current options.
		 super.clear();
		 super.setServerIp(serverIP);
		 super.setServerPort(serverPort);
		 Logger.info(super.getName()+" Changed >> SERVER_IP="+super.serverIp+",SERVER_PORT="+super.serverPort+"," +
		 		"TCP_NODELAY="+TCP_NODELAY+",TCP_TIMEOUT="+TCP_TIMEOUT);
	}
	protected void restart() {
	}
	
	/**
	 * Only stores the options in the parent's fields; they take effect wherever the parent reads
	 * them.
	 */
	public void setTcpOption(boolean tcpNodelayEnable, int tcpTimeout) {
		TCP_NODELAY = tcpNodelayEnable;
		TCP_TIMEOUT = tcpTimeout;
	}
	
}
