/*
 * Selects which classes get file-read instrumentation. Only java/io/FileInputStream is registered,
 * with its File constructor, both byte-array read overloads and close. createVisitor wraps the
 * next visitor in a FileReadClassAdapter for that class and returns cv unchanged for every other
 * class.
 */
package com.quavilix.j2ee.agent.hook;

import com.quavilix.j2ee.agent.ClassDesc;
import com.quavilix.j2ee.agent.weave.ClassTransformer;
import com.quavilix.j2ee.agent.io.AsmHelper;
import com.quavilix.j2ee.agent.io.MemberFilter;
import com.quavilix.org.objectweb.asm.ClassVisitor;
import com.quavilix.org.objectweb.asm.Opcodes;

import java.util.HashMap;
import java.util.Map;

public class FileInputStreamTransformer implements ClassTransformer , Opcodes{
	
	private Map hookedMethods = new HashMap();
	
	
	public FileInputStreamTransformer(){
		AsmHelper.addMember(hookedMethods, "java/io/FileInputStream", "<init>(Ljava/io/File;)V" );
		AsmHelper.addMember(hookedMethods, "java/io/FileInputStream", "read([BII)I" );
		AsmHelper.addMember(hookedMethods, "java/io/FileInputStream", "read([B)I" );
		AsmHelper.addMember(hookedMethods, "java/io/FileInputStream", "close()V" );
		
	}

	public ClassVisitor createVisitor(ClassVisitor cv, String className, ClassDesc methodDesc) {
		// Keys are slash-form internal names, so className must use slashes, e.g.
		// java/io/FileInputStream.
		MemberFilter methodMatcher = (MemberFilter) hookedMethods.get(className);
		if(methodMatcher !=null){			
			return new FileReadClassAdapter(cv, methodMatcher,className, methodDesc);			
		}
		return cv;
	}

}
