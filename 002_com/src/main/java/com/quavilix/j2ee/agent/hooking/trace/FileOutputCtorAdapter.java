/*
 * At each constructor RETURN, calls traceWriteFileOpen with this and the value in local slot 1,
 * which the call descriptor types as a File. It writes the returned String into this._fileName,
 * the field that FileWriteAdapter reads later. The inserted code runs after the superclass
 * constructor, once this is initialized.
 */
package com.quavilix.j2ee.agent.hooking.trace;

import com.quavilix.j2ee.agent.ClassDesc;
import com.quavilix.org.objectweb.asm.MethodVisitor;
import com.quavilix.org.objectweb.asm.Type;

class FileOutputCtorAdapter extends MethodTraceAdapter {
	public FileOutputCtorAdapter(MethodVisitor mv, ClassDesc classDesc) {
		super(mv,classDesc);
	}

    @Override
	public void visitInsn(int opcode) {
		switch(opcode) {
			case RETURN:
			{
				mv.visitVarInsn(ALOAD, 0); // this object
				mv.visitVarInsn(ALOAD, 1); // source
				
				mv.visitMethodInsn(INVOKESTATIC, HookDescriptors.FileWriteOpenDescriptors.owner, "traceWriteFileOpen", 
						"(Ljava/io/FileOutputStream;Ljava/io/File;)Ljava/lang/String;", false);
				// The result is held in a local so that this can be pushed below it for PUTFIELD.
				int filenameIdx = newLocal(Type.getType(String.class));
				mv.visitVarInsn(ASTORE, filenameIdx); 
				mv.visitVarInsn(ALOAD, 0); // this object
				mv.visitVarInsn(ALOAD, filenameIdx); // build filename
				mv.visitFieldInsn(PUTFIELD, classDesc.name, "_fileName", "Ljava/lang/String;");
				mv.visitInsn(opcode);
				break;
			}
			default:
				mv.visitInsn(opcode);
		}
	}
}
