package com.quavilix.j2ee.agent.hooking.trace;

import com.quavilix.j2ee.agent.ClassDesc;
import com.quavilix.j2ee.agent.hooking.ClassTransformer;
import com.quavilix.j2ee.agent.matching.MethodMatcher;
import com.quavilix.j2ee.agent.util.AsmUtilV2;
import com.quavilix.org.objectweb.asm.ClassVisitor;
import com.quavilix.org.objectweb.asm.Opcodes;
import com.dalrimex.j2ee.agent.bcel.entity.ProfileConfigSet;
import com.dalrimex.j2ee.agent.config.Config;

/**
 * Lets a class through to DynamicProfileVisitor only when dynamic profiling is on and at least one
 * method rule could match it.
 */
public class DynamicProfileTransformer implements ClassTransformer, Opcodes {
    public DynamicProfileTransformer() {
    }

    public ClassVisitor transform(ClassVisitor cv, String className, ClassDesc desc) {
        if(!Config.dynamicProfileEnable) {
            return cv;
        }
        
        if (AsmUtilV2.isExcluded(className)) {
            return cv;
        }
        
        // never instrument the agent's own classes
        if(className.indexOf("com/quavilix/j2ee/agent") > -1
                || className.indexOf("com/quavilix/org/objectweb/asm") > -1
                    || className.indexOf("com/dalrimex/j2ee/agent") > -1) {
            return cv;
        }
        
        // With no filter configured, nothing is instrumented.
        if(Config.dynamicProfileManager.isFilter() == null) {
            return cv;
        }

        // Must be set before hasMatch, which matches against desc.name.
        desc.name = className;

        ProfileConfigSet profileSet = Config.dynamicProfileManager.isFilter();
        
        if(!new MethodMatcher(profileSet).hasMatch(desc)) {
            return cv;
        }

        return new DynamicProfileVisitor(cv ,className ,desc);
    }
}
