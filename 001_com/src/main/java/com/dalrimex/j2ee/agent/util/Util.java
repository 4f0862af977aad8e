/*
 * Collects static helpers for the agent: system property listing, JVM version and vendor checks,
 * string padding and replacement, file copying, stack trace capture, remote address lookup through
 * netstat, and loading the support jar into a class loader. Many helpers read JVM state directly
 * through System.getProperty or System.getProperties. addSupportJarToClassPath keeps two static
 * caches of reflected classes that later calls share. getRemoteIP and addSupportJarToClassPath log
 * their failures and do not throw, while copyFile lets I/O exceptions propagate.
 */
package com.dalrimex.j2ee.agent.util;

import com.dalrimex.j2ee.agent.Constants;
import com.dalrimex.j2ee.agent.config.Config;
import com.dalrimex.j2ee.agent.log.Logger;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Properties;
import java.util.TreeMap;

public class Util {
	
	public Util(){
		
	}
	
	public static String makeThreadName(String descName){
		return new StringBuffer().append("Quavilix  - ").append(descName).toString();
	}
	
	/**
	 * Uses two spaces per level for depths 0 to 11, so depth 3 gives six spaces. Any other depth,
	 * negatives included, gets 22 spaces plus "--".
	 */
	public static String getWhiteSpaceDepth(int depth){
		switch (depth){
		case 0:  return "";
		case 1:  return "  ";
		case 2:  return "    ";
		case 3:  return "      ";
		case 4:  return "        ";
		case 5:  return "          ";
		case 6:  return "            ";
		case 7:  return "              ";
		case 8:  return "                ";
		case 9:  return "                  ";
		case 10:  return "                    ";
		case 11:  return "                      ";
		
		default :  return "                      --"; 
		}
	}
	
	/**
	 * Takes the text between the last '.' and the last '@': "com.a.Foo@1b6d" gives "Foo", and
	 * "com.a.Foo" gives "Foo". A name with no dot is returned whole, even if it has an '@'.
	 */
	public static String getClassNameOnly(String className){
		String longClassName = null;
		
		int packageIndexPoint = className.lastIndexOf('.');
		int fromIndexPoint = className.lastIndexOf('@');
		
	    // has package
		if(packageIndexPoint > -1){
			// has @
	    	if(fromIndexPoint > -1){
	    		longClassName = className.substring(packageIndexPoint + 1, fromIndexPoint);
	    	}else{
	    		longClassName = (className.substring(packageIndexPoint + 1));
	    	}
	    }else{
	    	longClassName = className;
	    }
		return longClassName;
	}
	
	public static void printSystemProperty(){
		Enumeration keyEnum = System.getProperties().keys();
		while(keyEnum.hasMoreElements()){
			String key = (String)keyEnum.nextElement();
			System.out.println(key + " = " + System.getProperty(key));
		}

	}
	
	/**
	 * A null encoding uses the platform default charset. An unsupported encoding also falls back
	 * to the default instead of throwing.
	 */
	public static byte[] makeEncodedStringBytes(String str, String encode){
		byte[] result = null; 
		try{
			if(encode == null)
				result = str.getBytes();
			else
				result = str.getBytes(encode);
		}catch(Exception e){
			result = str.getBytes();
		}
		return result;
	}
	
	public static void printSystemProperties(java.io.PrintStream ps) {
		Properties sysProp = System.getProperties();
		java.util.Enumeration propNames = sysProp.keys();
		while (propNames.hasMoreElements()) {
			String propName = (String)propNames.nextElement();
			String propValue = (String)sysProp.getProperty(propName);
			ps.println(propName + " = " + propValue);
		}
	}
	public static String getSystemProperties() {
		StringBuffer sb = new StringBuffer();
		Properties sysProp = System.getProperties();
		java.util.Enumeration propNames = sysProp.keys();
		while (propNames.hasMoreElements()) {
			String propName = (String)propNames.nextElement();
			String propValue = (String)sysProp.getProperty(propName);
			sb.append(propName + " = " + propValue).append("\n");
		}
		return sb.toString();
	}
	
	/**
	 * Copying into a TreeMap sorts the entries by key, so this list is alphabetical, unlike the
	 * enumeration order used by the two methods above.
	 */
	public static ArrayList getSystemPropertiesArrayList(){
		TreeMap tm = new TreeMap();
		ArrayList list = new ArrayList();
		Properties sysProp = System.getProperties();
		Enumeration propNames = sysProp.keys();
		while (propNames.hasMoreElements()) {
			String propName = (String)propNames.nextElement();
			String propValue = (String)sysProp.getProperty(propName);
			tm.put(propName, propValue);
		}
		Iterator iter = tm.keySet().iterator();
		while(iter.hasNext()){
			String propName = (String)iter.next();
			String propValue = (String)tm.get(propName);
			list.add(propName + " = " + propValue);
		}
		return list;
	}
	
