/*
 * Tails a text log file on a daemon thread and keeps recent lines in a buffer, each prefixed with
 * a running line number and a bar and ended by "\n\r". setLogFileName must succeed first: it sets
 * the read offset to the start of the last 30 lines and starts the numbering there. The run loop
 * polls once a second and appends new lines. Late in each minute counted from startTime it clears
 * the buffer and re-reads the last 30 lines. toProtocol returns the buffer as it stands, and
 * stopAll ends the loop.
 */
package com.dalrimex.j2ee.agent.thread;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;

public class LogTailerThread extends Thread {
	private String fileName = null;
	private File logFile = null;

	StringBuffer protocolBuffer = 
			new StringBuffer();
	
	private long readOffset = 0L;

	/**
	 * Number given to the next appended line.
	 */
	private int lineCounter = 0;
	private long startTime = 0L;
	private boolean running = true;

	public LogTailerThread() {
		super.setName("# Acme Agent Log Tailer-"
				+ super.getName());
		super.setDaemon(true);
	}

	public void run() {
		// The outer try ends the thread on any exception other than the inner IOException,
		// including the InterruptedException that stopAll causes during sleep.
		try {
			RandomAccessFile reader;
			while (running) {
				// getElapsedSeconds is taken modulo 60, so this fires during the 59th second of
				// each minute since startTime.
				if (getElapsedSeconds() >= 59L) {
					reset();
					setFileReadInit();
				}
				if ((logFile != null) && (logFile.exists())) {
					long nowFileLength = logFile.length();
					// A shorter file, such as a truncated one, moves the offset back to its new
					// end, so only lines written later are read.
					if (nowFileLength < readOffset) {
						readOffset = nowFileLength;
					} else if (nowFileLength > readOffset) {
						try {
							reader = new RandomAccessFile(
									logFile, "r");
							try {
								reader.seek(readOffset);
								String tempString = null;
								while ((tempString = reader.readLine()) != null) {
									protocolBuffer.append(
													lineCounter + "|").append(
													tempString).append(
													"\n\r");
									lineCounter++;
								}
								readOffset = reader.getFilePointer();
							} finally {
								reader.close();
							}
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
					Thread.sleep(1000L);
				}
			}
		} catch (Exception localException) {
		}
	}

	private long getElapsedSeconds() {
		return (System.currentTimeMillis() - startTime) / 1000L % 60L;
	}

	public void reset() {
		int length = protocolBuffer.length();
		if (length > 0)
			protocolBuffer.delete(0, length);
	}

	public int countLines(String filename) throws IOException {
		InputStream is = new BufferedInputStream(
				new FileInputStream(filename));
		try {
			byte[] c = new byte[1024];
			int count = 0;
			int readChars = 0;
			boolean empty = true;
			while ((readChars = is.read(c)) != -1) {
				empty = false;
				for (int i = 0; i < readChars; i++) {
					if (c[i] == '\n')
						count++;
				}
			}
			// A non-empty file with no newline counts as one line; an empty file gives 0.
			return (count == 0) && (!empty) ? 1 : count;
		} finally {
			is.close();
		}
	}

	public int countLines(String filePath, int lines)
			throws IOException {
		File file = new File(filePath);
		RandomAccessFile rf = new RandomAccessFile(file, "r");
		try {

			int fileLength = (int) rf.length();
			int count = 0;
			int byteReadLine = 0;
			int index = fileLength - 1;
			// Scans backwards and returns the offset just past the (lines+1)-th newline from the
			// end, or 0 if there are fewer; byte 0 is never examined. E.g. lines=1 on "a\nb\nc\n"
			// finds newlines at 5 and 3, then returns 4, the start of "c\n".
			while (index > 0) {
				rf.seek(index);
				byte tempByte = rf.readByte();
				if (lines == count - 1) {
					rf.close();
					return byteReadLine + 1;
				}
				if (tempByte == 10) {
					count++;
					byteReadLine = index;
				}
				index--;
			}
			rf.close();
			return 0;
		} finally {
			rf.close();
		}
	}

	public void setFileReadInit() {
		if (fileName == null)
			return;
		try {
			readOffset = countLines(fileName, 30);
			// The first re-read line gets number total-30, floored at 0 for short files.
			lineCounter = Math.max(0, countLines(fileName) - 30);
			reset();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public boolean setLogFileName(String fileName) {
		this.fileName = fileName;
		logFile = new File(this.fileName);
		if (!logFile.exists())
			return false;
		if (!logFile.canRead()) {
			return false;
		}
		try {
			readOffset = countLines(this.fileName, 30);
			lineCounter = Math.max(0, countLines(this.fileName) - 30);
			// startTime is set only on success, so the minute marks count from here.
			startTime = System.currentTimeMillis();
			return true;
		} catch (IOException e) {
		}
		return false;
	}

	public void stopAll() {
		running = false;
		interrupt();
	}

	public String toProtocol() {
		return protocolBuffer.toString();
	}
}
