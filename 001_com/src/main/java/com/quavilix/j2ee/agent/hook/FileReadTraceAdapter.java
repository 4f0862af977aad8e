/*
 * Inserts, before the method's own code, a call to the static traceFileReadClose hook with this
 * object's _fileName, so it only fits instance methods of a class that declares that field.
 */
package com.quavilix.j2ee.agent.hook;

import com.quavilix.j2ee.agent.ClassDesc;
import com.quavilix.org.objectweb.asm.MethodVisitor;
import com.quavilix.org.objectweb.asm.Opcodes;

class FileReadTraceAdapter extends TraceMethodAdapter {

    public FileReadTraceAdapter(MethodVisitor mv, final ClassDesc classDesc) {
        super(mv, classDesc);
    }

    @Override
    public void visitCode() {
        mv.visitVarInsn(Opcodes.ALOAD, 0);
        mv.visitFieldInsn(Opcodes.GETFIELD, classDesc.name, "_fileName", "Ljava/lang/String;");
        mv.visitMethodInsn(Opcodes.INVOKESTATIC, TraceHookDescriptors.FileReadCloseDescriptors.owner,
                "traceFileReadClose", "(Ljava/lang/String;)V", false);

        mv.visitCode();
    }
}
