/*
 * Uses the same entry, return and end hooks as other trace adapters, but starts with
 * insertTraceBegin and passes Type.VOID as the return sort at every return, whatever the method
 * actually returns.
 */
package com.quavilix.j2ee.agent.hooking.trace;

import com.quavilix.j2ee.agent.ClassDesc;
import com.quavilix.org.objectweb.asm.MethodVisitor;
import com.quavilix.org.objectweb.asm.Type;

class ReturnSlotAdapter extends MethodTraceAdapter {

	public ReturnSlotAdapter(MethodVisitor mv, ClassDesc classDesc) {
		super(mv,classDesc);
		this.classDesc = classDesc;
	}

    @Override
	public void visitCode() {
		insertTraceBegin(2);
		mv.visitCode();
	}

    @Override
	public void visitInsn(int opcode) {
		if (opcode >= IRETURN && opcode <= RETURN) {
			traceExit(2, Type.VOID);
		}
		mv.visitInsn(opcode);
	}

    @Override
	public void visitMaxs(int maxStack, int maxLocals) {
		traceCatch(2);
		mv.visitMaxs(maxStack, maxLocals);
	}
}
