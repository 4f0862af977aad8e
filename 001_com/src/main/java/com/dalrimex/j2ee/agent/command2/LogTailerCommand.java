/*
 * Starts or reuses a log-tailing thread for each pair of client address and log file name, and
 * replies with that thread's current output. The static tailers map is shared by every instance,
 * is keyed by request.ip plus the file name, and takes at most 10 new keys. Each execute updates
 * lastAccessTime. stopIfIdle stops and removes all tailers once 20 seconds pass with no request.
 */
package com.dalrimex.j2ee.agent.command2;

import com.dalrimex.j2ee.agent.config.Config;
import com.dalrimex.j2ee.agent.thread.LogTailerThread;
import com.dalrimex.j2ee.agent.util.ByteUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class LogTailerCommand extends Command {

	public static final String NAME = "AgentLogFileTailer";

	private String suffix = "";

	/**
	 * Shared by all instances; it maps each tailer key to its running LogTailerThread.
	 */
	public static Map tailers = new HashMap();

	private static long lastAccessTime = System.currentTimeMillis();

	public LogTailerCommand() {
		super(NAME);
	}

	public void execute() throws IOException {

		byte[] contents = "LogTailFail".getBytes();
		byte[] sendMessage = null;
		int resultCode = 86;
		FileInputStream fis = null;
		boolean isOk = false;

		// Set before parsing, so even a request that fails still counts as activity for
		// stopIfIdle.
		lastAccessTime = System.currentTimeMillis();

		try {
			// The body holds an int, which is skipped, followed by the file name, taken relative
			// to the agent log directory.
			int pIndex = ByteUtil.readIntAt(request.packet, request.offset);
			request.addOffset(CommandProcessor.HEADER_LENGTH);

			this.suffix = ByteUtil.readString(request.packet, request.offset);
			String logFileName = new StringBuffer()
				.append(Config.getAgentLogDir()).append(File.separator)
			    .append(this.suffix).toString();

			String tailerKey = getTailerKey();

			try {
				// Once 10 tailers exist, a new key is refused, but keys that already exist are
				// still served.
				if (tailers.size() >= 10 && !tailers.containsKey(tailerKey)) {
					contents = "Exceeded Elevsior Agent Log Viewer : 10 ".getBytes();
				} else if (!tailers.containsKey(tailerKey)) {
					LogTailerThread lt = new LogTailerThread();
					// The thread is started and registered only if the canonical path lies under
					// the log directory and setLogFileName accepts the name, so a name such as
					// ../x is turned away.
					if (isInsideDir(new File(Config.getAgentLogDir() + File.separator), new File(logFileName))
							&& lt.setLogFileName(logFileName)) {
						lt.start();
						tailers.put(tailerKey, lt);
					} else {
						contents = "Not Started Log Tail".getBytes();
					}
				}

				// When a tailer exists for the key, its toProtocol text replaces any message set
				// above.
				if (tailers.containsKey(tailerKey)) {
					LogTailerThread lt = (LogTailerThread) tailers.get(tailerKey);

					contents = lt.toProtocol().getBytes();
				} else if (tailers.size() < 10) {
					contents = "Not Started Log Tail".getBytes();
				}
			}catch(Exception e){
				contents =  new StringBuffer().append("Agent File Read Error : ").append(e.getMessage()).toString().getBytes();

			} finally {
				if ( fis != null){
					try {
						fis.close();
					} catch(Exception e){}
		  		}
			}

		}catch(Throwable e){
			e.printStackTrace();
		}

		sendMessage = new byte[contents.length];
		System.arraycopy(contents, 0, sendMessage, 0, contents.length);

		super.sendResponse(sendMessage);
	}

	/**
	 * Compares canonical paths after adding a trailing separator, so a sibling directory does not
	 * pass. With a base of /a/logs, /a/logs/x.log passes, while /a/logs2/x.log and /a/logs/../y
	 * fail.
	 */
	private static boolean isInsideDir(File base, File f) throws IOException {
		String basePath = base.getCanonicalPath();
		if (!basePath.endsWith(File.separator)) {
			basePath = basePath + File.separator;
		}
		return f.getCanonicalPath().startsWith(basePath);
	}

	/**
	 * The same file opened by two clients gives two tailers. The key relies on execute having set
	 * suffix first.
	 */
	private String getTailerKey() {
		return new StringBuffer().append(request.ip).append(this.suffix).toString();
	}

	/**
	 * Each thread is stopped and then removed through the iterator, so the map is not changed
	 * behind the loop.
	 */
	protected static void stopAllTailers() {
		if (tailers.size() > 0) {

			Iterator it = tailers.keySet().iterator();
			while(it.hasNext()) {
				String key = (String) it.next();
				LogTailerThread lt = (LogTailerThread) tailers.get(key);
				lt.stopAll();
				it.remove();
			}

		} else {
			return;
		}
	}

	public static void stopIfIdle() {
		long gap = System.currentTimeMillis() - lastAccessTime;

		// The limit is 20000 ms. If the last request came at time t, a call at t plus 25 seconds
		// stops every tailer.
		if (gap >= (20 * 1000L)) {
			stopAllTailers();
		}
	}
}
