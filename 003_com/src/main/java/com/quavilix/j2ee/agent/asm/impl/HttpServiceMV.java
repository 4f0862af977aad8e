/*
 * When httpservlet is true, adds the entry hook before the original code, the end hook before
 * every return and the try-catch hook at visitMaxs, each with the value 1; when it is false, these
 * callbacks only delegate.
 */
package com.quavilix.j2ee.agent.asm.impl;

import com.quavilix.j2ee.agent.ClassDesc;
import com.quavilix.org.objectweb.asm.MethodVisitor;
import com.quavilix.org.objectweb.asm.Type;

class HttpServiceMV extends QuavilixMethodVistorASM {
    private boolean httpservlet;

    public HttpServiceMV(final MethodVisitor mv, boolean httpservlet, ClassDesc classDesc) {
        super(mv, classDesc);
        this.httpservlet = httpservlet;
        this.classDesc = classDesc;
    }

    public void visitCode() {
        if (httpservlet)
            onHttpServiceEntryMethodEnter(1);
        this.mv.visitCode();
    }

    public void visitInsn(int opcode) {
        // IRETURN through RETURN covers all six return opcodes but not ATHROW, and Type.VOID is
        // passed whatever the method returns.
        if ((opcode >= IRETURN) && (opcode <= RETURN)) {
            if (httpservlet) {
                onMethodEnd(1, Type.VOID);
            }
        }
        this.mv.visitInsn(opcode);
    }

    /**
     * visitMaxs follows every body instruction, so the try-catch hook is added once, after the
     * whole body.
     */
    public void visitMaxs(int maxStack, int maxLocals) {
        if (httpservlet)
            onMethodTryCatch(1);
        this.mv.visitMaxs(maxStack, maxLocals);
    }
}
