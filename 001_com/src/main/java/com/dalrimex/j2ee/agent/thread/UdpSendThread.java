/*
 * Sends byte packets over UDP from a daemon thread. Producers append to sendQueue through
 * requestSend under the list's monitor, and run takes packets one at a time in arrival order. Each
 * packet goes out as a 28-byte header datagram followed by the payload datagram. With compression
 * enabled, the compressed bytes go to the main server and to each address in
 * Config.udpSendOtherIpsList on the same port; without it only the raw packet goes to the main
 * server. reconnect replaces the socket and re-resolves the server address.
 */
package com.dalrimex.j2ee.agent.thread;

import com.dalrimex.j2ee.agent.Constants;
import com.dalrimex.j2ee.agent.config.Config;
import com.dalrimex.j2ee.agent.log.Console;
import com.dalrimex.j2ee.agent.log.Logger;
import com.dalrimex.j2ee.agent.util.ByteUtil;
import com.dalrimex.j2ee.agent.util.Compression;
import com.dalrimex.j2ee.agent.util.Util;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.util.ArrayList;

public class UdpSendThread extends Thread {
	 
	private DatagramSocket socket;
	private int port;
	private boolean running=true;
	private InetAddress serverAddress;
	/**
	 * Unbounded list used as a FIFO; run discards all of it once it holds more than 1000 packets.
	 */
	private ArrayList sendQueue = new ArrayList();

	public UdpSendThread(int port,String name){
		super(name);
		setDaemon(true);
		this.port = port;
		try {
			socket = new DatagramSocket();
		} catch (SocketException e) {
			e.printStackTrace(Logger.getLogWriter());
		}

		try {
			// Both buffers are sized to the largest packet run is willing to send.
			socket.setSendBufferSize( Constants.UDP_MAX_PACKET );
			socket.setReceiveBufferSize( Constants.UDP_MAX_PACKET );
		} catch (SocketException e) {
			e.printStackTrace(Logger.getLogWriter());
		}
		try{
			// Resolved once here; a later change to Config.serverIP takes effect only through
			// reconnect.
			this.serverAddress = InetAddress.getByName(Config.serverIP);
		}catch(Exception e){e.printStackTrace(Logger.getLogWriter());}
	}

	public void requestSend(byte[] packet) {
		synchronized(sendQueue){
			// Null packets are logged and never queued, so run never takes a null from the list.
			if(packet !=null){
				sendQueue.add(packet);
				// Wakes the sender thread if it is waiting in run on an empty list.
				sendQueue.notify();
			}else {
				Logger.warn("requestSend packets null");
			}
		}
	}

	public void reconnect() {
		reconnect(port);
	}

	/**
	 * The port is updated even if rebuilding the socket fails; a failure while closing the old
	 * socket is ignored.
	 */
	public void reconnect(int inPort) {
		this.port = inPort;

		try {
			try{
				socket.close();
			} catch(Exception e) {  }
			this.socket = new DatagramSocket();
			this.serverAddress = InetAddress.getByName(Config.serverIP);
			this.socket.setSendBufferSize( Constants.UDP_MAX_PACKET );
			this.socket.setReceiveBufferSize( Constants.UDP_MAX_PACKET );

			Logger.info("UdpSendThread reconnect success : IP["+Config.serverIP+"] port["+port+"]");
		} catch(Exception e) {
			e.printStackTrace(Logger.getLogWriter());
		}
	}
	

