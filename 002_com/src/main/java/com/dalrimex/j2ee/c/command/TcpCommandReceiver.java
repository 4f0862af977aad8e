/*
 * Keeps a TCP connection open to a command server and reads incoming bytes, handing collected data
 * to a new CommandReceiverThread. Outgoing packets go through a CommandSender thread that writes
 * to the same socket. The constructor starts the sender but not the receive thread; start() runs
 * run(), which connects and then loops. Each pass polls for input, sends periodic heartbeats built
 * by toPacket, and reconnects after any failure until stop() clears running. connect() hands each
 * new output stream to the sender and closeStreams() takes it away, so the sender only ever writes
 * to the current socket.
 */
package com.dalrimex.j2ee.c.command;

import com.dalrimex.j2ee.common.queue.BoundedMessageQueue;
import com.dalrimex.j2ee.agent.command.CommandReceiverThread;
import com.dalrimex.j2ee.agent.command.ProtocolPacket;
import com.dalrimex.j2ee.agent.config.Config;
import com.dalrimex.j2ee.agent.log.Logger;
import com.dalrimex.j2ee.agent.util.Util;
import com.dalrimex.j2ee.common.util.CommonByteArrayOutput;
import com.dalrimex.j2ee.common.util.TimerUtil;
import com.dalrimex.j2ee.net.Packet;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.UnknownHostException;

public class TcpCommandReceiver extends Packet implements Runnable {
    /**
     * Socket read timeout in milliseconds. A read that blocks longer throws
     * SocketTimeoutException, an IOException, which sends run() down its reconnect path.
     */
    private final static int TIMEOUT = 30000;
    private String serverIp;
    private int serverPort;
    private Socket socket;
    private InputStream input = null;
    private OutputStream output = null;
    /**
     * Written by stop() from another thread and read by the run() and connect() loops; it is
     * volatile so those loops see the change.
     */
    private volatile boolean running = true;
    private ProtocolPacket parser = new ProtocolPacket();
    private CommandSender sender = null;
    /**
     * Time of the last heartbeat sent from run(). connect() also sends one but leaves this field
     * unchanged.
     */
    private long lastHeartbeatTime = System.currentTimeMillis();
    /**
     * Tracks when the server was last heard from. It is reset in connect() and whenever the parser
     * reports a heartbeat, and it is checked on every loop pass.
     */
    private TimerUtil heartbeat;
    private Thread thread = null;
    private final int threadCount = 1;

    public void setServerIp(String serverIp) {
        this.serverIp = serverIp;
    }
    public void setServerPort(int serverPort) {
        this.serverPort = serverPort;
    }
	public TcpCommandReceiver(String serverIp, int serverPort) {
		this.serverIp = serverIp;
        this.serverPort = serverPort;

        this.heartbeat = new TimerUtil(-1L);
        
        // The sender starts here, before any socket exists; the socket's stream reaches it only
        // later, through setOutputStream in connect().
        this.sender = new CommandSender(new BoundedMessageQueue("[QUEUE: Command Sender]", 10));
        this.sender.setName(Util.makeThreadName("TCP Command Sender"));
        this.sender.start();
        
        // The receive thread is created but not started; nothing is received until start() is
        // called.
        this.thread = new Thread(this);
        this.thread.setDaemon(true);
	}
	public void run() {
		this.connect();

        while(this.running) {
            try {
                int cnt = 0;
                long time = System.currentTimeMillis();

                // send a heartbeat every 30 seconds, or when the clock went backwards
                if((time - this.lastHeartbeatTime > 30000L) || (time < this.lastHeartbeatTime)) {
                    this.sendHeartbeat();
                    this.lastHeartbeatTime = time;
                }

                // Polls up to 1000 times with a 10 ms sleep each time. A pass therefore waits at
                // most about 10 seconds for data before going on to the heartbeat checks, instead
                // of blocking inside read.
                while(this.input.available() == 0) {
                    if(cnt >= 1000) {
                        break;
                    }

                    ++cnt;
                    Thread.sleep(10);
                }

                if(this.input.available() > 0) {
                    ByteArrayOutputStream outs = new ByteArrayOutputStream();
                    int read = -1;
                    int available = 0;
                    
                    do {
                        available = this.input.available();
                        // The buffer is sized to exactly the bytes reported available, so one read
                        // drains what is buffered right now.
                        byte[] buf = new byte[available];

                        read = this.input.read(buf);
                        if(read != -1) {
                            outs.write(buf, 0, read);
                        }
                    } while(available != 0 && read == -1);

                    // readRemaining is given both outs and the stream. When it returns false, the
                    // collected bytes and this server's address go to a new CommandReceiverThread,
                    // so the command is handled off this thread.
                    if(!this.parser.readRemaining(outs, this.input)) {
                    	CommandReceiverThread ct = new CommandReceiverThread(outs.toByteArray(), this.serverIp, this.serverPort);
                    	ct.start();
                    }

                    if(this.parser.isHeartBeat() == true) {
                        this.heartbeat.setLastTime(System.currentTimeMillis());
                    }

                    outs.close();
                }
     
                // Throwing here sends a silent server through the same catch and reconnect path as
                // a socket failure.
                if(this.heartbeat.isTimeOut()) {
                    throw new IOException(this.serverIp + " failed to recevie  the server heartBeat");
                }

                if(this.running) {
                    continue;
                }

                break;
            } catch(IOException e) {
                Logger.warn(getThreadName() + " failed to TcpCommandReceiver ");
                Logger.warn(Util.excpetionToStacktraceString(e));
            } catch(Throwable e) {
            	Logger.warn(getThreadName() + " errors occured Throwable");
            }

            if(this.running) {
            	this.connect();
                continue;
            }
            break;
        }
	}

