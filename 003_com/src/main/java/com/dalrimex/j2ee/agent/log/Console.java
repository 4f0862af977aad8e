/*
 * Prints leveled messages to standard output, each with a timestamp and the fully qualified class
 * name and line of the first caller outside this class. Each level method replaces a null message
 * with the text "null" and passes it on to logMessage. logMessage returns early while
 * Config.LogLevel is null; otherwise it prints only when that level's isGreaterOrEqual accepts the
 * message level. The caller is found by walking a fresh Throwable's stack past this class's own
 * frames.
 */
package com.dalrimex.j2ee.agent.log;

import com.dalrimex.j2ee.agent.config.Config;

import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * Console Log Utils
 *
 */
public class Console {
	/**
	 * SimpleDateFormat is not thread-safe, so formatNow locks on this shared instance.
	 */
	private static SimpleDateFormat headingDate = new SimpleDateFormat("[yyyy-MM-dd,HH:mm:ss]");

	private static PrintWriter pw = null ;

	public static String FQCN = Console.class.getName() ;			// get full qualify class name


	public static void debug(Object msg){			//Object msg
		if(msg != null)
			logMessage(Level.DEBUG, msg, false) ;
		else
			logMessage(Level.DEBUG, "null", false) ;
	}

	public static void info(Object msg){			//Object msg
		if(msg != null)
			logMessage(Level.INFO, msg, false) ;
		else
			logMessage(Level.INFO, "null", false) ;
	}

	public static void warn(Object msg){			//Object msg
		if(msg != null)
			logMessage(Level.WARN, msg, false) ;
		else
			logMessage(Level.WARN, "null", false) ;
	}

	public static void trace(Object msg){			//Object msg
		if(msg != null)
			logMessage(Level.TRACE, msg, false) ;
		else
			logMessage(Level.TRACE, "null", false) ;
	}

	public static void error(Object msg){			//Object msg
		if(msg != null)
			logMessage(Level.ERROR, msg, false) ;
		else
			logMessage(Level.ERROR, "null", false) ;
	}

	private static String formatNow(){
		synchronized (headingDate) {
			return headingDate.format(Calendar.getInstance().getTime());
		}
	}

	private static void logMessage(Level inLevel, Object msg, boolean bStdout){

		if(Config.LogLevel==null)
			return;

		if(Config.LogLevel.isGreaterOrEqual(inLevel)){
			// Element 0 of the result is the first caller outside this class; for frames
			// logMessage, info, Caller.run, found becomes 2 and the result starts at Caller.run.
			StackTraceElement[] ste = Console.extract(new Throwable(), FQCN, 30);

			// Only element 0 is used, and the body ends with break after printing once.
			for(int iter=0, size=ste.length; iter<size;iter++){
				StringBuffer MessageForrmat = new StringBuffer();
				StackTraceElement element = ste[0];

				MessageForrmat.append(" [" + inLevel.toString() + "]");

				MessageForrmat.append(" [" + element.getClassName());
				MessageForrmat.append(".java:" + element.getLineNumber() + "]");
				MessageForrmat.append(msg);

				String finalMsgStdout = formatNow() + MessageForrmat.toString();

				System.out.println(finalMsgStdout);
				break;
			}
		}
	}

	public static StackTraceElement[] extract(Throwable t, String fqnOfInvokingClass, int maxDepth){

		if(t == null)
			return null;

		StackTraceElement[] steArray = t.getStackTrace();

		// found ends up one past the last frame of the first contiguous block of framework frames;
		// the scan stops at the first non-framework frame after that block, and null is returned
		// if no framework frame appears at all.
		int found = -1;
		int findIndex = 0;

		for(int i=0;i<steArray.length;i++){

			StackTraceElement stack = steArray[i];

			if(Console.isInFrameworkSpace(stack.getClassName(), fqnOfInvokingClass))
				found = findIndex + 1;
			else if(found != -1)
				break;

			findIndex++;
		}

	    if(found == -1)
	      return null;

	    int availableDepth = steArray.length - found;
	    // The copy is capped both at maxDepth (30 from logMessage) and at the number of frames
	    // left below the block.
	    int desiredDepth = (maxDepth < availableDepth ? maxDepth : availableDepth);

		StackTraceElement[] callerDataArray = new StackTraceElement[desiredDepth];

		for(int i=0; i<desiredDepth; i++){
			callerDataArray[i] = steArray[found + i];
		}

		return callerDataArray ;
	}

	public static boolean isInFrameworkSpace(String currentClass, String fqnOfInvokingClass){

		if(currentClass.equals(fqnOfInvokingClass) || currentClass.equals("org.apache.log4j.Category")
				|| currentClass.equals("com.dalrimex.j2ee.agent.log.appender"))
			return true;
		else
			return false;
	}

	public static void printf(Object inMsg){
		String finalMsgStdout = formatNow() + " " + inMsg;
		System.out.println(finalMsgStdout);
	}


	public static boolean isDebug(){
		if(Config.LogLevel != null){
			// Exact match on 10000 only; any other configured value, or a null level, gives false.
			// isTrace and isInfo likewise test for equality with their own numbers.
			return Config.LogLevel.toInt() == 10000;
		}
		return false;
	}

	public static boolean isTrace(){
		if(Config.LogLevel != null){
			return Config.LogLevel.toInt() == 5000;
		}
		return false;
	}

	public static boolean isInfo(){
		if(Config.LogLevel != null){
			return Config.LogLevel.toInt() == 20000;
		}
		return false;
	}
}
