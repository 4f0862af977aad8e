/*
 * Tracks a timeout: setLastTime records a millisecond timestamp, and isTimeOut reports whether
 * more than timeout ms have passed since then. A timeout below 1 never expires.
 */
package com.dalrimex.j2ee.common.util;

import com.dalrimex.j2ee.agent.log.Console;
import com.dalrimex.j2ee.agent.log.Logger;

import java.io.IOException;

public class TimerUtil {
	private long elaspeTime = 0;
	private long timeout = 0L;

	public TimerUtil(long timeout) {
		this.timeout = timeout;
	}
	
	
	public boolean isTimeOut() throws IOException {

		if (timeout < 1) {
			return false; // 무한대기.
		}
		// Before setLastTime is called, elaspeTime is 0, so any positive timeout reports as
		// expired.
		long durationTime = System.currentTimeMillis() - elaspeTime;
		if(Console.isDebug())Logger.debug("HeartBeat Recevie DurationTime="
				+ (durationTime) + ",Timeout =" + timeout);
		if (durationTime > timeout) {
			return true;
		}
		return false;
	}

	public void setLastTime(long now) {
		this.elaspeTime = now;
	}
}
