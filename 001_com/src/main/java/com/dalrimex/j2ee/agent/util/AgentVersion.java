/*
 * Holds the agent version string and a float made from it, and answers threshold checks against
 * 2.0, 2.1, 2.5 and 2.6. setVersion replaces both values together, so the checks follow a new
 * version.
 */
package com.dalrimex.j2ee.agent.util;

import com.dalrimex.j2ee.agent.AgentInfo;

/**
 * Utility class for comparing the agent version.
 *
 */
public class AgentVersion {
    public static String version = AgentInfo.VERSION;
    /**
     * Initialized after version because static fields run in text order; reading version before it
     * is set would give null here.
     */
    public static float versionNumber = parseVersionNumber(version);

    // Keeps the major number and the first digit after the dot, e.g. "2.5.1" -> 2.5
    public static float parseVersionNumber(String version) {
        int x = version.indexOf(".");
        String subVersion = version.substring(0, x + 2);
        return Float.parseFloat(subVersion);
    }

    public static void setVersion(String input) {
        version       = input;
        versionNumber = parseVersionNumber( version );
    }

    public static boolean isVersionBelow25() {
        if ( versionNumber < (float)2.5)
            return true;
        return false;
    }

    public static boolean isVersionAtLeast25() {
        if ( versionNumber >= (float)2.5)
            return true;
        return false;
    }
    
    public static boolean isVersionAtLeast26() {
        // (float)2.6 is the same float that parseFloat gives for "2.6", so a version such as
        // "2.6.3" counts as at least 2.6.
        if ( versionNumber >= (float)2.6)
            return true;
        return false;
    }    

    public static boolean isVersionAtLeast21() {
        if ( versionNumber >= (float)2.1 )    return true;
        return false;
    }

    public static boolean isVersionBelow21() {
        if ( versionNumber < (float)2.1 )    return true;
        return false;
    }

    public static boolean isVersionAtLeast20() {
        if ( versionNumber >= (float)2.0 )    return true;
        return false;
    }

    public static boolean isVersionBelow20() {
        if ( versionNumber < (float)2.0 )    return true;
        return false;
    }
    
}
