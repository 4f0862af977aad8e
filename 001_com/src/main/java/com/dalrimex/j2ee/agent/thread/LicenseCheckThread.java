package com.dalrimex.j2ee.agent.thread;

import com.dalrimex.j2ee.agent.config.Config;
import com.dalrimex.j2ee.protocol.SleepUtil;

public class LicenseCheckThread extends Thread {

	/**
	 * <pre>
	 *  LicenseCheckThread 생성
	 * </pre>
	 * 
	 * @param threadName
	 *            : 스레드명
	 */
	public LicenseCheckThread(String threadName) {
		super.setName(threadName);
		setDaemon(true);
	}

	/**
	 * <pre>
	 * LicenseCheckThread.run는 역할은 
	 * 1. 1분 마다 Loop를 돌면서
	 * 2. LicenseExpireChk를 처리.
	 * </pre>
	 */
	public void run() {
		// Sleeps before the first check, so licenseExpireChk first runs one minute after start.
		// The daemon loop never exits on its own.
		long interval = 1000 * 60; // 1분 간격 라이센스 파기 체크 수행.

		while (true) {
			SleepUtil.sleep(interval);
			Config.licenseExpireChk(); // 라이센스 파기 체크
		}
	}

}
