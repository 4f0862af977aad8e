package com.dalrimex.j2ee.agent.util;

import java.io.IOException;
import java.io.InputStream;

/**
 * An input stream that reads directly from a byte array without copying it.
 *
 */
public class BytesInputStream extends InputStream {

	/**
	 * Internal or owned buffer
	 */
	protected byte buf[];

	/**
	 * Position in buffer
	 */
	protected int pos;

	/**
	 * Current mark position
	 */
	protected int mark = 0;

	/**
	 * Size of valid content in buffer
	 */
	protected int count;

	/**
	 * Creates a new <code>BytesInputStream</code> for the specified buffer.
	 * Note: The buffer is used internally and not copied for optimization.
	 * 
	 * @param buf
	 *            the data.
	 */
	public BytesInputStream(byte buf[]) {
		this.buf = buf;
		this.pos = 0;
		this.count = buf.length;
	}

	/**
	 * Creates a new <code>BytesInputStream</code> for the specified buffer.
	 * Note: The buffer is used internally and not copied for optimization.
	 * 
	 * @param buf
	 *            the data.
	 * @param offset
	 *            the start offset in the data.
	 * @param length
	 *            the number of bytes to read.
	 */
	public BytesInputStream(byte buf[], int offset, int length) {
		this.buf = buf;
		this.pos = offset;
		// End is clamped to the array: for a 10-byte array, offset 8 and length 5 give count 10,
		// so only 2 bytes are readable.
		this.count = Math.min(offset + length, buf.length);
		// reset before any mark returns to offset, not to index 0.
		this.mark = offset;
	}

	public synchronized int read() {
		// Masking maps bytes to 0..255 so -1 only ever means end of data.
		return (pos < count) ? (buf[pos++] & 0xff) : -1;
	}

	public synchronized int read(byte b[], int off, int len) {
		if (b == null) {
			throw new NullPointerException();
		} else if ((off < 0) || (len < 0) || (len > b.length - off)) {
			throw new IndexOutOfBoundsException();
		}

		if (pos >= count) {
			return -1;
		}
		if (pos + len > count) {
			len = count - pos;
		}
		if (len <= 0) {
			return 0;
		}
		System.arraycopy(buf, pos, b, off, len);
		pos += len;
		return len;
	}

	public synchronized long skip(long n) {
		if (pos + n > count) {
			n = count - pos;
		}
		// A negative n moves nothing and returns 0.
		if (n < 0) {
			return 0;
		}
		pos += n;
		return n;
	}

	public synchronized int available() {
		return count - pos;
	}

	public boolean markSupported() {
		return true;
	}

	/**
	 * readAheadLimit is ignored; the whole buffer stays available for reset.
	 */
	public void mark(int readAheadLimit) {
		mark = pos;
	}

	public synchronized void reset() {
		pos = mark;
	}

	public void close() throws IOException {
	}

}
