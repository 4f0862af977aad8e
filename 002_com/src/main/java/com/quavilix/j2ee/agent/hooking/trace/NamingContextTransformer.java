/*
 * Hands any class whose internal name is in a fixed set, built from the single name
 * javax/naming/InitialContext, to LookupClassVisitor; all other classes pass through unchanged.
 */
package com.quavilix.j2ee.agent.hooking.trace;

import com.quavilix.j2ee.agent.ClassDesc;
import com.quavilix.j2ee.agent.asm.IF_ASM;
import com.quavilix.j2ee.agent.io.MemberRule;
import com.quavilix.org.objectweb.asm.ClassVisitor;
import com.quavilix.org.objectweb.asm.Opcodes;

import java.util.Set;

public class NamingContextTransformer implements IF_ASM, Opcodes {
    private Set namingClassNames = MemberRule.parseSlashSet("javax/naming/InitialContext");

    public NamingContextTransformer() {
    }

    public ClassVisitor transform(ClassVisitor cv, String className, ClassDesc desc) {
        // Exact name match only, so subclasses are not wrapped.
        if(namingClassNames.contains(className)) {
            return new LookupClassVisitor(cv, className);
        }
        
        return cv;
    }
}
