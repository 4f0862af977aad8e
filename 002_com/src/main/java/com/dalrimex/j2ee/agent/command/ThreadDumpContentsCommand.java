/*
 * Sends the full text of one thread dump file from the dump directory, with the file named by the
 * request parameter. The reply, written with PacketWriter, holds a count followed by strings.
 * Those strings are the whole file as one string, a size warning or an error line; nothing follows
 * the count when the file is outside the directory or unreadable.
 */
package com.dalrimex.j2ee.agent.command;

import com.quavilix.j2ee.agent.io.IoUtils;
import com.dalrimex.j2ee.agent.config.Config;
import com.dalrimex.j2ee.agent.log.Logger;
import com.dalrimex.j2ee.agent.util.Util;
import com.dalrimex.j2ee.codec.PacketWriter;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Thread Dump 정보의 전체 내용을 에이전트 서버에서 전달 합니다. 
 *
 */ 
public class ThreadDumpContentsCommand extends AbstractCommand {
	public static final String COMMAND_NAME = "ThreadDumpContents";

	public ThreadDumpContentsCommand(){
		super(COMMAND_NAME);
	}
	
	public void execute() throws IOException {
		FileInputStream fis = null; 
		try { 
			String filename = this.header.getParameter() ;
			File dumpDir = new File( Config.getDumpDir() + File.separator );
			File logFile = new File( Config.getDumpDir() + File.separator + filename );
			List dumps = new ArrayList();
			try { 
			// The file must resolve inside the dump directory and be readable; otherwise dumps
			// stays empty and the reply carries count 0.
			if (isInsideDir(dumpDir, logFile) && logFile.canRead()) {
				int fileLength = (int)logFile.length();
				// Files over 10 MiB (10485760 bytes) are not read, so a 12 MiB file gets the
				// warning line instead of its contents.
				if (fileLength > 0 && fileLength > 10*1024*1024) {
					dumps.add("Dump File Size over 10M can't load");
				} else {
					byte[]  buff = new byte[fileLength];	
					fis = new FileInputStream(logFile);
					fis.read(buff);
					dumps.add(new String(buff)) ;
					
				}
			} 
			
			// 바디를 만든다 
			PacketWriter writer = new PacketWriter();
			writer.writeLong(dumps.size()); // 줄 수 
			for (Iterator iter = dumps.iterator(); iter.hasNext();) {
				String dumpLine = (String) iter.next();
				writer.writeString(dumpLine);
			}
			
			// 응답 데이터 전송 
			this.sendResponse( this.response.write(writer, true ).getBytes() );
			return ;
			} catch (Exception e) {
				// On failure the error line is sent in the same count-then-strings layout.
				dumps.add("Dump File Read Error : " + e.getMessage() );
				PacketWriter writer = new PacketWriter();
				writer.writeLong(dumps.size()); // 줄 수 
				for (Iterator iter = dumps.iterator(); iter.hasNext();) {
					writer.writeString((String) iter.next());
				}
				this.sendResponse( this.response.write(writer, true ).getBytes() );
			} finally {
				// Runs after either reply, passing fis to IoUtils.closeInputStream.
				IoUtils.closeInputStream(fis);
			}
		} catch (Throwable t) {
			Logger.error(  Util.excpetionToStacktraceString(t));
		}
	}

	/**
	 * Canonical paths resolve ".." first; the added separator keeps a sibling directory whose name
	 * starts with the dump directory's name from matching.
	 */
	private static boolean isInsideDir(File dir, File file) throws IOException {
		String dirPath = dir.getCanonicalPath();
		if (!dirPath.endsWith(File.separator)) {
			dirPath = dirPath + File.separator;
		}
		return file.getCanonicalPath().startsWith(dirPath);
	}

}
