/*
 * Method visitor that calls an inherited hook with code 41 before passing each event on: at body
 * start, before every return, and at visitMaxs.
 */
package com.quavilix.j2ee.agent.asm.impl;

import com.quavilix.j2ee.agent.ClassDesc;
import com.quavilix.org.objectweb.asm.MethodVisitor;
import com.quavilix.org.objectweb.asm.Opcodes;

class SqlMapMV extends QuavilixMethodVistorASM {
	public SqlMapMV(MethodVisitor mv, ClassDesc classDesc) {
		super(mv, classDesc);
	}

	@Override
	public void visitCode() {
		onMethodEnter(41);
		mv.visitCode();
	}

	

	@Override
	public void visitInsn(int opcode) {
		// IRETURN through RETURN are contiguous opcodes, so this range covers every return form;
		// ATHROW falls outside it and gets no end hook.
		if (((opcode>=Opcodes.IRETURN)&&(opcode<=Opcodes.RETURN))) {
			onMethodEnd(41,getRetern());
		}

		mv.visitInsn(opcode);
	}

	@Override
	public void visitMaxs(int maxStack, int maxLocals) {
		onMethodTryCatch(41);
		mv.visitMaxs(maxStack, maxLocals);
	}

}
