/*
 * Chooses a method adapter by name for the filtered, non-synthetic methods of a socket class.
 * connect gets begin/end tracing, while getInputStream and getOutputStream get adapters that pass
 * the returned stream through the socket delegator hooks. Other matched names fall back to the
 * plain visitor.
 */
package com.quavilix.j2ee.agent.hook;

import com.quavilix.j2ee.agent.ClassDesc;
import com.quavilix.j2ee.agent.io.AsmHelper;
import com.quavilix.j2ee.agent.io.MemberFilter;
import com.quavilix.org.objectweb.asm.ClassVisitor;
import com.quavilix.org.objectweb.asm.MethodVisitor;
import com.quavilix.org.objectweb.asm.Opcodes;

class SocketClassAdapter extends ClassVisitor implements Opcodes {

	public String className;
	private MemberFilter methodMatcher;
	private final ClassDesc classDesc;
	
	public SocketClassAdapter(ClassVisitor cv, MemberFilter methodMatcher, String className, ClassDesc methodDesc)  {
		super(Opcodes.ASM5,cv);
		this.methodMatcher = methodMatcher;
		this.classDesc = methodDesc;
		this.classDesc.name = className;		
		this.className = className;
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
		 
		if (AsmHelper.isSynthetic(name)) {
			return mv;
		}

		// These fields are filled before an adapter is chosen, since each adapter receives this
		// shared ClassDesc.
		classDesc.access = access;
		classDesc.mehtodName = name;
		classDesc.desc = desc;
		classDesc.signature = signature;
		
		if(name.equals("connect")){
			return new BeginEndTraceAdapter(mv, classDesc);
		}
		if(name.equals("getInputStream")){
			return new InputStreamReturnAdapter(mv, classDesc);			
		}
		if(name.equals("getOutputStream")){
			return new OutputStreamReturnAdapter(mv, classDesc);
		}
		// A filter match with any other name still gets no instrumentation.
		return mv;
	}
}
