/*
 * Wraps each method whose name and descriptor match the filter in a ConditionalTraceAdapter,
 * passing along the direct flag chosen by the transformer. Before wrapping, it stores the method's
 * access, name, descriptor and signature in the shared ClassDesc, whose name it sets to the class
 * name up front.
 */
package com.quavilix.j2ee.agent.hooking.trace;

import com.quavilix.j2ee.agent.ClassDesc;
import com.quavilix.j2ee.agent.io.MemberFilter;
import com.quavilix.org.objectweb.asm.ClassVisitor;
import com.quavilix.org.objectweb.asm.MethodVisitor;
import com.quavilix.org.objectweb.asm.Opcodes;

class InterfaceCallVisitor extends ClassVisitor implements Opcodes {
    private MemberFilter spec;
    private String className;
    private final ClassDesc classDesc;
    private boolean direct;
    
    public InterfaceCallVisitor(ClassVisitor cv, MemberFilter spec, boolean direct, String className, ClassDesc classDesc) {
        super(Opcodes.ASM5, cv);

        this.className = className;
        this.classDesc = classDesc;
        
        this.classDesc.name = className;
        
        this.spec = spec;
        this.direct = direct;
    }
    
    @Override
    public MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions) {      
        MethodVisitor mv = super.visitMethod(access, name, desc, signature, exceptions);
        
        if(mv == null) {
            return mv;
        }
        
        // No synthetic-name check is made here, unlike in ApiCallVisitor and SocketClassVisitor.
        if (spec.matches(name, desc)) {
            classDesc.access = access;
            classDesc.mehtodName = name;
            classDesc.desc = desc;
            classDesc.signature = signature;

            return new ConditionalTraceAdapter(mv, direct, classDesc);
        }
        
        return mv;
    }
}
