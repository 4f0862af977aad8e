/*
 * Parses one colon-separated daemon method entry into class name, method name, signature,
 * interface flag, capture position and attach-URI flag, then exposes them through getters.
 * parseConfig must succeed before the getters return anything but null, false or 0.
 */
package com.dalrimex.j2ee.agent.bcel.entity;

import com.dalrimex.j2ee.agent.config.Config;
import com.dalrimex.j2ee.agent.log.Logger;
import com.dalrimex.j2ee.agent.util.Util;

import java.util.StringTokenizer;

public class JavaDaemonMethodConfig {
	private String methodName=null;
	private String className=null;
	private String classMethodName = null;
	private String signature=null;
	private boolean isInterface=false;
	public boolean isInterface() {
		return isInterface;
	}


	private int capturePosition=0;
	private boolean isAttachURI=false;
	/**
	 * Example: "a.b.C.run(String):T:2:F" gives four tokens, so className "a.b.C", methodName
	 * "run", signature "(String)", classMethodName "a.b.C.run", isInterface true, capturePosition
	 * 2 and isAttachURI false. Any tokens past the fourth are ignored.
	 */
	public boolean parseConfig(String config) {
		
		// Format className.methodName(signature):isInterface(T/F):capturePosition:isAttachURI(T/F)
		try {
			StringTokenizer st1 = new StringTokenizer(config.trim(),":");
			if(st1.countTokens() < 4) {
				Logger.warn("JavaDaemonMethodConfig is not vaild  :" + config +
						"\n" +
						"Usage : className.methodName(signature,signature):is interface:capture position:is Attach URI" 
				 );
				return false;
			}
			String methodCfg=st1.nextToken();
			String isInF=st1.nextToken();
			String capP=st1.nextToken();
			String aURI = st1.nextToken();
			
			// The dot is searched backwards from the first '(', so dots inside the signature are
			// not used; without a '(' both indexes are -1 and substring throws, which ends in the
			// catch and returns false.
			int firstBracket=methodCfg.lastIndexOf(".", methodCfg.indexOf("("));
			int lastBracket=methodCfg.indexOf("(");
			
			this.className=methodCfg.substring(0,firstBracket);
			this.methodName=methodCfg.substring(firstBracket+1,lastBracket);
			this.signature=methodCfg.substring(lastBracket);
			this.classMethodName =  this.className + "."+this.methodName;
			// Only "T", in either case, gives true; any other text gives false.
			this.isInterface = isInF.toUpperCase().equals("T");
			// A non-numeric position throws after the names are already assigned, so those fields
			// keep their new values even though false is returned.
			this.capturePosition=Integer.parseInt(capP);
			this.isAttachURI = aURI.toUpperCase().equals("T");
			// This global flag is only ever set here, never cleared, once any parsed entry is an
			// interface.
			if( this.isInterface) Config.isJavaDaemonStartTxConfigInterface = true;
			
			Logger.info("JavaDaemonMethodConfig parseConfig ");
			Logger.info("->className=" + this.className );
			Logger.info("->methodName=" + this.methodName );
			Logger.info("->signature=" + this.signature );
			Logger.info("->classMethodName=" + this.classMethodName );
			Logger.info("->isInterface=" + this.isInterface );
			Logger.info("->capturePosition=" + this.capturePosition );
			Logger.info("->attachURI=" + this.isAttachURI );
			
			return true;
		}catch(Exception e) {
			Logger.error("Loading config error : " + config + " : " + Util.excpetionToStacktraceString(e));
			return false;
		}
		
	}
	public String getSignature() {
		return signature;
	}
	public int getCapturePosition() {
		return capturePosition;
	}
	
	public String getClassName() {
		return className;
	}
	public boolean isAttachURI() {
		return isAttachURI;
	}
	
	public String getMethodName() {
		return methodName;
	}


	public String getClassMethodName() {
		return classMethodName;
	}
	
	public static void main(String[] arg) {
		String cfgStr ="com.quavilix.purejava.daemon.InstructorExecutorImpl.execute(String,Int):1:T";
		JavaDaemonMethodConfig jdmc = new JavaDaemonMethodConfig();
		jdmc.parseConfig(cfgStr);
	}
}
