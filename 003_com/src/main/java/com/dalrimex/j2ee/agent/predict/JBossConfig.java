/*
 * Discovers a running JBoss EAP server from system properties, its launch command and its XML
 * configuration, and publishes what it finds into the static fields of
 * CommonMonitorThread.WasInfo. search is the single driver. It fixes standalone or domain mode
 * first, because setWebInfo and getThreadPoolMaxCount both choose the configuration file by that
 * mode and return early when neither is set. setWebInfo scans connector and socket-binding
 * elements for the AJP and HTTP ports, executor names and connection limits. getThreadPoolMaxCount
 * then looks up the max-threads count of the pool each executor names, so it must run after
 * setWebInfo. setVersion runs the startup script with -version and parses its output.
 */
package com.dalrimex.j2ee.agent.predict;

import com.dalrimex.j2ee.agent.config.Config;
import com.dalrimex.j2ee.agent.jmx.RunTimeJMX;
import com.dalrimex.j2ee.agent.log.Logger;
import com.dalrimex.j2ee.agent.thread.CommonMonitorThread;
import com.dalrimex.j2ee.agent.util.FileUtil;
import com.dalrimex.j2ee.agent.util.Util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Every detected value is held as a string with a sentinel default ("Unknown", "-1" or "200").
 * That default survives whenever a lookup finds nothing, so callers read the defaults if search
 * was never run or stopped early.
 */
public class JBossConfig
{
	private String jbossHome = "Unknown";
    private String jbossVersion = "Unknown";
    private String containerName = "Unknown";
    private boolean isStandalone = false;
    private boolean isDomain = false;
    private String ajpPort = "-1";
    private String logDir = "Unknown";
    private String ajphttpExecutor = "Unknown";
    private String ajpMaxConnection = "200";
    
    private String httpPort = "-1";
    private String maxConnection  = "200";
    private String httpExecutor = "Unknown";
    
    /**
     * Configuration file name used in standalone mode; search replaces it with a standalone*.xml
     * token from the launch command when one is present.
     */
    private String standardDefaultConf = "standalone-ha.xml";
    
    /**
     * Created eagerly at class load, so getIntance normally returns this shared object.
     */
    private static JBossConfig jbossInst = new JBossConfig();
    
    public static JBossConfig getIntance() 
    {
        // jbossInst is assigned at class load, so this branch would only hand back a fresh,
        // unshared instance if the field were null.
        if (jbossInst == null) return new JBossConfig();
        
        return jbossInst;
    }
    
