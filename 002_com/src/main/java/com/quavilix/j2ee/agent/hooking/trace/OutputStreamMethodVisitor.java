package com.quavilix.j2ee.agent.hooking.trace;

import com.quavilix.j2ee.agent.ClassDesc;
import com.quavilix.org.objectweb.asm.MethodVisitor;
import com.quavilix.org.objectweb.asm.Opcodes;

/**
 * On every ARETURN, returns the result of getOutputStreamDelegator in place of the original value.
 */
class OutputStreamMethodVisitor extends MethodTraceAdapter {

    public OutputStreamMethodVisitor(MethodVisitor mv, ClassDesc classDesc) {
        super(mv, classDesc);
    }

    @Override
    public void visitInsn(int opcode) {
        if (opcode == Opcodes.ARETURN) {
            // the stack top is the returned output stream
            
            // duplicate the returned output stream
            mv.visitInsn(Opcodes.DUP);
            
            // load 'this'
            mv.visitVarInsn(Opcodes.ALOAD, 0);
            
            // Consumes the copy and this. The original return value stays beneath the result and is
            // dropped by ARETURN.
            mv.visitMethodInsn(Opcodes.INVOKESTATIC, HookDescriptors.OutputStreamDelegatorDescriptors.owner, "getOutputStreamDelegator", "(Ljava/io/OutputStream;Ljava/lang/Object;)Ljava/io/OutputStream;", false);
            
            mv.visitInsn(Opcodes.ARETURN);
        } else {
            mv.visitInsn(opcode);
        }
    }
}