	/**
	 * Left-pads with spaces to the given width: ("ab", 5) gives "   ab". A message that is already
	 * that long or longer is returned unchanged, not cut.
	 */
	public static String getPad(String msg, int length){
		if(length <= msg.length()) return msg;
	
		StringBuffer sb = new StringBuffer();
		for(int i = 0 ; i < length - msg.length(); i++){
			sb.append(" ");
		}
		sb.append(msg);
		return sb.toString();
	}
	
	/**
	 * Streams through a 4096-byte buffer and overwrites dest. The source is opened before the try,
	 * so if that fails nothing else is opened. If dest cannot be opened, the finally still closes
	 * the source. Exceptions propagate to the caller.
	 */
	public static void copyFile(String src, String dest) throws Exception{ 
		File fs = new File(src);
		File fd = new File(dest);
		int totNbrBytes = 0;
		byte[] bufBytes = new byte[4096]; 
		BufferedInputStream reader = new BufferedInputStream(new FileInputStream(fs));
		BufferedOutputStream writer = null;
		
		try{ 
			writer = new BufferedOutputStream(new FileOutputStream(fd));
			int nbrBytes = 0;
			while((nbrBytes = reader.read(bufBytes)) != -1){
				writer.write(bufBytes, 0, nbrBytes);
				totNbrBytes += nbrBytes;
			}
		}finally{ 
			if(reader != null) reader.close();
			if(writer != null) writer.close();
		}
	}
	/**
	 * Joins "key=value" pairs in the Properties enumeration order, with the separator only between
	 * entries; empty properties give "".
	 */
	public static String propertiesToString(Properties props, String separatorChar){
		StringBuffer sb = new StringBuffer();
		int i = 0;
		Enumeration enumeration = props.keys();
		while(enumeration.hasMoreElements()){
			String key = (String)enumeration.nextElement();
			String value = props.getProperty(key);

			if(i > 0) sb.append(separatorChar);
			sb.append(key).append("=").append(value);
			i++;
		}
		return sb.toString();
	}
	/**
	 * These version checks compare only the first three characters of java.version, and a value
	 * shorter than three characters never matches.
	 */
	public static boolean isJDK134(){
		String version = System.getProperty("java.version");
		if(version.length() < 3) return false;
		if(version.substring(0,3).equals("1.2")){
			return true;
		}else if(version.substring(0,3).equals("1.3")){
				return true;
		}else if(version.substring(0,3).equals("1.4")){
			return true;
		}else{
			return false;
		}
	}
	
	public static boolean isJDK6(){
		String version = System.getProperty("java.version");
		if(version.length() < 3) return false;
		if(version.substring(0,3).equals("1.6"))
			return true;
		else
			return false;
	}
	
	/**
	 * Returns true for both the "1.7" and the "1.8" prefix.
	 */
	public static boolean isJDK7(){
		String version = System.getProperty("java.version");
		if(version.length() < 3) return false;
		if(version.substring(0,3).equals("1.7"))
			return true;
		else if(version.substring(0,3).equals("1.8"))
			return true;
		else{
			return false;
		}
	}
	
	public static boolean isJDK8(){
		String version = System.getProperty("java.version");
		if(version.length() < 3) return false;
		if(version.substring(0,3).equals("1.8")){
			return true;
		}
		else{
			return false;
		}
	}
	
	public static boolean isJRocketJDK(){
		String vmName = System.getProperty("java.vm.name");
		if(vmName.startsWith("BEA")){
			return true;
		}else{
			return false;
		}
	}
	
	/**
	 * Prints the trace into an in-memory stream and decodes it with the platform default charset.
	 */
	public static String excpetionToStacktraceString(Throwable t) {
		String s = null;
	 	ByteArrayOutputStream baos = new  ByteArrayOutputStream();
	    PrintStream ps = new PrintStream(baos);
	    t.printStackTrace(ps);   
	    s = baos.toString();   
	    try {   
	    	baos.close();   
	    	}
	    catch (Exception e) { }
	    return s;
	}
	
	public static String getSystemProperties(String key, String defaultStr){
		String value = null;
		value = (String)System.getProperty(key);
		if(value == null){
			value = defaultStr;
		}
		return value;
	}
	
	/**
	 * Maps three vendor prefixes to one label and one prefix to another. A missing or unmatched
	 * java.vm.vendor stays "Unknown".
	 */
	public static String getVMType(){
		String defaultValue 	= "Unknown";
		String vmVendor	= null;
		String vmType 	= defaultValue;
		
		vmVendor = System.getProperty("java.vm.vendor");
		if((vmVendor != null) ){
			if( vmVendor.startsWith("Sun ") || vmVendor.startsWith("Hewlett-Packard ")||vmVendor.startsWith("Oracle")  ){
				vmType = "Oracle";
			}else if( vmVendor.startsWith("IBM ")  ){
				vmType = "IBM";
			}
		}
		return vmType;
	}
	
