/*
 * Collects serialized transaction records in a queue and, every half second, drains it and sends
 * them to AgentManager.secuLogicTraceSender in frames of at most 50 records. Each frame is a
 * 30-byte padded protocol name, an int body length and a body. The body starts with a header (a
 * long 1, site name, site code and agent name) followed by the records. The thread is a lazily
 * created singleton that callers feed through addJ2eeTransaction.
 */
package com.dalrimex.j2ee.agent.thread;

import com.dalrimex.j2ee.queue.SimpleBuffer;
import com.dalrimex.j2ee.queue.MessageBuffer;
import com.dalrimex.j2ee.agent.AgentProtocol;
import com.dalrimex.j2ee.agent.core.AgentManager;
import com.dalrimex.j2ee.agent.config.Config;
import com.dalrimex.j2ee.agent.log.Logger;
import com.dalrimex.j2ee.agent.util.Util;
import com.dalrimex.j2ee.agent.util.ByteUtil;
import com.dalrimex.j2ee.agent.util.JavaVersion;
import com.dalrimex.j2ee.agent.util.BlockingBuffer;
import com.dalrimex.j2ee.protocol.ByteWriter;
import com.dalrimex.j2ee.protocol.SleepUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.List;

/**
 * Agent Client에서 Transaction Log를 서버로 전달.
 * 
 */
public class IgAgentTransactionSendThread extends Thread {
	public static IgAgentTransactionSendThread getInstance() {
		if (instance == null)
			instance = new IgAgentTransactionSendThread();
		return instance;
	}

	static String threadName = "IntegrationAgent-TransactionSendThread";

	private static IgAgentTransactionSendThread instance = null;

	private MessageBuffer sendQueue;

	public boolean running = true;

	private IgAgentTransactionSendThread() {
		super.setName(threadName);
		this.setDaemon(true);

		// JDK 5 and later use BlockingBuffer and older JVMs use SimpleBuffer, both under the same
		// queue name.
		if (JavaVersion.isAtLeast15()) {
			sendQueue = new BlockingBuffer("TraceThread-Queue", 5000);
		} else {
			sendQueue = new SimpleBuffer("TraceThread-Queue");
		}

	}

	/**
	 * Null records are ignored rather than queued.
	 */
	public synchronized void addJ2eeTransaction(byte[] traceobj) {
		if (traceobj == null)
			return;
		// queue에 넣기
		sendQueue.put(traceobj);
	}

	public void run() {
		Logger.info(threadName + " thread started");
		while (running) {
			SleepUtil.sleep(500);
			sendJ2eeTransactionData();
		}
		Logger.info(threadName + " thread stopped");
	}

	public void sendJ2eeTransactionData() {
		byte[] thisByte = null;
		ByteWriter boe = null;
		try {
			List itemList = null;
			// drain takes all queued items at once; a null or empty result sends nothing.
			itemList = sendQueue.drain();

			if (itemList == null || itemList.size() == 0)
				return;

			int count = 0;

			boe = createHeaderEntity();

			for (int i = 0; i < itemList.size(); i++) {
				thisByte = (byte[]) itemList.get(i);

				boe.writeBytes(thisByte, true);
				count++;

				// Example: 120 drained records go out as frames of 50, 50 and 20, each with a
				// fresh header.
				if (count >= 50) {
					sendProtocolEntity(boe);
					boe = createHeaderEntity();

					count = 0;
				}

			}
			// Sends the last partial batch; nothing is sent when the count is an exact multiple of
			// 50.
			if (count > 0) {
				sendProtocolEntity(boe);
			}

		} catch (Exception e) {
			Logger.error(Util.excpetionToStacktraceString(e));
		}
	}

	private ByteWriter createHeaderEntity() throws IOException {
		ByteWriter output = new ByteWriter();
		output.writeLong(1);

		output.writeString(Config.secuLogicSiteName);
		output.writeString(Config.secuLogicSiteCode);
		output.writeString(Config.getAgentNameDirect());

		return output;
	}

	private void sendProtocolEntity(ByteWriter boe) {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		try {
			byte[] buf = boe.toByteArray();
			ByteUtil.writePadded(baos, AgentProtocol.TRANSACTION_PROTOCOL_NAME_BYTES, 30);
			ByteUtil.writeInt(baos, buf.length);

			ByteUtil.writePadded(baos, buf, buf.length);

		} catch (Throwable e) {
			Logger.error(Util.excpetionToStacktraceString(e));
		}

		AgentManager.secuLogicTraceSender.send(baos.toByteArray());
	}
}
