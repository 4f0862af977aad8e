/*
 * Contract for a bytecode transformer: given a class visitor, the class name and its ClassDesc, it
 * returns the visitor that will process that class.
 */
package com.quavilix.j2ee.agent.asm;

import com.quavilix.j2ee.agent.ClassDesc;
import com.quavilix.org.objectweb.asm.ClassVisitor;

public interface IF_ASM {
    public ClassVisitor transform( ClassVisitor cv , String className , ClassDesc classDesc );
}
