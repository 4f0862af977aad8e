package com.dalrimex.j2ee.agent.util;

/**
 * 
 * J2EE 서버의 Java 버전을 비교하여 다른 기능구현을 위할 경우 사용한다.
 * 
 * [주의사항] : 이 클래스는 [System.getProperty]를 호출하기때문에, 가능한 스태틱 최대한 아껴서 사용한다.
 * 
 */
public class JavaChecker {

    /**
     * Read once at class load. No check below re-reads the system properties.
     */
    public static String JAVA_VENDOR = System.getProperty("java.vendor");
    public static String JAVA_VERSION = System.getProperty("java.version");
    /**
     * e.g. "1.8.0_292" gives 1.8f and "11.0.2" gives 11.0f. A two-digit major version like 11.0 is
     * above every bound here, so the isMoreThan checks return true and the isLess checks return
     * false.
     */
    public static float JAVA_VERSION_NUMBER = makeVersionString2Float(JAVA_VERSION);

    /**
     * Same parsing rule as AgentVersionChecker.makeVersionString2Float, except that a version with
     * no dot, such as "17" or "17-ea", gives its leading digits.
     */
    public static float makeVersionString2Float(String versionString) {
        int pointPosition = versionString.indexOf(".");
        String version = pointPosition < 0 ? versionString.replaceAll("\\D.*", "") : versionString.substring(0, (pointPosition + 2));
        return Float.parseFloat(version);
    }

    /**
     * J2EE 서버의 자바 버전이 1.5보다 이전 버전인지 ?
     */
    public static boolean isLessThanJava14() {
        // Despite the name, the bound is below 1.5, so 1.4 and all older versions match.
        if (JAVA_VERSION_NUMBER < 1.5f) {
            return true;
        }
        return false;
    }

    public static boolean isLessEqualThanJava16() {
        if (JAVA_VERSION_NUMBER <= 1.6f) {
            return true;
        }
        return false;
    }

    /**
     * J2EE 서버가 자바 버전 1.5나 최신 버전인지 ?
     */
    public static boolean isMoreThanJava15() {
        if (JAVA_VERSION_NUMBER >= 1.5f) {
            return true;
        }
        return false;
    }

    /**
     * J2EE 서버가 자바 버전 1.5나 이전 버전인지 ?
     */
    public static boolean isLessEqualThanJava15() {
        if (JAVA_VERSION_NUMBER <= 1.5f) {
            return true;
        }
        return false;
    }

    /**
     * J2EE 서버의 자바 버전이 1.6나 최신 버전인지 ?
     */
    public static boolean isMoreThanJava16() {
        if (JAVA_VERSION_NUMBER >= 1.6f) {
            return true;
        }
        return false;
    }

    /**
     * J2EE 서버의 자바 버전이 1.7나 최신 버전인지 ?
     */
    public static boolean isMoreThanJava17() {
        if (JAVA_VERSION_NUMBER >= 1.7f) {
            return true;
        }
        return false;
    }

    /**
     * J2EE 서버의 자바 버전이 1.7나 이전 버전인지 ?
     */
    public static boolean isLessEqualThanJava17() {
        if (JAVA_VERSION_NUMBER <= 1.7f) {
            return true;
        }
        return false;
    }

    /**
     * J2EE 서버의 자바 버전이 1.8나 최신 버전인지 ?
     */
    public static boolean isMoreThanJava18() {
        if (JAVA_VERSION_NUMBER >= 1.8f) {
            return true;
        }
        return false;
    }

    /**
     * J2EE 서버의 자바 버전이 정확히 1.3인지 ?
     */
    public static boolean isJava13() {
        // Exact float equality holds because the parsed text has the same single decimal as the
        // literal, e.g. "1.3.1" parses to exactly 1.3f.
        if (JAVA_VERSION_NUMBER == 1.3f) {
            return true;
        }
        return false;
    }

    /**
     * J2EE 서버의 자바 버전이 정확히 1.4인지 ?
     */
    public static boolean isJava14() {
        if (JAVA_VERSION_NUMBER == 1.4f) {
            return true;
        }
        return false;
    }

    /**
     * J2EE 서버의 자바 버전이 정확히 1.5인지 ?
     */
    public static boolean isJava15() {
        if (JAVA_VERSION_NUMBER == 1.5f) {
            return true;
        }
        return false;
    }

    /**
     * J2EE 서버의 자바 버전이 정확히 1.6인지 ?
     */
    public static boolean isJava16() {
        if (JAVA_VERSION_NUMBER == 1.6f) {
            return true;
        }
        return false;
    }

    /**
     * J2EE 서버의 자바 버전이 정확히 1.7인지 ?
     */
    public static boolean isJava17() {
        if (JAVA_VERSION_NUMBER == 1.7f) {
            return true;
        }
        return false;
    }

    /**
     * J2EE 서버의 자바 버전이 정확히 1.8인지 ?
     */
    public static boolean isJava18() {
        if (JAVA_VERSION_NUMBER == 1.8f) {
            return true;
        }
        return false;
    }

    /**
     * @return 벤더가 SUN, HEWLETT-PACKARD, ORACLE 중 하나인지 여부
     */
    public static boolean isHotspot() {
        // Case-insensitive substring match on the vendor name. A null java.vendor throws
        // NullPointerException here.
        if (JAVA_VENDOR.toUpperCase().indexOf("SUN") > -1 || JAVA_VENDOR.toUpperCase().indexOf("HEWLETT-PACKARD") > -1
                || JAVA_VENDOR.toUpperCase().indexOf("ORACLE") > -1) {
            return true;
        }
        return false;
    }

    /**
     * @return 벤더가 BEA인지 여부
     */
    public static boolean isBea() {
        if (JAVA_VENDOR.toUpperCase().indexOf("BEA") > -1) {
            return true;
        }
        return false;
    }

    /**
     * @return 벤더가 IBM인지 여부
     */
    public static boolean isIBM() {
        if (JAVA_VENDOR.toUpperCase().indexOf("IBM") > -1) {
            return true;
        }
        return false;
    }
}
