/*
 * Selects methods of a class that passed the class-name check and wraps them in
 * DynamicProfileAdapter. For each method it records the method's details in the shared ClassDesc.
 * It then asks DynamcProfileWarpConf for the best matching configuration item and applies that
 * item's visibility flags.
 */
package com.quavilix.j2ee.agent.hooking.trace;

import com.quavilix.j2ee.agent.ClassDesc;
import com.quavilix.j2ee.agent.asm.config.DynamcProfileWarpConf;
import com.quavilix.j2ee.agent.util.AsmUtilV2;
import com.quavilix.org.objectweb.asm.ClassVisitor;
import com.quavilix.org.objectweb.asm.MethodVisitor;
import com.quavilix.org.objectweb.asm.Opcodes;
import com.dalrimex.j2ee.agent.bcel.entity.DynamicProfileConfigItem;
import com.dalrimex.j2ee.agent.bcel.entity.DynamicProfileConfig;
import com.dalrimex.j2ee.agent.config.Config;

class DynamicProfileVisitor extends ClassVisitor implements Opcodes {
    private final ClassDesc classDesc;

    /**
     * Sets classDesc.name again to className, so the name is present before any method is matched.
     */
    public DynamicProfileVisitor(ClassVisitor cv ,String className ,ClassDesc classDesc) {
        super(Opcodes.ASM5, cv);
        
        this.classDesc = classDesc;
        
        this.classDesc.name = className;
    }
    
    @Override
    public MethodVisitor visitMethod(int access ,String name ,String desc ,String signature ,String[] exceptions) {      
        MethodVisitor mv = super.visitMethod(access, name, desc, signature, exceptions);
        
        if(mv == null) {
            return mv;
        }

        // Set before matching because match reads the method fields from classDesc. They
        // are set even for excluded names.
        classDesc.access = access;
        classDesc.mehtodName = name;
        classDesc.desc = desc;
        classDesc.signature = signature;

        if (AsmUtilV2.isSynthetic(name))
            return mv;
        
        // The configuration is read per method, so each method is matched against whatever the
        // manager holds at that moment.
        DynamicProfileConfig profileSet = Config.dynamicProfileManager.getDynamicProfileConfig();
        DynamicProfileConfigItem bestMatchedProfileConfig = new DynamcProfileWarpConf(profileSet).match(classDesc);
        
        // A null item means no configured entry matches this method, and it is left unwrapped.
        if(bestMatchedProfileConfig != null) {
            if(bestMatchedProfileConfig.isAllMethod()) {
                return new DynamicProfileAdapter(mv ,bestMatchedProfileConfig ,classDesc);
            }
            
            // Flags are tried in order. For example, a protected method under an item with only
            // the public flag set fails all three checks and is not wrapped.
            if(bestMatchedProfileConfig.isPublicMethod() && AsmUtilV2.isPublic(access)) {
                return new DynamicProfileAdapter(mv ,bestMatchedProfileConfig ,classDesc);
            }
            
            if(bestMatchedProfileConfig.isProtectedMethod() && AsmUtilV2.isProtected(access)) {
                return new DynamicProfileAdapter(mv ,bestMatchedProfileConfig ,classDesc);
            }
        }
        
        return mv;
    }
}
