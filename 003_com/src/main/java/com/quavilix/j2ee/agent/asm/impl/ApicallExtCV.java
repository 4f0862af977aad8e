/*
 * Class visitor that wraps the methods selected by a MemberFilter in ApicallExtMV, which injects
 * the api-call hooks. Each method is first passed down the visitor chain. When it matches by name
 * and descriptor and is not synthetic, its details are written into the ClassDesc before the
 * wrapper is built and a log line is written.
 */
package com.quavilix.j2ee.agent.asm.impl;

import com.quavilix.j2ee.agent.ClassDesc;
import com.quavilix.j2ee.agent.io.MemberFilter;
import com.quavilix.j2ee.agent.util.AsmUtilV2;
import com.quavilix.org.objectweb.asm.ClassVisitor;
import com.quavilix.org.objectweb.asm.MethodVisitor;
import com.quavilix.org.objectweb.asm.Opcodes;
import com.dalrimex.j2ee.agent.log.Logger;

/**
 * 
 * 找到需要 apicall inject 的方法
 * 
 */
class ApicallExtCV extends ClassVisitor implements Opcodes {
    /**
     * Chooses which methods are instrumented, tested by method name and descriptor.
     */
    private final MemberFilter mset;
    private final ClassDesc  classDesc;

    public ApicallExtCV( ClassVisitor cv, MemberFilter mset, ClassDesc classDesc) {
        super( Opcodes.ASM5, cv );
        this.mset = mset;
        this.classDesc = classDesc; 
    }

    /**
     * 
     * 判断是否需要 hook
     * 
     */
    @Override
    public MethodVisitor visitMethod( int access,
                                      String methodName,
                                      String desc,
                                      String signature,
                                      String[] exceptions ) {
        MethodVisitor mv = super.visitMethod( access,
                                              methodName,
                                              desc,
                                              signature,
                                              exceptions );
        // A null visitor from the chain means this method is not being written, so there is
        // nothing to wrap.
        if ( mv != null && mset.matches( methodName, desc ) ) {
            // isSynthetic names pass through unwrapped.
            if ( AsmUtilV2.isSynthetic( methodName ) ) return mv;
            // ApicallExtMV receives this same ClassDesc object, so these fields must describe the
            // current method before it is built; the next matching method overwrites them.
            classDesc.access = access;
            classDesc.mehtodName = methodName;
            classDesc.desc = desc;
            classDesc.signature = signature;

            Logger.info( "apicall: " + classDesc.name + "." + methodName + desc );

            return new ApicallExtMV( mv, classDesc );
        }

        return mv;
    }
}
