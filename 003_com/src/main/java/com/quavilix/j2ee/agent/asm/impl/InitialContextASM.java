/*
 * Wraps classes whose internal name is in the parsed target set in a LookupClassAdapter and
 * returns every other visitor unchanged.
 */
package com.quavilix.j2ee.agent.asm.impl;

import com.quavilix.j2ee.agent.ClassDesc;
import com.quavilix.j2ee.agent.asm.IF_ASM;
import com.quavilix.j2ee.agent.hook.LookupClassAdapter;
import com.quavilix.j2ee.agent.io.MemberFilter;
import com.quavilix.org.objectweb.asm.ClassVisitor;
import com.quavilix.org.objectweb.asm.Opcodes;

import java.util.Set;

/**
 * Instruments classes in the set MemberFilter.parseSlashNameSet builds for InitialContext; classDesc is
 * not passed on.
 */
public class InitialContextASM implements IF_ASM, Opcodes {
    private Set target = MemberFilter.parseSlashNameSet("javax/naming/InitialContext");

    public ClassVisitor transform(final ClassVisitor cv, final String className, final ClassDesc classDesc) {
        // Membership is by exact slash-separated name, so a subclass with another name is not
        // matched.
        if (target.contains(className)) {
            return new LookupClassAdapter(cv, className);
        } else
            return cv;
    }
}
