/*
 * Encodes primitives into big-endian byte arrays and decodes them back, either into fresh arrays
 * (toBytes*) or in place at an offset of a caller's buffer (put*). The put* methods return that
 * same buffer, so a caller can pass the result straight on to a write. The 3- and 5-byte forms
 * keep only the low 24 or 40 bits when writing and sign-extend when reading, matching the varint
 * tags used by ByteWriter and ByteReader. No method checks bounds, so an array that is too short
 * fails with the usual index exception.
 */
package com.dalrimex.j2ee.protocol;

public class ByteCodec {

	public static byte[] toBytes(float data) {
		// Goes through the raw IEEE 754 bits, so readFloat rebuilds the value from the same four
		// bytes.
		return toBytes(Float.floatToIntBits(data));
	}

	public static byte[] toBytes(int value) {
		byte[] result = new byte[4];

		// The most significant byte comes first; for example, 0x01020304 gives {1, 2, 3, 4}.
		result[0] = (byte) ((value >>> 24) & 0xFF);
		result[1] = (byte) ((value >>> 16) & 0xFF);
		result[2] = (byte) ((value >>> 8) & 0xFF);
		result[3] = (byte) ((value >>> 0) & 0xFF);
		return result;

	}

	public static byte[] toBytes(short value) {
		byte[] result = new byte[2];

		result[0] = (byte) ((value >>> 8) & 0xFF);
		result[1] = (byte) ((value >>> 0) & 0xFF);
		return result;

	}

	public static byte[] putShort(byte[] buffer, int offset, short value) {
		buffer[offset] = (byte) ((value >>> 8) & 0xFF);
		buffer[offset + 1] = (byte) ((value >>> 0) & 0xFF);
		return buffer;
	}

	public static byte[] putInt(byte[] buffer, int offset, int value) {
		buffer[offset] = (byte) ((value >>> 24) & 0xFF);
		buffer[offset + 1] = (byte) ((value >>> 16) & 0xFF);
		buffer[offset + 2] = (byte) ((value >>> 8) & 0xFF);
		buffer[offset + 3] = (byte) ((value >>> 0) & 0xFF);
		return buffer;

	}

	/**
	 * No mask is needed here because the byte cast keeps only the low 8 bits of each shifted
	 * value. The buffer must hold at least offset + 8 bytes.
	 */
	public static byte[] putLong(byte[] buffer, int offset, long value) {
		buffer[offset] = (byte) (value >>> 56);
		buffer[offset + 1] = (byte) (value >>> 48);
		buffer[offset + 2] = (byte) (value >>> 40);
		buffer[offset + 3] = (byte) (value >>> 32);
		buffer[offset + 4] = (byte) (value >>> 24);
		buffer[offset + 5] = (byte) (value >>> 16);
		buffer[offset + 6] = (byte) (value >>> 8);
		buffer[offset + 7] = (byte) (value >>> 0);
		return buffer;
	}

	/**
	 * Convert a 24-bit int to a 3-byte array.
	 */
	public static byte[] toBytes3(int value) {
		// Bits above bit 23 are dropped; for example, 0x12345678 gives {0x34, 0x56, 0x78}.
		byte[] result = new byte[3];
		result[0] = (byte) ((value >>> 16) & 0xFF);
		result[1] = (byte) ((value >>> 8) & 0xFF);
		result[2] = (byte) ((value >>> 0) & 0xFF);
		return result;
	}

	public static byte[] putInt3(byte[] buffer, int offset, int value) {
		// ByteWriter.writeLong calls this only after checking that the value lies between
		// MIN_INT24 and MAX_INT24, so at that call no significant bits are lost.
		buffer[offset] = (byte) ((value >>> 16) & 0xFF);
		buffer[offset + 1] = (byte) ((value >>> 8) & 0xFF);
		buffer[offset + 2] = (byte) ((value >>> 0) & 0xFF);
		return buffer;
	}

