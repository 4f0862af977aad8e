/*
 * Writes the agent's own diagnostic log and manages files in the configured dump directory. Each
 * level method hands its message to logMessage, which prefixes a timestamp, the level word and the
 * caller's simple class name and line number. The line goes to standard output when the caller
 * asks for it or when Config.isConsoleOutPut is set. Otherwise it goes to an append-mode file
 * writer that checkLogFile opens lazily, with standard output as the fallback. Dump helpers that
 * take a file name from a caller canonicalize the resulting path and act only inside the dump
 * directory.
 */
package com.dalrimex.j2ee.agent.log;

import com.dalrimex.j2ee.agent.config.Config;
import com.dalrimex.j2ee.agent.entity.TraceObjects;
import com.dalrimex.j2ee.agent.thread.TraceThread;
import com.dalrimex.j2ee.agent.util.TimeUtil;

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

/**
 * Logging Utils
 *
 */
public class Logger {
	/**
	 * Shared by all threads; once opened by checkLogFile, no method here closes or replaces it.
	 */
	private static PrintWriter pw = null ;
	private static SimpleDateFormat headingDate = new SimpleDateFormat("[yyyy-MM-dd,HH:mm:ss]");	//log time data format

	public static String FQCN = Logger.class.getName() ;			// get full qualify class name


	public static void debug(String msg) {
		logMessage("Debug", msg, false) ;
	}

	public static void debug(String msg, boolean stdout) {
		logMessage("Debug", msg, stdout) ;
	}

	public static void info(String msg) {
		logMessage("Info", msg, false) ;
	}

	public static void info(String msg, boolean stdout) {
		logMessage("Info", msg, stdout) ;
	}

	public static void warn(String msg, boolean stdout) {
		logMessage("Warn", msg, stdout) ;
	}

	public static void warn(String msg) {
		logMessage("Warn", msg, false) ;
	}

	public static void error(String msg) {
		logMessage("error", msg, false) ;
	}

	public static void error(String msg, boolean stdout) {
		logMessage("error", msg, stdout) ;
	}


	public static void logTitle(String msg ,int gubun) {
		// Example: msg "Start" with gubun 1 gives "-- Start " (9 chars), then one dash for each i
		// from 7 to 72, that is 66 dashes, for 75 chars in all. A null msg gives 73 fill
		// characters, and any gubun other than 1 uses "=" instead of "-".
		int maxLen = 73;

		StringBuffer sb = new StringBuffer();
		if(msg != null)
		{

				if(gubun == 1){
				sb.append("-- ");
			}
			else
			{
				sb.append("== ");
			}
			sb.append(msg + " ");

			for(int i=msg.length() + 2; i<maxLen;i++){

				if(gubun == 1){
					sb.append("-");
				}
				else{
					sb.append("=");
				}
			}
			info(sb.toString());
		}
		else
		{
			for(int i=0; i<maxLen;i++){

				if(gubun == 1){
					sb.append("-");
				}
				else{
					sb.append("=");
				}
			}
			info(sb.toString());
		}

	}

	/**
	 * logging file
	 *
	 * @param msg
	 * @param bStdout
	 */
	private static void logMessage(String level, String msg, boolean bStdout) {
		String finalMsg = getClassNameMessage(level, msg);
		// The current thread's trace flag is switched off while the message is written and is
		// restored after the try block, so this write happens with that thread's tracing disabled.
		TraceObjects tos = TraceThread.getThreadTraceObjects();
		if(tos!=null) tos.traceEnable = false;
		try{
			if(bStdout || Config.isConsoleOutPut){
				System.out.println(finalMsg) ;
			}
			else{
				// This unsynchronized null test is only a shortcut; checkLogFile is synchronized
				// and tests again, so concurrent first calls open a single writer.
				if(pw == null) {
					checkLogFile() ;
				}
				if(pw != null) {
					synchronized(pw) {
						pw.println(finalMsg) ;
						pw.flush() ;
					}
				}else if(pw == null){
					System.out.println(finalMsg) ;
				}
			}
		}catch(Exception logException){
		}
		if(tos!=null) tos.traceEnable = true;
	}

	public static PrintWriter getLogWriter() {
		if(pw==null){
			// Without an open log file, each call wraps System.out in a new writer; this method
			// never opens the file itself.
			return new PrintWriter(System.out);
		}
		return pw;
	}

