/*
 * Times a void write method. It stores System.currentTimeMillis in a new long local at entry and
 * again before each RETURN, then reports _fileName, the byte array in slot 1 and both times to
 * traceFileWrite.
 */
package com.quavilix.j2ee.agent.hooking.trace;

import com.quavilix.j2ee.agent.ClassDesc;
import com.quavilix.org.objectweb.asm.MethodVisitor;
import com.quavilix.org.objectweb.asm.Type;

class FileWriteAdapter extends MethodTraceAdapter {

	/**
	 * Both fields hold local variable indexes, not times; -1 means the local is not yet allocated.
	 */
	int startMillis = -1;
	int endMillis = -1;

	public FileWriteAdapter(MethodVisitor mv, ClassDesc classDesc) {
		super(mv,classDesc);
	}

    @Override
	public void visitCode() {
		mv.visitMethodInsn(INVOKESTATIC, "java/lang/System", "currentTimeMillis", "()J",false); 
		startMillis = newLocal(Type.LONG_TYPE);
		mv.visitVarInsn(LSTORE, startMillis);
		
		mv.visitCode();
	}
	
    @Override
	public void visitInsn(int opcode) {
		switch(opcode) {
			case RETURN:
			{
				mv.visitMethodInsn(INVOKESTATIC, "java/lang/System", "currentTimeMillis", "()J",false); 
				// A new slot is taken for every RETURN, so a method with three returns allocates
				// three end locals.
				endMillis = newLocal(Type.LONG_TYPE);
				mv.visitVarInsn(LSTORE, endMillis);
				
				mv.visitVarInsn(ALOAD, 0);
				mv.visitFieldInsn(GETFIELD, classDesc.name, "_fileName", "Ljava/lang/String;");
				mv.visitVarInsn(ALOAD, 1); 
				mv.visitVarInsn(LLOAD, startMillis); // start
				mv.visitVarInsn(LLOAD, endMillis); // end
				
				mv.visitMethodInsn(INVOKESTATIC, HookDescriptors.FileWriteDescriptors.owner, "traceFileWrite", 
						"(Ljava/lang/String;[BJJ)V", false);
				mv.visitInsn(opcode);
				break;
			}
			default :
				mv.visitInsn(opcode);
		}
	}
}
