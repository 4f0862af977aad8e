/*
 * Records rejected requests in a CSV-style file that rotates hourly, held by one shared instance
 * created lazily. The base path comes from Config.userAgentRejectLogPath or, when that is null,
 * from Config.getRejectLogDir(). logFileCheck opens the current hour's file in append mode and
 * writes a header and column line only when the file is new. logFileCheck and log are both
 * synchronized on the instance, so rotation cannot close the writer while a line is being written.
 */
package com.dalrimex.j2ee.agent.log;

import com.dalrimex.j2ee.agent.AgentInfo;
import com.dalrimex.j2ee.agent.config.Config;
import com.dalrimex.j2ee.agent.util.DateUtil;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;

public class UserAgentRejectLogger{
	private PrintWriter writer = null;
	private String basePath = null;
	private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd");
	private static UserAgentRejectLogger instance = null;
	private String lastHour = "";

	private UserAgentRejectLogger(){
		init();
	}
	
	public synchronized static UserAgentRejectLogger getInstance(){
		if(instance == null) instance = new UserAgentRejectLogger();
		return instance;
	}
	
	private void init(){
		if(Config.userAgentRejectLogPath == null) {
			basePath = Config.getRejectLogDir()+File.separator+Config.getAgentName()+"_reject_";
		}else {
			basePath = Config.userAgentRejectLogPath+File.separator+Config.getAgentName()+"_reject_";	
		}
		
		logFileCheck();
	}
	
	public synchronized void logFileCheck() {
		if(!Config.userAgentRejectLogEnable) return;
		
		String nowTimeStamp = DateUtil.format("yyyyMMdd_HH");
		// Repeated checks within one clock hour return here without touching the file.
		if(lastHour.equals(nowTimeStamp)) return;

		lastHour = nowTimeStamp;
		String ymdh = nowTimeStamp;
		String logFilename = basePath + ymdh + ".log";
		
		if(writer != null){
			writer.close();
		}
		
		try {
			File logFile =  new File(logFilename);
			// Existence is tested before opening, since opening creates the file.
			boolean existFile = logFile.exists();
			writer = new PrintWriter(new FileWriter(logFilename, true));
			if(!existFile) {
				writer.println("# User-Agent Reject Log");
				writer.println("# Version : "+ AgentInfo.version );
				writer.println("# Date(YYYY/MM/DD HH:MM:SS),Reject Type,Client IP,Remote IP,User ID,Method,Application session ID,Quavilix Session ID,New Quavilix Session," +
							   "uri,Query String,[User-Agent]");
				// The header is flushed at once, so a new file shows its columns before any
				// record.
				writer.flush();
			}
		} catch (IOException e) {
			Logger.error("User-Agent logfile create error : " + logFilename);
			// The writer stays null, and log writes nothing until the next hour's check succeeds.
			writer = null;
		}
	}

	@Override
	protected void finalize(){
		if(writer != null){
			writer.close();
		}
	}

	/**
	 * Each line is flushed at once; write errors are swallowed.
	 */
	public synchronized void log(String log){
		try{
			if(writer != null){
				writer.println(log);
				writer.flush();
			}
		}catch (Exception e) {
		}
	}
}