    public void search()
    {
    	// Without jboss.home.dir the JVM is not treated as JBoss, and nothing, including WasInfo,
    	// is touched.
    	this.jbossHome  = System.getProperty("jboss.home.dir");
    	if(this.jbossHome == null) return;
    	
    	String tmpStr = "";
    	// A system property literally named [Standalone] marks standalone mode; otherwise the
    	// launch arguments are searched for a domain server's -D[Server: marker.
    	tmpStr = System.getProperty("[Standalone]");
    	if(tmpStr != null) {
    		this.containerName = "Standalone";
    		this.setRunTimeMode(true);
    	} else {
    		if(Config.isJDK5678) {
    			// For an argument like -D[Server:server-one], the text after the first colon with
    			// its last character dropped gives the containerName server-one. Outside
    			// Config.isJDK5678 neither mode is set, so the configuration parsing below returns
    			// early.
    			String domainName= RunTimeJMX.getIntance().searchArgument("-D[Server:");
    			int posDN = domainName.indexOf(":");
    			if(posDN> -1) {
    				containerName = domainName.substring(posDN+1,domainName.length()-1);
    			}
    			this.setRunTimeMode(false);
    		}    		
    	}
    	
    	if(this.isStandalone) {
    		try {    		
	    		// The launch command is split on single spaces. Each token that contains xml and
	    		// starts with standalone, such as standalone-full.xml, replaces the default, so
	    		// the last such token wins.
	    		tmpStr = System.getProperty("sun.java.command");
	    		String [] command = tmpStr.split(" ");
	    		for(int iter = 0; iter < command.length; iter++) {
	    			if(command[iter].lastIndexOf("xml") > -1) {
	    				if(command[iter].startsWith("standalone")) {
	    					standardDefaultConf = command[iter];
	    				}
	    			}
	    		}
    		}catch(Exception e) {e.printStackTrace();}
    	} 
    	
    	tmpStr = System.getProperty("jboss.server.log.dir");
        if(tmpStr !=null) logDir = tmpStr;
    	
        // Must run before the thread pool lookups, since it fills in the executor names they
        // search for.
        this.setWebInfo();
        
        // getThreadPoolMaxCount returns null for an executor still "Unknown" or for a pool with no
        // matching max-threads, and the 200 default then stays.
        String ajpMax = this.getThreadPoolMaxCount(ajphttpExecutor);
        if(ajpMax != null) this.ajpMaxConnection = ajpMax;
        String httpMax = this.getThreadPoolMaxCount(httpExecutor);
        if(httpMax != null) this.maxConnection = httpMax;
        
        this.setVersion();
        
        Logger.info(this.toString());
        
        // Writes into static fields of CommonMonitorThread.WasInfo; every search that gets past
        // the jboss.home.dir check overwrites them.
        CommonMonitorThread.WasInfo.homeDir = this.jbossHome;
		CommonMonitorThread.WasInfo.wasGubun = 4;
		CommonMonitorThread.WasInfo.productName = "JBOSS";
		CommonMonitorThread.WasInfo.logDir = this.logDir;
		CommonMonitorThread.WasInfo.containerName = this.containerName;
		CommonMonitorThread.WasInfo.productVersion  = this.jbossVersion;
		// The AJP limit goes to webThreadMaxCnt and the HTTP limit to threadMaxCnt. Each string
		// must parse as a decimal integer. A port left at "-1" yields -1, while a value such as an
		// unresolved ${...} throws NumberFormatException out of search after the earlier fields
		// are already set.
		CommonMonitorThread.WasInfo.webThreadMaxCnt = Integer.parseInt(this.ajpMaxConnection);
		CommonMonitorThread.WasInfo.threadMaxCnt = Integer.parseInt(this.maxConnection);
		CommonMonitorThread.WasInfo.listenPort = Integer.parseInt(this.httpPort);
		CommonMonitorThread.WasInfo.ajPPort = Integer.parseInt(this.ajpPort);
    }
    
    /**
     * Formats one "label :value" line per field for the info log that search writes.
     */
    public String toString()
    {
        StringWriter writer = new StringWriter();
        PrintWriter buffer = new PrintWriter(writer);
        
        buffer.print("isStandalone :");
        buffer.println( this.isStandalone);
        buffer.print("isDomain :");
        buffer.println(this.isDomain);
        buffer.print("jbossHome :");
        buffer.println(this.jbossHome);
        buffer.print("logDir :");
        buffer.println(this.logDir);
        buffer.print("containerName :");
        buffer.println(this.containerName);
        buffer.print("jbossVersion :");
        buffer.println(this.jbossVersion);
        buffer.print("ajpPort :");
        buffer.println(this.ajpPort);
        buffer.print("ajphttpExecutor :");
        buffer.println(this.ajphttpExecutor);
        buffer.print("ajpMaxConnection :");
        buffer.println(this.ajpMaxConnection);
        buffer.print("httpPort :");
        buffer.println(this.httpPort);
        buffer.print("httpExecutor :");
        buffer.println(this.httpExecutor);
        buffer.print("maxConnection :");
        buffer.println(this.maxConnection);
        
        return writer.toString();
    }
    
