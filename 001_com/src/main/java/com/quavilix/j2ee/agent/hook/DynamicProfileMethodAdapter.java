/*
 * Wraps one method for a dynamic profile: a trace-begin call at entry, a trace-end call before
 * each return, and exception tracing emitted in visitMaxs after the last instruction, all tagged
 * with profile.type. Creating the adapter logs the method descriptor.
 */
package com.quavilix.j2ee.agent.hook;

import com.quavilix.j2ee.agent.ClassDesc;
import com.quavilix.org.objectweb.asm.MethodVisitor;
import com.dalrimex.j2ee.agent.bcel.entity.DynamicProfileConfig;
import com.dalrimex.j2ee.agent.log.Logger;

class DynamicProfileMethodAdapter extends TraceMethodAdapter {

	private final DynamicProfileConfig profile;
	

	public DynamicProfileMethodAdapter(MethodVisitor mv, DynamicProfileConfig profile, ClassDesc methodDesc) {
		super(mv, methodDesc);
		this.profile = profile;
		this.classDesc = methodDesc;
		
		String m = "DynamicProfile START >" + methodDesc.getMethodDesc();
		Logger.info(m);
		
	}

	@Override
	public void visitCode() {
		emitTraceBeginWithId(profile.type);
		mv.visitCode();
	}

	@Override
	public void visitInsn(int opcode) {
		// IRETURN through RETURN are the six return opcodes, so every normal exit, void or valued,
		// gets a trace end first.
		if (opcode>=IRETURN && opcode<=RETURN) {
			emitTraceEnd(profile.type, getReturnSort());
		}
		mv.visitInsn(opcode);
	}

	@Override
	public void visitMaxs(int maxStack, int maxLocals) {
		emitTraceException(profile.type);
		mv.visitMaxs(maxStack, maxLocals);
	}

}
