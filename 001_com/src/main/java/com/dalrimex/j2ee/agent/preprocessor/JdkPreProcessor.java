/*
 * Bridges java.lang.instrument to ClassLoaderPreProcessor. The JVM calls transform for each class
 * definition and redefinition. The method skips a few internal package prefixes and passes whole
 * buffers on, and it reports whether a redefinition has been seen.
 */
package com.dalrimex.j2ee.agent.preprocessor;

import com.dalrimex.j2ee.agent.core.AgentManager;

import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.IllegalClassFormatException;
import java.security.ProtectionDomain;

public class JdkPreProcessor implements ClassFileTransformer {
	int transformCount = 0;
	boolean sawClass = false;

	public JdkPreProcessor() {
		AgentManager.getInstance();
	}

	public byte[] transform(ClassLoader loader, String className,
			Class classBeingRedefined,
			ProtectionDomain protectionDomain,
			byte[] classfileBuffer) throws IllegalClassFormatException {
		transformCount++;
		// Once any redefinition arrives, the flag stays true and is passed on every later call,
		// including calls for first-time loads.
		if (classBeingRedefined != null) {
			sawClass = true;
		}

		byte[] buff = null;

		if (className == null)
			return classfileBuffer;

		// Names arrive in slash form here, so these prefixes use slashes.
		if (className.startsWith("java/util"))
			return classfileBuffer;
		if (className.startsWith("sun/misc"))
			return classfileBuffer;
		if (className.startsWith("org/jboss"))
			return classfileBuffer;

		try {
			buff = ClassLoaderPreProcessor.preProcess(sawClass, loader,
					className, classfileBuffer, 0, classfileBuffer.length);
		} catch (Exception ignore) {
			ignore.printStackTrace();
		}

		return buff;
	}

}
