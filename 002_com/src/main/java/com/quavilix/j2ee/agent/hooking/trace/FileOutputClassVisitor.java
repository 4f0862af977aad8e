/*
 * Selects method adapters for the output classes named by its MemberRule. Constructors get
 * FileOutputCtorAdapter, write methods get FileWriteAdapter, and close methods get
 * TraceCloseMethodVisitor, with names compared without regard to case. Methods the rule does not
 * match, and matched methods with other names, keep the downstream visitor. A private String field
 * _fileName is added at class end unless a field with that name already exists, because the
 * constructor and write adapters use it.
 */
package com.quavilix.j2ee.agent.hooking.trace;

import com.quavilix.j2ee.agent.ClassDesc;
import com.quavilix.j2ee.agent.io.MemberRule;
import com.quavilix.j2ee.agent.util.AsmUtilV2;
import com.quavilix.org.objectweb.asm.ClassVisitor;
import com.quavilix.org.objectweb.asm.FieldVisitor;
import com.quavilix.org.objectweb.asm.MethodVisitor;
import com.quavilix.org.objectweb.asm.Opcodes;

class FileOutputClassVisitor extends ClassVisitor implements Opcodes {
	public String className;

	public FileOutputClassVisitor(ClassVisitor cv, MemberRule memFilter, String className, ClassDesc classDesc) {
		super(Opcodes.ASM5, cv);
		this.methodFilter = memFilter;
		this.classDesc = classDesc;
		// ClassDesc is shared with the adapters, which use its name as the owner of _fileName.
		this.classDesc.name = className;
		this.className = className;
		this.hasFileNameField = false;
	}

	private MemberRule methodFilter;
	private final ClassDesc classDesc;
	boolean hasFileNameField;

    @Override
	public FieldVisitor visitField(int access, String name, String desc, String signature, Object value) {
		if (name.equalsIgnoreCase("_fileName")) {
			hasFileNameField = true;
		}

		return cv.visitField(access, name, desc, signature, value);
	}

    @Override
	public void visitEnd() {
		if (!hasFileNameField) {
			FieldVisitor entryFV = cv.visitField(Opcodes.ACC_PRIVATE, "_fileName", "Ljava/lang/String;", null,
					null);
			if (entryFV != null) {
				entryFV.visitEnd();
			}
		}

		cv.visitEnd();
	}

    @Override
	public MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions) {
		MethodVisitor mv = super.visitMethod(access, name, desc, signature, exceptions);
		if (mv == null) {
			return mv;
		}
		// ASM visits each method body before the next visitMethod call, so these per-method values
		// stay valid while that body is being rewritten.
		if (methodFilter.matches(name, desc)) {
			classDesc.access = access;
			classDesc.mehtodName = name;
			classDesc.desc = desc;
			classDesc.signature = signature;
			
			if (AsmUtilV2.isConstructor(name)) {
				return new FileOutputCtorAdapter(mv, classDesc);
			} else if (name.equalsIgnoreCase("write")) {
				return new FileWriteAdapter(mv, classDesc);
			} else if (name.equalsIgnoreCase("close")) {
				return new TraceCloseMethodVisitor(mv, classDesc);
			} else {
				return mv;
			}
		}

		return mv;
	}
}
