/*
 * Daemon sender thread that writes command data to whatever output stream its owner installs
 * through setOutputStream. write, flushOutput, send and setOutputStream all lock this object, so
 * swapping the stream cannot interleave with a write. receive and onConnect do nothing, so the
 * thread never reads from the socket.
 */
package com.dalrimex.j2ee.c.command;

import com.dalrimex.j2ee.common.queue.MessageQueue;
import com.dalrimex.j2ee.agent.log.Logger;
import com.dalrimex.j2ee.agent.util.Util;
import com.dalrimex.j2ee.net.SocketSenderThread;

import java.io.IOException;
import java.io.OutputStream;

public class CommandSender extends SocketSenderThread {

    public CommandSender(MessageQueue queue) {
        super(queue);

        super.setDaemon(true);
    }

    @Override
    public synchronized void write(Object o) throws IOException {
        super.write(o);
    }

    @Override
    protected synchronized void flushOutput() throws IOException {
        super.flushOutput();
    }

    @Override
    protected void receive() throws IOException {}

    @Override
    protected void onConnect() {}

	@Override
	public synchronized void send(Object data) {
		try {
            super.write(data);
        } catch (IOException ie) {
            Logger.warn(getName() + " failed to send data(" + data.getClass().getName() + ").");
            Logger.warn(Util.excpetionToStacktraceString(ie));

            this.disconnect();
        } catch (Exception e) {
        	Logger.warn(getName() + " failed to send data(" + data.getClass().getName() + ").");
            Logger.warn(Util.excpetionToStacktraceString(e));
		}
	}
	/**
	 * TcpCommandReceiver calls this with the new socket's stream on each connect, and with null
	 * when it closes its streams. Because the method is synchronized, the swap waits for any write
	 * already in progress.
	 */
	public synchronized void setOutputStream(OutputStream output) {
		this.output = output;
	}
}
