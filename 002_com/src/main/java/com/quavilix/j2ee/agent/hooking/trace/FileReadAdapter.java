/*
 * At method entry, reads the String field _fileName from this and passes it to the static
 * traceFileReadClose hook before the original body runs; nothing is added at exit.
 */
package com.quavilix.j2ee.agent.hooking.trace;

import com.quavilix.j2ee.agent.ClassDesc;
import com.quavilix.org.objectweb.asm.MethodVisitor;

class FileReadAdapter extends MethodTraceAdapter {
	public FileReadAdapter(MethodVisitor mv, ClassDesc classDesc) {
		super(mv, classDesc);
	}

	@Override
	public void visitCode() {
		mv.visitVarInsn(ALOAD, 0);
		mv.visitFieldInsn(GETFIELD, classDesc.name, "_fileName", "Ljava/lang/String;");
		mv.visitMethodInsn(INVOKESTATIC, HookDescriptors.FileReadCloseDescriptors.owner,
				"traceFileReadClose",
				"(Ljava/lang/String;)V",false);

		mv.visitCode();
	}
}
