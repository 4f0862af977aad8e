/*
 * Converts ints, longs and strings to and from byte arrays for network messages. Ints are written
 * low byte first, longs high byte first, and each reader expects the same order as its writer.
 * Strings go into fixed-width fields padded with zero bytes, and bytesToString reads them back,
 * cutting at the first zero.
 */
package com.dalrimex.j2ee.agent.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * 네트워크 송수신에 필요한 데이터 타입을 변환하기 위한 유틸리티 클래스. 각 데이터 타입의 바이트 위치를 자유롭게 변경한다.
 * 
 */
public class ConvUtil {

    public static byte[] intToBytes(int n) {
        byte[] bytes = new byte[4];
        bytes[0] = (byte) (n & 0xFF);
        bytes[1] = (byte) ((n & 0xFF00) >> 8);
        bytes[2] = (byte) ((n & 0xFF0000) >> 16);
        // The >> here fills with the sign bit, but the byte cast keeps only the low 8 bits. For
        // example, 0x12345678 gives {0x78, 0x56, 0x34, 0x12}.
        bytes[3] = (byte) ((n & 0xFF000000) >> 24);
        return bytes;
    }

    public static void writeIntToBytes(ByteArrayOutputStream baos, int n) throws IOException {
        byte[] bytes = intToBytes(n);
        baos.write(bytes, 0, bytes.length);
    }

    public static byte[] longToBytesJava(long n) {
        byte[] bytes = new byte[8];
        // Fills the array from the last index to the first, shifting by 8 bits each time, so the
        // most significant byte ends up at index 0.
        bytes[7] = (byte) n;
        n >>>= 8;
        bytes[6] = (byte) n;
        n >>>= 8;
        bytes[5] = (byte) n;
        n >>>= 8;
        bytes[4] = (byte) n;
        n >>>= 8;
        bytes[3] = (byte) n;
        n >>>= 8;
        bytes[2] = (byte) n;
        n >>>= 8;
        bytes[1] = (byte) n;
        n >>>= 8;
        bytes[0] = (byte) n;
        return bytes;
    }

    public static void writeLongToBytesJava(ByteArrayOutputStream baos, long n) throws IOException {
        byte[] bytes = longToBytesJava(n);
        baos.write(bytes, 0, bytes.length);
    }

    public static void writeWithNull(ByteArrayOutputStream baos, byte[] src, int limit) throws IOException {

        // Copies at most limit bytes, so longer input is cut off. A null src throws
        // NullPointerException.
        if (src.length <= limit) {
            baos.write(src, 0, src.length);
        } else {
            baos.write(src, 0, limit);
        }

        // Pads with zeros up to limit, so 3 bytes with a limit of 5 become 3 bytes and 2 zeros.
        // When src is longer than limit, remain is negative and nothing is added.
        int remain = limit - src.length;
        for (int i = 0; i < remain; i++) {
            baos.write(0);
        }
    }

    public static int bytesToInt(byte[] bytes) {
        return bytesToInt(bytes, 0);
    }

    public static int bytesToInt(byte[] bytes, int offset) {
        int n = 0;
        // Each shift happens before the mask, and the mask removes the sign bits that a negative
        // byte brings with it. Four bytes from offset must exist.
        n |= bytes[3 + offset] << 24 & 0xFF000000;
        n |= bytes[2 + offset] << 16 & 0xFF0000;
        n |= bytes[1 + offset] << 8 & 0xFF00;
        n |= bytes[offset] & 0xFF;

        return n;
    }

    public static long bytesToLongJava(byte[] bytes, int offset) {
        // doesn't create Object
        long x = 0;
        // Masking with 0xFFL widens each byte to a long without its sign. The shifted parts never
        // overlap, so adding them works like OR.
        x = (bytes[7 + offset] & 0xFFL) + ((bytes[6 + offset] & 0xFFL) << 8) + ((bytes[5 + offset] & 0xFFL) << 16) + ((bytes[4 + offset] & 0xFFL) << 24)
                + ((bytes[3 + offset] & 0xFFL) << 32) + ((bytes[2 + offset] & 0xFFL) << 40) + ((bytes[1 + offset] & 0xFFL) << 48)
                + ((bytes[0 + offset] & 0xFFL) << 56);

        return x;

    }

    public static String bytesToString(byte[] bytes, int offset) {
        // Decodes from offset to the end of the array with the platform's default charset.
        String value = new String(bytes, offset, (bytes.length - offset));
        int idx = value.indexOf(0);
        if (idx == -1) {
            return value;
        }
        // Stops at the first U+0000, which drops the zero padding that writeWithNull adds.
        value = value.substring(0, idx);
        return value;
    }
}
