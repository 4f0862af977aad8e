package com.quavilix.j2ee.agent.it;

import java.util.concurrent.CountDownLatch;

/** Two threads deadlocked on purpose: each holds one lock and waits for the other's. Ends after the given ms. */
public class DeadlockMain {

	public static void main(String[] args) throws Exception {
		Object a = new Object();
		Object b = new Object();
		CountDownLatch held = new CountDownLatch(2);
		lock("deadlock-one", a, b, held);
		lock("deadlock-two", b, a, held);
		Thread.sleep(Long.parseLong(args[0]));
		System.exit(0);
	}

	static void lock(String name, Object first, Object second, CountDownLatch held) {
		Thread t = new Thread(() -> {
			synchronized (first) {
				held.countDown();
				try {
					held.await();
				} catch (InterruptedException e) {
					return;
				}
				synchronized (second) {
					System.out.println(name + " got both");
				}
			}
		}, name);
		t.setDaemon(true);
		t.start();
	}
}
