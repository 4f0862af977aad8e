/*
 * Wraps each filtered, non-synthetic method of a JSP base class in a ServletTraceAdapter. Before
 * that, it copies the method's access, name, descriptor and signature into the shared ClassDesc
 * that the adapter receives.
 */
package com.quavilix.j2ee.agent.hook;

import com.quavilix.j2ee.agent.ClassDesc;
import com.quavilix.j2ee.agent.util.AsmUtilV2;
import com.quavilix.j2ee.agent.io.MemberFilter;
import com.quavilix.org.objectweb.asm.ClassVisitor;
import com.quavilix.org.objectweb.asm.MethodVisitor;
import com.quavilix.org.objectweb.asm.Opcodes;

class JspServiceClassAdapter extends ClassVisitor implements Opcodes {

	public String className;
	private MemberFilter methodMatcher;
	private final ClassDesc classDesc;
	
	public JspServiceClassAdapter(ClassVisitor cv, MemberFilter methodMatcher, String className, ClassDesc methodDesc)  {
		super(Opcodes.ASM5,cv);
		this.methodMatcher = methodMatcher;
		this.className = className;
		this.classDesc = methodDesc;
		this.classDesc.name = className;
	}

	@Override
	public MethodVisitor visitMethod(int access, String name, String desc,
			String signature, String[] exceptions) {
		MethodVisitor mv = super.visitMethod(access, name, desc, signature, exceptions);
		if(mv==null){
			return mv;
		}
		boolean match = methodMatcher.matches(name, desc);
		if(!match){
			return mv;
		}
		 
		// Synthetic names are rejected after the filter runs, so a name match alone is not enough
		// for a method to be traced.
		if (AsmUtilV2.isSynthetic(name)) {
			return mv;
		}
		
		// These fields are overwritten for every accepted method, so the one ClassDesc always
		// describes the most recent one.
		classDesc.access = access;
		classDesc.mehtodName = name;
		classDesc.desc = desc;
		classDesc.signature = signature;
		
		return new ServletTraceAdapter(mv,classDesc);
	}
}
