/*
 * Each trace call this adapter injects carries profile.type as its type number, and the
 * constructor logs the method description each time an adapter is built.
 */
package com.quavilix.j2ee.agent.hooking.trace;

import com.quavilix.j2ee.agent.ClassDesc;
import com.quavilix.org.objectweb.asm.MethodVisitor;
import com.dalrimex.j2ee.agent.bcel.entity.DynamicProfileConfigItem;
import com.dalrimex.j2ee.agent.log.Logger;

/**
 * Traces a method using the type from its DynamicProfileConfigItem for entry, exit and exceptions.
 */
class DynamicProfileAdapter extends MethodTraceAdapter {

	private final DynamicProfileConfigItem profile;

	public DynamicProfileAdapter(MethodVisitor mv, DynamicProfileConfigItem profile, ClassDesc classDesc) {
		super(mv, classDesc);
		this.profile = profile;
		this.classDesc = classDesc;
		Logger.info("DynamicProfile START >" + this.classDesc.getMethodDesc());
	}

	@Override
	public void visitCode() {

		traceEnter(profile.type);
		mv.visitCode();
	}

	@Override
	public void visitInsn(int opcode) {
		// Passing the return sort lets traceExit save the return value, report it and push it
		// back, so the method still returns it.
		if (opcode >= IRETURN && opcode <= RETURN)
			traceExit(profile.type, getReturnSort());

		mv.visitInsn(opcode);
	}

	@Override
	public void visitMaxs(int maxStack, int maxLocals) {
		// visitMaxs comes after all body code, so the catch-all handler is placed at the method's
		// end.
		traceCatch(profile.type);
		mv.visitMaxs(maxStack, maxLocals);
	}

}
