/*
 * Queues FEM messages from any thread and sends them one at a time from this daemon thread over
 * AgentManager.traceTcpSender, using the queue's own monitor for wait and notify.
 */
package com.dalrimex.j2ee.agent.thread;

import com.dalrimex.j2ee.agent.core.AgentManager;
import com.dalrimex.j2ee.agent.config.Config;
import com.dalrimex.j2ee.agent.entity.FemMessage;
import com.dalrimex.j2ee.agent.log.Logger;

import java.util.ArrayList;

/**
 * FEM 메시지를 서버로 전달하는 스레드
 */
public class FemTraceThread extends Thread {
	private static ArrayList femQueue = new ArrayList();

	public static void addFemObject(String msg) {
		addFemObject(new FemMessage(msg));
	}

	public static void addFemObject(FemMessage msg) {
		synchronized (femQueue) {
			femQueue.add(msg);
			// Wakes the sender if it is waiting on an empty queue.
			femQueue.notify();
		}
	}

	public FemTraceThread(String threadName) {
		super(threadName);
		setDaemon(true);
	}

	public void run() {
		FemMessage msg = null;

		while (true) {
			try {
				msg = null;
				synchronized (femQueue) {
					if (femQueue.size() == 0) {
						try {
							femQueue.wait();
						} catch (Exception e) {
						}
					} else {
						msg = (FemMessage) femQueue.remove(0);
					}
				}
				// Sending happens outside the lock so producers are not blocked; a message taken
				// while the agent is disabled is dropped.
				if (msg != null && Config.isAgentEnabled())
					AgentManager.traceTcpSender.send(msg.toBytes());
			} catch (Throwable e) {
				Logger.error(e.getMessage());
			}
		}
	}
}
