/*
 * Looks in each class for a method named lookup that takes a String and returns Object, and wraps
 * only that method in DataSourceWrapAdapter together with ownerName; every other method keeps the
 * downstream visitor.
 */
package com.quavilix.j2ee.agent.hooking.trace;

import com.quavilix.org.objectweb.asm.ClassVisitor;
import com.quavilix.org.objectweb.asm.MethodVisitor;
import com.quavilix.org.objectweb.asm.Opcodes;

class LookupClassVisitor extends ClassVisitor implements Opcodes {

	public String ownerName;

	public LookupClassVisitor(ClassVisitor nextVisitor, String ownerName) {
		super(Opcodes.ASM5, nextVisitor);
		this.ownerName = ownerName;

	}

	@Override
	public MethodVisitor visitMethod(final int access, final String mehtodName, final String desc, final String signature,
			final String[] exceptions) {

		MethodVisitor nextMv = super.visitMethod(access, mehtodName, desc, signature, exceptions);
		// A null visitor means the next visitor dropped the method, so there is nothing to wrap.
		if (nextMv == null)
			return nextMv;

		if ("lookup".equals(mehtodName) && "(Ljava/lang/String;)Ljava/lang/Object;".equals(desc)) {
			return new DataSourceWrapAdapter(access, desc, nextMv, ownerName, mehtodName,
					desc);
		}

		return nextMv;
	}

}
