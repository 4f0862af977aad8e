/*
 * Discovers settings of the application server the agent runs in and publishes them into the
 * static fields of CommonMonitorThread.WasInfo. It starts from the system properties jeus.baseport
 * and jeus.home, then reads config files under jeusHome/config and the output of the jeusadmin
 * script. init fixes the order: findVhostName picks a virtual host by base port, loadEngineName
 * reads that host's JEUSMain.xml, loadWebListeners reads WEBMain.xml under a directory built from
 * both names, and readJeusVersion runs last. Listener settings are kept in webListenerInfo, which
 * the compute methods and the two public add methods use for thread totals. All XML is scanned
 * line by line with trimmed startsWith tests rather than parsed.
 */
package com.dalrimex.j2ee.agent.predict;

import com.dalrimex.j2ee.agent.Constants;
import com.dalrimex.j2ee.agent.config.Config;
import com.dalrimex.j2ee.agent.log.Logger;
import com.dalrimex.j2ee.agent.thread.CommonMonitorThread;
import com.dalrimex.j2ee.agent.util.StringUtil;
import com.dalrimex.j2ee.agent.util.Util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

/**
 * Keeps every discovered value in instance fields of the single shared object, so the results of
 * init stay available to later calls of the public add methods.
 */
public class JeusInfo {

    /**
     * Each of these starts as "Unknown"; basePort and jeusHome are then replaced in init by system
     * properties, which can make them null when a property is absent.
     */
    private String basePort = "Unknown";
    private String jeusHome = "Unknown";
    private String containerName = "Unknown";
    private String engineName = "Unknown";
    private String jeusVersion = "Unknown";

    /**
     * findVhostName tries these names in order, and the two indexes below choose how each file is
     * parsed: the XML file sets isJeus5, the properties file sets isJeus6.
     */
    private final String[] vhostFileNames = {"vhost.xml", "vhost.properties"};
    private final int xmlFileIndex = 0;
    private final int propertiesFileIndex = 1;

    private boolean isJeus6 = false;
    private boolean isJeus5 = false;
    private String vhostName = null;
    /**
     * Maps a listener id string to a map whose keys are PORT, MAX, HTH, HOSTNAME, IP and CHECK;
     * each key holds the first value found for that listener.
     */
    private Map webListenerInfo = new HashMap();
    private static JeusInfo instance = new JeusInfo();

    /**
     * instance is created when the class loads, so this returns the shared object; the null branch
     * would return a new object that is not stored.
     */
    public static JeusInfo getInstance() {
        if (instance == null) {
            return new JeusInfo();
        } else {
            return instance;
        }
    }

    /**
     * The order matters: vhostName must be set before loadEngineName and loadWebListeners build
     * their paths, engineName becomes part of the WEBMain.xml path, and the flags set by
     * findVhostName gate readJeusVersion. When either property is missing, nothing is read and
     * WasInfo is left as it was.
     */
    public void init() {
        basePort = System.getProperty("jeus.baseport");
        jeusHome = System.getProperty("jeus.home");
        if (jeusHome != null && basePort != null) {
            vhostName = findVhostName();
            loadEngineName(Config.getAgentName());
            loadWebListeners();
            readJeusVersion();

            // containerName and jeusVersion are copied even if still "Unknown"; logDir is changed
            // only when jeus.log.home is set.
            CommonMonitorThread.WasInfo.homeDir = jeusHome;
            CommonMonitorThread.WasInfo.wasGubun = Constants.WAS_GUBUN_JEUS;
            CommonMonitorThread.WasInfo.productName = "JEUS";
            CommonMonitorThread.WasInfo.containerName = containerName;
            CommonMonitorThread.WasInfo.productVersion = jeusVersion;
            String tmp = System.getProperty("jeus.log.home");
            if (tmp != null) {
                CommonMonitorThread.WasInfo.logDir = tmp;
            }

            Logger.info(toString());
        }

    }

