/*
 * Keeps one TCP connection to a SecuLogic server open, reads commands from it and reports this
 * agent's details to it. A single instance, created through getInstance(), starts a TcpSender
 * thread in its constructor. Packets passed to send(), including the agent info, go into that
 * sender's queue, and each successful connect() hands the new socket output stream to the sender.
 * The run loop sends agent info at most once per 5 seconds and polls the input for up to about 10
 * seconds. It passes received bytes to ProtocolPacket, starts a CommandReceiverThread when
 * readRemaining returns false, and reconnects on any error or when the heartbeat timer runs out.
 * shutdown() clears the running flag and closes the streams so the loop ends.
 */
package com.quavilix.tcp;

import com.dalrimex.j2ee.common.queue.BoundedMessageQueue;
import com.dalrimex.j2ee.agent.Constants;
import com.dalrimex.j2ee.agent.command.CommandReceiverThread;
import com.dalrimex.j2ee.agent.command.ProtocolPacket;
import com.dalrimex.j2ee.agent.config.Config;
import com.dalrimex.j2ee.agent.entity.SecuLogicPacket;
import com.dalrimex.j2ee.agent.log.Logger;
import com.dalrimex.j2ee.agent.main.MainServer;
import com.dalrimex.j2ee.agent.thread.CommonMonitorThread;
import com.dalrimex.j2ee.agent.util.Util;
import com.dalrimex.j2ee.common.util.CommonByteArrayOutput;
import com.dalrimex.j2ee.common.util.ThreadUtil;
import com.dalrimex.j2ee.common.util.TimerUtil;
import com.quavilix.common.agent.config.AgentConstants;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.UnknownHostException;

public class CommandReceiver extends Thread {
    
	/**
	 * Read timeout in milliseconds, 30 × 1000 = 30000, set on each new socket in connect().
	 */
	private static final int SOCKET_TIMEOUT = 30 * 1000;
	private String host;
    private int port;
	private Socket socket;
	
    private InputStream inputStream = null;
    private OutputStream outputStream = null;    

    /**
     * Volatile so that a shutdown() called from another thread is seen by both the run loop and
     * the connect loop.
     */
    private volatile boolean running = true;
    /**
     * One parser is kept across loop iterations; isHeartBeat() is checked right after each
     * readRemaining() call.
     */
    private ProtocolPacket parser = new ProtocolPacket();
    private TcpSender sender = null;
    /**
     * Time of the last agent info sent from run(), counted from construction; it is separate from
     * the report connect() sends on each new connection.
     */
    private long lastCheckTime = System.currentTimeMillis();
    /**
     * Reset when a connection opens and when a heartbeat packet arrives; run() treats its timeout
     * as a lost connection.
     */
    private TimerUtil heartbeat;
    
    private static CommandReceiver instance = null;
    
    /******************************
   	 * Singleton Instance
   	 ******************************/
   	public static CommandReceiver getInstance() {
   		// Creates the instance on the first call, bound to Config.secuLogicIp and
   		// Config.secuLogicTcpCommPort; the thread is named but not started here, so the caller
   		// must call start().
   		if(instance != null) {
   			return instance;
   		}
   		
   		instance = new CommandReceiver(Config.secuLogicIp, Config.secuLogicTcpCommPort);
   		instance.setName(Util.makeThreadName("TCP SecuLogic Command Receiver"));
   		return instance;
   	}

   	/**
   	 * Changes only the field; the open connection stays until the next connect(), while
   	 * setServer() also closes the streams.
   	 */
   	public void setHost(String host) {
    	this.host = host;
    }
   	
    public void setPort(int port) {
    	this.port = port;
   	}
    
    /**
     * Marks the thread as a daemon and starts the sender at once, with a queue of at most 10
     * entries and the same host and port, so the sender runs before this receiver is started.
     */
    private CommandReceiver(String host, int port) {

    	this.host = host;
    	this.port = port;

    	this.heartbeat = new TimerUtil(-1L);
    	setDaemon(true);
    	
    	this.sender = new TcpSender( new BoundedMessageQueue("[QUEUE: Command Sender]", 10), host, port );
    	this.sender.setName(Util.makeThreadName("TCP SecuLogic Command Sender"));
    	this.sender.start();
    }

