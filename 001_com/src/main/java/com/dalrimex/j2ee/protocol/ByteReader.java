/*
 * Reads, from a DataInputStream, the big-endian layout that ByteWriter produces. On top of
 * DataInput's fixed-width reads it adds varint-tagged numbers, length-prefixed byte blocks, UTF-8
 * strings and compact arrays. Every instance read goes through the input field and first adds the
 * number of bytes it asks for to position, so getPosition reports bytes requested, which is not
 * always bytes actually delivered. Reads must follow the same order and methods the writer used,
 * because nothing in the stream marks field types. The static helpers decode from a byte array and
 * leave position untouched.
 */
package com.dalrimex.j2ee.protocol;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Arrays;

public class ByteReader {
  /** Capacity a buffer starts with before it grows while data arrives. */
  private static final int INITIAL_CAPACITY = 8192;
  /** Internal reference to the stream base. */
  private DataInputStream stream;

  /**
   * Every constructor sets this to the same object as stream, and all reads go through this
   * DataInput view.
   */
  private DataInput input;

  private byte[] source = null;

  /**
   * A running count of bytes requested by the instance read methods. It is an int, so it wraps
   * past Integer.MAX_VALUE.
   */
  private int position;

  public ByteReader(byte[] b) {
    this(new ByteArrayInputStream(b));
    // source is assigned after delegating because the this(...) call must come first.
    this.source = b;
  }

  public ByteReader(byte[] b, int offset) {
    // Reads from offset to the end of the array; this constructor does not keep the array in
    // source.
    this(new ByteArrayInputStream(b, offset, b.length - offset));
  }

  public ByteReader(ByteArrayInputStream bis) {
    this(new DataInputStream(bis));
  }

  public ByteReader(BufferedInputStream bis) {
    this.stream = new DataInputStream(bis);
    this.input = stream;
  }

  public ByteReader(DataInputStream is) {
    this.stream = is;
    this.input = stream;
  }

  public byte[] readLongBytes() throws IOException {
    int len = this.readInt();
    return this.readBytes(len);
  }

  public byte[] readBytes(int len) throws IOException {
    // Position is advanced before reading, so it counts the bytes even when readFully throws
    // EOFException. The method allocates at most INITIAL_CAPACITY bytes up front and grows the
    // array only after each chunk is filled, so a large declared length costs memory only as data
    // actually arrives. For example, len 20000 fills 8192 bytes, grows to 16384, then to 20000. A
    // len of 0 returns an empty array, and a negative len fails at allocation.
    this.position = this.position + len;
    byte[] result = new byte[Math.min(len, INITIAL_CAPACITY)];
    int filled = 0;
    while (true) {
      this.input.readFully(result, filled, result.length - filled);
      filled = result.length;
      if (filled >= len) {
        break;
      }
      // Doubling in long arithmetic avoids int overflow near Integer.MAX_VALUE, and the min call
      // stops growth at exactly len.
      result = Arrays.copyOf(result, (int) Math.min(len, (long) filled * 2));
    }
    return result;
  }

  public byte[] readShortBytes() throws IOException {
    // The length is an unsigned two-byte value from 0 to 65535, and the whole array is allocated
    // at once.
    int len = this.readUnsignedShort();
    this.position = this.position + len;
    byte[] result = new byte[len];
    this.input.readFully(result);
    return result;
  }

  public byte[] readVarBytes() throws IOException {
    // The first unsigned byte is either the length itself (1..253) or a marker: 0 for an empty
    // block, 255 for a following unsigned short length, and 254 for a following 4-byte int length.
    // ByteWriter.writeBytes(byte[]) writes its markers as -1 and -2, which read back here as 255
    // and 254.
    int ch1 = this.readUnsignedByte();
    switch (ch1) {
    case 0:
      return new byte[0];
    case 255:
      int len1 = this.readUnsignedShort();
      return this.readBytes(len1);
    case 254:
      int len2 = this.readInt();
      return this.readBytes(len2);
    default:
      return this.readBytes(ch1);
    }
  }

  /**
   * Read a 24-bit signed integer from the stream
   * 
   * @throws IOException
   */
  public int readInt3() throws IOException {
    return readInt3(this.readBytes(3), 0);
  }

