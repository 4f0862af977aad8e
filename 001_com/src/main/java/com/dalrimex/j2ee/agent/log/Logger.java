/*
 * Writes the agent's own log lines and manages dump files. The level methods pass a type label to
 * write, which builds the line with format and pauses tracing for the current thread. write then
 * sends the line to standard output when forced or when console output is configured. Otherwise it
 * uses a shared append-mode agent log file that openLogFile opens lazily, and falls back to
 * standard output when that file cannot be opened. format relies on extract and isInFrameworkSpace
 * to find the calling frame outside this class, and the remaining static methods create, list,
 * read, save and delete files in the configured dump directory.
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
import java.io.PrintStream;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

public class Logger
{
    /**
     * Shared agent log writer; it stays null until openLogFile succeeds, and write tests for null
     * to decide whether to open the file or fall back to standard output.
     */
    private static PrintWriter writer = null;
    private static SimpleDateFormat dateFormat = new SimpleDateFormat("[yyyy-MM-dd,HH:mm:ss]");

    public static String className;
    static Class cachedClass;

    /**
     * Resolves this class's fully qualified name, which format passes to extract to skip Logger's
     * own frames.
     */
    static
    {
        Class clazz = cachedClass;
        if (clazz == null)
        {
            try
            {
                clazz = Class.forName("com.dalrimex.j2ee.agent.log.Logger");
            }
            catch (ClassNotFoundException e)
            {
                throw new NoClassDefFoundError(e.getMessage());
            }
            cachedClass = clazz;
        }
        className = clazz.getName();
    }

    public static void debug(String msg)
    {
        write("Debug", msg, false);
    }

    public static void debug(String msg, boolean forceWrite)
    {
        write("Debug", msg, forceWrite);
    }

    public static void info(String msg)
    {
        write("Info", msg, false);
    }

    public static void info(String msg, boolean forceWrite)
    {
        write("Info", msg, forceWrite);
    }

    public static void warn(String msg, boolean forceWrite)
    {
        write("Warn", msg, forceWrite);
    }

    public static void warn(String msg)
    {
        write("Warn", msg, false);
    }

    public static void error(String msg)
    {
        write("error", msg, false);
    }

    public static void error(String msg, boolean forceWrite)
    {
        write("error", msg, forceWrite);
    }

    /**
     * Builds a separator line and logs it at Info; style 1 uses '-' and any other style uses '='.
     * Example: title "ABC" gives "-- ABC " plus 68 fill characters (k runs from 5 to 72), 75
     * characters in all. Any title of up to 71 characters gives the same length of 75. A null
     * title gives 73 fill characters with no prefix.
     */
    public static void logTitle(String title, int style)
    {
        final int LOG_LINE_LEN = 73;
        StringBuffer oSb = new StringBuffer();

        if (title != null)
        {
            if (style == 1)
                oSb.append("-- ");
            else
                oSb.append("== ");

            oSb.append(title + " ");

            for (int k = title.length() + 2; k < LOG_LINE_LEN; k++)
            {
                if (style == 1)
                    oSb.append("-");
                else
                    oSb.append("=");
            }
            info(oSb.toString());
        }
        else
        {
            for (int k = 0; k < LOG_LINE_LEN; k++)
            {
                if (style == 1)
                    oSb.append("-");
                else
                    oSb.append("=");
            }

            info(oSb.toString());
        }
    }

    /**
     * Tracing is switched off around the output so the logger's own I/O is not recorded for this
     * thread, and switched back on after the try block. Any exception from output is swallowed, so
     * a logging failure never reaches the caller.
     */
    private static void write(String logType, String msg, boolean forceWrite)
    {
        String formatMsg = format(logType, msg);
        TraceObjects threadTraceObjects = TraceThread.getThreadTraceObjects();

        // suspend tracing of this thread while writing the log line
        if (threadTraceObjects != null)
        {
            threadTraceObjects.traceEnable = false;
        }
        try
        {
            if (forceWrite || Config.isConsoleOutPut)
            {
                System.out.println(formatMsg);
            }
            else
            {
                // The file is created on the first non-console message; a failed open leaves
                // writer null and is retried on each later call.
                if (writer == null)
                    openLogFile();

                if (writer != null)
                {
                    // Locking the writer keeps concurrent lines from interleaving between println
                    // and flush.
                    synchronized (writer)
                    {
                        writer.println(formatMsg);
                        writer.flush();
                    }
                }
                else if (writer == null)
                {
                    System.out.println(formatMsg);
                }
            }
        }
        catch (Exception e)
        {
        }
        if (threadTraceObjects != null)
        {
            threadTraceObjects.traceEnable = true;
        }
    }

    /**
     * Before the log file is open, callers get a new wrapper around System.out instead of the
     * shared writer.
     */
    public static PrintWriter getLogWriter()
    {
        if (writer == null)
            return new PrintWriter(System.out);
        else
            return writer;
    }

    /**
     * For a directory, removes only its direct entries, leaving the directory itself and any
     * subdirectories that are not empty; otherwise deletes the single file. All errors are
     * ignored.
     */
    public static void deleteFile(String delFileName)
    {
        File delFile = null;
        try
        {
            delFile = new File(delFileName);
        }
        catch (Exception e)
        {
        }

        if (delFile != null)
        {
            if (delFile.isDirectory())
            {
                try
                {
                    File[] deleteFileList = delFile.listFiles();
                    for (int i = 0; deleteFileList != null && i < deleteFileList.length; i++)
                    {
                        try
                        {
                            deleteFileList[i].delete();
                        }
                        catch (Exception e)
                        {
                        }
                    }
                }
                catch (Exception e)
                {
                }
            }
            else
            {
                try
                {
                    delFile.delete();
                }
                catch (Exception e)
                {
                }
            }
        }
    }

    /**
     * Creates a file named agentName_yyyy-MM-dd_HH-mm-ss.dmp in the dump directory. Two calls
     * within the same second open the same name, and the second truncates the file. The caller
     * owns the returned stream and must close it.
     */
    public static PrintStream getDumpStream() throws FileNotFoundException
    {
        SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss");
        FileOutputStream fo = null;
        String fname = new StringBuffer(String.valueOf(Config.getDumpDir())).append(File.separator).append(Config.getAgentName()).append("_")
                .append(fmt.format(new Date(System.currentTimeMillis()))).append(".dmp").toString();
        fo = new FileOutputStream(fname);
        return new PrintStream(fo);
    }

    /**
     * Lists .dmp files as "name,size" pairs joined with "/", for example "a.dmp,120/b.dmp,64".
     * Returns an empty string when no dump files exist or the directory cannot be listed.
     */
    public static String getDumpFileList() throws FileNotFoundException
    {
        String fileList = "";
        File fname = new File(Config.getDumpDir());
        File fl[] = fname.listFiles();
        if (fl != null)
        {
            for (int i = 0; i < fl.length; i++)
            {
                String filename = fl[i].getName();
                if (filename.endsWith(".dmp"))
                {
                    if (fileList.length() > 0)
                    {
                        fileList = new StringBuffer(String.valueOf(fileList)).append("/").append(fl[i].getName()).append(",").append(fl[i].length())
                                .toString();
                    }
                    else
                    {
                        fileList = new StringBuffer(String.valueOf(fileList)).append(fl[i].getName()).append(",").append(fl[i].length()).toString();
                    }
                }
            }

        }
        return fileList;
    }

    /**
     * Deletes the named file under the dump directory without checking whether the delete
     * succeeded, and returns the refreshed listing.
     */
    public static String deleteDumpFile(String fname) throws FileNotFoundException
    {
        String fileName = new StringBuffer(String.valueOf(Config.getDumpDir())).append(File.separator).append(fname).toString();
        File f = new File(fileName);
        f.delete();
        return getDumpFileList();
    }

    /**
     * A null or empty buffer creates no file; a non-empty buffer overwrites fileName, and write or
     * close errors are ignored.
     */
    public static void saveFileContents(byte buffer[], String fileName)
    {
        FileOutputStream fo = null;
        try
        {
            if (buffer != null && buffer.length > 0)
            {
                fo = new FileOutputStream(fileName);
                fo.write(buffer);
            }
        }
        catch (Exception e)
        {
        }
        finally
        {
            if (fo != null)
                try
                {
                    fo.close();
                }
                catch (Exception e)
                {
                }
        }
    }

    /**
     * Returns null when the file is unreadable or reading throws. Files above 10 * 1048576 =
     * 10,485,760 bytes are not read; the returned bytes then hold a "File Size Over : <size>"
     * message instead of file content.
     */
    public static byte[] getDumpFileContents(String fname)
    {
        String fileName = new StringBuffer(String.valueOf(Config.getDumpDir())).append(File.separator).append(fname).toString();
        byte buffer[] = null;
        File f = new File(fileName);
        FileInputStream fio = null;
        int fSize = 0;
        try
        {
            if (f.canRead())
            {
                fSize = (int) f.length();
                if (fSize > 1048576 * 10)
                {
                    return new StringBuffer("File Size Over : ").append(fSize)
                            .toString().getBytes();
                }

                buffer = new byte[fSize];
                fio = new FileInputStream(f);
                fio.read(buffer);
            }
        }
        catch (Exception e)
        {
            buffer = null;
        }
        finally
        {
            if (fio != null)
                try
                {
                    fio.close();
                }
                catch (Exception e)
                {
                }
        }
        return buffer;
    }

    /**
     * Synchronized, with a second null check, so concurrent first writers open the file only once.
     */
    private static synchronized void openLogFile()
    {
        try
        {
            if (writer == null)
            {
                writer = new PrintWriter(new FileWriter(Config.getAgentLogFileName(), true));
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
            writer = null;
        }
    }

    /**
     * Opens, appends to and closes fname on every call; synchronized on the class so dumps from
     * several threads do not interleave.
     */
    public static synchronized void writeThreadDump(String fname, String msg)
    {
        try
        {
            PrintWriter tw = new PrintWriter(new FileWriter(fname, true));
            tw.println(msg);
            tw.flush();
            tw.close();
        }
        catch (Exception e)
        {
        }
    }

    /**
     * Produces "[yyyy-MM-dd HH:mm:ss] [Info] [Caller.java:42] msg", taking the caller's simple
     * class name and line number from the first frame above Logger.
     */
    private static String format(String logType, Object msg)
    {
        StackTraceElement caller[] = extract(new Throwable(), className, 10);
        if (0 < caller.length)
        {
            StringBuffer str = new StringBuffer();

            StackTraceElement current = caller[0];

            str.append(new StringBuffer(" [").append(logType).append("]").toString());

            // For "com.x.Foo" the offset is 5 and the name becomes "Foo"; a class without a
            // package keeps its whole name.
            int offset = current.getClassName().lastIndexOf(".");
            if (offset > -1)
            {
                String name = current.getClassName();
                int length = name.length();

                str.append(new StringBuffer(" [").append(name.substring(offset + 1, length)).toString());
            }
            else
            {
                str.append(new StringBuffer(" [").append(current.getClassName()).toString());
            }

            str.append(new StringBuffer(".java:").append(current.getLineNumber()).append("] ").toString());
            str.append(msg);

            msg = new StringBuffer("[").append(TimeUtil.formatNow("yyyy-MM-dd HH:mm:ss")).append("]").append(str.toString()).toString();

            return msg.toString();
        }
        else
        {
            return null;
        }
    }

    /**
     * Uses the same frame search as Console. Each framework frame sets first to the following
     * index, and the first outside frame after them stops the loop. Example: for [Logger.format,
     * Logger.write, Logger.info, App.run], the result starts at App.run and is capped at
     * maxFrames.
     */
    public static StackTraceElement[] extract(Throwable throwable, String fqnOfInterestingElement, int maxFrames)
    {
        if (throwable == null)
        {
            return null;
        }

        StackTraceElement rawTrace[] = throwable.getStackTrace();
        int rawFrameCount = rawTrace.length;
        // Integer.MIN_VALUE serves as the marker that no framework frame has been seen.
        int first = 0x80000000;

        for (int i = 0; i < rawFrameCount; i++)
        {
            String className = rawTrace[i].getClassName();
            if (isInFrameworkSpace(className, fqnOfInterestingElement))
            {
                first = i + 1;
                continue;
            }
            if (first == 0x80000000)
            {
                continue;
            }
            break;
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
        for (int i = 0; i < bestLen; i++)
        {
            trace[i] = rawTrace[first + i];
        }
        return trace;
    }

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

        if (className.equals("com.dalrimex.common.log"))
        {
            return true;
        }
        else
        {
            return false;
        }
    }
}