	@Override
    public void run() {
    	// Blocks until the first connection succeeds or running is cleared.
    	connect();
        
    	while (running) {
            try {
                long thisLoopTime = System.currentTimeMillis();
            	
            	// Sends agent info when more than 5000 ms have passed, or when the clock moved
            	// backwards; with lastCheckTime 10000, a time of 15001 sends, and a time of 9000
            	// also sends and resets the mark.
            	if (thisLoopTime - lastCheckTime > 5000 || thisLoopTime < lastCheckTime) {
                    sendAgentInfo();
                    lastCheckTime = thisLoopTime;
                } 
            	
            	// Polls available() up to 1000 times with 10 ms sleeps, so an idle connection
            	// waits about 10 seconds per iteration before the heartbeat check below.
            	int retry = 0;
                while (inputStream.available() == 0 && retry < 1000) {
                    retry++;
                    Thread.sleep(10);
                }
                if (inputStream.available() > 0) {
                     
                    // Collects the bytes already buffered; the parser then reads the rest of the
                    // packet from the stream.
                    ByteArrayOutputStream bao = new ByteArrayOutputStream();
                    int available = 0;
                    int read = 0;
                    do {
                        available = inputStream.available();
                        byte[] b = new byte[available];
                        read = inputStream.read(b);
                        if (read != -1) {
                            bao.write(b, 0, read);
                        }
                    } while (available != 0 && read == -1);
                    
                    // an incomplete packet is finished by the parser; otherwise the command is handled on its own thread
                    if (parser.readRemaining(bao, inputStream) == false) {
                        
                    	// The command runs on its own thread with a copy of the bytes and the
                    	// current host and port, so this loop can go back to reading at once.
                    	CommandReceiverThread receiverThread = new CommandReceiverThread(bao.toByteArray(), host, port);
                    	receiverThread.start();
                    }
                    // A heartbeat refreshes the timer, which keeps the connection from being
                    // treated as lost.
                    if( parser.isHeartBeat() ) {
                    	this.heartbeat.setLastTime(System.currentTimeMillis());
                    }

                    bao.close();
                }
                // A missing heartbeat is handled like a read failure: the IOException below leads
                // to a reconnect.
                if (heartbeat.isTimeOut()) {
                	throw new IOException(host + " failed to recevie  the server heartBeat");

                }

            }catch (IOException e) {
                Logger.warn(getName() + e.getMessage()
                        + " failed to TcpCommandReceiver [" + host + ":" + port + "]");

                // After shutdown() closes the streams, the failing read lands here with running
                // false and the loop ends; otherwise connect() blocks until a new connection is
                // made.
                if (running) {
                	connect();    
                } else {
                	break;
                }
                
            } catch(Throwable e) {
                // Any other error, including one from the parser or from starting a command
                // thread, is handled the same way.
                Logger.warn(getName() + e.getMessage()
                        + " errors occured Throwable [" + host + ":" + port + "]");

                if (running) {
                	connect();    
                } else {
                	break;
                }

            }
        }
        
    }
    
    
    /**
     * Loops until a socket opens or running is cleared; while Config.secuLogicSendEnable is false
     * it only sleeps 1 second per turn, and each failed attempt waits 5 seconds.
     */
    private void connect() {
        boolean connected = false;
        while (!connected && running) {
        	if (false == Config.secuLogicSendEnable) {
                ThreadUtil.sleep(1000L);
            } else {
        	// Releases the previous socket and streams before opening new ones.
        	closeStreams();
            try {
                this.socket = new Socket(host, port);
                this.socket.setSoTimeout(SOCKET_TIMEOUT);
                this.outputStream = new BufferedOutputStream(this.socket.getOutputStream());
                this.inputStream = new BufferedInputStream(this.socket.getInputStream());
                // Gives the sender the new output stream to use for its queued packets.
                this.sender.setOutputStream(this.outputStream);
                connected = true;
                // shutdown() may have run while the socket was opening, so the new socket is
                // closed instead of used.
                if (!running) {
                    closeStreams();
                    return;
                }
                // Each new connection first reports the agent info and restarts the heartbeat
                // timer, so the age of the old timer cannot cause an immediate timeout.
                sendAgentInfo();
                heartbeat.setLastTime(System.currentTimeMillis());
                return;
            } catch (UnknownHostException e) {
                Logger.warn(getName() + " failed to connect to server(" + host + ":" + port + ").");
                Logger.error(Util.excpetionToStacktraceString(e));
            } catch (IOException e) {
                Logger.warn(getName() + " failed to connect to server(" + host + ":" + port + ").");
                Logger.error(Util.excpetionToStacktraceString(e));
            }
            try {
                Logger.warn(getName() + " try to connect after 5 seconds.");
                // An interrupt here is only logged, and the loop retries.
                Thread.sleep(5000);
            } catch (InterruptedException e) {
                Logger.error(Util.excpetionToStacktraceString(e));
            }
        } 
        }
    }

