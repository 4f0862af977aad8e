/*
 * Class visitor that wraps each method accepted by the filter in a ConditionalTraceAdapter and
 * passes hookOnEnter through to it. Unmatched methods, and methods the next visitor drops, keep
 * their original visitor.
 */
package com.quavilix.j2ee.agent.hook;

import com.quavilix.j2ee.agent.ClassDesc;
import com.quavilix.j2ee.agent.io.MemberFilter;
import com.quavilix.org.objectweb.asm.ClassVisitor;
import com.quavilix.org.objectweb.asm.MethodVisitor;
import com.quavilix.org.objectweb.asm.Opcodes;

class HookedMethodClassAdapter extends ClassVisitor implements Opcodes {

	private String className;  
	private boolean hookOnEnter;
	private MemberFilter methodMatcher;
	private final ClassDesc classDesc;

	public HookedMethodClassAdapter(ClassVisitor cv, MemberFilter methodMatcher, boolean hookOnEnter, String className, ClassDesc methodDesc)  {
		super(Opcodes.ASM5, cv);
		this.className = className;
		this.classDesc = methodDesc;
		// The ClassDesc passed in is written to here and again for each matched method, so the
		// caller's object ends up naming this class and its last matched method.
		this.classDesc.name = className;
		this.methodMatcher = methodMatcher;
		this.hookOnEnter = hookOnEnter;

	}

	@Override
	public MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions) {		
		MethodVisitor mv = super.visitMethod(access, name, desc, signature, exceptions);
		// Null means the next visitor drops the method, so there is nothing to wrap.
		if(mv==null){
			return mv;
		}
		boolean match = methodMatcher.matches(name, desc);
		if(!match){
			return mv;
		}
		
		classDesc.access = access;
		classDesc.mehtodName = name;
		classDesc.desc = desc;
		classDesc.signature = signature;

		return new ConditionalTraceAdapter(mv, hookOnEnter, classDesc);

	}
}
