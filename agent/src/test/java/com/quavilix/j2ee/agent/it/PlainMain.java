package com.quavilix.j2ee.agent.it;

/** A plain program for the agent to start on: it loads a class, prints a line and ends. */
public class PlainMain {
	public static void main(String[] args) throws Exception {
		Thread.sleep(args.length > 0 ? Long.parseLong(args[0]) : 0);
		System.out.println("plain main ran " + new java.util.Date().getClass().getName());
		System.exit(0);
	}
}
