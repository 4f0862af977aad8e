/*
 * Wraps each method that passes the member filter in an HttpServiceMV. Before wrapping, it copies
 * the method's access, name, descriptor and signature into the shared ClassDesc, whose name the
 * constructor set to this class, so the method hooks see the method being visited. The httpservlet
 * flag is passed through unchanged and decides whether the method visitor adds code.
 */
package com.quavilix.j2ee.agent.asm.impl;

import com.quavilix.j2ee.agent.ClassDesc;
import com.quavilix.j2ee.agent.io.MemberFilter;
import com.quavilix.org.objectweb.asm.ClassVisitor;
import com.quavilix.org.objectweb.asm.MethodVisitor;
import com.quavilix.org.objectweb.asm.Opcodes;

class HttpServiceCV extends ClassVisitor implements Opcodes {
    private final ClassDesc classDesc;
    private String className;
    private MemberFilter mset;
    /**
     * As HttpServletASM builds it, this is true for a direct class match and false for an
     * interface match.
     */
    private boolean httpservlet;

    public HttpServiceCV(final ClassVisitor cv, MemberFilter mset, boolean isHttp, String className,
            final ClassDesc classDesc) {
        super(Opcodes.ASM5, cv);
        this.className = className;
        this.classDesc = classDesc;
        // The ClassDesc is shared and changed in place: from here on, its name is this class for
        // every hook.
        this.classDesc.name = className;
        this.mset = mset;
        httpservlet = isHttp;
    }

    public MethodVisitor visitMethod(int access, String methodName, String desc, String signature,
            String[] exceptions) {
        MethodVisitor mv = super.visitMethod(access, methodName, desc, signature, exceptions);
        // A null downstream visitor asks for no method code, so nothing is wrapped.
        if (mv != null && mset.matches(methodName, desc)) {
            // These fields are overwritten for each matching method; a ClassReader visits one
            // method body fully before the next visitMethod, so the values hold while that body is
            // rewritten.
            classDesc.access = access;
            classDesc.mehtodName = methodName;
            classDesc.desc = desc;
            classDesc.signature = signature;

            return new HttpServiceMV(mv, httpservlet, classDesc);
        } else {
            return mv;
        }
    }
}
