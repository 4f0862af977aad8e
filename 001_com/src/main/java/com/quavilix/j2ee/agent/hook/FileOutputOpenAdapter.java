/*
 * Instruments a FileOutputStream constructor that takes a File. Before each void return it passes
 * this and the File argument to the file-write-open hook, then stores the String the hook returns
 * in the instance's _fileName field.
 */
package com.quavilix.j2ee.agent.hook;

import com.quavilix.j2ee.agent.ClassDesc;
import com.quavilix.org.objectweb.asm.MethodVisitor;
import com.quavilix.org.objectweb.asm.Type;

class FileOutputOpenAdapter extends TraceMethodAdapter {
	

	public FileOutputOpenAdapter(MethodVisitor mv, ClassDesc methodDesc) {
		super(mv, methodDesc);
	}

	@Override
	public void visitInsn(int opcode) {
		if(opcode == RETURN){
			mv.visitVarInsn(ALOAD, 0);  // FileOutputStream
			// Slot 1 must hold the File, so this adapter fits only constructors whose first
			// parameter is a File.
			mv.visitVarInsn(ALOAD, 1);  // File	
			mv.visitMethodInsn(INVOKESTATIC, TraceHookDescriptors.FileWriteOpenDescriptors.owner, TraceHookDescriptors.FileWriteOpenDescriptors.methodName, TraceHookDescriptors.FileWriteOpenDescriptors.descriptor, false);
			Class clazz = null;
			if(stringClass==null){
				try {
					clazz = Class.forName("java.lang.String");
				} catch (ClassNotFoundException e) {
					throw new NoClassDefFoundError(e.getMessage());
				}
				stringClass = clazz;
			}
			Type t = Type.getType(stringClass);
			// The hook's String goes to a new local first, so this can be pushed beneath it for
			// PUTFIELD; the stack is empty again before RETURN.
			int st = newLocal(t);
			mv.visitVarInsn(ASTORE, st);  // String
			mv.visitVarInsn(ALOAD, 0);  // this
			mv.visitVarInsn(ALOAD, st);  // String
			mv.visitFieldInsn(PUTFIELD, classDesc.name, "_fileName",  "Ljava/lang/String;");		
			
			mv.visitInsn(opcode);
		}else{
			mv.visitInsn(opcode);
		}
	}
	
	static Class stringClass;
}
