/*
 * Writes agent log lines to a shared append-mode file or to standard output, and also holds file
 * helpers for dumps and thread dumps. Each level method calls write, which builds the line through
 * formatMessage and turns tracing off on the current thread while writing. write sends the line to
 * the console when asked or when Config.isConsoleOutPut is set, and otherwise to the file writer,
 * which is opened lazily. The dump helpers resolve names under Config.getDumpDir(), and the read
 * and delete helpers act only on files whose canonical path lies under that directory.
 */
package com.dalrimex.j2ee.agent.log;

import com.dalrimex.j2ee.agent.config.Config;
import com.dalrimex.j2ee.agent.entity.TraceObjects;
import com.dalrimex.j2ee.agent.thread.TraceThread;
import com.dalrimex.j2ee.agent.util.DateUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

public class Logger {
	
	private static PrintWriter writer = null;
	private static SimpleDateFormat dateFormat = new SimpleDateFormat("[yyyy-MM-dd,HH:mm:ss]");
	public static String className = Logger.class.getName();
	
	public static void debug(String msg)
	{
		write("Debug", msg, false);
	}
	
	public static void debug(String msg, boolean write2File){
		write("Debug", msg, false);
	}
	
	public static void info(String msg){
		write("Info", msg, false);
	}

	public static void info(String msg, boolean write2console)
	{
		write("Info", msg, write2console);
	}
	
	public static void warn(String msg, boolean write2console)
	{
		write("Warn", msg, write2console);
	}
	
	public static void warn(String msg)
	{
		write("Warn", msg, false);
	}
	
	public static void error(String msg)
	{
		write("error", msg, false);
	}
	
	public static void error(String msg, boolean write2file)
	{
		write("error", msg, write2file);
	}
	
	/**
	 * Logs a banner line through info, filled with '-' for level 1 and '=' for any other level; a
	 * null title gives 73 fill characters and nothing else.
	 */
	public static void logTitle(String title, int level)
	{
		int defaultLength = 73;
		StringBuffer msg = new StringBuffer();
		if(title != null)
		{
			if(level == 1)
			{
				msg.append("-- ");
			}
			else
			{
				msg.append("== ");
			}
			
			msg.append(title + " ");
			// The fill loop counts from title length plus 2 up to 73. Example: title "Start" at
			// level 1 gives "-- Start " followed by 66 dashes, 75 characters in all.
			for(int i=title.length()+2;i < defaultLength; i++)
			{
				if(level == 1)
				{
					msg.append("-");
				}
				else
				{
					msg.append("=");
				}
			}
			info(msg.toString());
		}
		else
		{
			for(int i=0;i < defaultLength; i++)
			{
				if(level == 1)
				{
					msg.append("-");
				}
				else
				{
					msg.append("=");
				}
			}
			
			info(msg.toString());
		}
		
	}
	
	private static void write(String level, String msg, boolean write2console){
		String logMessage = formatMessage(level, msg);
		
		// Tracing on this thread's trace objects is turned off while the line is written and
		// turned on again afterwards; the empty catch means an output failure still reaches that
		// step.
		TraceObjects trObject = TraceThread.getThreadTraceObjects();
		if(trObject != null)
			trObject.traceEnable = false;  //logging
		
		try{
			// Either the per-call flag or the global setting sends the line to the console instead
			// of the file.
			boolean writeConsole =  write2console || Config.isConsoleOutPut; 
			if(writeConsole)
			{
				System.out.println(logMessage);
			}
			else
			{
				// openWriter is synchronized and tests for null again, so concurrent first calls
				// create only one writer.
				if(writer == null)
					openWriter();

				if(writer != null)
				{
					// Locking on the writer keeps lines from different threads whole.
					synchronized(writer)
					{
						writer.println(logMessage);
						writer.flush();
					}
				}
				else if(writer == null)
				{
					// If the file cannot be opened the line still appears on the console, and each
					// later write tries to open the file again.
					System.out.println(logMessage);
				}
			}
		}catch (Exception e) {}
		
		if(trObject != null)
			trObject.traceEnable = true;
	}
	
	/**
	 * Without a file writer, each call returns a new PrintWriter over System.out.
	 */
	public static PrintWriter getLogWriter(){
		if(writer == null)
			return new PrintWriter(System.out);
		else 
			return writer;
	}
	
