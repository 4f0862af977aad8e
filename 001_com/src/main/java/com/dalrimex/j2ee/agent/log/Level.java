/*
 * Defines ordered logging levels as integer values with labels, from TRACE (5000) through DEBUG,
 * INFO, WARN and ERROR up to OFF (Integer.MAX_VALUE). toLevel looks up the shared constants by
 * number or by case-insensitive name and falls back to a caller-supplied default. isGreaterOrEqual
 * compares a message level against this instance, which serves as the threshold.
 */
package com.dalrimex.j2ee.agent.log;

public class Level
{

    /**
     * Steps of ten thousand leave TRACE at 5000, below DEBUG, so TRACE is the most verbose level.
     */
    public static final int DEBUG_VALUE = 10000;
    public static final int INFO_VALUE = 20000;
    public static final int WARN_VALUE = 30000;
    public static final int ERROR_VALUE = 40000;
    public static final int TRACE_VALUE = 5000;
    /**
     * OFF uses the largest int, so no other defined level reaches it, and a threshold of OFF
     * accepts none of them.
     */
    public static final int OFF_VALUE = Integer.MAX_VALUE;
    public static final Level OFF = new Level(OFF_VALUE, "OFF");
    public static final Level ERROR = new Level(ERROR_VALUE, "ERROR");
    public static final Level WARN = new Level(WARN_VALUE, "WARN");
    public static final Level INFO = new Level(INFO_VALUE, "INFO");
    public static final Level DEBUG = new Level(DEBUG_VALUE, "DEBUG");
    public static final Level TRACE = new Level(TRACE_VALUE, "TRACE");
    /**
     * Cached boxed values that toInteger returns, so callers share one Integer per level.
     */
    public static final Integer TRACE_INTEGER = new Integer(TRACE_VALUE);
    public static final Integer DEBUG_INTEGER = new Integer(DEBUG_VALUE);
    public static final Integer INFO_INTEGER = new Integer(INFO_VALUE);
    public static final Integer WARN_INTEGER = new Integer(WARN_VALUE);
    public static final Integer ERROR_INTEGER = new Integer(ERROR_VALUE);
    public static final Integer OFF_INTEGER = new Integer(OFF_VALUE);
    public final int value;
    public final String label;

    /**
     * The constructor is public, so a Level may carry a value outside the defined set; toInteger
     * throws for such values, while toLevel maps them to the default.
     */
    public Level(int level, String levelStr)
    {
        value = level;
        label = levelStr;
    }

    public String toString()
    {
        return label;
    }

    public int toInt()
    {
        return value;
    }

    public Integer toInteger()
    {
        switch (value)
        {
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
        }
        throw new IllegalStateException((new StringBuffer("Level "))
                .append(label).append(", ").append(value).append(" is unknown.").toString());
    }

    /**
     * True when r's value is at least this threshold. INFO.isGreaterOrEqual(WARN) is true because
     * 30000 >= 20000, while INFO.isGreaterOrEqual(DEBUG) is false.
     */
    public boolean isGreaterOrEqual(Level r)
    {
        if (r.value >= value)
        {
            return true;
        }
        else
        {
            return false;
        }
    }

    public static Level toLevel(int level, Level defaultLevel)
    {
        switch (level)
        {
            case TRACE_VALUE:
                return TRACE;

            case DEBUG_VALUE:
                return DEBUG;

            case INFO_VALUE:
                return INFO;

            case WARN_VALUE:
                return WARN;

            case ERROR_VALUE:
                return ERROR;

            case OFF_VALUE:
                return OFF;

            default:
                return defaultLevel;
        }
    }

    /**
     * A null or unrecognized name yields defaultLevel; matching ignores case, so "warn" returns
     * WARN.
     */
    public static Level toLevel(String levelStr, Level defaultLevel)
    {
        if (levelStr == null)
        {
            return defaultLevel;
        }
        if (levelStr.equalsIgnoreCase("TRACE"))
        {
            return TRACE;
        }
        if (levelStr.equalsIgnoreCase("DEBUG"))
        {
            return DEBUG;
        }
        if (levelStr.equalsIgnoreCase("INFO"))
        {
            return INFO;
        }
        if (levelStr.equalsIgnoreCase("WARN"))
        {
            return WARN;
        }
        if (levelStr.equalsIgnoreCase("ERROR"))
        {
            return ERROR;
        }
        if (levelStr.equalsIgnoreCase("OFF"))
        {
            return OFF;
        }
        else
        {
            return defaultLevel;
        }
    }
}
