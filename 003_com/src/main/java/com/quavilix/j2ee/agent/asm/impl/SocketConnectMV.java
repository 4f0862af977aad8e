/*
 * Adds the generic entry hook before Socket.connect's original code, the end hook before each
 * return opcode and the try-catch hook at visitMaxs, each with the value 32; it calls
 * onMethodEnter rather than the HTTP entry hook the servlet visitors use.
 */
package com.quavilix.j2ee.agent.asm.impl;

import com.quavilix.j2ee.agent.ClassDesc;
import com.quavilix.org.objectweb.asm.MethodVisitor;
import com.quavilix.org.objectweb.asm.Type;

class SocketConnectMV extends QuavilixMethodVistorASM {

    public SocketConnectMV(final MethodVisitor mv, final ClassDesc classDesc) {
        super(mv, classDesc);
    }

    public void visitCode() {
        onMethodEnter(32);
        this.mv.visitCode();
    }

    public void visitInsn(int opcode) {
        // Type.VOID matches connect's void return.
        if ((opcode >= IRETURN) && (opcode <= RETURN)) {
            onMethodEnd(32, Type.VOID);
        }
        this.mv.visitInsn(opcode);
    }

    public void visitMaxs(int maxStack, int maxLocals) {
        onMethodTryCatch(32);
        this.mv.visitMaxs(maxStack, maxLocals);
    }
}
