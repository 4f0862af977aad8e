package com.quavilix.j2ee.agent.asm.impl;

import com.quavilix.j2ee.agent.ClassDesc;
import com.quavilix.org.objectweb.asm.MethodVisitor;
import com.quavilix.org.objectweb.asm.Opcodes;

class SocketOutMV extends QuavilixMethodVistorASM {

    public SocketOutMV(final MethodVisitor mv, final ClassDesc classDesc) {
        super(mv, classDesc);
    }

    public void visitInsn(int opcode) {
        // At each ARETURN, pushes a copy of the returned stream and slot 0 and returns what
        // getOutputStreamDelegator gives back. Other opcodes pass through.
        if (opcode == Opcodes.ARETURN) {
            mv.visitInsn(Opcodes.DUP);
            mv.visitVarInsn(Opcodes.ALOAD, 0);
            mv.visitMethodInsn(Opcodes.INVOKESTATIC, QuavilixSignature.SoekctOut._CLASS_NAME, "getOutputStreamDelegator",
                    "(Ljava/io/OutputStream;Ljava/lang/Object;)Ljava/io/OutputStream;", false);
            mv.visitInsn(Opcodes.ARETURN);
        } else {
            mv.visitInsn(opcode);
        }
    }
}
