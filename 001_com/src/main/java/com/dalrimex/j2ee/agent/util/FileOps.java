/*
 * Writes bytes to a file under a root directory, first creating the root and any directories named
 * in the slash-separated file name; write errors are printed, not thrown.
 */
package com.dalrimex.j2ee.agent.util;

import java.io.File;
import java.io.FileOutputStream;

public class FileOps {
	public static boolean exists2(String filePath) {
		File file = new File(filePath);
		return file.exists();
	}

	public static void writeFile(String rootPath, String filename, byte[] buf, String extension){
		File rootFile = new File(rootPath);
		if(!rootFile.exists())
			rootFile.mkdir();
		
		String tmpRootPath = rootPath;
		String[] arr = filename.split("/");
		
		// Every segment but the last becomes a directory: rootPath "/r", filename "a/b/c" and
		// extension ".log" create /r/a and /r/a/b, then write /r/a/b/c.log.
		if(arr.length > 0){
			for(int i = 0; i < arr.length && i != (arr.length -1); i++){
				
				tmpRootPath += File.separator + arr[i];

				File file = new File(tmpRootPath);
				if(!file.exists())
					file.mkdirs();
			}
		}
		
		String fullPath = rootPath + File.separator + filename + extension;
		FileOutputStream os = null;
		try{
			os = new FileOutputStream(new File(fullPath));
			os.write(buf);
		}catch(Exception e){
			e.printStackTrace();
		}finally{
			if(os!=null){try{os.close();os=null;}catch(Exception e){}}
		}
	}
}
