/*
 * Returns one dump file's text to the server. It reads a file name, resolves it inside the dump
 * directory and replies with a count followed by that many strings: the file text, a size-limit
 * notice, or a read error. The count is 0 when the path falls outside the directory or cannot be
 * read.
 */
package com.dalrimex.j2ee.agent.server.command;

import com.quavilix.j2ee.agent.util.FileUtil;
import com.dalrimex.j2ee.agent.config.Config;
import com.dalrimex.j2ee.agent.log.Logger;
import com.dalrimex.j2ee.agent.util.Util;
import com.dalrimex.j2ee.common.util.CommonByteArrayOutput;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class ThreadDumpContents extends PacketProcessor {
			
	final public static String PROTOCOL_NAME = "ThreadDumpContents";	
	
	
	public ThreadDumpContents() {
		super(PROTOCOL_NAME);
	} 

	private static boolean isInsideDir(String baseDir, File file) throws IOException {
		String base = new File(baseDir + File.separator).getCanonicalPath();
		String prefix = base.endsWith(File.separator) ? base : base + File.separator;
		return file.getCanonicalPath().startsWith(prefix);
	}

	public void process() throws IOException {
		
		
		FileInputStream fs = null;		
		try {
			
			String  fileName = cbi.readString();
						
			File dumpFile = new File(Config.getDumpDir() + File.separator+ fileName );			
			
			List<String> find = new ArrayList<String>();
			try {
				if (isInsideDir(Config.getDumpDir(), dumpFile) && dumpFile.canRead()) {
					int fileSize = (int)dumpFile.length();
					// The limit is 10,485,760 bytes; an empty file takes the else branch and
					// yields one empty string.
					if (fileSize > 0 && fileSize > 1024*1024*10) {
						find.add("Dump File Size over 10M can't load");
					}  else {
						byte[] read = new byte[fileSize];
						fs = new FileInputStream(dumpFile);
						fs.read(read);
						// Decodes the bytes with the platform default charset.
						find.add(new String(read));
					}						
				} 
			}catch (Exception e) {
				find.add("Dump File Read Error : " + e.getMessage());
			} finally {
				FileUtil.close(fs);
			}

			CommonByteArrayOutput result = new CommonByteArrayOutput();
			// Writes the count first so the receiver knows how many texts follow, for example 1
			// and then the file text.
			result.writeDecimal(find.size());
			for (String data : find) {
				result.writeText(data);
			}
			
			super.sendResponse(cbo.write(result, true ).toByteArray());
	
		} catch (Throwable th) {
			Logger.error(Util.excpetionToStacktraceString(th));
		}
	}
}
