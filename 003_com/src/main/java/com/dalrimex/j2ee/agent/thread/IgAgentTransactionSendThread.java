/*
 * Collects transaction records as byte arrays from any caller into a queue, and a single daemon
 * thread drains it every 500 ms and forwards the records in batches of at most 50. Each batch
 * begins with a header of a decimal 1 followed by the configured site name, site code and agent
 * name. The records follow, each written with write(b, true). The finished batch is framed with a
 * protocol-type field and an int length, then put on MainServer.SLTraceTcpSendThread.
 */
package com.dalrimex.j2ee.agent.thread;

import com.dalrimex.j2ee.agent.IgConstants;
import com.dalrimex.j2ee.agent.config.Config;
import com.dalrimex.j2ee.agent.log.Logger;
import com.dalrimex.j2ee.agent.main.MainServer;
import com.dalrimex.j2ee.agent.util.ConvUtil;
import com.dalrimex.j2ee.agent.util.DataQueue15;
import com.dalrimex.j2ee.agent.util.JavaChecker;
import com.dalrimex.j2ee.agent.util.Util;
import com.dalrimex.j2ee.common.util.CommonByteArrayOutput;
import com.dalrimex.j2ee.common.util.ThreadUtil;
import com.dalrimex.j2ee.util.queue.DataQueue14;
import com.dalrimex.j2ee.util.queue.Queue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.List;

/**
 * Transaction data send thread
 */
public class IgAgentTransactionSendThread extends Thread {

	// singleton
	public static IgAgentTransactionSendThread getInstance() {
		// Lazily creates the instance on first use; the constructor is private, so this is the
		// only way to get one.
		if(instance == null ){
			instance = new IgAgentTransactionSendThread();
		}
		return instance;
	}

	static String THREAD_NAME = "IntegrationAgent-TransactionSendThread";
	
	private static IgAgentTransactionSendThread instance = null;
	
	private Queue queue;
	public boolean keepGoing = true;

	private IgAgentTransactionSendThread() {
		super.setName(THREAD_NAME);
		super.setDaemon(true);
		// The queue class depends on the running Java version; only the newer class gets the size
		// argument of 5000.
		if (JavaChecker.isMoreThanJava15()) {
			queue = new DataQueue15("TraceThread-Queue", 5000);
		} else {
			queue = new DataQueue14("TraceThread-Queue");
		}
	}

	// 엔진 전달용 큐에 넣는다.
	public synchronized void addJ2eeTransaction(byte[] b) {
		// Null records are dropped here so every queued element can be cast to byte[] in the send
		// loop.
		if(b == null) return;
		queue.put(b);
	}

	public void run() {
		Logger.info(THREAD_NAME+" thread started");
		while (keepGoing) {
			// Clearing keepGoing ends the loop after the current pass.
			ThreadUtil.sleep(500);
			sendJ2eeTransactionData();
		}
		Logger.info(THREAD_NAME+" thread stopped");
	}

	/**
	 * send the queued transaction data in packets.
	 */
	public void sendJ2eeTransactionData() {

		List alCurrent = null;
		CommonByteArrayOutput cbao = null;
		try {

			// A null or empty list means nothing to send this pass.
			alCurrent = queue.getPopList();
			if (alCurrent == null)
				return;
			if (alCurrent.size() == 0)
				return;

			int cnt = 0;

			// packet 을 만들때 는 먼저 헤더를 쓴다.
			cbao = getCommonByteArrayOutputWithHeader();

			for (int iter = 0; iter < alCurrent.size(); iter++) {
				byte b[] = (byte[]) alCurrent.get(iter);
				// 별도의 바이트 버젼의 헤더 없이 그대로 사용
				cbao.write(b, true);

				cnt++;

				// 사전 정의된 양을 보낼때마다 초기화 시킨다.
				if (cnt >= 50) {

					// Example: 120 queued records go out as batches of 50, 50 and 20, each under
					// its own fresh header.
					sendJ2eeTransactionData(cbao);
					cbao = getCommonByteArrayOutputWithHeader();
					cnt = 0;
				}
			}
			// The remainder is flushed here; with an exact multiple of 50, cnt is 0 and no
			// header-only packet is sent.
			if (cnt > 0) {
				sendJ2eeTransactionData(cbao);
			}

		} catch (Exception e) {
			Logger.error(Util.excpetionToStacktraceString(e));
		}
	}

	private CommonByteArrayOutput getCommonByteArrayOutputWithHeader() throws IOException {
		CommonByteArrayOutput cbao = new CommonByteArrayOutput();
		
		cbao.writeDecimal(1);
		cbao.writeText(Config.secuLogicSiteName);
		cbao.writeText(Config.secuLogicSiteCode);
		cbao.writeText(Config.getAgentNameDirect());
		
		return cbao;
	}

	private void sendJ2eeTransactionData(CommonByteArrayOutput cbao) {
		
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		try {
			
			// The frame is the protocol type padded to its fixed length, then the payload length
			// as an int, then the payload itself.
			byte[] sendData = cbao.toByteArray();
			
			// 프로토콜 타입 헤더 (30 바이트)
			ConvUtil.writeWithNull(baos,IgConstants.INTEGRATION_HEADER_PROTOCOL_TYPE_J2EE_TRANSACTION_BYTES,IgConstants.INTEGRATION_HEADER_PROTOCOL_TYPE_LENGTH);
			
			// 데이터 길이를 int 로 쓴다.
			ConvUtil.writeIntToBytes(baos, sendData.length);
			
			// 실제 트랜젝션 데이터
			ConvUtil.writeWithNull(baos,sendData,sendData.length);
		} catch (Throwable e) {
			Logger.error(Util.excpetionToStacktraceString(e));
		}

		MainServer.SLTraceTcpSendThread.put(baos.toByteArray());
	}
}
