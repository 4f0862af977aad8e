/*
 * Wraps a method in trace hooks tagged with source code 32: a begin hook on entry, an end hook
 * before each return opcode and, from visitMaxs, a catch-all exception hook, all emitted by the
 * TraceMethodAdapter helpers.
 */
package com.quavilix.j2ee.agent.hook;

import com.quavilix.j2ee.agent.ClassDesc;
import com.quavilix.org.objectweb.asm.MethodVisitor;
import com.quavilix.org.objectweb.asm.Opcodes;
import com.quavilix.org.objectweb.asm.Type;

class BeginEndTraceAdapter extends TraceMethodAdapter {

    public BeginEndTraceAdapter(MethodVisitor mv, final ClassDesc classDesc) {
        super(mv, classDesc);
    }

    @Override
    public void visitCode() {
        emitTraceBeginWithId(32);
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
            // The VOID sort is passed for every return opcode, so no return value is recorded and
            // any value already on the stack stays beneath the hook call.
            emitTraceEnd(32, Type.VOID);

            break;
        }
        mv.visitInsn(opcode);
    }

    @Override
    public void visitMaxs(int maxStack, int maxLocals) {
        emitTraceException(32);

        mv.visitMaxs(maxStack, maxLocals);
    }
}
