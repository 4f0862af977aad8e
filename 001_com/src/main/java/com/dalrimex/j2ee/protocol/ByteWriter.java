/*
 * Builds a big-endian message in a growable in-memory buffer, using the layout that ByteReader
 * reads back. Integers are written as a tag byte followed by the fewest signed bytes that hold
 * them. Byte blocks get a prefix that is either the length itself or a marker. Int, long and float
 * arrays use a compact form when every element is zero. Each write method returns this so calls
 * can be chained, and count keeps a running total of bytes written for size().
 */
package com.dalrimex.j2ee.protocol;

import com.dalrimex.j2ee.agent.util.StringUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * 
 * This class writes into an in-memory byte buffer, with special routines to
 * write variable byte encoded long values.
 */

public class ByteWriter {
  /**
   * The signed 24-bit range used by tag 3 in writeLong runs from -8388608 up to MAX_INT24.
   */
  public static final int MIN_INT24 = -1 << 23;

  public static final int MAX_INT24 = 8388607;

  /**
   * The signed 40-bit range used by tag 5 in writeLong runs from -2^39 up to MAX_INT40.
   */
  public static final long MIN_INT40 = -1L << 39;

  public static final long MAX_INT40 = 549755813887L;

  /** Internal reference to the stream base. */
  private ByteArrayOutputStream buffer = null;

  /**
   * Every write path adds the number of bytes it writes to this count, next to its write into
   * buffer.
   */
  private int count;

  public int mark = 0;

  public ByteWriter(int size) {
    buffer = new ByteArrayOutputStream(size);
  }

  public ByteWriter() {
    buffer = new ByteArrayOutputStream();
  }

  public byte[] toByteArray() {
    if (buffer != null) {
      return buffer.toByteArray();
    } else {
      return null;
    }
  }

  public ByteWriter writeBoolean(boolean bool) throws IOException {
    // Written as varint 0 (one byte) or varint 1 (two bytes: tag 1, then 1), matching
    // ByteReader.readBoolean.
    if (!bool) {
      this.writeLong(0);
    } else {
      this.writeLong(1);
    }
    return this;
  }

  public ByteWriter writeIntArray(int[] data) throws IOException {
    // An all-zero array, including an empty one, is sent as 0 followed by its length, so the
    // reader can rebuild it without any element data. For example, {0, 0, 0} becomes bytes 0x00,
    // 0x01, 0x03. Otherwise the length and then each element are written as varints.
    if (!isAllZero(data)) {
      this.writeLong(data.length);
      for (int i = 0; i < data.length; i++) {
        this.writeLong(data[i]);
      }
    } else {
      this.writeLong(0);
      this.writeLong(data.length);
    }
    return this;
  }

  public ByteWriter writeLongArray(long[] data) throws IOException {
    if (!isAllZero(data)) {
      this.writeLong(data.length);
      for (int i = 0; i < data.length; i++) {
        this.writeLong(data[i]);
      }
    } else {
      this.writeLong(0);
      this.writeLong(data.length);
    }
    return this;
  }

  public ByteWriter writeFloatArray(float[] data) throws IOException {
    // Elements are written as fixed 4-byte floats, not varints. Because -0.0 compares equal to 0,
    // an array holding only -0.0 takes the all-zero path and reads back as +0.0.
    if (!isAllZero(data)) {
      this.writeLong(data.length);
      for (int i = 0; i < data.length; i++) {
        this.writeFloat(data[i]);
      }
    } else {
      this.writeLong(0);
      this.writeLong(data.length);
    }
    return this;
  }

  private boolean isAllZero(float[] data) {
    boolean isAllzero = true;
    for (int i = 0; i < data.length; i++) {
      if (data[i] != 0) {
        isAllzero = false;
        break;
      }
    }
    return isAllzero;
  }

  private boolean isAllZero(int[] data) {
    boolean isAllzero = true;
    for (int i = 0; i < data.length; i++) {
      if (data[i] != 0) {
        isAllzero = false;
        break;
      }
    }
    return isAllzero;
  }

  private boolean isAllZero(long[] data) {
    boolean isAllzero = true;
    for (int i = 0; i < data.length; i++) {
      if (data[i] != 0) {
        isAllzero = false;
        break;
      }
    }
    return isAllzero;
  }

  public ByteWriter writeString(String data) throws IOException {
    // Whatever StringUtil.isEmpty accepts is written as the single byte 0. Anything else is
    // encoded as UTF-8 bytes and passed through the length-prefixed writeBytes.
    if (StringUtil.isEmpty(data)) {
      this.writeByte(0);
    } else {
      this.writeBytes(data.getBytes("UTF8"));
    }
    return this;
  }

  public ByteWriter writeString(StringBuffer data) throws IOException {
    if (data == null) {
      this.writeByte(0);
    } else {
      this.writeBytes(data.toString().getBytes("UTF8"));
    }
    return this;
  }

  public ByteWriter writeBytes(byte[] bytes, int offset, int len)
      throws IOException {
    if ((bytes == null) || (bytes.length == 0)) {
      this.writeByte(0);
    } else {
      // At most the bytes from offset to the end of the array are written. The null-or-empty check
      // above looks at the whole array, not at len.
      int bytesLength = Math.min(len, bytes.length - offset);

      // Up to 253, the length itself is the prefix, because 254 and 255 are reserved as markers.
      // Longer blocks get 0xFF (-1) plus a 2-byte length, or 0xFE (-2) plus a 4-byte length. For
      // example, for 40000 bytes the short cast gives a negative short, but its bits read back as
      // 40000 through readUnsignedShort.
      if (bytesLength <= 253) {
        this.writeByte((byte) bytesLength);
        this.writeRaw(bytes, offset, bytesLength);
      } else if (bytesLength <= 65535) {
        byte vfield[] = new byte[3];
        vfield[0] = -1;
        this.writeRaw(ByteCodec.putShort(vfield, 1, (short) bytesLength));
        this.writeRaw(bytes, offset, bytesLength);
      } else {
        byte vfield[] = new byte[5];
        vfield[0] = -2;
        this.writeRaw(ByteCodec.putInt(vfield, 1, bytesLength));
        this.writeRaw(bytes, offset, bytesLength);
      }
    }
    return this;
  }

