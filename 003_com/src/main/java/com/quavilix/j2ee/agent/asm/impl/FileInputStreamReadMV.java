/*
 * Times an int-returning read method. System.currentTimeMillis is read on entry and again at each
 * IRETURN, and traceFileRead receives the stream's _fileName, the returned count and both times
 * before the count is returned unchanged.
 */
package com.quavilix.j2ee.agent.asm.impl;

import com.quavilix.j2ee.agent.ClassDesc;
import com.quavilix.org.objectweb.asm.MethodVisitor;
import com.quavilix.org.objectweb.asm.Opcodes;
import com.quavilix.org.objectweb.asm.Type;

class FileInputStreamReadMV extends QuavilixMethodVistorASM {

    public FileInputStreamReadMV(final MethodVisitor mv, final ClassDesc classDesc) {
        super(mv, classDesc);
    }

    /**
     * Local slot numbers obtained from newLocal; -1 until visitCode or an IRETURN assigns them.
     */
    int _stime = -1;
    int _etime = -1;

    /**
     * The start time is stored ahead of the original first instruction, so every IRETURN can
     * reload it.
     */
    public void visitCode() {
        mv.visitMethodInsn(Opcodes.INVOKESTATIC, Type.getInternalName(System.class), "currentTimeMillis", "()J",
                            false);
        _stime = newLocal(Type.LONG_TYPE);
        mv.visitVarInsn(Opcodes.LSTORE, _stime);
        mv.visitCode();
    }

    public void visitInsn(int opcode) {
        // A read that ends by throwing reaches no IRETURN and is not traced.
        if (Opcodes.IRETURN == opcode) {
            // The count is moved off the stack into a local so the clock call and trace arguments
            // can be pushed, then it is reloaded for the real return.
            final int returnVal = newLocal(Type.INT_TYPE);
            mv.visitVarInsn(Opcodes.ISTORE, returnVal);
            mv.visitMethodInsn(Opcodes.INVOKESTATIC, Type.getInternalName(System.class), "currentTimeMillis", "()J",
                                false);
            _etime = newLocal(Type.LONG_TYPE);
            mv.visitVarInsn(Opcodes.LSTORE, _etime);

            mv.visitVarInsn(Opcodes.ALOAD, 0);
            mv.visitFieldInsn(Opcodes.GETFIELD, classDesc.name, "_fileName",
                                "Ljava/lang/String;");
            // Argument order must fit (String,int,long,long); for example, a read returning 5 with
            // times 1000 and 1003 traces (name, 5, 1000, 1003).
            mv.visitVarInsn(Opcodes.ILOAD, returnVal);
            mv.visitVarInsn(Opcodes.LLOAD, _stime);
            mv.visitVarInsn(Opcodes.LLOAD, _etime);
            mv.visitMethodInsn(Opcodes.INVOKESTATIC, QuavilixSignature.FileInputRead._CLASS_NAME, "traceFileRead",
                                "(Ljava/lang/String;IJJ)V", false);

            mv.visitVarInsn(Opcodes.ILOAD, returnVal);
            mv.visitInsn(Opcodes.IRETURN);
        } else {
            mv.visitInsn(opcode);
        }
    }
}
