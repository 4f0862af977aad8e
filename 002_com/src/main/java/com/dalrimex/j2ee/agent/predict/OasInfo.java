/*
 * Reads the Oracle application server's settings from JVM system properties and publishes them to
 * the shared CommonMonitorThread.WasInfo fields. Each setting keeps "Unknown" unless its property
 * is set.
 */
package com.dalrimex.j2ee.agent.predict;

import com.dalrimex.j2ee.agent.log.Logger;
import com.dalrimex.j2ee.agent.thread.CommonMonitorThread;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;

public class OasInfo {

	private String oasHome = "Unknown"; // oracle.j2ee.home
	private String oasVersion = "Unknown"; // oracle.j2ee.container.version
	private String logDir = "Unknown"; // derived from service.Logging.common.filename
	private String logFile = "Unknown"; // service.Logging.common.filename
	private String containerName = "Unknown";
	private String ajpPort = "-1";;
	
	/**
	 * Created when the class loads, so getInstance returns this one shared object.
	 */
	private static OasInfo instance = new OasInfo();

	public static OasInfo getInstance() {
		if(instance == null) {
			return new OasInfo();
		} else {
			return instance;
		}
	}

	/**
	 * Reads the OAS settings from the system properties and publishes them to CommonMonitorThread.WasInfo.
	 */
	public void loadFromSystemProperties() {
		// This local shadows the field, so the field printed by toString keeps "-1".
		String ajpPort = "";
		
		String home = System.getProperty("oracle.j2ee.home");
		if(home != null)
			oasHome = home;
		String version = System.getProperty("oracle.j2ee.container.version");
		if(version != null)
			oasVersion = version;
		String key = "oracle.oc4j.instancename";
		String persname = System.getProperty(key);
		if(persname != null)
			containerName = persname;
		
		// If the property names an existing regular file, logDir becomes its parent directory; for
		// example, /logs/oc4j/log.xml gives /logs/oc4j. Otherwise, including a path to a directory
		// or to nothing, logDir is the property value itself.
		String logFileName = System.getProperty("service.Logging.common.filename");
		if(logFileName != null) {
			this.logFile = logFileName;
			File f = new File(logFile);
			if(f.isFile()) {
				String dirName = f.getParent();
				if(dirName != null)
					logDir = dirName;
			} else {
				logDir = logFile;
			}
		}
		
		// The summary is logged before the values are copied into WasInfo.
		Logger.info(this.toString());
		
		//CommonMonitor
		CommonMonitorThread.WasInfo.homeDir = oasHome;
		CommonMonitorThread.WasInfo.wasGubun = 5;
		CommonMonitorThread.WasInfo.productName = "OAS";
		CommonMonitorThread.WasInfo.logDir = logDir;
		CommonMonitorThread.WasInfo.containerName = containerName;
		CommonMonitorThread.WasInfo.productVersion = this.oasVersion;
	}

	public String toString() {
		StringWriter buffer = new StringWriter();
		PrintWriter out = new PrintWriter(buffer);
		out.print("oasHome :");
		out.println(oasHome);
		out.print("oasVersion :");
		out.println(oasVersion);
		out.print("containerName :");
		out.println(containerName);
		out.print("ajpPort :");
		out.println(ajpPort);
		out.print("logDir :");
		out.println(logDir);
		out.print("logFile :");
		out.println(logFile);
		return buffer.toString();
	}

}