	public void run(){
		byte[] packet = null;
		int qsize = 0 ;
		while(running) {
			synchronized(sendQueue) {
				qsize = sendQueue.size();
				// 없으면 기다린다.
				if (qsize == 0) {
					try {
						// After waking, packet is still null, so the loop just rereads the queue
						// size.
						sendQueue.wait();
					} catch(Exception e){};
				} else if (qsize > 1000) {   // 1000개 이상 Send 가 쌓이면 모두 Clear 한다. 

					// Example: with 1001 queued packets all are dropped unsent, while exactly 1000
					// still drain one by one.
					sendQueue.clear();
					Logger.warn("UDP send buffer full size : " + qsize +", buffer clear completed");
				} else {
					// remove(0) keeps arrival order, and the network send happens after the lock
					// is released so producers are not held during I/O.
					packet = (byte[])sendQueue.remove(0);
				}
			}

			if(packet != null) {
				try {
					// 압축 전송
					if (Config.isUdpSendCompressEnable) {
						// A null result sends nothing and logs nothing for this packet.
						byte[] sendPacket = Compression.compress(packet);

						if (sendPacket != null) {
							int compressedSize = sendPacket.length;
							
							// Oversize skips the main server and the other IPs below.
							if (compressedSize > Constants.UDP_MAX_PACKET) {
								Logger.warn("UDP Compress send skip [ port="+port+",protocol=" + getProtocolName(packet) + ", size : " +compressedSize+", UDP_MAX_PACKET="+Constants.UDP_MAX_PACKET+" ]");
							} else {
								// Both size fields carry the compressed length here, so the
								// uncompressed size is not transmitted.
								sendHeader(compressedSize,compressedSize);
								sendPacket(sendPacket, serverAddress, port);
							}
							
							// udpSendOtherIpsList  목록을 Loop 돌면서 해당 아이피로 전송한다. 
							if( Config.udpSendOtherIpsList != null  && Config.udpSendOtherIpsList.size() > 0  ) {
								int udpIpCnt = Config.udpSendOtherIpsList.size(); 
								for(int k=0; k < udpIpCnt ; k++) {
									
									String _udp_sp = (String)Config.udpSendOtherIpsList.get(k); 
									int udpPort = port;
									
									if(sendPacket != null && compressedSize <= Constants.UDP_MAX_PACKET) {
										sendHeaderTo(_udp_sp, udpPort,compressedSize,compressedSize);
										// Each address string is resolved again for every packet.
										sendPacket(sendPacket, InetAddress.getByName(_udp_sp),udpPort);
										if (Console.isInfo())
											Logger.info("UDP Send Size : ["+_udp_sp+":"+udpPort+"] Compress [" + getProtocolName(packet) + ","+sendPacket.length+"] byte/s");
									}
								}
							} 
						
							if (Console.isInfo())
								Logger.info("UDP Send Size : Compress [port="+port+",protocol=" + getProtocolName(packet) + "," +compressedSize+"] byte/s");
						}
					} else {
						// --- 비 압축전송 ---------> 
						int _packetSize = packet.length; 
						// Uncompressed packets go only to the main server; the other-address list
						// is used only in the compressed path.
						if( _packetSize > Constants.UDP_MAX_PACKET ) {
							Logger.warn("UDP send skip  port="+port+ ",[ protocol=" + getProtocolName(packet) + ", size : " + _packetSize + ", UDP_MAX_PACKET="+Constants.UDP_MAX_PACKET+" ]");
						} else {
							sendHeader(_packetSize,_packetSize);
							sendPacket(packet, serverAddress, port);
						}
						if (Console.isInfo())
							Logger.info("UDP Send Size :  port="+port+",Text [" + getProtocolName(packet) + "," + _packetSize + "] byte/s");

					}

				} catch (IOException e) {
					// packet is non-null inside this block, so reading its length here cannot
					// throw.
					Logger.error("UDP send error, port="+port+",protocol : " + getProtocolName(packet) + 
							", msg : " + e.getMessage() + ", len:" + packet.length);
				} catch (Exception e) {
					Logger.warn(Util.excpetionToStacktraceString(e));
				}

			}
			// Reset so a pass that only waited or cleared the queue does not resend the previous
			// packet.
			packet = null;
		}
	}

	// 패킷 앞부분(최대 16바이트)의 0 이전 문자열을 프로토콜 이름으로 사용
	private String getProtocolName(byte[] data) {
		// Scans at most 16 bytes, so data needs at least 16 bytes unless a zero byte comes
		// earlier; for example, bytes 'A','B',0 give "AB".
		int len = 0;
		for (int i=0; i<=15; i++) {
			if (data[i] == 0x0) {
				break;
			}
			len++;
		}
		return new String(data, 0, len);
	}

	// 28바이트 헤더(시그니처, 원본 크기, 전송 크기)를 기본 서버로 전송
	private void sendHeader(int originalSize, int sendSize) throws IOException {

		// Layout: signature from offset 0, original size at bytes 20-23, sent size at bytes 24-27,
		// and all other bytes zero.
		byte[] header = new byte[28];
		byte[] signature;
		// The signature is chosen by the compression flag when the header is sent, so it marks
		// whether the payload that follows is compressed.
		if (Config.isUdpSendCompressEnable) {
			signature = "Sentinel_3.5C".getBytes();
		} else {
			signature = "Sentinel_3.5".getBytes();
		}
		System.arraycopy(signature, 0, header, 0, signature.length);
		System.arraycopy(ByteUtil.toBytes(originalSize), 0, header, 20, 4);
		System.arraycopy(ByteUtil.toBytes(sendSize), 0, header, 24, 4);

		
		DatagramPacket headerPacket = new DatagramPacket(header, header.length
				,serverAddress
				,port);
		socket.send(headerPacket);
	}
	
	// 기본전송 이외의 UDP 보내기 
	private void sendHeaderTo(String addressStr,int port, int originalSize, int sendSize) throws IOException {
		// Same layout as sendHeader, but sent to the given host and port instead of the main
		// server.
		byte[] header = new byte[28];
		byte[] signature;
		if (Config.isUdpSendCompressEnable) {
			signature = "Sentinel_3.5C".getBytes();
		} else {
			signature = "Sentinel_3.5".getBytes();
		}
		System.arraycopy(signature, 0, header, 0, signature.length);
		System.arraycopy(ByteUtil.toBytes(originalSize), 0, header, 20, 4);
		System.arraycopy(ByteUtil.toBytes(sendSize), 0, header, 24, 4);
		
		// An unresolvable host throws here, before any datagram goes to that address.
		InetAddress _address = InetAddress.getByName(addressStr);
		DatagramPacket headerPacket = new DatagramPacket(header, header.length
				,_address
				,port);
		socket.send(headerPacket);
	}


	/**
	 * No size check happens here; run checks against UDP_MAX_PACKET before calling.
	 */
	private void sendPacket(byte[] packet, InetAddress address, int port) throws IOException {
		DatagramPacket sendPacket = new DatagramPacket(packet, packet.length
				, address
				, port);
				
		socket.send(sendPacket);
	}

}
