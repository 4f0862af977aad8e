/*
 * Appends access records to an hourly file named from a directory, the agent name, "_access_" and
 * a yyyyMMdd_HH stamp. A single lazily created instance opens the file in its constructor through
 * logFileCheck. After that, log only writes to the writer that is currently open, so the file
 * changes hour only when a caller invokes logFileCheck again. A new file starts with a version
 * line and a CSV column header, and nothing is written while Config.accessLogEnable is false.
 */
package com.dalrimex.j2ee.agent.log;

import com.dalrimex.j2ee.agent.AgentInfo;
import com.dalrimex.j2ee.agent.config.Config;
import com.dalrimex.j2ee.agent.util.TimeUtil;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;

/**
 * Writes the hourly access log.
 */
public class AccessLogger {

	private PrintWriter writer = null;
	private String logPrefix = null;
 
	private static AccessLogger instance = null;
	/**
	 * Hour stamp of the open file; it starts empty, so the first enabled check always opens a
	 * file.
	 */
	private String currentHour = "";
	private AccessLogger() 
	{
		initLogPath();
	}

	public static synchronized AccessLogger getInstance() {
		
		if(instance == null)
		{
			instance = new AccessLogger();
		}
		return instance;
	}

	private void initLogPath()
	{
		// An explicitly set directory takes precedence; otherwise Config.getAccessLogDir supplies
		// one.
		if(Config.accessLogDir == null )
		{
			logPrefix = new StringBuffer(String.valueOf(Config.getAccessLogDir())).append(File.separator).append(Config.getAgentName()).append("_access_").toString();
		}
		else
		{
			logPrefix = new StringBuffer(String.valueOf(Config.accessLogDir)).append(File.separator).append(Config.getAgentName()).append("_access_").toString();
		}
		logFileCheck();
	}

	public void logFileCheck()
	{
		//logger disabled
		if(!Config.accessLogEnable) return;
		
		String hour = TimeUtil.formatNow("yyyyMMdd_HH");
		
		
		// currentHour is updated before the open is attempted, so if the open fails, writer stays
		// null and log drops records until the hour changes.
		if(currentHour.equals(hour)) return;
		currentHour = hour;
		String logFile = new StringBuffer(String.valueOf(logPrefix)).append(hour).append(".log").toString();
		if(writer!=null)
		{
			this.writer.close();
		}
		
		try
		{
            // Existence is tested before FileWriter creates the file, so the header goes only into
            // new files, and reopening an existing hour appends without repeating it.
            boolean isFileExists = new File(logFile).exists();
			
	        writer = new PrintWriter(new FileWriter(logFile,true));
	        if(!isFileExists)
	        {
		        writer.println("# Access Log");
		        writer.println(new StringBuffer("# Version : ").append(AgentInfo.VERSION).toString());
		        // print followed by println keeps the whole column list on one line.
		        writer.print("Date(YYYY/MM/DD HH:MM:SS),Name,ContainerName,Hostname,Ip,Port,Domain,URL,Method,RemoteIP,BrowserInfo,SessionID,QuavilixSessionID,Status,exceptionCount,exceptionMesssage,ElapsedTime");
		        writer.println(",DbWaitTime,SqlTime,FetchTime,FioTime,SioTime,NioTime,JdbcGetPhysicalConnections,JdbcGetConnections,JdbcSqlExecutions,JdbcSelectRowCnt,JdbcInsertRowCnt,JdbcUpdateRowCnt,JdbcDeleteRowCnt,JdbcConnectionLeakCnt,CpuTime,UserCpuTime,QueryString");
	        }
		}
		catch(IOException e)
    	{
			Logger.error(new StringBuffer("Access logfile create error : ").append(logFile).toString());
			writer = null;
    	}
	}
	
    protected void finalize() 
    {
        if(writer!=null) writer.close();
    }
   
    public void log(String msg)  
    {
   	 //logger disabled
   	 if(!Config.accessLogEnable) return;

      	if(writer!= null) 
       	{
        	// Flushing each line keeps the file current at the cost of one write per record.
        	writer.println(msg);
        	writer.flush();      
      	}
	}
	
}
