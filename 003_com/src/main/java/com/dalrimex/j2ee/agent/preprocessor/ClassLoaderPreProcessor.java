/*
 * Decides which class bytes get instrumented and returns the rest untouched. preProcess turns the
 * slash-separated name into dotted form, skips listed packages and non-java classes loaded without
 * a class loader, counts each remaining class, and hands its bytes to one of two instrumenters
 * chosen by Config._dynamicProfileModeEnable. The JDK flag is computed on the first call and kept
 * in static fields that every later call reads.
 */
package com.dalrimex.j2ee.agent.preprocessor;

import com.dalrimex.j2ee.agent.bcel.BCELInst;
import com.dalrimex.j2ee.agent.bcel.BCELInst3;
import com.dalrimex.j2ee.agent.config.Config;
import com.dalrimex.j2ee.agent.main.MainServer;
import com.dalrimex.j2ee.agent.util.Util;

import java.text.SimpleDateFormat;
import java.util.Date;

public class ClassLoaderPreProcessor {
	private static MainServer ms = MainServer.getInstance();
	private static int loadClassCount = 0;
	
	/**
	 * The pattern yields a filesystem-friendly stamp with underscores and dashes instead of spaces
	 * and colons.
	 */
	private static SimpleDateFormat ldFormat = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss");
	/**
	 * Evaluated once at class initialisation, so every class instrumented during this JVM run
	 * receives the same stamp.
	 */
	private static String timeStamp = ldFormat.format(new Date(System.currentTimeMillis()));
	
	private static String jdkVersion = null;
	private static boolean isJDK78 = false;

	/**
	 * Returns 0 for a null array instead of throwing.
	 */
	public synchronized static int getClassLen(byte[] b) {
		if(b == null) return 0;
		return b.length;
	}

	/**
	 * Plain load path: delegates with retransform set to false.
	 */
	public static byte[] preProcess(ClassLoader caller, String className, byte[] byteStream, int off, int len) {
		return preProcess(false, caller, className, byteStream, off, len);
	}

	public static byte[] preProcess(boolean retransform, ClassLoader caller, String className, byte[] byteStream, int off, int len) {
		// The version string is only used as a "done" marker; isJDK78 itself follows
		// Util.isJDK7().
		if(jdkVersion == null){
			jdkVersion = System.getProperty("java.version");
			if(Util.isJDK7()){
				isJDK78 = true;
			} else {
				isJDK78 = false;
			}
		}
		// Only whole buffers (offset 0, positive length) with a known name are considered; any
		// other input, including a null array, is returned as given.
		if(className != null && byteStream != null && off == 0 && len > 0 ) {
			className = className.replace('/', '.');

			// classes in these packages are passed through unchanged
			if(className.startsWith("_jsp")) {
				return byteStream;
			}
			if(className.startsWith("java.net")) {
				return byteStream;
			}
			if(className.equals("java.sql.DriverManager")) {
				return byteStream;
			}
			// Every javax class is skipped except HttpServlet, which falls through to
			// instrumentation.
			if(className.startsWith("javax.") &&  
					!className.equals("javax.servlet.http.HttpServlet")) {
				return byteStream;
			}
			if(className.startsWith("com.sun")) {
				return byteStream;
			}
			if(className.startsWith("com.dhtmlx")) {
				return byteStream;
			}
			if(className.startsWith("org.xml.")) {
				return byteStream;
			}
			if(className.startsWith("org.w3c.")) {
				return byteStream;
			}
			
			// A null caller means the bootstrap loader; such classes go on only if the name starts
			// with "java", so "java.lang.Thread" is instrumented while "sun.misc.Unsafe" is
			// returned as is.
			if(caller == null && !className.startsWith("java")) {
				return byteStream;
			}

			loadClassCount ++;
			// Both branches replace byteStream with the instrumenter's result, which becomes the
			// method's return value.
			if(Config._dynamicProfileModeEnable){
				BCELInst3 bcelInstrumenter = new BCELInst3(timeStamp, retransform, caller, className, byteStream, isJDK78);
				byteStream = bcelInstrumenter.instrumentClass();
			} else {
				BCELInst bcelInstrumenter = new BCELInst();
				byteStream = bcelInstrumenter.instrumentClass(timeStamp, className, byteStream, caller, isJDK78);	
			}
		}
		return byteStream;
	}
}
