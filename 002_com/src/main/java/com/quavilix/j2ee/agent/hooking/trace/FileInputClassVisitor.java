/*
 * Chooses a method adapter for each method that its MemberRule selects in a file-reading class:
 * constructors, methods named read, and methods named close, with names compared without regard to
 * case. It also makes sure the class has a private String field _fileName, which the constructor
 * adapter writes. The shared ClassDesc gets the class name once, then the access, name, descriptor
 * and signature of each matched method just before that method's adapter is built.
 */
package com.quavilix.j2ee.agent.hooking.trace;

import com.quavilix.j2ee.agent.ClassDesc;
import com.quavilix.j2ee.agent.io.MemberRule;
import com.quavilix.j2ee.agent.util.AsmUtilV2;
import com.quavilix.org.objectweb.asm.ClassVisitor;
import com.quavilix.org.objectweb.asm.FieldVisitor;
import com.quavilix.org.objectweb.asm.MethodVisitor;
import com.quavilix.org.objectweb.asm.Opcodes;

class FileInputClassVisitor extends ClassVisitor implements Opcodes {
	
	public String className;
	
	public FileInputClassVisitor(ClassVisitor cv, MemberRule memFilter, String className, ClassDesc classDesc) {
		super(Opcodes.ASM5, cv);
		this.methodFilter = memFilter;
		this.classDesc = classDesc;
		this.classDesc.name = className;
		this.className = className;
		this.hasFileNameField = false;
	}

	private MemberRule methodFilter;
	private final ClassDesc classDesc;
	boolean hasFileNameField;

	@Override
	public FieldVisitor visitField(int access, String name, String desc, String signature, Object value) {
		// The match ignores case, so an existing field spelled in any case stops the field from
		// being added.
		if (name.equalsIgnoreCase("_fileName")) {
			hasFileNameField = true;
		}

		return cv.visitField(access, name, desc, signature, value);
	}

	@Override
	public void visitEnd() {
		// The field is added before visitEnd is delegated, because no member may be visited after
		// the class ends.
		if (!hasFileNameField) {
			final FieldVisitor entryFV =
					cv.visitField(Opcodes.ACC_PRIVATE, "_fileName", "Ljava/lang/String;", null, null );
			if (entryFV != null) {
				entryFV.visitEnd();
			}
		}

    	cv.visitEnd();
	}

	@Override
	public MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions) {
		// With no downstream method visitor there is no code to instrument.
		MethodVisitor mv = super.visitMethod(access, name, desc, signature, exceptions);
		if (mv == null) {
			return mv;
		}
		// These fields are overwritten for each matched method, so they describe the current
		// method only while its body is being streamed.
		if (methodFilter.matches(name, desc)) {
			classDesc.access = access;
			classDesc.mehtodName = name;
			classDesc.desc = desc;
			classDesc.signature = signature;
			
			if (AsmUtilV2.isConstructor(name)) {
				return new FileInputStreamCtorAdapter(mv, classDesc);
			} else if (name.equalsIgnoreCase("read")) {
				return new FileReadMethodVisitor(mv, classDesc);
			} else if (name.equalsIgnoreCase("close")) {
				return new FileReadAdapter(mv, classDesc);
			} else {
				return mv;
			}	
		}
		return mv;
	}
}
