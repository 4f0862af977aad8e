/*
 * Parses one configuration line that names a method with its signature, plus interface,
 * capture-position and attach-URI fields, and exposes the parts through getters. A successful
 * parse with the interface flag T also sets the shared static
 * Config.isJavaDaemonStartTxConfigInterface to true, and nothing here resets it.
 */
package com.dalrimex.j2ee.agent.bcel.entity;

import com.dalrimex.j2ee.agent.config.Config;
import com.dalrimex.j2ee.agent.log.Logger;
import com.dalrimex.j2ee.agent.util.Util;

import java.util.StringTokenizer;

public class JavaDaemonMethodConfig
{
	private String methodName = null;
	private String className = null;
	private String classMethodName = null;

	private String signature = null;
	private boolean interfaceFlag = false;
	public boolean isInterface() {
		return interfaceFlag;
	}


	private int capturePosition =0 ;
	private boolean attachUriFlag = false;	

	/**
	 * Splits "pkg.Impl.execute(String,Int):T:1:F" at the last dot before "(", giving className
	 * pkg.Impl, methodName execute and signature "(String,Int)". Without "(", both indexes are -1,
	 * substring throws, and the method returns false. The colon split means a signature cannot
	 * contain ':'.
	 */
	public boolean parseConfig(String methodInfo)
	{
		try
		{
			/***********************************
			* className.method(signature):isInterface(T/F):capture position:attachURI 
			*************************************/
			StringTokenizer st = new StringTokenizer(methodInfo.trim(),":");
			if(st.countTokens()<4)
			{
				Logger.warn("JavaDaemonMethodConfig is not vaild  :"+methodInfo+"\n"
				+"Usage : className.methodName(signature,signature):is interface:capture position:is Attach URI");
				return false;
			}
			String fullMethodName = st.nextToken();
			String interfaceFlag = st.nextToken();
			String capturePosition = st.nextToken();
			String attachUri = st.nextToken();
			int endIdxOfClassname = fullMethodName.lastIndexOf(".", fullMethodName.indexOf("("));
			int startIdxOfSignature = fullMethodName.indexOf("(");
			this.className = fullMethodName.substring(0,endIdxOfClassname);
			this.methodName = fullMethodName.substring(endIdxOfClassname + 1,startIdxOfSignature);
			this.signature = fullMethodName.substring(startIdxOfSignature);

			this.classMethodName = className+"."+methodName;
			this.interfaceFlag = interfaceFlag.toUpperCase().equals("T")?true:false;		
			this.capturePosition = Integer.parseInt(capturePosition);					
			this.attachUriFlag = attachUri.toUpperCase().equals("T")?true:false;		

			// Runs only after every field parsed, so a bad number leaves the global flag
			// untouched.
			if(this.interfaceFlag)Config.isJavaDaemonStartTxConfigInterface=true;
			
			Logger.info("JavaDaemonMethodConfig parseConfig ");
			Logger.info ("->className="+className);
			Logger.info ("->methodName="+methodName);
			Logger.info ("->signature="+signature);
			Logger.info ("->classMethodName="+classMethodName);
			Logger.info ("->isInterface="+this.interfaceFlag);
			Logger.info ("->capturePosition="+this.capturePosition);
			Logger.info ("->attachURI="+attachUriFlag);
		}
		catch(Exception e)
		{
			Logger.error("Loading config error : "+methodInfo+" : "+Util.excpetionToStacktraceString(e)); 
			return false;
		}
		return true;	
	}
	
	public String getSignature()
	{
			return signature;
	}
	
	public int getCapturePosition()
	{
		return capturePosition;
	}
	public String getClassName()
	{
		return className;
	}
	public boolean isAttachUri()
	{
		return attachUriFlag;
	}
	public String getMethodName()
	{
		return methodName;
	}
	public String getClassMethodName()
	{
		return classMethodName; 
	}
	
	/**
	 * The sample line splits into three tokens, so parseConfig logs the usage warning and returns
	 * false.
	 */
	public static void main(String args[])
	{
		JavaDaemonMethodConfig jdmc = new JavaDaemonMethodConfig();		
		jdmc.parseConfig("com.quavilix.purejava.daemon.InstructorExecutorImpl.execute(String,Int):1:T");
	}
												

}
