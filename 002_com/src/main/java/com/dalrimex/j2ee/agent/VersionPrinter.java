/*
 * Prints AgentInfo.version to standard output when run as a program.
 */
package com.dalrimex.j2ee.agent;

/**
 * 버전 정보 출력 
 *
 */
public class VersionPrinter {
	public static void main(String[] args) {
		print(AgentInfo.version );
	}
	private static void print(Object o)  { System.out.println(o); }
}
