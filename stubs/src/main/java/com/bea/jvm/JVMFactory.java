// Stand-in for JRockit's com.bea.jvm management API, for running the agent's JRockitPreProcessor on a HotSpot JVM; not BEA's code.
package com.bea.jvm;

import java.lang.instrument.Instrumentation;

/**
 * Hands out the running JVM. JRockit's -Xmanagement:class=NAME starts the class NAME when the JVM
 * starts; here -javaagent:quavilix-stubs.jar=NAME does the same: premain keeps the JVM's
 * Instrumentation and creates an instance of NAME.
 */
public class JVMFactory {
	private static JVM jvm;

	public static void premain(String managementClass, Instrumentation instrumentation) throws Exception {
		jvm = new JVM(new ClassLibrary(instrumentation));
		if (managementClass != null && managementClass.length() > 0) {
			Class.forName(managementClass, true, ClassLoader.getSystemClassLoader()).getDeclaredConstructor().newInstance();
		}
	}

	public static JVM getJVM() {
		return jvm;
	}
}
