/*
 * Deletes a comma-separated list of files from the agent log directory, replying "SUCCESS" or
 * "ERROR:" plus the exception message. Each name is resolved under the log directory and checked
 * with isWithinDir before deletion. The first name that resolves outside the directory throws and
 * ends the loop, so files named before it are already gone. Missing files are skipped, and
 * delete's result is not checked.
 */
package com.dalrimex.j2ee.agent.command2;

import com.dalrimex.j2ee.agent.config.Config;
import com.dalrimex.j2ee.agent.util.ByteUtil;

import java.io.File;
import java.io.IOException;
import java.util.StringTokenizer;

public class DeleteLogFileCommand extends Command
{
    public static final String DELETE_LOG_FILE_COMMAND_NAME = "DeleteAgentLogFileList";

    public DeleteLogFileCommand()
    {
        super(DELETE_LOG_FILE_COMMAND_NAME);
    }

    public void execute() throws IOException
    {
        String s = "SUCCESS";

        try
        {
            // The leading int is read only to step past it.
            ByteUtil.readIntAt(request.packet, request.offset);

            request.addOffset(CommandProcessor.HEADER_LENGTH);

            String sFileName = ByteUtil.readString(request.packet, request.offset);

            File vFile = null;

            // StringTokenizer skips empty tokens, so "a.log,,b.log" yields two names.
            StringTokenizer st = new StringTokenizer(sFileName, ",");

            while (st.hasMoreElements())
            {
                String sLogName = st.nextToken();

                vFile = new File(Config.getAgentLogDir() + File.separator + sLogName);

                if (!isWithinDir(Config.getAgentLogDir(), vFile))
                {
                    throw new IOException("Invalid log file name : " + sLogName);
                }

                if (vFile.exists())
                {
                    vFile.delete();
                }
            }
        }
        catch (Throwable e)
        {
            s = new StringBuffer("ERROR:").append(e.getMessage()).toString();
        }
        super.sendResponse(s.getBytes());
    }

    /**
     * Canonicalizes the base directory and adds a trailing separator, so a base of "/logs" does
     * not accept "/logs2/x". The file's canonical path resolves "..", so "../x" under "/logs"
     * becomes "/x" and is rejected. A name such as "." resolves to the base itself, which lacks
     * the trailing separator and is also rejected.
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
