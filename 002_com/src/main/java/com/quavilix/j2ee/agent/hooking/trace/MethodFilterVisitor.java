/*
 * Wraps every method whose name is in TracedMethods.names in ReturnHookAdapter, matching on the
 * name alone, so every overload of a listed name is wrapped. Before each wrap it copies that
 * method's access, name, descriptor and signature into the shared ClassDesc, overwriting the
 * previous method's values.
 */
package com.quavilix.j2ee.agent.hooking.trace;

import com.quavilix.j2ee.agent.ClassDesc;
import com.quavilix.org.objectweb.asm.ClassVisitor;
import com.quavilix.org.objectweb.asm.MethodVisitor;
import com.quavilix.org.objectweb.asm.Opcodes;

class MethodFilterVisitor extends ClassVisitor implements Opcodes {

	public final ClassDesc desc;

	public MethodFilterVisitor(ClassVisitor nextVisitor, ClassDesc desc) {
		super(Opcodes.ASM5, nextVisitor);
		this.desc = desc;

	}

	@Override
	public MethodVisitor visitMethod(final int access, final String methodName, final String desc,
			final String signature, final String[] exceptions) {

		MethodVisitor nextMv = super.visitMethod(access, methodName, desc, signature, exceptions);
		if (nextMv == null)
			return nextMv;

		if (!TracedMethods.names.contains(methodName))
			return nextMv;
		this.desc.access = access;
		this.desc.mehtodName = methodName;
		this.desc.desc = desc;
		this.desc.signature = signature;
		return new ReturnHookAdapter(nextMv, this.desc);
	}

}
