/*
 * Receives an uploaded patch file and writes it into the patch upload directory. The packet holds
 * a 4-byte length, that many bytes of "name,size" text, and then the file bytes. The name must
 * resolve inside the upload directory, and the declared size must equal the bytes that follow.
 * Then any existing file of that name is copied to the backup directory and deleted, and the new
 * bytes are written. The reply is the byte 83 followed by "Fail" or by "name(...kb)".
 */
package com.dalrimex.j2ee.agent.command2;

import com.dalrimex.j2ee.agent.config.Config;
import com.dalrimex.j2ee.agent.log.Logger;
import com.dalrimex.j2ee.agent.util.ByteUtil;
import com.dalrimex.j2ee.agent.util.NumberFormatUtil;
import com.dalrimex.j2ee.agent.util.Util;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class PatchFileTransferCommand extends Command
{
    public static final String PATCH_TRANSFER_COMMAND_NAME  = "PatchFileTransfer";

    private final int          STATUS_OK                    = 0;

    private final int          STATUS_FAIL                  = 1;

    public PatchFileTransferCommand()
    {
        super(PATCH_TRANSFER_COMMAND_NAME);
    }

    public void execute() throws IOException
    {
        // The default reply; it changes only after the file has been written completely.
        byte[] b = "Fail".getBytes();
        int command = 83;

        try
        {
            int fileSizeRead = 0;

            // This int is the byte length of the "name,size" text that follows, not a command
            // code.
            int commandSize = ByteUtil.readIntAt(request.packet, request.offset);

            request.addOffset(CommandProcessor.HEADER_LENGTH);

            String sFileName = new String(request.packet, request.offset, commandSize);

            request.addOffset(commandSize);

            // "patch.jar,2048" gives name "patch.jar" and declared size "2048". A header without a
            // comma throws, and the reply stays "Fail".
            String[] fileCond = sFileName.split(",");

            String fileName = fileCond[0];

            String fileSize = fileCond[1];

            String outFile = Config.getPatchSetUploadDir() + File.separator + fileName;

            if (!isWithinDir(Config.getPatchSetUploadDir(), new File(outFile)))
            {
                throw new IOException("Invalid patch file name : " + fileName);
            }

            // Counts the bytes left after the header text. A packet of 4 + 14 + 2048 bytes for
            // "patch.jar,2048" leaves 2048, which matches the declared size.
            fileSizeRead = request.packet.length - request.offset;

            // A non-numeric size throws NumberFormatException into the outer catch, leaving the
            // reply at "Fail".
            int nFileNameLen = Integer.parseInt(fileSize);

            FileOutputStream fo = null;

            try
            {
                // The file is written only when the declared size equals the bytes left in the
                // packet. Otherwise nothing is written, any earlier file stays and the reply stays "Fail".
                if (nFileNameLen == fileSizeRead)
                {
                    // The backup runs before the output stream opens, because opening it truncates
                    // any existing file.
                    backupExistingFile(outFile);

                    ByteArrayOutputStream baos = new ByteArrayOutputStream();

                    baos.write(request.packet, request.offset, fileSizeRead);

                    fo = new FileOutputStream(outFile);

                    BufferedOutputStream bos = new BufferedOutputStream(fo);

                    bos.write(baos.toByteArray());

                    bos.flush();

                    bos.close();

                    Logger.info("AgentPatchFileTransfer >>>");

                    Logger.info(new StringBuffer("FileName=").append(fileName)
                            .append(",fileSizeRead=").append(fileSizeRead).toString());

                    // On success the reply is the file name followed by the NumberFormatUtil.btyeTokb
                    // value and "kb" in parentheses.
                    b = new String(new StringBuffer().append(fileName).append("(")
                            .append(NumberFormatUtil.btyeTokb(fileSizeRead))
                            .append("kb)").toString()).getBytes();
                }
            }
            catch (IOException e)
            {
                // A write failure is only logged and the reply stays "Fail". By then the previous
                // file may already have been moved to the backup directory.
                Logger.error(new StringBuffer("AgentPatchFileTransfer :").append(e.getMessage()).toString());
            }
            catch (Exception e)
            {
                Logger.error(new StringBuffer("AgentPatchFileTransfer :").append(e.getMessage()).toString());
            }
            finally
            {
                if (fo != null)
                {
                    fo.close();
                }
            }
        }
        catch (Throwable e)
        {
            e.printStackTrace();
            // The return still runs the finally block, so "Fail" is sent even here.
            return;
        }
        finally
        {
            // the response is sent on every path, including failures
            byte[] senddata = new byte[b.length + 1];

            senddata[0] = (byte) command;

            System.arraycopy(b, 0, senddata, 1, b.length);

            super.sendResponse(senddata);
        }
    }

    /**
     * Rejects any name whose canonical path is not under the upload directory plus a separator.
     * For example, "../x.jar" resolves outside the directory and is rejected.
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

    private void backupExistingFile(String patchSetFilePath)
    {
        // Lists the target's directory. When it holds the same file it copies that file to the
        // backup directory with a time suffix, then deletes the original.
        File patchSetFile = new File(patchSetFilePath);
        String directoryPath = patchSetFile.getParent();

        File folder = new File(directoryPath);

        File[] listOfFiles = folder.listFiles();

        String compareFilePath;

        for (int i = 0; i < listOfFiles.length; i++)
        {
            compareFilePath = listOfFiles[i].getPath();

            // File.equals compares abstract paths, and both sides come from the same parent
            // string, so the existing file matches its own target path.
            if (patchSetFile.equals(listOfFiles[i]))
            {
                try
                {
                    // The backup keeps the original name and adds a dot and the current time as
                    // formatted by Util.convertTimeToYYYYMMDDHHMMStr, inside
                    // Config.getPatchBackUPDir().
                    String backupFilePath = new StringBuffer().append(Config.getPatchBackUPDir()).append(File.separator).append(listOfFiles[i].getName()).append(".").append(Util.convertTimeToYYYYMMDDHHMMStr(System.currentTimeMillis())).toString();
                    // If the copy throws, the delete is skipped, but execute still goes on to
                    // overwrite the file.
                    Util.copyFile(compareFilePath, backupFilePath);

                    File existingFile = new File(compareFilePath);
                    if (existingFile.exists())
                    {
                        existingFile.delete();
                    }

                    Logger.info("Patch Set Duplicate File >>> ");
                    Logger.info(new StringBuffer(" AS-IS ").append(compareFilePath).toString());
                    Logger.info(new StringBuffer(" TO-BE ").append(backupFilePath).toString());
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
        }
    }

}
