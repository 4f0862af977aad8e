/*
 * Routes each matched Socket method to the visitor for its kind. Once the filter and
 * synthetic-name checks pass, it records the method in the shared ClassDesc and picks by exact
 * method name: connect gets entry, end and try-catch hooks, while each getter has its returned
 * stream replaced by a delegator. Any other name the filter accepts passes through unwrapped.
 */
package com.quavilix.j2ee.agent.asm.impl;

import com.quavilix.j2ee.agent.ClassDesc;
import com.quavilix.j2ee.agent.io.AsmHelper;
import com.quavilix.j2ee.agent.io.MemberFilter;
import com.quavilix.org.objectweb.asm.ClassVisitor;
import com.quavilix.org.objectweb.asm.MethodVisitor;
import com.quavilix.org.objectweb.asm.Opcodes;

class SocketCV extends ClassVisitor implements Opcodes {
    private final ClassDesc classDesc;
    public String className;
    private MemberFilter mset;

    public SocketCV(final ClassVisitor cv, MemberFilter mset, String className, final ClassDesc classDesc) {
        super(Opcodes.ASM5, cv);
        this.mset = mset;
        this.classDesc = classDesc;
        this.classDesc.name = className;
        this.className = className;
    }

    public MethodVisitor visitMethod(int access, String methodName, String desc, String signature,
            String[] exceptions) {
        // A null downstream visitor is returned as is.
        MethodVisitor mv = super.visitMethod(access, methodName, desc, signature, exceptions);
        if (mv != null && mset.matches(methodName, desc)) {
            // Names that AsmHelper.isSynthetic accepts are skipped before classDesc is updated.
            if (AsmHelper.isSynthetic(methodName))
                return mv;

            // Written before the name switch, so ClassDesc describes the method even when the else
            // branch returns it unwrapped.
            classDesc.access = access;
            classDesc.mehtodName = methodName;
            classDesc.desc = desc;
            classDesc.signature = signature;

            // Dispatch is by name alone, so every overload that mset accepts goes to the same
            // visitor.
            if (methodName.equals("connect")) {
                return new SocketConnectMV(mv, classDesc);
            } else if (methodName.equals("getInputStream")) {
                return new SocketInMV(mv, classDesc);
            } else if (methodName.equals("getOutputStream")) {
                return new SocketOutMV(mv, classDesc);
            } else
                return mv;
        } else
            return mv;
    }

}
