/*
 * Reads the OS name, version, architecture and JVM data model from system properties once, at
 * class load, and turns them into platform flags, a numeric version and a platform label. Field
 * initializers run in order, so osVersion is set before parseVersion uses it. The static block
 * then sets the flags.
 */
package com.dalrimex.j2ee.agent.util;

public class OsInfo {
	
	public static final String osName = System.getProperty("os.name");
	public static final String osVersion = System.getProperty("os.version");
	public static final String osArch = System.getProperty("os.arch");
	public static final String dataModel = System.getProperty("sun.arch.data.model");
	public static final float versionNumber = parseVersion(osVersion);
	public static boolean isLinux = false;
	public static boolean isAix = false;
	public static boolean isSolaris = false;
	public static boolean isHp = false;
	public static boolean isHpItanium = false;
	public static boolean isHpPaRisc = false;
	public static boolean isWindows = false;
	public static boolean is64Bit = false;
	
	static {
		// Each flag is a case-insensitive substring test on os.name. For the HP family, only an
		// os.arch starting with "IA" sets isHpItanium; any other value sets isHpPaRisc.
		isLinux = (osName.toUpperCase().indexOf("LIN") >= 0);
		isAix = (osName.toUpperCase().indexOf("AIX") >= 0);
		isHp = (osName.toUpperCase().indexOf("HP") >= 0);
		if (isHp) {
			
			if (osArch != null && osArch.startsWith("IA")) isHpItanium = true;
			else isHpPaRisc = true;
		}
		isSolaris = (osName.toUpperCase().indexOf("SUN") >= 0);
		isWindows = (osName.toUpperCase().indexOf("WIN") >= 0);
		
		if (dataModel != null && dataModel.equals("64")) is64Bit = true;
	}
	
	/**
	 * Keeps digits and only the first dot that follows a digit, skips other characters, and stops
	 * at a second dot: "2.6.32-754" gives "2.6" and so 2.6f, while "5.10" gives 5.1f. With no
	 * digit at all, Float.parseFloat throws NumberFormatException.
	 */
	public static float parseVersion(String v) {
		char[] chars = v.toCharArray();
		StringBuffer buff = new StringBuffer();
		boolean dot = false;
		boolean done = false;
		for (int i=0;i<chars.length;i++) {
			if (done) break;
			char c = chars[i];
			switch (c) {
			case '0':
			case '1':
			case '2':
			case '3':
			case '4':
			case '5':
			case '6':
			case '7':
			case '8':
			case '9':
				buff.append(c);
				break;
			case '.':
				if (buff.length() == 0) break;
				if (dot) {
					done = true;
					break;
				}
				buff.append(c);
				dot = true;
				break;
			default:
			}
		}
		return Float.parseFloat(buff.toString());
	}
	
	public static String getOsName() {
		return osName;
	}
	
	public static String getOsVersion() {
		return osVersion;
	}
	
	/**
	 * Takes the first matching family in the order HP, AIX, Solaris, and returns null for any
	 * other OS; AIX on a 64-bit JVM, for example, gives "sysmon_aix64".
	 */
	public static String getSysmonPlatformName() {
		StringBuffer buff = new StringBuffer();
		buff.append("sysmon");
		if (isHp) {
			buff.append("_hp");
			if (isHpItanium) buff.append("_ia");
			else buff.append("_pa");
		} else if (isAix) {
			buff.append("_aix");
		} else if (isSolaris) {
			buff.append("_sun");
		} else {
			return null;
		}
		
		if (is64Bit) buff.append("64");
		else buff.append("32");
		
		return buff.toString();
	}
}
