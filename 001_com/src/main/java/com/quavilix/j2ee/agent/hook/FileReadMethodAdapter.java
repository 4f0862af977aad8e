/*
 * Times each call of a read method. At entry the current time is saved in a long local. At each
 * IRETURN the int result and the end time are captured, traceFileRead is called with the
 * instance's _fileName, the result, the start time and the end time, and then the saved result is
 * returned.
 */
package com.quavilix.j2ee.agent.hook;

import com.quavilix.j2ee.agent.ClassDesc;
import com.quavilix.org.objectweb.asm.MethodVisitor;
import com.quavilix.org.objectweb.asm.Type;

class FileReadMethodAdapter extends TraceMethodAdapter {

	/**
	 * -1 means no local has been allocated yet.
	 */
	int startTime, endTime;

	public FileReadMethodAdapter(MethodVisitor mv, ClassDesc desc) {
		super(mv, desc);
		this.startTime = -1;
		this.endTime = -1;
	}

	public void visitCode() {
		this.mv.visitMethodInsn(INVOKESTATIC, "java/lang/System", "currentTimeMillis", "()J", false);
		this.startTime = this.newLocal(Type.LONG_TYPE);
		this.mv.visitVarInsn(LSTORE, this.startTime);
		this.mv.visitCode();
	}

	public void visitInsn(int opcode) {
		if (opcode == IRETURN) {        
      // The result is stored first so the trace arguments can be pushed in order. For example,
      // returning 512 with a start of 1000 and an end of 1003 calls traceFileRead(name, 512, 1000,
      // 1003).
      int nret = this.newLocal(Type.INT_TYPE);
      this.mv.visitVarInsn(ISTORE, nret);     
      this.mv.visitMethodInsn(INVOKESTATIC, "java/lang/System", "currentTimeMillis", "()J", false);
      this.endTime = this.newLocal(Type.LONG_TYPE);
      this.mv.visitVarInsn(LSTORE, this.endTime);
      this.mv.visitVarInsn(ALOAD, 0);    
      this.mv.visitFieldInsn(GETFIELD, this.classDesc.name, "_fileName", "Ljava/lang/String;");
      this.mv.visitVarInsn(ILOAD, nret);    
      this.mv.visitVarInsn(LLOAD, this.startTime);
      this.mv.visitVarInsn(LLOAD, this.endTime);
      this.mv.visitMethodInsn(INVOKESTATIC, TraceHookDescriptors.FileReadDescriptors.owner, "traceFileRead",
          "(Ljava/lang/String;IJJ)V", false);      
      this.mv.visitVarInsn(ILOAD, nret);      
      this.mv.visitInsn(IRETURN);
		} else {
			// Other returns and all remaining instructions pass through unchanged.
			this.mv.visitInsn(opcode);
		}
	}
}
