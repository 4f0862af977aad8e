/*
 * Chooses HTTP service instrumentation for each class. The table holds service(ServletRequest,
 * ServletResponse) for two servlet classes. transform first looks up the class itself; failing
 * that, it scans the class's declared interfaces in order and uses the first one in the table,
 * building an HttpServiceCV whose flag records which path matched.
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

public class HttpServletASM implements IF_ASM, Opcodes {
    private Map reserved = new HashMap<>();

    public HttpServletASM() {
        AsmUtilV2.add(reserved, "javax/servlet/http/HttpServlet",
                "service(Ljavax/servlet/ServletRequest;Ljavax/servlet/ServletResponse;)V", true);
        AsmUtilV2.add(
                reserved, "org/glassfish/jersey/servlet/ServletContainer",
                "service(Ljavax/servlet/ServletRequest;Ljavax/servlet/ServletResponse;)V", true);
    }

    public ClassVisitor transform(final ClassVisitor cv, final String className, final ClassDesc classDesc) {
        MemberFilter msetHttp = (MemberFilter) reserved.get(className);
        // A direct entry is used only when isNewOnly is true; otherwise control falls through to
        // the interface scan.
        if (msetHttp != null && msetHttp.isNewOnly()) {
            return new HttpServiceCV(cv, msetHttp, true, className, classDesc);
        } else if (classDesc.interfaces != null) {
            // Only names in classDesc.interfaces are checked, not superclasses; for example, with
            // interfaces {X, Y} where only Y is a key, Y's filter is used with the flag false.
            for (int iter = 0; iter < classDesc.interfaces.length; iter++) {
                final String classNameDesc = classDesc.interfaces[iter];
                MemberFilter msetFilter = (MemberFilter) reserved.get(classNameDesc);
                if (msetFilter != null) {
                    return new HttpServiceCV(cv, msetFilter, false, className, classDesc);
                }
            }

            // No declared interface is in the table.
            return cv;
        } else
            return cv;
    }
}
