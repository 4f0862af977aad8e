/*
 * Filters classes that are about to be defined and hands the eligible bytecode to one of two
 * transformers, chosen by a global dynamic-profile flag; any other class comes back unchanged.
 * Both public entry points lead into the six-argument preProcess, which the JVM hook classes call
 * with the class name and raw bytes. One timestamp, taken when the class initializes, is passed to
 * every transform. The JDK 7 check runs on the first call and its result is kept.
 */
package com.dalrimex.j2ee.agent.preprocessor;

import com.dalrimex.j2ee.agent.core.AgentCore;
import com.dalrimex.j2ee.agent.bcel.BcelClassTransformer;
import com.dalrimex.j2ee.agent.bcel.DynamicLoadClassRegistry;
import com.dalrimex.j2ee.agent.config.Config;
import com.dalrimex.j2ee.agent.util.Util;

import java.text.SimpleDateFormat;
import java.util.Date;

public class ClassLoaderPreProcessor {

	private static AgentCore agentHub = AgentCore.getInstance();
	private static int processedCount=0;
	private static SimpleDateFormat sf = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss");
	/**
	 * Formatted once at class initialization, so every class transformed during this JVM run
	 * receives the same timestamp string.
	 */
	private static String timestamp = sf.format(new Date(System.currentTimeMillis()));
	private static String javaVersion = null;
	private static boolean isJdk7 = false;
	
	public static synchronized int getClassLen(byte[] classBuffer) {
		if( classBuffer== null ) return 0;
		return classBuffer.length;
	}
	
	/**
	 * Passes isAlreadyLoad as false, so the class is handled as a first-time load.
	 */
	public static byte[] preProcess(ClassLoader loader, String className,byte[] oldClass, int offset, int len) {
		return preProcess(false, loader, className, oldClass, offset, len);
	}
	
	public static byte[] preProcess(boolean isAlreadyLoad,ClassLoader loader, String className,byte[] oldClass, int offset, int len) {
		
		// The version probe runs only on the first call, because javaVersion also serves as the
		// "already checked" marker.
		if(javaVersion==null){
			javaVersion = System.getProperty("java.version");
			if(Util.isJDK7()){
				isJdk7 = true;
			}else{
				isJdk7 =false;
			}				
		}
		// internal names use '/' as separator
		if (className != null) {
			// JVM hooks pass internal names such as "java/lang/String"; converting them to dotted
			// form lets the prefix tests below match.
			className = className.replace('/', '.');
		}
		// Only whole buffers are handled, meaning offset 0 and a positive length. Example:
		// "javax.servlet.http.HttpServlet" passes despite the javax. exclusion. A class with a
		// null loader passes only if its name starts with "java", and "java.net" classes are still
		// excluded by the earlier test.
		if (className!=null &&
				oldClass != null && offset == 0 && len > 0
				&& className.startsWith("_jsp") == false && className.startsWith("java.net") == false
				&& className.equals("java.sql.DriverManager") == false
				&& (className.startsWith("javax.") == false || className.equals("javax.servlet.http.HttpServlet") == true)
				&& className.startsWith("com.sun") == false && className.startsWith("com.dhtmlx") == false
				&& className.startsWith("org.xml.") == false && className.startsWith("org.w3c.") == false
				&& (!(loader == null && className.startsWith("java") == false))) {

			processedCount++;
			
			final byte[] newBytes; 
			if(Config._dynamicProfileModeEnable){
				DynamicLoadClassRegistry transformer =  new DynamicLoadClassRegistry(timestamp, isAlreadyLoad, loader, className, oldClass, isJdk7);
				newBytes = transformer.transform();
			}else{
				BcelClassTransformer transformer =  new BcelClassTransformer(); 
				newBytes = transformer.transform(timestamp,className, oldClass, loader, isJdk7);
			}
				
			return newBytes;
		}

		// Excluded classes get back the same array they were given.
		return oldClass;
	}
}
