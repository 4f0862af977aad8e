package com.dalrimex.j2ee.channel.tcp;

import com.dalrimex.j2ee.queue.MessageBuffer;
import com.dalrimex.j2ee.agent.log.Logger;
import com.dalrimex.j2ee.transport.AbstractTcpSender;

import java.io.IOException;

/**
 * A sender with an empty onConnected(). Host, port and socket options are kept in the base class.
 */
public class SocketCommandSender extends AbstractTcpSender {

    public SocketCommandSender(MessageBuffer queue) {
        super(queue);
        this.setDaemon(true);
    }
    
    public void writeData(Object data) throws IOException {
      super.writeData(data);  
    }
    
    protected void flush() throws IOException {
      super.flush();  
    } 
    
    protected void onConnected() throws IOException {
    }
    
    /**
     * disconnect() runs before the new address is stored.
     */
    public void changeServer(String ip, int p) {
        super.disconnect();
        super.setHost(ip);
        super.setPort(p);
        Logger.info(super.getName() + " Changed >> SERVER_IP=" + host + ",SERVER_PORT=" + port +","+
                "TCP_NODELAY="+tcpNoDelay + ",TCP_TIMEOUT="+timeout);
    }
    
    protected void onDisconnected() {
    }
    
    /**
     * These values are only stored here; changeServer reports them in its log line.
     */
    public void setOptions(boolean nodelay, int timeout) {
        this.tcpNoDelay = nodelay;
        this.timeout = timeout;
    }
  
}
