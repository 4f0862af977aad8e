/*
 * Appends request header dumps to a file that rotates hourly, each entry preceded by a blank line
 * and a millisecond timestamp. A single, lazily created instance builds its path prefix from
 * Config.getRequestHeaderLogDir(). logFileCheck opens a new append-mode file whenever the
 * yyyyMMdd_HH key changes. log is synchronized so that one entry's timestamp and body stay
 * together, and it writes only to the current writer. Both methods return at once while
 * Config.loggingRequestHeaderInfoEnable is false.
 */
package com.dalrimex.j2ee.agent.log;

import com.dalrimex.j2ee.agent.Version;
import com.dalrimex.j2ee.agent.config.Config;
import com.dalrimex.j2ee.agent.util.TimeUtil;
import com.dalrimex.j2ee.agent.util.Util;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;

/**
 *
 * request header information logging
 *
 */
public class RequestHeaderInfoLogger {
	private PrintWriter _printWriter = null ;
	private String logFilePreFix = null ;											// logfile name prefix
	private static RequestHeaderInfoLogger instance = null ;
	private String yyyymmddhh = "" ;

	private RequestHeaderInfoLogger() {		// private constructor
		init() ;
	}

	public static synchronized RequestHeaderInfoLogger getInstance() {
		if (instance == null) instance = new RequestHeaderInfoLogger() ;
		return instance ;
	}

	private void init() {
		logFilePreFix = Config.getRequestHeaderLogDir() + File.separator + Config.getAgentName() + "_request_header_";
		logFileCheck() ;																			// logfile init
	}

	/**
	 * logfile for every hour
	 *
	 */
	public void logFileCheck() {
		// While disabled, the stored key is left unchanged, so the first check after enabling
		// opens a file only if the hour key differs from the stored one.
		if (!Config.loggingRequestHeaderInfoEnable) return ;

		String yyyymmddhh = TimeUtil.getDateTime("yyyyMMdd_HH") ;

		if (this.yyyymmddhh.equals(yyyymmddhh)) return ;										// logfile name "prefix + yyyymmdd_hh.log" is already set
		this.yyyymmddhh = yyyymmddhh ;

		String logFileName = logFilePreFix + yyyymmddhh + ".log" ;
		if (_printWriter != null) _printWriter.close() ;									// rotate file

		try {
			File f = new File(logFileName) ;
			// Header lines go only into files that did not exist before opening.
			boolean bHeader = f.exists() ;

			_printWriter = new PrintWriter(new FileWriter(logFileName, true)) ;

			if(!bHeader) {
				_printWriter.println("# Request Header Infomation Log") ;
				_printWriter.println("# Version : " + Version.version) ;
			}
		}
		catch(IOException e) {
			Logger.error("RequestHeaderInfoLogger logfile create error : " + logFileName + "\n" + Util.excpetionToStacktraceString(e)) ;
			_printWriter = null ;
		}catch (Exception e) {
			Logger.error("RequestHeaderInfoLogger logfile create error : " + logFileName + "\n" + Util.excpetionToStacktraceString(e)) ;
			_printWriter = null ;
		}
	}

	/**
	 * finalize object
	 */
	protected void finalize() {
		if (_printWriter != null) _printWriter.close() ;
	}

	/**
	 * called to log
	 *
	 * @param msg
	 */
	public synchronized void log(String msg) {
		if (!Config.loggingRequestHeaderInfoEnable) return ;
		if (_printWriter != null) {
			// The leading "\n" puts a blank line before every entry's timestamp line.
			_printWriter.println("\n>> "+TimeUtil.getDateTime("yyyy-MM-dd HH:mm:ss:SSS")) ;
			_printWriter.println(msg) ;
			_printWriter.flush() ;
		}
	}
}
