/*
 * Reads the WebLogic domain's config.xml from the working directory to find the product version,
 * listen port and maximum thread count of the server named by
 * CommonMonitorThread.WasInfo.containerName. search() is the entry point: it runs the line scanner
 * setWasInfo, copies the results into WasInfo, and passes any found port to WebPredict as the AJP
 * port. The scanner accepts both the attribute-style layout and the tag-style layout. If the file
 * is missing or a value is not found, the defaults of 200 threads, "Unknown" and -1 remain.
 */
package com.dalrimex.j2ee.agent.predict;

import com.dalrimex.j2ee.agent.log.Logger;
import com.dalrimex.j2ee.agent.thread.CommonMonitorThread;
import com.dalrimex.j2ee.agent.util.Util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.PrintWriter;
import java.io.StringWriter;

public class WeblogicConfig {
	private static WeblogicConfig weblogicInst = new WeblogicConfig();
	/**
	 * Used when neither ThreadCount nor self-tuning-thread-pool-size-max is found for the server.
	 */
	private int maxThreads = 200;
	private String weblogicVersion = "Unknown"; 
	private String domainHome = "Unknown";
	private int port = -1;
	
	public static WeblogicConfig getIntance() {
		if (weblogicInst == null) {
			return new WeblogicConfig();
		}
		return weblogicInst;
	}

	public void search() {
    	// The JVM working directory is taken as the domain home.
    	domainHome = System.getProperty("user.dir");
    	if (domainHome == null) {
    		return;
    	}
    	
    	setWasInfo();
    	Logger.info(this.toString());
    	CommonMonitorThread.WasInfo.threadMaxCnt = this.getMaxThreads();
    	CommonMonitorThread.WasInfo.webThreadMaxCnt = this.getMaxThreads();
    	CommonMonitorThread.WasInfo.productVersion = weblogicVersion;
    	CommonMonitorThread.WasInfo.listenPort = port;
    	
    	// A port of -1 means none was found, so WebPredict's AJP port is left unchanged.
    	if (port > -1) {
    		WebPredict.getIntance().setAjpWebPort(Integer.toString(port));
    	}
	}

	public String toString() {
		StringWriter writer = new StringWriter();
		PrintWriter buffer = new PrintWriter(writer);
		
		buffer.print("domainHome :");
		buffer.println(domainHome);
		buffer.print("weblogicVersion :");
		buffer.println(weblogicVersion);
		buffer.print("maxThreads :");
		buffer.println(maxThreads);
		buffer.print("port :");
		buffer.println(port);
		return writer.toString();
	}
	