    private void setVersion()
    {
        String cmd ="";
        String fileName ="";
        // Picks standalone.sh or standalone.bat by platform; the script is then run directly with
        // -version passed as a separate argument.
        if(Config.isUnix) {
        	
        	cmd = this.jbossHome + File.separator +"bin" + File.separator + "standalone.sh -version";
        	fileName = this.jbossHome + File.separator +"bin" + File.separator + "standalone.sh";
        	
        } else {
        	
        	cmd = this.jbossHome + File.separator +"bin" + File.separator + "standalone.bat -version";
        	fileName = this.jbossHome + File.separator +"bin" + File.separator + "standalone.bat";        	        	
        }
        
        // If the script is missing, jbossVersion keeps "Unknown".
        if(FileUtil.isFileExists(fileName) ==false) return;

        
        Runtime rt = Runtime.getRuntime();
        Process ps = null;
        BufferedReader r = null;
        
        try {
        	
        	
            // Only standard output is read, and the child process is destroyed after that output
            // has been fully read.
            ps= rt.exec(new String[] { fileName, "-version" });
        	        
            r = new BufferedReader(new InputStreamReader(ps.getInputStream()));

            String line;            
            while ((line = r.readLine()) != null) 
            {
            	// Only lines containing stdout and not Modules are inspected. For a line ending
            	// "JBoss EAP 6.4.0.GA (AS 7.5.0)", the text starts four characters after the E of
            	// EAP, ends before the space that precedes the last (, and trims to 6.4.0.GA. A
            	// later matching line overwrites an earlier one.
            	int posVersion = line.indexOf("stdout");
            	if(posVersion > -1 ) {
            		if(line.indexOf("Modules") > -1) {
            			continue;
            		}
            		int release = line.indexOf("EAP");
                	if( release > -1) 
                	{
                		int releasePOS = line.lastIndexOf("(");
                		// Keeps releasePOS-1 at or above release+4, so the substring bounds are
                		// never reversed.
                		if(releasePOS > release + 4) 
                		{
                			line = line.substring(release+4,releasePOS-1);
                			this.jbossVersion = line.trim();
                		}
                	}
            	}
            }
            
            ps.getInputStream().close();

            if(ps != null) {
            	ps.destroy();
            }
            
        } catch (IOException e) {
        	Logger.error(Util.excpetionToStacktraceString(e));
        } finally {
        	try {
        		if(r != null) r.close();
        	} catch(IOException e) {
        		Logger.error(Util.excpetionToStacktraceString(e));
        	}
        }
        
    }
    
