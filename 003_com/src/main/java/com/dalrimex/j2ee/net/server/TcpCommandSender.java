/*
 * Sender thread for the command connection. It takes queued objects and writes them through
 * ServerSenderProcessor to an output stream that the receiver replaces on each connect and clear.
 */
package com.dalrimex.j2ee.net.server;

import com.dalrimex.j2ee.agent.log.Logger;
import com.dalrimex.j2ee.agent.util.Util;
import com.dalrimex.j2ee.net.ServerSenderProcessor;
import com.dalrimex.j2ee.util.queue.Queue;

import java.io.IOException;
import java.io.OutputStream;

public class TcpCommandSender extends ServerSenderProcessor {

	public TcpCommandSender(Queue queue) {
		super(queue);
		super.setDaemon(true);
	}
	public synchronized void send(Object object) throws IOException {
		super.send(object);
	}
	protected synchronized void flush() throws IOException {
		super.flush();
	}
	protected void sendSpecific() throws IOException {
	}
	protected void restart() {
	}

	/**
	 * Runs on the sender thread for each queued object. Send errors are logged rather than thrown,
	 * and an IOException also calls clear().
	 */
	public synchronized void execute(Object object) {
		try {
			super.send(object);
		} catch (IOException e) {
			Logger.warn(getName()+" failed to send data("+ object.getClass().getName()+").");
			Logger.warn(Util.excpetionToStacktraceString(e));
			clear();
		} catch (Exception e) {
			Logger.warn(getName()+" failed to send data("+ object.getClass().getName()+").");
			Logger.warn(Util.excpetionToStacktraceString(e));
		}
	}
	/**
	 * This method is synchronized on the same object as send and execute, so the stream cannot be
	 * replaced in the middle of a write.
	 */
	public synchronized void setOutPutStream(OutputStream output) {
		this.output = output;
	}
	
}
