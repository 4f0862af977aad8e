/*
 * Keeps one TCP connection to a command server open, reads incoming command packets and hands each
 * to a ReceiverProcessor thread, while a separate TcpCommandSender thread writes outgoing packets
 * through the same socket's output stream. Its own daemon thread, started by start(), runs
 * connect() and then the read loop in run(). connect() and clear() swap the stream that the sender
 * writes to. On each connect, and again every 30 seconds, an identification packet built by
 * toPacket() is queued to the sender. When heartBeatTimer reports a timeout, the loop treats it as
 * an I/O error and reconnects, and shutdown() stops everything.
 */
package com.dalrimex.j2ee.net.server;

import com.dalrimex.j2ee.agent.config.Config;
import com.dalrimex.j2ee.agent.log.Logger;
import com.dalrimex.j2ee.agent.server.command.Packet;
import com.dalrimex.j2ee.agent.server.command.ReceiverProcessor;
import com.dalrimex.j2ee.agent.util.Util;
import com.dalrimex.j2ee.common.util.CommonByteArrayOutput;
import com.dalrimex.j2ee.common.util.TimerUtil;
import com.dalrimex.j2ee.net.AbstractPacket;
import com.dalrimex.j2ee.util.queue.LimitedDataQueue;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.UnknownHostException;

public class TcpCommandReceiver extends AbstractPacket implements Runnable {

	/**
	 * Serves both as the socket read timeout and as the interval, in milliseconds, between
	 * identification packets sent from run().
	 */
	private static final int TCP_READ_TIMEOUT = 30000;

	private String serverIp;

	private int serverPort;

	private Socket socket;

	private InputStream input = null;

	private OutputStream output = null;

	private volatile boolean isRunnable = true;

	private Packet packetDecoder = new Packet();
	
	private TcpCommandSender sendThread = null;
	
	/**
	 * Time the identification packet was last queued by run(); it is compared with
	 * TCP_READ_TIMEOUT to pace the resends.
	 */
	private long lastHeatBeat = System.currentTimeMillis();

	/**
	 * Records when a server heartbeat last arrived. It is reset on each connect and whenever the
	 * decoder reports a heartbeat, and its timeout forces a reconnect.
	 */
	private TimerUtil heartBeatTimer;

	private final int AGENT_J2EE_TYPE_CODE = 1;
	
	public void setServerIp(String serverIp) {
		this.serverIp = serverIp;
	}

	public void setServerPort(int serverPort) {
		this.serverPort = serverPort;
	}

	/**
	 * The sender thread starts at once, with a queue of limit 10 and no output stream yet; the
	 * receiver thread is only created here and runs once start() is called.
	 */
	public TcpCommandReceiver(String serverIp, int serverPort) {
		this.serverIp = serverIp;
		this.serverPort = serverPort;
		this.heartBeatTimer = new TimerUtil(-1);
		
		sendThread = new TcpCommandSender(new LimitedDataQueue("[QUEUE: Command Sender]", 10));
		sendThread.setName(Util.makeThreadName("TCP Command Sender"));
		sendThread.start();
		
		_t = new Thread(this);
		_t.setDaemon(true);
	}

	public void run() {
		connect();
		while (isRunnable) {
			try {
				int attempts = 0;
				long now = System.currentTimeMillis();
				// The second test also resends when the clock has moved backwards, so a wall-clock
				// jump cannot stall the resend. For example, last=100000 and now=131000 gives
				// 31000 > 30000, so a packet is queued.
				if(now - lastHeatBeat > TcpCommandReceiver.TCP_READ_TIMEOUT || now < lastHeatBeat){
					sendType();
					lastHeatBeat = now;
				}
				// Polls up to 1000 times at 10 ms, so it waits at most about 10 s for data before
				// checking the heartbeat timer.
				while (this.input.available() == 0 && attempts < 1000) {
					attempts++;
					Thread.sleep(10);
				}
				int incomingSize = input.available();
				if (incomingSize > 0) {
					// Collects the bytes available at this moment; the decoder is also handed the
					// input stream itself.
					ByteArrayOutputStream baos = new ByteArrayOutputStream();
					int result = 0;
					do{
						incomingSize = input.available();
						byte[] read = new byte[incomingSize];
						result = input.read(read);
						if(result != -1){
							baos.write(read, 0, result);
						}
					}while(incomingSize != 0 && result == -1);
					
					// When decode returns false, the collected bytes go to a new ReceiverProcessor
					// thread together with the current server address.
					if (!packetDecoder.decode(baos, input)) {
						ReceiverProcessor receiver = new ReceiverProcessor(baos.toByteArray(), serverIp, serverPort);
						receiver.start();
					}
					
					if (packetDecoder.isHeartBeatArrive()) {
						heartBeatTimer.setLastTime(System.currentTimeMillis());
					}
					baos.close();
				}
				// A missed server heartbeat becomes an IOException, so the catch below reconnects.
				if (heartBeatTimer.isTimeOut()) {
					throw new java.io.IOException(serverIp + " failed to recevie  the server heartBeat");
				}
				if(this.isRunnable){
					continue;
				}
			} catch (IOException e) {
				Logger.warn(getName() + " failed to TcpCommandReceiver ");
				Logger.warn(Util.excpetionToStacktraceString(e));
				// Any failure reconnects while the receiver is still running; after shutdown the
				// loop falls through to break and the thread ends.
				if(this.isRunnable){
					connect();
					continue;
				}
			} catch (Throwable t){
				Logger.warn(getName() + " errors occured Throwable");
				if(this.isRunnable){
					connect();
					continue;
				}
			}
			break;
		}
	}

