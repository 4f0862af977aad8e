/*
 * Drains a message queue on its own thread and writes each SecuLogicPacket taken from it to a TCP
 * output stream. Other threads add work with enqueue(), which drops null, and run() takes one item
 * at a time and passes it to send(). send() drops items while Config.secuLogicSendEnable is false.
 * It opens its own connection through connect() when the socket or stream field is empty, and
 * after a write IOException it closes everything so the next item reconnects. The stream can also
 * be supplied from outside through setOutputStream(), and setServer() and setSocketOptions() take
 * effect on the next connect().
 */
package com.quavilix.tcp;

import com.dalrimex.j2ee.common.queue.MessageQueue;
import com.dalrimex.j2ee.agent.config.Config;
import com.dalrimex.j2ee.agent.entity.SecuLogicPacket;
import com.dalrimex.j2ee.agent.log.Logger;
import com.dalrimex.j2ee.agent.util.Compression;
import com.dalrimex.j2ee.agent.util.ConvUtil;
import com.dalrimex.j2ee.agent.util.Util;
import com.dalrimex.j2ee.common.util.ThreadUtil;
import com.quavilix.common.agent.config.AgentConstants;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.NoSuchElementException;

public class TcpSender extends Thread {
    /**
     * Filled by enqueue() and drained by run().
     */
    private MessageQueue queue = null;
    /**
     * Volatile because shutdown() and setRunning() are called from threads other than the run
     * loop.
     */
    private volatile boolean running = true;

    /*attributes ***********************************************************************/
    protected int timeout = 30000;
    /**
     * Applied with setTcpNoDelay() on the next connect(); timeout, in milliseconds, is applied
     * there as the socket read timeout.
     */
    protected boolean tcpNoDelay = false;

    protected String host;
    protected int port;
    private Socket socket;
    protected OutputStream outputStream = null;
    protected InputStream inputStream = null;
    
    
    /**
     * Only sets the daemon flag and the fields; no connection is opened until the first send()
     * needs one.
     */
    public TcpSender(MessageQueue queue, String host, int port) {
    	setDaemon(true);
    	this.queue = queue;
    	this.host = host;
    	this.port = port;
    }
    
    public void setHost(String host) {
    	this.host = host;
    }
    public void setPort(int port) {
    	this.port = port;
    }

    @Override
    public void run() {
        while (running) {
            try {
                // Every failure is logged and the loop goes on, including an interrupt. Only
                // running set to false ends it; shutdown() also interrupts a waiting take().
                send(queue.take());
            } catch (NoSuchElementException e) {
                Logger.warn(Util.excpetionToStacktraceString(e));
            } catch (InterruptedException e) {
                Logger.warn(Util.excpetionToStacktraceString(e));
            } catch (Throwable e) {
                Logger.warn(e.getMessage());
            }
        }
    }

    public void send(Object out) {
    	// While sending is disabled, the item is dropped, not put back in the queue.
    	if (false == Config.secuLogicSendEnable) {
            return;
        }

        
        // A missing socket or stream triggers connect(), which blocks until the agent is enabled
        // and a connection succeeds, or until shutdown().
        if (this.socket == null || this.outputStream == null) {
            connect();
        }

        try {
            // Only SecuLogicPacket items are written, and any other object is ignored; if
            // connect() returned without a stream because running was cleared, the write is
            // skipped.
            if (out != null && this.outputStream != null) {        		
            	if( out instanceof SecuLogicPacket ) {
            		((SecuLogicPacket)out).writeTo(this.outputStream);
            	}
            }
        } catch (IOException e) {
            // Closing nulls the socket and output stream so the next send() reconnects; the failed
            // packet is not resent.
            Logger.warn(getName() + e.getMessage() + ": failed to send data(" + out.getClass().getName() + ").");
            close();
        } catch(Exception e) {
            // Other exceptions keep the connection but pause this thread for 5 seconds, so queued
            // items wait.
            Logger.warn(getName() + e.getMessage() + ": failed to send data(" + out.getClass().getName() + ").");
            Logger.warn("SLEEPING for 5 seconds");
            ThreadUtil.sleep(5000L);
        } catch (Throwable e) {
            Logger.warn(getName() + e.getMessage() + ": errors occured sending data(" + out.getClass().getName() + ").");
        }
    }
    private byte[] encode(byte[] bytes) {

        return Compression.compress(bytes);
    }
    // 28-byte header: agent key, total packet size at offset 20, body size at offset 24
    private byte[] buildHeader(int bodySize) {
        byte[] b = new byte[28];

        byte[] agentKey = AgentConstants.agentKeyBytes;
        // For a 100-byte body, packetSize is 28 + 100 = 128; agentKeyBytes must fit in the first
        // 20 bytes, because bytes 20 to 27 receive the two sizes.
        int packetSize = 28 + bodySize;
        System.arraycopy(agentKey, 0, b, 0, agentKey.length);
        System.arraycopy(ConvUtil.intToBytes(packetSize), 0, b, 20, 4);
        System.arraycopy(ConvUtil.intToBytes(bodySize), 0, b, 24, 4);

        return b;

    }
    
