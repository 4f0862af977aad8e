/*
 * Decides whether a class gets dynamic profiling. It returns the visitor unchanged in any of these
 * cases: the feature is off, the class name is synthetic, the class is in the agent's own
 * packages, no profile configuration is loaded, or the configuration's class-name match fails.
 * Otherwise it wraps the class in DynamicProfileVisitor, which picks the methods.
 */
package com.quavilix.j2ee.agent.hooking.trace;

import com.quavilix.j2ee.agent.ClassDesc;
import com.quavilix.j2ee.agent.asm.IF_ASM;
import com.quavilix.j2ee.agent.asm.config.DynamcProfileWarpConf;
import com.quavilix.j2ee.agent.util.AsmUtilV2;
import com.quavilix.org.objectweb.asm.ClassVisitor;
import com.quavilix.org.objectweb.asm.Opcodes;
import com.dalrimex.j2ee.agent.bcel.entity.DynamicProfileConfig;
import com.dalrimex.j2ee.agent.config.Config;

public class DynamicProfileTransformer implements IF_ASM, Opcodes {
    public DynamicProfileTransformer() {
    }

    public ClassVisitor transform(ClassVisitor cv, String className, ClassDesc desc) {
        if(!Config.dynamicProfileEnable) {
            return cv;
        }
        
        if (AsmUtilV2.isSynthetic(className)) {
            return cv;
        }
        
        // never instrument the agent's own classes
        if(className.indexOf("com/quavilix/j2ee/agent") > -1
                || className.indexOf("com/quavilix/org/objectweb/asm") > -1
                    || className.indexOf("com/dalrimex/j2ee/agent") > -1) {
            return cv;
        }
        
        if(Config.dynamicProfileManager.getDynamicProfileConfig() == null) {
            return cv;
        }

        // Must be set before classNameMatch, which matches against desc.name.
        desc.name = className;

        DynamicProfileConfig profileSet = Config.dynamicProfileManager.getDynamicProfileConfig();
        
        // A new DynamcProfileWarpConf wraps the configuration on every call; nothing is cached
        // between classes.
        if(!new DynamcProfileWarpConf(profileSet).classNameMatch(desc)) {
            return cv;
        }

        return new DynamicProfileVisitor(cv ,className ,desc);
    }
}
