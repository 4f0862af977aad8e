/*
 * Discovers the JEUS server settings this agent runs under and publishes them into
 * CommonMonitorThread.WasInfo and the web and WAS predictors. search() reads the jeus.home and
 * jeus.baseport system properties, then runs steps that each feed the next: a vhost file gives the
 * virtual host name and the version flags, JEUSMain.xml under that host gives the container and
 * servlet engine names, WEBMain.xml under the engine's folder fills webListenerInfo, and jeusadmin
 * -version gives the product version. The XML files are scanned line by line with flags, not
 * parsed, so each tag must start its own trimmed line. webListenerInfo outlives search so the two
 * public overloads can later add per-thread maxima, marking each listener with CHECK so it counts
 * once.
 */
package com.dalrimex.j2ee.agent.predict;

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
import java.util.Set;

public class JeusConfig {
	
	/**
	 * Replaced by the jeus.baseport system property in search; the vhost lookups match entries by
	 * whether they contain this text.
	 */
	private String basePort = "Unknown";
	private String jeusHome = "Unknown";
	private String containerName = "Unknown";
	/**
	 * Servlet engine name from JEUSMain.xml; if none is found it stays Unknown, and WEBMain.xml is
	 * then looked for under a folder named vhost_servlet_Unknown.
	 */
	private String engineName = "Unknown";
	/**
	 * Replaced from jeusadmin output only when a vhost file was found; otherwise Unknown is
	 * published as the product version.
	 */
	private String jeusVersion = "Unknown";

	
	/**
	 * Searched in this order, and the array index doubles as the file type, so it must stay
	 * aligned with FILE_TYPE_XML and FILE_TYPE_PROPERTIES.
	 */
	private final String[] vhostList ={ "vhost.xml" , "vhost.properties" };
	private final int FILE_TYPE_XML = 0;
	private final int FILE_TYPE_PROPERTIES =1;
	
	/**
	 * isJeus6 is set only when vhost.xml returned no host and vhost.properties exists, so both
	 * flags can be true; either one enables the version probe.
	 */
	private boolean isJeus6 = false;	/* 6버전일때 */
	private boolean isJeus5 = false; /* 5버전일때 */
	
	/**
	 * Directory name under config, or null when no vhost file maps the base port; null makes
	 * setContainerName return at once.
	 */
	private String vhostName = null;
	
	/**
	 * Web Connector Listener 설정정보를 담기 위한 MAP입니다. 
	 * 리스너 아이디 <-> 리스너 설정정보 (MAX, PORT, HTH, HOSTNAME, IP)
	 */
	private Map webListenerInfo = new HashMap();

	/*단일 인스턴스*/
	private static JeusConfig jeusInst = new JeusConfig();

	/**
	 * Returns the shared instance; the per-thread overloads read the listener map that search
	 * built on that same instance.
	 */
	public static JeusConfig getIntance() {
		if( jeusInst == null) {
			return new JeusConfig();
		} else {
			return jeusInst;
		}
	}
	
	public void search() {
		basePort = System.getProperty("jeus.baseport");
		jeusHome = System.getProperty("jeus.home");
		
		// Returning here leaves basePort and jeusHome null and publishes nothing to WasInfo.
		if(jeusHome==null||basePort==null) {
			return;
		}
		
		// The order matters: getVhostName sets vhostName and the version flags, setContainerName
		// needs vhostName and sets engineName, setWebInfo needs both names for its path, and
		// setJeusVersionInfo runs only if a version flag was set.
		vhostName = getVhostName();
		this.setContainerName(Config.getAgentName());
		this.setWebInfo();
		this.setJeusVersionInfo();
		
		// Published only after every discovery step, so these values are final for this run.
		CommonMonitorThread.WasInfo.homeDir = jeusHome;// Jeus Home
		CommonMonitorThread.WasInfo.wasGubun =2;// Gubun
		CommonMonitorThread.WasInfo.productName = "JEUS";// Product Name 
		CommonMonitorThread.WasInfo.containerName = containerName;// Container Name
		CommonMonitorThread.WasInfo.productVersion = jeusVersion; // JEUS 버전
		
		// jeus.log.home is optional; without it logDir is left as it was.
		String JeusLogHome = System.getProperty("jeus.log.home");
		if(JeusLogHome!=null) 
			CommonMonitorThread.WasInfo.logDir = JeusLogHome;
		Logger.info(toString());
	}
	
