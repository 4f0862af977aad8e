package com.quavilix.j2ee.agent.hooking.trace;

import com.quavilix.j2ee.agent.ClassDesc;
import com.quavilix.org.objectweb.asm.MethodVisitor;

class InputStreamReturnAdapter extends MethodTraceAdapter {

	public InputStreamReturnAdapter(MethodVisitor mv, ClassDesc classDesc) {
		super(mv,classDesc);
	}
	
    @Override
	public void visitInsn(int opcode) {
		switch(opcode) {
			case ARETURN:
			{
				// Returns a delegator built from a copy of the returned stream and this object in
				// place of the value on the stack. ARETURN discards whatever remains below it on
				// the operand stack.
				mv.visitInsn(DUP);
				mv.visitVarInsn(ALOAD, 0); // this object
				mv.visitMethodInsn(INVOKESTATIC, HookDescriptors.InputStreamDelegatorDescriptors.owner, 
						"getInputStreamDelegator", "(Ljava/io/InputStream;Ljava/lang/Object;)Ljava/io/InputStream;", false);
				mv.visitInsn(ARETURN);
				break;
			}
			default :
				mv.visitInsn(opcode);
		}
	}
}
