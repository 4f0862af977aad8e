/*
 * Writes access records to a CSV-style file that rotates hourly, through one shared instance
 * created lazily. The constructor derives a base path from the configured directory and the agent
 * name, then calls logFileCheck, which opens the file for the current hour. A new file gets a
 * comment header and a column line, while an existing file for that hour is appended to without
 * one. log never rotates, so the file changes hour only when logFileCheck runs again.
 */
package com.dalrimex.j2ee.agent.log;

import com.dalrimex.j2ee.agent.AgentInfo;
import com.dalrimex.j2ee.agent.config.Config;
import com.dalrimex.j2ee.agent.util.DateUtil;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;

public class AccessLogger{
	private PrintWriter writer = null;
	private String basePath = null;
	private static AccessLogger instance = null;
	private String lastHour = "";

	private AccessLogger(){
		init();
	}
	
	public synchronized static AccessLogger getInstance(){
		if(instance == null) instance = new AccessLogger();
		return instance;
	}

	private void init(){
		if(Config.accessLogDir == null) {
			// When the field is null, Config.getAccessLogDir() supplies the directory; either way
			// the path ends in "_access_" so the hour stamp can be appended.
			basePath = Config.getAccessLogDir()+File.separator+Config.getAgentName()+"_access_";
		}else {
			basePath = Config.accessLogDir+File.separator+Config.getAgentName()+"_access_";	
		}
		logFileCheck();
	}
	
	public void logFileCheck() {
		if(!Config.accessLogEnable) return;
		
		String nowTimeStamp = DateUtil.format("yyyyMMdd_HH");
		// Checks within the same clock hour give equal "yyyyMMdd_HH" stamps, so only the first of
		// them reopens the file.
		if(lastHour.equals(nowTimeStamp)) return;

		lastHour = nowTimeStamp;
		String ymdh = nowTimeStamp;

		String logFilename = basePath + ymdh + ".log";
		
		// The previous hour's writer is closed before it is replaced.
		if(writer != null){
			writer.close();
		}
		
		try {
			File logFile =  new File(logFilename);
			// Existence is tested before FileWriter creates the file; testing afterwards would
			// always find it and skip the header.
			boolean existFile = logFile.exists();
			// Append mode lets a reopen within the same hour continue the existing file.
			writer = new PrintWriter(new FileWriter(logFilename, true));
			if(!existFile) {
				writer.println("# Access Log");
				writer.println("# Version : "+ AgentInfo.version );
			
				writer.print("Date(YYYY/MM/DD HH:MM:SS),Name,ContainerName,Hostname,Ip,Port,Domain,URL,Method,RemoteIP,BrowserInfo,SessionID,QuavilixSessionID,Status,exceptionCount,exceptionMesssage,ElapsedTime");
				writer.println(",DbWaitTime,SqlTime,FetchTime,FioTime,SioTime,NioTime,JdbcGetPhysicalConnections,JdbcGetConnections,JdbcSqlExecutions,JdbcSelectRowCnt,JdbcInsertRowCnt,JdbcUpdateRowCnt,JdbcDeleteRowCnt,JdbcConnectionLeakCnt,CpuTime,UserCpuTime,QueryString");
			}
		} catch (IOException e) {
			Logger.error("Access logfile create error : " + logFilename) ;
			// lastHour is already updated, so log stays a no-op until the next hour's check tries
			// again.
			writer = null;
		}
	}

	@Override
	protected void finalize(){
		if(writer != null){
			writer.close();
		}
	}

	public void log(String logStr){
		if(!Config.accessLogEnable) return;
		
		if(writer != null){
			writer.println(logStr);
			writer.flush();
		}
	}
}
