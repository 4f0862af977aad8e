/*
 * Decodes big-endian binary data from a byte array or stream, offering fixed-width primitives,
 * length-prefixed byte blocks, UTF-8 strings, a variable-width compact integer encoding and arrays
 * built on it. Each instance method advances position by the bytes it consumes, so getPosition
 * reports the offset reached since construction. Composite reads such as readCompactLong,
 * readTaggedBytes and the array readers are built from the primitive reads and inherit that
 * counting. The static get methods decode the same layouts straight from an array at a given index
 * and leave position untouched.
 */
package com.dalrimex.j2ee.codec;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;

public class DataReader {

    private DataInputStream dataStream;
    private DataInput input;
    private byte[] buffer = null;
    /**
     * Bytes consumed through this reader, counted from construction rather than from any array
     * offset.
     */
    private int position;

    public DataReader(byte[] buffer) {
        this(new ByteArrayInputStream(buffer));
        this.buffer = buffer;
    }

    /**
     * Reads from offset to the end of the array; position still starts at 0, not at offset.
     */
    public DataReader(byte[] buffer, int offset) {
        this(new ByteArrayInputStream(buffer, offset, buffer.length - offset));
    }

    public DataReader(ByteArrayInputStream aStream) {
        this(new DataInputStream(aStream));
    }

    public DataReader(BufferedInputStream bis) {
        dataStream = new DataInputStream(bis);
        input = dataStream;
    }

    public DataReader(DataInputStream dis) {
        dataStream = dis;
        input = dis;
    }

    /**
     * Reads a 4-byte big-endian length, then that many bytes.
     */
    public byte[] readBlock() throws IOException {
        return readBytes(readInt());
    }

    /**
     * Blocks until length bytes arrive; readFully throws EOFException if the input ends first.
     */
    public byte[] readBytes(int length) throws IOException {
        position += length;
        byte[] bytes =  new byte[length];
        input.readFully(bytes);
        return bytes;
    }

    /**
     * Same as readBlock but with an unsigned 2-byte length, so a block holds at most 65535 bytes.
     */
    public byte[] readShortBlock() throws IOException {
        int byteLen = readUnsignedShort();
        position += byteLen;
        byte[] bytes =  new byte[byteLen];
        input.readFully(bytes);
        return bytes;
    }

    /**
     * The first byte chooses the length encoding: 0 gives an empty array, 0xFE a 4-byte length,
     * 0xFF an unsigned 2-byte length, and any other value is itself the length, so 0x03 followed
     * by three bytes returns those three bytes.
     */
    public byte[] readTaggedBytes() throws IOException {
        int tag = readUnsignedByte();
        byte[] retval;
        switch (tag) {
        case 0:
            retval = new byte[0];
            break;
        case 0xFE:
            retval = readBytes(readInt());
            break;
        case 0xFF:
            retval = readBytes(readUnsignedShort());
            break;
        default:
            retval = readBytes(tag);
            break;
        }
        return retval;
    }

    public static boolean getBoolean(byte[] data, int position) {
        if (data[position] != 0) {
            return true;
        }
        return false;
    }

    /**
     * Big-endian: bytes 0x01 0x02 give 258, and 0xFF 0xFE give -2 after the cast to short.
     */
    public static short getShort(byte[] data, int position) {
        return (short) ((((data[position] & 0xff) << 8) + ((data[position + 1] & 0xff) << 0)));
    }

    public int readInt24() throws IOException {
        byte[] data = readBytes(3);
        return getInt24(data,0);
    }

    /**
     * Places the three bytes in the top 24 bits and shifts right arithmetically by 8, which
     * sign-extends: 0xFF 0xFF 0xFE gives 0xFFFFFE00 >> 8 = -2.
     */
    public static int getInt24(byte[] data, int position) {
        return ( (( (data[position] & 0xff) << 24) + ((data[position + 1] & 0xff) << 16)  + ((data[position + 2] & 0xff) << 8) ) >> 8);
    }

    public long readLong40() throws IOException {
        byte[] data = readBytes(5);
        return getLong40(data,0);
    }

    public static int getInt(byte[] data, int position) {
        return ( (data[position] & 0xff) << 24) + ((data[position + 1] & 0xff) << 16)
                  + ((data[position + 2] & 0xff) << 8) + ((data[position + 3] & 0xff) << 0);
    }

    /**
     * Only the first byte is left unmasked, so its sign carries into the result; the last three
     * terms use int arithmetic but stay non-negative, so they add correctly.
     */
    public static long getLong(byte[] data, int position) {
        return (((long) data[position]) << 56) + (((long) (data[position + 1] & 0xff)) << 48) + (((long) (data[position + 2] & 0xff)) << 40) +
        (((long) (data[position + 3] & 0xff)) << 32) + (((long) (data[position + 4] & 0xff)) << 24) +
        ((data[position + 5] & 0xff) << 16) + ((data[position + 6] & 0xff) << 8) + ((data[position + 7] & 0xff) << 0);
    }

    /**
     * Five-byte signed big-endian value: the unmasked first byte sign-extends, so 0x80 0x00 0x00
     * 0x00 0x00 gives -128 << 32.
     */
    public static long getLong40(byte[] data, int position) {
        return (((long) data[position]) << 32) + (((long) (data[position + 1] & 0xff)) << 24) + ((data[position + 2] & 0xff) << 16) +
        ((data[position + 3] & 0xff) << 8) + ((data[position + 4] & 0xff) << 0);
    }

    public static float getFloat(byte[] data, int position) {
        return Float.intBitsToFloat(getInt(data, position));
    }

