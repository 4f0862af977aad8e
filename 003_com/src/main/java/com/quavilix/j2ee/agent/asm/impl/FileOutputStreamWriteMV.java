/*
 * Times void write methods. System.currentTimeMillis is read on entry and at each RETURN, and
 * traceFileWrite receives the stream's _fileName, the byte array in slot 1 and both times just
 * before the method returns.
 */
package com.quavilix.j2ee.agent.asm.impl;

import com.quavilix.j2ee.agent.ClassDesc;
import com.quavilix.org.objectweb.asm.MethodVisitor;
import com.quavilix.org.objectweb.asm.Opcodes;
import com.quavilix.org.objectweb.asm.Type;

class FileOutputStreamWriteMV extends QuavilixMethodVistorASM {

    public FileOutputStreamWriteMV(final MethodVisitor mv, final ClassDesc classDesc) {
        super(mv, classDesc);
    }

    /**
     * Local slot numbers from newLocal; -1 until assigned.
     */
    int _stime = -1;
    int _etime = -1;

    public void visitCode() {
        mv.visitMethodInsn(Opcodes.INVOKESTATIC, Type.getInternalName(System.class), "currentTimeMillis", "()J",
                false);
        _stime = newLocal(Type.LONG_TYPE);
        mv.visitVarInsn(Opcodes.LSTORE, _stime);
        mv.visitCode();
    }

    public void visitInsn(int opcode) {
        // Only a normal RETURN is traced; a write that throws skips the call.
        if (Opcodes.RETURN == opcode) {
            mv.visitMethodInsn(Opcodes.INVOKESTATIC, Type.getInternalName(System.class), "currentTimeMillis", "()J",
                    false);
            _etime = newLocal(Type.LONG_TYPE);
            mv.visitVarInsn(Opcodes.LSTORE, _etime);

            mv.visitVarInsn(Opcodes.ALOAD, 0);
            mv.visitFieldInsn(Opcodes.GETFIELD, classDesc.name, "_fileName",
                    "Ljava/lang/String;");
            // Both registered writes, write([B) and write([BII), keep the array in slot 1; the
            // offset and length of the three-argument form are not passed, so the whole array is
            // handed over.
            mv.visitVarInsn(Opcodes.ALOAD, 1);

            // Times go in start-then-end order to fit (String,[B,long,long); for example, entry at
            // 2000 and return at 2004 trace (name, data, 2000, 2004).
            mv.visitVarInsn(Opcodes.LLOAD, _stime);
            mv.visitVarInsn(Opcodes.LLOAD, _etime);
            mv.visitMethodInsn(Opcodes.INVOKESTATIC, QuavilixSignature.FileOutputWrite._CLASS_NAME, "traceFileWrite",
                    "(Ljava/lang/String;[BJJ)V", false);

            mv.visitInsn(Opcodes.RETURN);
        } else {
            mv.visitInsn(opcode);
        }
    }
}
