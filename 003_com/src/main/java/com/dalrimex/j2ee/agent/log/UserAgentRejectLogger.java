/*
 * Writes user-agent reject records to a log file that rotates every hour. A lazily created single
 * instance builds the file-name prefix once in init, from the configured reject path or else the
 * reject log directory, plus the agent name. logFileCheck compares the current hour stamp with the
 * last one and, on a change, closes the old writer and opens an appending writer, writing a header
 * only into a new file. log never rotates by itself, so the file only changes when logFileCheck is
 * called in a new hour.
 */
package com.dalrimex.j2ee.agent.log;

import com.dalrimex.j2ee.agent.Version;
import com.dalrimex.j2ee.agent.config.Config;
import com.dalrimex.j2ee.agent.util.TimeUtil;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;

public class UserAgentRejectLogger {
	private PrintWriter _printWriter = null;
	/**
	 * Directory, separator, agent name and "_reject_"; logFileCheck appends the hour stamp and
	 * ".log".
	 */
	private String logFilePreFix = null;
	private SimpleDateFormat fileDateFormat = new SimpleDateFormat("yyyyMMdd");
    private static UserAgentRejectLogger instance = null;
    /**
     * Hour stamp of the file currently open; it starts empty, so the first enabled check always
     * opens a file.
     */
    private String yyyymmddhh = "";

    private UserAgentRejectLogger() { init(); }

    /**
     * Synchronized so that concurrent first calls construct only one logger.
     */
    public static synchronized UserAgentRejectLogger getInstance() {
        if (instance == null) {
            instance = new UserAgentRejectLogger();
        }

        return instance;
    }

    private void init() {
        if (Config.userAgentRejectLogPath == null) {
            logFilePreFix = Config.getRejectLogDir() + File.separator + Config.getAgentName() + "_reject_";
        } else {
            logFilePreFix = Config.userAgentRejectLogPath + File.separator + Config.getAgentName() + "_reject_";
        }

        logFileCheck();
    }

    public synchronized void logFileCheck() {
    	// When disabled, the stored stamp is left unchanged, so a later enabled call still opens a
    	// file.
    	if(Config.userAgentRejectLogEnable==false) return;
    	
        String yyyymmddhh = TimeUtil.getDateTime("yyyyMMdd_HH");
        // Two calls within the same hour produce the same yyyyMMdd_HH stamp and keep the current
        // writer.
        if(this.yyyymmddhh.equals(yyyymmddhh)) return;
        
        this.yyyymmddhh = yyyymmddhh;

        String logFileName = logFilePreFix + yyyymmddhh  + ".log";

        if (_printWriter != null) {
            _printWriter.close();
        }

        try {
            File f = new File(logFileName);
            // Existence is tested before FileWriter creates the file, so reopening an existing
            // file for the same hour (for example after a restart) appends without a second
            // header.
            boolean bHeader = f.exists();
            _printWriter = new PrintWriter(new FileWriter(logFileName,true));
            if (bHeader == false) {
                _printWriter.println("# User-Agent Reject Log");
                _printWriter.println("# Version : " + Version.version);
                _printWriter.println("# Date(YYYY/MM/DD HH:MM:SS),Reject Type,Client IP,Remote IP,User ID,Method,Application session ID,Quavilix Session ID,New Quavilix Session,uri,Query String,[User-Agent]");
                _printWriter.flush();
            }
        } catch (IOException e) {
        	Logger.error("User-Agent logfile create error : " + logFileName);
            // A null writer makes log a no-op until a later check succeeds in a new hour.
            _printWriter = null;
        }
    }

    @Override
    protected void finalize() {
        if (_printWriter != null) {
            _printWriter.close();
        }
    }

    /**
     * Writes and flushes each line at once; any failure is swallowed, and a null writer writes
     * nothing.
     */
    public synchronized void log(String msg) {
        try {
            if (_printWriter != null) {
                _printWriter.println(msg);
                _printWriter.flush();
            }
        } catch (Exception e) {
        }
    }
}
