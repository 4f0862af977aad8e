/*
 * Sends agent packets over UDP from one daemon thread. requestSend queues byte arrays and wakes
 * the thread; run takes them in arrival order, optionally compresses each one, and sends a 28-byte
 * size header datagram followed by the payload datagram. Payloads above Constants.UDP_MAX_PACKET
 * are skipped with a warning, and a backlog above 1000 is dropped in one go. With compression on,
 * each payload also goes to the hosts in Config.udpSendOtherIpsList on the same port. reconnect
 * replaces the socket and re-resolves Config.serverIP.
 */
package com.dalrimex.j2ee.agent.thread;

import com.dalrimex.j2ee.agent.Constants;
import com.dalrimex.j2ee.agent.config.Config;
import com.dalrimex.j2ee.agent.log.Console;
import com.dalrimex.j2ee.agent.log.Logger;
import com.dalrimex.j2ee.agent.util.Util;
import com.dalrimex.j2ee.agent.util.ByteArrayUtil;
import com.dalrimex.j2ee.agent.util.ByteCompressor;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.util.ArrayList;

/**
 * UDP Send Thread
 */
public class UdpSendThread extends Thread {

    private boolean running = true;
    /**
     * One socket sends to the main server and to the extra hosts, from a local port chosen by the
     * system.
     */
    private DatagramSocket socket;

    private InetAddress serverAddress;

    /**
     * Guarded by its own monitor: requestSend adds and notifies, run waits and removes from index
     * 0.
     */
    private ArrayList sendQueue = new ArrayList();

    private int port;

    public UdpSendThread(int port, String name) {
        super(name);
        setDaemon(true);

        this.port = port;

        try {
            this.socket = new DatagramSocket();
        } catch (SocketException e) {
            e.printStackTrace(Logger.getLogWriter());
	}

        // set send / recv buffer for UDP_MAX_PACKET
	try {
	    this.socket.setSendBufferSize(Constants.UDP_MAX_PACKET);
	    this.socket.setReceiveBufferSize(Constants.UDP_MAX_PACKET);
	} catch (SocketException e) {
	    e.printStackTrace(Logger.getLogWriter());
	}

        // Resolved once here; a changed Config.serverIP reaches run only through reconnect.
        try {
            this.serverAddress = InetAddress.getByName(Config.serverIP);
        } catch (Exception e) {
            e.printStackTrace(Logger.getLogWriter());
        }
    }

    //
    // queued send
    //
    public void requestSend(byte[] packets) {
        // notify wakes the sender if it waits on an empty queue; a null array is logged and not
        // queued.
        synchronized (sendQueue) {
            if (packets != null) {
                sendQueue.add(packets);
                sendQueue.notify();
            }
            else {
                Logger.warn("requestSend packets null");
            }
        }
    }

    public void reconnect() {
        reconnect(port);
    }

    /**
     * Closes the old socket, ignoring errors, then opens a new one with the same buffer sizes and
     * a freshly resolved server address; the given port is used for later sends.
     */
    public void reconnect(int port) {
        this.port = port;
        try {
            try {
                socket.close();
            } catch (Exception e) {
            }
            socket = new DatagramSocket();
            serverAddress = InetAddress.getByName(Config.serverIP);
            socket.setSendBufferSize(Constants.UDP_MAX_PACKET);
            socket.setReceiveBufferSize(Constants.UDP_MAX_PACKET);

            Logger.info("UdpSendThread reconnect success : IP[" + Config.serverIP + "] port[" + port+"]");

        } catch (Exception e) {
            e.printStackTrace(Logger.getLogWriter());
        }


    }

