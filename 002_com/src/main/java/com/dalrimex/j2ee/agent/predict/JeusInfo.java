/*
 * Gathers facts about the JEUS server this agent runs in and publishes them to the shared
 * CommonMonitorThread.WasInfo fields. collectInfo drives the work: it reads the home and domain
 * system properties, then line-scans the domain's config/domain.xml twice, and finally runs the
 * jeusadmin script to read the version. The first scan picks the instance name, and the second
 * fills two maps keyed by server name with HTTP listener and WebtoB connector records. The second
 * scan then sums thread limits for the chosen instance only, so the first scan must run before it.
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

public class JeusInfo {
	private String jeusDir = "Unknown";
	private String jeusHome = "Unknown"; // system property
	private String instanceName = "Unknown"; // from domain.xml

	private String jeusVersion = "Unknown";
	private String domainName = "Unknown";
	private String logDir = "Unknown";
	private boolean isJeus7 = true;

	private Map webConnectors = new HashMap();
	private Map httpListeners = new HashMap();

	/**
	 * Created eagerly when the class loads, so getInstance hands every caller this one object and
	 * they share its collected state.
	 */
	private static JeusInfo instance = new JeusInfo();

	/**
	 * The null branch cannot be reached while the field is set at class load; if it were reached,
	 * the caller would get a fresh, unshared object.
	 */
	public static JeusInfo getInstance() {
		if (instance == null) {
			return new JeusInfo();
		} else {
			return instance;
		}
	}

	/**
	 * Collects the JEUS settings and publishes them to CommonMonitorThread.WasInfo.
	 */
	public void collectInfo() {
		// Both properties are required; if either is missing the method returns before anything is
		// parsed or published, so WasInfo keeps whatever values it had.
		this.jeusHome = System.getProperty("jeus.home");
		this.domainName = System.getProperty("jeus.domain.name");
		if (jeusHome == null || domainName == null)
			return;

		// Must run before parseDomainXml, because that method's totals are read from the map
		// entries under instanceName.
		parseServerName(Config.getAgentName());

		parseDomainXml();

		readJeusVersion();

		// For example, jeusHome /opt/jeus, domain d1 and instance s1 on Unix give
		// /opt/jeus/domains/d1/servers/s1/logs; if no server name was found the path contains
		// "Unknown".
		this.logDir =
				new StringBuilder(jeusHome)
						.append(File.separator)
						.append("domains")
						.append(File.separator)
						.append(domainName)
						.append(File.separator)
						.append("servers")
						.append(File.separator)
						.append(instanceName)
						.append(File.separator)
						.append("logs")
						.toString();
		// CommonMonitor
		CommonMonitorThread.WasInfo.homeDir = jeusHome;
		CommonMonitorThread.WasInfo.wasGubun = 2;
		CommonMonitorThread.WasInfo.productName = "JEUS";
		CommonMonitorThread.WasInfo.containerName = instanceName;
		CommonMonitorThread.WasInfo.productVersion = jeusVersion;
		CommonMonitorThread.WasInfo.logDir = logDir;

		Logger.info(this.toString());
	}

	/**
	 * Runs the JEUS admin script with -version and keeps the text after "JEUS " from the last
	 * output line that contains it; if the script file is missing or the run fails, jeusVersion
	 * stays "Unknown".
	 */
	private void readJeusVersion() {
		String cmd = null;
		if (Config.isUnix) {
			cmd = jeusHome + File.separator + "bin" + File.separator + "jeusadmin";
		} else {
			cmd = jeusHome + File.separator + "bin" + File.separator + "jeusadmin.cmd";
		}
		if (false == fileExists(cmd))
			return;

		Runtime rt = Runtime.getRuntime();
		Process p = null;
		BufferedReader br = null;

		try {
			// Only standard output is read; the error stream is not consumed.
			p = rt.exec(new String[] { cmd, "-version" });
			br = new BufferedReader(new InputStreamReader(p.getInputStream()));

			String line = "";

			while ((line = br.readLine()) != null) {
				// The bound check keeps substring(i + 5) in range; for a line "JEUS 8" the index
				// is 0 and the stored version is "8". A later matching line overwrites an earlier
				// one.
				int i = line.indexOf("JEUS");
				if (i > -1 && i + 5 <= line.length()) {
					jeusVersion = line.substring(i + 5);
				}
			}
			p.getInputStream().close();
			if (p != null)
				p.destroy();
		} catch (Exception e) {
			Logger.error(e.getMessage());
		} finally {
			try {
				if (br != null)
					br.close();
			} catch (IOException e) {
			}
		}

	}

	/**
	 * Builds a multi-line report that collectInfo logs; each map value prints as a List, whose
	 * elements use the nested classes' toString.
	 */
	public String toString() {
		StringWriter buffer = new StringWriter();
		PrintWriter out = new PrintWriter(buffer);
		out.print("jeusHome :");
		out.println(jeusHome);
		out.print("jeusDominName :");
		out.println(domainName);
		out.print("logDir :");
		out.println(logDir);
		out.print("instanceName :");
		out.println(instanceName);
		out.print("isJeus7:");
		out.println(isJeus7);

		if (webConnectors.size() > 0) {
			Set keySet = webConnectors.keySet();
			Iterator i = keySet.iterator();
			while (i.hasNext()) {
				String key = StringUtil.objectToString(i.next());
				out.print("WebConnector info[");
				out.print(key);
				out.print("] : ");
				out.println(webConnectors.get(key));
			}
		}

		if (httpListeners.size() > 0) {
			Set keySet = httpListeners.keySet();
			Iterator i = keySet.iterator();
			while (i.hasNext()) {
				String key = StringUtil.objectToString(i.next());
				out.print("http Listener info[");
				out.print(key);
				out.print("] : ");
				out.println(httpListeners.get(key));
			}
		}

		out.print("jeusVersion :");
		out.println(jeusVersion);
		return buffer.toString();
	}

	/**
	 * Finds this instance's name in domain.xml with a line-by-line text scan, not a full XML
	 * parse. Each <server> block's first <name> line overwrites instanceName. The scan stops at
	 * the first line, at or after the first <jvm-option> line, that contains Config.confFileName,
	 * so the name kept is the server whose JVM options mention the agent's config file. Otherwise
	 * it stops at </servers> with the last server's name. The confName argument is not read.
	 */
	private void parseServerName(String confName) {
		String domainPath =
				jeusHome
						+ File.separator
						+ "domains"
						+ File.separator
						+ domainName
						+ File.separator
						+ "config"
						+ File.separator
						+ "domain.xml";

		BufferedReader br = null;
		String line = null;
		String name = "Unknown";
		String serverName = "Unknown";

		boolean scanServer = false;
		boolean info = false;

		boolean scanServers = false;
		boolean readThreadPool = false;

		try {
			if (fileExists(domainPath)) {
				br = new BufferedReader(new FileReader(domainPath));
				while ((line = br.readLine()) != null) {
					String lineString = line.trim();

					// A line starting with "<!--" starts skipping. The same line is then checked
					// for "-->", so a one-line comment skips only itself, and a block comment
					// skips every line up to and including its closing line.
					if (lineString.startsWith("<!--"))
						info = true;

					if (info) {
						if (lineString.indexOf("-->") > -1) {
							info = false;
						}
						continue;
					}

					if (lineString.startsWith("<servers>"))
						scanServers = true;
					// Only the first <name> after <server> is taken, because the flag is cleared
					// at once, and that keeps nested names out.
					if (lineString.startsWith("<server>"))
						scanServer = true;

					if (scanServer) {
						if (lineString.startsWith("<name>")) {
							serverName = Util.replace(lineString, "<name>", "");
							serverName = Util.replace(serverName, "</name>", "");
							instanceName = serverName.trim();
							scanServer = false;
						}
					}

					// Once set, this flag stays on for the rest of the scan, so a match on the
					// config file name in any later line also ends the loop.
					if (lineString.startsWith("<jvm-option>")) {
						readThreadPool = true;
					}
					if (readThreadPool) {

						if (lineString.indexOf(Config.confFileName) > -1) {
							Logger.info("containerName=" + instanceName);
							break;
						}
					}

					if (lineString.startsWith("</servers>"))
						break;
				}
			}
		} catch (FileNotFoundException e) {
			Logger.error(Util.excpetionToStacktraceString(e));
		} catch (NumberFormatException e) {
			Logger.error(Util.excpetionToStacktraceString(e));
		} catch (IOException e) {
			Logger.error(Util.excpetionToStacktraceString(e));
		} finally {
			try {
				if (br != null)
					br.close();
			} catch (Exception ex) {
				Logger.error(Util.excpetionToStacktraceString(ex));
			}
		}
	}

	/**
	 * Second line scan of domain.xml, up to </servers>. It fills httpListeners with one
	 * JeusListenerInfo per <listener> (except the one named in <base>) and webConnectors with one
	 * JeusWebConnectorInfo per <webtob-connector>, both grouped under the enclosing server's name.
	 * Values are taken only when each tag's open and close are on one trimmed line. Afterwards the
	 * per-instance thread totals are computed from these maps.
	 */
	private void parseDomainXml() {
		BufferedReader br = null;

		try {
			String path =
					jeusHome
							+ File.separator
							+ "domains"
							+ File.separator
							+ domainName
							+ File.separator
							+ "config"
							+ File.separator
							+ "domain.xml";

			File xmlFile = new File(path);
			// An early return still runs the finally block, where closing the never-opened reader
			// fails and the catch there absorbs it.
			if (!xmlFile.exists())
				return;

			String line = null;
			String name = "Unknown";
			String base = "Unknown";
			String httpListenerName = "Unknown";
			String serverName = "Unknown";

			boolean scanServer = false;
			boolean scanListeners = false;
			boolean scanListener = false;
			boolean scanThreadPool = false;
			boolean scanWebtob = false;
			boolean scanWebConnections = false;
			boolean scanHttpListener = false;
			boolean info = false;

			br = new BufferedReader(new FileReader(xmlFile));

			while ((line = br.readLine()) != null) {
				String lineString = line.trim();

				if (lineString.startsWith("<!--"))
					info = true;

				if (info) {
					if (lineString.indexOf("-->") > -1) {
						info = false;
					}
					continue;
				}

				if (lineString.startsWith("</servers>"))
					break;

				// Records the current server's name from the first <name> after <server>; every
				// record created later is filed under this name until another <server> appears.
				if (lineString.startsWith("<server>"))
					scanServer = true;

				if (scanServer) {
					if (lineString.startsWith("<name>")) {
						serverName = Util.replace(lineString, "<name>", "");
						serverName = Util.replace(serverName, "</name>", "");
						serverName = serverName.trim();

						scanServer = false;
					}
				}

				// The <base> listener's name is remembered so that the listener entry with the
				// same name can be left out of httpListeners below.
				if (lineString.startsWith("<listeners>"))
					scanListeners = true;

				if (scanListeners) {
					if (lineString.startsWith("<base>")) {
						base = Util.replace(lineString, "<base>", "");
						base = Util.replace(base, "</base>", "");

						scanListeners = false;
					}
				}

				if (lineString.startsWith("<listener>"))
					scanListener = true;

				if (scanListener) {

					if (lineString.startsWith("<name>")) {
						name = Util.replace(lineString, "<name>", "");
						name = Util.replace(name, "</name>", "");
						// The name is compared as read, untrimmed, with the <base> value.
						if (!name.equals(base)) {
							JeusListenerInfo jli = new JeusListenerInfo();
							jli.parentId = name;

							// Appends to the server's existing list or starts a new one; the put
							// back into the map is not needed for an existing list, since it is
							// the same object.
							Object o = httpListeners.get(serverName);
							if (o != null) {
								List li = (List) o;
								li.add(jli);
								httpListeners.put(serverName, li);
							} else {
								o = new ArrayList();
								((List) o).add(jli);
								httpListeners.put(serverName, (List) o);
							}
						}
					}
				}

				if (scanListener) {
					// The port is attached by name lookup, so <name> must come before
					// <listen-port> inside a <listener>. The listen-port line also ends the
					// listener scan.
					if (lineString.startsWith("<listen-port>")) {
						String port = Util.replace(lineString, "<listen-port>", "");
						port = Util.replace(port, "</listen-port>", "");
						if (!name.equals(base)) {

							JeusListenerInfo jli = (JeusListenerInfo) findListener(serverName, name);
							if (jli != null) {
								jli.port = port;
							}
						}
						scanListener = false;
					}
				}

				if (lineString.startsWith("</listener>"))
					scanListener = false;

				if (lineString.startsWith("</listeners>"))
					scanListeners = false;

				// Inside <web-connections>, an <http-listener> is linked to its listener record
				// through <server-listener-ref>, and a <webtob-connector> gets its own record.
				if (lineString.startsWith("<web-connections>")) {
					scanWebConnections = true;
				}
				if (scanWebConnections) {
					if (lineString.startsWith("<http-listener>")) {
						scanHttpListener = true;
					}
				}

				if (scanHttpListener) {
					if (lineString.startsWith("<name>")) {
						httpListenerName = Util.replace(lineString, "<name>", "");
						httpListenerName = Util.replace(httpListenerName, "</name>", "");
					}
				}

				// This overwrites the shared name variable, so the following <max> looks up the
				// listener named by the reference, not the http-listener's own name.
				if (scanHttpListener) {
					if (lineString.startsWith("<server-listener-ref>")) {
						name = Util.replace(lineString, "<server-listener-ref>", "");
						name = Util.replace(name, "</server-listener-ref>", "");
					}
				}

				if (scanHttpListener) {
					// The http-listener's <max> becomes the listener's maxCount, which
					// computeThreadMax sums; it also ends the http-listener scan, so later <max>
					// lines are read only through the thread-pool branch.
					if (lineString.startsWith("<max>")) {
						String maxString = Util.replace(lineString, "<max>", "");
						String max = Util.replace(maxString, "</max>", "");

						JeusListenerInfo jli = (JeusListenerInfo) findListener(serverName, name);

						if (jli != null) {
							jli.httpListenerName = httpListenerName;
							jli.maxCount = max;
						}
						scanHttpListener = false;
					}
				}

				if (scanWebConnections) {
					if (lineString.startsWith("<webtob-connector>")) {
						scanWebtob = true;
					}
				}
				// Each <name> inside a WebtoB connector creates a new record and sets name, so the
				// connector fields read below are matched to that record by a case-insensitive id
				// lookup.
				if (scanWebtob) {
					if (lineString.startsWith("<name>")) {
						name = Util.replace(lineString, "<name>", "");
						name = Util.replace(name, "</name>", "");
						JeusWebConnectorInfo jwci = new JeusWebConnectorInfo();
						jwci.connectorId = name;

						Object o = webConnectors.get(serverName);
						if (o != null) {
							List li = (List) o;
							li.add(jwci);
							webConnectors.put(serverName, li);
						} else {
							o = new ArrayList();
							((List) o).add(jwci);
							webConnectors.put(serverName, (List) o);
						}
					}
				}

				if (scanWebtob) {
					if (lineString.startsWith("<hth-count>")) {
						String count = Util.replace(lineString, "<hth-count>", "");
						count = Util.replace(count, "</hth-count>", "");
						Logger.info(count);

						JeusWebConnectorInfo jwci = (JeusWebConnectorInfo) findWebConnector(serverName, name);
						if (jwci != null) {
							jwci.hthCount = count;
						}

					}
				}

				if (scanWebtob) {

					if (lineString.startsWith("<use-nio>")) {
						String max = Util.replace(lineString, "<use-nio>", "");
						max = Util.replace(max, "</use-nio>", "");
						Logger.info(max);

						JeusWebConnectorInfo jwci = (JeusWebConnectorInfo) findWebConnector(serverName, name);
						if (jwci != null) {
							jwci.useNio = max;
						}

					}
				}

				if (scanWebtob) {
					// Thread-pool <number> and <max> are read only between this tag and the pool's
					// <max> line, which clears the flag.
					if (lineString.startsWith("<thread-pool>")) {
						scanThreadPool = true;
					}
				}

				if (scanWebtob && scanThreadPool) {

					if (lineString.startsWith("<number>")) {
						String number = Util.replace(lineString, "<number>", "");
						number = Util.replace(number, "</number>", "");

						JeusWebConnectorInfo jwci = (JeusWebConnectorInfo) findWebConnector(serverName, name);
						if (jwci != null) {
							jwci.number = number;
						}

					}
				}

				if (scanWebtob && scanThreadPool) {
					if (lineString.startsWith("<max>")) {
						String max = Util.replace(lineString, "<max>", "");
						max = Util.replace(max, "</max>", "");

						JeusWebConnectorInfo jwci = (JeusWebConnectorInfo) findWebConnector(serverName, name);
						if (jwci != null) {
							jwci.maxValue = max;
						}
						scanThreadPool = false;
					}
				}

				if (scanWebtob) {
					// Resolves the configured address. On UnknownHostException the raw value is
					// kept and the host name is "Unknown"; any other exception leaves both null.
					if (lineString.startsWith("<ip-address>")) {
						String ip = Util.replace(lineString, "<ip-address>", "");
						ip = Util.replace(ip, "</ip-address>", "");

						String hostName = null;
						String address = null;
						try {
							InetAddress adddr = InetAddress.getByName(ip);
							hostName = adddr.getHostName();
							address = adddr.getHostAddress();
						} catch (UnknownHostException uhe) {
							hostName = "Unknown";
							address = ip;
						} catch (Exception e) {
						}

						JeusWebConnectorInfo jwci = (JeusWebConnectorInfo) findWebConnector(serverName, name);
						if (jwci != null) {
							jwci.ipAddress = address;
							jwci.hostName = hostName;
						}
					}
				}

				if (lineString.startsWith("</webtob-connector>")) {
					scanWebtob = false;
				}

				if (lineString.startsWith("</web-connections>")) {
					scanWebConnections = false;
				}
				if (lineString.startsWith("</server>"))
					scanServer = false;
			}

			// Both helpers read only the entries under instanceName, so parseServerName must
			// already have run.
			if (webConnectors.size() > 0) {
				registerWebServers();
			}

			if (httpListeners.size() > 0) {
				computeThreadMax();
			}

		} catch (Exception e) {
			Logger.error("CommonMonitorThread.Jeus WebInfo : " + e.getMessage(), false);
			return;
		} finally {
			try {
				br.close();
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Returns the first listener in the server's list whose parentId matches name2 ignoring case,
	 * or null if there is no match or no list for that server.
	 */
	private JeusListenerInfo findListener(String name, String name2) {
		Object o = httpListeners.get(name);
		if (o instanceof List) {
			List li = (List) o;
			int size = li.size();
			for (int i = 0; i < size; i++) {
				JeusListenerInfo jli = (JeusListenerInfo) li.get(i);
				if (jli.parentId.equalsIgnoreCase(name2))
					return jli;
			}
			return null;
		} else {
			return null;
		}
	}

	/**
	 * Same lookup as findListener, against connectorId in webConnectors.
	 */
	private JeusWebConnectorInfo findWebConnector(String name, String name2) {
		Object o = webConnectors.get(name);
		if (o instanceof List) {
			List li = (List) o;
			int size = li.size();
			for (int i = 0; i < size; i++) {
				JeusWebConnectorInfo jli = (JeusWebConnectorInfo) li.get(i);
				if (jli.connectorId.equalsIgnoreCase(name2))
					return jli;
			}
			return null;
		} else {
			return null;
		}
	}

	private boolean fileExists(String path) {
		File f = new File(path);
		return f.exists();
	}

	/**
	 * One listener record from domain.xml. Values stay as strings until read, so a non-numeric
	 * value throws NumberFormatException only when a getter parses it.
	 */
	class JeusListenerInfo {
		public String parentId = "";
		public String httpListenerName = "";
		public String maxCount = "";
		public String port = "";

		/**
		 * Returns 0 when maxCount is empty; it is the listener's share of WasInfo.threadMaxCnt.
		 */
		public int getMaxCount() {
			int count = 0;
			if (!StringUtil.isEmpty(this.maxCount))
				count = Integer.parseInt(this.maxCount);
			return count;
		}

		/**
		 * Returns -1 unless both maxCount and port are present, so a listener never matched by an
		 * http-listener reports no port.
		 */
		public int getPort() {
			int _port = -1;
			boolean isMax = !StringUtil.isEmpty(this.maxCount);
			boolean isPort = !StringUtil.isEmpty(this.port);
			if (isMax && isPort)
				_port = Integer.parseInt(this.port);
			return _port;
		}

		public String toString() {
			StringWriter buffer = new StringWriter();
			PrintWriter out = new PrintWriter(buffer);
			out.print("parentId:");
			out.print(this.parentId);
			out.print(",port:");
			out.print(this.port);
			out.print(",id:");
			out.print(this.httpListenerName);
			out.print(",max:");
			out.print(this.maxCount);
			out.println("");
			return buffer.toString();
		}
	}

	/**
	 * One WebtoB connector record; empty strings mean the tag was not found.
	 */
	class JeusWebConnectorInfo {
		public String connectorId = "";
		public String ipAddress = "";
		public String hostName = "";
		public String maxValue = "";
		public String useNio = "";
		public String hthCount = "";
		public String number = "";

		/**
		 * Combines the pool sizes with hthCount; empty fields count as 0 and useNio is true only
		 * for "true" in any case.
		 */
		public int getThreadCount() {
			int thread = 0;
			boolean _useNio = false;
			int _number = 0;
			int _htt = 0;
			int _max = 0;
			if (!StringUtil.isEmpty(this.useNio)) {
				if (this.useNio.equalsIgnoreCase("true"))
					_useNio = true;
				else
					_useNio = false;
			}
			if (!StringUtil.isEmpty(this.number)) {
				_number = Integer.parseInt(this.number);

			}
			if (!StringUtil.isEmpty(this.hthCount)) {
				_htt = Integer.parseInt(this.hthCount);
			}
			if (!StringUtil.isEmpty(this.maxValue)) {
				_max = Integer.parseInt(this.maxValue);
			}
			// For example, number 10, hthCount 2 and max 20 give 20 and 40; with use-nio true the
			// result is 40, otherwise 20. With use-nio true but no max, the number-based 20 is
			// used.
			int nb_th = _number * _htt;
			int max_th = _max * _htt;
			if (_useNio) {
				// max or nb
				thread = max_th > 0 ? max_th : nb_th;
			} else {
				thread = nb_th;
			}
			return thread;
		}

		public String toString() {
			StringWriter buffer = new StringWriter();
			PrintWriter out = new PrintWriter(buffer);
			out.print("id :");
			out.print(this.connectorId);
			out.print(",ip :");
			out.print(this.ipAddress);
			out.print(",hostName :");
			out.print(this.hostName);
			out.print(",max :");
			out.print(this.maxValue);
			out.print(",useNio:");
			out.print(this.useNio);
			out.print(",hthCount:");
			out.print(this.hthCount);
			out.print(",number:");
			out.print(this.number);
			out.println("");
			return buffer.toString();
		}

	}

	/**
	 * Resets WasInfo.webThreadMaxCnt and then, for each connector of the current instance,
	 * registers it with WebPredict and adds its thread count. If the instance has no connectors,
	 * the null list throws, the error is logged and the total stays 0; a parse failure keeps what
	 * was summed before it.
	 */
	private void registerWebServers() {
		CommonMonitorThread.WasInfo.webThreadMaxCnt = 0;
		try {
			Object o = webConnectors.get(instanceName);
			List li = (List) o;
			int size = li.size();
			for (int i = 0; i < size; i++) {
				JeusWebConnectorInfo jwci = (JeusWebConnectorInfo) li.get(i);
				// The resolved address is passed for both of the first two arguments.
				WebPredict.getIntance().addWebserverInfo(jwci.ipAddress, jwci.ipAddress, jwci.hostName);
				CommonMonitorThread.WasInfo.webThreadMaxCnt+=jwci.getThreadCount();
			}
		} catch (Exception ex) {
			Logger.error("Web Thread Max Think fail:" + ex.getMessage());
		}
	}

	/**
	 * Resets WasInfo.threadMaxCnt and sums maxCount over the current instance's listeners; for
	 * example, maxima of 100 and 50 give 150. A missing list or a non-numeric value is logged and
	 * leaves the partial sum.
	 */
	private void computeThreadMax() {
		CommonMonitorThread.WasInfo.threadMaxCnt = 0;
		try {
			Object o = httpListeners.get(instanceName);
			List li = (List) o;
			int size = li.size();
			for (int i = 0; i < size; i++) {
				JeusListenerInfo jwci = (JeusListenerInfo) li.get(i);
				CommonMonitorThread.WasInfo.threadMaxCnt+=jwci.getMaxCount();
			}
		} catch (Exception ex) {
			Logger.error("Thread Max Think fail:" + ex.getMessage());
		}
	}

}
