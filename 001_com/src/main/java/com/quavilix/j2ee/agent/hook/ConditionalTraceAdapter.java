/*
 * Emits the servlet begin hook, end hooks before each return and the catch-all exception hook, all
 * tagged with source code 1, but only when the constructor flag is set; otherwise each visit
 * passes through unchanged.
 */
package com.quavilix.j2ee.agent.hook;

import com.quavilix.j2ee.agent.ClassDesc;
import com.quavilix.org.objectweb.asm.MethodVisitor;
import com.quavilix.org.objectweb.asm.Opcodes;
import com.quavilix.org.objectweb.asm.Type;

/**
 * Like the servlet tracing adapter, but emits the hooks only when enabled.
 */
class ConditionalTraceAdapter extends TraceMethodAdapter {

    /**
     * Fixed at construction and checked at all three hook sites, so the handler is never emitted
     * without the start label it covers.
     */
    private boolean enabled;

    public ConditionalTraceAdapter(MethodVisitor mv, boolean enabled, final ClassDesc classDesc) {
        super(mv, classDesc);
        this.enabled = enabled;
        this.classDesc = classDesc;
    }

    @Override
    public void visitCode() {
        if (enabled)
            emitServletBegin(1);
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
            if (enabled)
                emitTraceEnd(1, Type.VOID);

            break;
        }
        mv.visitInsn(opcode);
    }

    @Override
    public void visitMaxs(int maxStack, int maxLocals) {

        if (enabled)
            emitTraceException(1);

        mv.visitMaxs(maxStack, maxLocals);
    }
}
