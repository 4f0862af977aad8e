/*
 * Chooses which classes get file-input instrumentation: the constructor registers four members of
 * java/io/FileInputStream (the File constructor, two read overloads and close) in a rule map, and
 * transform wraps the visitor in FileInputClassVisitor only when the map holds a rule for the
 * given internal class name.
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

public class FileInputStreamTransformer implements IF_ASM, Opcodes {
	private Map methodRules;

	public FileInputStreamTransformer() {
		methodRules = new HashMap();
		AsmUtil.addToRuleMap(methodRules, "java/io/FileInputStream", "<init>(Ljava/io/File;)V");
		AsmUtil.addToRuleMap(methodRules, "java/io/FileInputStream", "read([BII)I");
		AsmUtil.addToRuleMap(methodRules, "java/io/FileInputStream", "read([B)I");
		AsmUtil.addToRuleMap(methodRules, "java/io/FileInputStream", "close()V");
	}

	public ClassVisitor transform(ClassVisitor cv, String classInternal, ClassDesc classDesc) {

		MemberRule rule = (MemberRule) methodRules.get(classInternal);
		if (rule != null) {
			return new FileInputClassVisitor(cv, rule, classInternal, classDesc);
		}
		// Without a rule the original visitor is returned, so the class is left as it is.
		return cv;
	}

}
