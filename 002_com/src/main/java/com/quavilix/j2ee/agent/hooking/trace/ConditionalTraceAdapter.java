/*
 * When enabled, injects a traceBeginServlet call at entry, an exit call before each return and a
 * catch-all handler at the end; when disabled, every event passes through unchanged.
 */
package com.quavilix.j2ee.agent.hooking.trace;

import com.quavilix.j2ee.agent.ClassDesc;
import com.quavilix.org.objectweb.asm.MethodVisitor;
import com.quavilix.org.objectweb.asm.Type;

class ConditionalTraceAdapter extends MethodTraceAdapter {

	private boolean enabled;

	public ConditionalTraceAdapter(MethodVisitor mv, boolean enabled, ClassDesc classDesc) {
		super(mv, classDesc);
		this.enabled = enabled;
		this.classDesc = classDesc;
	}

	@Override
	public void visitCode() {
		if (enabled)
			insertTraceBegin(1);
		mv.visitCode();
	}

	@Override
	public void visitInsn(int opcode) {
		// Exit is always reported as void, so no return value is passed even when the method
		// returns one.
		if (opcode >= IRETURN && opcode <= RETURN && enabled)
			traceExit(1, Type.VOID);
		mv.visitInsn(opcode);
	}

	@Override
	public void visitMaxs(int maxStack, int maxLocals) {
		if (enabled)
			traceCatch(1);
		mv.visitMaxs(maxStack, maxLocals);
	}

}