	/**
	 * JEUS VERSION 정해오기 
	 */
	private void setJeusVersionInfo() {
		// The admin script name depends on Config.isUnix: jeusadmin on Unix, jeusadmin.cmd
		// otherwise.
		if(isJeus5||isJeus6) { 
			String cmd = "";
			if(Config.isUnix) {
				cmd = jeusHome + File.separator+"bin"+File.separator + "jeusadmin";
			} else {
				cmd = jeusHome + File.separator+"bin"+File.separator + "jeusadmin.cmd";
			}
			Runtime rt = Runtime.getRuntime();
			Process ps=null;
			BufferedReader reader = null;
			try {
				// With the command given as an array, a jeusHome path containing spaces stays one
				// argument; only standard output is read.
				ps = rt.exec(new String[] { cmd, "-version" });
				reader = new BufferedReader(new InputStreamReader(ps.getInputStream()));
				String line;
				// Each output line overwrites jeusVersion until the first line holding "JEUS",
				// which ends the reading.
				while((line = reader.readLine())!=null) {
					/* "JEUS" 뒤의 문자열을 버전으로 사용하고, 없으면 줄 전체를 사용한다. */
					int versionPos = line.indexOf("JEUS");
					if(versionPos>-1) {
						// Skips JEUS and the one character after it: for the line JEUS 6.0,
						// versionPos is 0 and the result is 6.0, while a bare JEUS line gives an
						// empty string because the start is capped at the line length.
						jeusVersion = line.substring(Math.min(versionPos+5, line.length()));
						break;
					} else {
						jeusVersion = line;					
					}
				}
				// If the command prints nothing, jeusVersion keeps its previous value; exec or
				// read failures are logged and leave it unchanged too.
				ps.getInputStream().close();
				if(ps!=null) ps.destroy();
			} catch (Exception e) {
				Logger.error(e.getMessage());
			} finally {
				try {
					if(reader!=null) reader.close();
				} catch (IOException e) {}
				if(ps!=null) ps.destroy();
			}
			
		}
	}
	