    /**
     * Requires outputStream to be non-null.
     */
    protected void flush() throws IOException {
        this.outputStream.flush();
    }
    
    /**
     * Replaces only the stream; the socket field is untouched, so send() still calls connect()
     * while its own socket is null.
     */
    public void setOutputStream(OutputStream os) {
    	this.outputStream = os;
    }

    public void setServer(String host, int port) {
        // close() nulls the socket and stream, so the next send() connects to the new host and
        // port; the logged no-delay and timeout values apply from then on.
        close();
        setHost(host);
        setPort(port);
        Logger.info(super.getName() + " Changed >> SERVER_IP=" + this.host
        		+ ",SERVER_PORT=" + port
                + "," + "TCP_NODELAY=" + tcpNoDelay
                + ",TCP_TIMEOUT=" + timeout);
    }
    
    protected void onConnect() {
    }
    /**
     * Only stored here; they reach the socket at the next connect().
     */
    public void setSocketOptions(boolean tcpNoDelay, int timeout) {
        this.tcpNoDelay = tcpNoDelay;
        this.timeout = timeout;
    }
    /**
     * Retries every 5 seconds until connected or shut down. An interrupt during the wait is only
     * logged.
     */
    private void connect() {
        boolean connected = false;
        while (!connected && running) {
        	// While sending is disabled, this only polls once a second without opening a socket.
        	if (false == Config.secuLogicSendEnable) {
        		ThreadUtil.sleep(1000L);
        	} else {
            // Drops any earlier socket before the new attempt.
            close();
            try {
                this.socket = new Socket(host, port);
                this.socket.setReuseAddress(true);
                this.socket.setSoTimeout(this.timeout);
                this.socket.setTcpNoDelay(this.tcpNoDelay);
                this.outputStream = new BufferedOutputStream(this.socket.getOutputStream());
                this.inputStream = new BufferedInputStream(this.socket.getInputStream());
                connected = true;
            } catch (UnknownHostException e) {
            	
                Logger.warn(getName() + e.getMessage()
                        + " failed to connect to server(" + host + ":" + port + ").");
            } catch (IOException e) {
                Logger.warn(getName() + e.getMessage()
                        + " failed to connect to server(" + host + ":" + port + ").");
            } catch (Exception e) {
                Logger.warn(getName() + e.getMessage()
                        + " failed to connect to server(" + host + ":" + port + ").");                
            }
            if (!connected) {
                try {
                    Logger.warn(getName() + " try to connect after 5 seconds(" + host + ":" + port + ").");
                    Thread.sleep(5000);
                } catch (InterruptedException e) {
                    Logger.warn(getName() + e.getMessage());
                }
            }
        } 
        }
    }

    /**
     * Close errors are ignored. inputStream keeps its reference, while outputStream and socket are
     * set to null so that send() knows to reconnect.
     */
    protected void close() {
        if (this.outputStream != null) {
            try {
                this.outputStream.close();
            } catch (IOException e1) {
            }
        }        
        if (this.inputStream != null) {
            try {
                this.inputStream.close();
            } catch (IOException e1) {
            }
        }
        if (this.socket != null) {
            try {
                this.socket.close();
            } catch (IOException e) {
            }
        }
        this.outputStream = null;
        this.socket = null;
    }
    

	/**
	 * Clears the flag and interrupts a waiting take() or retry, so run() ends.
	 */
	public void shutdown() {
        this.running = false;
        interrupt();
    }


	public MessageQueue getQueue() {
		return queue;
	}

	public void setQueue(MessageQueue queue) {
		this.queue = queue;
	}
	
	public void enqueue(Object obj) {
		// Null items are not queued.
		if(obj == null) return;
		this.queue.put(obj);
	}

	public boolean isRunning() {
		return running;
	}

	/**
	 * Unlike shutdown(), this does not interrupt the thread, so a take() or retry sleep already
	 * waiting is not cut short.
	 */
	public void setRunning(boolean running) {
		this.running = running;
	}

}
