// Stand-in for JRockit's com.bea.jvm management API, for running the agent's JRockitPreProcessor on a HotSpot JVM; not BEA's code.
package com.bea.jvm;

import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.security.ProtectionDomain;

/**
 * The JVM's class library. setClassPreProcessor puts the preprocessor in front of every class
 * defined from then on, through the Instrumentation that JVMFactory keeps.
 */
public class ClassLibrary {
	private final Instrumentation instrumentation;
	private ClassFileTransformer installed;

	ClassLibrary(Instrumentation instrumentation) {
		this.instrumentation = instrumentation;
	}

	public synchronized void setClassPreProcessor(final ClassPreProcessor preProcessor) {
		if (installed != null) {
			instrumentation.removeTransformer(installed);
		}
		installed = new ClassFileTransformer() {
			public byte[] transform(ClassLoader loader, String className, Class<?> classBeingRedefined,
					ProtectionDomain protectionDomain, byte[] classfileBuffer) {
				return preProcessor.preProcess(loader, className, classfileBuffer);
			}
		};
		instrumentation.addTransformer(installed);
	}
}
