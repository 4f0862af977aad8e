/*
 * Keeps a command connection to the server set in Config. Its daemon thread reads incoming bytes,
 * hands command packets to CommandProcessor threads and tracks server heartbeats. An owned
 * DaemonTcpSender writes outgoing packets through the same socket's output stream. connect() opens
 * the socket, gives that stream to the sender and sends a registration packet, and run()
 * re-registers every 30 s. run() reconnects after any error or heartbeat timeout. shutdown() and
 * changeServer() close the connection to stop or redirect this loop.
 */
package com.dalrimex.j2ee.transport.tcp;

import com.dalrimex.j2ee.agent.AgentInfo;
import com.dalrimex.j2ee.agent.AgentProtocol;
import com.dalrimex.j2ee.agent.Constants;
import com.dalrimex.j2ee.agent.command2.AgentProtocolPacket;
import com.dalrimex.j2ee.agent.command2.CommandProcessor;
import com.dalrimex.j2ee.agent.config.Config;
import com.dalrimex.j2ee.agent.main.MainServer;
import com.dalrimex.j2ee.agent.log.Logger;
import com.dalrimex.j2ee.agent.thread.CommonMonitorThread;
import com.dalrimex.j2ee.agent.util.ByteUtil;
import com.dalrimex.j2ee.agent.util.Util;
import com.dalrimex.j2ee.protocol.ByteWriter;
import com.dalrimex.j2ee.protocol.ColorPalette;
import com.dalrimex.j2ee.protocol.HeartBeat;
import com.dalrimex.j2ee.protocol.SleepUtil;
import com.dalrimex.j2ee.queue.BoundedBuffer;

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
	 * Used as the socket read timeout, the re-registration interval and, divided by 30, the number
	 * of 10 ms idle polls in one pass.
	 */
	private static final int DEFAULT_TIMEOUT = 30000;
	private String host;
	private int port;
	private Socket socket;
	private InputStream inputStream = null;
	private OutputStream outputStream = null;
	private volatile boolean running = true;
	private AgentProtocolPacket parser = new AgentProtocolPacket();
	private DaemonTcpSender sender = null;
	private long lastHeartbeatTime = System.currentTimeMillis();
	private HeartBeat heartbeat;

	private static TcpCommandReceiver instance = null;

	/**
	 * The first call creates the instance from the configured address, which also starts its
	 * sender thread, and sets agentId once. Every call renames the thread.
	 */
	public static TcpCommandReceiver getInstance() {
		if (instance == null) {
			instance = new TcpCommandReceiver(Config.secuLogicIp,
					Config.secuLogicTcpCommPort);
			instance.agentId = ColorPalette.randomLightColor();
		}
		instance.setName(Util.makeThreadName("TCP SecuLogic Command Receiver"));
		return instance;
	}

	public void setHost(String host) {
		this.host = host;
	}

	public void setPort(int port) {
		this.port = port;
	}

	private TcpCommandReceiver(String host, int port) {
		this.host = host;
		this.port = port;
		heartbeat = new HeartBeat(-1);

		super.setDaemon(true);
		// The sender starts with no output stream and writes nothing until connect() installs one.
		sender = new DaemonTcpSender(new BoundedBuffer(
				"[QUEUE: Command Sender]", 10));
		sender.setName(Util
				.makeThreadName("TCP SecuLogic Command Sender"));
		sender.start();
	}

	public void run() {
		connect();
		while (running) {
			try {
				int wait = 0;

				long current = System.currentTimeMillis();
				// re-register periodically, or when the clock went backwards
				if ((current - lastHeartbeatTime) > DEFAULT_TIMEOUT
						|| current < lastHeartbeatTime) {
					sendRegistration();
					lastHeartbeatTime = current;
				}

				int len = inputStream.available();
				// Up to DEFAULT_TIMEOUT / 30 = 1000 polls of 10 ms, so an idle pass waits about 10
				// s before the timers are checked again.
				while (len == 0) {
					if (wait < (DEFAULT_TIMEOUT / 30)) {
						++wait;
						Thread.sleep(10);
						len = inputStream.available();
					} else {
						break;
					}
				}

				if (inputStream.available() > 0) {
					ByteArrayOutputStream os = new ByteArrayOutputStream();

					// The loop ends after a read that returns data, or when nothing is available.
					while (true) {
						len = inputStream.available();
						byte[] receiveByte = new byte[len];
						int l = inputStream.read(receiveByte);

						if (l != -1) {
							os.write(receiveByte, 0, l);
						}
						if (len == 0) {
							break;
						}
						if (l != -1) {
							break;
						}
					}

					// When readRemaining returns false, the collected bytes go to a new
					// CommandProcessor thread with this host and port; when it returns true,
					// nothing is dispatched here.
					if (this.parser.readRemaining(os, inputStream)) {
					} else {
						new CommandProcessor(os.toByteArray(), this.host,
								this.port).start();
					}

					if (parser.isHeartBeat()) {
						heartbeat.setLastBeatTime(System.currentTimeMillis());
					}
					os.close();
				}

				// A heartbeat timeout becomes an IOException so it takes the same reconnect path
				// as a read failure.
				if (heartbeat.isTimeout()) {
					throw new IOException(this.host
							+ " failed to recevie  the server heartBeat");
				}
			} catch (IOException ioe) {
				Logger.warn(getName() + ioe.getMessage()
						+ " failed to TcpCommandReceiver ");
				// After shutdown() the loop exits instead of reconnecting.
				if (running) {
					connect();
				} else
					break;
			} catch (Throwable ioe) {
				Logger.warn(getName() + ioe.getMessage()
						+ " errors occured Throwable");
				if (running) {
					connect();
				} else
					break;
			}
		}
	}

	private void connect() {
		boolean connected = false;
		while (connected == false && running) {
			if (Config.secuLogicSendEnable == true) {
				disconnect();
				try {
					socket = new Socket(host, port);
					socket.setSoTimeout(DEFAULT_TIMEOUT);
					outputStream = new BufferedOutputStream(
							socket.getOutputStream());
					inputStream = new BufferedInputStream(
							socket.getInputStream());
					sender.setOutputStream(outputStream);
					// Because connected is set before registering, a registration failure still
					// ends the loop after the 5 s pause and keeps the new socket.
					connected = true;
					sendRegistration();
					// Resetting the heartbeat clock gives the new connection a full timeout
					// window.
					heartbeat.setLastBeatTime(System.currentTimeMillis());
					break;
				} catch (UnknownHostException uhe) {
					Logger.warn(getName() + " failed to connect to server("
							+ host + ":" + port + ").");
					Logger.error(Util.excpetionToStacktraceString(uhe));
				} catch (IOException ioe) {
					Logger.warn(getName() + " failed to connect to server("
							+ host + ":" + port + ").");
					Logger.error(Util.excpetionToStacktraceString(ioe));
				}

				try {
					Logger.warn(getName() + " try to connect after 5 seconds.");
					Thread.sleep(5000);
				} catch (InterruptedException ie) {
					Logger.error(Util.excpetionToStacktraceString(ie));
				}
			} else {
				SleepUtil.sleep(1000);
			}
		}
		if (!running) {
			disconnect();
		}
	}

	/**
	 * Only queues the packet for the sender thread instead of writing on the caller's thread.
	 */
	public synchronized void send(Object req) {
		sender.enqueue(req);
	}

	private String agentId;

	// builds agent, WAS and agent-location blocks and sends them as one registration packet
	private void sendRegistration() throws IOException {
		// The body is three blocks, each built in its own ByteWriter and appended with
		// writeBytes(..., true). The write order inside each block defines its layout.
		ByteWriter body = new ByteWriter();

		ByteWriter agentInfoNode = new ByteWriter();
		agentInfoNode.writeLong(1);
		agentInfoNode.writeString(Config.secuLogicSiteCode);
		agentInfoNode.writeString(Config.secuLogicSiteName);
		agentInfoNode.writeString(Config.agentIp);
		agentInfoNode.writeLong(Config.secuLogicTcpCommPort);
		agentInfoNode.writeString(Constants.HOST_NAME);
		agentInfoNode.writeString(Config.homeDir);
		agentInfoNode.writeLong(MainServer.startTime);
		agentInfoNode.writeString(AgentInfo.VERSION);
		agentInfoNode.writeString(Config.getAgentNameDirect());
		byte[] result = agentInfoNode.toByteArray();
		body.writeBytes(result, true);

		ByteWriter was = new ByteWriter();
		was.writeString(CommonMonitorThread.WebInfo.domainNames);
		was.writeLong(1);
		was.writeString(Config.getAgentNameDirect());
		was.writeString("ETC");
		was.writeString(agentId);
		was.writeString("Unknown");
		was.writeString("Unknown");
		was.writeString(Constants.HOST_NAME);
		was.writeString(Config.agentIp);
		was.writeString(CommonMonitorThread.WasInfo.productName);
		was.writeString(CommonMonitorThread.WasInfo.productVersion);
		was.writeString(CommonMonitorThread.JdkInfo.version);
		was.writeString(CommonMonitorThread.WebInfo.domainNames);
		was.writeString(CommonMonitorThread.WasInfo.containerName);
		was.writeString(CommonMonitorThread.WasInfo.backendServerIps);

		result = was.toByteArray();
		body.writeBytes(result, true);

		ByteWriter agent = new ByteWriter();
		agent.writeString("ETC");
		agent.writeString(agentId);
		agent.writeLong(Config.secuLogicTcpCommPort);
		agent.writeLong(Config.secuLogicTcpTxPort);
		agent.writeString(Config.homeDir);
		agent.writeString(Config.logDir);
		agent.writeString(Config.getLicenseToString());
		result = agent.toByteArray();
		body.writeBytes(result, true);

		// The final packet is the receiver name padded to 30 bytes, then the body length, then the
		// body at exactly its own length. The sender later adds compression and framing.
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		ByteUtil.writePadded(buffer,
				AgentProtocol.COMMAND_RECEIVER_NAME_BYTES, 30);

		result = body.toByteArray();

		ByteUtil.writeInt(buffer, result.length);
		ByteUtil.writePadded(buffer, result, result.length);

		send(buffer.toByteArray());

		buffer.close();
	}

	/**
	 * Clearing the volatile flag stops run() and connect(). Closing the streams then makes run()'s
	 * next stream call fail, so the loop sees the flag and exits.
	 */
	public void shutdown() {
		this.running = false;
		this.disconnect();
	}

	private void disconnect() {
		if (inputStream != null) {
			try {
				inputStream.close();
			} catch (IOException e) {
				Logger.error(Util.excpetionToStacktraceString(e));
			}
		}
		if (outputStream != null) {
			try {
				outputStream.close();
				// Detaching the stream stops the sender writing to the closed connection.
				sender.setOutputStream(null);
			} catch (IOException e) {
				Logger.error(Util.excpetionToStacktraceString(e));
			}
		}
		if (this.socket != null) {
			try {
				socket.close();
			} catch (IOException e) {
				Logger.error(Util.excpetionToStacktraceString(e));
			}
		}
	}

	/**
	 * This only closes the connection and stores the new address. run()'s next call on the closed
	 * stream throws an IOException, and connect() then opens a socket to the new host and port.
	 */
	public void changeServer(String ip, int port) {
		this.disconnect();
		setHost(ip);
		setPort(port);
		Logger.info(new StringBuffer(super.getName()).append(" Changed >> ")
				.append("SERVER_IP=").append(this.host).append(",")
				.append("SERVER_PORT=").append(this.port).toString());
	}
	
}
