/*
 * Marks JSP and servlet dispatch methods for tracing: the constructor fills a rule map from a
 * fixed table of container base classes, each paired with one method name, and transform hands a
 * class with a rule to MatchingClassVisitor, which wraps the matching methods. A class without a
 * rule passes through unchanged.
 */
package com.quavilix.j2ee.agent.hooking.trace;

import com.quavilix.j2ee.agent.ClassDesc;
import com.quavilix.j2ee.agent.asm.IF_ASM;
import com.quavilix.j2ee.agent.io.MemberRule;
import com.quavilix.j2ee.agent.io.AsmUtil;
import com.quavilix.org.objectweb.asm.ClassVisitor;
import com.quavilix.org.objectweb.asm.Opcodes;

import java.util.HashMap;
import java.util.Map;

public class JspServiceTransformer implements IF_ASM, Opcodes {
	private Map serviceRules;

	/**
	 * Most entries name service, but two use other method names, so each rule belongs to its class
	 * rather than to one shared method name.
	 */
	public JspServiceTransformer() {
		serviceRules = new HashMap();
		AsmUtil.addToRuleMap(serviceRules, "jeus/servlet/jsp/HttpJspBase", "service");
		AsmUtil.addToRuleMap(serviceRules, "weblogic/servlet/jsp/JspBase", "service");
		AsmUtil.addToRuleMap(serviceRules, "com/ibm/ws/webcontainer/jsp/runtime/HttpJspBase", "service");
		AsmUtil.addToRuleMap(serviceRules, "com/ibm/ws/jsp/runtime/HttpJspBase", "service");
		AsmUtil.addToRuleMap(serviceRules, "com/sun/jsp/runtime/HttpJspBase", "service");
		AsmUtil.addToRuleMap(serviceRules, "org/apache/jasper/runtime/HttpJspBase", "service");
		AsmUtil.addToRuleMap(serviceRules, "oracle/jsp/runtimev2/JspServlet", "service");
		AsmUtil.addToRuleMap(serviceRules, "com/caucho/jsp/JavaPage", "pageservice");
		AsmUtil.addToRuleMap(serviceRules, "com/caucho/jsp/Page", "service");
		AsmUtil.addToRuleMap(serviceRules, "org/apache/struts2/dispatcher/Dispatcher", "serviceAction");
		AsmUtil.addToRuleMap(serviceRules, "jrun/jsp/runtime/HttpJSPServlet", "service");
		AsmUtil.addToRuleMap(serviceRules, "org/gjt/jsp/JSPServlet", "service");
	}

	public ClassVisitor transform(ClassVisitor cv, String classInternal, ClassDesc classDesc) {

		// The lookup uses the slash-separated internal name passed in, the same form as the table
		// entries.
		MemberRule rule = (MemberRule) serviceRules.get(classInternal);
		if (rule == null) {
			return cv;
		}

		return new MatchingClassVisitor(cv, rule, classInternal, classDesc);
	}

}
