/*
 * Appends performance records to one log file per day through a single shared instance that the
 * synchronized getInstance creates. The constructor builds the path prefix once and opens today's
 * file through rotateLogFile, and writeLine writes to whatever writer is currently open.
 * rotateLogFile reopens only when the formatted date differs from currentDate, and writeLine never
 * calls it, so callers must invoke it to move to a new day.
 */
package com.dalrimex.j2ee.agent.log;

import com.dalrimex.j2ee.agent.AgentInfo;
import com.dalrimex.j2ee.agent.config.Config;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Calendar;

public class PerformanceLog 
{
	private PrintWriter writer=null;
	private String pathPrefix=null; 
	private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd");
	
	private static PerformanceLog  instance=null ;
	private String currentDate="";
	private PerformanceLog()
	{
		initLogPath();
	}
	public synchronized  static PerformanceLog  getInstance()
	{
		if( instance == null)
		{
			instance = new PerformanceLog ();
		}
		return  instance ;
	}
	
	/**
	 * The static Config.performanceLogDir wins when set, otherwise Config.getPerformanceLogDir()
	 * is used, so files are named prefix + yyyyMMdd + ".log".
	 */
	private void initLogPath(){
		if(Config.performanceLogDir ==null)
			pathPrefix=Config.getPerformanceLogDir()+File.separator+Config.getAgentName()+"_perf_";			
		else
			pathPrefix=Config.performanceLogDir+File.separator+Config.getAgentName()+"_perf_";			
		rotateLogFile();
					
	}
	public void rotateLogFile(){
		if(!Config.performanceLogEnable)
			return;
		String date=dateFormat.format(Calendar.getInstance().getTime());
		//if the date is not changed, no rotation
		if(currentDate.equals(date))
			return;
		// Recorded before the open attempt, so a failed open is not retried until the date
		// changes.
		currentDate=date;
		String logfile=pathPrefix+date+".log";
		if(writer!=null)
			writer.close();
		try{
			File f=new File(logfile);
			boolean exist=f.exists();
			// FileWriter is opened in append mode, so a restart on the same day keeps earlier
			// lines, and the header goes out only when the file did not exist beforehand.
			writer=new PrintWriter(new FileWriter(logfile,true));
			if(!exist){
				writer.println("# Performance Log");
				writer.println("# Version : "+AgentInfo.VERSION);
				writer.println(
					    "# Time(YYYY/MM/DD HH:MM:SS)," +
					    " Host name,Agent Name," +
					    " Call Count," +
					    " Fail Count," +
					    " RPS," +
					    " TPS," +
					    " Responce Time Avg," +
					    " DB Wait Time Avg," +
					    " SQL Time Avg,Fetch Time Avg," +
					    " File I/O Time Avg," +
					    " Socket I/O Time Avg," +
					    " Network I/O Time Avg," +
					    " Application Time Avg," +
					    " Total Heap Size(MB),"+
					    "Used Heap Size(MB)," +
					    " Heap Usage(%)," +
					    "JDBC Connection Total," +
					    " JDBC Connection Used," +
					    " JDBC Connection Pool Usage(%)"
					);
			}
			
		}catch(IOException e){
			Logger.error("Performance logfile create error : "+logfile);
			// With a null writer, writeLine drops lines silently.
			writer=null;
		}
		
	}
	protected void finalize(){
		if(writer!=null)
			writer.close();
	}
	
	public void writeLine(String str){
		if(!Config.performanceLogEnable)
			return;
		if(writer!=null){						
			 writer.println(str);
			 // Flushing after each line puts every record on disk even if the writer is never
			 // closed.
			 writer.flush();
		}
	}	
}