  /**
   * Read a 40-bit long from the stream.
   * 
   * @throws IOException
   */
  public long readInt5() throws IOException {
    return readLong5(this.readBytes(5), 0);
  }

  /**
   * Reads an int that was encoded using a VLE format.
   * 
   * @return the int that was read in VLE format.
   */
  public int readVarInt() throws IOException {
    // The narrowing cast keeps only the low 32 bits, so a value written with tag 5 or 8 comes back
    // wrapped.
    return (int) readVarLong();
  }

  /**
   * Reads a long that was encoded using a VLE format.
   * 
   * @return the long that was read in VLE format.
   */
  public long readVarLong() throws IOException {
    // The tag byte gives how many signed big-endian bytes follow, from 0 to 5. Any other tag,
    // including the 8 that ByteWriter.writeLong uses, reads a full 8-byte long. For example, tag 2
    // followed by 0x01 0x2C gives 300.
    switch (this.readByte()) {
    case 0x00:
      return 0l;
    case 0x01:
      return readByte();
    case 0x02:
      return readShort();
    case 0x03:
      return readInt3();
    case 0x04:
      return readInt();
    case 0x05:
      return readInt5();
    default:
      return readLong();
    }

  }

  public String readString() throws IOException {
    byte[] data = readVarBytes();
    // An empty string from ByteWriter.writeString arrives as the single byte 0 and decodes here to
    // an empty string.
    return new String(data, "UTF8");
  }

  public static boolean readBoolean(byte[] buffer, int offset) {
    if (buffer[offset] == 0) {
      return false;
    } else {
      return true;
    }
  }

  public static short readShort(byte[] data, int offset) {
    return (short) (((data[offset] & 0xff) << 8) + ((data[offset + 1] & 0xff) << 0));
  }

  /**
   * Read a 24-bit signed integer from the array at the given offset.
   */
  public static int readInt3(byte[] buffer, int offset) {
    int value = (((buffer[offset] & 0xff) << 24) + ((buffer[offset + 1] & 0xff) << 16) + ((buffer[offset + 2] & 0xff) << 8));
    /* the arithmetic shift sign-extends the 24-bit value */
    return value >> 8;
  }

  public static int readInt(byte[] data, int offset) {
    return ((data[offset] & 0xff) << 24) + ((data[offset + 1] & 0xff) << 16) + ((data[offset + 2] & 0xff) << 8)
        + ((data[offset + 3] & 0xff) << 0);
  }

  public static long readLong(byte[] data, int offset) {

    return (((long) data[offset]) << 56) + (((((long) data[offset + 1]) & 0xff)) << 48)
        + (((((long) data[offset + 2]) & 0xff)) << 40) + (((((long) data[offset + 3]) & 0xff)) << 32)
        + ((((long) data[offset + 4]) & 0xff) << 24) + ((data[offset + 5] & 0xff) << 16)
        + ((data[offset + 6] & 0xff) << 8) + ((data[offset + 7] & 0xff) << 0);
  }