	/**
	 * delete file
	 * @param fileName
	 */
	public static void deleteFile(String fileName) {
		File deleteFile = null ;
		try{
			deleteFile = new File(fileName);
		}catch(Exception e){
		}
		if(deleteFile != null){
			// For a directory, only its direct entries are deleted and the directory itself stays;
			// File.delete fails without an exception on non-empty subdirectories.
			if(deleteFile.isDirectory()){
				try{
					File[] listFiles = deleteFile.listFiles();

					for(int i=0; listFiles !=null && i<listFiles.length; i++){
						try{
							listFiles[i].delete();
						}catch(Exception e){
						}
					}
				}catch(Exception e){
				}
			}else{
				try{
					deleteFile.delete();
				}catch(Exception e){
				}
			}
		}
	}

	/**
	 * get PrintStream for Dump
	 *
	 * @return
	 * @throws FileNotFoundException
	 */
	public static PrintStream getDumpStream() throws FileNotFoundException {	
		SimpleDateFormat ldFormat = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss");
		// Each call targets one name, agentname_yyyy-MM-dd_HH-mm-ss.dmp; two calls within the same
		// second target the same file, and FileOutputStream truncates it.
		String logFile = Config.getDumpDir() + File.separator + Config.getAgentName() + "_" + ldFormat.format(new Date(System.currentTimeMillis())) + ".dmp" ;	//make dump file "dumpdirectory/agentname_yyyy-MM-dd_HH-mm-ss.dmp"
		FileOutputStream fos = new FileOutputStream(logFile) ;
		return new PrintStream(fos);
	}

	/**
	 * dump file list
	 *
	 * gets file list from dump file directory
	 * file name + "," + file size + "/"
	 *
	 *
	 * @return
	 * @throws FileNotFoundException
	 */
	public static String getDumpFileList() throws FileNotFoundException {
		// The format is "name,size/name,size" for .dmp files only. Returns "" when the directory
		// is missing or cannot be listed.
		String dumpFiles = "" ;
		File dmpFile = new File(Config.getDumpDir()) ;
		File[] fileList = dmpFile.listFiles() ;

		if (fileList != null) {
			for (int i = 0; i < fileList.length; i++) {
				if (fileList[i].getName().endsWith(".dmp")) {
					// The "/" goes only between entries, so two dumps give "a.dmp,120/b.dmp,4096".
					if (dumpFiles.length() > 0) dumpFiles += "/" ;
					dumpFiles += fileList[i].getName() + "," + fileList[i].length() ;
				}
			}
			return dumpFiles ;
		}
		return dumpFiles ;
	}

	/**
	 * delete dump file
	 *
	 * @param targetFile
	 * @return
	 * @throws FileNotFoundException
	 */
	public static String deleteDumpFile(String targetFile) throws FileNotFoundException {
		String dumpFile = Config.getDumpDir() + File.separator + targetFile;
		File fileDelete = new File(dumpFile) ;
		// The refreshed list is returned whether the file was deleted, refused as lying outside
		// the dump directory, or not removed.
		if (isInDumpDir(fileDelete)) fileDelete.delete();
		return getDumpFileList();
	}

