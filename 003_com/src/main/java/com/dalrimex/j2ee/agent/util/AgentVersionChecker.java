/*
 * Turns the agent version string into a float once, when the class loads, and each check method
 * compares that float with a fixed threshold. SetVersion replaces both fields together, so checks
 * made after it use the new version. Java runs static initializers in source order, so
 * AGENT_VERSION must stay declared above the float built from it.
 */
package com.dalrimex.j2ee.agent.util;

import com.dalrimex.j2ee.agent.Version;

/**
 * 
 * Agent의 버전에 따라 다른 기능구현을 위해 Agent의 버전을 비교해야 할 경우 사용한다.
 * 
 */
public class AgentVersionChecker {

    public static String AGENT_VERSION = Version.version;
    public static float AGEEMT_VERSION_NUMBER = makeVersionString2Float(AGENT_VERSION);

    /**
     * Keeps the text up to and including one character after the first dot, so "2.5.3" becomes
     * "2.5" and gives 2.5f. If that character is not a digit, Float.parseFloat throws
     * NumberFormatException.
     */
    public static float makeVersionString2Float(String versionString) {
        int pointPosition = versionString.indexOf(".");
        String version = versionString.substring(0, (pointPosition + 2));
        return Float.parseFloat(version);
    }

    /**
     * @param versionString
     */
    public static void SetVersion(String versionString) {
        // The float must be recomputed here, or the checks would keep comparing against the old
        // version.
        AGENT_VERSION = versionString;
        AGEEMT_VERSION_NUMBER = makeVersionString2Float(AGENT_VERSION);
    }

    /**
     * Agent 버전이 2.5보다 이전 버전인지 ?
     */
    public static boolean isLessThan25() {
        // Each threshold is a float literal, and a parsed "2.5" gives exactly the same float, so
        // the check is exact at the boundary.
        if (AGEEMT_VERSION_NUMBER < 2.5f) {
            return true;
        }
        return false;
    }

    /**
     * Agent 버전이 2.5나 최신 버전인지 ?
     */
    public static boolean isMoreThan25() {
        if (AGEEMT_VERSION_NUMBER >= 2.5f) {
            return true;
        }
        return false;
    }

    public static boolean isMoreThan26() {
        if (AGEEMT_VERSION_NUMBER >= 2.6f) {
            return true;
        }
        return false;
    }

    public static boolean isMoreThan21() {
        if (AGEEMT_VERSION_NUMBER >= 2.1f) {
            return true;
        }
        return false;
    }

    public static boolean isLessThan21() {
        if (AGEEMT_VERSION_NUMBER < 2.1f) {
            return true;
        }
        return false;
    }

    public static boolean isMoreThan20() {
        if (AGEEMT_VERSION_NUMBER >= 2.0f) {
            return true;
        }
        return false;
    }

    public static boolean isLessThan20() {
        if (AGEEMT_VERSION_NUMBER < 2.0f) {
            return true;
        }
        return false;
    }
}
