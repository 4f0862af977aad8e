/*
 * Registers itself with JRockit's class library as the class preprocessor and forwards each class
 * it receives to the shared preprocessing entry point as a first-time, whole-buffer load.
 */
package com.dalrimex.j2ee.agent.preprocessor;

import com.bea.jvm.ClassPreProcessor;
import com.bea.jvm.JVMFactory;
import com.dalrimex.j2ee.agent.core.AgentCore;

public class JRockitPreProcessor implements ClassPreProcessor {
	private static AgentCore agentHub = AgentCore.getInstance();

	public JRockitPreProcessor() {
		JVMFactory.getJVM().getClassLibrary().setClassPreProcessor(this);
	}

	public byte[] preProcess(ClassLoader loader, String className,
			byte[] oldClass) {
		return ClassLoaderPreProcessor.preProcess(false, loader, className,
				oldClass, 0, oldClass.length);
	}

}
