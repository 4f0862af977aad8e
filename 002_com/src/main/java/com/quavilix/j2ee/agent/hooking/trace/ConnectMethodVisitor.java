/*
 * Brackets a method body with tracing calls: an enter trace before the first instruction, an exit
 * trace before every return opcode, and a catch trace emitted as the body ends.
 */
package com.quavilix.j2ee.agent.hooking.trace;

import com.quavilix.j2ee.agent.ClassDesc;
import com.quavilix.org.objectweb.asm.MethodVisitor;
import com.quavilix.org.objectweb.asm.Opcodes;
import com.quavilix.org.objectweb.asm.Type;

class ConnectMethodVisitor extends MethodTraceAdapter {
    public ConnectMethodVisitor(MethodVisitor mv, ClassDesc classDesc) {
        super(mv, classDesc);
    }

    @Override
    public void visitCode() {
        // create profile start tracing point
        traceEnter(32);
        
        mv.visitCode();        
    }
    
    @Override
    public void visitInsn(int opcode) {
        // on normal return
        if (opcode >= Opcodes.IRETURN && opcode <= Opcodes.RETURN) {
            // The range covers all six return opcodes, IRETURN to RETURN, and Type.VOID is passed
            // whatever type is returned; ATHROW is outside the range.
            traceExit(32, Type.VOID);
        }
        
        mv.visitInsn(opcode);
    }

    @Override
    public void visitMaxs(int maxStack, int maxLocals) {        
        // trace error
        traceCatch(32);
        
        mv.visitMaxs(maxStack, maxLocals);
    }
}
