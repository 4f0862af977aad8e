/*
 * Reads the OS name, version, architecture and JVM data model from system properties once, when
 * the class loads. It sets public flags by case-insensitive substring tests on the OS name.
 * getSysMonNativeLibraryFileName builds a native library name from those flags.
 */
package com.dalrimex.j2ee.agent.util;

/**
 * This class detects the operating system, its architecture and data model
 * 
 * 
 */
public class OsChecker {
    public static final String OS_NAME = System.getProperty("os.name");
    public static final String OS_VERSION = System
            .getProperty("os.version");
    public static final String OS_ARCH = System
            .getProperty("os.arch");
    public static final String DATA_MODEL = System
            .getProperty("sun.arch.data.model");
    /**
     * This initializer appears before the static block and so runs first; a version string with no
     * digits would make class loading fail with the NumberFormatException that makeVersionNumber
     * raises.
     */
    public static final float VERSION_NUMBER = makeVersionNumber(OS_VERSION);
    public static boolean isLinux = false;
    public static boolean isAix = false;
    public static boolean isSun = false; 
    public static boolean isHpUx = false;
    public static boolean isHpUxIA = false;
    public static boolean isHpUxPA = false;
    public static boolean isWindows = false;
    public static boolean is64Bits = false;


    static {
        isLinux = (OS_NAME.toUpperCase().indexOf("LIN") >= 0);
        isAix = (OS_NAME.toUpperCase().indexOf("AIX") >= 0);
        // Any OS name containing "HP" in any case sets this flag.
        isHpUx = (OS_NAME.toUpperCase().indexOf("HP") >= 0);
        
        if (isHpUx) {
        	// For HP systems, an architecture starting with "IA" selects the IA flag; anything
        	// else, including a null arch, selects PA.
        	if (OS_ARCH != null && OS_ARCH.startsWith("IA"))
        		isHpUxIA = true;
        	else
        		isHpUxPA = true;
        }
        
        isSun = (OS_NAME.toUpperCase().indexOf("SUN") >= 0);
        isWindows = (OS_NAME.toUpperCase().indexOf("WIN") >= 0);
        
        // Only the exact value "64" sets is64Bits; a missing property leaves it false.
        if (DATA_MODEL != null && DATA_MODEL.equals("64")) 
        	is64Bits = true;
    }


    public static float makeVersionNumber(String versionString) {
        char[] chars = versionString.toCharArray();
        
        StringBuffer buffer = new StringBuffer();
        
        boolean hasPoint = false;
        
        boolean stop = false;

        // Keeps digits and the first dot and skips every other character. Leading dots are
        // dropped, and the second dot ends the scan. For example "2.6.32-5" yields "2.6", which
        // parses as 2.6.
        for (int i = 0; i < chars.length; i++) {

            if (stop) {
                break;
            }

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
                buffer.append(c);
                break;

            case '.':

                if (buffer.length() == 0) {
                    continue;
                }

                if (hasPoint) {
                    stop = true;
                    // This break leaves only the switch; the loop exits at the top of the next
                    // pass, when stop is checked.
                    break;

                } else {

                    buffer.append(c);
                    hasPoint = true;
                }

                break;

            }

        }

        // When no digit was kept the buffer is empty and Float.parseFloat throws
        // NumberFormatException.
        return Float.parseFloat(buffer.toString());
    }

    public static String getOsName() {
        return OS_NAME;
    }
    
    public static String getOsFullVersion() {
        return OS_VERSION;
    }
    
    
	/**
	 * Get proper SysMon library name for the operating system
	 * 
	 * @return
	 */
	public static String getSysMonNativeLibraryFileName() {
		StringBuffer sbName = new StringBuffer();
		sbName.append("sysmon");
		// HP is checked before AIX and Sun; any other OS gets null. A 64-bit HP system on IA gives
		// "sysmon_hp_ia64", and a 32-bit AIX gives "sysmon_aix32".
		if (OsChecker.isHpUx) { 
			sbName.append("_hp");
			if (OsChecker.isHpUxIA)
				sbName.append("_ia");
			else
				sbName.append("_pa");
		}
		else if (OsChecker.isAix) {
			sbName.append("_aix");
		}
		else if (OsChecker.isSun) {
			sbName.append("_sun");
		}
		else
			return null;
		if (OsChecker.is64Bits)
			sbName.append("64");
		else
			sbName.append("32");
			
	      return sbName.toString();
	}	
 

}
