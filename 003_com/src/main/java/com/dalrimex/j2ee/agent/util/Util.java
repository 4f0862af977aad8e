/*
 * Static helpers used across the agent for thread naming, indentation, class-name trimming,
 * dumping JVM system properties, encoding text to bytes, copying files and detecting the Java
 * version and VM vendor. getRemoteIP runs netstat and scans its output with the local replace
 * helper to find the peer of an established connection on a port. addSupportJarToClassPath reads
 * the jar path from Config and adds that jar to a class loader through reflection. No method keeps
 * state between calls, and errors are reported through the agent Logger.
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
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.TreeMap;

public class Util {
	/**
	 * "Quavilix " plus " - " gives two spaces, e.g. "Quavilix  - Sender".
	 */
	public static String makeThreadName(String desc) {
		StringBuilder sb = new StringBuilder();
		sb.append("Quavilix ").append(" - ").append(desc);
		return sb.toString();
	}
	
	public static String getWhiteSpaceDepth(int depth) {
		
		// Two spaces per level for depths 0 to 11; any other depth, including a negative one, gets
		// the depth-11 indent followed by "--".
		switch(depth) {
		case 0:
			return "";
		case 1:
			return "  ";
		case 2:
			return "    ";
		case 3:
			return "      ";
		case 4:
			return "        ";
		case 5:
			return "          ";
		case 6:
			return "            ";
		case 7:
			return "              ";
		case 8:
			return "                ";
		case 9:
			return "                  ";
		case 10:
			return "                    ";
		case 11:
			return "                      ";
		default:
			return "                      --";
		}
	}
	
	public static String getClassNameOnly(String className) {
		String retVal = null;
		
		// Keeps the text between the last '.' and the last '@', so "com.x.Foo@1a2b" gives "Foo"
		// and "com.x.Foo" gives "Foo"; text without a dot is returned unchanged, even if it holds
		// an '@'.
		int beginIdx = className.lastIndexOf('.');
		int endIdx   = className.lastIndexOf('@');
		
		if(beginIdx > -1) {
			if(endIdx > -1) {
				retVal = className.substring(beginIdx+1, endIdx);
			} else {
				retVal = className.substring(beginIdx+1);
			}
			
		} else {
			retVal = className;
		}
		
		return retVal;
	}
	
	
	/**
	 * print system property
	 */
	public static void printSystemProperty() {
		
		// Prints straight to standard output in the hashtable's key order, which is not sorted.
		Properties p= System.getProperties();
		Enumeration en = p.keys();
		
		while(en.hasMoreElements()) {
			String key = (String)en.nextElement();
			System.out.println(key + " = " + System.getProperty(key));
		}
		
	}
	
	/**
	 * A null fileEncoding gives the default charset. An unsupported encoding falls back to the
	 * default charset.
	 */
	public static byte[] makeEncodedStringBytes(String str, String fileEncoding){
		try {
			if (fileEncoding == null) {
				return str.getBytes();
			} else {
				return str.getBytes(fileEncoding);
			}

		} catch (Exception e) {
			return str.getBytes();
		}		
	}
	
	
	public static void printSystemProperties(PrintStream ps) {
		Properties prop = System.getProperties();
		
		Enumeration enum0 = prop.keys();
		while (enum0.hasMoreElements()) {
			String key = (String) enum0.nextElement();
			String val = prop.getProperty(key);
			ps.println(key + " = "+ val);
		}
		
	}
	
	/**
	 * Gives the same listing as printSystemProperties, collected into one string with one "key =
	 * value" line per property, in unsorted key order.
	 */
	public static String getSystemProperties() {
		StringBuffer sb = new StringBuffer(); 
		Properties prop = System.getProperties();
		
		Enumeration enum0 = prop.keys();
		while (enum0.hasMoreElements()) {
			String key = (String) enum0.nextElement();
			String val = prop.getProperty(key);
			sb.append(key + " = "+ val).append("\n");
		}
		
		return sb.toString();
	}

	public static List<String> getSystemPropertiesArrayList() {
		// Copying into a TreeMap first sorts the lines by property key, unlike the other property
		// dumps.
		TreeMap<String, String> tm = new TreeMap<String, String>();
		List<String> al = new ArrayList();
		Properties prop = System.getProperties();
		
		Enumeration enum0 = prop.keys();
		while (enum0.hasMoreElements()) {
			String key = (String) enum0.nextElement();
			String val = prop.getProperty(key);
			tm.put(key, val);
		}
		
		Iterator it = tm.keySet().iterator();
		while(it.hasNext()) {
			String key   = (String)it.next();
			String value = tm.get(key);
			al.add(key + " = "+ value);
		}
		
		return al;
	}
	
	/**
	 * Left-pads with spaces to right-align str, e.g. ("7", 3) gives "  7"; text that is already
	 * len characters or longer is returned unchanged.
	 */
	public static String getPad(String str, int len) {
		if(len <= str.length()) return str;

		StringBuffer sb = new StringBuffer();

		for(int i = 0; i < len - str.length(); i++) {
			sb.append(" ");
		}
		sb.append(str);

		return sb.toString();
	}
	
	
	public static void copyFile(String sourceByFullname, String targetByFullname) throws Exception {
		File source = new File(sourceByFullname);
		File target = new File(targetByFullname);
	    int length = 0;
	    byte [] size = new byte[4096];

	    // The input is opened before the try, so if opening the target fails, the finally block
	    // still closes it. The target is created or truncated and then filled in 4 KB chunks.
	    BufferedInputStream  input  = new BufferedInputStream(new FileInputStream(source));
	    BufferedOutputStream output = null;

	    try {
	        output = new BufferedOutputStream(new FileOutputStream(target));
    	    while ( (length = input.read(size)) != -1) {
    	        output.write(size, 0, length);
    	    }
	    } finally {
    	    if (input  != null) input .close();
    	    if (output != null) output.close();
	    }
	}
		
	/**
	 * The delimiter goes only between entries, so a=1 and b=2 with ";" give "a=1;b=2" in the
	 * table's enumeration order; empty properties give an empty string.
	 */
	public static String propertiesToString(Properties props, String deli) {
		int cnt = 0;
		StringBuffer sb = new StringBuffer();
		
		Enumeration enum0 = props.keys();
		while (enum0.hasMoreElements()) {
			String key = (String) enum0.nextElement();
			String val = props.getProperty(key);
			if(cnt > 0) sb.append(deli);
			sb.append(key).append("=").append(val);
			++cnt;
		}
		
		return sb.toString();
	}

	/**
	 * These checks compare the first three characters of java.version. "1.8.0_201" gives "1.8",
	 * which makes isJDK7 and isJDK8 true. A version such as "11.0.2" yields "11." and matches
	 * none, and a version under three characters returns false.
	 */
	public static boolean isJDK134() {
		String jdkVersion = System.getProperty("java.version");
		if(jdkVersion.length() < 3) return false;
		
		if(jdkVersion.substring(0,3).equals("1.2") || jdkVersion.substring(0,3).equals("1.3") || jdkVersion.substring(0,3).equals("1.4")) {
			return true;
		} else {
			return false;
		}
	}
	
	public static boolean isJDK6() {
		String jdkVersion = System.getProperty("java.version");
		if(jdkVersion.length() < 3) return false;
		
		if(jdkVersion.substring(0,3).equals("1.6")) {
			return true;
		} else {
			return false;
		}
	}
	
	public static boolean isJDK7() {
		String jdkVersion = System.getProperty("java.version");
		if(jdkVersion.length() < 3) return false;
		
		if(jdkVersion.substring(0,3).equals("1.7") || jdkVersion.substring(0,3).equals("1.8")) {
			return true;
		} else {
			return false;
		}
	}
	
	public static boolean isJDK8() {
		String jdkVersion = System.getProperty("java.version");
		if(jdkVersion.length() < 3) return false;
		
		if(jdkVersion.substring(0,3).equals("1.8")) {
			return true;
		} else {
			return false;
		}
	}
	
	public static boolean isJRocketJDK() {
		String jvmName = System.getProperty("java.vm.name");

		// Only the start of java.vm.name is compared with "BEA".
		if(jvmName.startsWith("BEA")) {
			return true;
		} else {
			return false;
		}
	}
	
	public static String excpetionToStacktraceString(Throwable e) {
		String exceptionMessage = null;
    	
    	ByteArrayOutputStream baos = new ByteArrayOutputStream();
    	// printStackTrace writes into the in-memory buffer, and toString decodes it with the
    	// default charset, giving the full trace text including causes.
    	e.printStackTrace(new PrintStream(baos));
    	exceptionMessage = baos.toString();
    	try { baos.close(); } catch(Exception e1) {}    	
    	return exceptionMessage;
	}
	
    public static String getSystemProperties( String inQuery, String InDefault ) {
        String result = System.getProperty( inQuery );
        
        if ( result != null )
            return result;
        
        return InDefault;
    }
    
    public static String getVMType() {
        String value = System.getProperty("java.vm.vendor" );
        String result = "Unknown";
        
        // The listed vendor prefixes map to one of two labels; any other vendor, or a missing
        // vendor property, keeps "Unknown".
        if ( value != null ) {
            if ( value.startsWith( "Sun " ) || value.startsWith( "Hewlett-Packard ") || value.startsWith("Oracle"))
                result = "Oracle";
            else if ( value.startsWith( "IBM "))
                result = "IBM";
        }
        
        return result;
    }
    
	public static String convertTimeToYYYYMMDDHHMMStr(long time) {		
		// Formats through the shared formatter held in Constants, so the output pattern is defined
		// there.
		return Constants.DATE_FORMAT_YYYYMMDD_HHMM.format(new Date(time));	
	}


	


	/**
	 * Same literal left-to-right replacement as StringUtil.replace; getRemoteIP uses it to
	 * normalize netstat lines.
	 */
	public static String replace(String strTarget, String strSearch, String strReplace) {
		String strCheck = new String(strTarget);
		StringBuffer strBuf = new StringBuffer();

		int begin = 0, end = 0;

		while (true) {
			if (strCheck.length() == 0)
				break;
			begin = strCheck.indexOf(strSearch);

			if (begin == -1){
				strBuf.append(strCheck);
				break;
			}

			end = begin + strSearch.length();
			strBuf.append(strCheck.substring(0, begin));
			strBuf.append(strReplace);
			strCheck = strCheck.substring(end);
		}

		return new String(strBuf);
	}



	public static String getRemoteIP(String localPort) {

		Runtime rt = Runtime.getRuntime();
		Process ps = null;
		BufferedReader reader = null;
		String remoteIP = null;
		String localIP = null;
		try {
			// Each output line that contains "ESTABLISHED" and the port text is normalized and
			// split on spaces; the column ending in "." plus the port is the local address, and
			// the next column is the remote one.
			String[] cmd = { "netstat", "-an" };

			ps = rt.exec(cmd);

			reader = new BufferedReader(new InputStreamReader(ps.getInputStream()));

			String line;

			while ((line = reader.readLine()) != null) {

				if (line == null)
					continue;

				if (line.indexOf("ESTABLISHED") > -1 && line.indexOf(localPort) > -1) {
					line = replace(line, "::ffff:", "");
					line = replace(line, ":", ".");
					String[] lineArr = line.trim().split(" +");

					for (int i = 0; i < lineArr.length; i++) {
						if (lineArr[i].endsWith("." + localPort) && lineArr[i + 1].lastIndexOf(".") > -1) {
							localIP = lineArr[i].substring(0, lineArr[i].lastIndexOf("."));
							remoteIP = lineArr[i + 1].substring(0, lineArr[i + 1].lastIndexOf("."));
							Logger.info("Http Connection >> Local = " + localIP + ",Remote = " + remoteIP);
							// This break leaves only the column loop, so reading continues and the
							// last matching line sets the returned remoteIP.
							break;
						}
					}
				}
			}

			if (ps.waitFor() != 0) {
				Logger.error("exit value = " + ps.exitValue());
			}

			try {
				ps.waitFor();
				if (ps != null) {
					ps.waitFor();
				}
			} catch (InterruptedException e) {
			}
			if (ps != null)
				ps.destroy();

		} catch (Exception e) {
			// Errors are logged and not rethrown, so the method returns null when netstat cannot
			// be run or read, just as it does when no line matches.
			Logger.error(e.getMessage());
		} finally {
			try{
				if (reader != null)
					reader.close();
			}catch (Exception e) {
				
			}
			if (ps != null) ps.destroy();
		}

		return remoteIP;

	}
	
	public static void addSupportJarToClassPath(ClassLoader cl) {
		
		String supportJarFileName = Config.getAgentSupportJarFileName();
		File file = new File(supportJarFileName );
		Method method = null;
	    try{
	      // addURL is protected on URLClassLoader, so it is reached by reflection; cl must be a
	      // URLClassLoader for the invoke to succeed, and any failure is logged rather than
	      // thrown.
	      method = URLClassLoader.class.getDeclaredMethod("addURL", new Class[]{URL.class});
	      method.setAccessible(true);
	      method.invoke(cl, new Object[]{file.toURI().toURL()});
	      Logger.info("addSupportJar[" + supportJarFileName + "] to CLASSPATH : classLoader name=" + cl.getClass().getName());
	    }
	    catch(Exception e) {
	    	Logger.error("addSupportJarToClassPath msg=" + e.getMessage());
	    }
	}
}
