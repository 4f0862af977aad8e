package com.dalrimex.j2ee.channel.tcp;

import com.dalrimex.j2ee.queue.MessageBuffer;
import com.dalrimex.j2ee.agent.log.Logger;
import com.dalrimex.j2ee.agent.util.Util;
import com.dalrimex.j2ee.transport.AbstractTcpSender;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes queued data to an output stream that is handed in through setOutputStream, which is why
 * onConnected() has nothing to do.
 */
public class QueueSender extends AbstractTcpSender {
    
    public QueueSender(MessageBuffer queue) {
        super(queue);
        this.setDaemon(true);
    }
    
    public void writeData(Object data) throws IOException {
        super.writeData(data);
    }
    
    protected void flush() throws IOException {
        super.flush();
    } 
    
    // The output stream is supplied from outside, so there is nothing to open here.
    protected void onConnected() throws IOException {
    }
    
    protected void onDisconnected() {
    }
    
    /**
     * Writes on the caller's thread rather than through the queue. Failures are logged and never
     * thrown; only an IOException also calls disconnect().
     */
    public void put(Object data) {
        try {
            super.writeData(data);
        } catch (IOException e) {
            Logger.warn(getName() + " failed to send data(" + data.getClass().getName() + ").");
            Logger.warn(Util.excpetionToStacktraceString(e));
            disconnect();
        } catch (Exception e) {
            Logger.warn(getName() + " failed to send data(" + data.getClass().getName() + ").");
            Logger.warn(Util.excpetionToStacktraceString(e));
        } 
    }
    
    /**
     * TcpCommandReceiver sets this again after each reconnect and clears it to null when it closes
     * its streams.
     */
    public void setOutputStream(OutputStream output) {
    	this.outputStream = output;
    }
}
