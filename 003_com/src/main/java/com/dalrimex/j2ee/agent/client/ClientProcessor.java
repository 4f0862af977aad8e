/*
 * Serves one accepted connection from start to end. It reads a fixed-size protocol-name header and
 * then a 4-byte body length. It looks up a PacketProcessor by that name through
 * Processor.getProcessor and lets the processor read the body and write the reply on this object's
 * buffered streams. The socket is closed on every path out of run. If the constructor could not
 * open the streams, run returns at once and does nothing.
 */
package com.dalrimex.j2ee.agent.client;

import com.dalrimex.j2ee.agent.client.processor.PacketProcessor;
import com.dalrimex.j2ee.agent.client.processor.Processor;
import com.dalrimex.j2ee.agent.log.Logger;
import com.dalrimex.j2ee.agent.util.ConvUtil;
import com.dalrimex.j2ee.agent.util.Util;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.net.Socket;

/**
 *
 * 요청에 대한 Processor를 연계 하고 응답을 해주기 위한 Class
 *
 */
public class ClientProcessor extends Thread {
	/**
	 * Header size for this processor: exactly 50 bytes of protocol name before the 4-byte length.
	 */
	public static final int PROTOCOL_NAME_SIZE = 50;
	public static final int REQUEST_DATA_SIZE = 4;

	public static final int SOCKET_ERROR = 0;
	public static final int SOCKET_SUCCESS = 1;
	public static final int SOCKET_CLOSE = -1;

	private Socket client;
	private BufferedInputStream bis;
	private BufferedOutputStream bos;

	/**
	 * On an IOException the socket is closed and bis/bos stay null, which run treats as "do
	 * nothing".
	 */
	public ClientProcessor(Socket client, long clientId) {
		super("Quavilix client processor : " + clientId);
		this.setDaemon(true);

		try {
			this.client = client;
			this.bis = new BufferedInputStream(client.getInputStream());
			this.bos = new BufferedOutputStream(client.getOutputStream());
		} catch (java.io.IOException ioe) {
			Logger.warn(ioe.getMessage());
			try {
				client.close();
			} catch (IOException e) {
			}
		} catch (Exception e) {
			Logger.warn(e.getMessage());
		}
	}

	/**
	 * Each close has its own try so that one failure does not stop the others. The output stream
	 * is closed first, and closing a BufferedOutputStream flushes any reply still held in its
	 * buffer.
	 */
	public void closeSocket() {
		try {
			bos.close();
		} catch (IOException e) {
		}
		try {
			bis.close();
		} catch (IOException e) {
		}
		try {
			client.close();
		} catch (IOException e) {
		}
	}

	/**
	 * An unknown name yields null, so nothing is written and the caller just closes the
	 * connection. setClient is called only after the processor has finished its exchange.
	 */
	protected void process(String protocolName, int requestSize) throws IOException {
		PacketProcessor packetProcessor = Processor.getProcessor(protocolName);
		if (packetProcessor != null) {
			packetProcessor.process(bis, bos, requestSize);
			packetProcessor.setClient(client);
		}
	}

	/**
	 * Maps end of stream to SOCKET_CLOSE (-1) and an IOException to SOCKET_ERROR (0). Any other
	 * value is the byte count.
	 */
	protected int read(byte[] bytes) {
		int cntRead = 0;
		try {
			cntRead = bis.read(bytes);
			if (cntRead == -1)
				return SOCKET_CLOSE;
		} catch (IOException e) {
			Logger.warn("ClientProcessor READ Errr:" + Util.excpetionToStacktraceString((e)));
			return SOCKET_ERROR;
		}
		return cntRead;
	}

	/**
	 * Same mapping as read(byte[]), limited to size bytes starting at offset.
	 */
	protected int read(byte[] bytes, int offset, int size) {
		int cntRead = 0;
		try {
			cntRead = bis.read(bytes, offset, size);
			if (cntRead == -1)
				return SOCKET_CLOSE;
		} catch (IOException e) {
			Logger.warn("ClientProcessor READ Errr:" + Util.excpetionToStacktraceString((e)));
			return SOCKET_ERROR;
		}
		return cntRead;
	}

	/**
	 * Loops because one read may return fewer bytes than asked. For example, a 50-byte header that
	 * arrives as 30 then 20 moves offset 0→30→50 and returns 50. A close or error is returned as
	 * is, and the caller closes the socket.
	 */
	private int readFully(byte[] bytes) {
		int offset = 0;
		while (offset < bytes.length) {
			int cnt = read(bytes, offset, bytes.length - offset);
			if (cnt == SOCKET_CLOSE || cnt == SOCKET_ERROR)
				return cnt;
			offset += cnt;
		}
		return offset;
	}

	/**
	 * have a conversation with the Client.
	 */
	public void run() {
		// The constructor failed to open the streams.
		if (bis == null || bos == null) {
			return;
		}
		// 1. get the identifier of the Protocol
		byte[] protocolName = new byte[PROTOCOL_NAME_SIZE];

		byte[] requestSize = new byte[REQUEST_DATA_SIZE];
		int remainSize = 0;
		String strProtocol = null;

		int result;

		// 1.protocol header 읽기
		result = readFully(protocolName);
		if (result == SOCKET_CLOSE || result == SOCKET_ERROR) {
			closeSocket();
			return;
		}

		// 2. data size 읽기
		result = readFully(requestSize);
		if (result == SOCKET_CLOSE || result == SOCKET_ERROR) {
			closeSocket();
			return;
		}
		// This many body bytes are left on bis for the chosen processor to read.
		remainSize = ConvUtil.bytesToInt(requestSize);

		// 3.protocol에 따른 명령을 수행한다.
		try {
			// All 50 bytes, padding included, are decoded with the platform default charset and
			// passed on unchanged.
			strProtocol = new String(protocolName);

			process(strProtocol, remainSize);
		} catch (IOException ioe) {
			// Only an IOException marks the exchange as failed. Other exceptions are logged, and
			// either way the socket is closed below.
			result = SOCKET_ERROR;
			Logger.warn("ClientProcessor RUN IOE:" + Util.excpetionToStacktraceString((ioe)));
		} catch (Exception e) {
			Logger.warn("ClientProcessor RUN E:" + Util.excpetionToStacktraceString((e)));
		}

		if (result == SOCKET_CLOSE || result == SOCKET_ERROR) {
			closeSocket();
			return;
		}

		// 4. close client socket
		closeSocket();

	} // run
}
