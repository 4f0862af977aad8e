package com.dalrimex.j2ee.agent.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Writer;

/**
 * 파일을 쓰거나 가져오기 위한 유틸리티 클래스
 * 
 */
public class FileUtil {
    /**
     * 해당 파일이 존재하는지 여부를 체크한다.
     * 
     * @param fileName
     * @return 파일 존재 여부
     */
    public static boolean isFileExists(String fileName) {
        File filecheck = new File(fileName);
        return filecheck.exists();
    }

    /**
     * 클래스의 바이트코드를 디스크에 저장한다.
     * 
     * @param detFolder
     *            destination folder
     * @param className
     * @param byteCode
     * @param ext
     */
    public static void writeByteCode(String detFolder, String className, byte[] byteCode, String ext) {
        {
            // mkdir creates only this one level.
            File targetFile = new File(detFolder);
            if (targetFile.exists() == false) {
                targetFile.mkdir();
            }
        }

        // className uses '/' separators. For example, "com/a/B" creates directories com and com/a,
        // and B becomes the file name.
        String[] packageNameFragments = className.split("/");

        /** 
         * 마지막 Fragment는 클래스 파일명이 되기 때문에 디렉토리 생성 개수는 -1 함.
         */
        String createPath = detFolder;
        int lastCreateCnt = packageNameFragments.length - 1;
        // A class with a single fragment needs no directories.
        boolean isCreate = (lastCreateCnt > 0);
        if (isCreate) {

            //생성 순번은 개수 빼기 1
            int createSeq = 0;
            // createSeq always equals iter. The loop stops before the last fragment.
            for (int iter = 0; iter < packageNameFragments.length; iter++, createSeq++) {

                //마지막 Fragment(클래스 파일명)는 디렉토리로 만들지 않음
                if (createSeq == lastCreateCnt) {
                    break;
                }

                createPath += File.separator + packageNameFragments[iter];
                File newPath = new File(createPath);

                if (newPath.exists() == false) {
                    newPath.mkdirs();
                }

            }
        }

        // The '/' characters stay inside className, and ext must include its own dot, e.g. "out",
        // "com/a/B", ".class" gives out + separator + "com/a/B.class".
        String writeClass = detFolder + File.separator + className + ext;
        FileOutputStream fos = null;

        try {
            fos = new FileOutputStream(new File(writeClass));
            fos.write(byteCode);

        } catch (Exception e) {
            // Write failures are printed but not rethrown, so the caller gets no signal.
            e.printStackTrace();
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (Exception e) {
                }
            }
        }

    }

    /**
     * 주어진 스트림을 닫는다.
     * 
     * @param in
     * @return 항상 null
     */
    public static InputStream close(InputStream in) {
        // Returning null lets callers close and clear a reference in one assignment, as in "in =
        // FileUtil.close(in)". Any Throwable from close is swallowed.
        try {
            if (in != null)
                in.close();
        } catch (Throwable e) {

        }
        return null;
    }

    /**
     * Same contract as the InputStream overload.
     */
    public static OutputStream close(OutputStream out) {
        try {
            if (out != null)
                out.close();
        } catch (Throwable e) {

        }
        return null;
    }

    public static Reader close(Reader in) {
        try {
            if (in != null)
                in.close();
        } catch (Throwable e) {

        }
        return null;
    }

    public static Writer close(Writer out) {
        try {
            if (out != null)
                out.close();
        } catch (Throwable e) {

        }
        return null;
    }

}
