/*
 * Null-tolerant byte array helpers: byteAt and length treat null as empty, and concat joins two
 * arrays.
 */
package com.quavilix.j2ee.agent.io;

public class ByteArrays {

    public static byte byteAt(byte[] bytes, int offset) {
        // Only the upper bound is checked, so offset must not be negative.
        if (bytes != null && bytes.length > offset) {
            return bytes[offset];
        } else {
            return 0;
        }

    }

    public static int length(byte[] bytes) {
        return bytes == null ? 0 : bytes.length;
    }

    public static byte[] concat(byte[] a1, byte[] a2) {
        byte[] bytes = new byte[a1.length + a2.length];
        System.arraycopy(a1, 0, bytes, 0, a1.length);
        System.arraycopy(a2, 0, bytes, a1.length, a2.length);
        return bytes;
    }
}
