/*
 * Writes access records to a comma-separated file that is rotated by the hour. A single, lazily
 * created instance builds its path prefix once. logFileCheck switches the writer whenever the
 * yyyyMMdd_HH key changes, and it writes header lines only into files that are brand new. log
 * appends a line formatted by the caller and flushes it, but it never checks the hour, so rotation
 * happens only when logFileCheck is called. Both methods do nothing while Config.accessLogEnable
 * is false.
 */
package com.dalrimex.j2ee.agent.log;

import com.dalrimex.j2ee.agent.Version;
import com.dalrimex.j2ee.agent.config.Config;
import com.dalrimex.j2ee.agent.util.TimeUtil;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;

/**
 * Access Logger
 *
 */
public class AccessLogger {
	/**
	 * Null while logging was disabled at setup or after opening the file failed; log then drops
	 * messages without any error.
	 */
	private PrintWriter _printWriter = null ;
	private String logFilePreFix = null ;								// logfile name prefix
	private static AccessLogger instance = null ;
	/**
	 * Hour key of the currently open file; it starts empty so that the first enabled check always
	 * opens a file.
	 */
	private String yyyymmddhh = "" ;

	private AccessLogger() {		// private constructor
		init() ;
	}

	public static synchronized AccessLogger getInstance() {
		if (instance == null) instance = new AccessLogger() ;
		return instance ;
	}

	private void init() {
		if (Config.accessLogDir == null) {
			logFilePreFix = Config.getAccessLogDir() + File.separator + Config.getAgentName() + "_access_";
		} else {
			logFilePreFix = Config.accessLogDir + File.separator + Config.getAgentName() + "_access_";
		}
		logFileCheck() ;																			// logfile check
	}

	/**
	 * Logfile for every hour
	 *
	 */
	public void logFileCheck() {
		if (!Config.accessLogEnable) return ;

		String yyyymmddhh = TimeUtil.getDateTime("yyyyMMdd_HH") ;

		// When the hour rolls over, the key differs, so the previous writer is closed below and a
		// new file named prefix + key + ".log" is opened.
		if (this.yyyymmddhh.equals(yyyymmddhh)) return ;									// logfile name "prefix + yyyymmdd_hh.log" is already set
		this.yyyymmddhh = yyyymmddhh ;

		String logFileName = logFilePreFix + yyyymmddhh + ".log" ;
		if (_printWriter != null) _printWriter.close() ;									// rotate file

		try {
			File f = new File(logFileName) ;
			// Existence is tested before FileWriter creates the file, so a file reopened in append
			// mode within the same hour gets no second header.
			boolean bHeader = f.exists() ;

			_printWriter = new PrintWriter(new FileWriter(logFileName, true)) ;

			if(!bHeader) {
				_printWriter.println("# Access Log") ;
				_printWriter.println("# Version : " + Version.version) ;
				// This print and the println below together emit one header line of column names.
				_printWriter.print("Date(YYYY/MM/DD HH:MM:SS)"
						+ ",Name"
						+ ",ContainerName"
						+ ",Hostname"
						+ ",Ip"
						+ ",Port"
						+ ",Domain"
						+ ",URL"
						+ ",Method"
						+ ",RemoteIP"
						+ ",BrowserInfo"
						+ ",SessionID"
						+ ",QuavilixSessionID"
						+ ",Status"
						+ ",exceptionCount"
						+ ",exceptionMesssage"
						+ ",ElapsedTime") ;

				_printWriter.println(",DbWaitTime"
						+ ",SqlTime"
						+ ",FetchTime"
						+ ",FioTime"
						+ ",SioTime"
						+ ",NioTime"
						+ ",JdbcGetPhysicalConnections"
						+ ",JdbcGetConnections"
						+ ",JdbcSqlExecutions"
						+ ",JdbcSelectRowCnt"
						+ ",JdbcInsertRowCnt"
						+ ",JdbcUpdateRowCnt"
						+ ",JdbcDeleteRowCnt"
						+ ",JdbcConnectionLeakCnt"
						+ ",CpuTime"
						+ ",UserCpuTime"
						+ ",QueryString") ;
			}
		}
		catch(IOException e) {
			Logger.error("Access logfile create error : " + logFileName) ;
			// With a null writer and the new key already stored, messages are dropped until the
			// next hour change opens a file again.
			_printWriter = null ;
		}
	}

	/**
	 * finalize
	 */
	protected void finalize() {
		if (_printWriter != null) _printWriter.close() ;
	}

	/**
	 * called to access log
	 *
	 * @param msg
	 */
	public void log(String msg) {
		if (Config.accessLogEnable == false) return ;
		if (_printWriter != null) {
			_printWriter.println(msg) ;
			_printWriter.flush() ;
		}
	}
}
