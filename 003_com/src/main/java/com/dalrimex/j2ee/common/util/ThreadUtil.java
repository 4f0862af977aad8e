/*
 * Sleeps the current thread and swallows InterruptedException, so an interrupt ends the sleep
 * early and quietly, with the interrupt status left cleared.
 */
package com.dalrimex.j2ee.common.util;

public class ThreadUtil {
	public static void sleep(long milisecond) {
		try {
			Thread.sleep(milisecond);

		} catch (InterruptedException e) {
		}
	}
}