	public static String convertTimeToYYYYMMDDHHMMStr(long time){
		Date d = new Date(time);
		return  Constants.DATE_FORMAT_YYYYMMDD_HHMM.format(d);
	}
	
	
	// Replaces every occurrence of strToReplace in str with replacementString.
	public static String replace(String str, String strToReplace, String replacementString){
		String string = new String(str);
		StringBuffer buff = new StringBuffer();
		// Each pass appends the text before the next match plus the replacement, then continues
		// after the match. Once no match is left, the rest is appended, so "a:b:c" with ":" and
		// "." gives "a.b.c".
		while(string.length() != 0){
			int fro=string.indexOf(strToReplace);
			if(fro == -1){
				buff.append(string);
				break;
			}
			int til=fro+strToReplace.length();
			buff.append(string.substring(0,fro));
			buff.append(replacementString);
			string=string.substring(til);
		}
		return new String(buff);
	}
	
	/**
	 * Runs netstat -an and scans its output for ESTABLISHED lines that contain addr. A later match
	 * overwrites an earlier one, and null is returned when nothing matches or anything fails.
	 */
	public static String getRemoteIP(String addr){
		Runtime rt  = Runtime.getRuntime();
		Process p = null;
		BufferedReader reader = null;
		String returnValue = null;
		try{
			
			p = rt.exec(new String[]{"netstat","-an"});
			reader = new BufferedReader(new InputStreamReader(p.getInputStream()));
			String line = null;
			while((line = reader.readLine()) != null){
				if(line != null && 
						line.indexOf("ESTABLISHED") > -1 && 
						line.indexOf(addr) > -1){

					// Removing the IPv4-mapped prefix and turning ':' into '.' makes each address
					// and port a single dotted token, so the port is whatever follows the last
					// dot.
					line = replace(line, "::ffff:", "");
					line = replace(line, ":", ".");
					
					String[] parts = line.trim().split(" +");

					for(int i = 0; i < parts.length; i++){

						if(parts[i].indexOf(addr) > -1 && parts[i+1].lastIndexOf(".") > -1){
							String localIP = parts[i].substring(0, parts[i].lastIndexOf("."));
							String remoteIP = parts[i+1].substring(0, parts[i+1].lastIndexOf("."));
							returnValue = remoteIP;
							Logger.info("Http Connection >> Local = "+localIP+",Remote = "+remoteIP);
							break;
						} 
					}
				}
			}
			
			int i;
			// A non-zero exit code is logged, but any address found so far is still returned.
			if ((i = p.waitFor()) != 0) {
				Logger.error("exit value = " + p.exitValue());
			}
			
			try{
				p.waitFor();
				if (p != null)
					p.waitFor();
			}catch(InterruptedException e){
				//ignore 
			}
			
			if (p != null) {

				p.destroy();
			}
			
		}catch(Exception e){
			Logger.error(e.getMessage());
		}finally{
			try{if(reader != null){reader.close(); reader = null;}}catch(Exception e){}
			if(p != null) p.destroy();
		}
		return returnValue;
	}
	
	/**
	 * Lazily filled caches of the reflected URLClassLoader and URL classes, reused by later calls.
	 */
	static Class urlClassLoaderClass;
	static Class urlClass;
	/**
	 * Adds the configured support jar to cl by calling the protected URLClassLoader.addURL through
	 * reflection, which is why setAccessible is needed. A loader that is not a URLClassLoader, or
	 * any other failure, is only logged.
	 */
	public static void addSupportJarToClassPath(ClassLoader cl){
		String agentSupportJarFileName = Config.getAgentSupportJarFileName();
		
		File supportJar = new File(agentSupportJarFileName);
		try {
			Class clazz = urlClassLoaderClass;
			if (clazz == null) {
				try {
					clazz = Class.forName("java.net.URLClassLoader");
				} catch (ClassNotFoundException e) {
					throw new NoClassDefFoundError(e.getMessage());
				}
				urlClassLoaderClass = clazz;
			}
			Class[] tmpClass = new Class[1];
			Class urlClz = urlClass;
			if (urlClz == null) {
				try {
					urlClz = Class.forName("java.net.URL");
				} catch (ClassNotFoundException e) {
					throw new NoClassDefFoundError(e.getMessage());
				}
				urlClass = urlClz;
			}
			tmpClass[0] = urlClz;
			Method m = clazz.getDeclaredMethod("addURL", tmpClass);
			m.setAccessible(true);
			m.invoke(cl, new Object[]{supportJar.toURI().toURL()});
			Logger.info("addSupportJar["+agentSupportJarFileName+"] to CLASSPATH : classLoader name="+cl.getClass().getName());
		} catch (Exception e) {
			Logger.error("addSupportJarToClassPath msg="+ e.getMessage());
		} 
	}
	
	
}
