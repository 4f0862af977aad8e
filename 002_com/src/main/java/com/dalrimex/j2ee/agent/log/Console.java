/*
 * Prints timestamped, level-tagged messages to standard output, filtered by the level in
 * Config.LogLevel. Each public level method replaces a null argument with the text "null" and
 * passes it to log. log keeps a message only when the configured level's value is at most the
 * message level's value, then finds the caller through extract and prefixes the caller's class and
 * line number. printf skips both the level check and the caller lookup. The is* methods test the
 * configured level for equality with a single level.
 */
package com.dalrimex.j2ee.agent.log;

import com.dalrimex.j2ee.agent.config.Config;

import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Calendar;

public class Console {
	
	/**
	 * SimpleDateFormat keeps mutable state, so formatNow locks on this shared instance before each
	 * use.
	 */
	private static  SimpleDateFormat dateFormat = new SimpleDateFormat("[yyyy-MM-dd,HH:mm:ss]");  
	private static PrintWriter writer = null;
	public static String className = Console.class.getName();
	
	public Console(){
	}
	
	public static void debug(Object agrs)
	{
		if(agrs != null)
			log(Level.DEBUG, agrs, false);	
		else 
			log(Level.DEBUG, "null", false);
	}
	public static void info(Object agrs)
	{
		if(agrs != null)
			log(Level.INFO, agrs, false);	
		else 
			log(Level.INFO, "null", false);
	}	
	
	public static void warn(Object agrs)
	{
		if(agrs != null)
			log(Level.WARN, agrs, false);	
		else 
			log(Level.WARN, "null", false);
	}
	public static void trace(Object agrs)
	{
		if(agrs != null)
			log(Level.TRACE, agrs, false);	
		else 
			log(Level.TRACE, "null", false);
	}
	public static void error(Object agrs)
	{
		if(agrs != null)
			log(Level.ERROR, agrs, false);	
		else 
			log(Level.ERROR, "null", false);
	}
	
	private static void log(Level logLevel, Object args, boolean isPrintToConsole)
	{
		if(Config.LogLevel== null) return;
		// With INFO (20000) configured, WARN (30000) and INFO pass, while DEBUG (10000) and TRACE
		// (5000) are dropped.
		if(Config.LogLevel.isGreaterOrEqual(logLevel)){
			// A fresh Throwable captures the current stack; only the first frame past this class,
			// the caller of debug, info and the others, is used.
			StackTraceElement[] elems = extract(new Throwable(), className, 30);
			if(0 < elems.length){
				StringBuffer buf = new StringBuffer();
				StackTraceElement e = elems[0];
				buf.append(" [" + logLevel.toString() + "]");
				buf.append(" [" + e.getClassName());	
				buf.append(".java:" + e.getLineNumber() +"]");	
				buf.append(args);	
				String logMessage = formatNow() + buf.toString();
				System.out.println(logMessage);
            }
		}
	}
	
	/**
	 * Walks the stack from the top, setting start to one past each frame that counts as framework
	 * space, and stops at the first non-matching frame after a match. It returns null for a null
	 * throwable or when no frame matches, and otherwise returns at most numWantedEntries frames
	 * from start. Example: frames [Console.log, Console.info, App.run, Main.main] give start 2 and
	 * maxAvailable 2, so 30 wanted yields App.run and Main.main.
	 */
	public static  StackTraceElement[] extract(Throwable throwable, String className, int numWantedEntries){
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
     * A frame matches when its class equals the given name or one of the two fixed class names.
     */
    public static boolean isInFrameworkSpace(String cls, String className){
        if(cls.equals(className)||
        		cls.equals("org.apache.log4j.Category")||
        		cls.equals("com.dalrimex.j2ee.agent.log.appender"))return true;
        return false;
    }
	
	public static void printf(Object agrs)
	{
		// Printed whatever the configured level is, and even when it is null.
		String logMessage = formatNow()+" "+ agrs;
		System.out.println(logMessage);
	}
	
	private static String formatNow(){
		synchronized (dateFormat) {
			// The lock stops concurrent callers from sharing the formatter's internal calendar.
			return dateFormat.format(Calendar.getInstance().getTime());
		}
	}
	
	/**
	 * True only for an exact DEBUG setting; a TRACE setting, which also lets debug messages
	 * through, returns false here.
	 */
	public static boolean isDebug(){
		if(Config.LogLevel != null)
			return Config.LogLevel.toInt() == Level.DEBUG_VALUE ;
		
		return false;
	}
	
	public static boolean isTrace(){
		if(Config.LogLevel != null)
			return Config.LogLevel.toInt() == Level.TRACE_VALUE ;
		
		return false;
	}
	
	public static boolean isInfo(){
		if(Config.LogLevel != null)
			return Config.LogLevel.toInt() == Level.INFO_VALUE ;
		
		return false;
	}
}