	/**
	 * Reads the active configuration file line by line rather than as XML and fills the AJP and
	 * HTTP fields from self-closing connector or socket-binding elements.
	 */
	private void setWebInfo()
	{

    	BufferedReader br = null;
		try {
			
			String jbossConfigFile = "";
			// Domain mode always reads domain.xml; with neither mode set, the method leaves every
			// field at its default.
			if(this.isStandalone) {
				jbossConfigFile = this.jbossHome + File.separator +"standalone" + 
				File.separator + "configuration" + File.separator + this.standardDefaultConf;				
			} else {
				if(this.isDomain) {
					jbossConfigFile = this.jbossHome + File.separator +"domain" + 
					File.separator + "configuration" + File.separator + "domain.xml";	
				} else {
					return;
				}
			}
		
	        File webConfigFile = new File(jbossConfigFile);
	        if(!webConfigFile.exists()) return;
	
	        String lineStr = null;
	        String connectPortLine0 = null;
	        boolean isAnnotation = false;
	        
			br = new BufferedReader(new FileReader(webConfigFile));			
			while ((lineStr = br.readLine()) != null)
			{
				lineStr = lineStr.trim();
				
				// Comments are tracked only when a trimmed line starts with <!--. The line
				// containing --> is skipped as a whole, so a one-line comment is dropped, and any
				// element after --> on that line is missed.
				if(lineStr.startsWith("<!--")) isAnnotation = true;        	        	
	        	if(isAnnotation && lineStr.indexOf("-->") >-1) 
	        	{
	        		isAnnotation = false;
	        		continue;
	        	}
	        	
	        	if(isAnnotation) continue;
	        	
	        	// An element may span lines: its first line is kept, and later lines are appended
	        	// with a space until one ends with />. A new opening line replaces anything
	        	// accumulated, so an enclosing tag such as socket-binding-group, which never
	        	// self-closes, is discarded.
	        	if(lineStr.startsWith("<socket-binding") || lineStr.startsWith("<connector")) 
	        	{	
	        		connectPortLine0 = lineStr;
	        	}
        		
	        	if( connectPortLine0 != null) 
	        	{
	        		if(lineStr.endsWith("/>")) 
	        		{
	        			// A single-line element equals its own first line and so is not appended
	        			// twice.
	        			if(!connectPortLine0.equals(lineStr)) { 
	        				connectPortLine0 = connectPortLine0 + " " + lineStr;
	        			}        			
	        			// Any element whose text contains ajp is taken as the AJP binding and
	        			// never reaches the http branch.
	        			if(connectPortLine0.indexOf("ajp") > -1)
	        			{
	        				String [] lineArr = connectPortLine0.split(" ");
	        				for(int i=0;i < lineArr.length;i++) 
	        				{
	        					// Each attribute token has />, spaces and quotes stripped, then
	        					// its prefix cut by length: port="8009"/> becomes port=8009, and
	        					// substring(5) leaves 8009. The port may also be a ${...}
	        					// expression, which is resolved through system properties.
	        					if(lineArr[i].toLowerCase().indexOf("port") > -1) 
	        					{
	        						String tmp = Util.replace(lineArr[i], "/>", " ");
	        		        		tmp = Util.replace(tmp, " ", "");
	        		        		tmp = Util.replace(tmp, "\"", "");
	        		        		
	        		        		this.ajpPort = resolveExpression(tmp.substring(5));
	        		        		
	        		        		// The resolved AJP port is also handed to WebPredict.
	        		        		WebPredict.getIntance().setAjpWebPort(this.ajpPort);	    	        		    		
	        					} 
	        					else if(lineArr[i].toLowerCase().indexOf("executor")> -1) 
	        					{
	        						String tmp = Util.replace(lineArr[i], "/>", " ");
	        		        		tmp = Util.replace(tmp, " ", "");
	        		        		tmp = Util.replace(tmp, "\"", "");
	        		        		
	        		        		// substring(9) drops executor=, and substring(16) below drops
	        		        		// max-connections=.
	        		        		this.ajphttpExecutor = tmp.substring(9);
	        					} 
	        					else if(lineArr[i].toLowerCase().indexOf("max-connections") > -1) 
	        					{
	        						String tmp = Util.replace(lineArr[i], "/>", " ");
	        		        		tmp = Util.replace(tmp, " ", "");
	        		        		tmp = Util.replace(tmp, "\"", "");
	        		        		
	        		        		this.ajpMaxConnection = tmp.substring(16);
	        					}
	        				}
	        				
	        			} else if( connectPortLine0.indexOf("http") > -1) 
	        			{
	        				String [] lineArr = connectPortLine0.split(" ");
	        				// Ports and limits are taken only from tokens after a name="http"
	        				// token. An element named https, whose text also contains http, is
	        				// therefore skipped.
	        				boolean findNameHttp = false;
	        				for(int i=0;i < lineArr.length;i++) 
	        				{
	        					if(lineArr[i].toLowerCase().indexOf("name") > -1) 
	        					{
	        						String tmp = Util.replace(lineArr[i], "/>", " ");
	        		        		tmp = Util.replace(tmp, " ", "");
	        		        		tmp = Util.replace(tmp, "\"", "");
	        		        		
	        		        		String httpName = tmp.substring(5);
	        		        		if(httpName.equals("http")) findNameHttp = true;                		
	        					}
	        					
	        					if(findNameHttp)
	        	        		{
	        						if(lineArr[i].toLowerCase().indexOf("port") > -1) 
	        	        			{
		        						String tmp = Util.replace(lineArr[i], "/>", " ");
		        		        		tmp = Util.replace(tmp, " ", "");
		        		        		tmp = Util.replace(tmp, "\"", "");
		        		        		
		        		        		this.httpPort = resolveExpression(tmp.substring(5));
	        	        			} 
	        	        			else if(lineArr[i].toLowerCase().indexOf("executor")> -1) 
	        	        			{
	        	        				String tmp = Util.replace(lineArr[i], "/>", " ");
		        		        		tmp = Util.replace(tmp, " ", "");
		        		        		tmp = Util.replace(tmp, "\"", "");
		        		        		
		        		        		this.httpExecutor = tmp.substring(9);
	        	        			} 
	        	        			else if(lineArr[i].toLowerCase().indexOf("max-connections") > -1) 
	        	        			{
	        	        				String tmp = Util.replace(lineArr[i], "/>", " ");
		        		        		tmp = Util.replace(tmp, " ", "");
		        		        		tmp = Util.replace(tmp, "\"", "");
		        		        		
		        		        		this.maxConnection = tmp.substring(16);
	        	        			}
	        	        		}
	        				}
	        			}
	        			// Resets after every complete element, whether or not it matched.
	        			connectPortLine0 = null;
	        		} 
	        		else 
	        		{
	        			if(!connectPortLine0.equals(lineStr)) { 
	        				connectPortLine0 = connectPortLine0 + " " + lineStr;
	        			}
	        		}
	        	}  
			}            	
	        
		} catch(Exception e) {			
			// Any read or parse failure, including a token too short for its substring, stops the
			// scan; values already found are kept and only the message is logged.
			Logger.error("CommonMonitorThread.setJeusWebInfo : " + e.getMessage(),false);
		} finally {
			try {
				// When the file was never opened, br is null; the exception from close is
				// swallowed along with any other close failure.
				br.close();
			}catch(Exception e) {}
		}
	}
	
