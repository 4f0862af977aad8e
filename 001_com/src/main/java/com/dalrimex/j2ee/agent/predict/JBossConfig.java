/*
 * Discovers the running JBoss server's home, mode, container name, version, ports and thread pool
 * limits, and stores the results in CommonMonitorThread.WasInfo. search is the entry point. It
 * reads system properties to choose standalone or domain mode, and that choice decides which
 * configuration XML readConnectorConfig and readThreadPoolCount scan line by line.
 * readConnectorConfig fills the ports and executor names, readThreadPoolCount turns an executor
 * name into a max-threads count, and detectVersion runs the launch script with -version. All
 * results are instance fields of one shared object, so the getters return defaults until search
 * has run.
 */
package com.dalrimex.j2ee.agent.predict;

import com.dalrimex.j2ee.agent.jvm.GcInfo;
import com.dalrimex.j2ee.agent.config.Config;
import com.dalrimex.j2ee.agent.log.Logger;
import com.dalrimex.j2ee.agent.thread.CommonMonitorThread;
import com.dalrimex.j2ee.agent.util.FileOps;
import com.dalrimex.j2ee.agent.util.Util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Detects JBoss home, version, ports and thread pool sizes and publishes them to CommonMonitorThread.WasInfo.
 */
public class JBossConfig
{

	private String jbossHome = "Unknown";
	private String jbossVersion = "Unknown";
	private String containerName = "Unknown";
	
	 
	private boolean isStandalone  =false; 
	private boolean isDomain=false;
	
	/**
	 * The "-1" ports and "200" limits are fallbacks that stay when nothing is found, and search
	 * later parses them as integers.
	 */
	private String  ajpPort = "-1";
	private String  logDir="Unknown";
	
	private String  ajpHttpExecutor  = "Unknown"; 
	private String  ajpMaxConnection = "200";
	
	private String  httpPort = "-1";
	private String  httpMaxConnection = "200";
	private String  httpExecutor  = "Unknown";
	
