/*
 * Tails a log file into an in-memory buffer that callers read through toProtocol. setLogFileName
 * places the read offset at the start of the last 30 lines and starts line numbers at the total
 * minus 30. run then appends new lines once a second as "number|text" entries. About once a minute
 * the buffer is cleared and the position is recomputed from the file's current last 30 lines.
 */
package com.dalrimex.j2ee.agent.thread;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;

public class LogTailerThread extends Thread {

	private String logFileName = null;

	private File logFile = null;

	StringBuffer buffer = new StringBuffer();

	private long readOffset = 0L;
	private int lineNo = 0;

	private long startTime = 0L;
	private boolean running = true;

	public LogTailerThread() {
		setName("# Quavilix Agent Log Tailer-" + super.getName());
		super.setDaemon(true);
	}

	public void run() {
		try {
			while (running) {
				// 조회결과는 최대 1분간 보간 후 리셋
				if (getElapsedSeconds() >= 59L) {
					reset();
					setFileReadInit();
				}

				if (logFile == null || !logFile.exists()) {
					Thread.sleep(1000L);
					continue;
				}

				// A file shorter than the offset is treated as rotated; reading resumes at its new
				// end, so lines already in it are skipped.
				long length = logFile.length();

				// 현재 로그파일의 크기가 이전 read offset보다 작은(rotate된) 경우
				if (length < readOffset) {
					readOffset = length;
				} else if (length > readOffset) {
					RandomAccessFile raf = null;
					try {
						raf = new RandomAccessFile(logFile, "r");
						raf.seek(readOffset);

						String line = null;
						while ((line = raf.readLine()) != null) {
							// RandomAccessFile.readLine maps each byte to one char; re-encoding as
							// ISO-8859-1 recovers the raw bytes, which are then decoded with the
							// platform charset.
							line = new String(line.getBytes("ISO-8859-1"));
							buffer.append(lineNo + "|").append(line).append("\n\r");
							lineNo++;
							readOffset = raf.getFilePointer();
						}
						readOffset = raf.getFilePointer();
					} catch (IOException e) {
						// The file may have been rotated or removed; retried on the next pass.
					} finally {
						if (raf != null) {
							try {
								raf.close();
							} catch (IOException e) {
							}
						}
					}
				}
				Thread.sleep(1000L);
			}
		} catch (Exception e) {
		}
	}

	private long getElapsedSeconds() {
		// Seconds since startTime modulo 60; the run loop, sleeping a second per pass, sees 59
		// about once per minute.
		return ((System.currentTimeMillis() - startTime) / 1000L) % 60L;
	}

	public void reset() {
		int bufferLen = buffer.length();
		if (bufferLen > 0)
			buffer.delete(0, bufferLen);
	}

	/**
	 * Counts newline bytes; a non-empty file without any counts as one line, an empty file as
	 * zero.
	 */
	public int countLines(String filename) throws IOException {
		InputStream is = new BufferedInputStream(new FileInputStream(filename));
		try {
			byte[] c = new byte[1024];
			int count = 0;
			int readChars = 0;
			boolean empty = true;
			while ((readChars = is.read(c)) != -1) {
				empty = false;
				for (int i = 0; i < readChars; ++i) {
					if (c[i] == '\n') {
						++count;
					}
				}
			}
			return (count == 0 && !empty) ? 1 : count;
		} finally {
			is.close();
		}
	}

	/**
	 * Scans backwards from the last byte and returns the position just after the (lastLines+1)-th
	 * newline from the end, or 0 if there are not that many or on error; for example, "a\nb\nc\n"
	 * with lastLines 1 returns 4, the start of "c".
	 */
	public int countLines(String filename, int lastLines) throws IOException {
		int lineCount = 0, offset = 0;
		File file = new File(filename);
		try {
			RandomAccessFile fileHandler = new RandomAccessFile(file, "r");
			int fileLength = (int) fileHandler.length();
			for (int filePointer = fileLength - 1; filePointer > 0; filePointer--) {
				fileHandler.seek(filePointer);
				byte readByte = fileHandler.readByte();

				if (lastLines == lineCount - 1) {
					fileHandler.close();
					return offset + 1;
				} else if (readByte == '\n') {
					lineCount++;
					offset = filePointer;
				}
			}
			fileHandler.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return 0;
	}

	public void setFileReadInit() {
		if (this.logFileName == null) {
			return;
		}
		try {
			this.readOffset = countLines(this.logFileName, 30);
			this.lineNo = (countLines(this.logFileName) - 30);
			reset();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns false if the file is missing or unreadable or cannot be counted; the name and File
	 * are kept even then, and startTime is set only on success.
	 */
	public boolean setLogFileName(String logFileName) {
		this.logFileName = logFileName;
		this.logFile = new File(this.logFileName);
		if (!logFile.exists())
			return false;
		if (!logFile.canRead()) {
			return false;
		}

		try {
			this.readOffset = countLines(this.logFileName, 30);
		} catch (IOException e) {
			return false;
		}

		try {
			this.lineNo = (countLines(this.logFileName) - 30);
		} catch (IOException e) {
			return false;
		}

		this.startTime = System.currentTimeMillis();

		return true;
	}

	public void stopAll() {
		running = false;
		this.interrupt();
	}

	public byte[] toProtocol() {
		// Encodes the buffer with the platform default charset.
		return buffer.toString().getBytes();
	}

}
