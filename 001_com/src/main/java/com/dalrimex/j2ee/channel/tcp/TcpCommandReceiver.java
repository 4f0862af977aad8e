/*
 * Keeps a TCP connection to a command server open, starts a CommandProcessor for each incoming
 * command frame, and sends periodic heartbeats. The run thread connects, then repeatedly sends a
 * heartbeat after 30 seconds of its own inactivity, polls the input stream, and checks whether the
 * server's heartbeat has timed out. An IOException or other Throwable makes it reconnect while
 * running is true. Outgoing data goes through a QueueSender thread whose output stream is set by
 * connect() and cleared by closeStreams(). shutdown() and changeServer() both work by closing the
 * streams under the running thread.
 */
package com.dalrimex.j2ee.channel.tcp;

import com.dalrimex.j2ee.queue.BoundedBuffer;
import com.dalrimex.j2ee.agent.Constants;
import com.dalrimex.j2ee.agent.AgentInfo;
import com.dalrimex.j2ee.agent.config.Config;
import com.dalrimex.j2ee.agent.command2.AgentProtocolPacket;
import com.dalrimex.j2ee.agent.command2.CommandProcessor;
import com.dalrimex.j2ee.agent.log.Logger;
import com.dalrimex.j2ee.agent.util.ByteUtil;
import com.dalrimex.j2ee.agent.util.Util;
import com.dalrimex.j2ee.protocol.HeartBeat;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.UnknownHostException;

public class TcpCommandReceiver extends Thread {
    
    /**
     * Used both as the socket read timeout and as the idle interval after which run() sends a
     * heartbeat.
     */
    private static final int SOCKET_TIMEOUT_MS = 30000;
    private String serverIp;
    private int serverPort;
    
    private Socket socket;
    private InputStream input = null;
    private OutputStream output = null;
    
    /**
     * Volatile because shutdown() clears it from another thread while run() and connect() loop on
     * it.
     */
    private volatile boolean running = true;
    
    /**
     * One parser is reused across reads; readRemaining and isHeartBeat are asked about the frame
     * just read.
     */
    private AgentProtocolPacket frameParser = new AgentProtocolPacket();
    
    private QueueSender sender = null;
    /**
     * Updated only when run() sends a heartbeat, not when data arrives, so heartbeats go out
     * roughly every 30 to 40 seconds, since each pass can wait up to ten seconds in the poll.
     */
    private long lastActivityTime = System.currentTimeMillis();
    private HeartBeat heartBeat;
    
    
    public void setServerIp(String serverIp) {
		this.serverIp = serverIp;
	}

	public void setServerPort(int serverPort) {
		this.serverPort = serverPort;
	}

	public TcpCommandReceiver(String serverIp, int serverPort) {
        this.serverIp = serverIp;
        this.serverPort = serverPort;
        heartBeat = new HeartBeat(-1L);
        this.setDaemon(true);
        // The outgoing buffer holds 10 items; the sender thread starts with no stream and only
        // gets one from connect().
        sender = new QueueSender(new BoundedBuffer("[QUEUE: Command Sender]", 10));
        sender.setName(Util.makeThreadName("TCP Command Sender"));
        sender.start();
    }
    
    
    public void run() {
        connect();
        while(running) {
            try {
                int count = 0;
                long nowDateltmi = System.currentTimeMillis();
                // The second test catches a clock set backwards, which would otherwise hold back
                // the next heartbeat until the clock caught up.
                if(nowDateltmi - lastActivityTime > SOCKET_TIMEOUT_MS || nowDateltmi < lastActivityTime) {
                    sendHeartBeat();
                    lastActivityTime = nowDateltmi;
                }
                
                // Poll for incoming data for up to about ten seconds.
                while(input.available() == 0 && count < 1000) {
                    count++;
                    sleep(10L);
                }
                
                if(input.available() > 0) {
                    int avilable = 0;
                    int byteRead = 0;
                    ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                    // Reads what is currently buffered; readRemaining then gets the same input
                    // stream, so the parser can read the rest of the frame.
                    do {
                        avilable = input.available();
                        byte[] chunk = new byte[avilable];
                    	byteRead = input.read(chunk);
                    	if(byteRead != -1){
							byteArrayOutputStream.write(chunk, 0, byteRead);
						}
                    } while (avilable != 0 && byteRead == -1);
                    // Each frame for which readRemaining returns false runs on its own
                    // CommandProcessor thread, which is given the current server address.
                    if(!this.frameParser.readRemaining(byteArrayOutputStream, input)){
                        CommandProcessor processor = new CommandProcessor(byteArrayOutputStream.toByteArray(), serverIp, serverPort);
                        processor.start();
                    }
                    // Only a server heartbeat frame refreshes heartBeat; ordinary commands do not.
                    if(this.frameParser.isHeartBeat()){
                        heartBeat.setLastBeatTime(System.currentTimeMillis());
                    }
                    byteArrayOutputStream.close();
                }
                
                // Throwing here sends a silent server down the same reconnect path as a read
                // failure.
                if(heartBeat.isTimeout()){
                    throw new java.io.IOException(serverIp + " failed to recevie  the server heartBeat");
                }
                if(running) {
                    continue;
                }
            } catch (IOException e) {
                Logger.warn(this.getName() + " failed to TcpCommandReceiver ");
                Logger.warn(Util.excpetionToStacktraceString(e));
                // With running cleared, control falls through to the break below and the thread
                // ends.
                if(running) {
                    connect();
                    continue;
                }
            } catch (Throwable e) {
                Logger.warn(this.getName() + " errors occured Throwable");
                if(running) {
                    connect();
                    continue;
                }
            }
            // Reached only once running is false.
            break;
        }
    }
    