    /**
     * Runs "jeusadmin -version", or the .cmd script off Unix, under jeusHome/bin. Each output
     * line overwrites jeusVersion until a line containing "JEUS" is read; that line ends the
     * reading, and the text from five characters past that word is kept, so "JEUS 6.0" becomes "6.0".
     */
    private void readJeusVersion() {
        // Both flags stay false when neither vhost file exists under jeusHome/config, and the
        // script is then not run.
        if (!isJeus5 && !isJeus6) {
            return;
        }

        String cmd = "";
        if (Config.isUnix) {
            cmd = new StringBuffer(String.valueOf(jeusHome)).append(File.separator).append("bin").append(File.separator).append("jeusadmin").toString();
        } else {
            cmd = new StringBuffer(String.valueOf(jeusHome)).append(File.separator).append("bin").append(File.separator).append("jeusadmin.cmd").toString();
        }
        Runtime rt = Runtime.getRuntime();
        Process p = null;
        BufferedReader br = null;
        try {
            // Passing an array keeps a jeusHome path that contains spaces as a single argument;
            // only standard output is read below.
            p = rt.exec(new String[] {cmd, "-version"});
            br = new BufferedReader(new InputStreamReader(p.getInputStream()));
            String line = null;
            while ((line = br.readLine()) != null) {
                int idx = line.indexOf("JEUS");
                if (idx > -1) {
                    // Math.min keeps the start index inside the line: for "JEUS" alone, idx is 0,
                    // idx + 5 is 5, the length is 4, so the result is the empty string.
                    jeusVersion = line.substring(Math.min(idx + 5, line.length()));
                    break;
                } else {
                    // If no line contains "JEUS", the value left is the last line read; with no
                    // output at all, jeusVersion stays "Unknown".
                    jeusVersion = line;
                }
            }
            p.getInputStream().close();
            if (p != null) {
                p.destroy();
            }
        } catch (Exception e) {
            Logger.error(e.getMessage());
        } finally {
            try {
                if (br != null) {
                    br.close();
                }
            } catch (IOException e) {
            }
            if (p != null) {
                try {
                    p.getErrorStream().close();
                } catch (IOException e) {
                }
                p.destroy();
            }
        }

    }

    /**
     * Builds the multi-line dump that init logs, one "label :value" line per field, with each
     * listener map printed through the map's own toString.
     */
    public String toString() {
        StringWriter strCont = new StringWriter();
        PrintWriter out = new PrintWriter(strCont);

        out.print("basePort :");
        out.println(basePort);
        out.print("jeusHome :");
        out.println(jeusHome);
        out.print("vhostName :");
        out.println(vhostName);
        out.print("containerName :");
        out.println(containerName);
        out.print("engineName :");
        out.println(engineName);
        out.print("isJeus6 :");
        out.println(isJeus6);
        out.print("isJeus5 :");
        out.println(isJeus5);
        if (webListenerInfo != null) {
            Iterator it = webListenerInfo.keySet().iterator();
            while (it.hasNext()) {
                Object keyObj = it.next();
                String key = StringUtil.objectToString(keyObj);
                out.print("WebConn Config info[");
                out.print(key);
                out.print("] : ");
                out.println(webListenerInfo.get(key));
            }
        } else {
            out.print("webListenerInfo = null");
        }
        out.print("jeusVersion :");
        out.println(jeusVersion);

        return strCont.toString();
    }

