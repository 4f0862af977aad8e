// Stand-in for JRockit's com.bea.jvm management API, for running the agent's JRockitPreProcessor on a HotSpot JVM; not BEA's code.
package com.bea.jvm;

/** A hook that sees, and may replace, the bytes of every class the JVM defines. */
public interface ClassPreProcessor {
	byte[] preProcess(ClassLoader loader, String className, byte[] classDefinition);
}