    // Retries every five seconds until the socket is open or shutdown() is called.
    private void connect() {
        boolean succeed = false;
        while(!succeed && running) {
            closeStreams();
            try {
                socket = new Socket(serverIp, serverPort);
                // A read blocked longer than 30 seconds throws, which run() handles by
                // reconnecting.
                socket.setSoTimeout(SOCKET_TIMEOUT_MS);
                output = new BufferedOutputStream(socket.getOutputStream());
                input = new BufferedInputStream(socket.getInputStream());
                // From here on the sender writes to this socket.
                sender.setOutputStream(output);
                succeed = true;
                // shutdown() may have run while the socket was opening; close what was just made
                // instead of leaving it open.
                if(!running) {
                    closeStreams();
                    return;
                }
                // The heartbeat is only queued here, and the server-heartbeat clock is reset so
                // the timeout is measured from this connection.
                sendHeartBeat();
                heartBeat.setLastBeatTime(System.currentTimeMillis());
                return;
            } catch (UnknownHostException e) {
                Logger.warn(this.getName() + " failed to connect to server(" + serverIp + ":" + serverPort + ").");
                Logger.error(Util.excpetionToStacktraceString(e));
            } catch (IOException e) {
                Logger.warn(this.getName() + " failed to connect to server(" + serverIp + ":" + serverPort + ").");
                Logger.error(Util.excpetionToStacktraceString(e));
            }
            try {
                Logger.warn(this.getName() + " try to connect after 5 seconds.");
                Thread.sleep(5000L);
            } catch (InterruptedException e) {
                Logger.error(Util.excpetionToStacktraceString(e));
            }
        }
    }
    
    /**
     * Only enqueues; the QueueSender thread does the writing to the socket.
     */
    public synchronized void send(Object data) {
        sender.enqueue(data);
    }

    private void sendHeartBeat() throws IOException{
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        // Heartbeat layout: the protocol type padded to 20 bytes, the agent name, then
        // agentIp,agentPort,VERSION as text.
        ByteUtil.writePadded(output ,Constants.HEADER_PROTOCOL_TYPE_AGENT_COMMAND.getBytes(),20);
        output.write(Config.getAgentNameDirect().getBytes());
        StringBuffer heart = new StringBuffer();
        heart.append(Config.agentIp).append(",");
        heart.append(Config.agentPort).append(",");
        heart.append(AgentInfo.VERSION);
        output.write(heart.toString().getBytes() ,0,heart.length());
        send(output.toByteArray());
        output.close();
    }
    
    public void shutdown() {
        // Clearing the flag first means the failure caused by closing the streams ends run()
        // instead of reconnecting.
        running = false;
        closeStreams();
    }
    
    private void closeStreams() {
        if(input != null) {
            try {
                input.close();
            } catch (IOException e) {
                Logger.error(Util.excpetionToStacktraceString(e));
            }
        }
        if(output!= null) {
            try {
                output.close();
                // The sender is detached only if closing the output succeeded; the fields stay
                // set, so later calls close them again.
                sender.setOutputStream((OutputStream) null);
            } catch (IOException e) {
                Logger.error(Util.excpetionToStacktraceString(e));
            }
        }
        if(socket != null) {
            try {
                socket.close();
            } catch (IOException e) {
                Logger.error(Util.excpetionToStacktraceString(e));
            }
        }
    }
    
    public void changeServer(String ip, int p) {
        // Closing first makes run()'s next stream call fail and reconnect through connect(), which
        // reads serverIp and serverPort at that time.
        closeStreams();
        setServerIp(ip);
        setServerPort(p);
        Logger.info(super.getName() + " Changed >> SERVER_IP=" + serverIp + ",SERVER_PORT=" + serverPort);
    }
}
