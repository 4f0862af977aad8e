/*
 * Reads the BuildTime, ReleaseType and Revision main attributes from a jar's manifest, either as a
 * map or as one display string. Each method opens the jar only when the path exists, closes it in
 * a finally block, and logs any failure while still returning its default result.
 */
package com.dalrimex.j2ee.agent.util;

import com.dalrimex.j2ee.agent.log.Logger;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

/**
 * This is a Manifest build Info Utility
 *
 */
public class ManifestRead {
	/** Read Manifest File */
	public static Map readManifest(String fullPathName) {
		// Holds only the attributes present, under the keys buildTime, releaseType and revision; a
		// missing file gives an empty map.
		Map result = new HashMap();
		try {
			
			File file = new File(fullPathName);
			if(file.exists()){
				JarFile jarfile = new JarFile(fullPathName);
				try {
				// JarFile.getManifest returns null for a jar with no manifest. The next line then
				// throws NullPointerException, which the general catch logs, and the empty map is
				// returned.
				Manifest manifest = jarfile.getManifest();
				Attributes mAttrib = manifest.getMainAttributes();
				String  buildTime = mAttrib.getValue("BuildTime");								
				if(buildTime != null)
					result.put("buildTime",buildTime);			
				String ReleaseType = mAttrib.getValue("ReleaseType");
				if(ReleaseType != null)
					result.put("releaseType",ReleaseType);	
	
	
				String Revision = mAttrib.getValue("Revision");
				if(Revision != null)
					result.put("revision",Revision);
				} finally {
					jarfile.close();
				}
			}			
		} catch (IllegalArgumentException e) {
			Logger.warn(Util.excpetionToStacktraceString(e));
		} catch (IOException e) {
			Logger.warn(Util.excpetionToStacktraceString(e));
		} catch (Exception e) {
			Logger.warn(Util.excpetionToStacktraceString(e));
		}
		
		return result;
	}

	public void isBeta(Object releaseType) {
	}
	
	/** Return String-Type Manifest */
	public static String readBuildInfo(String fullPathName) {
		// Stays "" when the file is missing, none of the three attributes is present, or reading
		// fails.
		String result = "";
		try {
			File file = new File(fullPathName);
			if(file.exists()){
				JarFile jarfile = new JarFile(fullPathName);
				try {
				StringBuffer sb = new StringBuffer();
	
				Manifest manifest = jarfile.getManifest();
				Attributes mAttrib = manifest.getMainAttributes();
	
				// Pieces are appended in the order release, build, revision. Values R, B and V
				// give " Release (R) Build (B) Revision ( V)", with a leading space and a space
				// after the last open parenthesis.
				String ReleaseType = mAttrib.getValue("ReleaseType");
				if (ReleaseType != null)
					sb.append(" Release (").append(ReleaseType).append(")");
				//  Build
				String buildTime = mAttrib.getValue("BuildTime");
				if (buildTime != null)
					sb.append(" Build (").append(buildTime).append(")");
	
				// Revision
				String Revision = mAttrib.getValue("Revision");
				if (Revision != null)
					sb.append(" Revision ( ").append(Revision).append(")");
				
				if (sb.length() > 0)
					result = sb.toString();
				} finally {
					jarfile.close();
				}
			}
		} catch (IllegalArgumentException e) {
			Logger.warn(Util.excpetionToStacktraceString(e));
		} catch (IOException e) {
			Logger.warn(Util.excpetionToStacktraceString(e));
		} catch (Exception e) {
			Logger.warn(Util.excpetionToStacktraceString(e));
		}
		return result;
	}

}
