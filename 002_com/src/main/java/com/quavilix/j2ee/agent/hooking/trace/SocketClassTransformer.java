/*
 * Hooks java.net.Socket only. The constructor registers three member signatures under that
 * internal class name: connect, getInputStream and getOutputStream. transform wraps the visitor in
 * SocketClassVisitor when the class name has a rule.
 */
package com.quavilix.j2ee.agent.hooking.trace;

import com.quavilix.j2ee.agent.ClassDesc;
import com.quavilix.j2ee.agent.asm.IF_ASM;
import com.quavilix.j2ee.agent.io.AsmUtil;
import com.quavilix.j2ee.agent.io.MemberRule;
import com.quavilix.org.objectweb.asm.ClassVisitor;
import com.quavilix.org.objectweb.asm.Opcodes;

import java.util.HashMap;
import java.util.Map;

public class SocketClassTransformer implements IF_ASM, Opcodes {
	private Map rules = new HashMap();
	
	public SocketClassTransformer() {
		AsmUtil.addToRuleMap(rules, "java/net/Socket", "connect(Ljava/net/SocketAddress;I)V");
		AsmUtil.addToRuleMap(rules, "java/net/Socket", "getInputStream()Ljava/io/InputStream;");
		AsmUtil.addToRuleMap(rules, "java/net/Socket", "getOutputStream()Ljava/io/OutputStream;");
	}

	public ClassVisitor transform(ClassVisitor cv, String className, ClassDesc classDesc) {
		// The lookup must match the name passed to addToRuleMap, so a class without a registered
		// rule gets its visitor back unchanged.
		MemberRule rule = (MemberRule) rules.get(className);
		ClassVisitor resultVisitor = cv;
		if (rule != null) {
			resultVisitor = new SocketClassVisitor(cv, rule, className, classDesc);
		} 
		
		return resultVisitor;
	}
}
