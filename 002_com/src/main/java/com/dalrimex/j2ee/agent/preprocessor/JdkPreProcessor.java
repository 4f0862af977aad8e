/*
 * Transformer registered by premain that forwards each class to ClassLoaderPreProcessor. It
 * returns the input untouched for null names and three package prefixes, and marks calls that
 * carry a class object as redefinitions.
 */
package com.dalrimex.j2ee.agent.preprocessor;

import com.dalrimex.j2ee.agent.core.AgentCore;

import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.IllegalClassFormatException;
import java.security.ProtectionDomain;

public class JdkPreProcessor implements ClassFileTransformer {

	int transformCount = 0;
	boolean hasLoadedClass = false;
	
	public JdkPreProcessor() {
		AgentCore.getInstance();
	}

	public byte[] transform(ClassLoader loader, String className, Class clazz, ProtectionDomain protectionDomain,
			byte[] buff) throws IllegalClassFormatException {
		
		transformCount++;
		// A non-null class means a redefinition; only that call is treated as already loaded.
		boolean isRedefinition = clazz != null;
		if(clazz!=null){
			hasLoadedClass = true;
		}
		
		byte[] result = null;
		if (className == null) {
			return buff;
		}

		// Names arrive in internal form here, so these prefixes use '/' rather than '.'.
		if (className.startsWith("java/util") == true || className.startsWith("sun/misc") == true|| className.startsWith("org/jboss") == true) {
			return buff;
		}
		try{			
			// If preProcess throws, the trace is printed and result stays null. A null return
			// tells the JVM to leave the class unchanged.
			result = ClassLoaderPreProcessor.preProcess(isRedefinition, loader, className, buff, 0, buff.length);
			
		}catch(Exception e){
			e.printStackTrace();
		}
		
		return result;
	}
}
