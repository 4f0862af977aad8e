/*
 * Writes request header dumps to an hourly file named from the request-header log directory, the
 * agent name, "_request_header_" and a yyyyMMdd_HH stamp. A single lazily created instance opens
 * the file in its constructor. Later rotation happens only when logFileCheck is called again,
 * while log writes to whichever file is open. Both methods do nothing while
 * Config.loggingRequestHeaderInfoEnable is false.
 */
package com.dalrimex.j2ee.agent.log;

import com.dalrimex.j2ee.agent.AgentInfo;
import com.dalrimex.j2ee.agent.config.Config;
import com.dalrimex.j2ee.agent.util.TimeUtil;
import com.dalrimex.j2ee.agent.util.Util;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;

public class RequestHeaderInfoLogger {

	private PrintWriter writer = null;
	private String logPrefix = null;

	private static RequestHeaderInfoLogger instance = null;
	
	private String currentHour = "";
	
	private RequestHeaderInfoLogger() {
		initLogPath();
	}

	public static synchronized RequestHeaderInfoLogger getInstance() {
		
		if(instance == null)
		{
			instance = new RequestHeaderInfoLogger();
		}
		return instance;
	}

	private void initLogPath()
	{
		logPrefix = new StringBuffer(String.valueOf(Config.getRequestHeaderLogDir())).append(File.separator).append(Config.getAgentName()).append("_request_header_").toString();
		logFileCheck();
	}

	public void logFileCheck()
	{
		//logger disabled
		 if(!Config.loggingRequestHeaderInfoEnable) return;
		
		String hour = TimeUtil.formatNow("yyyyMMdd_HH"); 
		
		// currentHour is set before the open, so a failed open is not retried until the next hour,
		// and log drops entries meanwhile because writer is null.
		if(currentHour.equals(hour)) return;
		currentHour = hour;
		
		String logFile = new StringBuffer(String.valueOf(logPrefix)).append(currentHour).append(".log").toString();
		if(writer!=null)
		{
			this.writer.close();
		}
		
		try
		{
            // Checked before FileWriter creates the file, so the two header lines go only into a
            // new file.
            boolean isFileExists = new File(logFile).exists();
			writer = new PrintWriter(new FileWriter(logFile,true));
			if(!isFileExists)
			{
				writer.println("# Request Header Infomation Log");
				writer.println(new StringBuffer("# Version : ").append(AgentInfo.VERSION).toString());
			}
		}
		catch(IOException e)
    	{
			Logger.error(new StringBuffer("RequestHeaderInfoLogger logfile create error : ").append(logFile).append("\n").append(Util.excpetionToStacktraceString(e)).toString());
			writer = null;
    	}
		catch(Exception e)
    	{
			// Any other failure is reported the same way, with stack trace text, and leaves writer
			// null instead of propagating out of the constructor.
			Logger.error(new StringBuffer("RequestHeaderInfoLogger logfile create error : ").append(logFile).append("\n").append(Util.excpetionToStacktraceString(e)).toString());
			writer = null;
    	}
		return;
	}
	
    protected void finalize() 
    {
        if(writer!=null) writer.close();
    }
    
    /**
     * Synchronized so the separator line and the message of one entry stay together. Each entry is
     * preceded by a blank line and ">> " with a millisecond timestamp.
     */
    public synchronized void log(String msg) 
    {      
   	 //logger disabled
   	 if(!Config.loggingRequestHeaderInfoEnable) return;

   	 if(writer!= null) 
    	{
    		writer.println(new StringBuffer("\n>> ").append(TimeUtil.formatNow("yyyy-MM-dd HH:mm:ss:SSS")).toString());
    		writer.println(msg);
    	    writer.flush();      
    	}
	}

}
