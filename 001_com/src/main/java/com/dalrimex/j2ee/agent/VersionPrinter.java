/*
 * Command-line entry point that prints AgentInfo.VERSION to standard output.
 */
package com.dalrimex.j2ee.agent;

public class VersionPrinter
{
	public static void main(String[] args)
	{
		print(AgentInfo.VERSION);
	}

	private static void print(Object value){
		System.out.println(value);
	}
}
