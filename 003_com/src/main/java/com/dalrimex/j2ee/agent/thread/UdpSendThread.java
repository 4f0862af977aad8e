/*
 * Queues byte-array packets from callers and sends each one over UDP to the configured server from
 * a daemon thread, optionally compressed. requestSend appends to a shared list and wakes the
 * thread. run takes packets off the front under the same lock, then does the network work outside
 * it. Each packet goes out as a 28-byte header datagram carrying a protocol tag and the length,
 * followed by the body datagram. When compression is on, each compressed packet is also copied to
 * every address in the configured extra list on the same port; reconnect swaps in a new socket and
 * re-resolves the server address.
 */
package com.dalrimex.j2ee.agent.thread;

import com.dalrimex.j2ee.agent.Constants;
import com.dalrimex.j2ee.agent.config.Config;
import com.dalrimex.j2ee.agent.log.Console;
import com.dalrimex.j2ee.agent.log.Logger;
import com.dalrimex.j2ee.agent.util.Compression;
import com.dalrimex.j2ee.agent.util.ConvUtil;
import com.dalrimex.j2ee.agent.util.Util;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.util.ArrayList;

public class UdpSendThread extends Thread {
	/**
	 * Destination port for the main server and for the copies; reconnect(int) can change it.
	 */
	private int port = 0;
	private boolean keepGoing = true;
	private DatagramSocket dgSocket = null;
	private InetAddress remoteAddress = null;
	/**
	 * Pending packets, oldest first. The list object is also the monitor that requestSend and run
	 * use to wait and notify.
	 */
	private ArrayList sendBuffer = new ArrayList();


	public UdpSendThread(int port, String threadName){
		super(threadName);
		setDaemon(true);
		this.port = port;

		try {
			dgSocket = new DatagramSocket();
		} catch (SocketException se) {
			se.printStackTrace(Logger.getLogWriter());
		}

		try {
			//큰 패킷 발생시 SEND BUFFER SIZE를 키운다.
			dgSocket.setSendBufferSize(Constants.UDP_MAX_PACKET);
			dgSocket.setReceiveBufferSize(Constants.UDP_MAX_PACKET);
		} catch (SocketException se) {
			se.printStackTrace(Logger.getLogWriter());
		}

		try {
			// Resolved once here; a later change to Config.serverIP takes effect only through
			// reconnect.
			remoteAddress = InetAddress.getByName(Config.serverIP);
		} catch (Exception e){
			e.printStackTrace(Logger.getLogWriter());
		}
	}

	public void requestSend(byte[] packets){
		synchronized(sendBuffer){
			if(packets != null) {
				sendBuffer.add(packets);
				// Wakes the sending thread if it is blocked in wait on an empty list.
				sendBuffer.notify();
			} else {
				Logger.warn("requestSend packets null");
			}
		}
	}

	public void reconnect(){
		reconnect(port);
	}

	public void reconnect(int port){
		this.port = port;
		try {
			// Close errors are ignored so that a broken old socket does not stop the new one from
			// being built.
			try { dgSocket.close(); } catch (Exception e) {}

			dgSocket = new DatagramSocket();
			remoteAddress = InetAddress.getByName(Config.serverIP);
			dgSocket.setSendBufferSize(Constants.UDP_MAX_PACKET);
			dgSocket.setReceiveBufferSize(Constants.UDP_MAX_PACKET);

			Logger.info("UdpSendThread reconnect success : IP[" + Config.serverIP + "] port[" + port + "]");
		}catch(Exception e){
			e.printStackTrace(Logger.getLogWriter());
		}
	}

