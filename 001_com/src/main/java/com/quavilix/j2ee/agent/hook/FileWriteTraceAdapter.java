/*
 * Times a void method: reads the clock into a new long local on entry and, before each plain
 * RETURN, reads it again and calls traceFileWrite with this object's _fileName, the first
 * parameter and both timestamps.
 */
package com.quavilix.j2ee.agent.hook;

import com.quavilix.j2ee.agent.ClassDesc;
import com.quavilix.org.objectweb.asm.MethodVisitor;
import com.quavilix.org.objectweb.asm.Opcodes;
import com.quavilix.org.objectweb.asm.Type;

class FileWriteTraceAdapter extends TraceMethodAdapter {

    /**
     * Slots come from newLocal; both stay -1 until visitCode and the first RETURN assign them.
     */
    int startTimeLocal;

    int endTimeLocal;

    public FileWriteTraceAdapter(MethodVisitor mv, ClassDesc classDesc) {
        super(mv, classDesc);

        startTimeLocal = -1;
        endTimeLocal = -1;

    }

    @Override
    public void visitCode() {

        mv.visitMethodInsn(Opcodes.INVOKESTATIC, "java/lang/System", "currentTimeMillis", "()J", false);

        startTimeLocal = newLocal(Type.LONG_TYPE);
        mv.visitVarInsn(Opcodes.LSTORE, startTimeLocal);

        mv.visitCode();
    }

    @Override
    public void visitInsn(int opcode) {
        switch (opcode) {
        // Only RETURN is handled, so methods returning a value and exits by exception are not
        // timed.
        case Opcodes.RETURN: // 177

            mv.visitMethodInsn(Opcodes.INVOKESTATIC, "java/lang/System", "currentTimeMillis", "()J", false);

            // Each RETURN site allocates its own end local, so a method with three returns gets
            // three.
            endTimeLocal = newLocal(Type.LONG_TYPE);
            mv.visitVarInsn(Opcodes.LSTORE, endTimeLocal);

            mv.visitVarInsn(Opcodes.ALOAD, 0);
            mv.visitFieldInsn(Opcodes.GETFIELD, classDesc.name, "_fileName", "Ljava/lang/String;");
            // Slot 1 is the first parameter, passed as the byte array argument of the hook.
            mv.visitVarInsn(Opcodes.ALOAD, 1);
            mv.visitVarInsn(Opcodes.LLOAD, startTimeLocal);
            mv.visitVarInsn(Opcodes.LLOAD, endTimeLocal);
            mv.visitMethodInsn(Opcodes.INVOKESTATIC, TraceHookDescriptors.FileWriteDescriptors.owner,
                    "traceFileWrite", "(Ljava/lang/String;[BJJ)V", false);
            mv.visitInsn(opcode);

            break;

        default:
            mv.visitInsn(opcode);
        }
    }
}
