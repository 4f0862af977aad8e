/*
 * Selects the java/net/Socket methods to hook: the two-argument connect and the two stream
 * getters, each listed with its full descriptor. transform returns a SocketCV only when the
 * incoming class name is exactly java/net/Socket.
 */
package com.quavilix.j2ee.agent.asm.impl;

import com.quavilix.j2ee.agent.ClassDesc;
import com.quavilix.j2ee.agent.asm.IF_ASM;
import com.quavilix.j2ee.agent.io.AsmHelper;
import com.quavilix.j2ee.agent.io.MemberFilter;
import com.quavilix.org.objectweb.asm.ClassVisitor;
import com.quavilix.org.objectweb.asm.Opcodes;

import java.util.HashMap;
import java.util.Map;

public class SocketASM implements IF_ASM, Opcodes {
    private Map reserved = new HashMap<>();

    public SocketASM() {
        // Only connect(SocketAddress, int) is listed, since each entry includes its descriptor.
        AsmHelper.addMember(reserved, "java/net/Socket", "connect(Ljava/net/SocketAddress;I)V");
        AsmHelper.addMember(reserved, "java/net/Socket", "getInputStream()Ljava/io/InputStream;");
        AsmHelper.addMember(reserved, "java/net/Socket", "getOutputStream()Ljava/io/OutputStream;");
    }

    public ClassVisitor transform(final ClassVisitor cv, final String className, final ClassDesc classDesc) {
        MemberFilter mset = (MemberFilter) reserved.get(className);

        if (mset != null) {
            return new SocketCV(cv, mset, className, classDesc);
        } else
            return cv;
    }
}
