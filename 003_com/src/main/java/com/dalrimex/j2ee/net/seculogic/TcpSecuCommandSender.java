/*
 * Sender thread for the command channel. Its output stream is set from outside by
 * TcpSecuCommandReceiver rather than opened here. send, flush, execute and setOutPutStream all
 * lock this object, so the stream cannot be replaced in the middle of a framed write.
 */
package com.dalrimex.j2ee.net.seculogic;

import com.dalrimex.j2ee.agent.log.Logger;
import com.dalrimex.j2ee.net.SecuLogicSenderProcessor;
import com.dalrimex.j2ee.util.queue.Queue;

import java.io.IOException;
import java.io.OutputStream;

public class TcpSecuCommandSender extends SecuLogicSenderProcessor {

	public TcpSecuCommandSender(Queue queue) {
		super(queue);

		super.setDaemon(true);
	}

	@Override
	public synchronized void send(Object object) throws IOException {
		super.send(object);
	}

	@Override
	protected synchronized void flush() throws IOException {
		super.flush();
	}

	@Override
	protected void sendSpecific() throws IOException {

	}

	@Override
	protected void restart() {

	}

	/**
	 * Overrides the base execute so connectToServer is never called; with no stream set, the send
	 * does nothing. On an IOException, clear closes and nulls the stream, which stays unset until
	 * the receiver supplies a new one.
	 */
	@Override
	public synchronized void execute(Object object) {
		try {
			super.send(object);
		} catch (IOException e) {
			Logger.warn(getName() + e.getMessage() + " failed to send data(" + object.getClass().getName() + ").");
			clear();
		} catch (Exception e) {
			Logger.warn(getName() + e.getMessage() + " failed to send data(" + object.getClass().getName() + ").");
		}
	}

	public synchronized void setOutPutStream(OutputStream output) {
		this.output = output;
	}
}