  /**
   * Read a 40-bit long from the array at the given offset.
   */
  public static long readLong5(byte[] buffer, int offset) {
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

  public static byte[] copyOfRange(byte[] data, int from, int len) {
    byte[] temp = new byte[len];
    System.arraycopy(data, from, temp, 0, len);
    return temp;
  }

  public long[] readLongArray() throws IOException {
    long[] result = null;
    int length = this.readVarInt();

    // A zero length is the writer's marker for an all-zero array. The real length follows as
    // another varint, and a zero-filled array is returned without reading any elements. An empty
    // array is written as 0 followed by 0.
    if (0 == length) {
      return new long[this.readVarInt()];
    }
    // Uses the same grow-as-you-read scheme as readBytes, so a large declared length is not
    // allocated all at once.
    result = new long[Math.min(length, INITIAL_CAPACITY)];
    for (int i = 0; i < length; i++) {
      if (i == result.length) {
        result = Arrays.copyOf(result, (int) Math.min(length, (long) result.length * 2));
      }
      result[i] = this.readVarLong();
    }
    return result;
  }

  public int[] readIntArray() throws IOException {
    int[] result = null;
    int length = this.readVarInt();

    if (0 == length) {
      return new int[this.readVarInt()];
    }
    result = new int[Math.min(length, INITIAL_CAPACITY)];
    for (int i = 0; i < length; i++) {
      if (i == result.length) {
        result = Arrays.copyOf(result, (int) Math.min(length, (long) result.length * 2));
      }
      result[i] = this.readVarInt();
    }
    return result;
  }

  /**
   * Uses the same framing as readIntArray, but each element is a fixed 4-byte big-endian int
   * rather than a varint.
   */
  public int[] readFixedIntArray() throws IOException {
    int[] result = null;
    int length = this.readVarInt();

    if (0 == length) {
      return new int[this.readVarInt()];
    }
    result = new int[Math.min(length, INITIAL_CAPACITY)];
    for (int i = 0; i < length; i++) {
      if (i == result.length) {
        result = Arrays.copyOf(result, (int) Math.min(length, (long) result.length * 2));
      }
      result[i] = this.readInt();
    }
    return result;
  }

  public float[] readFloatArray() throws IOException {
    float[] result = null;
    int length = this.readVarInt();
    if (0 == length) {
      return new float[this.readVarInt()];
    }
    // Unlike the long and int array readers, this method returns null for a negative length
    // instead of reaching the allocation.
    if (length < 0) {
      return null;
    }
    result = new float[Math.min(length, INITIAL_CAPACITY)];
    for (int i = 0; i < length; i++) {
      if (i == result.length) {
        result = Arrays.copyOf(result, (int) Math.min(length, (long) result.length * 2));
      }
      // Elements are fixed 4-byte floats, matching ByteWriter.writeFloatArray.
      result[i] = this.readFloat();
    }
    return result;
  }

  public void readFully(byte buffer[]) throws IOException {
    this.position = this.position + buffer.length;
    input.readFully(buffer);
  }

  public void readFully(byte buffer[], int offset, int len) throws IOException {
    this.position = this.position + len;
    input.readFully(buffer, offset, len);
  }

  public int skipBytes(int data) throws IOException {
    // Position grows by the requested count even when skipBytes skips fewer bytes, which DataInput
    // allows.
    this.position = this.position + data;
    return input.skipBytes(data);
  }

  /**
   * Reads a boolean encoded as a variable-length integer.
   */
  public boolean readBoolean() throws IOException {
    // Any nonzero varint reads as true. This pairs with ByteWriter.writeBoolean, which writes 0 or
    // 1.
    int b = this.readVarInt();
    if (b == 0) {
      return false;
    } else {
      return true;
    }
  }

  public byte[] readNullableBytes() throws IOException {
    int length = this.readVarInt();
    // A length of zero or less gives null, so an empty array and a missing one read the same way.
    if (length <= 0) {
      return null;
    }
    return this.readBytes(length);
  }

  /**
   * Reads a signed byte from the stream.
   */
  public byte readByte() throws IOException {
    this.position = this.position + 1;
    return input.readByte();
  }

  public int readUnsignedByte() throws IOException {
    this.position = this.position + 1;
    return input.readUnsignedByte();
  }

  public short readShort() throws IOException {
    this.position = this.position + 2;
    return input.readShort();
  }

  public int readUnsignedShort() throws IOException {
    this.position = this.position + 2;
    return input.readUnsignedShort();
  }

  public char readChar() throws IOException {
    this.position = this.position + 2;
    return input.readChar();
  }

  public int readInt() throws IOException {
    this.position = this.position + 4;
    return input.readInt();
  }

  public long readLong() throws IOException {
    this.position = this.position + 8;
    return input.readLong();
  }

  public float readFloat() throws IOException {
    this.position = this.position + 4;
    return input.readFloat();
  }

  public double readDouble() throws IOException {
    this.position = this.position + 8;
    return input.readDouble();
  }

  public int available() throws IOException {
    if (stream == null) {
      return 0;
    } else {
      return stream.available();
    }
  }
  
  /**
   * Counts bytes requested through the instance read methods, including tags and length prefixes.
   * The offset given to the constructor is not included.
   */
  public int getPosition(){
    return position;
  }

}
