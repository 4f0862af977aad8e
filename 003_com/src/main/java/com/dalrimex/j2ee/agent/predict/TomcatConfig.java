/*
 * Detects a Tomcat installation from the catalina.home property, reads connector ports and thread
 * limits from conf/server.xml and the version from the catalina startup script, then publishes the
 * results into CommonMonitorThread.WasInfo. search is the single entry point: it calls setWebInfo,
 * which forwards the first HTTP port to WasPredict.addListenPort and the AJP port to
 * WebPredict.setAjpWebPort while it parses, and then setVersion. Fields keep their defaults (200
 * threads, "Unknown" strings) for anything that cannot be found.
 */
package com.dalrimex.j2ee.agent.predict;

import com.dalrimex.j2ee.agent.config.Config;
import com.dalrimex.j2ee.agent.log.Logger;
import com.dalrimex.j2ee.agent.thread.CommonMonitorThread;
import com.dalrimex.j2ee.agent.util.FileUtil;
import com.dalrimex.j2ee.agent.util.Util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringWriter;

public class TomcatConfig {
	
	private static TomcatConfig tomcatInst=new TomcatConfig();;
	public static TomcatConfig getIntance(){
		if (tomcatInst==null){
			return new TomcatConfig();
		}
		return tomcatInst;
	}
	/**
	 * Thread limit read from the AJP connector, or from the tomcatThreadPool executor once that
	 * executor has been read.
	 */
	private int WebmaxThreads=200;
	/**
	 * Thread limit of the connector that carries connectionTimeout, or the tomcatThreadPool
	 * executor's value.
	 */
	private int maxThreads=200;
	
	private String	tomcatVersion="Unknown"; // catalina.version
	private String	tomcatHome="Unknown";  // catalina.home

private String ajpPort="Unknown";
private String port="Unknown";	
	
	public void search(){
		tomcatHome = System.getProperty("catalina.home");
		// Without catalina.home neither server.xml nor the script can be located, so WasInfo is
		// left untouched.
		if (tomcatHome == null) {
			return;
		}
		
		setWebInfo(); // maxThreads,maxThreads,ajpPort
		setVersion(); // catalina.version
		
		Logger.info(toString());
		CommonMonitorThread.WasInfo.homeDir				=this.tomcatHome;			
		CommonMonitorThread.WasInfo.wasGubun			=3;					
		CommonMonitorThread.WasInfo.productName			="Tomcat";
		// The log directory is derived as the logs folder under the home, e.g. /opt/tomcat gives
		// /opt/tomcat/logs on Unix.
		CommonMonitorThread.WasInfo.logDir				=tomcatHome+File.separator+"logs";		
		CommonMonitorThread.WasInfo.threadMaxCnt		=getMaxThreads();	
		CommonMonitorThread.WasInfo.webThreadMaxCnt		=getWebmaxThreads();	
		CommonMonitorThread.WasInfo.productVersion		=this.tomcatVersion;
	}	
	
