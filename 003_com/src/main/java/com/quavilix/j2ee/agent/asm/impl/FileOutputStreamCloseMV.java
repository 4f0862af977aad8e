/*
 * Inserts a load of the stream's _fileName and a call to traceFileWriteClose ahead of the original
 * close body, so the event is recorded before close does any work, even if close then throws.
 */
package com.quavilix.j2ee.agent.asm.impl;

import com.quavilix.j2ee.agent.ClassDesc;
import com.quavilix.org.objectweb.asm.MethodVisitor;
import com.quavilix.org.objectweb.asm.Opcodes;

class FileOutputStreamCloseMV extends QuavilixMethodVistorASM {

    public FileOutputStreamCloseMV(final MethodVisitor mv, ClassDesc classDesc) {
        super(mv, classDesc);
    }

    public void visitCode() {
        mv.visitVarInsn(Opcodes.ALOAD, 0);
        mv.visitFieldInsn(Opcodes.GETFIELD, classDesc.name, "_fileName",
                "Ljava/lang/String;");
        mv.visitMethodInsn(Opcodes.INVOKESTATIC, QuavilixSignature.FileOutputClose._CLASS_NAME, "traceFileWriteClose",
                "(Ljava/lang/String;)V", false);
        mv.visitCode();
    }
}
