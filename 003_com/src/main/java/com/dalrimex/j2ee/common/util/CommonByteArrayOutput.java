/*
 * Builds a binary message in memory through chained write calls. The calls append fixed-width
 * numbers, compact tagged decimals, length-prefixed blobs and text, and arrays. Each write adds to
 * a byte counter that size() reports. toByteArray returns everything written so far, and one
 * buffer can be embedded in another with or without a length prefix.
 */
package com.dalrimex.j2ee.common.util;

import com.dalrimex.j2ee.agent.util.StringUtil;
import com.dalrimex.j2ee.protocol.ByteCodec;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class CommonByteArrayOutput {

	/**
	 * Signed 24-bit range, -8388608 to 8388607, used to choose the 3-byte decimal form.
	 */
	public static final int INT3_MIN_VALUE = -0x00800000;
	public static final int INT3_MAX_VALUE = 0x007fffff;

	/**
	 * Signed 40-bit range, used to choose the 5-byte decimal form.
	 */
	public static final long LONG5_MIN_VALUE = -0x0000008000000000L;
	public static final long LONG5_MAX_VALUE = 0x0000007fffffffffL;

	private ByteArrayOutputStream baos = null;

	/**
	 * Bytes appended through this object's write methods; size() returns this count rather than
	 * asking the stream.
	 */
	private int written;
	public int count = 0;

	public CommonByteArrayOutput(int size) {
		this.baos = new ByteArrayOutputStream(size);
	}

	public CommonByteArrayOutput() {
		this.baos = new ByteArrayOutputStream();
	}

	public byte[] toByteArray() {
		if (this.baos != null) {

			return this.baos.toByteArray();

		} else {
			return null;
		}
	}

	public CommonByteArrayOutput writeBoolean(boolean b) throws IOException {
		writeByte(b ? (byte) 0x01 : (byte) 0x00);
		return this;
	}

	/**
	 * An all-zero or empty array is written as a 0 marker followed by its length; otherwise the
	 * length comes first, then each value. A non-empty length is never encoded as 0, so a leading
	 * 0 marks the all-zero form. Example: {5} gives 01 01 01 05, and {0,0} gives 00 01 02.
	 */
	public CommonByteArrayOutput writeDecimalIntArray(int[] v) throws IOException {
		if (!isEmptyArray(v)) {
			writeDecimal(v.length);
			for (int i = 0; i < v.length; i++) {
				writeDecimal(v[i]);
			}
		} else {
			writeDecimal(0);
			writeDecimal(v.length);
		}
		return this;
	}
	
	public CommonByteArrayOutput writeLongArray(long[] v) throws IOException {
		if (!isEmptyArray(v)) {
			writeDecimal(v.length);
			for (int i = 0; i < v.length; i++) {
				writeDecimal(v[i]);
			}
		} else {
			writeDecimal(0);
			writeDecimal(v.length);
		}
		return this;
	}

	/**
	 * Uses the same layout as the int version, but each element takes 4 fixed bytes through
	 * writeFloat.
	 */
	public CommonByteArrayOutput writeFloatArray(float[] v) throws IOException {
		if (!isEmptyArray(v)) {
			writeDecimal(v.length);
			for (int i = 0; i < v.length; i++) {
				writeFloat(v[i]);
			}
		} else {
			writeDecimal(0);
			writeDecimal(v.length);
		}
		return this;
	}

	
	/**
	 * Returns true for an empty array or one holding only zeros; -0.0f also counts as zero. A null
	 * array throws NullPointerException.
	 */
	private boolean isEmptyArray(float[] v) {
		boolean isAllZero = true;
		for(int iter = 0 ; iter < v.length ; iter++){
			float f = v[iter];
			if(f != 0 ){
				isAllZero = false;
				break;
			}
		}
		return isAllZero;
	}
	
	private boolean isEmptyArray(int[] v) {
		boolean isAllZero = true;
		for(int iter = 0 ; iter < v.length ; iter++){
			int f = v[iter];
			if(f != 0 ){
				isAllZero = false;
				break;
			}
		}
		return isAllZero;
	}

	private boolean isEmptyArray(long[] v) {
		boolean isAllZero = true;
		for(int iter = 0 ; iter < v.length ; iter++){
			long f = v[iter];
			if(f != 0 ){
				isAllZero = false;
				break;
			}
		}
		return isAllZero;
	}
	
	public CommonByteArrayOutput writeText(String s) throws IOException {
		// Empty text is written as a single 0 byte, the same as a zero-length blob.
		if (StringUtil.isEmpty(s)){
			writeByte(0);	
		}else{
			writeBlob(s.getBytes("UTF8"));
		}
		return this;
	}

	public CommonByteArrayOutput writeText(StringBuffer s) throws IOException {
		if (s == null) {
			writeByte(0);	
		} else {
			// An empty StringBuffer also ends up as a single 0 byte, because writeBlob receives an
			// empty array.
			writeBlob(s.toString().getBytes("UTF8"));
		}
		return this;
	}

	
	public CommonByteArrayOutput writeBlob(byte[] value, int offset, int length) throws IOException {
		if (value == null || value.length == 0) {
			writeByte(0);		
		} else {
			// The length is clamped to the bytes available after offset.
			int len = Math.min(length, value.length - offset);
			// Lengths up to 253 take one prefix byte. 254 and above use 0xff plus 2 bytes, or 0xfe
			// plus 4 bytes, so a first byte of 0xfe or 0xff always signals an extended length.
			// Example: 300 bytes gives ff, then 300 as a short.
			if (len <= 253) {
				writeByte((byte) len);
				write(value, offset, len);
			} else if (len <= 0xffff) {
				byte[] buff = new byte[3];
				buff[0] = (byte) 0xff;
				// Lengths above 32767 become negative shorts, but the low 16 bits still hold the
				// value.
				write(ByteCodec.putShort(buff, 1, (short) len));
				write(value, offset, len);
			} else {
				byte[] buff = new byte[5];
				buff[0] = (byte) 0xfe;
				write(ByteCodec.putInt(buff, 1, len));
				write(value, offset, len);
			}
		}
		return this;
	}
	
	public CommonByteArrayOutput writeBlob(byte[] value) throws IOException {
		if (value == null || value.length == 0) {
			writeByte(0);		
		} else {
			int len = value.length;
			if (len <= 253) {
				writeByte((byte) len);
				write(value);
			} else if (len <= 0xffff) {
				byte[] buff = new byte[3];
				buff[0] = (byte) 0xff;
				write(ByteCodec.putShort(buff, 1, (short) len));
				write(value);
			} else {
				byte[] buff = new byte[5];
				buff[0] = (byte) 0xfe;
				write(ByteCodec.putInt(buff, 1, len));
				write(value);
			}
		}
		return this;
	}

	/**
	 * A tag byte gives the number of value bytes that follow (1, 2, 3, 4, 5 or 8), and zero is
	 * written as a lone 0 byte. The smallest fitting width wins: 100 gives 01 64, 300 gives tag 2
	 * plus 2 bytes, and 100000 gives tag 3 plus 3 bytes.
	 */
	public CommonByteArrayOutput writeDecimal(long v) throws IOException {
		if(v==0){
			writeByte(0);
		}else if (Byte.MIN_VALUE <= v && v <= Byte.MAX_VALUE) { // 1
			byte[] b = new byte[2];
			b[0] = 1;
			b[1] = (byte) v;
			write(b);
		} else if (Short.MIN_VALUE <= v && v <= Short.MAX_VALUE) { // 2
			byte[] b = new byte[3];
			b[0] = 2;
			ByteCodec.putShort(b, 1, (short) v);
			write(b);
		} else if (INT3_MIN_VALUE <= v && v <= INT3_MAX_VALUE) { // 3
			byte[] b = new byte[4];
			b[0] = 3;
			write(ByteCodec.putInt3(b, 1, (int) v), 0, 4);
		} else if (Integer.MIN_VALUE <= v && v <= Integer.MAX_VALUE) { // 4
			byte[] b = new byte[5];
			b[0] = 4;
			write(ByteCodec.putInt(b, 1, (int) v), 0, 5);
		} else if (LONG5_MIN_VALUE <= v && v <= LONG5_MAX_VALUE) {
			byte[] b = new byte[6];
			b[0] = 5;
			write(ByteCodec.putLong5(b, 1, v), 0, 6);
		} else if (Long.MIN_VALUE <= v && v <= Long.MAX_VALUE) {
			byte[] b = new byte[9];
			b[0] = 8;
			write(ByteCodec.putLong(b, 1, v), 0, 9);
		}
		return this;
	}
	

	/**
	 * Only the low 8 bits of v are written.
	 */
	public CommonByteArrayOutput writeByte(int v) throws IOException {
		this.written++;
		this.baos.write((byte) v);
		return this;
	}
	
	public CommonByteArrayOutput write(byte[] b) throws IOException {
		return write(b , false);
	}
	
	/**
	 * A null array writes a single 0 byte, so with withLength set, null and an empty array produce
	 * the same bytes.
	 */
	public CommonByteArrayOutput write(byte[] b, boolean withLength) throws IOException {
		if(b==null){
			writeDecimal(0);
			return this;
		}
		if (withLength){
			writeDecimal(b.length);
		}
		
		this.written += b.length;
		this.baos.write(b);
		return this;
	}

	public CommonByteArrayOutput write(byte[] b, int off, int len) throws IOException {
		this.written += len;
		this.baos.write(b, off, len);
		return this;
	}
	
	/**
	 * Writes a fixed-width value with no tag or length prefix; the same holds for writeInt,
	 * writeFloat and writeDouble.
	 */
	public CommonByteArrayOutput writeShort(int v) throws IOException {
		this.written += 2;
		baos.write(ByteCodec.toBytes((short) v));
		return this;
	}
	
	public CommonByteArrayOutput writeInt(int v) throws IOException {
		this.written += 4;
		baos.write(ByteCodec.toBytes(v));
		return this;
	}
	

	public CommonByteArrayOutput writeFloat(float v) throws IOException {
		this.written += 4;
		this.baos.write(ByteCodec.toBytes(v));
		return this;
	}

	public CommonByteArrayOutput writeDouble(double v) throws IOException {
		this.written += 8;
		this.baos.write(ByteCodec.toBytes(v));
		return this;
	}
	
	
	/**
	 * Copies the other buffer's current contents; later writes to cbao do not show up here.
	 */
	public CommonByteArrayOutput write(CommonByteArrayOutput cbao,boolean withLength) throws IOException{
		if(withLength){
			write(cbao.toByteArray(),true);
		}else{
			write(cbao.toByteArray());
		}
		return this;
	}
	
	public int size() {
		return this.written;
	}
}