	/**
	 * Returns the max-threads count of the thread pool named inHttpExecutorName. It returns null
	 * when the name is "Unknown", no mode is set, the file is missing or no such count is found.
	 */
	private String getThreadPoolMaxCount(String inHttpExecutorName)
	{
		if(inHttpExecutorName.equals("Unknown")) return null;
		
		String result = null;
    	BufferedReader br = null;
		try {
			
			String jbossConfigFile = "";
			if(this.isStandalone) {
				jbossConfigFile = this.jbossHome + File.separator +"standalone" + 
				File.separator + "configuration" + File.separator + this.standardDefaultConf;				
			} else {
				if(this.isDomain) {
					jbossConfigFile = this.jbossHome + File.separator +"domain" + 
					File.separator + "configuration" + File.separator + "domain.xml";	
				} else {
					return null;
				}
			}
		
	        File webConfigFile = new File(jbossConfigFile);
	        if(!webConfigFile.exists()) return null;
	
	        String lineStr = null;
	        String connectPortLine0 = null;
	        boolean isAnnotation = false;
	        boolean httpNameFind = false;
	        
			br = new BufferedReader(new FileReader(webConfigFile));			
			while ((lineStr = br.readLine()) != null)
			{
				lineStr = lineStr.trim();
				
				if(lineStr.startsWith("<!--")) isAnnotation = true;        	        	
	        	if(isAnnotation && lineStr.indexOf("-->") >-1) 
	        	{
	        		isAnnotation = false;
	        		continue;
	        	}
	        	
	        	if(isAnnotation) continue;
	        	
	        	// A closing pool tag clears the flag before the opening check below, so a
	        	// max-threads line after one pool's end never counts for it.
	        	if(lineStr.startsWith("</unbounded-queue-thread-pool") || lineStr.startsWith("</bounded-queue-thread-pool")) httpNameFind = false;
	        	// a pool's opening line names it, even when its max-threads comes next
	        	if(lineStr.startsWith("<unbounded-queue-thread-pool") || lineStr.startsWith("<bounded-queue-thread-pool")) httpNameFind = lineStr.indexOf("name=\"" + inHttpExecutorName + "\"") > -1;
	        	
	        	// Pool opening lines and max-threads lines start accumulation the same way as in
	        	// setWebInfo. A pool opening tag ending in > is replaced by its first max-threads
	        	// line.
	        	if(lineStr.startsWith("<unbounded-queue-thread-pool") || lineStr.startsWith("<bounded-queue-thread-pool") 
	        			|| lineStr.startsWith("<max-threads")) 
	        	{	
	        		connectPortLine0 = lineStr;
	        	}
        		
	        	if( connectPortLine0 != null) 
	        	{
	        		if(lineStr.endsWith("/>")) 
	        		{
	        			if(!connectPortLine0.equals(lineStr)) { 
	        				connectPortLine0 = connectPortLine0 + " " + lineStr;
	        			}
	        			// Only a pool element that self-closes within its accumulated text reaches
	        			// this branch. Its name token, after stripping />, > and quotes, sets the
	        			// flag when it equals the requested executor.
	        			if((connectPortLine0.indexOf("bounded-queue-thread-pool") > -1) || 
	        					(connectPortLine0.indexOf("unbounded-queue-thread-pool")>-1)) 
	        			{
	        				String [] lineArr = connectPortLine0.split(" ");
	        				for(int i=0;i < lineArr.length;i++) 
	        				{
	        					if(lineArr[i].toLowerCase().indexOf("name") > -1) 
	        					{
	        						String tmp = Util.replace(Util.replace(lineArr[i], "/>", " "), ">", "");
	        		        		tmp = Util.replace(tmp, " ", "");
	        		        		tmp = Util.replace(tmp, "\"", "");
	        		        		
	        		        		String matcHttpExecutor = tmp.substring(5);
	        		        		if(inHttpExecutorName.equals(matcHttpExecutor) ) 
	        		        		{
	        		        			httpNameFind = true;
	        		        		}
	        					} 
	        				}	        				
	        			} 
	        			else 
	        			{
	        				// A max-threads element counts only once a pool named like the
	        				// requested executor has been seen. The flag stays set until that
	        				// pool's closing tag is read.
	        				if( httpNameFind && (connectPortLine0.indexOf("max-threads") > -1))
	        				{
	        					String [] lineArr = connectPortLine0.split(" ");
		        				for(int i=0;i < lineArr.length;i++) 
		        				{
		        					if(lineArr[i].toLowerCase().indexOf("count") > -1) 
		        					{
		        						String tmp = Util.replace(lineArr[i], "/>", " ");
		        		        		tmp = Util.replace(tmp, " ", "");
		        		        		tmp = Util.replace(tmp, "\"", "");
		        		        		
		        		        		// For count="25"/>, stripping leaves count=25, and
		        		        		// substring(6) gives 25; a later match overwrites an
		        		        		// earlier one.
		        		        		result = tmp.substring(6);
		        					} 
		        				}	        	        		        
	        				}
	        			}
	        			connectPortLine0 = null;
	        		} 
	        		else 
	        		{
	        			if(!connectPortLine0.equals(lineStr)) { 
	        				connectPortLine0 = connectPortLine0 + " " + lineStr;
	        			}
	        		}
	        	}  
			}            	
	        
		} catch(Exception e) {			
			// Failures end the scan, and whatever count was found before them is returned.
			Logger.error("Thread pool Check : " + e.getMessage(),false);
		} finally {
			try {
				br.close();
			}catch(Exception e) {}
		}
		
		return result;
	}
	
