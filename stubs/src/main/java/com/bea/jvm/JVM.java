// Stand-in for JRockit's com.bea.jvm management API, for running the agent's JRockitPreProcessor on a HotSpot JVM; not BEA's code.
package com.bea.jvm;

/** The running JVM, as JVMFactory hands it out. */
public class JVM {
	private final ClassLibrary classLibrary;

	JVM(ClassLibrary classLibrary) {
		this.classLibrary = classLibrary;
	}

	public ClassLibrary getClassLibrary() {
		return classLibrary;
	}
}