    /**
     * Only queues the packet; the sender thread writes it later, and enqueue() drops a null
     * packet.
     */
    public synchronized void send(SecuLogicPacket p) {
    	this.sender.enqueue(p);
    }
    

    /**
     * The order of these writes is the payload layout: agent identity, home dir, start time,
     * version, both ports, domain names, the fixed text "WAS", then OS, user, CPU count, JDK and
     * container details. Reordering or inserting a field changes the bytes sent.
     */
    private void sendAgentInfo() throws IOException {
    	  CommonByteArrayOutput w = new CommonByteArrayOutput();
          w.writeText(Config.agentID);
          w.writeText(Config.agentIp);
          w.writeText(Constants.HOST_NAME);
      
          w.writeText(Config.homeDir);
          w.writeDecimal(MainServer.startTime);
          w.writeText(AgentConstants.version);

          w.writeDecimal((long) Config.secuLogicTcpCommPort);
          w.writeDecimal((long) Config.secuLogicTcpTxPort);

          w.writeText(CommonMonitorThread.WebInfo.domainNames);

          w.writeText("WAS");

          w.writeText(CommonMonitorThread.WasInfo.osName);
          w.writeText(CommonMonitorThread.WasInfo.osVersion);
          w.writeText(CommonMonitorThread.WasInfo.userName);
          w.writeDecimal((long) CommonMonitorThread.cpuCnt);
          w.writeText(CommonMonitorThread.JdkInfo.version);
          w.writeText(CommonMonitorThread.WasInfo.productName);
          w.writeText(CommonMonitorThread.WasInfo.productVersion);
          w.writeText(CommonMonitorThread.WasInfo.containerName);
          w.writeText(CommonMonitorThread.WasInfo.backendServerIps);
          // Goes through the queue, so the packet is written only once the sender thread takes it;
          // compression follows Config.secuLogicServerTcpCompressEnable.
          send(new SecuLogicPacket(w, Config.secuLogicServerTcpCompressEnable, "SecuLogic", "Info", 1.0f));
          
    }
    
    /**
     * Does not stop the sender thread. Closing the streams makes the run loop's next available()
     * call throw, and the loop then sees running is false and exits.
     */
    public void shutdown() {
        this.running = false;
        closeStreams();
    }

    /**
     * Errors are logged and the next resource is still closed; the fields keep their old
     * references until connect() replaces them.
     */
    private void closeStreams() {
        if (this.inputStream != null) {
            try {
            	this.inputStream.close();
            } catch (IOException e) {
                Logger.error(Util.excpetionToStacktraceString(e));
            }
        }
        if (this.outputStream != null) {
            try {
            	this.outputStream.close();
                // Cleared only after a successful close, so the sender stops holding this stream.
                this.sender.setOutputStream(null);
            } catch (IOException e) {
                Logger.error(Util.excpetionToStacktraceString(e));
            }
        }
       
        if (this.socket != null) {
            try {
            	this.socket.close();
            } catch (IOException e) {
                Logger.error(Util.excpetionToStacktraceString(e));
            }
        }
    }

    /**
     * Closing the streams makes the run loop fail its next read and reconnect, now to the new host
     * and port.
     */
    public void setServer(String host, int port){
        closeStreams();
        setHost(host);
        setPort(port);
        Logger.info(super.getName() + " Changed >> SERVER_IP=" + this.host
                + ",SERVER_PORT=" + this.port);
    }

}
