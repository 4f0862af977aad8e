/*
 * Hands javax/naming/InitialContext, matched by its exact slash-separated name, to
 * LookupClassAdapter. Any other class gets the parent visitor back unchanged.
 */
package com.quavilix.j2ee.agent.hook;

import com.quavilix.j2ee.agent.ClassDesc;
import com.quavilix.j2ee.agent.io.MemberFilter;
import com.quavilix.j2ee.agent.weave.ClassTransformer;
import com.quavilix.org.objectweb.asm.ClassVisitor;
import com.quavilix.org.objectweb.asm.Opcodes;

import java.util.Set;

public class JndiContextTransformer implements ClassTransformer, Opcodes {

	private Set contextClasses = MemberFilter.parseSlashNameSet("javax/naming/InitialContext");

	public ClassVisitor createVisitor(ClassVisitor parent, String classPath, ClassDesc desc) {
		if (contextClasses.contains(classPath)) {
			return new LookupClassAdapter(parent, classPath);
		} else {
			return parent;
		}
	}

}
