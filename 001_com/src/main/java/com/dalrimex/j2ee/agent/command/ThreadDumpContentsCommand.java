/*
 * Returns the contents of one thread dump file. The payload holds a 4-byte count and a file name.
 * The name is resolved under the dump directory, and the file is read only if its canonical path
 * stays inside that directory, it is readable, and it is at most 10 MB. The reply is a one-byte
 * response type followed by the file bytes or an error text.
 */
package com.dalrimex.j2ee.agent.command;

import com.dalrimex.j2ee.agent.config.Config;
import com.dalrimex.j2ee.agent.util.ByteUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/** Reads a thread dump file from the dump directory.
 * 
 */
public class ThreadDumpContentsCommand extends AgentCommand {
	public final static String NAME = "GetThreadDumpList";
	
	public ThreadDumpContentsCommand() {
		super(NAME);
	}
	
    public void handle(BufferedInputStream in, BufferedOutputStream out, int payloadCount) throws IOException 
	{
    	byte[] res = null;
    	int responseType = 86;
    	FileInputStream fis = null;
    	try {
    		super.readPayload(in, out, payloadCount);
    		
    		int off = 0;
    		// header
    		int headerCount = ByteUtil.readInt(payload); off += 4;
    		String fileName = ByteUtil.readString(payload, off);
    		
    		File file = new File(Config.getDumpDir() + File.separator + fileName );
    		try {
    			if (isInsideDir(Config.getDumpDir(), file) && file.canRead()) {
    				int fileSize = (int)file.length();
    				// The limit is 10 × 1024 × 1024 = 10485760 bytes; larger files get a message
    				// instead of being loaded.
    				if (fileSize > 0 && fileSize > 1024*1024*10) {
    					res = "Dump File Size over 10M can't load".getBytes();
    				} else {
						// An empty file yields an empty array, so the reply is then just the type
						// byte.
						res = new byte[fileSize];
    					fis = new FileInputStream(file); 
    					fis.read(res);
    				}
    			} else {
    				res = "Dump File Not Found or Not Readable".getBytes();
    			}
    		} catch (Exception e) {
    			// Read errors are returned as text, so the client gets a reply in each case.
    			res = new StringBuffer("Dump File Read Error : ").append(e.getMessage()).toString().getBytes();
    		} finally {
    			if(fis != null) try { fis.close(); } catch(Exception ignore){}
    		}
    	} catch (Throwable th) {
    		// Failures while reading the payload also come back as text after the type byte, not
    		// as an exception.
    		res = new StringBuffer("Dump File Read Error : ").append(th.getMessage()).toString().getBytes();
    	} 
    	
    	byte[] resSend = new byte[res.length+1];
    	resSend[0] = (byte)responseType;
    	System.arraycopy(res, 0, resSend, 1, res.length);
    	super.writeResponse(out, resSend);
    }

    private static boolean isInsideDir(String dir, File file) throws IOException {
    	String base = new File(dir + File.separator).getCanonicalPath();
    	// The trailing separator keeps a sibling such as dump2 from passing as inside dump.
    	if (!base.endsWith(File.separator)) base = base + File.separator;
    	return file.getCanonicalPath().startsWith(base);
    }
}
