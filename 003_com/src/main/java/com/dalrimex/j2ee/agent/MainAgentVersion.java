package com.dalrimex.j2ee.agent;

/**
 * Prints the agent version to standard output.
 */
public class MainAgentVersion {

	/**
	 * Prints only Version.version, e.g. 3.0.0, without the product name.
	 */
	public static void main(String[] args) {
		printf(Version.version);
	}

	private static void printf(Object obj) {
		System.out.println(obj);
	}
}
