/*
 * Holds the agent version as a changeable string and a fixed float, plus product descriptions and
 * a flag.
 */
package com.dalrimex.j2ee.agent;

public class Version {
	public static String version = "3.0.0";
	public static final float versionNum = 3.0f;
	public static final String productDesc0 = "Quavilix";
	public static final String productDesc = "Quavilix for J2EE";
	public static final boolean bCl = false;
}
