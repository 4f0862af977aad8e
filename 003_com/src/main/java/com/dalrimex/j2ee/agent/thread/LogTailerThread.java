package com.dalrimex.j2ee.agent.thread;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;

public class LogTailerThread extends Thread
{
	// 파일이름
	private String FileName = null;
	private File _file = null;
	StringBuffer sbBuffer = new StringBuffer();

	private long _filePointer = 0;
	private int nextLine = 0;
	private long startTime = 0;
	
	private boolean keepGoing = true;

	public LogTailerThread()
	{
		setName("# Quavilix Agent Log Tailer-" + super.getName() );		
		super.setDaemon(true);
	}

	// 스레드 시작
	public void run()
	{
		try
		{

			while (keepGoing)
			{
				long CheckTime = getBufferClearTime();
				// The value is seconds since startTime modulo 60. Hitting 59 clears the buffer and
				// repositions to the last 30 lines.
				if (CheckTime >= 59)
				{
					reset();
					setFileReadInit();
				}
				if (_file != null)
				{
					if (_file.exists())
					{
						long len = _file.length();
						// When the file shrinks, reading resumes from its new end, so earlier
						// content is not re-read.
						if (len < _filePointer)
						{
							// File was truncated or replaced
							_filePointer = len;
						}
						else if (len > _filePointer)
						{
							//File must have had something added to it
                            RandomAccessFile raf = null;
                            try
                            {
                            raf = new RandomAccessFile( _file, "r");

                            /* 마지막 읽은 위치로 이동 */
                            raf.seek(_filePointer);

                            String line = null;
                            while ((line = raf.readLine()) != null)
                            {
                                // A last line without its newline yet is read again on the next pass.
                                long pos = raf.getFilePointer();
                                if (pos == raf.length())
                                {
                                    raf.seek(pos - 1);
                                    if (raf.read() != '\n') break;
                                }
                                line = new String(line.getBytes("ISO-8859-1"));
                                // Each line is prefixed with its running number and '|' and ends
                                // with "\n\r".
                                sbBuffer.append(nextLine + "|").append(line).
                                        append("\n\r");
                                nextLine++;
                                _filePointer = raf.getFilePointer();
                            }
                            }
                            catch (IOException e)
                            {
                                // The file may have been rotated or removed; retried on the next pass.
                            }
                            finally
                            {
                                /* close*/
                                if (raf != null) try { raf.close(); } catch (IOException e) { }
                            }
						}
					}
				}
				
				sleep(1000);
			}
			// Stopping logs tail thread			
		}
		catch (Exception e)
		{
			// Error in tailing logs file
		}
	}

	private long getBufferClearTime()
	{

		long nowTime = 0;
		long runningTime = 0;
		long result = 1;

		nowTime = System.currentTimeMillis();
		runningTime = nowTime - startTime;

		long miliTosec = runningTime / 1000;
		// Example: 125000 ms running gives 125 s, and 125 % 60 = 5.
		result = miliTosec % 60;

		return result;
	}

	// 버퍼 초기화
	public void reset()
	{
		int size = sbBuffer.length();
		if (size > 0)
		{
			sbBuffer.delete(0, size);
		}
	}

	public int countLines(String filename) throws IOException
	{
		InputStream is = new BufferedInputStream(new FileInputStream(filename));

		int count = 0;
		boolean empty = true;

		try
		{
			byte[] c = new byte[1024];

			int readChars = 0;
			while ((readChars = is.read(c)) != -1)
			{
				empty = false;
				for (int i = 0; i < readChars; ++i)
				{
					if (c[i] == '\n')
						++count;
				}
			}
		}
		finally
		{
			is.close();
		}
		// A non-empty file with no newline counts as one line; an empty file gives 0.
		return count == 0 && !empty ? 1 : count;
	}

	public int countLines(String filename, int insearchLine) throws IOException
	{

		File file = new File(filename);

		RandomAccessFile rand = new RandomAccessFile(file, "r");
		try
		{
			int i = (int) rand.length();

			int reverseLine = 0;
			int prePos = 0;
			// Scans backward from the last byte and stops at offset 1, so byte 0 is never read.
			for (int ct = i - 1; ct > 0; ct--)
			{
				rand.seek(ct);

				byte b = rand.readByte();

				// Returns the offset just past the (insearchLine+1)th newline from the end. For a
				// file ending in a newline and insearchLine 30, that is the start of its last 30
				// lines. With fewer lines it returns 0; an IOException is thrown to the caller.
				if (insearchLine == reverseLine - 1)
				{
					rand.close();
					return prePos + 1;
				}
				if (b == '\n')
				{
					reverseLine++;
					prePos = ct;
				}

			}
			return 0;
		}
		finally
		{
			rand.close();
		}
	}

	// 파일 읽기 위치 초기화
	public void setFileReadInit()
	{
		if (FileName == null)
			return;

		try
		{
			_filePointer = countLines(FileName, 30);
			// Lines are numbered from here; reading starts at the top when the file has fewer
			// than 30 lines.
			nextLine = Math.max(0, countLines(FileName) - 30);

			reset();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}

	}

	public boolean setLogFileName(String inFileName)
	{
		FileName = inFileName;
		_file = new File(FileName);
		
		// FileName and _file are already set even when this returns false.
		if (!_file.exists()) return false;
		if (!_file.canRead()) return false;

		try
		{
			_filePointer = countLines(FileName, 30);
			nextLine = Math.max(0, countLines(FileName) - 30);
			startTime = System.currentTimeMillis();

			return true;
		}
		catch (IOException e)
		{
			return false;
		}
	}
	
	public void stopAll()
	{
		keepGoing = false;
		interrupt();
	}

	public String toProtocol()
	{
		return sbBuffer.toString();
	}

}