    /**
     * Scans jeusHome/config/vhostName/JEUSMain.xml for the engine name and container name; it
     * returns without change when no virtual host was found or the file is absent.
     */
    private void loadEngineName(String servletEngine) {
        if (vhostName == null) {
            // VHOST명 을 찾지 못할 경우. //
            return;
        }

        String serverfileName
                = new StringBuffer(String.valueOf(jeusHome)).append(File.separator).append("config").append(File.separator).append(vhostName).append(File.separator).append("JEUSMain.xml").toString();

        BufferedReader reader = null;
        String data = null;

        boolean containerCommentFlag = false;
        boolean isEngineContainer = false;
        boolean isCommandOption = false;
        boolean isContainerName = false;
        boolean isServletName = false;
        boolean isName = false;

        try {
            if (fileExists(serverfileName)) {
                reader = new BufferedReader(new FileReader(serverfileName));
            } else {
                return;
            }
            String line = null;
            while ((line = reader.readLine()) != null) {
                line = line.trim();
                // Only comments whose trimmed line starts with "<!--" are recognised; the line
                // holding "-->" is skipped too, so a one-line comment is skipped whole.
                if (line.startsWith("<!--")) {
                    containerCommentFlag = true;
                }

                if (containerCommentFlag && line.indexOf("-->") > -1) {
                    containerCommentFlag = false;
                    continue;
                }

                // 주석 제외 //
                if (containerCommentFlag) {
                    continue;
                }

                // The flags form a small state machine that spans lines, because a value tag is
                // read only after the tags that lead up to it have been seen.
                if (line.startsWith("<engine-container>")) {
                    isEngineContainer = true;
                }

                // containerName is set only after an earlier engine-container block has closed, so
                // it comes from the first name line of a later block, and only if the scan has not
                // already stopped on the engine name.
                if (isContainerName && isEngineContainer && line.startsWith("<name>")) {
                    containerName = Util.replace(line, "<name>", "");
                    containerName = Util.replace(containerName, "</name>", "");
                    containerName = containerName.trim();
                    isContainerName = false;
                }

                if (line.startsWith("<command-option>")) {
                    isCommandOption = true;
                }

                // isServletName is never cleared, so a command-option line containing
                // Config.confFileName in one block lets the servlet name of a later block be
                // taken.
                if (isCommandOption && line.indexOf(Config.confFileName) > -1) {
                    isServletName = true;
                }

                if (line.startsWith("<type>servlet</type>")) {
                    isName = true;
                }

                // The first name line after a "<type>servlet</type>" line, once the config file
                // name has been seen, becomes engineName and ends the scan.
                if (isName && isServletName && line.startsWith("<name>")) {
                    engineName = Util.replace(line, "<name>", "");
                    engineName = Util.replace(engineName, "</name>", "");
                    engineName = engineName.trim();
                    break;
                }

                // Closing a block clears the command-option and servlet-type marks so the next
                // block is matched on its own lines, and arms the container-name capture.
                if (line.startsWith("</engine-container>")) {
                    isEngineContainer = false;
                    isCommandOption = false;
                    isName = false;
                    isContainerName = true;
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
                if (reader != null) {
                    reader.close();
                }
            } catch (Exception e1) {
                Logger.error(Util.excpetionToStacktraceString(e1));
            }
        }

    }

    /**
     * Returns the virtual host name whose entry mentions basePort, trying vhost.xml first and then
     * vhost.properties, or null when neither file exists or nothing matches.
     */
    private String findVhostName() {
        BufferedReader reader = null;
        String data = null;
        boolean isHost = false;
        boolean fileCommentFlag = false;
        boolean isFindVirtualName = false;
        int size = vhostFileNames.length;
        for (int i = 0; i < size; i++) {
            String filePath
                    = new StringBuffer(String.valueOf(jeusHome)).append(File.separator).append("config").append(File.separator).append(vhostFileNames[i]).toString();

            // A match in vhost.xml returns at once, so the properties file is read only when the
            // XML file is absent or has no matching host.
            if (i == xmlFileIndex) {
                if (fileExists(filePath)) {
                    isJeus5 = true;
                } else {
                    continue;
                }
                try {
                    reader = new BufferedReader(new FileReader(filePath));
                    String line = null;
                    while ((line = reader.readLine()) != null) {
                        line = line.trim();
                        if (line.startsWith("<!--")) {
                            fileCommentFlag = true;
                        }

                        if (fileCommentFlag && line.indexOf("-->") > -1) {
                            fileCommentFlag = false;
                            continue;
                        }

                        if (fileCommentFlag) {
                            continue;
                        }

                        if (line.startsWith("<host>")) {
                            isHost = true;
                        }

                        // basePort is known to be non-null because init guards on it; the test is
                        // a substring match, so a base port of 9736 also matches a name holding
                        // 19736.
                        if (isHost && line.startsWith("<name>") && line.indexOf(basePort) > -1) {
                            isFindVirtualName = true;
                            isHost = false;
                        }

                        // The virtual-name line may come anywhere after the matching name line,
                        // because isFindVirtualName is never cleared once set.
                        if (line.startsWith("<virtual-name>") && isFindVirtualName) {
                            // This local shadows the field; init stores the returned value in the
                            // field.
                            String vhostName = Util.replace(line, "<virtual-name>", "");
                            vhostName = Util.replace(vhostName, "</virtual-name>", "");
                            vhostName = vhostName.trim();
                            return vhostName;
                        }
                    }
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    try {
                        reader.close();
                    } catch (Exception e1) {
                        e1.printStackTrace();
                    }
                }
            } else if (i == propertiesFileIndex) {
                if (fileExists(filePath)) {
                    isJeus6 = true;
                } else {
                    continue;
                }
                try {
                    File f = new File(filePath);
                    FileInputStream fis = new FileInputStream(f);
                    Properties props = new Properties();
                    try {
                        props.load(fis);
                    } finally {
                        fis.close();
                    }

                    // Returns the first key whose value contains basePort; Properties is
                    // hash-based, so when several values match, which key wins is not fixed.
                    Iterator it = props.keySet().iterator();
                    while (it.hasNext()) {
                        Object objKey = it.next();
                        String key = StringUtil.objectToString(objKey);
                        String value = StringUtil.objectToString(props.get(key));
                        if (value.indexOf(basePort) > -1) {
                            return key;
                        }
                    }
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return null;

    }

    private boolean fileExists(String filePath) {
        File file = new File(filePath);
        return file.exists();
    }

    /**
     * Fills webListenerInfo from jeusHome/config/vhost/vhost_servlet_engine/WEBMain.xml; for vhost
     * "vh1" and engine "engine1" the directory is vh1_servlet_engine1.
     */
    private void loadWebListeners() {
        // 연결된WebServer Config 정보 가져오는 부문
        BufferedReader reader = null;
        if (jeusHome.equals("Unknown") || basePort.equals("Unknown")) {
            return;
        }
        try {
            // A null vhostName or an "Unknown" engineName is joined in as text, so the path then
            // names a file such as null_servlet_Unknown, and the method returns unless that file
            // exists.
            String servletEngine = vhostName + "_servlet_" + engineName;
            String webfileName = jeusHome + File.separator + "config"
                    + File.separator + vhostName + File.separator + servletEngine
                    + File.separator + "WEBMain.xml";
            File f = new File(webfileName);
            if (f.exists() == false) {
                return;
            }
            String data = null;
            boolean isHTTPListener = false;
            boolean isThreadPool = false;
            boolean isWebtobListener = false;
            boolean containerCommentFlag = false;
            // Values found later attach to the last listener id seen; before any id, "Unknown" has
            // no map, so those values are dropped.
            String listenerID = "Unknown";

            reader = new BufferedReader(new FileReader(f));
            String line = null;
            while ((line = reader.readLine()) != null) {
                line = line.trim();
                if (line.startsWith("<!--")) {
                    containerCommentFlag = true;
                }

                if (containerCommentFlag && line.indexOf("-->") > -1) {
                    containerCommentFlag = false;
                    continue;
                }

                // 주석 제외 //
                if (containerCommentFlag) {
                    continue;
                }

                if (line.startsWith("<http-listener>")) {
                    isHTTPListener = true;
                }

                // put replaces any earlier map under the same id, so a repeated listener id starts
                // over with an empty map.
                if (isHTTPListener && line.startsWith("<listener-id>")) {
                    listenerID = Util.replace(line, "<listener-id>", "");
                    listenerID = Util.replace(listenerID, "</listener-id>", "");
                    Map m = new HashMap();
                    webListenerInfo.put(listenerID, m);
                }

                if (isHTTPListener && line.startsWith("<thread-pool>")) {
                    isThreadPool = true;
                }

                // Only the first max line after a thread-pool line is used; clearing isThreadPool
                // stops later max lines in the listener from being read as the pool size.
                if (isHTTPListener && isThreadPool && line.startsWith("<max>")) {
                    String max = Util.replace(line, "<max>", "");
                    max = Util.replace(max, "</max>", "");
                    Map m = (Map) webListenerInfo.get(listenerID);
                    if (m != null && !m.containsKey("MAX")) {
                        m.put("MAX", max);
                    }
                    isThreadPool = false;
                }

                // Only http-listener entries get PORT, which is how computeThreadMax tells them
                // apart from webtob entries.
                if (isHTTPListener && line.startsWith("<port>")) {
                    String tmp = Util.replace(line, "<port>", "");
                    tmp = Util.replace(tmp, "</port>", "");
                    Map m = (Map) webListenerInfo.get(listenerID);
                    if (m != null && !m.containsKey("PORT")) {
                        m.put("PORT", tmp);
                    }
                }

                if (line.startsWith("</http-listener>")) {
                    isHTTPListener = false;
                }

                if (line.startsWith("<webtob-listener>")) {
                    isWebtobListener = true;
                }

                if (isWebtobListener && line.startsWith("<listener-id>")) {
                    listenerID = Util.replace(line, "<listener-id>", "");
                    listenerID = Util.replace(listenerID, "</listener-id>", "");
                    Map m = new HashMap();
                    webListenerInfo.put(listenerID, m);
                }

                // HTH is optional; when it is absent the compute and add methods count it as 1.
                if (isWebtobListener && line.startsWith("<hth-count>")) {
                    String hth = Util.replace(line, "<hth-count>", "");
                    hth = Util.replace(hth, "</hth-count>", "");
                    Map m = (Map) webListenerInfo.get(listenerID);
                    if (m != null && !m.containsKey("HTH")) {
                        m.put("HTH", hth);
                    }
                }

                if (isWebtobListener && line.startsWith("<thread-pool>")) {
                    isThreadPool = true;
                }

                if (isWebtobListener && isThreadPool && line.startsWith("<max>")) {
                    String max = Util.replace(line, "<max>", "");
                    max = Util.replace(max, "</max>", "");
                    Map m = (Map) webListenerInfo.get(listenerID);
                    if (m != null && !m.containsKey("MAX")) {
                        m.put("MAX", max);
                    }
                    isThreadPool = false;
                }

                if (isWebtobListener && line.startsWith("<webtob-address>")) {
                    String webAddress = Util.replace(line, "<webtob-address>", "");
                    webAddress = Util.replace(webAddress, "</webtob-address>", "");
                    String hostname = null;
                    String ip = null;
                    try {
                        // getByName accepts a host name or a literal address; the host name and
                        // text address are kept so callers can match on either one.
                        InetAddress inet = InetAddress.getByName(webAddress);
                        hostname = inet.getHostName();
                        ip = inet.getHostAddress();
                    } catch (UnknownHostException it) {
                        hostname = webAddress;
                        ip = "Unknown";
                    } catch (Exception it) {
                        // Do nothing
                    }
                    Map m = (Map) webListenerInfo.get(listenerID);
                    if (m != null) {
                        if (!m.containsKey("HOSTNAME")) {
                            m.put("HOSTNAME", hostname);
                        }
                        if (!m.containsKey("IP")) {
                            m.put("IP", ip);
                        }
                    }
                }

                if (line.startsWith("</webtob-listener>")) {
                    isWebtobListener = false;
                }
            }
            // JeusWebInfo 계산을 위한 함수 호출
            if (webListenerInfo.size() > 0) {
                computeThreadMax();
                computeWebThreadMax();
            }
        } catch (Exception e) {
            String log = (new StringBuffer("CommonMonitorThread.Jeus WebInfo : ")).append(e.getMessage()).toString();
            Logger.error(log, false);
        } finally {
            try {
                reader.close();
            } catch (Exception ignore) {
            }
        }

    }

    /**
     * Sums MAX times HTH over entries that have an IP key, the webtob listeners, and registers
     * each with WebPredict. With MAX 20 and HTH 3 an entry adds 60; with MAX 20 and no HTH it adds
     * 20. A value that fails to parse ends the loop, keeping what was already added.
     */
    private void computeWebThreadMax() {
        Iterator it = webListenerInfo.keySet().iterator();
        CommonMonitorThread.WasInfo.webThreadMaxCnt = 0;
        try {
            while (it.hasNext()) {
                Object keyObj = it.next();
                String key = StringUtil.objectToString(keyObj);
                Map m = (Map) webListenerInfo.get(key);
                if (m.containsKey("IP")) {
                    String webIp = StringUtil.objectToString(m.get("IP"));
                    String webHostname = StringUtil.objectToString(m.get("HOSTNAME"));
                    WebPredict.getIntance().addWebserverInfo(webIp, webIp, webHostname);
                    String max = StringUtil.objectToString(m.get("MAX"));
                    String hth = StringUtil.objectToString(m.get("HTH"));
                    if (hth.equals("")) {
                        hth = "1";
                    }
                    CommonMonitorThread.WasInfo.webThreadMaxCnt += Integer.parseInt(max) * Integer.parseInt(hth);
                }
            }
        } catch (Exception e1) {
            Logger.error(new StringBuffer("Web Thread Max Think fail:").append(e1.getMessage()).toString());
        }
    }

    /**
     * Sums MAX over entries with a PORT key, the http listeners, and registers each port with
     * WasPredict; listeners with MAX 10 and 30 give 40. A parse failure ends the loop, keeping the
     * sum so far and skipping the remaining ports.
     */
    private void computeThreadMax() {
        Iterator it = webListenerInfo.keySet().iterator();
        CommonMonitorThread.WasInfo.threadMaxCnt = 0;
        try {
            while (it.hasNext()) {
                Object keyObj = it.next();
                String key = StringUtil.objectToString(keyObj);
                Map m = (Map) webListenerInfo.get(key);
                if (m.containsKey("PORT")) {
                    String tmpPort = StringUtil.objectToString(m.get("PORT"));
                    WasPredict.getIntance().addListenPort(Integer.parseInt(tmpPort));
                    String max = StringUtil.objectToString(m.get("MAX"));
                    CommonMonitorThread.WasInfo.threadMaxCnt += Integer.parseInt(max);
                }
            }
        } catch (Exception e1) {
            Logger.error(new StringBuffer("Thread Max Think fail:").append(e1.getMessage()).toString());
        }

    }

    /**
     * Applies to every listener id that is a prefix of the given listener name and whose PORT
     * equals myPort. The CHECK mark
     * limits each entry to one addition through this method and addWebThreadMaxForHost. Because
     * the mark is shared, an entry already counted by one method is skipped by the other.
     */
    public void addThreadMaxForPort(String listener, int myPort) {
        Iterator it = webListenerInfo.keySet().iterator();
        int port = 0;
        String portStr = Integer.toString(myPort);
        try {
            while (it.hasNext()) {
                Object keyObj = it.next();
                String key = StringUtil.objectToString(keyObj);
                // Prefix match: a listener named "http1-worker" matches the key "http1".
                if (listener.startsWith(key)) {
                    Map m = (Map) webListenerInfo.get(key);
                    if (!m.containsKey("CHECK") && m.containsKey("PORT")) {
                        String tmpPort = StringUtil.objectToString(m.get("PORT"));
                        // Ports are compared as text, so a stored "08080" does not match 8080.
                        if (portStr.equals(tmpPort)) {
                            port = Integer.parseInt(tmpPort);
                            String max = StringUtil.objectToString(m.get("MAX"));
                            CommonMonitorThread.WasInfo.threadMaxCnt += Integer.parseInt(max);
                            m.put("CHECK", "Y");
                            Logger.info(new StringBuffer("Thread Max Think :").append(CommonMonitorThread.WasInfo.threadMaxCnt).toString());
                        }
                    }
                }
            }
        } catch (Exception e1) {
            Logger.error(new StringBuffer("Thread Max Think fail:").append(e1.getMessage()).toString());
        }
    }

    /**
     * Adds MAX times HTH, with HTH defaulting to 1, for each listener id that is a prefix of
     * listener and whose stored IP equals hostIp or stored HOSTNAME equals hostName. It skips
     * entries already marked CHECK and marks each entry it counts, so no entry is added twice
     * here. A value that fails to parse stops the loop and is logged.
     */
    public void addWebThreadMaxForHost(String listener, String hostName, String hostIp) {
        Iterator it = webListenerInfo.keySet().iterator();
        try {
            while (it.hasNext()) {
                Object keyObj = it.next();
                String key = StringUtil.objectToString(keyObj);
                if (listener.startsWith(key)) {
                    Map m = (Map) webListenerInfo.get(key);
                    if (!m.containsKey("CHECK")) {
                        String max = StringUtil.objectToString(m.get("MAX"));
                        String designIp = StringUtil.objectToString(m.get("IP"));
                        String designHostName = StringUtil.objectToString(m.get("HOSTNAME"));
                        String hth = StringUtil.objectToString(m.get("HTH"));
                        if (hth.equals("")) {
                            hth = "1";
                        }

                        // Either field may match; an address that failed to resolve keeps IP
                        // "Unknown", so such entries can still match on their host name.
                        if (designIp.equals(hostIp) || designHostName.equals(hostName)) {
                            CommonMonitorThread.WasInfo.webThreadMaxCnt += Integer.parseInt(max) * Integer.parseInt(hth);
                            m.put("CHECK", "Y");
                            Logger.info(new StringBuffer("Web Thread Max Think :").append(CommonMonitorThread.WasInfo.webThreadMaxCnt).toString());
                        }
                    }
                }
            }
        } catch (Exception e1) {
            Logger.error(new StringBuffer("Web Thread Max Think fail:").append(e1.getMessage()).toString());
        }
    }
}
