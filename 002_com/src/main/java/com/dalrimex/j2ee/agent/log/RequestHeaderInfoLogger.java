/*
 * Appends request header records to a file that rotates hourly, through one shared instance
 * created lazily. The constructor fixes the base path from the configured directory and the agent
 * name, then calls logFileCheck, which opens the current hour's file and writes a two-line header
 * if the file is new. log writes a millisecond timestamp line followed by the message and flushes;
 * it never rotates, so the hour changes only when logFileCheck runs again. Both methods return at
 * once while request header logging is disabled.
 */
package com.dalrimex.j2ee.agent.log;

import com.dalrimex.j2ee.agent.AgentInfo;
import com.dalrimex.j2ee.agent.config.Config;
import com.dalrimex.j2ee.agent.util.DateUtil;
import com.dalrimex.j2ee.agent.util.Util;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;

public class RequestHeaderInfoLogger{
	private PrintWriter writer = null;
	private String basePath = null;
	private static RequestHeaderInfoLogger instance = null;
	private String lastHour = "";

	private RequestHeaderInfoLogger(){
		init();
	}
	
	public synchronized static RequestHeaderInfoLogger getInstance(){
		if(instance == null) instance = new RequestHeaderInfoLogger();
		return instance;
	}

	private void init(){
		basePath = Config.getRequestHeaderLogDir()+File.separator+Config.getAgentName()+"_request_header_";
		logFileCheck();
	}
	
	public void logFileCheck() {
		if(!Config.loggingRequestHeaderInfoEnable) return;
		
		String nowTimeStamp = DateUtil.format("yyyyMMdd_HH");
		// An unchanged "yyyyMMdd_HH" stamp keeps the current writer open.
		if(lastHour.equals(nowTimeStamp)) return;

		lastHour = nowTimeStamp;
		String ymdh = nowTimeStamp;

		String logFilename = basePath + ymdh + ".log";
		
		if(writer != null){
			writer.close();
		}
		
		try {
			File logFile =  new File(logFilename);
			// Existence is tested before FileWriter creates the file, so the header goes only into
			// a new file.
			boolean existFile = logFile.exists();
			writer = new PrintWriter(new FileWriter(logFilename, true));
			if(!existFile) {
				writer.println("# Request Header Infomation Log");
				writer.println("# Version : "+ AgentInfo.version );
			}
		} catch (IOException e) {
			Logger.error("RequestHeaderInfoLogger logfile create error : " + logFilename +"\n"+ Util.excpetionToStacktraceString(e)) ;
			// A null writer makes log a no-op until the next hour's check, since lastHour is
			// already set.
			writer = null;
		} catch (Exception e) {
			Logger.error("RequestHeaderInfoLogger logfile create error : " + logFilename + "\n" + Util.excpetionToStacktraceString(e));
			writer = null;
		}
	}

	@Override
	protected void finalize(){
		if(writer != null){
			writer.close();
		}
	}
	
	public synchronized void log(String logMessage){
		if(!Config.loggingRequestHeaderInfoEnable) return;
		
		if(writer != null){
			
			// The leading newline leaves a blank line between records.
			String date = "\n" + ">> " + DateUtil.format("yyyy-MM-dd HH:mm:ss:SSS") ;
		
			writer.println(date);
			writer.println(logMessage);
			writer.flush();
		}
	}
}