	public void run(){
		byte[] bsPacket = null;
		int bufferSize = 0;
		while(keepGoing){

			synchronized(sendBuffer){
				bufferSize = sendBuffer.size();
				if(bufferSize == 0){
					// After waking, bsPacket is still null, so the loop goes round and reads the
					// size again instead of sending.
					try { sendBuffer.wait(); } catch (Exception e) {}
				} else if(bufferSize > 1000){ // 쌓인 패킷이 너무 많으면 버퍼를 비운다.
					// Every queued packet is dropped, not only the excess: with 1001 waiting, all
					// 1001 are discarded and the loop restarts.
					sendBuffer.clear();
					Logger.warn("UDP send buffer full size : " + bufferSize + ", buffer clear completed");
					continue;
				} else {
					// Takes the oldest packet, so packets leave in the order they were queued.
					bsPacket = (byte[])sendBuffer.remove(0);
				}
			}

			if(bsPacket == null){
				continue;

			} else {
				try {
					if(Config.isUdpSendCompressEnable) { // 패킷 압축
						byte[] bsCompressPacket = Compression.compress(bsPacket);
						if(bsCompressPacket != null) {

							// The limit is checked on the compressed size, so a body larger than
							// UDP_MAX_PACKET can still go out if it compresses below it.
							if(bsCompressPacket.length > Constants.UDP_MAX_PACKET){
								Logger.warn("UDP Compress send skip [ port=" + port + ",protocol=" + getProtocolName(bsPacket) + ", size : " + bsCompressPacket.length + ", UDP_MAX_PACKET=" +  Constants.UDP_MAX_PACKET +  " ]");
							} else {
								// Both header fields carry the same length, because each packet is
								// sent as a single body datagram.
								sendHeaderPacket(bsCompressPacket.length, bsCompressPacket.length);
								sendBodyPacket(bsCompressPacket, remoteAddress, port);
							}
							//타 서버로 메시지 복제 전송
							if(Config.udpSendOtherIpsList != null && Config.udpSendOtherIpsList.size() > 0 ) {
								int totalCnt = Config.udpSendOtherIpsList.size();
								for(int iter=0; iter < totalCnt; iter++){
									// Copies use the main port. A failure to resolve or send here
									// is an IOException that ends the work on this packet, so
									// later addresses in the list get no copy.
									final String sendIp = Config.udpSendOtherIpsList.get(iter);
									int sendPort = port;
									if(bsCompressPacket.length <= Constants.UDP_MAX_PACKET){
										sendHeaderPacket(sendIp, sendPort, bsCompressPacket.length, bsCompressPacket.length);
										sendBodyPacket(bsCompressPacket, InetAddress.getByName(sendIp) , sendPort);
										if(Console.isInfo()) Logger.info("UDP Send Size : ["+sendIp+":"+sendPort+"] Compress [" + getProtocolName(bsPacket) +","+ bsCompressPacket.length + "] byte/s");
									}
								}
							}

							if(Console.isInfo()) Logger.info("UDP Send Size : Compress [port=" + port + ",protocol=" + getProtocolName(bsPacket) + "," + bsCompressPacket.length + "] byte/s");
						}
					} else {

						if(bsPacket.length > Constants.UDP_MAX_PACKET){
							Logger.warn("UDP send skip  port=" + port + ",[ protocol=" + getProtocolName(bsPacket) + ", size : " + bsPacket.length  + ", UDP_MAX_PACKET=" + Constants.UDP_MAX_PACKET + " ]");
						} else {
							sendHeaderPacket(bsPacket.length, bsPacket.length);
							sendBodyPacket(bsPacket, remoteAddress, port);
						}
						if(Console.isInfo()) Logger.info("UDP Send Size :  port=" + port + ",Text [" + getProtocolName(bsPacket) + "," + bsPacket.length  + "] byte/s");
					}
				} catch(IOException ioe) {
					Logger.error("UDP send error, port=" + port + ",protocol : " + getProtocolName(bsPacket) + ", msg : " + ioe.getMessage() + ", len:" + bsPacket.length);
				} catch(Exception e) {
					Logger.warn(Util.excpetionToStacktraceString(e));
				}
			}
			// Reset so that a wake-up without a packet is not taken for a new one on the next
			// pass.
			bsPacket = null;
		}
	}

	/**
	 * The name is the bytes before the first zero among the first 16. A packet starting with ABC
	 * and then a zero byte gives "ABC"; with no zero in those 16 bytes, the name is all 16.
	 */
	private String getProtocolName(byte[] bsPacket){
		int iter;
		int result = 0;
		for(iter=0; iter<=15; iter++){
			if(bsPacket[iter] != 0x00) result++;
			else break;
		}
		return new String(bsPacket, 0, result);
	}

	private void sendHeaderPacket(int totSize, int sendBufferSize) throws IOException {
		byte[] headerPacket = null;
		// Header layout: the protocol tag from offset 0, then zero bytes up to offset 20 because a
		// new array is zero-filled, then totSize at 20 and sendBufferSize at 24, four bytes each.
		headerPacket = new byte[28];
		// The tag has one more trailing C when compression is on, marking how the body that
		// follows was built.
		byte[] protocol = (Config.isUdpSendCompressEnable)?"J2EEAGT0_3.0CC".getBytes():"J2EEAGT0_3.0C".getBytes();
		System.arraycopy(protocol, 0, headerPacket, 0, protocol.length);
		System.arraycopy(ConvUtil.intToBytes(totSize),0,headerPacket,20,4);
		System.arraycopy(ConvUtil.intToBytes(sendBufferSize),0,headerPacket,24,4);
		// Always goes to the main server address and port, even when called before a body sent
		// elsewhere.
		DatagramPacket dgPacket = new DatagramPacket(headerPacket, headerPacket.length, remoteAddress, port);
		dgSocket.send(dgPacket);
	}

	/**
	 * Same header as above, but for a given host and port; the host name is resolved on each call.
	 */
	private void sendHeaderPacket(String sendIp, int sendPort, int totSize, int sendBufferSize) throws IOException {
		byte[] headerPacket = null;
		headerPacket = new byte[28];
		byte[] protocol = (Config.isUdpSendCompressEnable)?"J2EEAGT0_3.0CC".getBytes():"J2EEAGT0_3.0C".getBytes();
		System.arraycopy(protocol, 0, headerPacket, 0, protocol.length);
		System.arraycopy(ConvUtil.intToBytes(totSize),0,headerPacket,20,4);
		System.arraycopy(ConvUtil.intToBytes(sendBufferSize),0,headerPacket,24,4);
		DatagramPacket dgPacket = new DatagramPacket(headerPacket, headerPacket.length, InetAddress.getByName(sendIp), sendPort);
		dgSocket.send(dgPacket);
	}

	private void sendBodyPacket(byte[] bsPacket, InetAddress remoteAddress, int port) throws IOException {
		// The remoteAddress and port parameters shadow the fields, so the caller picks the target.
		DatagramPacket dgPacket = new DatagramPacket(bsPacket, bsPacket.length, remoteAddress, port);
		dgSocket.send(dgPacket);
	}
}
