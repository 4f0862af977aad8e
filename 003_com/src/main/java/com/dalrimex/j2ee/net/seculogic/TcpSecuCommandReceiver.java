/*
 * Runs one daemon thread that keeps a command connection to the SecuLogic server. It announces
 * this agent on connect and again whenever more than 30 seconds have passed, and it hands incoming
 * bytes to Packet, starting a ReceiverProcessor thread when decode returns false. Outgoing data
 * does not go through this thread: it owns a TcpSecuCommandSender with a 10-entry
 * LimitedDataQueue, and each connect passes that sender the new output stream. shutdown clears
 * isRunnable, which stops both the read loop and the connect loop. A read error or heartbeat
 * timeout leads to a reconnect.
 */
package com.dalrimex.j2ee.net.seculogic;

import com.dalrimex.j2ee.agent.Constants;
import com.dalrimex.j2ee.agent.IgConstants;
import com.dalrimex.j2ee.agent.Version;
import com.dalrimex.j2ee.agent.config.Config;
import com.dalrimex.j2ee.agent.log.Logger;
import com.dalrimex.j2ee.agent.main.MainServer;
import com.dalrimex.j2ee.agent.server.command.Packet;
import com.dalrimex.j2ee.agent.server.command.ReceiverProcessor;
import com.dalrimex.j2ee.agent.thread.CommonMonitorThread;
import com.dalrimex.j2ee.agent.util.ConvUtil;
import com.dalrimex.j2ee.agent.util.Util;
import com.dalrimex.j2ee.common.util.ColorItem;
import com.dalrimex.j2ee.common.util.CommonByteArrayOutput;
import com.dalrimex.j2ee.common.util.ThreadUtil;
import com.dalrimex.j2ee.common.util.TimerUtil;
import com.dalrimex.j2ee.util.queue.LimitedDataQueue;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.UnknownHostException;

public class TcpSecuCommandReceiver extends Thread {
	private static final int TCP_READ_TIMEOUT = 30000;

	private String serverIp;
	private int serverPort;
	private Socket socket;

	private InputStream input = null;
	private OutputStream output = null;

	private volatile boolean isRunnable = true;

	private Packet packetDecoder = new Packet();

	private TcpSecuCommandSender sendThread = null;
	/**
	 * Time of the last announcement sent from the run loop. The loop compares against it to resend
	 * once more than 30000 ms have passed.
	 */
	private long lastHeatBeat = System.currentTimeMillis();

	/**
	 * Records when a server heartbeat last arrived. It is reset on each successful connect and
	 * whenever Packet reports a heartbeat.
	 */
	private TimerUtil heartBeatTimer;
	
	private static TcpSecuCommandReceiver instance = null;
	
	private String color;
	/**
	 * The first call builds the instance from Config.secuLogicIp and Config.secuLogicTcpCommPort
	 * and assigns a colour from ColorItem. Later calls return the same object and only reset its
	 * thread name, so later Config changes reach it only through reconnected.
	 */
	public static TcpSecuCommandReceiver getInstance() { 
		if(instance == null) {
			instance = new TcpSecuCommandReceiver(Config.secuLogicIp, Config.secuLogicTcpCommPort);
			instance.color = ColorItem.getColorItem();
		}
		instance.setName(Util.makeThreadName("TCP SecuLogic Command Receiver"));
		return instance;
	}
	
	public void setServerIp(String serverIp) {
		this.serverIp = serverIp;
	}

	public void setServerPort(int serverPort) {
		this.serverPort = serverPort;
	}
	
	/**
	 * The sender thread is started here, before any connection exists. Until setOutPutStream gives
	 * it a stream, its send returns without writing.
	 */
	private TcpSecuCommandReceiver(String serverIp, int serverPort) {
		this.serverIp = serverIp;
		this.serverPort = serverPort;
		heartBeatTimer = new TimerUtil(-1L);
		super.setDaemon(true);
		sendThread = new TcpSecuCommandSender(new LimitedDataQueue("[QUEUE: Command Sender]", 10));
		sendThread.setName(Util.makeThreadName("TCP SecuLogic Command Sender"));
		sendThread.start();
	}

