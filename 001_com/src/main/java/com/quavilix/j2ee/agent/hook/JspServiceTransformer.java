/*
 * Holds a table that maps the internal names of JSP and dispatcher base classes used by several
 * servlet containers to the method names to trace. createVisitor returns a JspServiceClassAdapter
 * for listed classes and returns cv unchanged for all others.
 */
package com.quavilix.j2ee.agent.hook;

import com.quavilix.j2ee.agent.ClassDesc;
import com.quavilix.j2ee.agent.util.AsmUtilV2;
import com.quavilix.j2ee.agent.weave.ClassTransformer;
import com.quavilix.j2ee.agent.io.MemberFilter;
import com.quavilix.org.objectweb.asm.ClassVisitor;
import com.quavilix.org.objectweb.asm.Opcodes;

import java.util.HashMap;
import java.util.Map;

public class JspServiceTransformer implements ClassTransformer, Opcodes {

	private Map hookedMethods = new HashMap();

	public JspServiceTransformer() {
		// Entries are registered by method name alone, without a descriptor, and go through
		// AsmUtilV2 rather than the AsmHelper used by the file transformers.
		AsmUtilV2.addMember(hookedMethods, "jeus/servlet/jsp/HttpJspBase", "service");
		AsmUtilV2.addMember(hookedMethods, "weblogic/servlet/jsp/JspBase", "service");
		AsmUtilV2.addMember(hookedMethods, 
				"com/ibm/ws/webcontainer/jsp/runtime/HttpJspBase","service");
		AsmUtilV2.addMember(hookedMethods,
				"com/ibm/ws/jsp/runtime/HttpJspBase", "service");
		AsmUtilV2.addMember(hookedMethods, "com/sun/jsp/runtime/HttpJspBase",
				"service");
		AsmUtilV2.addMember(hookedMethods, "org/apache/jasper/runtime/HttpJspBase",
				"service");
		AsmUtilV2.addMember(hookedMethods, "oracle/jsp/runtimev2/JspServlet","service");
		// For this class the hooked name is pageservice rather than service.
		AsmUtilV2.addMember(hookedMethods, "com/caucho/jsp/JavaPage","pageservice");
		AsmUtilV2.addMember(hookedMethods, "com/caucho/jsp/Page",	"service");
		// This dispatcher is traced through serviceAction, so request handling outside JSP pages
		// goes through the same adapter.
		AsmUtilV2.addMember(hookedMethods, "org/apache/struts2/dispatcher/Dispatcher","serviceAction");
		AsmUtilV2.addMember(hookedMethods, "jrun/jsp/runtime/HttpJSPServlet","service");
		AsmUtilV2.addMember(hookedMethods, "org/gjt/jsp/JSPServlet", "service");
		
	}

	public ClassVisitor createVisitor(ClassVisitor cv, String className, ClassDesc methodDesc) {
		// Class names must be in slash form, as the keys are.
		MemberFilter methodMatcher = (MemberFilter) hookedMethods.get(className);
		if (methodMatcher == null) {
			return cv;
		}
		return new JspServiceClassAdapter(cv, methodMatcher, className, methodDesc);
	}
}