    /**
     * Retries every 5 seconds until a socket opens or running turns false, closing the previous
     * socket and streams before each attempt. On success it queues a heartbeat and resets the
     * server timer, so the new connection is not judged timed out because the old one went quiet.
     */
    private void connect() {
        boolean connected = false;

        while(!connected && this.running) {
            this.closeStreams();
            try {
                this.socket = new Socket(this.serverIp, this.serverPort);
                this.socket.setSoTimeout(TIMEOUT);
                this.output = new BufferedOutputStream(this.socket.getOutputStream());
                this.input = new BufferedInputStream(this.socket.getInputStream());
                this.sender.setOutputStream(this.output);
                connected = true;
                // stop() may have run while the socket was opening; closing here keeps a
                // connection from staying open after stop.
                if(!this.running) {
                    this.closeStreams();
                    return;
                }

                this.sendHeartbeat();
                this.heartbeat.setLastTime(System.currentTimeMillis());
                return;
            } catch(UnknownHostException e) {
                Logger.warn(getThreadName() + " failed to connect to server(" + this.serverIp + ":" + this.serverPort + ").");
                Logger.error(Util.excpetionToStacktraceString(e));
            } catch(IOException e2) {
                Logger.warn(getThreadName() + " failed to connect to server(" + this.serverIp + ":" + this.serverPort + ").");
                Logger.error(Util.excpetionToStacktraceString(e2));
            }
            try {
            	Logger.warn(getThreadName() + " try to connect after 5 seconds.");
                // An interrupt from stop() lands here and is logged. The loop then sees running is
                // false and exits.
                Thread.sleep(5000);
            } catch(InterruptedException e3) {
                Logger.error(Util.excpetionToStacktraceString(e3));
            }
        }
    }

    public String getThreadName() {
        return this.thread.getName();
    }

    public void setThreadName(String name) {
        this.thread.setName(name);
    }

    /**
     * Only queues the data; the CommandSender thread performs the actual write.
     */
    public synchronized void send(Object data) {
        this.sender.enqueue(data);
    }

    private void sendHeartbeat() throws IOException {
        this.send(this.toPacket());
	}

    /**
     * running is cleared before the streams close, so the loop exits instead of reconnecting when
     * it is woken by the interrupt or by a failing read.
     */
    public void stop() {
        this.running = false;
        
        this.closeStreams();
        this.thread.interrupt();
    }

    public void start() {
        this.thread.start();
    }

    /**
     * Input, output and socket are each closed in their own try block, so a failure in one does
     * not skip the others. The sender is detached only if output closes without error.
     */
    private void closeStreams() {
        if(this.input != null) {
            try {
                this.input.close();
            } catch(IOException e) {
            	Logger.error(Util.excpetionToStacktraceString(e));
            }
        }

        if(this.output != null) {
            try {
                this.output.close();
                this.sender.setOutputStream((OutputStream) null);
            } catch(IOException e) {
            	Logger.error(Util.excpetionToStacktraceString(e));
            }
        }

        if(this.socket != null) {
            try {
                this.socket.close();
            } catch(IOException e) {
            	Logger.error(Util.excpetionToStacktraceString(e));
            }
        }
    }
	/**
	 * Closing the streams makes the receive loop's next available() or read fail. run() then
	 * reconnects through connect(), which opens the socket with the new address.
	 */
	public void setServer(String serverIp, int serverPort) {
		this.closeStreams();
        this.setServerIp(serverIp);
        this.setServerPort(serverPort);
        Logger.info(this.getThreadName() + " Changed >> SERVER_IP=" + this.serverIp + ",SERVER_PORT=" + this.serverPort);
        
	}

	@Override
	public byte[] toPacket() throws IOException {
        CommonByteArrayOutput writer = new CommonByteArrayOutput();
        byte[] payload = writer.writeText(Config.agentIp).writeText(Config.wasHostName).writeText(Config.wasMacAddress).writeFloat(3.0F).writeDecimal(1L).toByteArray();
        return this.buildPacket(Config.agentID, "J2EEAGT0_3.0C", "CommandReceiver", payload);
    }
}
