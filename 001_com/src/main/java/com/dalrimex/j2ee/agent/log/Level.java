package com.dalrimex.j2ee.agent.log;

/**
 * Severity ordering by value: TRACE 5000 < DEBUG 10000 < INFO 20000 < WARN 30000 < ERROR 40000 <
 * OFF Integer.MAX_VALUE.
 */
public class Level
{

    public static final int DEBUG_VALUE = 10000;
    public static final int INFO_VALUE = 20000;
    public static final int WARN_VALUE = 30000;
    public static final int ERROR_VALUE = 40000;
    public static final int TRACE_VALUE = 5000;
    public static final int OFF_VALUE = 2147483647;
    public static final Level OFF = new Level(2147483647, "OFF");
    public static final Level ERROR = new Level(40000, "ERROR");
    public static final Level WARN = new Level(30000, "WARN");
    public static final Level INFO = new Level(20000, "INFO");
    public static final Level DEBUG = new Level(10000, "DEBUG");
    public static final Level TRACE = new Level(5000, "TRACE");
    public static final Integer TRACE_INTEGER = new Integer(5000);
    public static final Integer DEBUG_INTEGER = new Integer(10000);
    public static final Integer INFO_INTEGER = new Integer(20000);
    public static final Integer WARN_INTEGER = new Integer(30000);
    public static final Integer ERROR_INTEGER = new Integer(40000);
    public static final Integer OFF_INTEGER = new Integer(2147483647);
    public final int value;
    public final String label;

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

    /**
     * Only the six predefined values map to cached Integers. A Level built with any other value
     * makes this throw IllegalStateException.
     */
    public Integer toInteger()
    {
        switch (value)
        {
            case 5000:
                return TRACE_INTEGER;

            case 10000:
                return DEBUG_INTEGER;

            case 20000:
                return INFO_INTEGER;

            case 30000:
                return WARN_INTEGER;

            case 40000:
                return ERROR_INTEGER;

            case 2147483647:
                return OFF_INTEGER;
        }
        throw new IllegalStateException((new StringBuffer("Level "))
                .append(label).append(", ").append(value).append(" is unknown.").toString());
    }

    /**
     * True when r is at least as severe as this level. For example, with this = INFO (20000), WARN
     * (30000) passes and DEBUG (10000) does not. With this = OFF, only OFF itself passes.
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

    /**
     * Unknown numeric values fall back to defaultLevel, which may itself be null.
     */
    public static Level toLevel(int level, Level defaultLevel)
    {
        switch (level)
        {
            case 5000:
                return TRACE;

            case 10000:
                return DEBUG;

            case 20000:
                return INFO;

            case 30000:
                return WARN;

            case 40000:
                return ERROR;

            case 2147483647:
                return OFF;

            default:
                return defaultLevel;
        }
    }

    /**
     * Matching is case-insensitive. A null or unrecognised name returns defaultLevel.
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
