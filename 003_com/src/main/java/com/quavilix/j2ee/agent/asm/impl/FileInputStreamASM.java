/*
 * Decides which classes get file-read instrumentation: the constructor registers four
 * java/io/FileInputStream members in a map, and transform wraps the visitor in
 * FileReadClassAdapter only for a class found there.
 */
package com.quavilix.j2ee.agent.asm.impl;

import com.quavilix.j2ee.agent.ClassDesc;
import com.quavilix.j2ee.agent.asm.IF_ASM;
import com.quavilix.j2ee.agent.hook.FileReadClassAdapter;
import com.quavilix.j2ee.agent.io.AsmHelper;
import com.quavilix.j2ee.agent.io.MemberFilter;
import com.quavilix.org.objectweb.asm.ClassVisitor;
import com.quavilix.org.objectweb.asm.Opcodes;

import java.util.HashMap;
import java.util.Map;

public class FileInputStreamASM implements IF_ASM,Opcodes {

	private Map reserved=new HashMap();

	public FileInputStreamASM() {
		AsmHelper.addMember(reserved,	"java/io/FileInputStream",
			"<init>(Ljava/io/File;)V");

	    AsmHelper.addMember(reserved,	"java/io/FileInputStream",
			"read([BII)I");
 
	   AsmHelper.addMember(reserved,	"java/io/FileInputStream",
			"read([B)I");
		
		AsmHelper.addMember(reserved,	"java/io/FileInputStream",
		 "close()V");
	}
		
	public ClassVisitor transform(ClassVisitor cv,String className,ClassDesc classDesc) {	
	
		// Keys are slash-separated internal names, so only "java/io/FileInputStream" yields a
		// MemberFilter; any other class gets its visitor back unchanged.
		MemberFilter mset=(MemberFilter)reserved.get(className);
		if(mset!=null) {
	        return new FileReadClassAdapter(cv,mset,className,classDesc);
		}else {
			return cv;
		}
	}	
}
