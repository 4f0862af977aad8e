/*
 * Finds details of the Tomcat server the agent runs in and publishes them to the shared
 * CommonMonitorThread.WasInfo fields. load reads the catalina.home system property and scans
 * conf/server.xml for Connector and Executor elements to get ports and thread limits. It then runs
 * the catalina script's version command to read the version, logs the result and copies the values
 * into WasInfo. Ports that are found also go to WebPredict and WasPredict. Without catalina.home,
 * nothing is parsed or published.
 */
package com.dalrimex.j2ee.agent.predict;

import com.dalrimex.j2ee.agent.Constants;
import com.dalrimex.j2ee.agent.config.Config;
import com.dalrimex.j2ee.agent.log.Logger;
import com.dalrimex.j2ee.agent.thread.CommonMonitorThread;
import com.dalrimex.j2ee.agent.util.FileOps;
import com.dalrimex.j2ee.agent.util.Util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringWriter;

public class TomcatInfoCollector {
	/**
	 * Created once when the class loads; getInstance hands back this object.
	 */
	private static TomcatInfoCollector instance = new TomcatInfoCollector();
	/**
	 * Stays at 200 unless server.xml gives a maxThreads: the AJP connector sets webMaxThreads, a
	 * connector with connectionTimeout sets maxThreads, and a tomcatThreadPool executor sets both.
	 */
	private int webMaxThreads = 200;
	private int maxThreads = 200;
	
	private String tomcatVersion = "Unknown";
	private String tomcatHome = "Unknown";
	private String ajpPort = "Unknown";
	private String port = "Unknown";
	
	public static TomcatInfoCollector getInstance(){
		if( instance == null){
			return new TomcatInfoCollector();
		}
		return instance;
	}
	
	public void load(){
		tomcatHome = System.getProperty("catalina.home");
		if(tomcatHome == null) return;
		// Both readers must run before the WasInfo copy below, because that copy reads the fields
		// they fill.
		parseServerXml();
		readVersion();
		Logger.info( this.toString());
		//여기에서 세팅
		CommonMonitorThread.WasInfo.homeDir=tomcatHome;
		CommonMonitorThread.WasInfo.wasGubun=Constants.WAS_GUBUN_TOMCAT;
		CommonMonitorThread.WasInfo.productName="Tomcat";
		CommonMonitorThread.WasInfo.logDir=( tomcatHome+File.separator+ "logs");
		CommonMonitorThread.WasInfo.threadMaxCnt = getMaxThreads();
		CommonMonitorThread.WasInfo.webThreadMaxCnt = getWebMaxThreads();
		CommonMonitorThread.WasInfo.productVersion = tomcatVersion ;

	}
	
	public String toString(){
		StringWriter writer = new StringWriter();
		PrintWriter out = new PrintWriter(writer);
		out.print("tomcatHome :");
		out.println(tomcatHome);
		out.print("tomcatVersion :");
		out.println(tomcatVersion);
		out.print("maxThreads :");
		out.println(maxThreads);
		out.print("WebmaxThreads :");
		out.println(webMaxThreads);
		out.print("ajpPort :");
		out.println(ajpPort);
		out.print("port :");
		out.println(port);
		return writer.toString();
	}
	
	/**
	 * Runs "catalina version" and takes the Tomcat version from its "Server version" line.
	 */
	private void readVersion(){
		String catalinaVersionCommand = "";
		String catalinaCommand = "";
		if(Config.isUnix){
			catalinaVersionCommand = tomcatHome + File.separator + "bin" + File.separator + "catalina.sh version";
			catalinaCommand = tomcatHome + File.separator + "bin" + File.separator + "catalina.sh";
		}else{
			catalinaVersionCommand = tomcatHome + File.separator + "bin" + File.separator + "catalina.bat version";
			catalinaCommand = tomcatHome + File.separator + "bin" + File.separator + "catalina.bat";
		}
		
		// If the script is absent, tomcatVersion stays "Unknown".
		if(!FileOps.exists2(catalinaCommand))return;
		Runtime r = Runtime.getRuntime();
		Process p = null;
		BufferedReader infoIn = null;
		String s;
		try {
			// Passing an array keeps a home path with spaces as a single argument.
			p = r.exec( new String[]{ catalinaCommand, "version" });
			infoIn = new BufferedReader(new InputStreamReader(p.getInputStream()));

			while ((s = infoIn.readLine()) != null) {
				if (s != null && s.startsWith("Server version")) {
					// Example: "Server version: Apache Tomcat/x.y.z" splits into "Server version"
					// and " Apache Tomcat/x.y.z". The first part not starting with "Server" is
					// used, and the text after "/" gives "x.y.z". Without a "/", the whole part is
					// kept, leading space included.
					String[] vers = s.split(":");
					for(int j=0;j<vers.length;j++){
						String part = vers[j];
						if(!part.startsWith("Server")){
							int idx = part.indexOf("/");
							if(idx > -1){
								tomcatVersion = part.substring(idx + 1);
							}else{
								tomcatVersion = part;
							}
							break;
						}
					}
				}
			}
			p.getInputStream().close();
			if (p != null) {
				p.destroy();
			}
		} catch (Exception exc) {
			Logger.error( Util.excpetionToStacktraceString(exc));
		} finally {
			try {
				if (infoIn != null)
					infoIn.close();
			} catch (Exception exc2) {
				Logger.error( Util.excpetionToStacktraceString(exc2));
			}
		}
	}
	
