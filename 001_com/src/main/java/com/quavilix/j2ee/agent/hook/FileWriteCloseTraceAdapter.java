/*
 * Prepends a call to the static traceFileWriteClose hook passing this object's _fileName, read
 * from the class named in the ClassDesc, so the method must be an instance method of that class.
 */
package com.quavilix.j2ee.agent.hook;

import com.quavilix.j2ee.agent.ClassDesc;
import com.quavilix.org.objectweb.asm.MethodVisitor;
import com.quavilix.org.objectweb.asm.Opcodes;

class FileWriteCloseTraceAdapter extends TraceMethodAdapter {

    public FileWriteCloseTraceAdapter(MethodVisitor mv, final ClassDesc classDesc) {
        super(mv, classDesc);
    }

    @Override
    public void visitCode() {
        mv.visitVarInsn(Opcodes.ALOAD, 0);
        mv.visitFieldInsn(Opcodes.GETFIELD, classDesc.name, "_fileName", "Ljava/lang/String;");
        mv.visitMethodInsn(Opcodes.INVOKESTATIC, TraceHookDescriptors.FileWriteCloseDescriptors.owner,
                "traceFileWriteClose", "(Ljava/lang/String;)V", false);

        mv.visitCode();
    }
}
