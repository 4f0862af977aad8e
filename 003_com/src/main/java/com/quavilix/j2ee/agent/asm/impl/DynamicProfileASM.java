/*
 * Entry transformer for dynamic profiling. It wraps the visitor in DynamicProfileCV only when
 * profiling is enabled, the class is not synthetic and not in the agent's or its bundled ASM
 * packages, a config is loaded, and some config item matches the class name. In every other case
 * it returns the visitor unchanged.
 */
package com.quavilix.j2ee.agent.asm.impl;

import com.quavilix.j2ee.agent.ClassDesc;
import com.quavilix.j2ee.agent.asm.IF_ASM;
import com.quavilix.j2ee.agent.asm.config.DynamcProfileWarpConf;
import com.quavilix.j2ee.agent.util.AsmUtilV2;
import com.quavilix.org.objectweb.asm.ClassVisitor;
import com.quavilix.org.objectweb.asm.Opcodes;
import com.dalrimex.j2ee.agent.config.Config;

public class DynamicProfileASM implements IF_ASM, Opcodes {
    @Override
    public ClassVisitor transform( ClassVisitor cv, String className, ClassDesc classDesc ) {
        if ( ! Config.dynamicProfileEnable ) {
            return cv;
        }

        if ( AsmUtilV2.isSynthetic( className ) ) return cv;
        
        // A substring test, so the agent's own classes and its bundled ASM are never instrumented.
        if ( className.indexOf( "com/quavilix/j2ee/agent" ) > -1 ||
             className.indexOf( "com/quavilix/org/objectweb/asm" ) > -1 ||
             className.indexOf( "com/dalrimex/j2ee/agent" ) > -1 ){
            return cv;
        }
        
        if ( Config.dynamicProfileManager.getDynamicProfileConfig() == null ) {
            return cv;
        }
        // classDesc carries the class name into classNameMatch and then on to DynamicProfileCV.
        classDesc.name = className;

        // This is only a class-name check; the choice of item by gubun priority happens later, per
        // method, in DynamicProfileCV.
        if ( ! new DynamcProfileWarpConf( Config.dynamicProfileManager.getDynamicProfileConfig() ).classNameMatch( classDesc ) ) {
            return cv;
        }

        return new DynamicProfileCV( cv, className, classDesc );
    }
}
