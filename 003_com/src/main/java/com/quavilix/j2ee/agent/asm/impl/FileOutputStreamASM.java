/*
 * Selects the classes the file-write hooks apply to. Only java/io/FileOutputStream is registered,
 * with its File-and-boolean constructor, both byte-array write methods and close. transform looks
 * up the incoming internal class name and, on a hit, wraps the visitor in a FileIoClassVisitor
 * carrying that member filter; any other class gets the visitor back unchanged.
 */
package com.quavilix.j2ee.agent.asm.impl;

import com.quavilix.j2ee.agent.ClassDesc;
import com.quavilix.j2ee.agent.asm.IF_ASM;
import com.quavilix.j2ee.agent.hook.FileIoClassVisitor;
import com.quavilix.j2ee.agent.io.AsmHelper;
import com.quavilix.j2ee.agent.io.MemberFilter;
import com.quavilix.org.objectweb.asm.ClassVisitor;
import com.quavilix.org.objectweb.asm.Opcodes;

import java.util.HashMap;
import java.util.Map;

public class FileOutputStreamASM implements IF_ASM, Opcodes {
    /**
     * Keyed by internal class name; transform casts each value to MemberFilter.
     */
    private Map reserved = new HashMap<>();

    public FileOutputStreamASM() {
        // FileOutputStream.class = 'java/io/FileOutputStream'
        final String CLASS_NAME = "java/io/FileOutputStream";
        // Entries are name plus JVM descriptor, so only the (File, boolean) constructor is listed,
        // which keeps the File in slot 1 for the init hook.
        AsmHelper.addMember(reserved, CLASS_NAME, "<init>(Ljava/io/File;Z)V");
        AsmHelper.addMember(reserved, CLASS_NAME, "write([BII)V");
        AsmHelper.addMember(reserved, CLASS_NAME, "write([B)V");
        AsmHelper.addMember(reserved, CLASS_NAME, "close()V");
    }

    public ClassVisitor transform(final ClassVisitor cv, final String className, final ClassDesc classDesc) {
        MemberFilter mset = (MemberFilter) reserved.get(className);

        if (mset != null) {
            return new FileIoClassVisitor(cv, mset, className, classDesc);
        } else
            return cv;
    }
}
