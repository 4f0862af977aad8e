/*
 * Runs forever on a daemon thread and calls Config.licenseExpireChk once a minute, the first call
 * one minute after start.
 */
package com.dalrimex.j2ee.agent.thread;

import com.dalrimex.j2ee.agent.config.Config;
import com.dalrimex.j2ee.common.util.ThreadUtil;

/**
 * License expire check
 */
public class LicenseCheckThread extends Thread {

	public LicenseCheckThread(String desc) {
		super.setName(desc);
		setDaemon(true);
	}

	public void run() {
		long min = 1000 * 60; // One minute

		while (true) {
			ThreadUtil.sleep(min);
			Config.licenseExpireChk();
		}
	}

}