	/**
	 * Turns a value such as ${name:default} into the system property name, or the default.
	 */
	private static String resolveExpression(String value)
	{
		// Anything not wrapped in ${ and } is returned unchanged, for example a literal 8080.
		if(!value.startsWith("${") || !value.endsWith("}")) return value;
		String expr = value.substring(2, value.length() - 1);
		// Splits at the first colon and returns the property's value: ${jboss.http.port:8080}
		// looks up jboss.http.port and falls back to 8080.
		int posColon = expr.indexOf(":");
		// Without a default, an unset property yields the original ${...} text.
		if(posColon < 0) return System.getProperty(expr, value);
		return System.getProperty(expr.substring(0, posColon), expr.substring(posColon + 1));
	}
	
	/**
	 * After any call exactly one of isStandalone and isDomain is true; before the first call both
	 * are false.
	 */
	public void setRunTimeMode(boolean inStandalone)
	{
		if(inStandalone) {
			this.isStandalone = true;
			this.isDomain = false;
		} else {
			this.isStandalone = false;
			this.isDomain = true;
		}		
	}
	
	/**
	 * Returns the executor name parsed from the AJP element (ajphttpExecutor), which stays
	 * "Unknown" until setWebInfo finds one.
	 */
	public String getHttpExectorName() {
		return this.ajphttpExecutor;
	}
	
	/**
	 * Stays "-1" until setWebInfo finds a binding named http.
	 */
	public String getHttpPort() {
		return this.httpPort;
	}
}
