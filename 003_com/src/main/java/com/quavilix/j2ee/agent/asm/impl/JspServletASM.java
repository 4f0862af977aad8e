/*
 * Registers the page-service entry points of several servlet and JSP runtimes and, for a class
 * found in that table, wraps the visitor in a JspServletCV carrying its member filter. Lookup uses
 * the exact internal class name only, so a page class that merely extends one of these runtimes is
 * not matched here; every unlisted class passes through untouched.
 */
package com.quavilix.j2ee.agent.asm.impl;

import com.quavilix.j2ee.agent.ClassDesc;
import com.quavilix.j2ee.agent.asm.IF_ASM;
import com.quavilix.j2ee.agent.io.MemberFilter;
import com.quavilix.j2ee.agent.util.AsmUtilV2;
import com.quavilix.org.objectweb.asm.ClassVisitor;
import com.quavilix.org.objectweb.asm.Opcodes;

import java.util.HashMap;
import java.util.Map;

public class JspServletASM implements IF_ASM, Opcodes {
    /**
     * Maps internal class name to a MemberFilter; these entries give a method name with no
     * descriptor.
     */
    private Map target = new HashMap<>();

    public JspServletASM() {
        AsmUtilV2.addMember(target, "jeus/servlet/jsp/HttpJspBase", "service");
        AsmUtilV2.addMember(target, "weblogic/servlet/jsp/JspBase", "service");
        AsmUtilV2.addMember(target, "com/ibm/ws/webcontainer/jsp/runtime/HttpJspBase", "service");
        AsmUtilV2.addMember(target, "com/ibm/ws/jsp/runtime/HttpJspBase", "service");
        AsmUtilV2.addMember(target, "com/sun/jsp/runtime/HttpJspBase", "service");
        AsmUtilV2.addMember(target, "org/apache/jasper/runtime/HttpJspBase", "service");
        AsmUtilV2.addMember(target, "oracle/jsp/runtimev2/JspServlet", "service");
        // The listed method name varies: this entry uses pageservice, and the dispatcher entry
        // below uses serviceAction instead of service.
        AsmUtilV2.addMember(target, "com/caucho/jsp/JavaPage", "pageservice");
        AsmUtilV2.addMember(target, "com/caucho/jsp/Page", "service");

        AsmUtilV2.addMember(target, "org/apache/struts2/dispatcher/Dispatcher", "serviceAction");

        AsmUtilV2.addMember(target, "jrun/jsp/runtime/HttpJSPServlet", "service");
        AsmUtilV2.addMember(target, "org/gjt/jsp/JSPServlet", "service");
    }

    public ClassVisitor transform(final ClassVisitor cv, final String className, final ClassDesc classDesc) {
        MemberFilter mset = (MemberFilter) target.get(className);
        if (mset == null)
            return cv;

        return new JspServletCV(cv, mset, className, classDesc);
    }
}
