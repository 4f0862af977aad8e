/*
 * Holds the agent's version string and number, product names and debug flag as static fields.
 */
package com.dalrimex.j2ee.agent;

/**
 * 버전 정보 
 *
 */
public class AgentInfo {
	public static String version =  "3.0.0" ;
	public static final float versionNumber = 3.0f;
	public static final String productName = "Quavilix";
	public static final String productFullName = productName + " for J2EE";
	public static final boolean debugMode = false; 
}
