/*
 * Daemon sender thread for TCP commands whose server address and socket options can be changed
 * while it runs. It never reads from the socket, because receive is empty. setServer drops the
 * current connection before storing the new host and port, then logs the resulting settings.
 */
package com.dalrimex.j2ee.c.command;

import com.dalrimex.j2ee.common.queue.MessageQueue;
import com.dalrimex.j2ee.agent.log.Logger;
import com.dalrimex.j2ee.net.SocketSenderThread;

import java.io.IOException;

public class TcpCommandSender extends SocketSenderThread {

    public TcpCommandSender(MessageQueue queue) {
        super(queue);

        super.setDaemon(true);
    }

    @Override
    public void write(Object o) throws IOException {
        super.write(o);
    }

    @Override
    protected void flushOutput() throws IOException {
        super.flushOutput();
    }

    @Override
    protected void receive() throws IOException {
    }

	public void setServer(String host, int port) {
		super.disconnect();
		super.setHost(host);
		super.setPort(port);
		
		Logger.info(super.getName() + " Changed >> SERVER_IP=" + host_()
				+ ",SERVER_PORT=" + this.port + "," + "TCP_NODELAY="
				+ this.tcpNoDelay + ",TCP_TIMEOUT=" + this.timeout);
	}

	private String host_() {
		return this.host;
	}

	@Override
	protected void onConnect() {}

	/**
	 * Only stores the values in the inherited fields; nothing here applies them to an already open
	 * socket.
	 */
	public void setTcpOptions(boolean tcpNoDelay, int timeout) {
		this.tcpNoDelay = tcpNoDelay;
        this.timeout = timeout;
	}
}
