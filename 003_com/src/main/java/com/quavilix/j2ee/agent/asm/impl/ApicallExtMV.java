/*
 * Method visitor that calls the base-class hooks with the fixed type 41: on entry when the code
 * starts, before every return instruction, and in visitMaxs before the maxima are passed on.
 */
package com.quavilix.j2ee.agent.asm.impl;

import com.quavilix.j2ee.agent.ClassDesc;
import com.quavilix.org.objectweb.asm.MethodVisitor;

class ApicallExtMV extends QuavilixMethodVistorASM {

    public ApicallExtMV( MethodVisitor mv, ClassDesc classDesc ) {
        super( mv ,classDesc);
        this.classDesc = classDesc;
    }



    @Override
    public void visitCode() {
        onMethodEnter( 41 );
        mv.visitCode();
    }


    @Override
    public void visitInsn( int opcode ) {
        // IRETURN through RETURN spans the six return opcodes; ATHROW lies outside this range.
        if ( opcode >= IRETURN && opcode <= RETURN ) {
            onMethodEnd( 41, getRetern() );
        }
        mv.visitInsn( opcode );
    }


    @Override
    public void visitMaxs( int maxStack, int maxLocals ) {
        onMethodTryCatch( 41 );
        mv.visitMaxs( maxStack, maxLocals );
    }

}
