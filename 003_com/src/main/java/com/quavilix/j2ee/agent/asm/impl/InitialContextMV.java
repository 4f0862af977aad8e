/*
 * Rewrites each object return in a visited method so the value and local slot 1 pass through a
 * static wrapDataSource call, whose result is returned instead; the static block resolves the
 * target class first.
 */
package com.quavilix.j2ee.agent.asm.impl;

import com.quavilix.org.objectweb.asm.MethodVisitor;
import com.quavilix.org.objectweb.asm.Opcodes;
import com.quavilix.org.objectweb.asm.Type;
import com.quavilix.org.objectweb.asm.commons.LocalVariablesSorter;

class InitialContextMV extends LocalVariablesSorter implements Opcodes {
	
	private static final String CLASS;
	
	private static final String METHOD = "wrapDataSource";
	
	private static final String SIGNATURE = "(Ljava/lang/Object;Ljava/lang/String;)Ljava/lang/Object;";
	
	private Type returnType;
	
	static Class dataSourceGWClass;
	
	static{
		Class clazz = dataSourceGWClass;
		if(clazz==null){
			try{
				clazz = Class.forName("com.dalrimex.j2ee.agent.gw.DataSourceGW");
			}catch(ClassNotFoundException e){
				throw new NoClassDefFoundError(e.getMessage());
			}
			dataSourceGWClass = clazz;
		}
		// Method instructions need the internal slash-separated class name rather than the dotted
		// one.
		CLASS = clazz.getName().replace('.', '/');
	}

	public InitialContextMV(
			int access, 
			String desc, 
			MethodVisitor mv, 
			String classname, 
			String methodname,
			String methoddesc ) {
		
		super(ASM5, access, desc, mv);
		this.returnType = Type.getReturnType(desc);	
		
	}
	
	public void visitInsn(int opcode) {
		// Only ARETURN is replaced; all other opcodes pass through unchanged.
		if(opcode == ARETURN) code();
		else mv.visitInsn(opcode);
	}
	
	private void code(){
        // newLocal picks a slot past the method's own locals, so no existing variable is
        // overwritten.
        int index = newLocal(returnType);
        mv.visitVarInsn(ASTORE, index);
        mv.visitVarInsn(ALOAD, index); // rValue
        // In an instance method, slot 1 holds the first parameter.
        mv.visitVarInsn(ALOAD, 1);     // arg : String name	
        mv.visitMethodInsn(INVOKESTATIC, CLASS, METHOD, SIGNATURE, false);
        mv.visitInsn(ARETURN);	
	}
}
