/*
 * Routes methods that match the rule to a name-specific adapter. connect gets enter, exit and
 * catch traces, getInputStream goes to InputStreamReturnAdapter, and getOutputStream has its
 * returned stream passed through a delegator. Synthetic names are skipped, and the matched
 * method's details are written into the shared ClassDesc before the adapter is built.
 */
package com.quavilix.j2ee.agent.hooking.trace;

import com.quavilix.j2ee.agent.ClassDesc;
import com.quavilix.j2ee.agent.io.AsmUtil;
import com.quavilix.j2ee.agent.io.MemberRule;
import com.quavilix.org.objectweb.asm.ClassVisitor;
import com.quavilix.org.objectweb.asm.MethodVisitor;
import com.quavilix.org.objectweb.asm.Opcodes;

class SocketClassVisitor extends ClassVisitor implements Opcodes {
    private MemberRule spec;
    
    public String className;
    private final ClassDesc classDesc;
    
    public SocketClassVisitor(ClassVisitor cv, MemberRule spec, String className, ClassDesc classDesc) {
        super(Opcodes.ASM5, cv);

        this.spec = spec;
        
        this.classDesc = classDesc;
        
        this.classDesc.name = className;
        
        this.className = className;
    }
    
    @Override
    public MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions) {      
        MethodVisitor mv = super.visitMethod(access, name, desc, signature, exceptions);
        
        if(mv == null) {
            return mv;
        }

        // Dispatch below is by name alone, so every overload the rule admits under one of these
        // names gets the same adapter.
        if (spec.matches(name, desc)) {
            if (AsmUtil.isSynthetic(name))
                return mv;
    
            classDesc.access = access;
            classDesc.mehtodName = name;
            classDesc.desc = desc;
            classDesc.signature = signature;

            if (name.equals("connect")) {
                return new ConnectMethodVisitor(mv, classDesc);
            }
            
            if (name.equals("getInputStream")) {
                return new InputStreamReturnAdapter(mv, classDesc);
            }

            if (name.equals("getOutputStream")) {
                return new OutputStreamMethodVisitor(mv, classDesc);
            }

            // A matched method with any other name passes through unwrapped, though its details
            // are still stored in classDesc.
            return mv;
        }
        
        return mv;
    }
}
