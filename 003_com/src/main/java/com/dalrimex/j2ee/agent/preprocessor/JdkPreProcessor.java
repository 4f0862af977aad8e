/*
 * A ClassFileTransformer, registered by premain, that forwards each loaded or redefined class to
 * ClassLoaderPreProcessor.preProcess. It returns the original buffer for a null name and for a few
 * slash-form package prefixes.
 */
package com.dalrimex.j2ee.agent.preprocessor;

import com.dalrimex.j2ee.agent.main.MainServer;

import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.IllegalClassFormatException;
import java.security.ProtectionDomain;

public class JdkPreProcessor implements ClassFileTransformer {
	int loadClassCount = 0;
	boolean retransform = false;

	/**
	 * Obtains the MainServer instance up front, so it exists by the time the transformer is
	 * registered.
	 */
	public JdkPreProcessor(){
		MainServer.getInstance();
	}
	@Override
	public byte[] transform(ClassLoader loader, java.lang.String className, Class classObj, 
			java.security.ProtectionDomain protectionDomain, byte[] classfileBuffer) throws IllegalClassFormatException {
		loadClassCount ++;
		// The JVM passes a non-null class object only when an existing class is being redefined or
		// retransformed.
		boolean retransform = classObj != null;
		byte[] classByte = null;
		if(className == null) return classfileBuffer;
		
		if(className.startsWith("java/util")) {
			return classfileBuffer;
		}
		if(className.startsWith("sun/misc")) { 
			return classfileBuffer;
		}
		if(className.startsWith("org/jboss")) { 
			return classfileBuffer;
		}
	
		// If preProcess throws, classByte stays null, which the instrumentation API reads as "no
		// transformation".
		try{
			classByte = ClassLoaderPreProcessor.preProcess(retransform, loader, className, classfileBuffer, 0, classfileBuffer.length);
		}catch (Exception e) {
			e.printStackTrace();
		}
		return classByte;
	}
}