	/**
	 * For a directory, deletes only its direct entries (a non-empty subdirectory stays) and keeps
	 * the directory itself; anything else is deleted as a single file. Every failure is ignored.
	 */
	public static void deleteFile(String fileName){
		File file = null;
		try { file = new File(fileName);}catch (Exception e) {file = null;}
		if(file != null){
			if(file.isDirectory()){
				File[] fileList= null;
				try { fileList = file.listFiles(); } catch (Exception e) {fileList = null;}
				for(int i=0;fileList != null && i < fileList.length; i++){
					try { fileList[i].delete();} catch (Exception e) {}
				}
			}else{
				try { file.delete();}catch (Exception e) {}
			}
		}
	}
	/**
	 * Each call creates a dump file named from the agent name and the current second; the caller
	 * owns the stream and must close it. Two calls within the same second get the same name, and
	 * the second truncates the first.
	 */
	public static PrintStream getDumpStream() throws FileNotFoundException
	{
		SimpleDateFormat dumpFormat = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss");  
		String dumpName = Config.getDumpDir() + File.separator + Config.getAgentName() + "_" + dumpFormat.format(new Date(System.currentTimeMillis())) + ".dmp";
		FileOutputStream fos = new FileOutputStream(dumpName);
		PrintStream ps = new PrintStream(fos);
		return ps;
	}
	
	/**
	 * Joins the ".dmp" entries as name,size separated by '/', in listFiles order; for example
	 * a.dmp of 10 bytes and b.dmp of 20 give "a.dmp,10/b.dmp,20". The result is empty when the
	 * directory is missing or holds no dump files.
	 */
	public static String getDumpFileList() throws FileNotFoundException
	{
		StringBuffer stringBuffer = new StringBuffer();
		String dumpName;
		File fileList = new File(Config.getDumpDir());
		File[] files = fileList.listFiles();
		if(files != null){
			for (int i = 0 ; i < files.length ; i++) {
					if(files[i].getName().endsWith(".dmp")){
						dumpName = files[i].getName()+ ","+files[i].length();
						if (stringBuffer.length() > 0 ) {
							stringBuffer.append("/"+dumpName);
						}else {
							stringBuffer.append(dumpName);
						}
					}
			}
			
			return stringBuffer.toString();
		}else {
			return stringBuffer.toString();
		}
	}
	
	/**
	 * The file is deleted only when it resolves inside the dump directory; the refreshed list is
	 * returned either way.
	 */
	public static String deleteDumpFile(String file) throws FileNotFoundException{
		String fileName = Config.getDumpDir() + File.separator + file;
		File delFile = new File(fileName);
		if(isInDumpDir(delFile))
			delFile.delete();
		return getDumpFileList();
	}

	/**
	 * Canonical paths resolve ".." segments, and the trailing separator stops a sibling such as
	 * "dumps2" from matching the base "dumps". Any IOException counts as outside.
	 */
	private static boolean isInDumpDir(File file) {
		try {
			String base = new File(Config.getDumpDir() + File.separator).getCanonicalPath();
			if(!base.endsWith(File.separator))
				base = base + File.separator;
			return file.getCanonicalPath().startsWith(base);
		} catch (IOException e) {
			return false;
		}
	}
	/**
	 * A null or empty array writes nothing; write failures are ignored and the stream is closed in
	 * finally.
	 */
	public static void saveFileContents(byte[] fileBytes, String responseFileName ){
		if (fileBytes != null && fileBytes.length > 0  ) {
				FileOutputStream fos = null;
			try {
				fos =new FileOutputStream(responseFileName);
				fos.write(fileBytes);
			} catch (Exception e) {
			}finally {
				if(fos !=null )
					try {
						fos.close();
					} catch (Exception e2) {
					}
			}
		}
	}
	
