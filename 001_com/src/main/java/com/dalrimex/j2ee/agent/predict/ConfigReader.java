/*
 * Reads the WebLogic domain config.xml from the working directory and publishes the server's
 * version, listen port and maximum thread count to CommonMonitorThread.WasInfo. The file is
 * scanned line by line as plain text, not as a DOM. Two layouts are handled: attribute style
 * (<Server Name="..." ListenPort="..."> with ThreadCount) and element style
 * (<server><name>..</name><listen-port>, <self-tuning-thread-pool-size-max>).
 * CommonMonitorThread.WasInfo.containerName must be set before applyWasInfo runs, because it
 * selects which server block's values are read.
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

public class ConfigReader {
	/**
	 * Created eagerly, so getInstance normally returns this shared object and parse results
	 * persist in it.
	 */
	private static ConfigReader instance = new ConfigReader();
	/**
	 * Defaults stay in place when no config.xml is found or the matching server block lacks the
	 * setting.
	 */
	private int maxThreads = 200;
	private String weblogicVersion = "Unknown";
	private String domainHome = "Unknown";
	private int listenPort = -1;

	public static ConfigReader getInstance() {
		if (instance == null) {
			return new ConfigReader();
		} else {
			return instance;
		}
	}

	/**
	 * domainHome comes from the user.dir property. After parsing, the WasInfo fields are
	 * overwritten even if nothing was found, so threadMaxCnt becomes 200 and listenPort -1 in that
	 * case.
	 */
	public void applyWasInfo() {
		domainHome = System.getProperty("user.dir");
		if(domainHome==null) return;
		parseConfigXml();		
		Logger.info(toString());
		CommonMonitorThread.WasInfo.threadMaxCnt = getMaxThreads();
		CommonMonitorThread.WasInfo.webThreadMaxCnt = getMaxThreads();
		CommonMonitorThread.WasInfo.productVersion = weblogicVersion;
		CommonMonitorThread.WasInfo.listenPort = listenPort;
		// -1 means no port was parsed, so the AJP port is set only from a real value.
		if(listenPort>-1)
			WebPredict.getIntance().setAjpWebPort(Integer.toString(listenPort));
	}

	public String toString() {
		StringWriter s = new StringWriter();
		PrintWriter pw = new PrintWriter(s);
		pw.print("domainHome :");
		pw.println(domainHome);
		pw.print("weblogicVersion :");
		pw.println(weblogicVersion);
		pw.print("maxThreads :");
		pw.println(maxThreads);
		pw.print("port :");
		pw.println(listenPort);
		return s.toString();
	}

	// Reads version, listen port and thread count of this server from the WebLogic domain config.xml
	private void parseConfigXml() {
		String configFile = null;
		boolean isComment = false;
		boolean isMyServer = false;
		boolean isSsl = false;
		BufferedReader br = null;
		try {
			// Tries <domainHome>/config.xml first, then <domainHome>/config/config.xml, and
			// returns with defaults if neither exists.
			configFile = new StringBuffer(domainHome).append(File.separator).append("config.xml").toString();
			if (!new File(configFile).exists()) {
				configFile = new StringBuffer(domainHome).append(File.separator).append("config").append(File.separator).append("config.xml").toString();
				if (!new File(configFile).exists()) {
					return;
				}
			}
			
			String line = null;
			
			br = new BufferedReader(new FileReader(configFile));

			while ((line = br.readLine()) != null) { 
				line = line.trim();
				// Lines from one starting with "<!--" through the next line containing "-->" are
				// skipped, including that closing line, so a one-line comment is skipped whole.
				if (line.startsWith("<!--")){
					isComment = true;
				}
				if (isComment && line.indexOf("-->")> -1) {
					isComment = false;
					continue;
				}
				else if(isComment) continue;
				
				if(line.startsWith("<configuration-version")){
					line = Util.replace(line, "configuration-version", "");
					line = Util.replace(line,"<","");
					line = Util.replace(line,">","");
					line = Util.replace(line,"/","");
					weblogicVersion = line;
					continue;
				}
				
				if(line.indexOf("ConfigurationVersion")>-1){
					int start2 = line.indexOf("\"");
					line = line.substring(start2+1);
					int end2 = line.indexOf("\"");
					line = line.substring(0, end2);
					weblogicVersion = line;
					continue;
				}
				
				// An attribute-style block for this server starts at a <Server line naming
				// containerName and lasts until a </Server> line.
				if (line.startsWith("<Server ")&& line.indexOf(new StringBuffer("Name=\"").append(CommonMonitorThread.WasInfo.containerName).append("\"").toString())> -1) {
					isMyServer = true;
				}
				
				if(line.equals("</Server>")){
					isMyServer = false;
				}
				
				if(isMyServer){
					
					// ListenPort inside an <SSL element is not the plain listen port, so it is
					// ignored until a line ending in ">" closes that element.
					if(line.startsWith("<SSL")){
						isSsl = true;
					}
					if(!isSsl && line.indexOf("ListenPort") > -1){
						int startPoint = line.indexOf("ListenPort");
						// Offset 12 skips ListenPort=" (10 + 2 chars): ListenPort="7001" gives
						// 7001. Because line is replaced by the number, later checks in this pass
						// see only that number.
						line = line.substring(startPoint+12);
						int pos =  line.indexOf("\"");
						line = line.substring(0,pos);
						listenPort = Integer.parseInt(line);
					}
					if(isSsl && line.endsWith(">")){
						isSsl = false;
					}
					if(line.indexOf("ThreadCount") > -1){
						int startPoint = line.indexOf("ThreadCount");
						// Offset 13 skips ThreadCount=" (11 + 2 chars): ThreadCount="99" gives 99.
						line = line.substring(startPoint+13);
						int pos =  line.indexOf("\"");
						line = line.substring(0,pos);
						maxThreads = Integer.parseInt(line);
					}					
				}
				
				
				// An element-style block starts at a line ending in <name>containerName</name> and
				// ends at </server>.
				if (line.endsWith(new StringBuffer("<name>").append(CommonMonitorThread.WasInfo.containerName).append("</name>").toString())) {
					isMyServer = true;
				}
				
				if(line.equals("</server>")){
					isMyServer = false;
				}
				
				if(isMyServer){
					
					if(line.indexOf("<listen-port>") > -1){
						line = Util.replace(line,"<listen-port>","");
						line = Util.replace(line,"</listen-port>","");
						// The line must hold only the tag and digits; anything else makes parseInt
						// throw, which ends the whole scan.
						listenPort = Integer.parseInt(line);
					}
					
					if(line.indexOf("<self-tuning-thread-pool-size-max>") > -1){
						line = Util.replace(line,"<self-tuning-thread-pool-size-max>","");
						line = Util.replace(line,"</self-tuning-thread-pool-size-max>","");
						maxThreads = Integer.parseInt(line);
					}
				}	
				
			}

		} catch (Exception e) {
			// Any failure stops the scan but keeps the values found before it.
			Logger.error(new StringBuffer("CommonMonitorThread.setWasInfo : ").append(e.getMessage()).toString(), false);
		} finally {
			try {
				if (br != null) {
					br.close();
				}
			} catch (Exception e) {
				Logger.error(Util.excpetionToStacktraceString(e));
			}
		}
	}

	public int getMaxThreads() {
		return maxThreads;
	}
	/**
	 * Runs the three extraction rules on sample lines; only the ConfigurationVersion result is
	 * printed.
	 */
	public static void main(String[] args){
		String lineStr = "<ExecuteQueue Name=\"weblogic.kernel.Default\" ThreadCount=\"99\"";
		if(lineStr.indexOf("ThreadCount") > -1){
			int startPoint = lineStr.indexOf("ThreadCount");
			lineStr = lineStr.substring(startPoint+13);
			int pos =  lineStr.indexOf("\"");
			lineStr = lineStr.substring(0,pos);
		}
		
		String lineStr1 = "<configuration-version>10.3.6.0</configuration-version>";
		
		if(lineStr1.startsWith("<configuration-version")){
			lineStr1 = Util.replace(lineStr1, "configuration-version", "");
			lineStr1 = Util.replace(lineStr1,"<","");
			lineStr1 = Util.replace(lineStr1,">","");
			lineStr1 = Util.replace(lineStr1,"/","");
		}
			
		String lineStr2 = "<Domain ConfigurationVersion=\"8.1.4.0\" Name=\"mydomain\">";
		if(lineStr2.indexOf("ConfigurationVersion")>-1){
			int start2 = lineStr2.indexOf("\"");
			lineStr2 = lineStr2.substring(start2+1);
			int end2 = lineStr2.indexOf("\"");
			lineStr2 = lineStr2.substring(0, end2);
			System.out.println("lineStr222=["+lineStr2+"]");
		}
	}

}
