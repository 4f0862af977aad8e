/*
 * Class visitor that decides which methods of a class get dynamic-profile instrumentation. For
 * each method it records the method's details in the ClassDesc. It then asks DynamcProfileWarpConf
 * for the highest-priority matching config item. It wraps the method in DynamicProfileMV when that
 * item's scope (all, public or protected) admits the method's access flags.
 */
package com.quavilix.j2ee.agent.asm.impl;

import com.quavilix.j2ee.agent.ClassDesc;
import com.quavilix.j2ee.agent.asm.config.DynamcProfileWarpConf;
import com.quavilix.j2ee.agent.util.AsmUtilV2;
import com.quavilix.org.objectweb.asm.ClassVisitor;
import com.quavilix.org.objectweb.asm.MethodVisitor;
import com.quavilix.org.objectweb.asm.Opcodes;
import com.dalrimex.j2ee.agent.bcel.entity.DynamicProfileConfig;
import com.dalrimex.j2ee.agent.bcel.entity.DynamicProfileConfigItem;
import com.dalrimex.j2ee.agent.config.Config;

/**
 * 
 * 找到需要 dynamic profile inject 的方法
 * 
 */
class DynamicProfileCV extends ClassVisitor implements Opcodes {

    /**
     * One object per class, overwritten for each visited method and handed to each
     * DynamicProfileMV.
     */
    private final ClassDesc classDesc;

    public DynamicProfileCV( ClassVisitor cv, String className, ClassDesc classDesc ) {
        super( Opcodes.ASM5, cv );

        this.classDesc = classDesc;
        this.classDesc.name = className;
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

        // A null visitor means the method is not being written, so there is nothing to wrap.
        if ( mv == null ) return mv;

        // These fields are filled before the match because match receives classDesc, which must
        // describe this method rather than the previous one.
        classDesc.access = access;
        classDesc.mehtodName = methodName;
        classDesc.desc = desc;
        classDesc.signature = signature;

        if ( AsmUtilV2.isSynthetic( methodName ) ) return mv;

        DynamicProfileConfig dynamicProfileConfig=Config.dynamicProfileManager.getDynamicProfileConfig();
        // The config is read again for each method. A null item means no entry covers this method,
        // and it passes through untouched.
        DynamicProfileConfigItem item=new DynamcProfileWarpConf( dynamicProfileConfig ).match( classDesc );
        
        if(item!=null){

            // Scopes are checked as all, then public, then protected. Example: an item allowing
            // only protected methods leaves a public method unwrapped. Without the all scope, a
            // method is wrapped only if its access passes isPublic or isProtected for an enabled
            // flag.
            if ( item.isAllMethod() ) {
                return new DynamicProfileMV( mv, item, classDesc );
            }

            if ( item.isPublicMethod() && AsmUtilV2.isPublic( access ) ) {
                return new DynamicProfileMV( mv, item, classDesc );
            }

            if ( item.isProtectedMethod() && AsmUtilV2.isProtected( access ) ) {
                return new DynamicProfileMV( mv, item, classDesc );
            }
        }
           
        return mv;
    }
}
