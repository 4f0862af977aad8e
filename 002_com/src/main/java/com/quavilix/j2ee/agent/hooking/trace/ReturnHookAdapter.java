/*
 * Brackets a whole method with the inherited trace helpers: traceEnter at the start, traceExit
 * with the method's return sort before each return opcode, and traceCatch once visitMaxs shows
 * that every instruction has been visited.
 */
package com.quavilix.j2ee.agent.hooking.trace;

import com.quavilix.j2ee.agent.ClassDesc;
import com.quavilix.org.objectweb.asm.MethodVisitor;

class ReturnHookAdapter extends MethodTraceAdapter {

	public ReturnHookAdapter(MethodVisitor mv, ClassDesc classDesc) {
		super(mv,classDesc);
	}

    @Override
	public void visitCode() {
		traceEnter(41);

		mv.visitCode();
	}

    @Override
	public void visitInsn(int opcode) {
		if (opcode >= IRETURN && opcode <= RETURN) {
			traceExit(41, getReturnSort());
		}
		mv.visitInsn(opcode);
	}

    @Override
	public void visitMaxs(int maxStack, int maxLocals) {
		traceCatch(41);
		mv.visitMaxs(maxStack, maxLocals);
	}
}