	/**
	 * Multi-line dump that search logs at its end; each listener's map is printed whole, including
	 * any CHECK mark.
	 */
	public String toString() {
		
		 
		 StringWriter writer = new StringWriter();
		 PrintWriter  buffer = new PrintWriter(writer);
		 
		 buffer.print("basePort :");
		 buffer.println(basePort);
		 buffer.print("jeusHome :");
		 buffer.println(jeusHome);
		 buffer.print("vhostName :");
		 buffer.println(vhostName);
		 buffer.print("containerName :");
		 buffer.println(containerName);
		 buffer.print("engineName :");
		 buffer.println(engineName);
		 buffer.print("isJeus6 :");
		 buffer.println(isJeus6);
		 buffer.print("isJeus5 :");
		 buffer.println(isJeus5);
		 
		 if(webListenerInfo!=null) {
			 Set keys = webListenerInfo.keySet();
			 Iterator keyiter = keys.iterator();			 
			 while(keyiter.hasNext()) {
				 String key = StringUtil.objectToString(keyiter.next());
				 buffer.print("WebConn Config info[");
				 buffer.print(key);
				 buffer.print("] : ");
				 buffer.println(webListenerInfo.get(key));
			 }			 
		 } else {
			 buffer.print("webListenerInfo = null");
		 }
		 buffer.print("jeusVersion :");
		 buffer.println(jeusVersion);
		 return writer.toString();
	}
	private void setContainerName(String agentName) {
		
		if(vhostName==null) return;
		
		String JeusConfigFile = jeusHome + File.separator + "config"+File.separator+vhostName+File.separator+"JEUSMain.xml";

		BufferedReader br = null;
		String lineStr = null;
		// A line starting with <!-- opens a comment and every line is skipped until one containing
		// -->, which is skipped as well; a one-line comment is therefore skipped entirely.
		boolean isAnnotation = false;
		boolean dectectAgent = false;
		boolean bEngineContainerTag = false;
		boolean bOptionTag = false;
		boolean bEngineNameTag = false;
		// bContainerNameTag starts false and is set only at </engine-container>, so a container
		// name comes from the first <name> of an engine-container that follows a closed one, never
		// from the first in the file.
		boolean bContainerNameTag = false;
		try {
			if (isFileExists(JeusConfigFile)) {
				br = new BufferedReader(new FileReader(JeusConfigFile));
				while ((lineStr=br.readLine())!=null) {
					/* 주석에 달려있다면 한번더 끊어줘야 한다. */
					lineStr = lineStr.trim();
					if(lineStr.startsWith("<!--")) {
						isAnnotation = true;
					}
					if(isAnnotation && lineStr.indexOf("-->")>-1) {
						isAnnotation = false;
						continue;
					}
					
					if(isAnnotation) {
						continue;							
					}
					
					if(lineStr.startsWith("<engine-container>")) {
						bEngineContainerTag = true;
					}
					
					if( bContainerNameTag && bEngineContainerTag && lineStr.startsWith("<name>")) {
						containerName = Util.replace(lineStr, "<name>", "");
						containerName = Util.replace(containerName, "</name>", "");
						containerName = containerName.trim();
						bContainerNameTag = false;
					}					
					if(lineStr.startsWith("<command-option>")) {
						bOptionTag = true;
					}
					// dectectAgent is set when a command option names Config.confFileName and is
					// not cleared at </engine-container>, so once set it stays set.
					if(bOptionTag && lineStr.indexOf(Config.confFileName)>-1) {
						dectectAgent = true;
					}
					if(lineStr.startsWith("<type>servlet</type>")) {
						bEngineNameTag = true;
					}
					// The first <name> after <type>servlet</type>, once the agent's option was
					// seen, is the engine name; this ends the scan, so containerName is whatever
					// was last captured before it.
					if(bEngineNameTag && dectectAgent && lineStr.startsWith("<name>")) {
						engineName = Util.replace(lineStr, "<name>", "");
						engineName = Util.replace(engineName, "</name>", "");
						engineName = engineName.trim();
						break;
					}
					// Leaving a container clears its option and engine flags and arms
					// container-name capture for the next engine-container.
					if(lineStr.startsWith("</engine-container>")) {
						bEngineContainerTag = false;
						bOptionTag = false;
						bEngineNameTag = false;
						bContainerNameTag = true;
					}
				}
			}
		} catch (FileNotFoundException e) {
			Logger.error(Util.excpetionToStacktraceString(e));
		}catch (NumberFormatException e) {
			Logger.error(Util.excpetionToStacktraceString(e));
		} catch (IOException e) {
			Logger.error(Util.excpetionToStacktraceString(e));
		} finally {
			try {
				if(br!=null) br.close();
			} catch(Exception e) {
				Logger.error(Util.excpetionToStacktraceString(e));
			} 
		}
	}

