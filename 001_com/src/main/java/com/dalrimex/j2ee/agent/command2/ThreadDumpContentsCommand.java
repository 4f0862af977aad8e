/*
 * Returns the contents of one thread dump file from the dump directory. The request body holds an
 * int followed by a file name. The name is checked so that it stays inside the dump directory. The
 * reply is a result byte of 86 followed by either the file bytes or an error text.
 */
package com.dalrimex.j2ee.agent.command2;

import com.dalrimex.j2ee.agent.config.Config;
import com.dalrimex.j2ee.agent.util.ByteUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public class ThreadDumpContentsCommand extends Command {

	public static final String NAME = "ThreadDumpContents";

	public ThreadDumpContentsCommand() {
		super(NAME);
	}

	public void execute() throws IOException {

		byte[] contents = null;
		byte[] sendMessage = null;
		int resultCode = 86;
		FileInputStream fis = null;

		try {
			// The int that comes before the name is skipped by HEADER_LENGTH bytes.
			int pIndex = ByteUtil.readIntAt(request.packet, request.offset);
			request.addOffset(CommandProcessor.HEADER_LENGTH);

			String fileName = ByteUtil.readString(request.packet, request.offset);

			File f = new File(Config.getDumpDir()+File.separator+fileName);

			try{
				// Names whose canonical path falls outside the dump directory, such as ../x, are
				// refused with an error text.
				if(!isInsideDir(new File(Config.getDumpDir()+File.separator), f)){
					throw new IOException("Invalid dump file name");
				}
				if(f.canRead()){
					int fileSize = (int)f.length();
					// Files over 10485760 bytes (10 MiB) get a text reply instead of their
					// contents. An empty file gives an empty body.
					if (fileSize > 0 && fileSize > (10 * 1024 * 1024) ){
						contents =  "Dump File Size over 10M can't load".getBytes();
					} else {
					  	contents = new byte[fileSize];

					  	fis = new FileInputStream(f);
						fis.read(contents);
					}
				} else {
					throw new IOException("Dump file not readable");
				}
			}catch(Exception e){
				// Inner errors turn into "Dump File Read Error : " plus the message, and finally
				// closes the stream on every path.
				contents =  new StringBuffer().append("Dump File Read Error : ").append(e.getMessage()).toString().getBytes();
			} finally {
				if ( fis != null){
					try {
						fis.close();
					} catch(Exception e){}
		  		}
			}

		}catch(Throwable e){
			contents =  new StringBuffer().append("Dump File Read Error : ").append(e.getMessage()).toString().getBytes();
		}

		// The reply is the byte 86 followed by the contents, and that first byte is the same when
		// an error text is sent.
		sendMessage = new byte[contents.length + 1];
		sendMessage[0] = (byte)resultCode;
		System.arraycopy(contents, 0, sendMessage, 1, contents.length);

		super.sendResponse(sendMessage);

	}

	/**
	 * Makes the same canonical-prefix check as the one in the log tailer.
	 */
	private static boolean isInsideDir(File base, File f) throws IOException {
		String basePath = base.getCanonicalPath();
		if (!basePath.endsWith(File.separator)) {
			basePath = basePath + File.separator;
		}
		return f.getCanonicalPath().startsWith(basePath);
	}
}
