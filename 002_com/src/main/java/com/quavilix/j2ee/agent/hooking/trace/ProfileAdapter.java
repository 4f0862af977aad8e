/*
 * Injects an entry trace, an exit trace before each return that passes the return value, and a
 * catch-all handler, all with the fixed type number 41.
 */
package com.quavilix.j2ee.agent.hooking.trace;

import com.quavilix.j2ee.agent.ClassDesc;
import com.quavilix.org.objectweb.asm.MethodVisitor;

class ProfileAdapter extends MethodTraceAdapter {

	public ProfileAdapter(MethodVisitor mv, ClassDesc classDesc) {
		super(mv, classDesc);
		this.classDesc = classDesc;
	}

	@Override
	public void visitCode() {
		traceEnter(41);
		mv.visitCode();
	}

	@Override
	public void visitInsn(int opcode) {
		if (opcode >= IRETURN && opcode <= RETURN)
			traceExit(41, getReturnSort());

		mv.visitInsn(opcode);
	}

	@Override
	public void visitMaxs(int maxStack, int maxLocals) {
		// Runs after the body, so the handler is appended at the end of the method.
		traceCatch(41);
		mv.visitMaxs(maxStack, maxLocals);
	}

}
