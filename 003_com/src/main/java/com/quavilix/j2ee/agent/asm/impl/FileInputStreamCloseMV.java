/*
 * Injects a trace call at the very start of a method: it reads the instance's _fileName string and
 * passes it to TraceGW.traceFileReadClose before the original body runs.
 */
package com.quavilix.j2ee.agent.asm.impl;

import com.quavilix.j2ee.agent.ClassDesc;
import com.quavilix.org.objectweb.asm.MethodVisitor;

class FileInputStreamCloseMV  extends QuavilixMethodVistorASM {


	 public FileInputStreamCloseMV(MethodVisitor mv,ClassDesc classDesc) {
		super(mv,classDesc); 
	 }
		
	public void visitCode() {
		mv.visitVarInsn(ALOAD, 0);
		mv.visitFieldInsn(GETFIELD,classDesc.name,"_fileName","Ljava/lang/String;");
		mv.visitMethodInsn(INVOKESTATIC,QuavilixSignature.
		FileInputClose._CLASS_NAME,
		QuavilixSignature.FileInputClose._METHOD,
		QuavilixSignature.FileInputClose._SIGNATURE_VOID,false);
		mv.visitCode();
	}
}
