package com.quavilix.j2ee.agent.hook;

import com.quavilix.j2ee.agent.ClassDesc;
import com.quavilix.org.objectweb.asm.MethodVisitor;

class InputStreamReturnAdapter extends TraceMethodAdapter{
				
	
	public InputStreamReturnAdapter(MethodVisitor mv, ClassDesc methodDesc) {
		super(mv, methodDesc);
	}
	
	@Override
	public void visitInsn(int opcode) {
		if(opcode == ARETURN){
			// Passes a copy of the returned stream and this as the socket. The hook's result ends
			// up on top of the stack, so ARETURN returns it.
			mv.visitInsn(DUP);
			mv.visitVarInsn(ALOAD, 0);
			mv.visitMethodInsn(INVOKESTATIC, TraceHookDescriptors.SocketInputDescriptors.owner, TraceHookDescriptors.SocketInputDescriptors.methodName, TraceHookDescriptors.SocketInputDescriptors.descriptor, false);
			mv.visitInsn(opcode);
		}else{
			mv.visitInsn(opcode);
		}			
	}	

}