	public String toString(){
		StringWriter writer=new StringWriter();
		PrintWriter buffer=new PrintWriter(writer);

		buffer.print("tomcatHome :");     buffer.println(this.tomcatHome);
		buffer.print("tomcatVersion :");  buffer.println(this.tomcatVersion);
		buffer.print("maxThreads :");      buffer.println(this.maxThreads);
		buffer.print("WebmaxThreads :");  buffer.println(this.WebmaxThreads);
		buffer.print("ajpPort :");        buffer.println(this.ajpPort);
		buffer.print("port :");           buffer.println(this.port);
		return writer.toString();
	}
	   /**
	    * Runs bin/catalina.sh, or catalina.bat when Config.isUnix is false, with the argument
	    * version and scans its standard output. If the script file is missing or execution fails,
	    * tomcatVersion stays "Unknown" and the error is only logged.
	    */
	   private void setVersion() {
			String cmd ="";
			String fileName="";
			if (Config.isUnix) {
				cmd = tomcatHome + File.separator + "bin"+File.separator+"catalina.sh version";
				fileName=tomcatHome + File.separator + "bin"+File.separator+"catalina.sh";
			}else {
				cmd = tomcatHome + File.separator + "bin"+File.separator+"catalina.bat version";
				fileName=tomcatHome + File.separator + "bin"+File.separator+"catalina.bat";
			}
			if (!FileUtil.isFileExists(fileName)){
				return;
			}
			Runtime rt=Runtime.getRuntime();
			Process ps = null;

			BufferedReader reader = null;

			try {
				ps=rt.exec(new String[] { fileName, "version" });
				reader = new BufferedReader(new InputStreamReader(ps.getInputStream()));
				String line;
				while ((line = reader.readLine()) != null) {
					if (line != null && line.startsWith("Server version")) {
						// For "Server version: Apache Tomcat/x.y.z" the split gives "Server
						// version" and " Apache Tomcat/x.y.z". The first part not starting with
						// "Server" is kept, and the text after its "/" gives x.y.z. Without a "/",
						// the whole part, leading space included, is stored.
						String[] verAr=line.split(":");
						for(int iter=0; iter<verAr.length;iter++){
							String value=verAr[iter];
							if (!value.startsWith("Server")){
								
								int versionPos=value.indexOf("/");
								if (versionPos>-1){
									this.tomcatVersion=value.substring((versionPos+1));
								}else{
									this.tomcatVersion=value;
								}
							break;
							}
						}
					}
				}
				ps.getInputStream().close();
				if (ps != null) {
					ps.destroy();
				}
			} catch (Exception e) {
				Logger.error(Util.excpetionToStacktraceString(e));
			} finally {
				try {
					if (reader != null)
						reader.close();
				} catch (Exception e) {
					Logger.error(Util.excpetionToStacktraceString(e));
				}
			}
		}
    /**
     * Scans server.xml line by line with plain text matching rather than an XML parser, and joins
     * each multi-line Connector or Executor element into one string before classifying it. A parse
     * error, such as a non-numeric maxThreads, ends the scan with the values found so far and is
     * only logged.
     */
    private void setWebInfo() {

		BufferedReader br = null;
		try {

			String tomcatConfigFile = tomcatHome + File.separator + "conf" + File.separator + "server.xml";
			File webConfigFile = new File(tomcatConfigFile);
			if (!webConfigFile.exists()) {
				return;
			}

			String lineStr = null;
			String connectPortLine0 = null;
			boolean isAnnotation = false;
			boolean bAjpPort = false;
			boolean bPort = false;

			boolean isTomcatThreadPool = false;// threadPool 존재 여부에 따른 처리를
												// 위해....(maxThreads 값)

			br = new BufferedReader(new FileReader(webConfigFile));
			while ((lineStr = br.readLine()) != null) {
				lineStr = lineStr.trim();
				// 주석처리부분 skip
				if (lineStr.startsWith("<!--")) {
					isAnnotation = true;
				}
				// A comment is recognized only when a line begins with "<!--". Lines up to and
				// including the one containing "-->" are skipped, so a one-line comment is skipped
				// too.
				if (isAnnotation && lineStr.indexOf("-->") > -1) {
					isAnnotation = false;
					continue;
				}
				if (isAnnotation) {
					continue;
				}

				// A new element start replaces any unfinished accumulated text.
				if (lineStr.startsWith("<Connector") || lineStr.startsWith("<Executor ")) {
					connectPortLine0 = lineStr;
				}

				if (connectPortLine0 != null) {
					// An element counts as complete only when a line ends with "/>". The equals
					// check keeps a single-line element from being appended to itself.
					if (lineStr.endsWith("/>")) {
						if (!connectPortLine0.equals(lineStr)) {
							connectPortLine0 += (" " + lineStr);
						}
						// Classification is by substring. AJP connectors are tested first, then
						// any element containing connectionTimeout is taken as the HTTP connector,
						// then the executor named tomcatThreadPool.
						if (connectPortLine0.indexOf("AJP/1.3") > -1 || connectPortLine0.indexOf("org.apache.jk.server.JkCoyoteHandler") > -1) {
							String[] lineArr = connectPortLine0.split(" ");
							for (int i = 0; i < lineArr.length; i++) {
								if (lineArr[i].toLowerCase().startsWith("port")) {
									String tmp = Util.replace(lineArr[i], " ", "");
									tmp = Util.replace(tmp, "\"", "");
									tmp = Util.replace(tmp, "/>", "");
									// The token is split on spaces, for example port="8009". With
									// the quotes and a closing "/>" removed, substring(5) drops
									// "port=" and leaves 8009.
									this.ajpPort = tmp.substring(5);
									
									WebPredict.getIntance().setAjpWebPort(ajpPort);
									
									bAjpPort = true;
								} else if (lineArr[i].toLowerCase().startsWith("maxthreads")) {
									// Once the tomcatThreadPool executor has been read, connector
									// maxThreads values are ignored, because the executor's limit
									// was already written to both counters.
									if (!isTomcatThreadPool) {
										String tmp = Util.replace(lineArr[i], " ", "");
										tmp = Util.replace(tmp, "\"", "");
										tmp = Util.replace(tmp, "/>", "");
										// maxThreads="150" becomes maxThreads=150 once the quotes
										// are removed, and substring(11) skips the 11 characters
										// of "maxThreads=" to leave 150.
										this.WebmaxThreads = Integer.parseInt(tmp.substring(11));
									}
								}
							}
						} else if (connectPortLine0.indexOf("connectionTimeout") > -1) {
							String[] lineArr = connectPortLine0.split(" ");
							for (int i = 0; i < lineArr.length; i++) {
								if (lineArr[i].toLowerCase().startsWith("port")) {
									String tmp = Util.replace(lineArr[i], " ", "");
									tmp = Util.replace(tmp, "\"", "");
									tmp = Util.replace(tmp, "/>", "");
									this.port = tmp.substring(5);
									// Each HTTP connector calls addListenPort, but only the first
									// one seen becomes the listen port.
									WasPredict.getIntance().addListenPort(Integer.parseInt(port));
									bPort = true;
								} else if (lineArr[i].toLowerCase().startsWith("maxthreads")) {
									if (!isTomcatThreadPool) {
										String tmp = Util.replace(lineArr[i], " ", "");
										tmp = Util.replace(tmp, "\"", "");
										tmp = Util.replace(tmp, "/>", "");
										tmp = tmp.substring(11);
										this.maxThreads = Integer.parseInt(tmp);
									}
								}
							}
						} else if (connectPortLine0.indexOf("tomcatThreadPool") > -1) {

							String[] lineArr = connectPortLine0.split(" ");
							for (int i = 0; i < lineArr.length; i++) {
								if (lineArr[i].toLowerCase().startsWith("maxthreads")) {
									String tmp = Util.replace(lineArr[i], " ", "");
									tmp = Util.replace(tmp, "\"", "");
									tmp = Util.replace(tmp, "/>", "");
									tmp = tmp.substring(11);
									this.maxThreads = Integer.parseInt(tmp);
									this.WebmaxThreads = this.maxThreads;
									isTomcatThreadPool = true;
								}
							}
						}

						// Clearing the buffer ends the element. The scan stops early once both an
						// AJP port and an HTTP port have been found, so later elements are not
						// read.
						connectPortLine0 = null;
						if (bAjpPort && bPort) {
							break;
						}
						continue;
					} else {
						if (!connectPortLine0.equals(lineStr)) {
							connectPortLine0 += (" " + lineStr);
						}
					}
				}
			}
		} catch (Exception e) {
			Logger.error("CommonMonitorThread.setWebInfo : " + e.getMessage(), false);
		} finally {
			try {
				br.close();
			} catch (Exception e) {
			}
		}
	}
	public int getWebmaxThreads() {
		return WebmaxThreads;
	}
	public int getMaxThreads() {
		return maxThreads;
	}
	
}
