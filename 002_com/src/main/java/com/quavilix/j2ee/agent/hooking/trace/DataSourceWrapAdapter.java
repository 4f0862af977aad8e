/*
 * Rewrites each ARETURN in a visited method so that the method returns the result of
 * DataSourceGW.wrapDataSource instead of its own value. Every other instruction goes to the next
 * visitor unchanged. A fresh local from LocalVariablesSorter holds the value for a moment before
 * the call.
 */
package com.quavilix.j2ee.agent.hooking.trace;

import com.quavilix.org.objectweb.asm.MethodVisitor;
import com.quavilix.org.objectweb.asm.Opcodes;
import com.quavilix.org.objectweb.asm.Type;
import com.quavilix.org.objectweb.asm.commons.LocalVariablesSorter;
import com.dalrimex.j2ee.agent.gw.DataSourceGW;

class DataSourceWrapAdapter extends LocalVariablesSorter implements Opcodes {
	/**
	 * Internal JVM form of the gateway class name, which INVOKESTATIC expects; for example a.b.C
	 * becomes a/b/C.
	 */
	private static final String dataSourceGwName = DataSourceGW.class.getName().replace('.', '/');
	private static final String wrapMethodName = "wrapDataSource";
	private static final String wrapMethodDesc = "(Ljava/lang/Object;Ljava/lang/String;)Ljava/lang/Object;";

	private Type returnType;

	public DataSourceWrapAdapter(int access, String desc,
								 MethodVisitor mv, String className, String methodName, String returnType) {
		super(Opcodes.ASM5, access, desc, mv);
		this.returnType = Type.getReturnType(desc);
	}

    @Override
	public void visitInsn(int opCode) {
		// Methods that return a primitive or void contain no ARETURN, so they pass through
		// untouched.
		if (opCode == ARETURN) {
			wrapReturnValue();
		} else {
			mv.visitInsn(opCode);
		}
	}

	private void wrapReturnValue() {
		// returns DataSourceGW.wrapDataSource(returnValue, firstArgument) instead of the original value
		int returnValueVar = newLocal(returnType);
		mv.visitVarInsn(ASTORE, returnValueVar);

		mv.visitVarInsn(ALOAD, returnValueVar);
		mv.visitVarInsn(ALOAD, 1);

		mv.visitMethodInsn(INVOKESTATIC, dataSourceGwName, wrapMethodName, wrapMethodDesc, false);

		mv.visitInsn(ARETURN);
	}
}