    public void run() {
        byte[] data;
        while (running) {

            data = null;


            // The lock covers only taking from the queue; compression and sending run after it is
            // released, so requestSend callers do not wait on network I/O.
            synchronized (sendQueue) {
                int qSize = sendQueue.size();
                if (qSize == 0) {
                    try {
                        // After waking, data stays null and the loop goes round again to check the
                        // size afresh.
                        sendQueue.wait();
                    } catch (Exception ignore) {
                    }

                } else if (qSize > 1000) {
                    // queue full -> clear
                    sendQueue.clear();
                    // The whole queue is discarded, not just the excess: with 1001 entries all
                    // 1001 are dropped and nothing is sent on this pass.
                    Logger.warn("UDP send buffer full size : " + qSize + ", buffer clear completed");

                } else {
                    data = (byte[]) sendQueue.remove(0);
                }
            }

            try {
                if (data != null) {
                    if (Config.isUdpSendCompressEnable) {
                        // compressed send
                        byte[] dataCompressed = ByteCompressor.compress(data);
                        // A null result from the compressor means this packet goes to no host.
                        if (dataCompressed != null) {

                            // The limit applies to the compressed length, so a payload over
                            // UDP_MAX_PACKET still goes out if it compresses below it.
                            if (dataCompressed.length > Constants.UDP_MAX_PACKET) {
                                // skip packets larger than UDP_MAX_PACKET
                                Logger.warn("UDP Compress send skip [ port="+port+"," + "protocol="
                                        + getProtocolName(data) + ", size : " + dataCompressed.length
                                        + ", UDP_MAX_PACKET=" + Constants.UDP_MAX_PACKET + " ]");

                            } else {
                                sendSizeHeader(dataCompressed.length, dataCompressed.length);

                                // 송신
                                sendPacket(dataCompressed, serverAddress, port);
                            }

                            // Extra hosts get the same compressed bytes on the same port; the
                            // uncompressed branch below sends only to the main server.
                            if (Config.udpSendOtherIpsList != null && Config.udpSendOtherIpsList.size() > 0) {
                                int size = Config.udpSendOtherIpsList.size();

                                for (int idx = 0; idx < size; idx++) {
                                    String host = (String) Config.udpSendOtherIpsList.get(idx);
                                    // port 는 config 에서 읽은것과 동일한 값으로, ip 리스트는 다른 값으로..
                                    int tport = port;

                                    if (dataCompressed.length <= Constants.UDP_MAX_PACKET) {

                                        // Each host name is resolved on every send. An unknown
                                        // host throws UnknownHostException, an IOException, which
                                        // skips the remaining hosts and the summary log for this
                                        // packet.
                                        sendSizeHeaderTo(host, tport, dataCompressed.length, dataCompressed.length);
                                        // 송신
                                        sendPacket(dataCompressed, InetAddress.getByName(host), tport);


                                        if (Console.isInfo())
                                            Logger.info("UDP Send Size : [" + host + ":" + tport
                                                    + "] Compress [" + getProtocolName(data) + ","
                                                    + dataCompressed.length + "] byte/s");
                                    }

                                }
                            }

                            if (Console.isInfo())
                                Logger.info("UDP Send Size : Compress [port=" + port + ",protocol="
                                        + getProtocolName(data) + "," + dataCompressed.length + "] byte/s");
                        }

                    } else {

                        // Without compression the limit applies to the raw length.
                        if (data.length > Constants.UDP_MAX_PACKET) {
                            // skip packets larger than UDP_MAX_PACKET
                            Logger.warn("UDP send skip  port=" + port + ",[ protocol="
                                    + getProtocolName(data) + ", size : " + data.length
                                    + ", UDP_MAX_PACKET=" + Constants.UDP_MAX_PACKET + " ]");
                        } else {
                            sendSizeHeader(data.length, data.length);

                            // 송신
                            sendPacket(data, serverAddress, port);
                        }

                        if (Console.isInfo())
                            Logger.info("UDP Send Size :  port=" + port + ",Text ["
                                    + getProtocolName(data) + "," + data.length + "] byte/s");
                    }

                }
            } catch (IOException e) {
                // data is non-null here, since sends happen only inside the data != null branch.
                Logger.error("UDP send error, port=" + port + ",protocol : "
                        + getProtocolName(data) + ", msg : " + e.getMessage() + ", len:" + data.length);

            }catch(Exception ex){
                Logger.warn(Util.excpetionToStacktraceString(ex));
            }

        }
    }


    /**
     * Takes the name from the start of the uncompressed packet: the bytes before the first zero
     * byte, at most 16. E.g. 16 leading non-zero bytes give a 16-character name.
     */
    private String getProtocolName(byte[] packets) {
        int protocolNameTotalByteMax = 16;
        int i = 0;
        for (int idx = 0; idx <= (protocolNameTotalByteMax - 1); idx++) {
            if (packets[idx] == '\000')
                break;
            i++;
        }
        return new String(packets, 0, i);
    }

    private void sendSizeHeader(int packetSize, int dataSize) throws IOException {
        // Layout: protocol name from byte 0, zero-padded up to byte 20, then packetSize in bytes
        // 20–23 and dataSize in 24–27, each as given by ByteArrayUtil.toBytes. Callers pass the
        // same length for both. The name ends in an extra C when compression is on.
        byte[] bytes = new byte[28];

        byte[] protocol = Config.isUdpSendCompressEnable ? "J2EEAGT0_3.0CC".getBytes() : "J2EEAGT0_3.0C"
                .getBytes();
        System.arraycopy(protocol, 0, bytes, 0, protocol.length);
        System.arraycopy(ByteArrayUtil.toBytes(packetSize), 0, bytes, 20, 4);
        System.arraycopy(ByteArrayUtil.toBytes(dataSize), 0, bytes, 24, 4);

        // Addressed by the serverAddress and port fields; run passes the same values to sendPacket
        // for the main server.
        DatagramPacket packet = new DatagramPacket(bytes, bytes.length, this.serverAddress, this.port);
        this.socket.send(packet);

    }

    /**
     * Same header as sendSizeHeader, sent to the given host and port instead of the main server.
     */
    private void sendSizeHeaderTo(String host, int tport, int packetSize, int dataSize) throws IOException {
        byte[] bytes = new byte[28];

        byte[] protocol = Config.isUdpSendCompressEnable ? "J2EEAGT0_3.0CC".getBytes() : "J2EEAGT0_3.0C"
                .getBytes();
        System.arraycopy(protocol, 0, bytes, 0, protocol.length);
        System.arraycopy(ByteArrayUtil.toBytes(packetSize), 0, bytes, 20, 4);
        System.arraycopy(ByteArrayUtil.toBytes(dataSize), 0, bytes, 24, 4);

        DatagramPacket packet = new DatagramPacket(bytes, bytes.length, InetAddress.getByName(host), tport);
        this.socket.send(packet);
    }

    private void sendPacket(byte[] packets, InetAddress serverAddress, int port) throws IOException {
        DatagramPacket packet = new DatagramPacket(packets, packets.length, serverAddress, port);
        this.socket.send(packet);
    }


}
