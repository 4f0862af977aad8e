/*
 * Receives one patch file carried inside a command packet and writes it into the configured patch
 * upload directory. process reads a file name and a declared size from cbi, and rejects any name
 * whose resolved path leaves the upload directory. It then compares the declared size with the
 * bytes left in the packet after the reader's position. On a match, NewFileCheck backs up and
 * removes any existing file at that path, the bytes are written, and the reply carries the name
 * and size in kb. On a mismatch the reply is the text "Fail".
 */
package com.dalrimex.j2ee.agent.server.command;

import com.quavilix.j2ee.agent.util.FileUtil;
import com.dalrimex.j2ee.agent.config.Config;
import com.dalrimex.j2ee.agent.log.Logger;
import com.dalrimex.j2ee.agent.util.NumberFormatUtil;
import com.dalrimex.j2ee.agent.util.Util;
import com.dalrimex.j2ee.common.util.CommonByteArrayOutput;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class AgentPatchFileTransfer extends PacketProcessor {
    
    final public static String PROTOCOL_NAME = "PatchFileTransfer";
    
    final private int INST_POS_FILENAME = 0; // String
    final private int INST_POS_FILESIZE = 1; // Long	
    
    public AgentPatchFileTransfer() {
        super(PROTOCOL_NAME);
    }

    public void process() throws IOException {
        
        // "Fail" is the reply text both for a size mismatch and for an IOException while writing.
        byte[] bsContents = "Fail".getBytes();
        byte[] bsProtocol = null;
        byte opCode = 'S';
        try{
	    		
            int pos = 0;
            String fileName = cbi.readString();
            long fileSize = cbi.readVarLong();			
	    		
            // The name is joined onto the upload directory as given; isInsideDir then
            // canonicalises it, so a name such as "../x" that resolves outside throws before
            // anything is written.
            String filepath = Config.getPatchSetUploadDir() + File.separator + fileName;
            if (!isInsideDir(Config.getPatchSetUploadDir(), new File(filepath))) {
                throw new IOException("Invalid patch file name : " + fileName);
            }

            // the file's bytes follow the key, name and size that cbi has read
            packet.incressOffSet(cbi.getPosition());
            // Counts the bytes from the advanced offSet to the end of the array; for example, a
            // 1,000-byte packet with offSet 120 gives 880, and fileSize must be exactly 880 for
            // the file to be written.
            int currentFileReadSize = packet.packet.length - packet.offSet;
            FileOutputStream fos = null;
	    		
	    	try {

	    	    // Only an exact match writes; a shorter or longer payload gets the Fail reply and
	    	    // leaves the directory untouched.
	    	    if ( fileSize == currentFileReadSize) {
	    	        // Must run before the FileOutputStream opens, because opening truncates an
	    	        // existing file and the backup copy would then be empty.
	    	        NewFileCheck(filepath);
	    			
	    	        ByteArrayOutputStream baos = new ByteArrayOutputStream();
	    	        baos.write(packet.packet, packet.offSet, currentFileReadSize);
	
	    	        // fos is held in the outer variable so the finally block can close it even
	    	        // when the buffered write fails.
	    	        fos = new FileOutputStream(filepath);
	    	        BufferedOutputStream bosf = new BufferedOutputStream(fos);
				bosf.write(baos.toByteArray());
				bosf.flush();
				bosf.close();
	
				Logger.info("AgentPatchFileTransfer >>>");
	    	        Logger.info("FileName="+ fileName +",fileSizeRead=" + currentFileReadSize);
	    			
	    	        // Appends the file name and its size converted by NumberFormatUtil.btyeTokb
	    	        // after the header that setPacket already put into cbo.
	    	        cbo.write( (new CommonByteArrayOutput()).writeText( new String(fileName + "(" +NumberFormatUtil.btyeTokb(currentFileReadSize)+"kb)") ), true );
                    super.sendResponse(cbo.toByteArray());
	
	        } else {
	   
                    Logger.info("Patch File Size Not Valid Warnning >>>");
	    	        cbo.write( (new CommonByteArrayOutput()).writeText( new String(bsContents) ), true );
                    super.sendResponse(cbo.toByteArray());
	        }
	        
            } catch (IOException ex) {
                // An IOException while writing still answers "Fail"; any other Exception, caught
                // below, is only logged and no reply is sent.
                Logger.error("AgentPatchFileTransfer :"+ex.getMessage());
                super.sendResponse(cbo.write(new CommonByteArrayOutput().writeText(new String(bsContents)), true).toByteArray());
            } catch (Exception ex) {
                Logger.error("AgentPatchFileTransfer :"+ex.getMessage());
	    	} finally{
	    		FileUtil.close(fos);
	    	}
			
        } catch (Throwable th) {
            // The IOException from the isInsideDir check lands here as well, so a rejected name is
            // only printed and gets no reply.
            th.printStackTrace();
        }
    }

    /**
     * Appends a separator before taking the base's canonical path and tests the file's canonical
     * path against that prefix. A sibling such as "patch2" therefore does not pass for base
     * "patch", and ".." segments in the file name are resolved before comparing.
     */
    private static boolean isInsideDir(String baseDir, File file) throws IOException {
        String base = new File(baseDir + File.separator).getCanonicalPath();
        String prefix = base.endsWith(File.separator) ? base : base + File.separator;
        return file.getCanonicalPath().startsWith(prefix);
    }

    /**
     * Scans the target's parent directory for an entry equal to the target path. On a match it
     * copies that file to the patch backup directory under its name plus a timestamp suffix from
     * Util.convertTimeToYYYYMMDDHHMMStr, then deletes it. Failures are printed and do not stop the
     * upload.
     */
    private void NewFileCheck(String filePath) {
        File file1 = new File(filePath);

        String sDir = file1.getParent();
        File dir = new File(sDir);

        File[] files = dir.listFiles();
    	
        for(int i=0;i<files.length;i++){

            String alreadyPath =files[i].getPath();
            if(file1.equals(files[i])){
                try{
                    String backUpName = Config.getPatchBackUPDir() +File.separator+ files[i].getName()+"."+ Util.convertTimeToYYYYMMDDHHMMStr(System.currentTimeMillis());
                    Util.copyFile(alreadyPath,backUpName); // 백업본 만들기
    	    			
                    File alreaydFile = new File(alreadyPath);
                    if(alreaydFile.exists()){
                        alreaydFile.delete();
                    }
    	    			
                    // 기존파일삭제
                    Logger.info("Patch Set Duplicate File >>> ");
                    Logger.info(" AS-IS "+alreadyPath);
                    Logger.info(" TO-BE "+backUpName);

                }catch(Exception e){
                    e.printStackTrace();
                }
            }
			
        }
    }
}
