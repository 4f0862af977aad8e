/*
 * Reads the BuildTime, ReleaseType and Revision attributes from a jar's main manifest section,
 * returning them either as a map or as one line of text. Both methods return an empty result when
 * the file does not exist, close the jar in a finally block, and log any failure as a warning
 * instead of throwing it.
 */
package com.dalrimex.j2ee.agent.util;

import com.dalrimex.j2ee.agent.log.Logger;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.jar.Attributes;
import java.util.jar.JarFile;

/**
 * Utility class for reading build string and build time from manifest file.
 *
 */
public class BuildInfo {

    @SuppressWarnings("unchecked")
    public static Map readManifestInfo(String jarFile)  {
        // Keys are buildTime, releaseType and revision; an attribute missing from the manifest
        // leaves its key out.
        Map info = new HashMap();
        try{
            File jf = new File(jarFile);

            if(!jf.exists()) {
                //jarFile  not found!
                return info;
            }            
            
            JarFile jar = new JarFile(jarFile);
            try {

            // A jar with no manifest gives null here; the NullPointerException is caught below and
            // an empty map is returned.
            Attributes attrb = jar.getManifest().getMainAttributes();

            String buildTime = attrb.getValue("BuildTime");
            if (buildTime != null)
                info.put("buildTime", buildTime);
            
            String releaseType = attrb.getValue("ReleaseType");
            if (releaseType != null)
                info.put("releaseType", releaseType);
            
            String revNumber = attrb.getValue("Revision");
            if(revNumber != null )
            	info.put("revision", revNumber);
            
            } finally {
                jar.close();
            }
            
        }catch (IllegalArgumentException iae) {
            Logger.warn(Util.excpetionToStacktraceString(iae));
        }catch (IOException ioe) {
            Logger.warn(Util.excpetionToStacktraceString(ioe));
        }catch (Exception e) {
            Logger.warn(Util.excpetionToStacktraceString(e));
        }
        return info;
    }

    /**
     * Reads release type, build time and revision from the manifest of the
     * given jar file.
     *
     */
	public static String describeBuild(String jarFile) {
		// Stays empty unless at least one attribute is found, so callers get an empty string both
		// on failure and when none of the three attributes is present.
		String desc = "";
		try {

			File jf = new File(jarFile);
			
			if(!jf.exists()) {
				//jarFile  not found!
				return desc;
			}

			JarFile jar = new JarFile(jarFile);
			try {
			// Each part starts with a space; for ReleaseType GA and Revision 42 the text is "
			// Release (GA) Revision ( 42)".
			StringBuffer buf = new StringBuffer();
			Attributes attrb = jar.getManifest().getMainAttributes();

			String releaseType = attrb.getValue("ReleaseType");
			if (releaseType != null)
				buf.append(" Release (").append(releaseType).append(")");

			String buildTime = attrb.getValue("BuildTime");
			if (buildTime != null)
				buf.append(" Build (").append(buildTime).append(")");

			String revNumber = attrb.getValue("Revision");
			if (revNumber != null)
				buf.append(" Revision ( ").append(revNumber).append(")");

			if (buf.length() > 0) {
				desc = buf.toString();
			}
			} finally {
				jar.close();
			}

		} catch (IllegalArgumentException iae) {
			Logger.warn(Util.excpetionToStacktraceString(iae));
		} catch (IOException ioe) {
			Logger.warn(Util.excpetionToStacktraceString(ioe));
		} catch (Exception e) {
			Logger.warn(Util.excpetionToStacktraceString(e));
		}
		return desc;
	}

    public void doNothing(Object o) {
    	
    }

}
