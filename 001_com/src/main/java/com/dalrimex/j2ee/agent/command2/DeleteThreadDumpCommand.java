/*
 * Deletes the thread dump files named in a comma-separated list from the dump directory. It
 * replies "SUCCESS", or "ERROR:" with the message of the first exception. Every name must resolve
 * inside the dump directory by isWithinDir. A name outside it throws at once, so earlier names in
 * the list stay deleted and later ones are not tried. Names that do not exist are skipped
 * silently.
 */
package com.dalrimex.j2ee.agent.command2;

import com.dalrimex.j2ee.agent.config.Config;
import com.dalrimex.j2ee.agent.util.ByteUtil;

import java.io.File;
import java.io.IOException;
import java.util.StringTokenizer;

public class DeleteThreadDumpCommand extends Command
{
    public static final String DELETE_THREAD_DUMP_COMMAND_NAME = "DeleteThreadDumpList";

    public DeleteThreadDumpCommand()
    {
        super(DELETE_THREAD_DUMP_COMMAND_NAME);
    }

    public void execute() throws IOException
    {
        String retMsg = "SUCCESS";

        try
        {
            // The value read here is discarded; the call only marks the 4-byte field that
            // addOffset skips.
            ByteUtil.readIntAt(request.packet, request.offset);

            request.addOffset(CommandProcessor.HEADER_LENGTH);

            String dumpList = ByteUtil.readString(request.packet, request.offset);

            File tempFile = null;

            // Empty entries such as a trailing comma produce no token and are ignored.
            StringTokenizer fileList = new StringTokenizer(dumpList, ",");

            while (fileList.hasMoreElements())
            {
                String fileName = fileList.nextToken();

                tempFile = new File(Config.getDumpDir() + File.separator + fileName);

                if (!isWithinDir(Config.getDumpDir(), tempFile))
                {
                    throw new IOException("Invalid dump file name : " + fileName);
                }

                // delete's boolean result is ignored, so a file that could not be removed still
                // leaves the reply at "SUCCESS".
                if (tempFile.exists())
                {
                    tempFile.delete();
                }
            }
        }
        catch (Throwable e)
        {
            retMsg = new StringBuffer("ERROR:").append(e.getMessage()).toString();
        }

        super.sendResponse(retMsg.getBytes());

    }

    /**
     * Returns true only when the canonical file path starts with the canonical dump directory plus
     * a separator. Given a dump directory "/dumps", "x/../../etc" resolves to "/etc" and fails.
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
