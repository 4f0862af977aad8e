/*
 * Decides, for each loaded class, whether its methods get conditional tracing through
 * InterfaceCallVisitor. A class whose own name is registered with a new-only filter is wrapped
 * with direct set to true. Otherwise the first directly declared interface with a registered
 * filter wraps it with direct set to false. Classes with neither pass through unchanged.
 */
package com.quavilix.j2ee.agent.hooking.trace;

import com.quavilix.j2ee.agent.ClassDesc;
import com.quavilix.j2ee.agent.asm.IF_ASM;
import com.quavilix.j2ee.agent.io.MemberFilter;
import com.quavilix.j2ee.agent.util.AsmUtilV2;
import com.quavilix.org.objectweb.asm.ClassVisitor;
import com.quavilix.org.objectweb.asm.Opcodes;

import java.util.HashMap;
import java.util.Map;

public class ApiCallTransformer implements IF_ASM, Opcodes {
    /**
     * Holds a MemberFilter per internal type name, as the casts in transform expect.
     */
    private Map apiMethods = new HashMap();
    
    public ApiCallTransformer() {
        AsmUtilV2.add(apiMethods, "javax/servlet/http/HttpServlet", "service(Ljavax/servlet/ServletRequest;Ljavax/servlet/ServletResponse;)V", true);

        AsmUtilV2.add(apiMethods, "org/glassfish/jersey/servlet/ServletContainer", "service(Ljavax/servlet/ServletRequest;Ljavax/servlet/ServletResponse;)V", true);
    }

    public ClassVisitor transform(ClassVisitor cv, String className, ClassDesc desc) {      
        MemberFilter apiSpec = (MemberFilter)apiMethods.get(className);
        
        // A registered filter that is not new-only does not wrap the class by its own name; the
        // interface check below still runs.
        if(apiSpec != null && apiSpec.isNewOnly()) {
            return new InterfaceCallVisitor(cv, apiSpec, true, className, desc);
        }

        if(desc.interfaces != null) {
            for(int i = 0; i < desc.interfaces.length; i++) {
                String interfaceName = desc.interfaces[i];

                apiSpec = (MemberFilter)apiMethods.get(interfaceName);
                
                if(apiSpec != null) {
                    return new InterfaceCallVisitor(cv, apiSpec, false, className, desc);
                }
            }
            
            return cv;
        }
        
        return cv;
    }
}
