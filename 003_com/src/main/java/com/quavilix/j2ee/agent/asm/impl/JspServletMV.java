/*
 * Adds the entry hook before the original code, the end hook before each of the six return opcodes
 * and the try-catch hook once at visitMaxs, always with the value 2 and Type.VOID.
 */
package com.quavilix.j2ee.agent.asm.impl;

import com.quavilix.j2ee.agent.ClassDesc;
import com.quavilix.org.objectweb.asm.MethodVisitor;
import com.quavilix.org.objectweb.asm.Type;

class JspServletMV extends QuavilixMethodVistorASM {
    public JspServletMV(final MethodVisitor mv, final ClassDesc classDesc) {
        super(mv, classDesc);
        this.classDesc = classDesc;
    }

    public void visitCode() {
        onHttpServiceEntryMethodEnter(2);
        this.mv.visitCode();
    }

    public void visitInsn(int opcode) {
        if ((opcode >= IRETURN) && (opcode <= RETURN)) {
            onMethodEnd(2, Type.VOID);
        }
        this.mv.visitInsn(opcode);
    }

    public void visitMaxs(int maxStack, int maxLocals) {
        onMethodTryCatch(2);
        this.mv.visitMaxs(maxStack, maxLocals);
    }
}
