/*
 * Holds the agent's version string, product naming text and a compile-time debug switch.
 */
package com.dalrimex.j2ee.agent;

public class AgentInfo {
	
	public static String VERSION = "2.9.2";	
	public static final String PRODUCT_PREFIX = "Quavilix";	
	public static final String PRODUCT_NAME = "Quavilix for J2EE";	
	public static final boolean DEBUG = false;
}
