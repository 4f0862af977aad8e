/*
 * Records the class name in the shared ClassDesc. For each method that the filter accepts and the
 * synthetic-name check lets through, it stores that method's access, name, descriptor and
 * signature in ClassDesc and wraps the method in a JspServletMV.
 */
package com.quavilix.j2ee.agent.asm.impl;

import com.quavilix.j2ee.agent.ClassDesc;
import com.quavilix.j2ee.agent.io.MemberFilter;
import com.quavilix.j2ee.agent.util.AsmUtilV2;
import com.quavilix.org.objectweb.asm.ClassVisitor;
import com.quavilix.org.objectweb.asm.MethodVisitor;
import com.quavilix.org.objectweb.asm.Opcodes;

class JspServletCV extends ClassVisitor implements Opcodes {
    private final ClassDesc classDesc;
    public String className;
    private MemberFilter mset;

    public JspServletCV(final ClassVisitor cv, MemberFilter mset, String className, final ClassDesc classDesc) {
        super(Opcodes.ASM5, cv);
        this.mset = mset;
        this.className = className;
        this.classDesc = classDesc;
        // Changes the caller's ClassDesc; later hooks read the class name from it.
        this.classDesc.name = className;
    }

    public MethodVisitor visitMethod(int access, String methodName, String desc, String signature,
            String[] exceptions) {
        MethodVisitor mv = super.visitMethod(access, methodName, desc, signature, exceptions);
        // A null downstream visitor is returned as is.
        if (mv != null && mset.matches(methodName, desc)) {
            // Names that AsmUtilV2.isSynthetic accepts stay unwrapped even when mset matches. This
            // check runs before classDesc is touched.
            if (AsmUtilV2.isSynthetic(methodName))
                return mv;

            // Overwritten for each wrapped method, so the hooks see the method whose body is being
            // visited.
            classDesc.access = access;
            classDesc.mehtodName = methodName;
            classDesc.desc = desc;
            classDesc.signature = signature;

            return new JspServletMV(mv, classDesc);
        } else
            return mv;
    }
}
