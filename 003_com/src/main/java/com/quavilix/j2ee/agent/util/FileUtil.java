/*
 * File helpers that write class bytes into a package directory tree, close streams quietly and
 * null-tolerantly, and read a stream into an array of known length.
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
	
	public static boolean isFileExists(String FileName) {

		File filecheck = new File(FileName);
		return filecheck.exists();

	}

	/**
	 * @param detFolder
	 * 바이트코드를 저장할 위치 
	 * @param className
	 * 패키지화된 클래스이름 
	 * @param byteCode
	 * 지정한 클래스의 바이트 코드
	 * @param ext
	 * 확장자
	 * @param isBCI
	 * 클래스 파일 이름 뒤에 "BCI"를 붙일지 여부
	 */
	public static void writeByteCode(String detFolder, String className,
			byte[] byteCode, String ext, boolean isBCI) {
		// Only this top level is made with mkdir; the package levels below it are made with mkdirs
		// in the loop.
		File targetFile = new File(detFolder);
		if (!targetFile.exists()) {
			targetFile.mkdir();
		}
		String[] descNameFragments = className.split("/");
		String createPath = detFolder;
		int lastCreateCnt = descNameFragments.length - 1;
		boolean isCreate = lastCreateCnt > 0;
		if (isCreate) {
			// All fragments but the last are package directories, so for "a/b/C" under "out" this
			// creates out/a and out/a/b; a name without '/' creates none.
			for (int i = 0, createSeq = 0; i < descNameFragments.length
					&& createSeq != lastCreateCnt; createSeq++, i++) {
				String pathName = descNameFragments[i];
				createPath = createPath + File.separator + pathName;
				File newPath = new File(createPath);
				if (!newPath.exists()) {
					newPath.mkdirs();
				}
			}
		}
		// The suffix goes on the class name before the extension: "a/b/C" with ext ".class" is
		// written as "a/b/CBCI.class".
		if (isBCI) {
			int classNameAt = isCreate ? lastCreateCnt : 0;
			String baseName = descNameFragments[classNameAt];
			descNameFragments[classNameAt] = baseName + "BCI";
		}
		StringBuffer result = new StringBuffer();
		for (int i = 0, readSeq = 0, lastAt = descNameFragments.length - 1; i < descNameFragments.length; i++) {
			String value = descNameFragments[i];
			if (lastAt == readSeq) {
				result.append(value);
			} else {
				result.append(value).append("/");
			}
			readSeq++;
		}
		String writeClass = detFolder + File.separator + result.toString()
				+ ext;
		FileOutputStream fos = null;
		try {
			// A write failure is only printed; the stream is closed either way.
			fos = new FileOutputStream(new File(writeClass));
			fos.write(byteCode);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			close(fos);
		}
	}

	/**
	 * Each close overload accepts null, swallows any Throwable and always returns null, so a
	 * caller can write in = close(in).
	 */
	public static InputStream close(InputStream in) {
		try {
			if (in != null)
				in.close();
		} catch (Throwable t) {
		}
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

	public static Reader close(Reader in) {
		try {
			if (in != null)
				in.close();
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
	
	public static byte[] getByteArray(InputStream is, long size){		
		// size is cast to int, so it must fit an int; readFully fills the whole array or throws,
		// and on failure the message is printed and unread slots stay zero.
		byte[] result = new byte[(int) size];
		try {
			new DataInputStream(is).readFully(result);
		} catch (Exception e) {	
			System.out.println(e.getMessage());
		}
		return result;
		
	}
}
