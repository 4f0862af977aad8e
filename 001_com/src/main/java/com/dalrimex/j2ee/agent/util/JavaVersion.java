/*
 * Reads the JVM vendor and version system properties once at class load and turns the version into
 * a float with parseVersion. The range, exact-version and vendor checks all answer from those
 * static values.
 */
package com.dalrimex.j2ee.agent.util;

/**
 * Utility class for getting vendor and version properties from system.
 *
 */
public class JavaVersion {

	public static String vendor = System.getProperty("java.vendor");
	public static String version = System.getProperty("java.version");
	
	/**
	 * Must follow version, because static fields are initialized in text order.
	 */
	public static float versionNumber = parseVersion(version);
	
	/**
	 * Keeps everything before the first dot plus one following character: "1.8.0_292" gives 1.8,
	 * "11.0.2" gives 11.0. A version with no dot is parsed whole: "17" gives 17.0.
	 */
	public static float parseVersion(String version) {
		int x = version.indexOf(".");
		String subVersion = x < 0 ? version : version.substring(0, x+2);
		return Float.parseFloat( subVersion );
	}
	
	/**
	 * Strictly below: "1.4.2" parses to 1.4 and returns true, while "1.5.0" returns false.
	 */
	public static boolean isBefore15() {
		if ( versionNumber < (float)1.5)
			return true;
		return false;
	}

	/**
	 * Inclusive: "1.6.0_45" parses to 1.6 and returns true.
	 */
	public static boolean isUpTo16() {
		if ( versionNumber <= (float)1.6)
			return true;
		return false;
	}
	
	public static boolean isAtLeast15() {
		if ( versionNumber >= (float)1.5)
			return true;
		return false;
	}
	
	public static boolean isUpTo15() {
		if ( versionNumber <= (float)1.5)
			return true;
		return false;
	}

	
	public static boolean isAtLeast16() {
		if ( versionNumber >= (float)1.6)
			return true;
		return false;
	}
		
	
	public static boolean isAtLeast17() {
		if ( versionNumber >= (float)1.7)
			return true;
		return false;
	}

	
	public static boolean isUpTo17() {
		if ( versionNumber <= (float)1.7)
			return true;
		return false;
	}
	
	/**
	 * Newer numbering also passes: "11.0.2" gives 11.0, which is at least 1.8.
	 */
	public static boolean isAtLeast18() {
		if ( versionNumber >= (float)1.8)
			return true;
		return false;
	}
	
	public static boolean isVersion13() {
		// An exact float match works because parseFloat("1.3") and (float)1.3 give the same float;
		// "11.0.2" matches none of the isVersion checks.
		if ( versionNumber == (float)1.3)
			return true;
		return false;
	}
	
	public static boolean isVersion14() {
		if ( versionNumber == (float)1.4)
			return true;
		return false;
	}
	
	public static boolean isVersion15() {
		if ( versionNumber == (float)1.5)
			return true;
		return false;
	}
	
	public static boolean isVersion16() {
		if ( versionNumber == (float)1.6)
			return true;
		return false;
	}
	
	public static boolean isVersion17() {
		if ( versionNumber == (float)1.7)
			return true;
		return false;
	}

	
	public static boolean isVersion18() {
		if ( versionNumber == (float)1.8)
			return true;
		return false;
	}
	
	public static boolean isSunJvm() {
		// Upper-casing makes the vendor match case-insensitive; any of the three substrings
		// anywhere in the vendor string is enough.
		if ( vendor.toUpperCase().indexOf("SUN") > -1
				|| vendor.toUpperCase().indexOf("HEWLETT-PACKARD") > -1 
				|| vendor.toUpperCase().indexOf("ORACLE") > -1)
			return true;
		return false;
	}

	public static boolean isBeaVendor() {
		if ( vendor.toUpperCase().indexOf("BEA") > -1 )
			return true;		
		return false;
	}

	public static boolean isIbmVendor() {
		if ( vendor.toUpperCase().indexOf("IBM") > -1 )
			return true;		
		return false;
	}

}
