/*
 * Collects Oracle application server settings from JVM system properties into instance fields,
 * logs them, and copies them into the shared static CommonMonitorThread.WasInfo fields. Callers
 * take the shared instance from getIntance and call search; toString only formats the current
 * field values, so any property search has not found shows as "Unknown".
 */
package com.dalrimex.j2ee.agent.predict;

import com.dalrimex.j2ee.agent.log.Logger;
import com.dalrimex.j2ee.agent.thread.CommonMonitorThread;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;

public class OASConfig {
	
	private String oasHome="Unknown"; // oracle.j2ee.home
	private String oasVersion="Unknown"; // oracle.j2ee.container.version
	private String logDir="Unknown";
	private String logFile="Unknown";
	private String containerName="Unknown"; // oracle.oc4j.instancename

	/**
	 * Nothing in this class assigns it, so toString always prints -1 for it.
	 */
	private String ajpPort="-1";
	
	private static OASConfig oasInst=new OASConfig();;
	public static OASConfig getIntance(){
		if (oasInst==null){
			return new OASConfig();
		}
		return oasInst;
	}
	/**
	 * An unset property leaves its field at "Unknown", so search can run on any JVM. The WasInfo
	 * fields are overwritten either way, including with those defaults.
	 */
	public void search(){
		String tmpStr="";
		tmpStr=System.getProperty("oracle.j2ee.home");
		if (tmpStr!=null){
			this.oasHome=tmpStr;
		}
		tmpStr=System.getProperty("oracle.j2ee.container.version");
		if (tmpStr!=null){
			this.oasVersion=tmpStr;
		}
		tmpStr=System.getProperty("oracle.oc4j.instancename");
		if (tmpStr!=null){
			this.containerName=tmpStr;
		}	
		tmpStr=System.getProperty("service.Logging.common.filename");
		if (tmpStr!=null){
			this.logFile=tmpStr;
			// A path to an existing file gives its parent directory as logDir. Any other value,
			// whether a directory or a path that does not exist, becomes logDir itself.
			File fullpath=new File(logFile);// logger가 file 이면....
			if(fullpath.isFile()){
			String parent=fullpath.getParent();
				if (parent!=null){
				this.logDir=parent;
				}
			}else{// logger가 directory 이면....
				logDir=logFile;
			}
		}
		
		Logger.info(toString());
		CommonMonitorThread.WasInfo.homeDir				=this.oasHome;			
		CommonMonitorThread.WasInfo.wasGubun			=5;					
		CommonMonitorThread.WasInfo.productName			="OAS";
		CommonMonitorThread.WasInfo.logDir				=logDir;		
		CommonMonitorThread.WasInfo.containerName		=containerName;	
		CommonMonitorThread.WasInfo.productVersion		=this.oasVersion;
	}	
	
	public String toString(){
		StringWriter writer=new StringWriter();
		PrintWriter buffer=new PrintWriter(writer);

		buffer.print("oasHome :");     buffer.println(this.oasHome);
		buffer.print("oasVersion :");  buffer.println(this.oasVersion);
		buffer.print("containerName :");    buffer.println(this.containerName);
		buffer.print("ajpPort :"); buffer.println(this.ajpPort);
		buffer.print("logDir :");  buffer.println(this.logDir);
		buffer.print("logFile :");    buffer.println(this.logFile);
		return writer.toString();
	}
}
