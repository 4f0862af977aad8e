/*
 * Receives a patch file in one packet and writes it under the patch upload directory. The header
 * gives a file name and a size, and the name must resolve inside the upload directory. Any
 * existing file of that name is copied to the backup directory and deleted before the new one is
 * written. The content is written only when the bytes left in the packet equal the declared size;
 * the reply is then the file name with its size in kilobytes, and every other path sends a fail
 * reply instead.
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

public class AgentPatchFileTransfer extends PacketProcessor{
	public static final String PROTOCOL_NAME = "PatchFileTransfer";
	private final int INST_POS_FILENAME = 0;
	private final int INST_POS_FILESIZE = 1;
	
	public AgentPatchFileTransfer(){
		super(PROTOCOL_NAME);
	}
	
	@Override
	public void process() throws IOException {
		final byte[] bsFail = "Fail".getBytes();
		byte[] bsProtocol=null;
		byte opCode = 83;
		boolean sent = false;
		try {  
			int pos=0;
			String fileName = cbi.readString();
			long fileSize = cbi.readVarLong();
			String filepath = Config.getPatchSetUploadDir()+ File.separator +fileName;
			// A name that escapes the directory, such as ../x.jar, throws here; the outer catch
			// swallows it, and the finally block still sends the fail reply.
			if(!isWithinDir(Config.getPatchSetUploadDir(), filepath)){
				throw new IOException("Invalid patch file name: " + fileName);
			}
			NewFileCheck(filepath);
			// the file contents follow the header in the rest of the packet
			int currentFileReadSize = packet.packet.length-packet.offSet;
			FileOutputStream fos=null;
			try{
				// On a size mismatch, for example a declared 2048 with 1500 bytes left, nothing is
				// written and sent stays false.
				if(fileSize == currentFileReadSize){
					ByteArrayOutputStream baos = new ByteArrayOutputStream();
					baos.write(packet.packet, packet.offSet,currentFileReadSize);
					fos = new FileOutputStream(filepath);
					BufferedOutputStream bosf= new BufferedOutputStream(fos);
					bosf.write(baos.toByteArray());
					bosf.flush();
					bosf.close();
					Logger.info("AgentPatchFileTransfer >>>");
					Logger.info("FileName=" +fileName +",fileSizeRead=" +currentFileReadSize );
					cbo.write(new CommonByteArrayOutput().writeText(new String(fileName+ "(" + NumberFormatUtil.btyeTokb(currentFileReadSize) +"kb)")),true);
					super.sendResponse(cbo.toByteArray());
					sent = true;
				}
			}catch(IOException ex){
				Logger.error("AgentPatchFileTransfer :" + ex.getMessage());
			}catch(Exception ex){
				Logger.error("AgentPatchFileTransfer :" + ex.getMessage());
			}finally{
				// Closing fos here also covers a failure that happens before bosf.close is
				// reached.
				FileUtil.close(fos);
			}
		} catch (Throwable e) {

			e.printStackTrace();
			// Returning from this catch does not skip the finally below, so the fail reply still
			// goes out.
			return;
		}finally{
			if(!sent){
				// The fail reply is the single opCode byte 83 followed by the bytes of "Fail".
				bsProtocol = new byte[bsFail.length + 1];
				bsProtocol[0] = opCode;
				System.arraycopy(bsFail, 0, bsProtocol, 1, bsFail.length);
				super.sendResponse(bsProtocol);
			}
		}



	}
	
	
	private static boolean isWithinDir(String baseDir, String path) throws IOException {
		String basePath = new File(baseDir + File.separator).getCanonicalPath();
		if(!basePath.endsWith(File.separator)){
			basePath = basePath + File.separator;
		}
		String targetPath = new File(path).getCanonicalPath();
		return targetPath.startsWith(basePath);
	}
	
	// backs up and removes an existing file of the same name before it is overwritten
	private void NewFileCheck(String filePath) {
		
		File file = new File(filePath);
		String sDir = file.getParent();
		File dir = new File(sDir);
        File[] files = dir.listFiles();
        for (int i=0; i < files.length ; i++){
        	String alreadyPath = files[i].getPath();
        	// File.equals compares abstract paths, so only the directory entry whose path matches
        	// the target is backed up and removed.
        	if(file.equals(files[i])){
			try {
				// The backup keeps the original file name and adds a suffix built from the current
				// time, so backups of the same name made at different times get different names.
				String backUpName = Config.getPatchBackUPDir()+ File.separator +files[i].getName()+"."+ Util.convertTimeToYYYYMMDDHHMMStr(System.currentTimeMillis());
				Util.copyFile(alreadyPath, backUpName);
	            File alreaydFile = new File(alreadyPath);
	            
	            if( alreaydFile.exists() ){
	               alreaydFile.delete();
	            }
				Logger.info("Patch Set Duplicate File >>> ");
				Logger.info(" AS-IS " +alreadyPath);
				Logger.info(" TO-BE " +backUpName);
			} catch (Exception e) {
				e.printStackTrace();
			}
        	}
        }
	}
}
