/*
 * Instruments the constructors of a file stream class. Before each RETURN it calls
 * traceOpenFileRead with the new stream and its File argument, then stores the returned String in
 * the instance's _fileName field, which the read adapter later reads.
 */
package com.quavilix.j2ee.agent.hook;

import com.quavilix.j2ee.agent.ClassDesc;
import com.quavilix.org.objectweb.asm.MethodVisitor;
import com.quavilix.org.objectweb.asm.Type;

class FileOpenMethodAdapter extends TraceMethodAdapter {

  public FileOpenMethodAdapter(MethodVisitor mv, ClassDesc desc) {
    super(mv, desc);
  }

  public void visitInsn(int opcode) {
    // Only a void RETURN is handled, so the trace runs at each constructor exit.
    if (opcode == RETURN) {
      this.mv.visitVarInsn(ALOAD, 0);
      this.mv.visitVarInsn(ALOAD, 1);
      this.mv.visitMethodInsn(INVOKESTATIC, TraceHookDescriptors.FileReadOpenDescriptors.owner,
          "traceOpenFileRead", "(Ljava/io/FileInputStream;Ljava/io/File;)Ljava/lang/String;", false);

      // The resolved String class is cached in stringClass and is only used to build the type of
      // the new local.
      Class stringType = stringClass;
      if (stringType == null) {
        try {
          stringType = Class.forName("java.lang.String");
        } catch (ClassNotFoundException e) {
          throw new NoClassDefFoundError(e.getMessage());
        }
        stringClass = stringType;
      }

      // The result is stored in a new local and reloaded after the receiver because PUTFIELD needs
      // the object below the value on the stack.
      int newLocalIdx = this.newLocal(Type.getType(stringType));
      this.mv.visitVarInsn(ASTORE, newLocalIdx);
      this.mv.visitVarInsn(ALOAD, 0);
      this.mv.visitVarInsn(ALOAD, newLocalIdx);
      this.mv.visitFieldInsn(PUTFIELD, this.classDesc.name, "_fileName", "Ljava/lang/String;");

      this.mv.visitInsn(opcode);
    } else {
      this.mv.visitInsn(opcode);
    }

  }
   static Class stringClass;
}
