/*
 * Rewrites a constructor so that, just before each void return, it calls traceOpenFileRead with
 * the new stream and the reference in local slot 1, then saves the String it returns into the
 * object's _fileName field, where the read hook later loads it.
 */
package com.quavilix.j2ee.agent.asm.impl;

import com.quavilix.j2ee.agent.ClassDesc;
import com.quavilix.org.objectweb.asm.MethodVisitor;
import com.quavilix.org.objectweb.asm.Opcodes;
import com.quavilix.org.objectweb.asm.Type;

class FileInputStreamInitMV extends QuavilixMethodVistorASM {
    public FileInputStreamInitMV(final MethodVisitor mv, final ClassDesc classDesc) {
        super(mv, classDesc);
    }

    public void visitInsn(int opcode) {
        // Only plain RETURN is rewritten, and each one in the constructor gets its own copy of the
        // trace call.
        if (opcode == Opcodes.RETURN) {
            mv.visitVarInsn(Opcodes.ALOAD, 0);
            mv.visitVarInsn(Opcodes.ALOAD, 1);
            mv.visitMethodInsn(Opcodes.INVOKESTATIC, QuavilixSignature.FileInputConstructor._CLASS_NAME, "traceOpenFileRead",
                                "(Ljava/io/FileInputStream;Ljava/io/File;)Ljava/lang/String;", false);

            // The name goes into a fresh local so that this can be pushed beneath it for PUTFIELD;
            // the class named by classDesc.name must declare a String _fileName, or the verifier
            // rejects it.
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