  public ByteWriter writeBytes(byte[] bytes) throws IOException {
    if ((bytes == null) || (bytes.length == 0)) {
      this.writeByte(0);
    } else {
      int bytesLength = bytes.length;
      if (bytesLength <= 253) {
        this.writeByte((byte) bytesLength);
        this.writeRaw(bytes);
      } else if (bytesLength <= 65535) {
        byte vfield[] = new byte[3];
        vfield[0] = -1;
        this.writeRaw(ByteCodec.putShort(vfield, 1, (short) bytesLength));
        this.writeRaw(bytes);
      } else {
        byte vfield[] = new byte[5];
        vfield[0] = -2;
        this.writeRaw(ByteCodec.putInt(vfield, 1, bytesLength));
        this.writeRaw(bytes);
      }
    }
    return this;
  }

  /**
   * Picks the smallest signed width that holds the value: tag 0 alone for zero, tags 1 through 5
   * followed by that many bytes, and otherwise tag 8 followed by all 8 bytes. For example, 300
   * falls outside the byte range but inside the short range, so it is written as 0x02 0x01 0x2C.
   */
  public ByteWriter writeLong(long v) throws IOException {
    if (v == 0) {
      this.writeByte((byte) 0);
      return this;
    }

    if ((Byte.MIN_VALUE <= v) && (v <= Byte.MAX_VALUE)) {
      byte vfield[] = new byte[2];
      vfield[0] = 1;
      vfield[1] = (byte) v;
      this.writeRaw(vfield);
    } else {
      if ((Short.MIN_VALUE <= v) && (v <= Short.MAX_VALUE)) {
        byte vfield[] = new byte[3];
        vfield[0] = 2;
        ByteCodec.putShort(vfield, 1, (short) v);
        this.writeRaw(vfield);
      } else if ((MIN_INT24 <= v) && (v <= MAX_INT24)) {
        byte vfield[] = new byte[4];
        vfield[0] = 3;
        this.writeRaw(ByteCodec.putInt3(vfield, 1, (int) v), 0, 4);

      } else if ((Integer.MIN_VALUE <= v) && (v <= Integer.MAX_VALUE)) {
        byte vfield[] = new byte[5];
        vfield[0] = 4;
        this.writeRaw(ByteCodec.putInt(vfield, 1, (int) v), 0, 5);
      } else if ((MIN_INT40 <= v) && (v <= MAX_INT40)) {
        byte vfield[] = new byte[6];
        vfield[0] = 5;
        this.writeRaw(ByteCodec.putLong5(vfield, 1, v), 0, 6);
      } else if ((Long.MIN_VALUE <= v) && (v <= Long.MAX_VALUE)) {
        byte vfield[] = new byte[9];
        vfield[0] = 8;
        this.writeRaw(ByteCodec.putLong(vfield, 1, v), 0, 9);
      }

    }
    return this;
  }

  public ByteWriter writeByte(int value) throws IOException {
    count++;
    buffer.write(((byte) value));
    return this;
  }

  /**
   * Writes the actual data into the stream without a length prefix.
   * 
   * @param data
   *          the data to be written.
   */
  public ByteWriter writeRaw(byte data[]) throws IOException {
    // Delegates with flag false, so no length is written, but a null array still writes the varint
    // 0.
    return writeBytes(data, false);
  }

  /**
   * Writes the actual data into the stream, optionally preceded by its length.
   * 
   * @param data
   *          the data to be written.
   * @param flag
   *          if <code>true</code> then the length is written first.
   */
  public ByteWriter writeBytes(byte data[], boolean flag) throws IOException {
    // A null array is written as varint 0, which a length-reading peer sees as an empty block.
    if (data == null) {
      this.writeLong(0);
      return this;
    }
    if (flag) {
      // This length prefix is a varint, unlike the marker-based prefix of writeBytes(byte[]).
      this.writeLong(data.length);
    }
    count += data.length;
    buffer.write(data);
    return this;
  }

  public ByteWriter writeRaw(byte[] value, int start, int len)
      throws IOException {
    count += len;
    buffer.write(value, start, len);
    return this;
  }

  public ByteWriter writeShort(int v) throws IOException {
    count += 2;
    buffer.write(ByteCodec.toBytes((short) v));
    return this;
  }

  public ByteWriter writeInt(int v) throws IOException {
    count += 4;
    buffer.write(ByteCodec.toBytes(v));
    return this;
  }

  public ByteWriter writeFloat(float v) throws IOException {
    count += 4;
    buffer.write(ByteCodec.toBytes(v));
    return this;
  }

  public ByteWriter writeDouble(double v) throws IOException {
    count += 8;
    buffer.write(ByteCodec.toBytes(v));
    return this;
  }

  public ByteWriter writeWriter(ByteWriter w, boolean recordSize)
      throws IOException {
    if (recordSize) {
      // With recordSize set, the nested writer's bytes get a varint length prefix so they can be
      // read back as one block. toByteArray copies them, so later writes to w do not change this
      // output.
      writeBytes(w.toByteArray(), true);
    } else {
      writeRaw(w.toByteArray());
    }
    return this;
  }

  /**
   * Returns the total bytes written so far, tags and prefixes included, without copying the
   * buffer.
   */
  public int size() {
    return this.count;
  }

}