	public void run() {
		connect();

		while (isRunnable) {
			try {
				int attempts = 0;

				long now = System.currentTimeMillis();
				// The now < lastHeatBeat check also resends when the clock moves backwards, so a
				// clock change cannot hold back the announcement indefinitely.
				if (now - lastHeatBeat > 30000 || now < lastHeatBeat) {
					sendType();
					lastHeatBeat = now;
				}

				// Polls in 10 ms steps for at most 1000 attempts, about 10 seconds. This lets the
				// heartbeat checks run again even when the server sends nothing.
				while (input.available() == 0) {
					if (attempts >= 1000) {
						break;
					}
					attempts++;
					Thread.sleep(10L);
				}

				int incomingSize = input.available();
				
				// request
				if (incomingSize > 0) {
					// Collects the bytes currently buffered. Packet.decode then receives both
					// these bytes and the live stream.
					ByteArrayOutputStream baos = new ByteArrayOutputStream();
					int result = 0;
					do {
						incomingSize = input.available();
						byte[] read = new byte[incomingSize];
						result = input.read(read);

						if (result != -1) {
							baos.write(read, 0, read.length);
						}
					} while ((incomingSize != 0) && (result == -1));
					// When decode returns false, the raw bytes go to a new ReceiverProcessor
					// thread together with the current server address.
					if (!packetDecoder.decode(baos, this.input)) {
						ReceiverProcessor receiver = new ReceiverProcessor(baos.toByteArray(), this.serverIp, this.serverPort);
						receiver.start();
					}

					// Only a server heartbeat refreshes the timer. The timer is built with -1, which
					// never times out, so server heartbeats are optional.
					if (packetDecoder.isHeartBeatArrive()) {
						heartBeatTimer.setLastTime(System.currentTimeMillis());
					}
					baos.close();
				}

				// Throwing here sends a missed server heartbeat down the same reconnect path as a
				// read error.
				if (heartBeatTimer.isTimeOut()) {
					throw new IOException(new StringBuilder().append(this.serverIp).append(" failed to recevie  the server heartBeat").toString());
				}

				if (isRunnable==false)
					break;
			}
			catch (IOException e) {
				// IOException and any other Throwable both lead to a reconnect while running.
				// After shutdown the loop exits instead.
				Logger.warn(getName() + e.getMessage() + " failed to TcpCommandReceiver ");

				if (isRunnable == true) {
					connect();
				} else {
					break;
				}
			} catch (Throwable t) {
				Logger.warn(getName() + t.getMessage() + " errors occured Throwable");

				if (isRunnable == true) {
					connect();
				} else {
					break;
				}
			}
		}
	}

