/*
 * Wraps each method whose name and descriptor match the given rule in a ProfileAdapter. Before
 * wrapping, it copies the method's access, name, descriptor and signature into the shared
 * ClassDesc and logs the hit.
 */
package com.quavilix.j2ee.agent.hooking.trace;

import com.quavilix.j2ee.agent.ClassDesc;
import com.quavilix.j2ee.agent.io.MemberRule;
import com.quavilix.j2ee.agent.util.AsmUtilV2;
import com.quavilix.org.objectweb.asm.ClassVisitor;
import com.quavilix.org.objectweb.asm.MethodVisitor;
import com.quavilix.org.objectweb.asm.Opcodes;
import com.dalrimex.j2ee.agent.log.Logger;

class ApiCallVisitor extends ClassVisitor implements Opcodes {
    private final MemberRule apiSpec;
    private final ClassDesc classDesc;
    
    public ApiCallVisitor(ClassVisitor cv, MemberRule apiSpec, ClassDesc classDesc) {
        super(Opcodes.ASM5, cv);
        
        this.apiSpec = apiSpec;
        this.classDesc = classDesc;
    }
    
    @Override
    public MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions) {      
        // The next visitor is asked first; a null result means it dropped the method, so nothing
        // is wrapped.
        MethodVisitor mv = super.visitMethod(access, name, desc, signature, exceptions);

        if (mv != null && apiSpec.matches(name, desc)) {
            if (AsmUtilV2.isSynthetic(name))
                return mv;
    
            // classDesc is one object for the whole class, so each later matched method overwrites
            // these fields.
            classDesc.access = access;
            classDesc.mehtodName = name;
            classDesc.desc = desc;
            classDesc.signature = signature;

            Logger.info("apicall: " + classDesc.name + "." + name + desc);
            
            return new ProfileAdapter(mv, classDesc);
        }
        
        return mv;
    }
}
