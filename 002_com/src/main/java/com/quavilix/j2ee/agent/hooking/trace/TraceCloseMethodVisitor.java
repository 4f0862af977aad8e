/*
 * Inserts, at the start of the method, a call to traceFileWriteClose with the value of the
 * instance's _fileName field.
 */
package com.quavilix.j2ee.agent.hooking.trace;

import com.quavilix.j2ee.agent.ClassDesc;
import com.quavilix.org.objectweb.asm.MethodVisitor;
import com.quavilix.org.objectweb.asm.Opcodes;

class TraceCloseMethodVisitor extends MethodTraceAdapter {

    public TraceCloseMethodVisitor(MethodVisitor mv, ClassDesc classDesc) {
        super(mv, classDesc);
    }

    @Override
    public void visitCode() {
        // load this and get field
        mv.visitVarInsn(Opcodes.ALOAD, 0);
        // The owner is classDesc.name, so that class must declare a String field _fileName and the
        // method must be an instance method, or the class fails verification or linking.
        mv.visitFieldInsn(Opcodes.GETFIELD, classDesc.name, "_fileName", "Ljava/lang/String;");

        // call instrumentor
        mv.visitMethodInsn(Opcodes.INVOKESTATIC, HookDescriptors.FileWriteCloseDescriptors.owner, "traceFileWriteClose", "(Ljava/lang/String;)V", false);
        mv.visitCode();
    }
}
