/*
 * Receives an uploaded patch file and writes it into Config.getPatchSetUploadDir(). The request
 * holds an int length, then "name,size" text of that length, then the file bytes. The first read
 * may hold only part of the file, so the rest is taken from the stream byte by byte until the
 * declared size is reached. A file already present under that name is first copied to
 * Config.getPatchBackUPDir() and then deleted. The reply is opcode 'S' followed by "name(NNkb)" on
 * success, or by nothing.
 */
package com.dalrimex.j2ee.agent.client.processor;

import com.dalrimex.j2ee.agent.Constants;
import com.dalrimex.j2ee.agent.config.Config;
import com.dalrimex.j2ee.agent.log.Logger;
import com.dalrimex.j2ee.agent.util.ConvUtil;
import com.dalrimex.j2ee.agent.util.NumberFormatUtil;
import com.dalrimex.j2ee.agent.util.Util;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class AgentPatchFileTransfer extends PacketProcessor{
	
	public static final String PROTOCOL_NAME = "setPatchFileTransfer";
	
	/**
	 * These are indexes into the comma-split header, for example "patch.jar,2048".
	 */
	private final int INST_POS_FILENAME   = 0 ;
	private final int INST_POS_FILESIZE   = 1 ;

	
	public AgentPatchFileTransfer(){
		super(PROTOCOL_NAME);
	}
	
	public void process(BufferedInputStream bis, BufferedOutputStream bos, int requestDataSize) throws IOException {
		//파일 업로드 
		byte[] bsContents = null; 
		byte[] bsProtocol = null;
		byte opCode = 'S';
		
		try {
			int pos = 0;
			// This is a single read, so readSize may be smaller than requestDataSize. It is -1
			// when requestDataSize is 0, and in that case nothing is written.
			int readSize = super.readReqeustSize(bis, bos, requestDataSize);
			if ( readSize > 0 ) {
				int len = ConvUtil.bytesToInt(inBytes);
				pos +=Constants.INTERGER_SIZE;

				// The leading int gives the header text length in bytes, and the file data starts
				// right after it.
				String sizeInfo = new String(inBytes,pos, len);
				pos +=len;
				
				String[] reqInfo = sizeInfo.split(",");
				String fileName =reqInfo[INST_POS_FILENAME]; 
				String fileSize =reqInfo[INST_POS_FILESIZE]; 
				String filepath = new StringBuffer(String.valueOf(Config.getPatchSetUploadDir())).append(File.separator).append(fileName).toString();
				// The path is checked before any file is moved or created.
				if (!isInsideDir(String.valueOf(Config.getPatchSetUploadDir()), new File(filepath))) {
					throw new IOException("Invalid patch file name");
				}
				
				//같은 패키지 파일 존재시 백업폴더로 이관처리 여부 확인 : 성공유무랑 무관하게 처리 
				NewFileCheck(filepath);
				
				// These are the file bytes already in inBytes. With readSize 1000 and a 14-byte
				// header, pos is 18 and 982 bytes are here; for a declared size of 2048, the loop
				// reads 1066 more.
				int currentFileReadSize = readSize - pos;
				int ifileSize = Integer.parseInt(fileSize);
				
				FileOutputStream fos = null; 
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				
				try {
					byte[] oneByte;
					
					baos.write(inBytes,pos,currentFileReadSize);
					
					fos = new FileOutputStream(filepath);
					BufferedOutputStream bosf = new BufferedOutputStream(fos);
					oneByte = new byte[1];
					
					// Stops when the count reaches the declared size, or when read returns -1 at
					// the end of the stream.
					while (ifileSize != currentFileReadSize && readSize > -1)
			        {
						readSize = bis.read(oneByte);
					    if(readSize >= 0)
					    {
					    	currentFileReadSize = currentFileReadSize + readSize;
					    	baos.write(oneByte);
					    }
					    
			        }
					
					
					// The whole file is buffered in memory and written in one go.
					bosf.write(baos.toByteArray());
					bosf.flush();
					bosf.close();

					Logger.info("AgentPatchFileTransfer >>>");
					Logger.info(new StringBuffer("FileName=").append(fileName).append(",User data Size=").append(requestDataSize).append(",fileSizeRead=").append(currentFileReadSize).toString());
					bsContents = new String(new StringBuffer(fileName).append("(").append(NumberFormatUtil.btyeTokb(currentFileReadSize)).append("kb)").toString()).getBytes();
				} catch(IOException ex ) {
					Logger.error(new StringBuffer("AgentPatchFileTransfer :").append(ex.getMessage()).toString());
				}catch(Exception ex ) {
					Logger.error(new StringBuffer("AgentPatchFileTransfer :").append(ex.getMessage()).toString());
				} finally {
					if ( fos != null ) fos.close();
					if ( baos != null ) baos.close();
				}
			}
			
			
		} catch(Throwable th)
		{
		  th.printStackTrace();
		  // The finally block still runs after this return, so a reply is sent.
		  return;
		} finally {
			// A reply goes out on every path. Failures send only the opcode byte.
			if ( bsContents == null ) bsContents = new byte[0];
			bsProtocol = new byte[1 + bsContents.length];
			bsProtocol[0] = opCode;
			System.arraycopy(bsContents, 0, bsProtocol, 1, bsContents.length);

			super.sendResponse(bos, bsProtocol);	
		}
	}
	
	private static boolean isInsideDir(String baseDir, File file) throws IOException {
		String base = new File(baseDir + File.separator).getCanonicalPath();
		if (!base.endsWith(File.separator)) {
			base = base + File.separator;
		}
		return file.getCanonicalPath().startsWith(base);
	}

	/**
	 * Scans the target's parent directory for an entry equal to the target path. A match is copied
	 * to the backup directory under its name plus "." plus a timestamp from Util, and the original
	 * is then deleted. Any exception is printed and swallowed.
	 */
	private void NewFileCheck(String filePath){
		File file = new File(filePath);
		String sDir = file.getParent();
		File dir = new File(sDir);
		File[] files = dir.listFiles();
		String alreadyPath = "";
		for (int i=0 ; i < files.length; i++) {
			alreadyPath = files[i].getPath();
			if ( file.equals(files[i])) {
				try {
					String backUpName = new StringBuffer(String.valueOf(Config.getPatchBackUPDir())).append(File.separator)
														   .append(files[i].getName()).append(".")
														   .append(Util.convertTimeToYYYYMMDDHHMMStr(System.currentTimeMillis())).toString();
					Util.copyFile(alreadyPath, backUpName );
					
					File alreaydFile = new File(alreadyPath);
					if ( alreaydFile.exists()) {
						alreaydFile.delete();
					}
					Logger.info("Patch Set Duplicate File >>> " );
					Logger.info(new StringBuffer(" AS-IS ").append(alreadyPath).toString());
					Logger.info(new StringBuffer(" TO-BE ").append(backUpName).toString());
				} catch(Exception e) {
					e.printStackTrace();
				}
			}
		}
		
	}
}
