/*
 * Method visitor that injects dynamic-profile hooks using the matched item's type. onMethodEnter
 * runs when the code starts. onMethodEnd runs with getRetern() before each return instruction.
 * onMethodTryCatch runs in visitMaxs before the maxima are passed on.
 */
package com.quavilix.j2ee.agent.asm.impl;

import com.quavilix.j2ee.agent.ClassDesc;
import com.quavilix.org.objectweb.asm.MethodVisitor;
import com.dalrimex.j2ee.agent.bcel.entity.DynamicProfileConfigItem;
import com.dalrimex.j2ee.agent.log.Logger;

class DynamicProfileMV extends QuavilixMethodVistorASM {

    /**
     * Its type is passed to every hook, so methods matched by different items get hooks of
     * different types.
     */
    private final DynamicProfileConfigItem item;


    public DynamicProfileMV( MethodVisitor mv, DynamicProfileConfigItem item, ClassDesc classDesc ) {
        super( mv, classDesc );
        this.item = item;
        this.classDesc = classDesc;

        // Logged once for each method that gets wrapped, when its wrapper is built.
        Logger.info("DynamicProfile START >"+this.classDesc.getMethodDesc());
        
    }


    @Override
    public void visitCode() {
        onMethodEnter( item.type );
        mv.visitCode();
    }


    @Override
    public void visitInsn( int opcode ) {
        // Covers all six return opcodes from IRETURN to RETURN; ATHROW is not in this range.
        if ( opcode >= IRETURN && opcode <= RETURN ) {
            onMethodEnd( item.type, getRetern() );
        }
        mv.visitInsn( opcode );
    }


    @Override
    public void visitMaxs( int maxStack, int maxLocals ) {
        onMethodTryCatch( item.type );
        mv.visitMaxs( maxStack, maxLocals );
    }

}