	private static boolean isInDumpDir(File f) {
		try {
			// Canonical paths resolve ".." and links before the prefix test, so a name such as
			// "../x.dmp" is refused. Appending the separator stops a sibling directory whose name
			// merely starts with the dump directory's name from matching.
			String base = new File(Config.getDumpDir() + File.separator).getCanonicalPath();
			if (!base.endsWith(File.separator)) base += File.separator;
			return f.getCanonicalPath().startsWith(base);
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * save as file
	 *
	 * @param bsFile
	 * @param targetFile
	 */
	public static void saveFileContents(byte[] bsFile, String targetFile) {

		// A null or empty array writes nothing and creates no file; write errors are swallowed.
		if(bsFile != null && bsFile.length > 0) {
			FileOutputStream fo = null;
			try {
				fo = new FileOutputStream(targetFile);
				fo.write(bsFile);
			} catch(Exception e) {
			} finally {
				if(fo != null) {
					try { fo.close(); } catch(Exception e) {}
				}
			}
		}
	}

	/**
	 * read dump file contents
	 *
	 * @param fileName target file name
	 * @return
	 */
	public static byte[] getDumpFileContents(String fileName) {
		String dumpFile = Config.getDumpDir() + File.separator + fileName;
		byte[] bsContents = null;
		File fDumpFile = new File(dumpFile) ;
		// The method returns null for names that resolve outside the dump directory, for
		// unreadable files and on any read error.
		if (!isInDumpDir(fDumpFile)) return null;

		FileInputStream fs = null;

			try {
				if(fDumpFile.canRead()) {
					int fileSize = (int)fDumpFile.length();
					// The limit is 10 * 1024 * 1024 = 10485760 bytes. A larger file yields the
					// bytes of "File Size Over : " plus its size instead of its contents, and both
					// cases have the same return type.
					if(fileSize <= (10 * 1024 * 1024)) {
						bsContents = new byte[fileSize];
						fs = new FileInputStream(fDumpFile);
						fs.read(bsContents);
					} else {
						String fileSizeStr = "File Size Over : " + fileSize;
						return fileSizeStr.getBytes();
					}
				}
			} catch (Exception e) {
				bsContents = null;
			} finally {
				if (fs != null) {
					try {
						fs.close();
					} catch (Exception e1) {}
				}
			}
		return bsContents;
	}


	/**
	 * check Log File
	 */
	private static synchronized void checkLogFile() {
		if (pw == null) {
			try {
				// Appends to the file named by Config.getAgentLogFileName(). On failure the stack
				// trace goes to standard error and pw stays null, so every later file-bound log
				// call tries the open again.
				pw = new PrintWriter(new FileWriter(Config.getAgentLogFileName(), true));
			}
			catch (Exception e) {
				e.printStackTrace() ;
				pw = null;
			}
		}
	}

	/**
	 * This class-level lock, shared with checkLogFile, serializes dump writes. Each call opens the
	 * file in append mode, writes one entry, closes it and swallows any error.
	 */
	public static synchronized void writeThreadDump(String fileName, String msg) {
		try {
			PrintWriter pw = new PrintWriter(new FileWriter(fileName, true));
			pw.println(msg);
			pw.flush();
			pw.close();
		}
		catch(Exception e) {
		}
	}

	private static String getClassNameMessage(String LevelStr, Object msg){
		// Frames of getClassNameMessage, logMessage, the level method and, when used, logTitle all
		// belong to this class, so element 0 of the result is the code that called Logger.
		StackTraceElement[] ste = Logger.extract(new Throwable(), FQCN, 10);

		for(int iter=0, size=ste.length; iter<size;iter++){
			StringBuffer MessageForrmat = new StringBuffer();
			StackTraceElement element = ste[0];

			MessageForrmat.append(" [" + LevelStr + "]");

			// Only the text after the last dot is kept, so "a.b.Foo" becomes "Foo", giving for
			// example "[yyyy-MM-dd HH:mm:ss] [Info] [Foo.java:42] msg".
			int lastPos = element.getClassName().lastIndexOf(".");
			if(lastPos>-1){
				String className = element.getClassName();
				int totalLen = className.length();
				MessageForrmat.append(" [" + className.substring(lastPos + 1, totalLen));
			}
			else
				MessageForrmat.append(" [" + element.getClassName());

			MessageForrmat.append(".java:" + element.getLineNumber() + "] ");
			MessageForrmat.append(msg);

			return "[" + TimeUtil.getDateTime("yyyy-MM-dd HH:mm:ss") + "]" + MessageForrmat.toString();
		}
		return null;
	}

	public static StackTraceElement[] extract(Throwable t, String fqnOfInvokingClass, int maxDepth){

		if(t == null)
			return null;

		StackTraceElement[] steArray = t.getStackTrace();

		int found = -1;
		int findIndex = 0;

		for(int iter=0; iter<steArray.length; iter++){
			StackTraceElement stack = steArray[iter];

			if(Logger.isInFrameworkSpace(stack.getClassName(), fqnOfInvokingClass))
				found = findIndex + 1;
			else if(found != -1)
				break;

			findIndex++;
		}

	    if(found == -1)
	      return null;

	    int availableDepth = steArray.length - found;
	    int desiredDepth = (maxDepth < availableDepth ? maxDepth : availableDepth);

		StackTraceElement[] callerDataArray = new StackTraceElement[desiredDepth];

		for(int i=0; i<desiredDepth; i++){
			callerDataArray[i] = steArray[found + i];
		}

		return callerDataArray;
	}

	public static boolean isInFrameworkSpace(String currentClass, String fqnOfInvokingClass){

		if(currentClass.equals(fqnOfInvokingClass) || currentClass.equals("org.apache.log4j.Category")
				|| currentClass.equals("com.dalrimex.common.log"))
			return true;
		else
			return false;
	}
}
