/*
 * Collects settings for a JEUS application server from system properties, the domain's domain.xml
 * and the output of `jeusadmin -version`. It publishes the home directory, container name,
 * version, log directory and thread-capacity totals into CommonMonitorThread.WasInfo. search() is
 * the entry point and calls setContainerName, setWebInfo and setJeusVersionInfo in that order. The
 * thread totals look up the map entry keyed by containerName, so the container name must be
 * resolved before setWebInfo runs. domain.xml is read line by line with trimmed lines and boolean
 * state flags rather than an XML parser, so each tag is recognised only when it begins its own
 * line. WebConnection and httpConnection hold the raw strings for each listener, grouped per
 * server name in two maps, and turn them into thread counts.
 */
package com.dalrimex.j2ee.agent.predict;

import com.dalrimex.j2ee.agent.config.Config;
import com.dalrimex.j2ee.agent.log.Logger;
import com.dalrimex.j2ee.agent.thread.CommonMonitorThread;
import com.dalrimex.j2ee.agent.util.StringUtil;
import com.dalrimex.j2ee.agent.util.Util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class JeusDomainConfig {
	private String basePort;
	private String jeusHome;
	/**
	 * Name of the server block in domain.xml that this JVM belongs to; it stays "Unknown" when
	 * none is found, and it is the key used to pick entries out of both listener maps.
	 */
	private String containerName;
	private String jeusVersion;
	private String jeusDominName;
	private String logDir;
	private boolean isJeus7 = true;
	/**
	 * Maps a server name to an ArrayList of WebConnection, one per webtob-connector read while
	 * that server's block was current; raw types, so values are cast on read.
	 */
	private Map webListenerInfo = new HashMap();
	/**
	 * Maps a server name to an ArrayList of httpConnection, one per listener whose name differs
	 * from that server's base listener.
	 */
	private Map httpListenerInfo = new HashMap();
	private static JeusDomainConfig jeusInst = new JeusDomainConfig();

	/**
	 * Every field starts as "Unknown" so toString and WasInfo show a readable value for any step
	 * that finds nothing.
	 */
	public JeusDomainConfig() {
		basePort = "Unknown";
		jeusHome = "Unknown";
		containerName = "Unknown";
		jeusVersion = "Unknown";
		jeusDominName = "Unknown";
		logDir = "Unknown";
	}

	/**
	 * jeusInst is set by its static initializer, so this returns the same object on each call; the
	 * other branch would hand back a new instance that is not stored.
	 */
	public static JeusDomainConfig getIntance() {
		if (jeusInst == null)
			return new JeusDomainConfig();
		else
			return jeusInst;
	}

	public void search() {
		jeusHome = System.getProperty("jeus.home");
		jeusDominName = System.getProperty("jeus.domain.name");
		// When either property is absent, nothing is published to WasInfo, and jeusHome or
		// jeusDominName is left null.
		if (jeusHome == null || jeusDominName == null)
			return;
		setContainerName(Config.getAgentName());
		setWebInfo();
		setJeusVersionInfo();

		// For example, home /opt/jeus, domain dom1 and container server1 give
		// /opt/jeus/domains/dom1/servers/server1/logs on Unix.
		logDir = (new StringBuilder(String.valueOf(jeusHome))).append(File.separator).append("domains")
				.append(File.separator).append(jeusDominName).append(File.separator).append("servers")
				.append(File.separator).append(containerName).append(File.separator).append("logs").toString();
		CommonMonitorThread.WasInfo.homeDir = jeusHome;
		CommonMonitorThread.WasInfo.wasGubun = 2;
		CommonMonitorThread.WasInfo.productName = "JEUS";
		CommonMonitorThread.WasInfo.containerName = containerName;
		CommonMonitorThread.WasInfo.productVersion = jeusVersion;
		CommonMonitorThread.WasInfo.logDir = logDir;
		// Logs the multi-line summary built by toString, including the parsed listener maps.
		Logger.info(toString());
		return;
	}

	/**
	 * Runs the platform's jeusadmin script with -version and takes the version text from its
	 * standard output; if the script is absent, jeusVersion stays "Unknown".
	 */
	private void setJeusVersionInfo() {
		String cmd = "";
		if (Config.isUnix)
			cmd = (new StringBuilder(String.valueOf(jeusHome))).append(File.separator).append("bin")
					.append(File.separator).append("jeusadmin").toString();
		else
			cmd = (new StringBuilder(String.valueOf(jeusHome))).append(File.separator).append("bin")
					.append(File.separator).append("jeusadmin.cmd").toString();
		if (!isFileExists(cmd))
			return;
		Runtime rt = Runtime.getRuntime();
		Process ps = null;
		int versionPos = 0;
		BufferedReader reader = null;
		try {
			ps = rt.exec(new String[] { cmd, "-version" });
			reader = new BufferedReader(new InputStreamReader(ps.getInputStream()));
			String line;
			while ((line = reader.readLine()) != null) {
				// The version is the text starting one character after "JEUS", so "JEUS 8 (Fix#1)"
				// gives "8 (Fix#1)"; the length check keeps a line ending in "JEUS" from causing
				// an out-of-range substring, and the last matching line wins.
				versionPos = line.indexOf("JEUS");
				if (versionPos > -1 && versionPos + 5 <= line.length())
					jeusVersion = line.substring(versionPos + 5);
			}
			ps.getInputStream().close();
			if (ps != null)
				ps.destroy();
		} catch (Exception e) {
			Logger.error(e.getMessage());
			try {
				if (reader != null)
					reader.close();
			} catch (IOException i) {
			}
		} finally {
			try {
				if (reader != null)
					reader.close();
			} catch (IOException i) {
			}
		}
	}

	@Override
	public String toString() {
		StringWriter writer = new StringWriter();
		PrintWriter buffer = new PrintWriter(writer);
		buffer.print("jeusHome :");
		buffer.println(jeusHome);
		buffer.print("jeusDominName :");
		buffer.println(jeusDominName);
		buffer.print("logDir :");
		buffer.println(logDir);
		buffer.print("instanceName :");
		buffer.println(containerName);
		buffer.print("isJeus7:");
		buffer.println(isJeus7);
		if (webListenerInfo.size() > 0) {
			Set keys = webListenerInfo.keySet();
			for (Iterator keyiter = keys.iterator(); keyiter.hasNext();) {
				String key = StringUtil.objectToString(keyiter.next());
				buffer.print("WebConnector info[");
				buffer.print(key);
				buffer.print("] : ");
				buffer.println(webListenerInfo.get(key));
			}
		}
		if (httpListenerInfo.size() > 0) {
			Set keys = httpListenerInfo.keySet();
			for (Iterator keyiter = keys.iterator(); keyiter.hasNext();) {
				String key = StringUtil.objectToString(keyiter.next());
				buffer.print("http Listener info[");
				buffer.print(key);
				buffer.print("] : ");
				buffer.println(httpListenerInfo.get(key));
			}
		}
		buffer.print("jeusVersion :");
		buffer.println(jeusVersion);
		return writer.toString();
	}

	/**
	 * Picks the server block whose JVM options mention Config.confFileName and stores that block's
	 * name in containerName.
	 */
	private void setContainerName(String agentName) {
		String JeusConfigFile = (new StringBuilder(String.valueOf(jeusHome))).append(File.separator).append("domains")
				.append(File.separator).append(jeusDominName).append(File.separator).append("config").append(File.separator)
				.append("domain.xml").toString();
		BufferedReader br = null;
		String lineStr = null;
		String listenId = "Unknown";
		boolean isAnnotation = false;
		boolean bServerTag = false;
		boolean bServersTag = false;
		boolean bOptionTag = false;
		try {
			if (isFileExists(JeusConfigFile)) {
				for (br = new BufferedReader(new FileReader(JeusConfigFile)); (lineStr = br.readLine()) != null;) {
					lineStr = lineStr.trim();
					// A line starting with the comment opener starts skipping; the line containing
					// the closer is skipped too, and that ends the skipping, so a one-line comment
					// is dropped as a whole.
					if (lineStr.startsWith("<!--"))
						isAnnotation = true;
					if (isAnnotation && lineStr.indexOf("-->") > -1) {
						isAnnotation = false;
						continue;
					}
					if (isAnnotation)
						continue;
					if (lineStr.startsWith("<servers>"))
						bServersTag = true;
					if (lineStr.startsWith("<server>"))
						bServerTag = true;
					// Each server opening tag arms bServerTag and the next name line clears it, so
					// containerName always holds the most recently opened server's name.
					if (bServerTag && lineStr.startsWith("<name>")) {
						containerName = Util.replace(lineStr, "<name>", "");
						containerName = Util.replace(containerName, "</name>", "");
						containerName = containerName.trim();
						bServerTag = false;
					}
					if (lineStr.startsWith("<jvm-option>"))
						bOptionTag = true;
					// Once a jvm-option tag has been seen, bOptionTag stays set, so the first
					// later line naming the config file stops the scan with containerName at the
					// server being read; with no such line, the scan stops at the closing servers
					// tag holding the last server's name.
					if (bOptionTag && lineStr.indexOf(Config.confFileName) > -1) {
						Logger.info((new StringBuilder("containerName=")).append(containerName).toString());
						break;
					}
					if (lineStr.startsWith("</servers>"))
						break;
				}

			}
		} catch (FileNotFoundException e) {
			Logger.error(Util.excpetionToStacktraceString(e));
		} catch (NumberFormatException e) {
			Logger.error(Util.excpetionToStacktraceString(e));
		} catch (IOException ioe) {
			Logger.error(Util.excpetionToStacktraceString(ioe));
		} finally {
			try {
				if (br != null)
					br.close();
			} catch (Exception e1) {
				Logger.error(Util.excpetionToStacktraceString(e1));
			}
		}
	}

	/**
	 * Makes one pass over domain.xml, filling httpListenerInfo from each server's listeners and
	 * web-connections and webListenerInfo from its webtob connectors, then computes the thread
	 * totals for containerName.
	 */
	private void setWebInfo() {
		BufferedReader br;
		br = null;
		String lineStr;
		boolean bServerTag;
		boolean isAnnotation;
		String listenId;
		String baseName;
		String httpListenId;
		String serverName;
		try {
			String webMainConfigFile = (new StringBuilder(String.valueOf(jeusHome))).append(File.separator)
					.append("domains").append(File.separator).append(jeusDominName).append(File.separator)
					.append("config").append(File.separator).append("domain.xml").toString();
			File webConfigFile = new File(webMainConfigFile);
			if (webConfigFile.exists()) {
				lineStr = null;
				boolean bListenersTag = false;
				boolean bListenerTag = false;
				boolean bThreadPoolTag = false;
				boolean bWebtobListenerTag = false;
				boolean bWebConnectionTag = false;
				boolean bHttpListenerTag = false;
				isAnnotation = false;
				bServerTag = false;
				listenId = "Unknown";
				baseName = "Unknown";
				httpListenId = "Unknown";
				serverName = "Unknown";
				for (br = new BufferedReader(new FileReader(webConfigFile)); (lineStr = br.readLine()) != null;) {
					lineStr = lineStr.trim();
					if (lineStr.startsWith("<!--"))
						isAnnotation = true;
					if (isAnnotation && lineStr.indexOf("-->") > -1) {
						isAnnotation = false;
						continue;
					}
					if (isAnnotation)
						continue;
					// The scan ends at the closing servers tag, so only content before it is read.
					if (lineStr.startsWith("</servers>"))
						break;
					if (lineStr.startsWith("<server>"))
						bServerTag = true;
					// serverName is the key for both maps; every listener and connector found
					// afterwards is filed under the most recent server name.
					if (bServerTag && lineStr.startsWith("<name>")) {
						serverName = Util.replace(lineStr, "<name>", "");
						serverName = Util.replace(serverName, "</name>", "");
						serverName = serverName.trim();
						bServerTag = false;
					}
					if (lineStr.startsWith("<listeners>"))
						bListenersTag = true;
					// The first base line after a listeners tag names the base listener, which is
					// then excluded from httpListenerInfo.
					if (bListenersTag && lineStr.startsWith("<base>")) {
						baseName = Util.replace(lineStr, "<base>", "");
						baseName = Util.replace(baseName, "</base>", "");
						bListenersTag = false;
					}
					if (lineStr.startsWith("<listener>"))
						bListenerTag = true;
					// Each listener name other than the base creates an httpConnection whose
					// parentId is that name, appended to the current server's list.
					if (bListenerTag && lineStr.startsWith("<name>")) {
						listenId = Util.replace(lineStr, "<name>", "");
						listenId = Util.replace(listenId, "</name>", "");
						if (!listenId.equals(baseName)) {
							httpConnection httpListener = new httpConnection();
							httpListener.parentId = listenId;
							Object obj = httpListenerInfo.get(serverName);
							if (obj != null) {
								ArrayList alhttpList = (ArrayList) obj;
								alhttpList.add(httpListener);
								httpListenerInfo.put(serverName, alhttpList);
							} else {
								ArrayList alNewhttpList = new ArrayList();
								alNewhttpList.add(httpListener);
								httpListenerInfo.put(serverName, alNewhttpList);
							}
						}
					}
					// The port is stored on the entry whose parentId matches the current listener
					// name; clearing bListenerTag here means later name lines in the same listener
					// create no extra entry.
					if (bListenerTag && lineStr.startsWith("<listen-port>")) {
						String listenPort = Util.replace(lineStr, "<listen-port>", "");
						listenPort = Util.replace(listenPort, "</listen-port>", "");
						if (!listenId.equals(baseName)) {
							httpConnection webConnect = getHttpListenerObj(serverName, listenId);
							if (webConnect != null)
								webConnect.port = listenPort;
						}
						bListenerTag = false;
					}
					if (lineStr.startsWith("</listener>"))
						bListenerTag = false;
					if (lineStr.startsWith("</listeners>"))
						bListenersTag = false;
					if (lineStr.startsWith("<web-connections>"))
						bWebConnectionTag = true;
					// Inside an http-listener, name gives httpListenId and server-listener-ref
					// re-points listenId to a listener; for example, listener http1 on port 8088
					// and an http-listener named hl1 that references http1 with max 20 give an
					// entry with parentId http1, port 8088, id hl1 and max 20.
					if (bWebConnectionTag && lineStr.startsWith("<http-listener>"))
						bHttpListenerTag = true;
					if (bHttpListenerTag && lineStr.startsWith("<name>")) {
						httpListenId = Util.replace(lineStr, "<name>", "");
						httpListenId = Util.replace(httpListenId, "</name>", "");
					}
					if (bHttpListenerTag && lineStr.startsWith("<server-listener-ref>")) {
						listenId = Util.replace(lineStr, "<server-listener-ref>", "");
						listenId = Util.replace(listenId, "</server-listener-ref>", "");
					}
					if (bHttpListenerTag && lineStr.startsWith("<max>")) {
						String threadPoolMax = Util.replace(lineStr, "<max>", "");
						threadPoolMax = Util.replace(threadPoolMax, "</max>", "");
						httpConnection webConnect = getHttpListenerObj(serverName, listenId);
						if (webConnect != null) {
							webConnect.id = httpListenId;
							webConnect.max = threadPoolMax;
						}
						// The max line closes the http-listener state, so a name line after it is
						// not taken as an http-listener id.
						bHttpListenerTag = false;
					}
					if (bWebConnectionTag && lineStr.startsWith("<webtob-connector>"))
						bWebtobListenerTag = true;
					// A connector name creates a WebConnection with that id, and listenId is set
					// to it, so the tags that follow are written onto this connector through
					// getWebConnectionObj.
					if (bWebtobListenerTag && lineStr.startsWith("<name>")) {
						listenId = Util.replace(lineStr, "<name>", "");
						listenId = Util.replace(listenId, "</name>", "");
						WebConnection webListener = new WebConnection();
						webListener.id = listenId;
						Object obj = webListenerInfo.get(serverName);
						if (obj != null) {
							ArrayList alWebList = (ArrayList) obj;
							alWebList.add(webListener);
							webListenerInfo.put(serverName, alWebList);
						} else {
							ArrayList alNewWebList = new ArrayList();
							alNewWebList.add(webListener);
							webListenerInfo.put(serverName, alNewWebList);
						}
					}
					if (bWebtobListenerTag && lineStr.startsWith("<hth-count>")) {
						String hthCount = Util.replace(lineStr, "<hth-count>", "");
						hthCount = Util.replace(hthCount, "</hth-count>", "");
						Logger.info(hthCount);
						WebConnection webInfo = getWebConnectionObj(serverName, listenId);
						if (webInfo != null)
							webInfo.hthCount = hthCount;
					}
					if (bWebtobListenerTag && lineStr.startsWith("<use-nio>")) {
						String isNIO = Util.replace(lineStr, "<use-nio>", "");
						isNIO = Util.replace(isNIO, "</use-nio>", "");
						Logger.info(isNIO);
						WebConnection webInfo = getWebConnectionObj(serverName, listenId);
						if (webInfo != null)
							webInfo.useNio = isNIO;
					}
					if (bWebtobListenerTag && lineStr.startsWith("<thread-pool>"))
						bThreadPoolTag = true;
					// number and max count only inside a thread-pool block, and max closes that
					// block.
					if (bWebtobListenerTag && bThreadPoolTag && lineStr.startsWith("<number>")) {
						String number = Util.replace(lineStr, "<number>", "");
						number = Util.replace(number, "</number>", "");
						WebConnection webInfo = getWebConnectionObj(serverName, listenId);
						if (webInfo != null)
							webInfo.number = number;
					}
					if (bWebtobListenerTag && bThreadPoolTag && lineStr.startsWith("<max>")) {
						String threadPoolMax = Util.replace(lineStr, "<max>", "");
						threadPoolMax = Util.replace(threadPoolMax, "</max>", "");
						WebConnection webInfo = getWebConnectionObj(serverName, listenId);
						if (webInfo != null)
							webInfo.max = threadPoolMax;
						bThreadPoolTag = false;
					}
					if (bWebtobListenerTag && lineStr.startsWith("<ip-address>")) {
						String hostname = Util.replace(lineStr, "<ip-address>", "");
						hostname = Util.replace(hostname, "</ip-address>", "");
						String wasHostName = null;
						String wasHostIP = null;
						try {
							// A name that resolves stores its host name and address; an
							// UnknownHostException stores "Unknown" with the raw text as the IP,
							// and any other exception stores nulls.
							InetAddress addr = InetAddress.getByName(hostname);
							wasHostName = addr.getHostName();
							wasHostIP = addr.getHostAddress();
						} catch (UnknownHostException uhe) {
							wasHostName = "Unknown";
							wasHostIP = hostname;
						} catch (Exception e) {
						}
						WebConnection webInfo = getWebConnectionObj(serverName, listenId);
						if (webInfo != null) {
							webInfo.ip = wasHostIP;
							webInfo.hostName = wasHostName;
						}
					}
					if (lineStr.startsWith("</webtob-connector>"))
						bWebtobListenerTag = false;
					if (lineStr.startsWith("</web-connections>"))
						bWebConnectionTag = false;
					if (lineStr.startsWith("</server>"))
						bServerTag = false;
				}

				// The totals are recomputed only when a map has entries; with an empty map, the
				// matching WasInfo count keeps its earlier value.
				if (webListenerInfo.size() > 0)
					webThreadmaxThink();
				if (httpListenerInfo.size() > 0)
					threadMaxThink();
			}
		} catch (Exception e) {
			// Any exception ends the scan; the maps keep the entries parsed so far and both totals
			// are skipped.
			Logger.error((new StringBuilder("CommonMonitorThread.Jeus WebInfo : ")).append(e.getMessage()).toString(), false);
		} finally {
			try {
				// When domain.xml is missing, br is still null here, and the resulting exception
				// is absorbed by the empty catch.
				br.close();
			} catch (Exception ee) {
			}
		}
	}

	/**
	 * Linear search of the server's list for the first entry whose parentId equals listenId
	 * ignoring case; it returns null when the server has no list or nothing matches.
	 */
	private httpConnection getHttpListenerObj(String serverName, String listenId) {
		Object obj = httpListenerInfo.get(serverName);
		if (obj instanceof List) {
			ArrayList alhttpObj = (ArrayList) obj;
			int total = alhttpObj.size();
			for (int iter = 0; iter < total; iter++) {
				httpConnection httpCon = (httpConnection) alhttpObj.get(iter);
				if (httpCon.parentId.equalsIgnoreCase(listenId))
					return httpCon;
			}
			return null;
		} else {
			return null;
		}
	}

	/**
	 * Same lookup as getHttpListenerObj but matching WebConnection.id, so a duplicated connector
	 * name always resolves to the first one added.
	 */
	private WebConnection getWebConnectionObj(String serverName, String listenId) {
		Object obj = webListenerInfo.get(serverName);
		if (obj instanceof List) {
			ArrayList alWebObj = (ArrayList) obj;
			int total = alWebObj.size();
			for (int iter = 0; iter < total; iter++) {
				WebConnection webconn = (WebConnection) alWebObj.get(iter);
				if (webconn.id.equalsIgnoreCase(listenId))
					return webconn;
			}
			return null;
		} else {
			return null;
		}
	}

	private boolean isFileExists(String FileName) {
		File filecheck = new File(FileName);
		return filecheck.exists();
	}

	/**
	 * Resets webThreadMaxCnt, then sums the counts of containerName's connectors only, registering
	 * each connector's address with WebPredict on the way. If containerName has no list, the null
	 * value throws and the count stays 0; if a later connector fails to parse, the earlier
	 * connectors' counts stay in the sum.
	 */
	private void webThreadmaxThink() {
		CommonMonitorThread.WasInfo.webThreadMaxCnt = 0;
		try {
			ArrayList values = (ArrayList) webListenerInfo.get(containerName);
			int total = values.size();
			for (int iter = 0; iter < total; iter++) {
				WebConnection webConn = (WebConnection) values.get(iter);
				WebPredict.getIntance().addWebserverInfo(webConn.ip, webConn.ip, webConn.hostName);
				CommonMonitorThread.WasInfo.webThreadMaxCnt += webConn.getThreadTotalCnt();
			}

		} catch (Exception e) {
			Logger.error((new StringBuilder("Web Thread Max Think fail:")).append(e.getMessage()).toString());
		}
	}

	/**
	 * Resets threadMaxCnt and adds each max of containerName's http listeners; a missing list or a
	 * non-numeric max is logged and leaves the sum reached so far.
	 */
	private void threadMaxThink() {
		CommonMonitorThread.WasInfo.threadMaxCnt = 0;
		try {
			ArrayList values = (ArrayList) httpListenerInfo.get(containerName);
			int total = values.size();
			for (int iter = 0; iter < total; iter++) {
				httpConnection webConn = (httpConnection) values.get(iter);
				CommonMonitorThread.WasInfo.threadMaxCnt += webConn.getThreadTotalCnt();
			}

		} catch (Exception e) {
			Logger.error((new StringBuilder("Thread Max Think fail:")).append(e.getMessage()).toString());
		}
	}

	/**
	 * One webtob connector's settings, kept as the raw strings from domain.xml and parsed only by
	 * getThreadTotalCnt.
	 */
	class WebConnection {
		public String id;
		public String ip;
		public String hostName;
		public String max;
		public String useNio;
		public String hthCount;
		public String number;

		/**
		 * The fixed count is number times hthCount. When use-nio is "true" in any case and max
		 * times hthCount is positive, that product is used instead. For example, number 10, max 20
		 * and hth-count 2 give 40 with NIO and 20 without. Empty fields count as 0, and
		 * non-numeric text throws NumberFormatException to the caller.
		 */
		public int getThreadTotalCnt() {
			boolean isNio = false;
			int iNum = 0;
			int iHthCnt = 0;
			int iMax = 0;
			int result = 0;
			if (!StringUtil.isEmpty(useNio))
				if (useNio.equalsIgnoreCase("true"))
					isNio = true;
				else
					isNio = false;
			if (!StringUtil.isEmpty(number))
				iNum = Integer.parseInt(number);
			if (!StringUtil.isEmpty(hthCount))
				iHthCnt = Integer.parseInt(hthCount);
			if (!StringUtil.isEmpty(max))
				iMax = Integer.parseInt(max);
			int fixThread = iNum * iHthCnt;
			int selfTuingThread = iMax * iHthCnt;
			if (isNio)
				result = selfTuingThread > 0 ? selfTuingThread : fixThread;
			else
				result = fixThread;
			return result;
		}

		@Override
		public String toString() {
			StringWriter writer = new StringWriter();
			PrintWriter buffer = new PrintWriter(writer);
			buffer.print("id :");
			buffer.print(id);
			buffer.print(",ip :");
			buffer.print(ip);
			buffer.print(",hostName :");
			buffer.print(hostName);
			buffer.print(",max :");
			buffer.print(max);
			buffer.print(",useNio:");
			buffer.print(useNio);
			buffer.print(",hthCount:");
			buffer.print(hthCount);
			buffer.print(",number:");
			buffer.print(number);
			buffer.println("");
			return writer.toString();
		}

		/**
		 * Fields start empty so a connector missing a tag contributes 0 for it instead of failing
		 * the emptiness checks.
		 */
		WebConnection() {
			id = "";
			ip = "";
			hostName = "";
			max = "";
			useNio = "";
			hthCount = "";
			number = "";
		}
	}

	/**
	 * One server listener: parentId is the listener name, port its listen port, id the
	 * http-listener that references it, and max that listener's thread maximum.
	 */
	class httpConnection {
		public String parentId;
		public String id;
		public String max;
		public String port;

		/**
		 * The thread count is max as an int, or 0 when empty; non-numeric text throws.
		 */
		public int getThreadTotalCnt() {
			int result = 0;
			if (!StringUtil.isEmpty(max))
				result = Integer.parseInt(max);
			return result;
		}

		/**
		 * Returns the parsed port, or -1 when no port was recorded.
		 */
		public int getListPort() {
			int result = -1;
			boolean isMax = StringUtil.isEmpty(max);
			boolean isPort = StringUtil.isEmpty(port);
			if (!isPort)
				result = Integer.parseInt(port);
			return result;
		}

		@Override
		public String toString() {
			StringWriter writer = new StringWriter();
			PrintWriter buffer = new PrintWriter(writer);
			buffer.print("parentId:");
			buffer.print(parentId);
			buffer.print(",port:");
			buffer.print(port);
			buffer.print(",id:");
			buffer.print(id);
			buffer.print(",max:");
			buffer.print(max);
			buffer.println("");
			return writer.toString();
		}

		/**
		 * Fields start empty so lookups and emptiness checks work before any tag has filled them.
		 */
		httpConnection() {
			parentId = "";
			id = "";
			max = "";
			port = "";
		}
	}

}
