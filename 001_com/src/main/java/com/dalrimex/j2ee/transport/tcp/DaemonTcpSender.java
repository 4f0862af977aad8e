/*
 * Daemon sender that never opens its own socket and writes through the output stream installed by
 * setOutputStream(). TcpCommandReceiver installs its connection's stream there. put(),
 * writeData(), flush() and setOutputStream() are synchronized, so a stream swap cannot land inside
 * a frame.
 */
package com.dalrimex.j2ee.transport.tcp;

import com.dalrimex.j2ee.agent.log.Logger;
import com.dalrimex.j2ee.queue.MessageBuffer;
import com.dalrimex.j2ee.transport.AbstractConfigurableSender;

import java.io.IOException;
import java.io.OutputStream;

public class DaemonTcpSender extends AbstractConfigurableSender {

	public DaemonTcpSender(MessageBuffer queue) {
		super(queue);
		super.setDaemon(true);
	}

	public synchronized void writeData(Object data) throws IOException {
		super.writeData(data);
	}

	protected synchronized void flush() throws IOException {
		super.flush();
	}

	protected void onConnected() throws IOException {

	}

	protected void onDisconnected() {

	}

	@Override
	public synchronized void put(Object data) {
		// Unlike the base put(), this never connects; with no stream installed, writeData() writes
		// nothing.
		try {
			super.writeData(data);
		} catch (IOException ioe) {
			Logger.warn(getName() + ioe.getMessage() + " failed to send data(" + data.getClass().getName() + ").");
			// Closing the installed stream also closes the receiver's socket, and writes stop
			// until a new stream is installed.
			super.disconnect();
		} catch (Exception ioe) {
			Logger.warn(getName() + ioe.getMessage() + " failed to send data(" + data.getClass().getName() + ").");
		}
	}

	public synchronized void setOutputStream(OutputStream outputStream) {
		this.outputStream = outputStream;
	}

}
