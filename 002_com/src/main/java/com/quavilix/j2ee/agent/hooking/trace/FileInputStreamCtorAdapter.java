/*
 * Before each RETURN of a constructor, passes the new stream and its first argument to
 * traceOpenFileRead and saves the returned String in the field _fileName. At that point the
 * superclass constructor has already run, so this can be used.
 */
package com.quavilix.j2ee.agent.hooking.trace;

import com.quavilix.j2ee.agent.ClassDesc;
import com.quavilix.org.objectweb.asm.MethodVisitor;
import com.quavilix.org.objectweb.asm.Type;

class FileInputStreamCtorAdapter extends MethodTraceAdapter {


	public FileInputStreamCtorAdapter(MethodVisitor mv, ClassDesc classDesc) {
		super(mv,classDesc);
	}

    @Override
	public void visitInsn(int opcode) {
		switch (opcode) {
			case RETURN: {
				mv.visitVarInsn(ALOAD, 0); // this object
				mv.visitVarInsn(ALOAD, 1); // source

				mv.visitMethodInsn(INVOKESTATIC, HookDescriptors.OpenFileReadDescriptors.owner, "traceOpenFileRead",
						"(Ljava/io/FileInputStream;Ljava/io/File;)Ljava/lang/String;", false);
				int filenameIdx = newLocal(Type.getType(String.class));
				// PUTFIELD needs the object beneath the value, so the call result is parked in a
				// new local and reloaded after this.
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