	/**
	 * Returns the first virtual host mapped to basePort: from vhost.xml, the <virtual-name> after
	 * a <host> whose <name> line contains the port; from vhost.properties, the first key in the
	 * table's iteration order whose value contains it; otherwise null.
	 */
	private String getVhostName() {
		
		BufferedReader br = null;
		String lineStr = null;
		boolean bHostTag = false;
		boolean isAnnotation = false;
		boolean dectectBasePort = false;
		
		/* 1)VHOST.XML을 뒤져야 한다. */
		int total = this.vhostList.length;
		for(int iter=0;iter<total;iter++) {
			String VhostFileName = jeusHome + File.separator + "config"+File.separator+ this.vhostList[iter];			
			if(iter==FILE_TYPE_XML) {
				if(isFileExists(VhostFileName)) {
					// Set just because the file exists, even if no host matches; the loop then
					// goes on to vhost.properties.
					isJeus5 = true;
					try {
						br = new BufferedReader(new FileReader(VhostFileName));
						while ((lineStr=br.readLine())!=null) {
							/* 주석에 달려있다면 한번더 끊어줘야 한다. */
							lineStr = lineStr.trim();
							if(lineStr.startsWith("<!--")) {
								isAnnotation = true;
							}
							if(isAnnotation && lineStr.indexOf("-->")>-1) {
								isAnnotation = false;
								continue;
							}
							
							if(isAnnotation) {
								continue;							
							}
							
							if(lineStr.startsWith("<host>")) {
								bHostTag = true;
							}
							// Matching is by substring: port 9736 matches any name line containing
							// 9736, and after a match the next <virtual-name> line is returned.
							if(bHostTag && lineStr.startsWith("<name>") && lineStr.indexOf(basePort)>-1) {
								dectectBasePort = true;
								bHostTag = false;
							}
							if(lineStr.startsWith("<virtual-name>") && dectectBasePort) {
								String vhostName = Util.replace(lineStr, "<virtual-name>", "");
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
							br.close();
						} catch(Exception e) {
							e.printStackTrace();
						}
					}
						
				} 
			} else if((iter==FILE_TYPE_PROPERTIES)) {
				if(isFileExists(VhostFileName)) {
					isJeus6 = true;
					/* vhost.xml 파일안쓰고  프러퍼티 쓰는 버전 */
					File vHostProperty = new File(VhostFileName);
					FileInputStream in = null;
					try {
						in = new FileInputStream(vHostProperty);
						Properties configProperty = new Properties();
						configProperty.load(in);
						Set keys = configProperty.keySet();
						Iterator keyiter = keys.iterator();
						while(keyiter.hasNext()) {
							String key = StringUtil.objectToString(keyiter.next());
							String value = StringUtil.objectToString(configProperty.get(key));
							if(value.indexOf(basePort)>-1) {
								return key;
							}
						}
					} catch (FileNotFoundException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					} finally {
						try {
							if(in!=null) in.close();
						} catch(IOException e) {
							e.printStackTrace();
						}
					}
				}
			}
		}
		return null;
	}
	

	/**
	 * Checks existence only, so a directory with this name also passes.
	 */
	private boolean isFileExists(String fileName) {
		File filecheck = new File(fileName);
		return filecheck.exists();
	}

	/**
	 * Fills webListenerInfo from WEBMain.xml, then, when any listener was found, resets and
	 * recomputes both thread totals.
	 */
	private void setWebInfo() {
		
		if(jeusHome.equals("Unknown")||basePort.equals("Unknown")) {
			return;
		}
		BufferedReader br = null;
		try {
			// Example: vhost node1 and engine engine1 give
			// config/node1/node1_servlet_engine1/WEBMain.xml under jeusHome; if it is missing the
			// map stays empty and the totals are not touched.
			String engineFolderName = vhostName+"_servlet_"+this.engineName;
			String webMainConfigFile = jeusHome + File.separator + "config"+File.separator+ vhostName +File.separator+engineFolderName+File.separator+"WEBMain.xml";
			File webConfigFile = new File(webMainConfigFile);
			if(!webConfigFile.exists()) {
				return;
			}
			String lineStr = null;
			boolean bHttpListenerPort = false;
			boolean bThreadPool = false;
			boolean bWebListenerPort = false;
			boolean isAnnotation = false;
			// listenId carries over between blocks, so values are stored under the last id seen;
			// before any id the key Unknown has no map, so such values are dropped.
			String listenId = "Unknown";
			br = new BufferedReader(new FileReader(webConfigFile));
			while ((lineStr=br.readLine())!=null) {
				/* 주석에 달려있다면 한번더 끊어줘야 한다. */
				lineStr = lineStr.trim();
				if(lineStr.startsWith("<!--")) {
					isAnnotation = true;
				}
				if(isAnnotation && lineStr.indexOf("-->")>-1) {
					isAnnotation = false;
					continue;
				}
				
				if(isAnnotation) {
					continue;							
				}
				/**
				 * Thread Max Count 구해오기 위한 부분 
				 */
				if(lineStr.startsWith("<http-listener>")) {
					bHttpListenerPort = true;
				}
				
				// A repeated listener id replaces its earlier map with a new empty one.
				if(bHttpListenerPort && lineStr.startsWith("<listener-id>")) {
					listenId = Util.replace(lineStr, "<listener-id>", "");
					listenId = Util.replace(listenId, "</listener-id>", "");
					
					Map webListener = new HashMap();
					webListenerInfo.put(listenId, webListener);
				}
				
				if(bHttpListenerPort && lineStr.startsWith("<thread-pool>")) {
					bThreadPool = true;
				}
				
				// Only the first <max> after each <thread-pool> is read, and per listener the
				// first value wins because existing keys are never overwritten.
				if(bHttpListenerPort && bThreadPool && lineStr.startsWith("<max>")) {
					String threadPoolMax = Util.replace(lineStr, "<max>", "");
					threadPoolMax = Util.replace(threadPoolMax, "</max>", "");
					
					Map webInfo = (Map) webListenerInfo.get(listenId);
					if(webInfo != null) {
						if(!webInfo.containsKey("MAX")) {
							webInfo.put("MAX", threadPoolMax);
						}
					}
					bThreadPool = false; // max 받아온 후에 false로 변환해 줘야 한다. 
				}
				
				// Any <port> line inside the http-listener block is taken, not only one at its top
				// level; the first one per listener is kept.
				if(bHttpListenerPort && lineStr.startsWith("<port>") ) {
					String port = Util.replace(lineStr, "<port>", "");
					port = Util.replace(port, "</port>", "");

					Map webInfo = (Map) webListenerInfo.get(listenId);
					if(webInfo != null) {
						if(!webInfo.containsKey("PORT")) {
							webInfo.put("PORT", port);
						}
					}					
				}
				
				if(lineStr.startsWith("</http-listener>")) {
					bHttpListenerPort = false;
				}
				
				/**
				 * Web Listener 정보 가져오기 
				 */
				if(lineStr.startsWith("<webtob-listener>")) {
					bWebListenerPort = true;
				}
				
				if( bWebListenerPort && lineStr.startsWith("<listener-id>") ) {
					listenId = Util.replace(lineStr, "<listener-id>", "");
					listenId = Util.replace(listenId, "</listener-id>", "");
					
					Map webListener = new HashMap();
					webListenerInfo.put(listenId, webListener);
				}
				
				// HTH is recorded only inside webtob-listener blocks and later multiplies that
				// listener's thread max.
				if(bWebListenerPort && lineStr.startsWith("<hth-count>")) {
					String hthCount = Util.replace(lineStr, "<hth-count>", "");
					hthCount = Util.replace(hthCount, "</hth-count>", "");

					Map webInfo = (Map) webListenerInfo.get(listenId);
					if(webInfo != null) {
						if(!webInfo.containsKey("HTH")) {
							webInfo.put("HTH", hthCount);
						}
					}					
				}
				
				if(bWebListenerPort && lineStr.startsWith("<thread-pool>")) {
					bThreadPool = true;
				}
				
				if(bWebListenerPort && bThreadPool && lineStr.startsWith("<max>")) {
					String threadPoolMax = Util.replace(lineStr, "<max>", "");
					threadPoolMax = Util.replace(threadPoolMax, "</max>", "");
					
					Map webInfo = (Map) webListenerInfo.get(listenId);
					if(webInfo != null) {
						if(!webInfo.containsKey("MAX")) {
							webInfo.put("MAX", threadPoolMax);
						}
					}
					bThreadPool = false; // max 받아온 후에 false로 변환해 줘야 한다. 
				}
				
				/* Web Connector를 연결하는 경우... IP 받아오기 */
				if(bWebListenerPort && lineStr.startsWith("<webtob-address>") ) {
					String hostname = Util.replace(lineStr, "<webtob-address>", "");
					hostname = Util.replace(hostname, "</webtob-address>", "");
					String wasHostName = null;
					String wasHostIP = null;

					try {
						InetAddress addr =InetAddress.getByName(hostname);
						wasHostName =addr.getHostName();
						wasHostIP = addr.getHostAddress();
					} catch(UnknownHostException uhe) {
						/* Host를 찾지 못하면 설정된 이름을 그대로 쓰고 IP는 Unknown으로 둔다. */
						wasHostName =hostname;
						wasHostIP = "Unknown";
					} catch(Exception e) {
						
					}

					Map webInfo = (Map) webListenerInfo.get(listenId);
					if(webInfo != null ) {
						if(!webInfo.containsKey("HOSTNAME")) {
							webInfo.put("HOSTNAME", wasHostName);
						}
						if(!webInfo.containsKey("IP")) {
							webInfo.put("IP", wasHostIP);
						}
					}
				}
				
				if(lineStr.startsWith("</webtob-listener>")) {
					bWebListenerPort = false;
				}
			}
			
			// Both totals are recomputed only when at least one listener id was parsed.
			if(webListenerInfo.size()>0) {
				threadMaxThink();
				webThreadmaxThink();
			}

		} catch (Exception e) {
			Logger.error("CommonMonitorThread.Jeus WebInfo : "+e.getMessage(), false);
		} finally {
			try {
				br.close();
			} catch(Exception e) {
			}
		}
	}

	
	/**
	 * Web Thread Max Think
	 */
	private void webThreadmaxThink() {
		Set keys = webListenerInfo.keySet();
		Iterator keyiter = keys.iterator();
		// Resets the web total, then for each listener with an IP key registers the web server
		// with WebPredict and adds MAX times HTH, where an empty HTH counts as 1; for example MAX
		// 10 and HTH 3 add 30. A non-numeric value throws, which is logged and stops the loop with
		// a partial sum.
		CommonMonitorThread.WasInfo.webThreadMaxCnt = 0;
		try {
			while(keyiter.hasNext()) {
				 String key = StringUtil.objectToString(keyiter.next());
				 Map values = (Map) webListenerInfo.get(key);
				 if(values.containsKey("IP")) {
					 String Ip = StringUtil.objectToString(values.get("IP"));
					 String Hostname= StringUtil.objectToString(values.get("HOSTNAME"));
					 WebPredict.getIntance().addWebserverInfo(Ip,Ip,Hostname);
					 
					 String Max = StringUtil.objectToString(values.get("MAX"));
					 String HthCnt= StringUtil.objectToString(values.get("HTH"));
					 HthCnt = HthCnt.equals("")?"1":HthCnt;
					 CommonMonitorThread.WasInfo.webThreadMaxCnt += (Integer.parseInt(Max)*Integer.parseInt(HthCnt));
				 }
			 }
		} catch (Exception e) {
			Logger.error("Web Thread Max Think fail:"+e.getMessage());
		}
	}
	/**
	 * Engine Thread Max Think
	 */
	private void threadMaxThink() {
		Set keys = webListenerInfo.keySet();
		Iterator keyiter = keys.iterator();
		// Resets the engine total, then for each listener with a PORT key, which is recorded only
		// inside http-listener blocks, registers the port with WasPredict and adds its MAX;
		// listeners with MAX 20 and 30 give 50. A bad number stops the loop, keeping the partial
		// sum.
		CommonMonitorThread.WasInfo.threadMaxCnt = 0;
		try {
			while(keyiter.hasNext()) {
				 String key = StringUtil.objectToString(keyiter.next());
				 Map values = (Map) webListenerInfo.get(key);
				 if(values.containsKey("PORT")) {
					 String port = StringUtil.objectToString(values.get("PORT"));
					 WasPredict.getIntance().addListenPort((Integer.parseInt(port)));
					 
					 String Max = StringUtil.objectToString(values.get("MAX"));
					 CommonMonitorThread.WasInfo.threadMaxCnt += Integer.parseInt(Max);
				 }
			 }
		} catch (Exception e) {
			Logger.error("Thread Max Think fail:"+e.getMessage());
		}
	}
	
	/**
	 * Engine Thread Max Think
	 */
	public void threadMaxThink(String threadName,int inPort) {
		// Adds MAX, without resetting the total, for each unchecked listener whose id is a prefix
		// of threadName and whose PORT text equals inPort; for example id http1, thread http1-w2
		// and port 8088 match a PORT of 8088. The CHECK mark then stops either per-thread overload
		// from counting that listener again.
		Set keys = webListenerInfo.keySet();
		Iterator keyiter = keys.iterator();
		int port = 0;
		String sPort = Integer.toString(inPort);
		try {
			while(keyiter.hasNext()) {
				 String key = StringUtil.objectToString(keyiter.next());
				 if( threadName.startsWith(key) ) {
					Map values = (Map) webListenerInfo.get(key);
					if(!values.containsKey("CHECK")) {
						if(values.containsKey("PORT")) {
							String value = StringUtil.objectToString(values.get("PORT"));
							if(sPort.equals(value)) {
								port = Integer.parseInt(value);
								String Max = StringUtil.objectToString(values.get("MAX"));
								CommonMonitorThread.WasInfo.threadMaxCnt += Integer.parseInt(Max);
								values.put("CHECK", "Y");
								Logger.info("Thread Max Think :"+CommonMonitorThread.WasInfo.threadMaxCnt);
							}
						}
					}// if checked
				}//if
			}//while
		} catch (Exception e) {
			Logger.error("Thread Max Think fail:"+e.getMessage());
		}
	}
	
	/**
	 * Web Thread Max Think
	 * 특정 Thread에 대한 값을 구하는 경우에 사용함.
	 * webListenerInfo에 설정된 값은 threadName은 앞자리로 인식한다. 
	 */
	public void webThreadmaxThink(String threadName,String snapShotHostName, String snapShotIp) {
		// Uses the same prefix and CHECK rules as the port overload but adds MAX times HTH, with
		// an empty HTH counting as 1; a listener whose IP and HOSTNAME both differ from the
		// snapshot stays unchecked and can be counted on a later call.
		Set keys = webListenerInfo.keySet();
		Iterator keyiter = keys.iterator();
		try {
			while(keyiter.hasNext()) {
				 String key = StringUtil.objectToString(keyiter.next());
				 if( threadName.startsWith(key) ) {
					Map values = (Map) webListenerInfo.get(key);					
					if(!values.containsKey("CHECK")) {						
						String Max = StringUtil.objectToString(values.get("MAX"));
						String Ip = StringUtil.objectToString(values.get("IP"));
						String Hostname= StringUtil.objectToString(values.get("HOSTNAME"));
						String HthCnt= StringUtil.objectToString(values.get("HTH"));
						HthCnt = HthCnt.equals("")?"1":HthCnt;
                        // config 에 넣은 IP 와 HostName 중 하나라도 같아야 합산한다.
						if(Ip.equals(snapShotIp)||Hostname.equals(snapShotHostName)) {
							CommonMonitorThread.WasInfo.webThreadMaxCnt += (Integer.parseInt(Max)*Integer.parseInt(HthCnt));
							values.put("CHECK", "Y");	
							Logger.info("Web Thread Max Think :"+CommonMonitorThread.WasInfo.webThreadMaxCnt);
						}						
					}// if checked
				}//if
			}//while
		} catch (Exception e) {
			Logger.error("Web Thread Max Think fail:"+e.getMessage());
		}
	}	
}
