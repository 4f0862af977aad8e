/*
 * Rewrites the FileOutputStream constructor so that, before each void return, traceWriteFileOpen
 * gets the new stream and its File argument, and the String it returns is stored in _fileName,
 * where the write and close hooks read it.
 */
package com.quavilix.j2ee.agent.asm.impl;

import com.quavilix.j2ee.agent.ClassDesc;
import com.quavilix.org.objectweb.asm.MethodVisitor;
import com.quavilix.org.objectweb.asm.Opcodes;
import com.quavilix.org.objectweb.asm.Type;

class FileOutputStreamInitMV extends QuavilixMethodVistorASM {
    public FileOutputStreamInitMV(final MethodVisitor mv, final ClassDesc classDesc) {
        super(mv, classDesc);
    }

    public void visitInsn(int opcode) {
        if (opcode == Opcodes.RETURN) {
            mv.visitVarInsn(Opcodes.ALOAD, 0);
            // Slot 1 holds the File because only the (File, boolean) constructor is registered;
            // the append flag in slot 2 is not passed on.
            mv.visitVarInsn(Opcodes.ALOAD, 1);
            mv.visitMethodInsn(Opcodes.INVOKESTATIC, QuavilixSignature.FileOutputConstructor._CLASS_NAME, "traceWriteFileOpen",
                    "(Ljava/io/FileOutputStream;Ljava/io/File;)Ljava/lang/String;", false);

            // A fresh local holds the name so this can sit beneath it for PUTFIELD; classDesc.name
            // must declare _fileName as a String.
            final int returnVal = newLocal(Type.getType(String.class));
            mv.visitVarInsn(Opcodes.ASTORE, returnVal);
            mv.visitVarInsn(Opcodes.ALOAD, 0);
            mv.visitVarInsn(Opcodes.ALOAD, returnVal);

            mv.visitFieldInsn(Opcodes.PUTFIELD, classDesc.name, "_fileName",
                    "Ljava/lang/String;");
            mv.visitInsn(Opcodes.RETURN);
        } else {
            mv.visitInsn(opcode);
        }
    }
}
