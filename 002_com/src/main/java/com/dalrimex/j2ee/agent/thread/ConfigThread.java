/*
 * A daemon thread checks every 10 seconds whether the configuration file's modification time has
 * advanced and, if so, reloads the configuration. It then lets the access, user-agent reject,
 * protocol and request-header loggers check their log files.
 */
package com.dalrimex.j2ee.agent.thread;

import com.dalrimex.j2ee.agent.config.Config;
import com.dalrimex.j2ee.agent.log.AccessLogger;
import com.dalrimex.j2ee.agent.log.Logger;
import com.dalrimex.j2ee.agent.log.ProtocolLogFileChecker;
import com.dalrimex.j2ee.agent.log.RequestHeaderInfoLogger;
import com.dalrimex.j2ee.agent.log.UserAgentRejectLogger;
import com.dalrimex.j2ee.agent.util.Util;

public class ConfigThread extends Thread {
    /**
     * The construction time is the fallback baseline when the file cannot be read at startup.
     */
    private long lastModifiedTime = System.currentTimeMillis();

    public ConfigThread(String threadName) {
	super(threadName);
	this.setDaemon(true);
    }

    public void run() {
	try {
	    // Seeding with the file's real time avoids a reload on the first pass. A null file throws
	    // here, and the empty catch keeps the construction-time baseline.
	    if (Config.configFileProperty.canRead()) {
		lastModifiedTime = Config.configFileProperty.lastModified();
	    }
	} catch (Exception e) {
	}
	while (true) {
	    try {
		// An interrupt only cuts one sleep short, because the loop has no exit.
		sleep(10000); // Check every 10 seconds
	    } catch (InterruptedException e) {
	    }
	    try {
		reloadIfModified();
		AccessLogger.getInstance().logFileCheck();
		UserAgentRejectLogger.getInstance().logFileCheck();
		ProtocolLogFileChecker.getInstance().logFileCheck();
		RequestHeaderInfoLogger.getInstance().logFileCheck();
	    } catch (Exception e) {
		Logger.error(Util.excpetionToStacktraceString(e));
	    }
	}
    }

    private void reloadIfModified() {
	if (Config.configFileProperty == null || Config.configFileProperty.canRead() == false) {
	    return;
	}
	long currModifiedTime = Config.configFileProperty.lastModified();
	// The comparison is strictly greater, so a time that stays the same or moves backwards never
	// triggers a reload.
	if (lastModifiedTime < currModifiedTime) {
	    lastModifiedTime = currModifiedTime;
	    Config.reloadConfig();
	}
    }
}