	/**
	 * Blocks until a connection succeeds or shutdown is called, retrying every 5 s. An interrupt
	 * during the sleep is only logged, and retrying goes on.
	 */
	private void connect() {
		boolean isConnected = false;
		while (!isConnected && isRunnable) {			
			// Closes any previous socket and streams before each attempt, so a retry never leaves
			// the old connection open.
			clear();
			try {
				this.socket = new Socket(this.serverIp, this.serverPort);
				this.socket.setSoTimeout(TCP_READ_TIMEOUT);
				this.output = new BufferedOutputStream(this.socket.getOutputStream());
				this.input = new BufferedInputStream(this.socket.getInputStream());
				// The sender thread writes through this same buffered stream, so it is swapped in
				// before sendType() queues the identification packet for the new connection.
				sendThread.setOutPutStream(output);
				isConnected = true;
				sendType();
				// Restarts the heartbeat clock, so a fresh connection is not timed out at once.
				heartBeatTimer.setLastTime(System.currentTimeMillis());
				break;
			} catch (UnknownHostException e) {
				Logger.warn(	getName() + " failed to connect to server(" + serverIp + ":" + serverPort + ").");
				Logger.error(Util.excpetionToStacktraceString(e));
			} catch (IOException e) {
				Logger.warn(getName() + " failed to connect to server(" + serverIp + ":" + serverPort + ").");
				Logger.error(Util.excpetionToStacktraceString(e));
			}
			try {
				Logger.warn(getName() + " try to connect after 5 seconds.");
				Thread.sleep(5000);
			} catch (InterruptedException e) {
				Logger.error(Util.excpetionToStacktraceString(e));
			}
		}
		// If shutdown ended the loop while a socket was being opened, whatever was opened is
		// closed here.
		if (!isRunnable)
			clear();
	}

	private Thread _t = null;

	public String getName() {
		// Reads the name from the internal thread, which exists from construction onward.
		return _t.getName();
	}

	public void setName(String threadName) {
		_t.setName(threadName);
	}

	/**
	 * Hands the object to the sender thread, which writes it on its own thread.
	 */
	public synchronized void put(Object obj) {
		sendThread.put(obj);
	}
	
	private void sendType() 
	throws IOException{
		put(toPacket());
	}
	
	/**
	 * Clears the flag first so run() and connect() stop looping. It then closes the socket to
	 * break any blocking read and interrupts the thread to cut a sleep short.
	 */
	public void shutdown() {
		this.isRunnable = false;
		clear();
		_t.interrupt();
	}

	public void start() {
		_t.start();
	}

	/**
	 * Each close is tried on its own, so a failure on one still lets the others close. The sender
	 * loses its stream only when the output closes without error.
	 */
	private void clear() {
		if (this.input != null) {
			try {
				this.input.close();
			} catch (IOException e) {
				Logger.error(Util.excpetionToStacktraceString(e));
			}
		}
		if (this.output != null) {
			try {
				this.output.close();
				sendThread.setOutPutStream(null);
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
	 * Closes the current connection and stores the new address. run() then fails on the closed
	 * streams and reconnects through connect() to the new address.
	 */
	public void reconnected(String serverIP, int serverPort) {
		clear();
		this.setServerIp(serverIP);
		this.setServerPort(serverPort);
		Logger.info(getName()+" Changed >> SERVER_IP="+this.serverIp+",SERVER_PORT="+this.serverPort);
	}

	@Override
	public byte[] toPacket() throws IOException {
		// The payload holds the agent IP, host name, MAC address, version 3.0 and type code 1, in
		// that order. firePacket wraps it with the agent ID and fixed labels.
		final byte[] data = new CommonByteArrayOutput()
			.writeText(Config.agentIp)
			.writeText(Config.wasHostName)
			.writeText(Config.wasMacAddress)
			.writeFloat(3.0F)
			.writeDecimal(AGENT_J2EE_TYPE_CODE)
			.toByteArray();
		return firePacket(Config.agentID, "J2EEAGT0_3.0C", "CommandReceiver", data);
	}
}
