package com.dalrimex.j2ee.agent.util;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

/**
 * 클래스의 바이트코드를 읽어오는 유틸리티 클래스
 * 
 */
public class ClassUtil {

    /**
     * 해당 클래스의 바이트코드를 클래스 리소스에서 읽어온다.
     * 
     * @param clazz
     *            클래스
     * @return 바이트코드, 찾지 못하거나 읽기에 실패하면 null
     */
    public static byte[] getByteCode(Class clazz) {
        if (clazz == null)
            return null;
        // e.g. java.lang.String becomes "/java/lang/String.class". The leading slash makes the
        // lookup start at the classpath root instead of the class's package.
        String clsAsResource = "/" + (clazz.getName().replace('.', '/').concat(".class"));
        InputStream in = null;
        try {
            in = clazz.getResourceAsStream(clsAsResource);

            if (in == null)
                return null;
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buff = new byte[1024];
            // read returns -1 at end of stream, which ends the loop.
            for (int n = 0; (n = in.read(buff, 0, buff.length)) >= 0;) {
                out.write(buff, 0, n);
            }
            return out.toByteArray();
        } catch (Exception e) {
        } finally {
            in = FileUtil.close(in);
        }
        // Reached only when reading throws. The exception is dropped, and the stream is still
        // closed in finally.
        return null;
    }

}
