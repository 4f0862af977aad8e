package com.dalrimex.j2ee.agent.log;

/**
 * Severity with an int rank. Lower values are more verbose, and TRACE (5000) ranks below DEBUG.
 */
public class Level {
	
	public static final int DEBUG_VALUE = 10000;
	public static final int INFO_VALUE = 20000;
	public static final int WARN_VALUE= 30000;
	public static final int ERROR_VALUE= 40000;
	public static final int TRACE_VALUE = 5000;
	/**
	 * Integer.MAX_VALUE means that, under isGreaterOrEqual, only OFF itself reaches this level.
	 */
	public static final int OFF_VALUE=  Integer.MAX_VALUE;
	
	/**
	 * The <code>OFF</code> has the highest possible rank and is intended to 
	 * turn off logging. 
	 * */
	public static final Level OFF = new Level(OFF_VALUE, "OFF");

	/**
	 * The <code>ERROR</code> level designates error events that might 
	 * still allow the application to continue running.
	 *
	 * @see Logger */
	public static final Level ERROR = new Level(ERROR_VALUE, "ERROR");

	/**
	 * The <code>WARN</code> level designates potentially harmful situations.
	 *
	 * @see Logger */
	public static final Level WARN = new Level(WARN_VALUE, "WARN");

	/**
	 * The <code>INFO</code> level designates informational messages that
	 * highlight the progress of the application at coarse-grained 
	 * level.
	 *
	 * @see Logger */
	public static final Level INFO = new Level(INFO_VALUE, "INFO");

	/**
	 * The <code>DEBUG</code> Level designates fine-grained 
	 * informational events that are most useful to debug an application.
	 *
	 * @see Logger */
	public static final Level DEBUG = new Level(DEBUG_VALUE, "DEBUG");
	
	/**
	 * The <code>TRACE</code> Level designates fine-grained 
	 * informational events that are most logging to fix an application.
	 *
	 * @see Logger */
	public static final Level TRACE = new Level(TRACE_VALUE, "TRACE");
	
	/**
	 Instantiate a Level object.
	 */
	public Level(final int val,final String label) {
		this.value = val;
		this.label = label;
	}

	@Override
	public String toString() {
	  return label;
	}	
	
	public int toInt() {
		return (int) value;
	}
	
	public Integer toInteger()
	{
		// This maps to the shared boxed constants. Any value other than the six constants throws
		// IllegalStateException, e.g. new Level(15000, "X").
		switch ((int) value) {
		case TRACE_VALUE:
			return TRACE_INTEGER;
		case DEBUG_VALUE:
			return DEBUG_INTEGER; 
		case INFO_VALUE:
			return INFO_INTEGER;
		case WARN_VALUE:
			return WARN_INTEGER;
		case ERROR_VALUE:
			return ERROR_INTEGER;
		case OFF_VALUE:
			return OFF_INTEGER;
		default:
			throw new IllegalStateException("Level " + label + ", " + value + " is unknown.");
		}
	}
	
	/**
	 * True when r is at least as severe as this level. WARN.isGreaterOrEqual(ERROR) is true, and
	 * ERROR.isGreaterOrEqual(WARN) is false.
	 */
	public boolean isGreaterOrEqual(final Level r) 
	{
		if( r.value >= value)
			return true;
		else 
			return false;
	}

	
	/**
	 * An unknown value returns defaultLevel as given, including null.
	 */
	public static Level toLevel(final int val, final Level defaultLevel) 
	{
		switch (val) {
		case TRACE_VALUE:
			return Level.TRACE;		
		case DEBUG_VALUE:
			return Level.DEBUG; 
		case INFO_VALUE:
			return Level.INFO;
		case WARN_VALUE:
			return Level.WARN;
		case ERROR_VALUE:
			return Level.ERROR;
		case OFF_VALUE:
			return Level.OFF;
		default:
				return defaultLevel;
		}
	}
	/**
	 * The name must match case-insensitively with no trimming, so " INFO" yields defaultLevel.
	 */
	public static Level toLevel(String logLevel, final Level defaultLevel)
	{
		if(logLevel == null) return defaultLevel;
		
		if(logLevel.equalsIgnoreCase("TRACE"))return Level.TRACE;
		if(logLevel.equalsIgnoreCase("DEBUG"))return Level.DEBUG;
		if(logLevel.equalsIgnoreCase("INFO"))return Level.INFO;
		if(logLevel.equalsIgnoreCase("WARN"))return Level.WARN;
		if(logLevel.equalsIgnoreCase("ERROR"))return Level.ERROR;
		if(logLevel.equalsIgnoreCase("OFF"))return Level.OFF;
		
		return defaultLevel;
	}

	final public int value;
	final public String label;
	final public static Integer TRACE_INTEGER  = new Integer(TRACE_VALUE);
	final public static Integer DEBUG_INTEGER  = new Integer(DEBUG_VALUE);
	final public static Integer INFO_INTEGER  = new Integer(INFO_VALUE);
	final public static Integer WARN_INTEGER  = new Integer(WARN_VALUE);
	final public static Integer ERROR_INTEGER  = new Integer(ERROR_VALUE);
	final public static Integer OFF_INTEGER  = new Integer(OFF_VALUE);
}