	/**
	 * Tries domainHome/config.xml first, then domainHome/config/config.xml. Any parse error, such
	 * as a non-numeric port, is logged and ends the scan, but values already parsed are kept.
	 */
	private void setWasInfo() {
		String configFile = domainHome + File.separator + "config.xml";
		BufferedReader br = null;
		try {
			File cfgFile = new File(configFile);
			if (!cfgFile.exists()) {
				configFile = domainHome + File.separator + "config" + File.separator + "config.xml";
				cfgFile = new File(configFile);
				if (!cfgFile.exists()) {
					return;
				}
			}
			
			String lineStr = null;
			boolean isAnnotation = false;
			boolean bServerName = false;
			boolean bSsl = false;
			
			br = new BufferedReader(new FileReader(configFile));
			while ((lineStr = br.readLine()) != null) {
				lineStr = lineStr.trim();
		
				// Every line from the one starting with "<!--" through the one containing "-->" is
				// skipped whole, including any text after the closing marker.
				if (lineStr.startsWith("<!--")) {
					isAnnotation = true;
				} 
				
				if (isAnnotation && lineStr.indexOf("-->") > -1){
					isAnnotation = false;
					continue;
				}
				
				if (isAnnotation) {
					continue;
				}
		
				if (lineStr.startsWith("<configuration-version")) {
					lineStr = Util.replace(lineStr, "configuration-version", "");
					lineStr = Util.replace(lineStr, "<", "");
					lineStr = Util.replace(lineStr, ">", "");
					lineStr = Util.replace(lineStr, "/", "");
					weblogicVersion = lineStr;
					continue;
				}			
				
				if (lineStr.indexOf("ConfigurationVersion") > -1) {
					int idx1 = lineStr.indexOf("\"")+1;
					lineStr = lineStr.substring(idx1);
					idx1 = lineStr.indexOf("\"");
					weblogicVersion = lineStr.substring(0,idx1);
					continue;
				}

				// 속성 형식 config file match value
				if (lineStr.startsWith("<Server ") && lineStr.indexOf("Name=\"" + CommonMonitorThread.WasInfo.containerName + "\"") > -1) {
					// bServerName stays true until "</Server>", so the port and thread rules below
					// apply only inside the matching server element.
					bServerName = true;
				}
				if (lineStr.equals("</Server>")){
					bServerName = false;
				}				
				if (bServerName) {
					// Inside an SSL element, ListenPort is the SSL port. bSsl suppresses it until
					// a line ends with ">", so a one-line <SSL ... ListenPort="7002"/> is ignored.
					if (lineStr.startsWith("<SSL")) {
						bSsl = true;
					}
					if (!bSsl && lineStr.indexOf("ListenPort") > -1) {
						int idx = lineStr.indexOf("ListenPort");
						// Adding 12 skips `ListenPort="`. For example, ListenPort="7001" leaves
						// "7001".
						lineStr = lineStr.substring(idx+12);
						idx = lineStr.indexOf("\"");
						lineStr = lineStr.substring(0,idx);
						port = Integer.parseInt(lineStr);					
					} 
					if (bSsl && lineStr.endsWith(">")) {
						bSsl = false;
					}
					
					if (lineStr.indexOf("ThreadCount") > -1) {
						int idx = lineStr.indexOf("ThreadCount");
						// Adding 13 skips `ThreadCount="`. For example, ThreadCount="99" leaves
						// "99".
						lineStr = lineStr.substring(idx+13);
						idx = lineStr.indexOf("\"");
						lineStr = lineStr.substring(0,idx);
						maxThreads = Integer.parseInt(lineStr);
					}
				}

				// 태그 형식 config file match value
				if (lineStr.endsWith("<name>" + CommonMonitorThread.WasInfo.containerName + "</name>")) {
					// In the tag-style layout, a server block begins at a line ending in
					// <name>containerName</name> and ends at "</server>". It shares bServerName
					// with the attribute-style check.
					bServerName = true;
				}
				if (lineStr.equals("</server>")){
					bServerName = false;
				}				
				if (bServerName) {
					// Expects the opening and closing tags on one line, such as
					// "<listen-port>7003</listen-port>", leaving "7003".
					if (lineStr.indexOf("<listen-port>") > -1) {
						lineStr = Util.replace(lineStr, "<listen-port>", "");
						lineStr = Util.replace(lineStr, "</listen-port>", "");
						port = Integer.parseInt(lineStr);
					}

					if (lineStr.indexOf("<self-tuning-thread-pool-size-max>") > -1) {
						lineStr = Util.replace(lineStr, "<self-tuning-thread-pool-size-max>", "");
						lineStr = Util.replace(lineStr, "</self-tuning-thread-pool-size-max>", "");
						maxThreads = Integer.parseInt(lineStr);
					}
				}				
			}				
		} catch (Exception e) {
			Logger.error("CommonMonitorThread.setWasInfo : " +e.getMessage(), false);
		}
		finally {
			// The reader is closed even when parsing fails part-way through.
			try {
				if (br != null) {
					br.close();
				}
			}
			catch (Exception e) {
				Logger.error(Util.excpetionToStacktraceString(e));
			}
		}
	}
	
	public int getMaxThreads() {
		return maxThreads;
	}
	public static  void main(final String args[] ) {
		 String lineStr = "<ExecuteQueue Name=\"weblogic.kernel.Default\" ThreadCount=\"99\"";
		if (lineStr.indexOf("ThreadCount") > -1) {
			int idx = lineStr.indexOf("ThreadCount");
			lineStr = lineStr.substring(idx+13);
			idx = lineStr.indexOf("\"");
			lineStr = lineStr.substring(0,idx);
		}
	
		 lineStr = "<configuration-version>10.3.6.0</configuration-version>";
		if (lineStr.startsWith("<configuration-version")) {
			lineStr = Util.replace(lineStr, "configuration-version", "");
			lineStr = Util.replace(lineStr, "<", "");
			lineStr = Util.replace(lineStr, ">", "");
			lineStr = Util.replace(lineStr, "/", "");
		}
	
		
		 lineStr = "<Domain ConfigurationVersion=\"8.1.4.0\" Name=\"mydomain\">";
		if (lineStr.indexOf("ConfigurationVersion") > -1) {
			int idx1 = lineStr.indexOf("\"")+1;
			lineStr = lineStr.substring(idx1);
			idx1 = lineStr.indexOf("\"");
			String weblogicVersion = lineStr.substring(0,idx1);
			System.out.println("lineStr222=[" + weblogicVersion +"]");
		}		
	}
}