    public static double getDouble(byte[] data, int position) {
        return Double.longBitsToDouble(getLong(data, position));
    }

    /**
     * System.arraycopy throws IndexOutOfBoundsException when position plus length runs past the
     * end of src.
     */
    public static byte[] copyBytes(byte[] src, int position, int length) {
        byte[] result = new byte[length];
        System.arraycopy(src, position, result, 0, length);
        return result;
    }

    /**
     * Decodes the tagged bytes as UTF-8; a 0 tag yields an empty string.
     */
    public String readString() throws IOException {
        byte[] bytes = readTaggedBytes();
        return new String(bytes, "UTF8");
    }

    /**
     * A compact size n above 0 is followed by n compact longs; when the size is 0, a second
     * compact int gives the length of an all-zero array and no elements follow.
     */
    public long[] readLongArray() throws IOException {
        long[] retval = null;
        int asize = readCompactInt();
        if (asize == 0) { // by convention, a 0 length indicates we should read an expected length
            retval = new long[readCompactInt()];
        }
        else {
            retval = new long[asize];
            for (int ii = 0; ii < asize; ii++) {
                retval[ii] = readCompactLong();
            }
        }
        return retval;
    }

    /**
     * Same layout as readLongArray, with compact int elements.
     */
    public int[] readIntArray() throws IOException {
        int[] retval = null;
        int asize = readCompactInt();
        if (asize == 0) { // by convention, a 0 length indicates we should read an expected length
            retval = new int[readCompactInt()];
        }
        else {
            retval = new int[asize];
            for (int ii = 0; ii < asize; ii++) {
                retval[ii] = readCompactInt();
            }
        }
        return retval;
    }

    /**
     * Like readIntArray, but each element is a fixed 4-byte int.
     */
    public int[] readFixedIntArray() throws IOException {
        int[] retval = null;
        int asize = readCompactInt();
        if (asize == 0) { // by convention, a 0 length indicates we should read an expected length
            retval = new int[readCompactInt()];
        }
        else {
            retval = new int[asize];
            for (int ii = 0; ii < asize; ii++) {
                retval[ii] = readInt();
            }
        }
        return retval;
    }

    public float[] readFloatArray() throws IOException {
        float[] retval = null;
        int asize = readCompactInt();
        if (asize == 0) { // by convention, a 0 length indicates we should read an expected length
            retval = new float[readCompactInt()];
        }
        else if (asize < 0) {
            retval = null;
        }
        else {
            retval = new float[asize];
            for (int ii = 0; ii < asize; ii++) {
                retval[ii] = readFloat();
            }
        }
        return retval;
    }

    public void readFully(byte[] data) throws IOException {
        position += data.length;
        input.readFully(data);
    }

    public void readFullyRange(byte[] data, int byteOffset, int length) throws IOException {
        position += length;
        input.readFully(data, byteOffset, length);
    }

    /**
     * Position grows by the requested count, while the return value is the count the underlying
     * input reports as skipped.
     */
    public int skipBytes(int numBytes) throws IOException {
        position += numBytes;
        return input.skipBytes(numBytes);
    }

    /**
     * The byte is read signed, so any value from 0x80 to 0xFF throws EOFException; 0 is false and
     * 1 to 0x7F true.
     */
    public boolean readBoolean() throws IOException {
        byte ch = readByte();
        if (ch < 0) {
            throw new EOFException();
        }
        return (ch != 0);
    }

    /**
     * Encoded as a compact int; any non-zero value, negative included, is true.
     */
    public boolean readFlag() throws IOException {
        return readCompactInt() != 0;
    }

    /**
     * A compact length of 0 or below returns null with no further bytes read, so an empty array
     * reads back as null.
     */
    public byte[] readNullableBytes() throws IOException {
        int len = readCompactInt();
        if (len > 0) {
            return readBytes(len);
        }
        else {
            return null;
        }
    }

    public byte readByte() throws IOException {
        position++;
        return input.readByte();
    }

    public int readUnsignedByte() throws IOException {
        position++;
        return input.readUnsignedByte();
    }

    public short readShort() throws IOException {
        position += 2;
        return input.readShort();
    }

    public int readUnsignedShort() throws IOException {
        position += 2;
        return input.readUnsignedShort();
    }

    public char readChar() throws IOException {
        position += 2;
        return input.readChar();
    }

    public int readInt() throws IOException {
        position += 4;
        return input.readInt();
    }

    /**
     * Truncates by cast: an 8-byte compact value keeps only its low 32 bits.
     */
    public int readCompactInt() throws IOException {
        return (int) readCompactLong();
    }

    public long readLong() throws IOException {
        position += 8;
        return input.readLong();
    }

    // The leading byte gives how many bytes of value follow; above 5 a full long is read.
    public long readCompactLong() throws IOException {
        // The tag byte is read signed, so tags 0x80 to 0xFF also fall to the 8-byte default. Each
        // width sign-extends, so 02 FF 38 reads the short -200, and the tag byte counts toward
        // position.
        switch (readByte()) {
        case 0:
            return 0;
        case 1:
            return readByte();
        case 2:
            return readShort();
        case 3:
            return readInt24();
        case 4:
            return readInt();
        case 5:
            return readLong40();
        default:
            return readLong();
        }
    }

    public float readFloat() throws IOException {
        position += 4;
        return input.readFloat();
    }

    public double readDouble() throws IOException {
        position += 8;
        return input.readDouble();
    }

    /**
     * Bytes the wrapped stream can give without blocking, or 0 when no stream is set.
     */
    public int available() throws IOException {
        return (dataStream == null ? 0 : dataStream.available());
    }

    public int getPosition() {
        return position;
    }

}
