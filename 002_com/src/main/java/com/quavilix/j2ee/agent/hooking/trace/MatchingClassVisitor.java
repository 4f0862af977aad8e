/*
 * Wraps the methods a MemberRule accepts in ReturnSlotAdapter, skipping those AsmUtilV2 reports as
 * synthetic. One ClassDesc is shared: the constructor sets its class name, and each matched method
 * overwrites its access, name, descriptor and signature before its adapter is built, so it
 * describes only the latest matched method.
 */
package com.quavilix.j2ee.agent.hooking.trace;

import com.quavilix.j2ee.agent.ClassDesc;
import com.quavilix.j2ee.agent.io.MemberRule;
import com.quavilix.j2ee.agent.util.AsmUtilV2;
import com.quavilix.org.objectweb.asm.ClassVisitor;
import com.quavilix.org.objectweb.asm.MethodVisitor;
import com.quavilix.org.objectweb.asm.Opcodes;

class MatchingClassVisitor extends ClassVisitor implements Opcodes {

	public String className;
	private final ClassDesc desc;
	private MemberRule handler;

	public MatchingClassVisitor(ClassVisitor cv, MemberRule handler, String classInternal, ClassDesc classDesc) {
		super(ASM5, cv);
		this.handler = handler;
		this.className = classInternal;
		this.desc = classDesc;
		this.desc.name = classInternal;
	}

	@Override
	public MethodVisitor visitMethod(final int access, final String mehtodName, final String desc, final String signature,
			final String[] exceptions) {

		MethodVisitor nextMv = super.visitMethod(access, mehtodName, desc, signature, exceptions);
		if (nextMv == null)
			return nextMv;

		if (handler.matches(mehtodName, desc)) {

			if (AsmUtilV2.isSynthetic(mehtodName))
				return nextMv;

			// These fields have to be set before the adapter is constructed, because it receives
			// this same ClassDesc.
			this.desc.access = access;
			this.desc.mehtodName = mehtodName;
			this.desc.desc = desc;
			this.desc.signature = signature;
			return new ReturnSlotAdapter(nextMv, this.desc);

		}
		return nextMv;
	}

}