	/**
	 * Retries every 5 seconds until it connects or shutdown is called. While sending is disabled
	 * it polls each second without closing the current connection. On success it gives the sender
	 * the new output, queues an announcement and restarts the heartbeat timer. If shutdown
	 * happened meanwhile, it closes whatever is still open.
	 */
	private void connect() {
		boolean isConnected = false;

		while (!isConnected && isRunnable) {
			// 전송이 비활성화된 동안은 대기
			if(Config.secuLogicSendEnable == false) {
				ThreadUtil.sleep(1000);
				continue;
			}

			clear();
			try {
				this.socket = new Socket(this.serverIp, this.serverPort);
				this.socket.setSoTimeout(TCP_READ_TIMEOUT);

				output = new BufferedOutputStream(socket.getOutputStream());
				input = new BufferedInputStream(socket.getInputStream());

				sendThread.setOutPutStream(output);

				isConnected = true;

				// This only queues the announcement through put; the sender thread does the actual
				// write.
				sendType();

				heartBeatTimer.setLastTime(System.currentTimeMillis());

				break;
			} catch (UnknownHostException e) {
				Logger.warn(getName() + " failed to connect to server(" + this.serverIp + ":" + this.serverPort + ").");
				Logger.error(Util.excpetionToStacktraceString(e));
			} catch (IOException e) {
				Logger.warn(getName() + " failed to connect to server(" + this.serverIp + ":" + this.serverPort + ").");
				Logger.error(Util.excpetionToStacktraceString(e));
			}
			try {
				Logger.warn(getName() + " try to connect after 5 seconds.");
				Thread.sleep(5000);
			} catch (InterruptedException e) {
				Logger.error(Util.excpetionToStacktraceString(e));
			}
		}
		if (!isRunnable)
			clear();
	}

	
	/**
	 * Queues the object on the sender thread. The bytes are written later on that thread, not on
	 * the caller's.
	 */
	public synchronized void put(final Object object) {
		sendThread.put(object);
	}

	
	/**
	 * Builds the agent announcement. Three sections are assembled separately and appended to Main:
	 * site and host details, WAS and web details, then agent ports, directories and license text.
	 * The frame is a protocol-type field written by writeWithNull with width 30, the combined
	 * length from writeIntToBytes, and the combined bytes. The sender then adds its own 28-byte
	 * header, compression and delimiter.
	 */
	private void sendType() throws IOException {
    	CommonByteArrayOutput Main = new CommonByteArrayOutput();
    	
    	// IG서버 정보 
        CommonByteArrayOutput config = new CommonByteArrayOutput();
        config.writeDecimal(1L);
        config.writeText(Config.secuLogicSiteCode);
        config.writeText(Config.secuLogicSiteName);
        config.writeText(Config.agentIp);
        config.writeDecimal(Config.secuLogicTcpCommPort);
        config.writeText(Constants.HOST_NAME);
        config.writeText(Config.homeDir);
        config.writeDecimal(MainServer.startTime);
        config.writeText(Version.version);
        config.writeText(Config.getAgentNameDirect());
        Main.write(config.toByteArray(), true);
        
        // WAS/WEB 정보
    	CommonByteArrayOutput j2eeInfo = new CommonByteArrayOutput();
        j2eeInfo.writeText(CommonMonitorThread.WebInfo.domainNames);
        j2eeInfo.writeDecimal(1L);
        j2eeInfo.writeText(Config.getAgentNameDirect());
        j2eeInfo.writeText("ETC");
        j2eeInfo.writeText(this.color);
        
        j2eeInfo.writeText("Unknown");
        j2eeInfo.writeText("Unknown");
        j2eeInfo.writeText(Constants.HOST_NAME);
        j2eeInfo.writeText(Config.agentIp);
        j2eeInfo.writeText(CommonMonitorThread.WasInfo.productName);
        j2eeInfo.writeText(CommonMonitorThread.WasInfo.productVersion);
		j2eeInfo.writeText(CommonMonitorThread.JdkInfo.version);
		j2eeInfo.writeText(CommonMonitorThread.WebInfo.domainNames);
		j2eeInfo.writeText(CommonMonitorThread.WasInfo.containerName);
		j2eeInfo.writeText(CommonMonitorThread.WasInfo.backendServerIps);
		
		Main.write(j2eeInfo.toByteArray(), true);
		
    	// Agent 정보
        CommonByteArrayOutput agentInfo = new CommonByteArrayOutput();
        agentInfo.writeText("ETC");
        agentInfo.writeText(this.color);
        agentInfo.writeDecimal(Config.secuLogicTcpCommPort);
        agentInfo.writeDecimal(Config.secuLogicTcpTxPort);
        agentInfo.writeText(Config.homeDir);
        agentInfo.writeText(Config.logDir);
        agentInfo.writeText(Config.getLicenseToString());
		Main.write(agentInfo.toByteArray(), true);

		
    	ByteArrayOutputStream baos = new ByteArrayOutputStream();
    	
        // HeadData
    	ConvUtil.writeWithNull(baos, IgConstants.HEADER_PROTOCOL_TYPE_SECU_AGENT_COMMAND_BYTES, 30);
    	byte[] sendData = Main.toByteArray();

    	ConvUtil.writeIntToBytes(baos, sendData.length);
        ConvUtil.writeWithNull(baos, sendData, sendData.length);
        
    	put(baos.toByteArray());
    	
    	baos.close();
    }

	/**
	 * isRunnable is cleared before clear so that the read failure caused by closing the streams
	 * ends the loops instead of triggering a reconnect.
	 */
	public void shutdown() {

		this.isRunnable = false;

		clear();
	}

	/**
	 * Closes input, output and socket, logging any close failure. Once output closes, the sender
	 * is given null, so its sends write nothing until the next connect.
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
	 * Closing the streams makes the next available call in run fail. The reconnect that follows
	 * uses the new address and port.
	 */
	public void reconnected(String serverIP, int serverPort) {
		clear();
		setServerIp(serverIP);
		setServerPort(serverPort);
		Logger.info(super.getName() + " Changed >> SERVER_IP=" + this.serverIp + ",SERVER_PORT=" + this.serverPort);
	}
}
