package com.dalrimex.j2ee.agent.thread;

import com.dalrimex.j2ee.agent.config.Config;
import com.dalrimex.j2ee.agent.log.RequestHeaderInfoLogger;
import com.dalrimex.j2ee.agent.log.UserAgentRejectLogger;
import com.dalrimex.j2ee.agent.log.AccessLogger;
import com.dalrimex.j2ee.agent.log.PerformanceLog;

/**
 * <pre>
 * Config파일의 변경을 확인하고 Config데이터를 Reload
 * 
 * PerformanceLog파일, AccessLog파일, 접속시 HeaderInfo로그파일의 Rotate 처리.
 * </pre>
 * 
 */

public class ConfigThread extends Thread {

	/**
	 * Replaced by the file's own timestamp when run starts, so the first check does not reload an
	 * unchanged file.
	 */
	private long lastConfigModified = System.currentTimeMillis();

	/**
	 * ConfigThread생성
	 * 
	 * @param threadName
	 *            : 스레드명
	 */
	public ConfigThread(String threadName) {
		super(threadName);
		setDaemon(true);
	}

	/**
	 * <pre>
	 * ConfigThread.run는 역할은 
	 * 1. 10초 마다 Loop를 돌면서
	 * 2. Config파일이 변경되었으면 Reload
	 * 3. Performance, AccessLog 등 로그파일에 대한 Rotate 처리.
	 * </pre>
	 */
	public void run() {

		try {
			if (Config.configFileProperty.canRead()) {
				lastConfigModified = Config.configFileProperty.lastModified();
			}
		} catch (Exception e) {

		}

		while (true) {
			try {
				// 10 second cycle. An interrupt only cuts the sleep short.
				sleep(1000 * 10L);
			} catch (InterruptedException e1) {
			}

			// Each step has its own catch, so a failure in one step does not skip the later
			// rotations.
			try {
				// 1. reload config if modified
				reloadConfigIfModified();
			} catch (Exception e) {
				e.printStackTrace();
			}

			try {
				// 2. access log check
				AccessLogger.getInstance().logFileCheck();
			} catch (Exception e) {
				e.printStackTrace();
			}

			try {
				// 3.user-agent가 거절된 접속 로그 파일 체크
				UserAgentRejectLogger.getInstance().logFileCheck();
			} catch (Exception e) {
				e.printStackTrace();
			}

			try {
				// 4. performance log check
				PerformanceLog.getInstance().rotateLogFile();
			} catch (Exception e) {
				e.printStackTrace();
			}

			try {
				// 5. header info log check
				RequestHeaderInfoLogger.getInstance().logFileCheck();

			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	private void reloadConfigIfModified() {
		if (Config.configFileProperty != null && Config.configFileProperty.canRead()) {
			long t = Config.configFileProperty.lastModified();
			// Compared with != rather than >, so a file restored with an older timestamp also
			// triggers a reload.
			if (lastConfigModified != t) {
				lastConfigModified = t;
				Config.reloadConfig();
			}
		}
	}
}