	/**
	 * Returns the whole file only when it lies in the dump directory, is readable and is at most
	 * 10 * 1024 * 1024 = 10485760 bytes. A larger file yields the bytes of a "File Size Over : n"
	 * message instead. A file outside the directory or unreadable yields null, as does any read
	 * error.
	 */
	public static byte[] getDumpFileContents(String type ) {
			String fileUrl = Config.getDumpDir() + File.separator + type;
			File file = new File(fileUrl);
			byte[] bytes = null ;
			FileInputStream fis = null;
			try {
				if (isInDumpDir(file) && file.canRead() ) {
					int defaultDumpFileMaxSize = 10 * 1024 * 1024;
					int requestFileSize = (int)file.length();
					if(requestFileSize >  defaultDumpFileMaxSize)
					{
						StringBuilder maxSizeBuffer = new StringBuilder();
						maxSizeBuffer.append("File Size Over : "+ requestFileSize);
						return maxSizeBuffer.toString().getBytes();
					}
					
					bytes = new byte[requestFileSize];
					fis = new FileInputStream(file);
					fis.read(bytes);
				}
			} catch (Exception e) {
				bytes = null;
			}finally{
				// When no stream was opened fis is null, and the resulting exception is swallowed
				// like a close failure.
				try {fis.close();} catch (Exception e) 	{}
			}
			return bytes;
	}
	
	
	/**
	 * The lock plus the null test lets only the first caller create the writer; the file is opened
	 * in append mode.
	 */
	private static synchronized void openWriter(){
		if(writer == null){
			try {
				writer = new PrintWriter(new FileWriter(Config.getAgentLogFileName(), true));
			} catch (Exception e) {
				e.printStackTrace();
				// Leaving the writer null makes the next write try again.
				writer = null;
			}				
		}
	}
	
	/**
	 * Opens, appends to and closes the named file on every call; the class-wide lock serializes
	 * concurrent dumps, and errors are ignored.
	 */
	public static synchronized void writeThreadDump(String fileName, String threadDumpStr){
		try {
			PrintWriter thWriter = new PrintWriter(new FileWriter(fileName, true));
			thWriter.println(threadDumpStr);
			thWriter.flush();
			thWriter.close();
		} catch (Exception e) { }
	}
		
	private static String formatMessage(String level, Object msg){
		StackTraceElement[] elems = extract(new Throwable(), className, 10);
		if(0 < elems.length){
			StringBuffer buf = new StringBuffer();
			StackTraceElement e = elems[0];
			buf.append(" [" + level + "]");
			
			int lastIndex = e.getClassName().lastIndexOf(".");
			if(lastIndex > -1) {
				String className = e.getClassName();
				int classNameLength = className.length();
				buf.append(" [" + className.substring(lastIndex + 1, classNameLength));
			}else {
				buf.append(" [" + e.getClassName());
			}
			
			buf.append(".java:" + e.getLineNumber() + "] ");
			buf.append(msg);
			return "[" + DateUtil.format("yyyy-MM-dd HH:mm:ss") + "]" + buf.toString();
		}
		return null;
	}
	
	
    /**
     * Uses the same frame search as in Console, so the first frame returned is the code that
     * called a Logger method. With 10 wanted and only 3 frames after start, 3 are returned.
     */
    public static StackTraceElement[] extract(Throwable throwable, String className, int numWantedEntries){
    	if(throwable == null){
    		return null;
    	}
    	final StackTraceElement[] allEntries = throwable.getStackTrace();
        int start = -1;
        int offset = 0;
        /* Find the first instance of this class in the stack trace */
        for(int i = 0; i < allEntries.length; i++){
            String cls = allEntries[i].getClassName();
            if(isInFrameworkSpace(cls, className)){
                start = offset + 1;
            } else if(start != -1) {
                break;
            }
            offset++;
        }
        if(start == -1){
            return null;
        }
        /* We now have the first interesting entry, find the number from there */
        final int maxAvailable = allEntries.length - start;
        final int actualLength = (numWantedEntries < maxAvailable ? numWantedEntries : maxAvailable);
        final StackTraceElement[] ret = new StackTraceElement[actualLength];
        /* Copy the contents of the actual interesting data */
        for(int i = 0; i < ret.length; i++){
            ret[i] = allEntries[start+i];
        }
        return ret;
    }
    /**
     * Besides the given class, two fixed names also count as logging frames here.
     */
    public static boolean isInFrameworkSpace(String cls, String className){
        if(cls.equals(className) || cls.equals("org.apache.log4j.Category") || cls.equals("com.dalrimex.common.log")){
            return true;
        }
        return false;
    }

}
