/*
 * Returns the raw contents of one file from the agent log directory, prefixed with the byte 86.
 * The requested name must resolve inside the log directory by isWithinDir. A file larger than
 * 5,242,880 bytes (5 × 1024 × 1024) gets a refusal text instead of its contents. A validation or
 * read exception becomes "Log File Read Error : " followed by the message.
 */
package com.dalrimex.j2ee.agent.command2;

import com.dalrimex.j2ee.agent.config.Config;
import com.dalrimex.j2ee.agent.util.ByteUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public class LogFileContentsCommand extends Command
{
    public static final String LOG_FILE_COMMAND_NAME = "AgentLogFileContents";

    public LogFileContentsCommand()
    {
        super(LOG_FILE_COMMAND_NAME);
    }

    public void execute() throws IOException
    {
        byte[] b = null;

        FileInputStream fi = null;

        int commandNum = 86;

        try
        {
            // This int is skipped; the file name string starts right after it.
            ByteUtil.readIntAt(request.packet, request.offset);
            request.addOffset(CommandProcessor.HEADER_LENGTH);

            String logFile = ByteUtil.readString(request.packet, request.offset);

            File file = new File(Config.getAgentLogDir() + File.separator + logFile);

            try
            {
                // A name escaping the directory throws into the catch just below, so the reply is
                // the read-error text.
                if (!isWithinDir(Config.getAgentLogDir(), file))
                {
                    throw new IOException("Invalid log file name : " + logFile);
                }

                if (file.canRead())
                {
                    long nLength = file.length();

                    // 5 MB limit
                    if (nLength > 0 && nLength > 5242880)
                    {
                        b = "Log File Size over 5M can't load".getBytes();
                    }
                    else
                    {
                        // The cast cannot overflow because the length is at most 5,242,880 here.
                        // An empty file gives a reply made of the code byte alone.
                        b = new byte[(int) nLength];
                        fi = new FileInputStream(file);
                        fi.read(b);

                    }
                }
            }
            catch (Exception e)
            {
                b = new StringBuffer("Log File Read Error : ").append(e.getMessage()).toString().getBytes();
            }
            finally
            {
                // Closing in finally releases the stream whether the read succeeded or threw, and
                // a close failure is ignored.
                if (fi != null)
                {
                    try
                    {
                        fi.close();
                    }
                    catch (Exception e)
                    {
                    }
                }
            }
        }
        catch (Throwable e)
        {
            e.printStackTrace();
        }

        // Reply layout is one code byte followed by the body, so a body of n bytes sends n + 1
        // bytes.
        byte[] senddata = new byte[b.length + 1];

        senddata[0] = (byte) commandNum;

        System.arraycopy(b, 0, senddata, 1, b.length);

        super.sendResponse(senddata);
    }

    /**
     * Returns true only for paths strictly under the canonical log directory plus a separator, so
     * a sibling such as "/logs-old" is rejected for a base of "/logs".
     */
    private static boolean isWithinDir(String baseDir, File file) throws IOException
    {
        String base = new File(baseDir + File.separator).getCanonicalPath();
        if (!base.endsWith(File.separator))
        {
            base = base + File.separator;
        }
        return file.getCanonicalPath().startsWith(base);
    }

}
