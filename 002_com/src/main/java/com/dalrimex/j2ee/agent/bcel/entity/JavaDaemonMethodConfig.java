/*
 * Parses a setting of the form
 * pkg.Class.method(signature):interfaceFlag:capturePosition:attachUriFlag into class, method,
 * signature and flags, which the getters expose. A true interface flag also sets the shared static
 * Config.isJavaDaemonStartTxConfigInterface. Nothing here resets that flag to false, so one
 * interface entry affects every later reader of it.
 */
package com.dalrimex.j2ee.agent.bcel.entity;

import com.dalrimex.j2ee.agent.config.Config;
import com.dalrimex.j2ee.agent.log.Logger;
import com.dalrimex.j2ee.agent.util.Util;

import java.util.StringTokenizer;

public class JavaDaemonMethodConfig {
	private String methodName = null;
	private String className = null;
	private String classMethodName = null;
	private String signature = null;
	public boolean isInterface() {
		return isInterface;
	}

	private boolean isInterface = false;
	private int capturePosition = 0;
	private boolean attachUri = false;

	public boolean parse(String config) {
		try {
			StringTokenizer tokenizer = new StringTokenizer(config.trim(), ":");
			if (tokenizer.countTokens() < 4) {
				Logger
						.warn("JavaDaemonMethodConfig is not vaild  :"
								+ config
								+ "\nUsage : className.methodName(signature,signature):is interface:capture position:is Attach URI");
				return false;
			}

			String classNameCalss   = tokenizer.nextToken();
			String isInterfaceText  = tokenizer.nextToken();
			String capturePositionText = tokenizer.nextToken();
			String isAttachUriText  = tokenizer.nextToken();
			
			// The search for the last dot starts at "(", so dots inside the signature are ignored.
			// For "a.b.C.run(String,int)", "(" is at 9 and the dot at 5, giving class "a.b.C",
			// method "run" and signature "(String,int)". Without "(", both indexes are -1 and
			// substring throws, so parse returns false.
			int lastPostion        = classNameCalss.lastIndexOf(".", classNameCalss.indexOf("("));
			int atSignaturePosition = classNameCalss.indexOf("(");
			className  = classNameCalss.substring(0,lastPostion);
			methodName = classNameCalss.substring(lastPostion+1 ,atSignaturePosition);
			signature  = classNameCalss.substring(atSignaturePosition );
			classMethodName = className + "." + methodName;
			isInterface = (isInterfaceText.toUpperCase()).equals("T");
			capturePosition = Integer.parseInt(capturePositionText);
			attachUri = (isAttachUriText.toUpperCase()).equals("T");
			if(isInterface){
				Config.isJavaDaemonStartTxConfigInterface = true;
			}
			Logger.info("JavaDaemonMethodConfig parseConfig ");
			Logger.info("->className=" + className);
			Logger.info("->methodName=" + methodName);
			Logger.info("->signature=" + signature);
			Logger.info("->classMethodName=" + classMethodName);
			Logger.info("->isInterface=" + isInterface);
			Logger.info("->capturePosition=" + capturePosition);
			Logger.info("->attachURI=" + attachUri);
			return true;
		} catch (Exception e) {
			Logger.error("Loading config error : " + config + " : "
					+ Util.excpetionToStacktraceString(e));
			return false;
		}
	}

	public String getSignature() {
		return signature;
	}

	public int getCapturePosition() {
		return this.capturePosition;
	}

	public String getClassName() {
		return className;
	}

	public boolean isAttachUri() {
		return attachUri;
	}

	public String getMethodName() {
		return methodName;
	}

	public String getClassMethodName() {
		return classMethodName;
	}
	/**
	 * Parses one fixed sample string; the result only appears in the log.
	 */
	public static void main(String[] v){
		JavaDaemonMethodConfig javaDaemonMethodConfig = new JavaDaemonMethodConfig();
		javaDaemonMethodConfig.parse("com.quavilix.purejava.daemon.InstructorExecutorImpl.execute(String,Int):F:1:T");
	}
}
