/*
 * Writes performance summary lines to a comma-separated file that rotates daily. A single, lazily
 * created instance builds its path prefix once. logFileCheck compares today's yyyyMMdd key with
 * the stored one; on a change it closes the old writer and opens the new file in append mode,
 * writing header lines only when the file did not exist. log appends and flushes a line formatted
 * by the caller but never checks the date, so rotation depends on calls to logFileCheck. Both
 * methods do nothing while Config.performanceLogEnable is false.
 */
package com.dalrimex.j2ee.agent.log;

import com.dalrimex.j2ee.agent.Version;
import com.dalrimex.j2ee.agent.config.Config;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 *
 * performance data logging
 *
 */
public class PerformanceLogger {
	private PrintWriter _printWriter = null ;
	private String logFilePreFix = null ;											// logfile name prefix
	private SimpleDateFormat fileDateFormat = new SimpleDateFormat("yyyyMMdd") ;
	private static PerformanceLogger instance = null ;
	/**
	 * Empty until the first enabled check, so that check always opens a file.
	 */
	private String yyyymmdd = "" ;

	private PerformanceLogger() {		// private constructor
		init() ;
	}

	public static synchronized PerformanceLogger getInstance() {
		if (instance == null) instance = new PerformanceLogger() ;
		return instance ;
	}

	/**
	 * initialization
	 */
	private void init() {
		// A directory set directly in Config.performanceLogDir takes precedence over the getter.
		if (Config.performanceLogDir == null) {
			logFilePreFix = Config.getPerformanceLogDir() + File.separator + Config.getAgentName() + "_perf_";
		} else {
			logFilePreFix = Config.performanceLogDir + File.separator + Config.getAgentName() + "_perf_";
		}
		logFileCheck() ;																			// logfile init
	}

	/**
	 * logfile for every day
	 *
	 */
	public void logFileCheck() {
		if (!Config.performanceLogEnable) return ;

		String yyyymmdd = fileDateFormat.format(Calendar.getInstance().getTime()) ;

		if (this.yyyymmdd.equals(yyyymmdd)) return ;										// logfile name "prefix + yyyymmdd.log" is already set
		this.yyyymmdd = yyyymmdd ;

		String logFileName = logFilePreFix + yyyymmdd + ".log" ;
		// Closing before reopening means at most one daily file is held open at a time.
		if (_printWriter != null) _printWriter.close() ;									// rotate file

		try {
			File f = new File(logFileName) ;
			// Tested before FileWriter creates the file, so reopening an existing day's file adds
			// no second header.
			boolean bHeader = f.exists() ;

			_printWriter = new PrintWriter(new FileWriter(logFileName, true)) ;

			if(!bHeader) {
				_printWriter.println("# Performance Log") ;
				_printWriter.println("# Version : " + Version.version) ;
				_printWriter.println("# Time(YYYY/MM/DD HH:MM:SS)" +
						", Host name" +
						",Agent Name" +
						", Call Count" +
						", Fail Count" +
						", RPS" +
						", TPS" +
						", Responce Time Avg" +
						", DB Wait Time Avg" +
						", SQL Time Avg" +
						",Fetch Time Avg" +
						", File I/O Time Avg" +
						", Socket I/O Time Avg" +
						", Network I/O Time Avg" +
						", Application Time Avg" +
						", Total Heap Size(MB)" +
						",Used Heap Size(MB)" +
						", Heap Usage(%)" +
						",JDBC Connection Total" +
						", JDBC Connection Used" +
						", JDBC Connection Pool Usage(%)") ;
			}
		}
		catch(IOException e) {
			Logger.error("Performance logfile create error : " + logFileName) ;
			// With a null writer and the new day key already stored, log drops messages until a
			// later date change opens a file again.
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
	public void log(String msg) {
		if (!Config.performanceLogEnable) return ;
		if (_printWriter != null) {
			_printWriter.println(msg) ;
			_printWriter.flush() ;
		}
	}
}
