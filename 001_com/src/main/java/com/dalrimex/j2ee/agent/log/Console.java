/*
 * Prints leveled diagnostic lines to standard output only. Each level method replaces a null
 * message with "null" and passes it to log. log drops the message unless Config.LogLevel is set
 * and accepts that level; otherwise it uses extract to find the first stack frame outside this
 * class and prefixes the time, the level label and the caller's class and line. printf adds only
 * the time prefix and does no level check, and the isX methods report whether the configured level
 * equals one exact level.
 */
package com.dalrimex.j2ee.agent.log;

import com.dalrimex.j2ee.agent.config.Config;

import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Calendar;

public class Console
{

    /**
     * SimpleDateFormat is not thread-safe, so formatNow locks on this shared instance.
     */
    private static SimpleDateFormat dateFormat = new SimpleDateFormat("[yyyy-MM-dd,HH:mm:ss]");
    private static PrintWriter writer = null;

    public static String className;
    static Class cachedClass;

    /**
     * Resolves this class's fully qualified name, which log passes to extract to skip Console's
     * own frames.
     */
    static
    {
        Class clazz = cachedClass;
        if (clazz == null)
        {
            try
            {
                clazz = Class.forName("com.dalrimex.j2ee.agent.log.Console");

            }
            catch (ClassNotFoundException e)
            {
                throw new NoClassDefFoundError(e.getMessage());
            }
            cachedClass = clazz;
        }
        className = clazz.getName();
    }

    public static void debug(Object msg)
    {
        if (msg != null)
        {
            log(Level.DEBUG, msg, false);
        }
        else
        {
            log(Level.DEBUG, "null", false);
        }
    }

    public static void info(Object msg)
    {
        if (msg != null)
        {
            log(Level.INFO, msg, false);
        }
        else
        {
            log(Level.INFO, "null", false);
        }
    }

    public static void warn(Object msg)
    {
        if (msg != null)
        {
            log(Level.WARN, msg, false);
        }
        else
        {
            log(Level.WARN, "null", false);
        }
    }

    public static void trace(Object msg)
    {
        if (msg != null)
        {
            log(Level.TRACE, msg, false);
        }
        else
        {
            log(Level.TRACE, "null", false);
        }
    }

    public static void error(Object msg)
    {
        if (msg != null)
        {
            log(Level.ERROR, msg, false);
        }
        else
        {
            log(Level.ERROR, "null", false);
        }
    }

    /**
     * Example: with Config.LogLevel set to INFO (20000), a WARN (30000) message prints and a DEBUG
     * (10000) message does not; with TRACE (5000), every level prints. Output looks like
     * "[yyyy-MM-dd,HH:mm:ss] [WARN] [pkg.Caller.java:42]text", with no space before the message.
     */
    private static void log(Level level, Object msg, boolean console)
    {
        if (Config.LogLevel == null)
        {
            return;
        }
        if (Config.LogLevel.isGreaterOrEqual(level))
        {
            StackTraceElement caller[] = extract(new Throwable(), className, 30);
            if (0 < caller.length)
            {
                StringBuffer str = new StringBuffer();
                StackTraceElement current = caller[0];
                str.append(new StringBuffer(" [").append(level.toString()).append("]").toString());
                str.append(new StringBuffer(" [").append(current.getClassName()).toString());
                str.append(new StringBuffer(".java:").append(current.getLineNumber()).append("]").toString());
                str.append(msg);
                msg = new StringBuffer(String.valueOf(formatNow()))
                        .append(str.toString()).toString();

                System.out.println(msg);
            }
        }
    }

    /**
     * Returns the frames just above the last run of framework frames, capped at maxFrames, or null
     * if no frame matched. Example: for [Console.log, Console.warn, App.run, Main.main], first
     * becomes 2 and the result is [App.run, Main.main].
     */
    public static StackTraceElement[] extract(Throwable throwable, String fqnOfInterestingElement, int maxFrames)
    {
        if (throwable == null)
        {
            return null;
        }
        StackTraceElement rawTrace[] = throwable.getStackTrace();
        int rawFrameCount = rawTrace.length;
        // Integer.MIN_VALUE marks that no framework frame has been seen yet.
        int first = 0x80000000;
        for (int i = 0; i < rawFrameCount; i++)
        {
            String className = rawTrace[i].getClassName();
            if (isInFrameworkSpace(className, fqnOfInterestingElement))
            {
                first = i + 1;
                continue;
            }
            // The first non-framework frame after a framework run ends the scan; non-framework
            // frames before any match are skipped.
            if (first != 0x80000000)
            {
                break;
            }
        }

        if (first == 0x80000000)
        {
            return null;
        }
        int bestLen = rawFrameCount - first;
        if (bestLen > maxFrames)
        {
            bestLen = maxFrames;
        }
        StackTraceElement trace[] = new StackTraceElement[bestLen];
        System.arraycopy(rawTrace, first, trace, 0, bestLen);
        return trace;
    }

    /**
     * Matching is by exact string equality, so other classes in the same package or subclasses are
     * not treated as framework frames.
     */
    public static boolean isInFrameworkSpace(String className, String fqnOfInterestingElement)
    {
        if (className.equals(fqnOfInterestingElement))
        {
            return true;
        }
        if (className.equals("org.apache.log4j.Category"))
        {
            return true;
        }
        if (className.equals("com.dalrimex.j2ee.agent.log.appender"))
        {
            return true;
        }
        else
        {
            return false;
        }
    }

    private static String formatNow()
    {
        synchronized (dateFormat)
        {
            return dateFormat.format(Calendar.getInstance().getTime());
        }
    }

    public static void printf(Object msg)
    {
        String date = formatNow();
        msg = new StringBuffer(date).append(" ").append(msg).toString();
        System.out.println(msg);
    }

    /**
     * Tests equality, not a threshold: with the level set to TRACE, isDebug returns false.
     */
    public static boolean isDebug()
    {
        return Config.LogLevel != null ? Config.LogLevel.toInt() == 10000 : false;
    }

    public static boolean isTrace()
    {
        return Config.LogLevel != null ? Config.LogLevel.toInt() == 5000 : false;
    }

    public static boolean isInfo()
    {
        return Config.LogLevel != null ? Config.LogLevel.toInt() == 20000 : false;
    }
}
