/*
 * Compresses byte arrays with the java.util.zip Deflater and restores them with Inflater, in the
 * zlib format those classes use by default. Errors are swallowed: each method returns whatever
 * output was produced before the failure, or null if it failed before its output stream existed.
 */
package com.dalrimex.j2ee.agent.util;

import com.dalrimex.j2ee.agent.config.Config;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

public class Compression {

	public static byte[] compress(byte[] input) {
		Deflater deflater = null;
		ByteArrayOutputStream bos = null;
		try {
			deflater = new Deflater();
			// The global Config flag chooses speed over size; compressFast ignores the flag and
			// always uses BEST_SPEED.
			if(Config.isCompressFastSpeedEnable) {
				deflater.setLevel(Deflater.BEST_SPEED);
			}else {
				deflater.setLevel(Deflater.BEST_COMPRESSION);
			}
			deflater.setInput(input);
			// finish marks the end of input; without it finished() never turns true and the loop
			// below would not end.
			deflater.finish();

			// Initial capacity is the input size
			bos = new ByteArrayOutputStream(input.length);
			byte[] buffer = new byte[1024];

			while (!deflater.finished()) {
				int count = deflater.deflate(buffer);
				bos.write(buffer, 0, count);
			}
		} catch (Exception e) {

		} finally {
			try {
				if (bos != null) {
					bos.close();
				}
			} catch (IOException e) {
			}

			if (deflater != null) {
				deflater.end();
			}
		}

		if (bos != null) {
			return bos.toByteArray();
		}
		return null;
	}

	public static byte[] compressFast(byte[] input) {
		Deflater deflater = null;
		ByteArrayOutputStream bos = null;
		try {
			deflater = new Deflater();
			deflater.setLevel(Deflater.BEST_SPEED);
			deflater.setInput(input);
			deflater.finish();

			// Initial capacity is the input size
			bos = new ByteArrayOutputStream(input.length);
			byte[] buffer = new byte[1024];

			while (!deflater.finished()) {
				int count = deflater.deflate(buffer);
				bos.write(buffer, 0, count);
			}
		} catch (Exception e) {

		} finally {
			try {
				if (bos != null) {
					bos.close();
				}
			} catch (IOException e) {
			}

			if (deflater != null) {
				deflater.end();
			}
		}

		if (bos != null) {
			return bos.toByteArray();
		}
		return null;
	}

	public static byte[] decompress(byte[] input) {
		// setInput runs outside the try, so a null input throws to the caller here, while compress
		// returns null for it.
		Inflater inflater = new Inflater();
		inflater.setInput(input);
		ByteArrayOutputStream bos = null;

		try {
			bos = new ByteArrayOutputStream();
			byte[] buf = new byte[1024];
			while (!inflater.finished()) {
				int count = inflater.inflate(buf);
				// Zero bytes while the inflater wants more input or a preset dictionary means the
				// data is truncated or needs a dictionary; breaking prevents an endless loop and
				// keeps the partial output.
				if (count == 0 && (inflater.needsInput() || inflater.needsDictionary())) {
					break;
				}
				bos.write(buf, 0, count);
			}
		} catch (DataFormatException e) {
		} catch (Exception e) {

		} finally {
			try {
				if (bos != null) {
					bos.close();
				}
			} catch (IOException e) {
			}
			inflater.end();
		}
		if (bos != null) {
			return bos.toByteArray();
		}
		return null;
	}
}
