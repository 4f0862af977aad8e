/*
 * Sleeps the current thread and returns early, without error, if interrupted.
 */
package com.dalrimex.j2ee.protocol;

public class SleepUtil {

	public static void sleep(long time) {
		try {
			Thread.sleep(time);
		} catch (InterruptedException e) {

		}
	}

}