	/**
	 * Convert a 40-bit long to a 5-byte array.
	 */
	public static byte[] toBytes5(long value) {
		byte[] result = new byte[5];
		result[0] = (byte) (value >>> 32);
		result[1] = (byte) (value >>> 24);
		result[2] = (byte) (value >>> 16);
		result[3] = (byte) (value >>> 8);
		result[4] = (byte) (value >>> 0);
		return result;
	}

	public static byte[] putLong5(byte[] buffer, int offset, long value) {
		buffer[offset] = (byte) (value >>> 32);
		buffer[offset + 1] = (byte) (value >>> 24);
		buffer[offset + 2] = (byte) (value >>> 16);
		buffer[offset + 3] = (byte) (value >>> 8);
		buffer[offset + 4] = (byte) (value >>> 0);
		return buffer;

	}

	public static boolean readBoolean(byte[] buffer, int offset) {
		// Any nonzero byte counts as true, not just 1.
		if (buffer[offset] == 0) {
			return false;
		} else {
			return true;
		}
	}

	public static short readShort(byte[] data, int offset) {
		// The masks keep each byte unsigned while the halves are combined, and the final short
		// cast restores the sign; for example, {0xFF, 0xFE} gives -2.
		return (short) (((data[offset] & 0xff) << 8) + ((data[offset + 1] & 0xff) << 0));
	}

	/**
	 * Read a 24-bit signed integer from the array at the given offset.
	 */
	public static int readInt3(byte[] buffer, int offset) {
		// Worked example: bytes {0xFF, 0xFF, 0xFE} build 0xFFFFFE00, and shifting right by 8
		// yields 0xFFFFFFFE, which is -2. Bytes {0x00, 0x01, 0x00} give 256.
		int value = (((buffer[offset] & 0xff) << 24) + ((buffer[offset + 1] & 0xff) << 16)
				+ ((buffer[offset + 2] & 0xff) << 8));
		/* the arithmetic shift sign-extends the 24-bit value */
		return value >> 8;
	}

	public static int readInt(byte[] data, int offset) {
		return ((data[offset] & 0xff) << 24) + ((data[offset + 1] & 0xff) << 16) + ((data[offset + 2] & 0xff) << 8)
				+ ((data[offset + 3] & 0xff) << 0);
	}

	public static long readLong(byte[] data, int offset) {

		// Only the first byte is left unmasked, so its sign fills the top of the long. The other
		// bytes are masked to 0..255 so that each adds without borrowing.
		return (((long) data[offset]) << 56) + (((((long) data[offset + 1]) & 0xff)) << 48)
				+ (((((long) data[offset + 2]) & 0xff)) << 40) + (((((long) data[offset + 3]) & 0xff)) << 32)
				+ ((((long) data[offset + 4]) & 0xff) << 24) + ((data[offset + 5] & 0xff) << 16)
				+ ((data[offset + 6] & 0xff) << 8) + ((data[offset + 7] & 0xff) << 0);
	}

	/**
	 * Read a 40-bit long from the array at the given offset.
	 */
	public static long readLong5(byte[] buffer, int offset) {
		// For example, five 0xFF bytes give -1, while {0x00, 0x00, 0x00, 0x01, 0x00} gives 256.
		return (((long) buffer[offset]) << 32) + // byte 0 is signed
				(((((long) buffer[offset + 1]) & 0xff)) << 24) + (((((long) buffer[offset + 2]) & 0xff)) << 16)
				+ (((((long) buffer[offset + 3]) & 0xff)) << 8) + (((((long) buffer[offset + 4]) & 0xff)) << 0);
	}

	public static float readFloat(byte[] data, int offset) {
		return Float.intBitsToFloat(readInt(data, offset));
	}

	public static double readDouble(byte[] data, int offset) {
		return Double.longBitsToDouble(readLong(data, offset));
	}

	/**
	 * The third argument is a length, not an end index, so the copy covers from through from + len
	 * - 1.
	 */
	public static byte[] copyOfRange(byte[] data, int from, int len) {
		byte[] temp = new byte[len];
		System.arraycopy(data, from, temp, 0, len);
		return temp;
	}

	public static byte[] toBytes(double data) {
		return putLong(new byte[8], 0, Double.doubleToLongBits(data));

	}

}
