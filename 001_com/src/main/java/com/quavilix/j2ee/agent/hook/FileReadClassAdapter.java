/*
 * Prepares a class for file read tracing. It makes sure the class declares a private String field
 * named _fileName. Methods accepted by the MemberFilter are routed by name: constructors go to
 * FileOpenMethodAdapter, read to FileReadMethodAdapter and close to FileReadTraceAdapter. The
 * shared ClassDesc is overwritten with each matched method's access, name, descriptor and
 * signature just before its adapter is created.
 */
package com.quavilix.j2ee.agent.hook;

import com.quavilix.j2ee.agent.ClassDesc;
import com.quavilix.j2ee.agent.io.MemberFilter;
import com.quavilix.j2ee.agent.util.AsmUtilV2;
import com.quavilix.org.objectweb.asm.ClassVisitor;
import com.quavilix.org.objectweb.asm.FieldVisitor;
import com.quavilix.org.objectweb.asm.MethodVisitor;
import com.quavilix.org.objectweb.asm.Opcodes;

public class FileReadClassAdapter extends ClassVisitor implements Opcodes {

	public String className;

	private MemberFilter methodMatcher;
	private final ClassDesc desc;
	/**
	 * Set in visitField and checked in visitEnd. The name comparison ignores case.
	 */
	boolean hasFileNameField;

	public FileReadClassAdapter(ClassVisitor classVisitor, MemberFilter methodMatcher, String className, ClassDesc desc) {
		super(Opcodes.ASM5, classVisitor);
		this.methodMatcher = methodMatcher;
		this.desc = desc;
		// The adapters use desc.name as the owner in their GETFIELD and PUTFIELD of _fileName.
		this.desc.name = className;
		this.className = className;
		this.hasFileNameField = false;
	}

	public FieldVisitor visitField(int access, String name, String desc, String signature, Object value) {
		if (name.equalsIgnoreCase("_fileName"))
			this.hasFileNameField = true;
		return this.cv.visitField(access, name, desc, signature, value);
	}

	public void visitEnd() {
		// The field is added only at the end, after all existing fields have been seen, so an
		// existing _fileName is not declared twice.
		if (!this.hasFileNameField) {
			FieldVisitor fv = this.cv.visitField(ACC_PRIVATE, "_fileName", "Ljava/lang/String;", null, null);
			if (fv != null) {
				fv.visitEnd();
			}
		}
		this.cv.visitEnd();
	}

	public MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions) {
		MethodVisitor parent = super.visitMethod(access, name, desc, signature, exceptions);

		// A null parent means the downstream visitor drops the method, so there is nothing to
		// wrap.
		if ((parent != null) && (this.methodMatcher.matches(name, desc))) {
			this.desc.access = access;
			this.desc.mehtodName = name;
			this.desc.desc = desc;
			this.desc.signature = signature;
			if (AsmUtilV2.isConstructor(name)) {
				return new FileOpenMethodAdapter(parent, this.desc);
			}
			if (name.equalsIgnoreCase("read")) {
				return new FileReadMethodAdapter(parent, this.desc);
			}
			if (name.equalsIgnoreCase("close")) {
				return new FileReadTraceAdapter(parent, this.desc);
			}
		}

		// A matched method whose name is none of the three is returned unwrapped.
		return parent;
	}
}