	/**
	 * conf/server.xml에서 AJPport등의정보를파싱
	 */
	@SuppressWarnings("resource")
	private  void parseServerXml(){
		BufferedReader in = null;
		String fileName ="";
		boolean gotMaxCount = false;
		try {
			boolean iscommentedLine = false;
			fileName = tomcatHome +  File.separator + "conf"+File.separator+"server.xml";
			File f = new File(fileName);
			if(!f.exists()) return;
			String xmlStr = null;
			String line;
			boolean loadedAjp   = false;
			boolean loadedPort  = false;
			
			in = new BufferedReader( new FileReader(f));
			// Lines are trimmed. A line starting with "<!--" skips lines until one contains "-->",
			// and that closing line is skipped too.
			while ( ( line = in.readLine()) != null ) {
				line = line.trim();
				if(line.startsWith("<!--")){
					iscommentedLine = true;
				}
				if(iscommentedLine && line.indexOf("-->") > -1){
					iscommentedLine = false;
					continue;
				}
				if(iscommentedLine){ continue; }
				if(line.startsWith("<Connector")||line.startsWith("<Executor ")){
					xmlStr = line;
				}
			  if(xmlStr != null){
				// collect a multi-line element until its closing "/>"
				if(!line.endsWith("/>")){
					if(!xmlStr.equals(line)){
						xmlStr = xmlStr+" "+line;					
					}
					continue;
				}
				if(!xmlStr.equals(line)){
					xmlStr = xmlStr+" "+line;					
				}
				
				// An AJP connector is recognised by its protocol text or by its handler class
				// name.
				if(xmlStr.indexOf("AJP/1.3") > -1 || xmlStr.indexOf("org.apache.jk.server.JkCoyoteHandler") > -1) {
				  String[] arr = xmlStr.split(" ");
				  for(int i=0; i<arr.length; i++){
					  if(arr[i].toLowerCase().startsWith("port")){
						  Util.replace(arr[i], " ", "");
						  // With quotes removed, the token port="8009" becomes port=8009, and
						  // substring(5) drops "port=" to leave 8009.
						  ajpPort = Util.replace(arr[i], "\"", "").substring(5);
						  WebPredict.getIntance().setAjpWebPort(ajpPort);
						  loadedAjp = true;
					  }
					  else if(arr[i].toLowerCase().startsWith("maxthreads") && !gotMaxCount){
						  // substring(11) drops the 11 characters of "maxthreads=". For example,
						  // maxThreads="150"/> becomes 150. A non-numeric value throws, and the
						  // catch below ends the scan.
						  webMaxThreads = Integer.parseInt(Util.replace(Util.replace(Util.replace(arr[i]," ",""),"\"",""),"/>","").substring(11));
					  }
				  }
				}
				else if(xmlStr.indexOf("connectionTimeout") > -1){
				  String[] arr = xmlStr.split(" ");
				  for(int i=0; i<arr.length; i++){
					  if(arr[i].toLowerCase().startsWith("port")){
						  port = Util.replace(Util.replace(Util.replace(arr[i], " ", ""), "\"", ""), "/>", "").substring(5);
							
						  WasPredict.getIntance().addListenPort( Integer.parseInt(port));
						  
						  loadedPort = true;
					  }
					  else if(arr[i].toLowerCase().startsWith("maxthreads") && !gotMaxCount){
						  maxThreads = Integer.parseInt(Util.replace(Util.replace(Util.replace(arr[i]," ",""),"\"",""),"/>","").substring(11));
					  }
				  }
				}
				else if(xmlStr.indexOf("tomcatThreadPool") > -1){
				  String[] arr = xmlStr.split(" ");
				  for(int i=0; i<arr.length; i++){
					  if(arr[i].toLowerCase().startsWith("maxthreads")){
						  maxThreads = Integer.parseInt(Util.replace(Util.replace(Util.replace(arr[i]," ",""),"\"",""),"/>","").substring(11));
						  webMaxThreads = maxThreads;
						  gotMaxCount = true;
					  }
				  }
				}
				// Resetting lets the next element start fresh. The scan stops once both an AJP
				// port and a listen port are found, so elements after them are not read.
				xmlStr = null;
				if(loadedAjp && loadedPort) break;
			  }
			}
		} catch (Exception e) {
			// Values read before the failure are kept.
			Logger.error("CommonMonitorThread.setWebInfo : "+e.getMessage(), false);
		} finally {
			// Close errors are ignored, including the case where the reader was never opened.
			try { in.close(); } catch (Exception ignore){}
		}
	}
	
	/**
	 * Returns the parsed value after load, otherwise the default of 200.
	 */
	public int getWebMaxThreads(){
		return this.webMaxThreads;
	}
	public int getMaxThreads(){
		return this.maxThreads;
	}
}
