/*
 * Receives an uploaded file and writes it into the patch upload directory. The payload starts with
 * a 4-byte header length and a header string fileName,fileSize. The bytes after the header are the
 * start of the file, and any remainder up to fileSize is read one byte at a time from the input
 * stream. An existing file at the same path is first copied to the backup directory under a
 * time-suffixed name and deleted. The reply is a one-byte response type followed by the file name
 * and its size in kb, an error text, or nothing.
 */
package com.dalrimex.j2ee.agent.command;

import com.dalrimex.j2ee.agent.config.Config;
import com.dalrimex.j2ee.agent.log.Logger;
import com.dalrimex.j2ee.agent.util.ByteUtil;
import com.dalrimex.j2ee.agent.util.NumberFormatUtil;
import com.dalrimex.j2ee.agent.util.Util;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/** agent file Transfer(bynary)
 * 
 */
public class PatchFileTransferCommand extends AgentCommand {
	public final static String NAME = "setPatchFileTransfer";
	
	private final int zeroValue = 0;
	/**
	 * Length of the read buffer for the rest of the file, so each read takes one byte.
	 */
	private final int oneValue = 1;

	public PatchFileTransferCommand() {
		super(NAME);
	}

    public void handle(BufferedInputStream in, BufferedOutputStream out, int payloadCount) 
    	throws IOException {
    	byte[] res = null;
    	int responseType = 83;
    	try {
			/*
			 * protocol header HeaderLength:4 Header:"fileName,fileSize"
			 * followed by the file contents
			 */
			int off = 0;

			// readPayloadCount returns how many payload bytes were read; when it is 0, nothing is
			// written and the reply is just the type byte.
			int payloadSize = super.readPayloadCount(in, out, payloadCount);
			if(payloadSize > 0){
			
				int headerCount = ByteUtil.readInt(payload);
				off += 4;
	
				//parsing Header.
				String headerInfoStr = new String(payload, off, headerCount);
				off += headerCount;
				// Example: header a.jar,2048 gives name a.jar and size 2048. A header without a
				// comma throws here, and the outer catch leaves an empty reply.
				String[] headerInfo = headerInfoStr.split(",");
				String wPatchFileName = headerInfo[0];
				String wPatchFileSize = headerInfo[1];
	
				String wPatchFileFullPath = Config.getPatchSetUploadDir() + File.separator + wPatchFileName;
				// The canonical-path check refuses names that would leave the upload directory.
				// The return still runs the outer finally, so this error text is sent.
				if (!isInsideDir(Config.getPatchSetUploadDir(), new File(wPatchFileFullPath))) {
					Logger.error("AgentPatchFileTransfer : invalid file name " + wPatchFileName);
					res = ("Invalid file name : " + wPatchFileName).getBytes();
					return;
				}

				//backup 
				backupExistingFile(wPatchFileFullPath);

				BufferedOutputStream bos = null;
				ByteArrayOutputStream bao = null;
				int retLen = 0;
				FileOutputStream foutstream = null;
				try {
					// Example: a 2048-byte file with 1000 of its bytes in the payload leaves 1048
					// bytes to read from in.
					int sendDataExcludeHeader = payloadSize - off;
					int readSize = Integer.parseInt(wPatchFileSize);
					String tmpByteStr = null;

					bao = new ByteArrayOutputStream();
					bao.write(payload, off,
							sendDataExcludeHeader);
					foutstream = new FileOutputStream(wPatchFileFullPath);				
					bos = new BufferedOutputStream(foutstream);
					byte[] currentBytes = new byte[oneValue];

					// If the payload already holds fileSize bytes or more, the loop does not run
					// and every byte after the header is written.
					int totalRead = sendDataExcludeHeader;
					int byteValue;
					// Reading stops at fileSize or at end of stream; with the one-byte buffer,
					// each successful read adds 1 to totalRead.
					while (totalRead < readSize) {
						byteValue = in.read(currentBytes);
						if (byteValue >= 0) {
							totalRead = totalRead + byteValue;
							bao.write(currentBytes);
						}
						if (readSize == totalRead) {
							break;
						}
						if (byteValue <= -1) {
							break;
						}
					} // while

					// The whole file is held in memory before this single write, so the heap
					// bounds the upload size.
					bos.write(bao.toByteArray());
					// 버퍼에 남아 있을 지도 모를 잔여 데이터를 마저 출력한다.
					bos.flush();
					bos.close();

					Logger.info("AgentPatchFileTransfer >>>");
					Logger.info("FileName="+ wPatchFileName + ",User data Size=" + payloadCount + ",fileSizeRead="
							+ totalRead);
					tmpByteStr = new String(wPatchFileName+"("+NumberFormatUtil.btyeTokb(totalRead)+"kb)");
					res = tmpByteStr.getBytes();
				} catch (IOException e) {
					Logger.error("AgentPatchFileTransfer :" + e.getMessage());
				} catch (Exception e) {
					Logger.error("AgentPatchFileTransfer :" + e.getMessage());
				}finally{
					if(foutstream != null) foutstream.close();
					if(bao != null) bao.close();
				}
			} // if payload size > 0
		} catch (Throwable th) {
			th.printStackTrace();			
		} finally{
			// This finally writes a reply in every case, including the early return and caught
			// errors.
			if (res == null) res = new byte[0];
			byte[] resSend = new byte[res.length + 1];
			resSend[0] = (byte) responseType;
			System.arraycopy(res, 0, resSend, 1, res.length);
			super.writeResponse(out, resSend);
		}
	}//handle
    
    private static boolean isInsideDir(String dir, File file) throws IOException {
    	String base = new File(dir + File.separator).getCanonicalPath();
    	if (!base.endsWith(File.separator)) base = base + File.separator;
    	return file.getCanonicalPath().startsWith(base);
    }

    private void backupExistingFile(String fullPathFileName){
    	File file = new File(fullPathFileName);
    	File cwd = new File(file.getParent());
    	// If the target directory does not exist, listFiles returns null and the loop throws; the
    	// handler's outer catch then sends an empty reply.
    	File[] allFiles = cwd.listFiles();
    	for(int i=0;i<allFiles.length;i++){
    		String onFullPathFileName = allFiles[i].getPath();
    		// Only the entry equal to the target path is backed up, so a first upload with no
    		// existing file does nothing here.
    		if(file.equals(allFiles[i])){
    			String beckUpName = "";
    			try{
    				// The backup name is the file name, a dot and a time string from Util, placed
    				// in the backup directory.
    				beckUpName = Config.getPatchBackUPDir()+File.separator+allFiles[i].getName()+"."+Util.convertTimeToYYYYMMDDHHMMStr(System.currentTimeMillis());			
    				Util.copyFile(onFullPathFileName, beckUpName);        		
    				File asisFile = new File(onFullPathFileName);
				if(asisFile.exists()){
    					// The old file is deleted only after the copy returns; if copying throws,
    					// the deletion is skipped and the upload then overwrites the file.
    					asisFile.delete();
				}
	
    				Logger.info("Patch Set Duplicate File >>> "); 
    				Logger.info(" AS-IS "+ onFullPathFileName);
    				Logger.info(" TO-BE "+ beckUpName);
    			}catch(Exception e){
    				e.printStackTrace();
    			}
    		}
    	}
    }
    
  
}
