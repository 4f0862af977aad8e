/*
 * Picks the classes that get file-write instrumentation. The constructor registers four
 * FileOutputStream members, the File-and-boolean constructor, both write overloads and close, in a
 * rule map keyed by class name. transform wraps the visitor chain in a FileOutputClassVisitor only
 * for a class found in that map.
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

public class FileOutputStreamAdapterFactory implements IF_ASM, Opcodes {

	/**
	 * Keys are internal names with slashes, such as java/io/FileOutputStream, so transform must be
	 * given className in that form to find a rule.
	 */
	private Map adaptersByMethod;

	public FileOutputStreamAdapterFactory() {
		this.adaptersByMethod = new HashMap();
		AsmUtil.addToRuleMap(adaptersByMethod, "java/io/FileOutputStream", "<init>(Ljava/io/File;Z)V");
		AsmUtil.addToRuleMap(adaptersByMethod, "java/io/FileOutputStream", "write([BII)V");
		AsmUtil.addToRuleMap(adaptersByMethod, "java/io/FileOutputStream", "write([B)V");
		AsmUtil.addToRuleMap(adaptersByMethod, "java/io/FileOutputStream", "close()V");
	}

	public ClassVisitor transform(ClassVisitor cv, String className, ClassDesc classDesc) {
		MemberRule rule = (MemberRule) adaptersByMethod.get(className);
		if (rule != null) {
			return new FileOutputClassVisitor(cv, rule, className, classDesc);
		} else {
			// Classes without a rule pass through with the visitor chain unchanged.
			return cv;
		}
	}
	
}
