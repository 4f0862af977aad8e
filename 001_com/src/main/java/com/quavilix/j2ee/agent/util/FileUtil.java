/*
 * File helpers: writing class bytes into a directory tree that mirrors a slash-separated class
 * name, close methods that swallow errors and return null, and reading a fixed number of bytes
 * from a stream.
 */
package com.quavilix.j2ee.agent.util;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Writer;

public class FileUtil {
	public static boolean isFileExists(String filename) {
		return new File(filename).exists();
	}

	/**
	 * For targetPath "out", classname "a/b/C" and option ".class", this creates out, out/a and
	 * out/a/b and writes out/a/b/C.class, or out/a/b/CBCI.class when the last parameter is true.
	 */
	public static void writeByteCode(String targetPath,String classname,byte[] bytes,String option,  boolean decompile) {
		String path = classname;
		File file3 = new File(targetPath);
		if(file3.exists()==false){
			// mkdir creates only the last level; for a class name without slashes, nothing else
			// creates the directory.
			file3.mkdir();
		}

		String[] classPath = path.split("/");
		boolean dir = classPath.length >1;

		String tempPath = targetPath;
		if(dir){
			int fcounter = 0;
			for(int i =0; i<classPath.length; i++){
				// Stops before the last segment, because that segment is the file name, not a
				// directory.
				if(fcounter==classPath.length-1)
					break;
				tempPath = tempPath 
						+ File.separator
						+classPath[i].toString();
				File file2 = new File(tempPath);
				if (!file2.exists()) {
					file2.mkdirs();
				}
				fcounter++;
			}
		}

		if(decompile) {
			int iii=0;
			if(dir)
				iii=classPath.length-1;
			String name = classPath[iii]; 
			classPath[iii] = name+"BCI"; 
		}

		int i2 = 0;
		StringBuffer value = new StringBuffer();
		int point = classPath.length-1; 
		for(int i =0; i<classPath.length; i++){
			String node =classPath[i].toString();
			if(point == i2 ){
				value.append(node);
			}else{
				value.append(node).append("/");
			}
			i2++;
		}

		String finalPath =targetPath+File.separator+value.toString()+option;

		FileOutputStream fos = null;
		try{
			File file = new File(finalPath);
			fos = new FileOutputStream(file);
			fos.write(bytes);
		}catch(Exception e){
			e.printStackTrace();
		}finally{
			FileUtil.close(fos);
		}
	}

	public static InputStream close(InputStream in) {
		try {
			if (in != null)
				in.close();
		} catch (Throwable t) {
		}
		// Returning null lets a caller write in = close(in) to close the stream and clear its
		// reference in one step.
		return null;
	}

	public static OutputStream close(OutputStream out) {
		try {
			if (out != null)
				out.close();
		} catch (Throwable t) {
		}
		return null;
	}

	public static Reader close(Reader out) {
		try {
			if (out != null)
				out.close();
		} catch (Throwable t) {
		}
		return null;
	}

	public static Writer close(Writer out) {
		try {
			if (out != null)
				out.close();
		} catch (Throwable t) {
		}
		return null;
	}
	
	public static byte[] getByteArray(InputStream is, long len) {
		// len is cast to int, so it must fit in an int; if the stream ends early, the message is
		// printed and the partly filled array is still returned.
		byte[] b = new byte[(int) len];
		try {
			DataInputStream dis = new DataInputStream(is);
			dis.readFully(b);
		} catch (Exception e) {
			System.out.println(e.getMessage());
		}
		return b;
	}
}
