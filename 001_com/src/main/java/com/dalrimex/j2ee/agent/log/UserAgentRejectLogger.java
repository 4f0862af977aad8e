/*
 * Records rejected requests in an hourly file named from a reject log directory, the agent name,
 * "_reject_" and a yyyyMMdd_HH stamp. A single lazily created instance opens the file in its
 * constructor, and later hour changes take effect only when logFileCheck is called again. Unlike
 * the other hourly loggers, log does not check the enable flag itself; it writes whenever a writer
 * is open.
 */
package com.dalrimex.j2ee.agent.log;

import com.dalrimex.j2ee.agent.AgentInfo;
import com.dalrimex.j2ee.agent.config.Config;
import com.dalrimex.j2ee.agent.util.TimeUtil;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;

public class UserAgentRejectLogger {

	private PrintWriter writer = null;
	private String logPrefix = null;
	private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd");

	private static UserAgentRejectLogger instance = null;
	
	private String currentHour = "";
	
	private UserAgentRejectLogger() {
		initLogPath();
	}

	public static synchronized UserAgentRejectLogger getInstance() {
		
		if(instance == null)
		{
			instance = new UserAgentRejectLogger();
		}
		return instance;
	}

	private void initLogPath()
	{
		// An explicitly configured path takes precedence over Config.getRejectLogDir.
		if(Config.userAgentRejectLogPath == null )
		{
			logPrefix = new StringBuffer(String.valueOf(Config.getRejectLogDir())).append(File.separator).append(Config.getAgentName()).append("_reject_").toString();
		}
		else
		{
			logPrefix = new StringBuffer(String.valueOf(Config.userAgentRejectLogPath)).append(File.separator).append(Config.getAgentName()).append("_reject_").toString();
		}
		logFileCheck();
	}

	/**
	 * Synchronized with log, so rotation cannot close the writer while a line is being written.
	 */
	public synchronized void logFileCheck()
	{
		 //logger disabled
		 if(!Config.userAgentRejectLogEnable) return;
		
		String hour = TimeUtil.formatNow("yyyyMMdd_HH"); 
		
		// The hour is recorded before the open, so a failed open leaves writer null and is not
		// retried until the next hour.
		if(currentHour.equals(hour)) return;
		currentHour = hour;
		
		String logFile = new StringBuffer(String.valueOf(logPrefix)).append(currentHour).append(".log").toString();
		if(writer!=null)
		{
			this.writer.close();
		}
		
		try
		{
            boolean isFileExists = new File(logFile).exists();
			
	        writer = new PrintWriter(new FileWriter(logFile,true));
	        if(!isFileExists)
	        {
		        writer.println("# User-Agent Reject Log");
		        writer.println(new StringBuffer("# Version : ").append(AgentInfo.VERSION).toString());
		        // The column header is flushed immediately, so a new file shows its header before
		        // any record arrives.
		        writer.println("# Date(YYYY/MM/DD HH:MM:SS),Reject Type,Client IP,Remote IP,User ID,Method,Application session ID,Quavilix Session ID,New Quavilix Session,uri,Query String,[User-Agent]");
		        writer.flush();
	        }
		}
		catch(IOException e)
    	{
			Logger.error(new StringBuffer("User-Agent logfile create error : ").append(logFile).toString());
			writer = null;
    	}
    }
	
    protected void finalize() 
    {
        if(writer!=null) writer.close();
    }
    
    /**
     * Output errors are swallowed, so a logging failure never interrupts the caller.
     */
    public synchronized void log(String msg)  
    {
    	try
    	{
    		if(writer!= null) 
    		{
    		    writer.println(msg);
    		    writer.flush();
    		}
    	}
    	catch(Exception e) 
    	{
        }
	}
}
