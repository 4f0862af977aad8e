package com.quavilix.j2ee.agent.asm.impl;

import com.quavilix.j2ee.agent.ClassDesc;
import com.quavilix.org.objectweb.asm.MethodVisitor;
import com.quavilix.org.objectweb.asm.Opcodes;

class SocketInMV extends QuavilixMethodVistorASM {

    public SocketInMV(final MethodVisitor mv, final ClassDesc classDesc) {
        super(mv, classDesc);
    }

    public void visitInsn(int opcode) {
        // At each ARETURN, pushes a copy of the returned stream and slot 0 and returns what
        // getInputStreamDelegator gives back. Other opcodes pass through.
        if (opcode == Opcodes.ARETURN) {
            mv.visitInsn(Opcodes.DUP);
            mv.visitVarInsn(Opcodes.ALOAD, 0);
            mv.visitMethodInsn(Opcodes.INVOKESTATIC, QuavilixSignature.SoekctIn._CLASS_NAME, "getInputStreamDelegator",
                    "(Ljava/io/InputStream;Ljava/lang/Object;)Ljava/io/InputStream;", false);
            mv.visitInsn(Opcodes.ARETURN);
        } else {
            mv.visitInsn(opcode);
        }
    }
}