	/**
	 * Used when the command line names no standalone*.xml file.
	 */
	private String standaloneConfigName="standalone-ha.xml"; 
	
	
	/**
	 * Created eagerly, so getIntance returns this same object on every call.
	 */
	private static JBossConfig instance =new JBossConfig();
	public static JBossConfig getIntance(){
		if(instance ==null)
			return new JBossConfig();
		return instance;
	}
	
	
	public void search()
	{
		
		jbossHome = System.getProperty("jboss.home.dir");
		// Without jboss.home.dir the method returns before touching WasInfo, so any earlier values
		// there remain.
		if (jbossHome == null) return;
		
		String configPath = "";
		// A "[Standalone]" property means standalone mode. Otherwise, when Config.isJDK5678 is
		// set, the "-D[Server:" argument means domain mode. If neither applies, both mode flags
		// stay false and the two config readers return without reading a file.
		if (System.getProperty("[Standalone]") != null) {
			containerName= "Standalone";
			setRunTimeMode(true);
		} else if(Config. isJDK5678){
			String serverName = GcInfo.getInstance().findArgumentWithPrefix("-D[Server:");
		    int idx = serverName.indexOf(":");
		    // Takes the text between the first colon and the last character, so
		    // "-D[Server:server-one]" yields "server-one".
		    if (idx > -1) containerName = serverName.substring(idx + 1, serverName.length() - 1);
		    setRunTimeMode(false);
		} 
		if(isStandalone){
	    	try {
				String [] s=System.getProperty("sun.java.command").split(" ");
				for(int i=0;i<s.length;i++){
					// Accepts tokens such as "standalone-full.xml". A token like
					// "--server-config=x.xml" does not start with "standalone" and is ignored, and
					// the last matching token wins.
					if(s[i].lastIndexOf("xml")>-1 && s[i].startsWith("standalone")){
						standaloneConfigName=s[i];
				
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
	    }
		String threadPool;
		
		threadPool=System.getProperty("jboss.server.log.dir");
		if(threadPool!=null)
			logDir=threadPool;
		
		
		// This must run before the two pool lookups because it sets the executor names they search
		// for.
		readConnectorConfig();
		threadPool = readThreadPoolCount(ajpHttpExecutor);
        if(threadPool!=null)
        	ajpMaxConnection = threadPool;
        
        threadPool = readThreadPoolCount(httpExecutor);
        if(threadPool!=null)
        	httpMaxConnection = threadPool;

        detectVersion();
        Logger.info(toString()); 
        
    	CommonMonitorThread.WasInfo.homeDir = jbossHome;  				
    	CommonMonitorThread.WasInfo.wasGubun = 4;
    	CommonMonitorThread.WasInfo.productName = "JBOSS";
		CommonMonitorThread.WasInfo.logDir = logDir; 
		CommonMonitorThread.WasInfo.containerName = containerName;
		CommonMonitorThread.WasInfo.productVersion = jbossVersion; 
		// webThreadMaxCnt receives the AJP limit and threadMaxCnt the HTTP limit; parseInt needs
		// these strings to be numeric.
		CommonMonitorThread.WasInfo.webThreadMaxCnt = Integer.parseInt(ajpMaxConnection);
		CommonMonitorThread.WasInfo.threadMaxCnt = Integer.parseInt(httpMaxConnection); 
		CommonMonitorThread.WasInfo.listenPort = Integer.parseInt(httpPort);
		CommonMonitorThread.WasInfo.ajPPort = Integer.parseInt(ajpPort);
	}
	
	public String toString()
	{
		StringWriter str=new StringWriter();
		PrintWriter out=new PrintWriter(str);
		out.print("isStandalone :");
		out.println(isStandalone);
		out.print("isDomain :");
		out.println(isDomain);
		out.print("jbossHome :");
		out.println(jbossHome);
		out.print("logDir :");
		out.println(logDir);
		
		out.print("containerName :");
		out.println(containerName);
		out.print("jbossVersion :");
		out.println(jbossVersion);
		out.print("ajpPort :");
		out.println(ajpPort);
		out.print("ajphttpExecutor :");
		out.println(ajpHttpExecutor);
		out.print("ajpMaxConnection :");
		out.println(ajpMaxConnection);
		
		out.print("httpPort :");
		out.println(httpPort);
		out.print("httpExecutor :");
		out.println(httpExecutor);
		out.print("maxConnection :");
		out.println(httpMaxConnection);
		
		 
		return str.toString();
	}
	
	private void detectVersion()
	{
		String standaloneCommand = "";
		String binCommand = "";
		// Config.isUnix selects the .sh or the .bat launcher, and exec runs binCommand with
		// "-version" as a separate argument.
		if(Config.isUnix)
		{
			standaloneCommand = jbossHome + File.separator + "bin" + File.separator + "standalone.sh -version";
			binCommand = jbossHome+ File.separator + "bin" + File.separator + "standalone.sh";
		}
		else
		{
			standaloneCommand = jbossHome + File.separator + "bin" + File.separator + "standalone.bat -version";
			binCommand = jbossHome+ File.separator + "bin" + File.separator + "standalone.bat";
		}
		
		// When FileOps.exists2 rejects the launcher path, jbossVersion keeps "Unknown".
		if(!FileOps.exists2(binCommand)) return;

		
		BufferedReader reader = null;
		Runtime runtime = Runtime.getRuntime();
		Process process = null;

		try
		{
			process = runtime.exec(new String[] { binCommand, "-version" });
			reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
			String readLine = "";
			while((readLine = reader.readLine()) != null)
			{ 
				// Only lines containing "stdout" and not mentioning "Modules" are examined.
				if(readLine.indexOf("stdout")<=-1  || readLine.indexOf("Modules") >-1 ) continue;
				int idx = readLine.indexOf("EAP");
				if (idx > -1)
				{
					int idx2 = readLine.lastIndexOf("(");
					if (idx2 > idx + 4)
					{
						// Skips the four characters of "EAP " and stops before the space in front
						// of the last "(", so "... EAP v (detail)" gives "v". When the "(" is too
						// close to "EAP", the version stays unchanged but the loop still stops.
						jbossVersion = readLine.substring(idx + 4, idx2-1).trim(); 
					}
					// stop at the first version line
					break;
				} 
			}//end while	
			process.getInputStream().close();
			if(process!=null) process.destroy();	
		}
		catch(IOException ex)
		{
			Logger.error(Util.excpetionToStacktraceString(ex));
		}
		finally
		{
			try
			{
				if(reader!=null) reader.close();  
			}
			catch(IOException ex)
			{
				Logger.error(Util.excpetionToStacktraceString(ex));
			}
		}
	}
	
	/**
	<socket-binding name="ajp" port="8009"/>
    <executor name="ajp-executor" />
    <socket-binding name="http" port="8080"/>
    <executor name="standard" />
    */
	private void  readConnectorConfig()
	{  
 
		BufferedReader br = null;
		try
		{
			// Standalone mode reads standalone/configuration/<standaloneConfigName>, and domain
			// mode reads domain/configuration/domain.xml.
			String filePath = "";
			if(isStandalone)
				filePath= jbossHome+ File.separator + "standalone" + File.separator+"configuration" + File.separator + standaloneConfigName;
			else if ( isDomain )
				filePath= jbossHome+ File.separator + "domain" + File.separator+"configuration" + File.separator + "domain.xml" ;			
			else
				return ;
			File configFile = new File(filePath);

			if ( configFile.exists() )
			{
				String readLine = null;
				String connectorReadLine = null;
				boolean isAcceptor = false;

				br = new BufferedReader(new FileReader(configFile));
				while ((readLine = br.readLine()) != null)
				{
					readLine = readLine.trim();

					// A trimmed line that begins with "<!--" starts skipping. The line containing
					// "-->" ends the skip and is itself skipped, so one-line comments are dropped
					// too. A comment that starts mid-line is not detected.
					if (readLine.startsWith("<!--")) isAcceptor = true;
					if (isAcceptor && readLine.indexOf("-->") > -1)
					{
						isAcceptor = false;
						continue;
					}
					if (isAcceptor) continue;
					 

					// A socket-binding or connector line starts a buffer, and later lines are
					// appended until one ends with "/>", so a tag split over several lines is
					// parsed as one string.
					if (readLine.startsWith("<socket-binding") || readLine.startsWith("<connector") )
					{
						connectorReadLine = readLine; 
					}

					if (connectorReadLine != null)
					{
						if (readLine.endsWith("/>"))
						{
							if (!connectorReadLine.equals(readLine)) connectorReadLine = connectorReadLine + " " + readLine;

							// Any "ajp" in the buffer is checked before "http", so a tag
							// mentioning both goes to the AJP branch.
							if ( connectorReadLine.indexOf("ajp") > -1)
							{
								String tokens[] = connectorReadLine.split(" ");

								for (int i = 0; i < tokens.length; i++)
								{
									if (tokens[i].toLowerCase().indexOf("port") > -1)
									{
										// Each token is cleaned by turning "/>" into a space,
										// removing spaces and quotes, and cutting the attribute
										// prefix. For example, port="8009"/> becomes port=8009,
										// substring(5) leaves "8009", and resolveExpression then
										// expands it if it is ${...}. The prefix "executor=" is 9
										// characters and "max-connections=" is 16.
										ajpPort = resolveExpression(Util.replace(Util.replace(Util.replace(tokens[i], "/>", " "), " ", ""), "\"", "").substring(5));
										// The resolved AJP port is also passed to WebPredict.
										WebPredict.getIntance().setAjpWebPort(ajpPort);
									}
									else if (tokens[i].toLowerCase().indexOf("executor") > -1)
									{
										ajpHttpExecutor = Util.replace(Util.replace(Util.replace(tokens[i], "/>", " "), " ", ""), "\"", "").substring(9);
									}
									else if (tokens[i].toLowerCase().indexOf("max-connections") > -1)
									{
										ajpMaxConnection = Util.replace(Util.replace(Util.replace(tokens[i], "/>", " "), " ", ""), "\"", "").substring(16);
									}
								}
							}
							else if ( connectorReadLine.indexOf("http") > -1)
							{
							    //socket-binding 
							    //name="http" port="8080"   name="https" port="8443"   
							    //connector			scheme="http" protocol="HTTP/1.1" socket-binding="ajp" 
							    String tokens[] = connectorReadLine.split(" ");
								// A name="http" token sets this flag and it stays set for the rest
								// of the tag, so port must come after name. A name of "https" does
								// not match.
								boolean isHttpPort = false;
								for (int i = 0; i < tokens.length; i++)
								{
                                        if (tokens[i].toLowerCase().indexOf("name") > -1  ){ 
                                        		String value=Util.replace(Util.replace(Util.replace(tokens[i], "/>", " "), " ", ""), "\"", "").substring(5); 
                                        		if ( value.equals("http"))  isHttpPort= true ;											
                                     	} 

									if (isHttpPort){
										if (tokens[i].toLowerCase().indexOf("port") > -1)
										{
											httpPort = resolveExpression(Util.replace(Util.replace(Util.replace(tokens[i], "/>", " "), " ", ""), "\"", "").substring(5));
										}
										else if (tokens[i].toLowerCase().indexOf("executor") > -1)
										{
											httpExecutor = Util.replace(Util.replace(Util.replace(tokens[i], "/>", " "), " ", ""), "\"", "").substring(9);
										}
										else if (tokens[i].toLowerCase().indexOf("max-connections") > -1)
										{
											httpMaxConnection = Util.replace(Util.replace(Util.replace(tokens[i], "/>", " "), " ", ""), "\"", "").substring(16);
										}
									}
								}
							}
							// Clearing the buffer makes the next socket-binding or connector line
							// start fresh.
							connectorReadLine = null;
						}
						else
						{
							if (!connectorReadLine.equals(readLine)) 
								connectorReadLine = connectorReadLine + " " + readLine;
						}
					} 

					
				}
			} 
		}
		catch (Exception e)
		{
			// On an exception the error is logged and any fields already filled keep their values.
			Logger.error("CommonMonitorThread.setJeusWebInfo : " + e.getMessage(), false);
		}
		finally
		{
			try
			{
				br.close();
			} catch (Exception e)
			{
			}
		}
	}
	
	/*=========================================================================================== 
	 * ThreadExecutor 를 설정하고, 선언된 Pool중 Configname과 일치하는 Pool의  MaxThreadCount 함께 읽기..
	 * 
	 * <bounded-queue-thread-pool name="http">
	 * 		<max-threads count="400"/> 
	 * </bounded-queue-thread-pool>
	 =*/
	private String readThreadPoolCount(String configName)
	{
		// "Unknown" means readConnectorConfig found no executor attribute, so there is no pool to
		// look up.
		if(configName.equals("Unknown"))
			return null;

		BufferedReader br = null;
		String result=null;
		
		try
		{
			String filePath = "";
			if(isStandalone)
				filePath= jbossHome+ File.separator + "standalone" + File.separator+"configuration" + File.separator + standaloneConfigName ;			
			else if ( isDomain )
				filePath= jbossHome+ File.separator + "domain" + File.separator+"configuration" + File.separator + "domain.xml" ;			
			else
				return null ;
			File configFile = new File(filePath);
			if ( configFile.exists() )
			{
				 
				String readLine = null;
				String threaPoolReadLine = null;
				boolean isAcceptor = false;
				boolean isExecutorNameIsSame = false;
				
				br = new BufferedReader(new FileReader(configFile));
				while ((readLine = br.readLine()) != null)
				{
					readLine = readLine.trim(); 
					if (readLine.startsWith("<!--")) isAcceptor = true;
					if (isAcceptor && readLine.indexOf("-->") > -1)
					{
						isAcceptor = false;
						continue;
					}
					if (isAcceptor) continue; 

					// a pool's opening line names it, even when its max-threads comes next
					if (readLine.startsWith("<unbounded-queue-thread-pool") || readLine.startsWith("<bounded-queue-thread-pool"))
						isExecutorNameIsSame = readLine.indexOf("name=\"" + configName + "\"") > -1;

					// A max-threads line replaces the buffer instead of extending it, which is why
					// the flag is decided from the pool's opening line beforehand. For
					// <bounded-queue-thread-pool name="http"> followed by <max-threads
					// count="400"/>, the first line sets the flag and the second is read in the
					// else branch.
					if ((readLine.startsWith("<unbounded-queue-thread-pool") || 
						 readLine.startsWith("<bounded-queue-thread-pool")  ||
						 readLine.startsWith("<max-threads"))
						 )
					{
						threaPoolReadLine = readLine;
					}

					if (threaPoolReadLine != null)
					{
						if (readLine.endsWith("/>"))
						{
							if (!threaPoolReadLine.equals(readLine)) threaPoolReadLine = threaPoolReadLine + " " + readLine;

							// "bounded-queue-thread-pool" is also a substring of
							// "unbounded-queue-thread-pool", so both kinds match. This branch is
							// reached when a child line ending in "/>" is appended to a buffered
							// opening line, and it can only set the flag, never clear it.
							if (threaPoolReadLine.indexOf("bounded-queue-thread-pool") > -1 ||
								threaPoolReadLine.indexOf("unbounded-queue-thread-pool") > -1	)
							{
								String tokens[] = threaPoolReadLine.split(" ");

								for (int i = 0; i < tokens.length; i++)
								{
									// The flag is set again at each pool's opening line.
									if (tokens[i].toLowerCase().indexOf("name") > -1 && configName.equals(Util.replace(Util.replace(Util.replace(Util.replace(tokens[i], "/>", " "), ">", ""), " ", ""), "\"", "").substring(5)))
										isExecutorNameIsSame = true;
								}
							}
							else if (isExecutorNameIsSame)
							{
								if(threaPoolReadLine.indexOf("max-threads") > -1)
								{
									String tokens[] = threaPoolReadLine.split(" ");
									for (int i = 0; i < tokens.length; i++)
									{
										if (tokens[i].toLowerCase().indexOf("count") > -1)
										{
											// count="400"/> becomes count=400 and substring(6)
											// gives "400". A later max-threads line read before
											// the next pool opening overwrites it.
											result = Util.replace(Util.replace(Util.replace(tokens[i], "/>", " "), " ", ""), "\"", "").substring(6);
										}				         		  	
									}
								}
							}
							threaPoolReadLine = null;
						}
						else
						{
							if (!threaPoolReadLine.equals(readLine)) threaPoolReadLine = threaPoolReadLine + " " + readLine;
						}
					} 
				}
			} 
		}
		catch (Exception e)
		{
			Logger.error("Thread pool Check : " + e.getMessage(), false);
		}
		finally
		{
			try
			{
				br.close();
			} catch (Exception e)
			{
			}
		}
		return result;
	}  
	
	/**
	 * Turns a value such as ${name:default} into the system property name, or the default.
	 */
	private static String resolveExpression(String value)
	{
		// A value not wrapped in ${...} is returned unchanged.
		if(!value.startsWith("${") || !value.endsWith("}")) return value;
		String expr = value.substring(2, value.length() - 1);
		int posColon = expr.indexOf(":");
		// Without a colon, an unset property yields the original "${name}" text.
		if(posColon < 0) return System.getProperty(expr, value);
		// "${jboss.http.port:8080}" returns the jboss.http.port property, or "8080" when that
		// property is unset.
		return System.getProperty(expr.substring(0, posColon), expr.substring(posColon + 1));
	}
	
	public void setRunTimeMode(boolean isStandalone)
	{
		// The two mode flags are always set as opposites.
		if ( isStandalone ) {
			this.isStandalone = true;
			this.isDomain = false;
		} else {
			this.isStandalone = false;
			this.isDomain = true;
		}
	}
	
	public String getHttpExectorName()
	{
		return ajpHttpExecutor;
	}
	
	public String getHttpPort()
	{
		return httpPort;
	}

	
	
	
}
