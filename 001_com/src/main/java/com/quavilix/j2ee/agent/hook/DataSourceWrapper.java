/*
 * Rewrites each ARETURN of a visited method so that the returned object is passed, together with
 * local slot 1, to a static wrapDataSource call, and the call's result is returned instead. A
 * static initializer resolves the gateway class once and converts its dotted name into the slash
 * form that bytecode instructions use as a method owner.
 */
package com.quavilix.j2ee.agent.hook;

import com.quavilix.org.objectweb.asm.MethodVisitor;
import com.quavilix.org.objectweb.asm.Opcodes;
import com.quavilix.org.objectweb.asm.Type;
import com.quavilix.org.objectweb.asm.commons.LocalVariablesSorter;

class DataSourceWrapper extends LocalVariablesSorter implements Opcodes {

  private static final String dataSourceWrapperName;
  private static final String wrapMethodName =  "wrapDataSource";
  private static final String wrapMethodDescriptor = "(Ljava/lang/Object;Ljava/lang/String;)Ljava/lang/Object;";
  static Class dataSourceGwClass;
  static {
    // Loads the gateway class by name; a ClassNotFoundException becomes NoClassDefFoundError, so
    // class initialization fails instead of leaving the owner name unset.
    Class gwClass = dataSourceGwClass;
    if (gwClass == null) {
      try {
        dataSourceGwClass = gwClass = Class.forName("com.dalrimex.j2ee.agent.gw.DataSourceGW");
      } catch (ClassNotFoundException e) {
        throw new NoClassDefFoundError(e.getMessage());
      }
    }
    dataSourceWrapperName = gwClass.getName().replace('.', '/');
  }

  private Type returnType;

  public DataSourceWrapper(int access, String desc, MethodVisitor mv, String owner, String name, String signature) {
    super(Opcodes.ASM5, access, desc, mv);

    this.returnType = Type.getReturnType(desc);
  }

  @Override
  public void visitInsn(int opcode) {
    // Only ARETURN is replaced; every other instruction is passed through unchanged.
    if (opcode == ARETURN) {
      emitWrapDataSource();
    } else {
      mv.visitInsn(opcode);
    }
  }

  private void emitWrapDataSource() {
    // The return value goes into a fresh local of the method's return type and is reloaded before
    // slot 1, which matches the (Object, String) argument order of the descriptor.
    int returnObjIdx = this.newLocal(this.returnType);
    this.mv.visitVarInsn(ASTORE, returnObjIdx);
    this.mv.visitVarInsn(ALOAD, returnObjIdx);
    this.mv.visitVarInsn(ALOAD, 1);
    this.mv.visitMethodInsn(INVOKESTATIC, dataSourceWrapperName, wrapMethodName,
        wrapMethodDescriptor, false);
    this.mv.visitInsn(ARETURN);
  }
}
