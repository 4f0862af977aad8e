/*
 * Times a file read that returns an int. At method entry it stores System.currentTimeMillis in a
 * new long local. Before each int return it records an end time and calls the file-read hook with
 * the instance's _fileName, the returned value and both times. It then returns the same value.
 */
package com.quavilix.j2ee.agent.hooking.trace;

import com.quavilix.j2ee.agent.ClassDesc;
import com.quavilix.org.objectweb.asm.MethodVisitor;
import com.quavilix.org.objectweb.asm.Opcodes;
import com.quavilix.org.objectweb.asm.Type;

class FileReadMethodVisitor extends MethodTraceAdapter {

	int startTimeLocal = -1;
	int endTimeLocal = -1;

	public FileReadMethodVisitor(MethodVisitor mv, ClassDesc classDesc) {
		super(mv, classDesc);
	}

	@Override
	public void visitCode() {
		// The start-time store is emitted ahead of the forwarded visitCode, so it runs before the
		// method's own instructions.
		mv.visitMethodInsn(Opcodes.INVOKESTATIC, "java/lang/System", "currentTimeMillis", "()J", false);
		startTimeLocal = newLocal(Type.LONG_TYPE);
		mv.visitVarInsn(Opcodes.LSTORE, startTimeLocal);
		mv.visitCode();
	}

	@Override
	public void visitInsn(int opcode) {
		if (opcode == Opcodes.IRETURN) {
			// The return value is moved off the stack into a local so the hook call can be built
			// above an empty stack, then reloaded for the return.
			int returnLocal = newLocal(Type.INT_TYPE);
			mv.visitVarInsn(Opcodes.ISTORE, returnLocal);
			mv.visitMethodInsn(Opcodes.INVOKESTATIC, "java/lang/System", "currentTimeMillis", "()J", false);
			endTimeLocal = newLocal(Type.LONG_TYPE);
			mv.visitVarInsn(Opcodes.LSTORE, endTimeLocal);

			// Loads this, so the method must be an instance method of a class that declares a
			// String field _fileName.
			mv.visitVarInsn(Opcodes.ALOAD, 0);
			mv.visitFieldInsn(Opcodes.GETFIELD, classDesc.name, "_fileName", "Ljava/lang/String;");
			mv.visitVarInsn(Opcodes.ILOAD, returnLocal);
			mv.visitVarInsn(Opcodes.LLOAD, startTimeLocal);
			mv.visitVarInsn(Opcodes.LLOAD, endTimeLocal);
			mv.visitMethodInsn(Opcodes.INVOKESTATIC, HookDescriptors.FileReadDescriptors.owner,
					HookDescriptors.FileReadDescriptors.fileReadMethodName, HookDescriptors.FileReadDescriptors.fileReadDescriptor, false);
			
			mv.visitVarInsn(Opcodes.ILOAD, returnLocal);
			mv.visitInsn(opcode);
		} else {
			// Any other opcode, including other return kinds, passes through untouched and
			// untimed.
			mv.visitInsn(opcode);
		}
	}
}
