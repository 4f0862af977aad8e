/*
 * Every hook here is tagged with source code 2, and visitCode must run first, because the begin
 * step creates the trace id local and the start label that the end hooks and the handler added in
 * visitMaxs read.
 */
package com.quavilix.j2ee.agent.hook;

import com.quavilix.j2ee.agent.ClassDesc;
import com.quavilix.org.objectweb.asm.MethodVisitor;
import com.quavilix.org.objectweb.asm.Opcodes;
import com.quavilix.org.objectweb.asm.Type;

/**
 * Traces a method through the servlet begin hook, an end hook on every
 * return and an exception hook in a catch-all handler.
 */
class ServletTraceAdapter extends TraceMethodAdapter {

    public ServletTraceAdapter(MethodVisitor mv, final ClassDesc classDesc) {
        super(mv, classDesc);
        this.classDesc = classDesc;
    }

    @Override
    public void visitCode() {
        emitServletBegin(2);
        mv.visitCode();
    }

    @Override
    public void visitInsn(int opcode) {
        switch (opcode) {
        case Opcodes.ARETURN: // 176
        case Opcodes.DRETURN: // 175
        case Opcodes.FRETURN: // 174
        case Opcodes.IRETURN: // 172
        case Opcodes.LRETURN: // 173
        case Opcodes.RETURN: // 177
            // The VOID sort records no return value; the value about to be returned stays on the
            // stack beneath the hook call.
            emitTraceEnd(2, Type.VOID);

            break;
        }
        mv.visitInsn(opcode);
    }

    @Override
    public void visitMaxs(int maxStack, int maxLocals) {
        emitTraceException(2);

        mv.visitMaxs(maxStack, maxLocals);
    }
}
