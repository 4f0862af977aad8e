/*
 * Selects file-write instrumentation. Only java/io/FileOutputStream is registered, with its (File,
 * boolean) constructor, both byte-array write overloads and close. createVisitor hands that class
 * to a FileIoClassVisitor with the matching filter, and every other class keeps cv unchanged.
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

public class FileOutputStreamTransformer implements ClassTransformer , Opcodes{
	
	private Map hookedMethods ;
	
	public FileOutputStreamTransformer(){
		hookedMethods = new HashMap();
		// Only the File-and-boolean constructor is hooked; the other FileOutputStream constructors
		// stay untouched.
		AsmHelper.addMember(hookedMethods, "java/io/FileOutputStream", "<init>(Ljava/io/File;Z)V" );
		AsmHelper.addMember(hookedMethods, "java/io/FileOutputStream", "write([BII)V" );
		AsmHelper.addMember(hookedMethods, "java/io/FileOutputStream", "write([B)V" );
		AsmHelper.addMember(hookedMethods, "java/io/FileOutputStream", "close()V" );		
	}

	public ClassVisitor createVisitor(ClassVisitor cv, String className, ClassDesc methodDesc) {
		MemberFilter methodMatcher = (MemberFilter) hookedMethods.get(className);
		if(methodMatcher !=null){			
			return new FileIoClassVisitor(cv, methodMatcher,className, methodDesc);			
		}
		return cv;
	}

}
