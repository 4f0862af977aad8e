/*
 * Rewrites the bytecode of the JDK's FileOutputStream and FileInputStream classes with BCEL so
 * that opening, writing, reading and closing a file report to the logger class named by
 * Constants.loggerClassName. Each public entry point first adds a private transient String field
 * named by CACHED_FILENAME_METHOD_NAME. It then rewrites the matching constructors, write or read
 * methods and close (or finalize when close is native), adds one or two generated wrapOpen methods
 * and returns the new class bytes. The constructors are rewired to call the generated wrapper
 * instead of open, and the wrapper stores the file name in the added field, so the later write,
 * read and close traces can load it. All helpers share one ConstantPoolGen, whose final pool is
 * installed on the rebuilt class as the last step.
 */
package com.dalrimex.j2ee.agent.bcel;

import com.dalrimex.j2ee.agent.Constants;

import org.apache.bcel.classfile.Field;
import org.apache.bcel.classfile.JavaClass;
import org.apache.bcel.classfile.Method;
import org.apache.bcel.generic.ALOAD;
import org.apache.bcel.generic.BasicType;
import org.apache.bcel.generic.ClassGen;
import org.apache.bcel.generic.ConstantPoolGen;
import org.apache.bcel.generic.FieldGen;
import org.apache.bcel.generic.GETFIELD;
import org.apache.bcel.generic.ILOAD;
import org.apache.bcel.generic.INVOKESPECIAL;
import org.apache.bcel.generic.INVOKESTATIC;
import org.apache.bcel.generic.ISTORE;
import org.apache.bcel.generic.InstructionConstants;
import org.apache.bcel.generic.InstructionHandle;
import org.apache.bcel.generic.InstructionList;
import org.apache.bcel.generic.LLOAD;
import org.apache.bcel.generic.LSTORE;
import org.apache.bcel.generic.LocalVariableGen;
import org.apache.bcel.generic.MethodGen;
import org.apache.bcel.generic.PUTFIELD;
import org.apache.bcel.generic.RETURN;
import org.apache.bcel.generic.TargetLostException;
import org.apache.bcel.generic.Type;

public class FileIOFetch {
    /**
     * Name of the String field added to the patched class. Every generated wrapper writes it with
     * PUTFIELD and every write, read and close trace reads it back with GETFIELD, so all these
     * references must use this same name and the "Ljava/lang/String;" descriptor.
     */
    private static String CACHED_FILENAME_METHOD_NAME = "_fileName";

    /**
     * Instruments FileOutputStream. When isJdk7 is true, the (File, boolean) and (String, boolean)
     * constructors have their open(String, boolean) call redirected and a single public
     * wrapOpen(String, boolean) is added. When it is false, they call open(String) or
     * openAppend(String), and two private wrappers, wrapOpen and wrapOpenAppend, are added.
     * Returns the serialized class file.
     */
    public static byte[] patchFileOutputStream(JavaClass javaClass, boolean isJdk7) {
        // Every constant-pool entry the helpers add (method refs, field refs, the new field's name
        // and type) goes into this one generator, which becomes the class's pool at the end.
        ConstantPoolGen cpg = new ConstantPoolGen(javaClass.getConstantPool());
        Method[] allMethod = javaClass.getMethods();
        Method wrapOpenMethod = null;
        Method wrapOpenAppendMethod = null;
        //      create a filename property
        createNameField(javaClass, cpg);
        //		search methods to patch
        boolean nativeClose = false;
        Method finalize = null;
        // Matching methods are rewritten in place in allMethod before the ClassGen is built from
        // javaClass. Each slot is checked by name first, then by descriptor, so other overloads
        // stay untouched.
        for (int i = 0; i < allMethod.length; i++) {
            if ("<init>".equals(allMethod[i].getName())) {
                // Only these two constructor descriptors are rewritten; for example, a constructor
                // with descriptor (Ljava/io/File;)V is left as it is.
                if (allMethod[i].getSignature().equals("(Ljava/io/File;Z)V")
                        || allMethod[i].getSignature().equals("(Ljava/lang/String;Z)V")) {
                    if (isJdk7) {
                        allMethod[i] = patchFileOutputStreamConstructorJdk7(javaClass, cpg, allMethod[i]);
                    } else {
                        allMethod[i] = patchFileOutputStreamConstructor(javaClass, cpg, allMethod[i]);
                    }
                }
            } else if ("write".equals(allMethod[i].getName()) &&
                    !allMethod[i].isNative()) {
                // Native write methods were excluded above because they have no bytecode to insert
                // into. The byte[] form passes the array itself to traceFileWrite, while the
                // offset form passes an int instead.
                if (allMethod[i].getSignature().equals("([B)V")) {
                    if (isJdk7) {
                        allMethod[i] = patchWriteJdk7(javaClass, cpg,
                                allMethod[i]);
                    } else {
                        allMethod[i] = patchWrite(javaClass, cpg,
                                allMethod[i]);
                    }
                } else if (allMethod[i].getSignature().equals("([BII)V")) {
                    if (isJdk7) {
                        allMethod[i] = patchOffsetWriteJdk7(javaClass, cpg,
                                allMethod[i]);
                    } else {
                        allMethod[i] = patchOffsetWrite(javaClass, cpg,
                                allMethod[i]);
                    }
                }
            } else if ("close".equals(allMethod[i].getName()) &&
                    allMethod[i].getSignature().equals("()V")) {
                // A native close has no code to insert into, so the close trace goes at the start
                // of finalize instead, after the loop.
                if (allMethod[i].isNative()) {
                    nativeClose = true;
                } else {
                    allMethod[i] = patchFileStreamClose(javaClass, cpg,
                            allMethod[i], false);
                }
            } else if ("finalize".equals(allMethod[i].getName()) &&
                    allMethod[i].getSignature().equals("()V")) {
                // Kept aside rather than patched here, because finalize is only rewritten once the
                // whole loop has shown that close is native, and close may come later in the
                // array.
                finalize = allMethod[i];
            }
        }
        //		update class definition
        ClassGen cg = new ClassGen(javaClass);

        //		update finalize, if needed
        if (nativeClose && finalize != null) {
            // finalize was not changed in allMethod, so the patched version is swapped into the
            // ClassGen with replaceMethod.
            Method newFinalize = patchFileStreamClose(javaClass, cpg,
                    finalize, false);
            cg.replaceMethod(finalize, newFinalize);
        }

        //		add the wrapOpen method matching the JDK version
        if (!isJdk7) {
            // The descriptor generated here must equal the one used by the INVOKESPECIAL
            // instructions already written into the patched constructors. Otherwise those calls
            // would name a method the class does not have.
            wrapOpenMethod = createOpenWrapMethod(javaClass, cpg, false);
            cg.addMethod(wrapOpenMethod);
            //		add wrapOpenAppened
            wrapOpenAppendMethod = createOpenAppendWrap(javaClass, cpg);
            cg.addMethod(wrapOpenAppendMethod);
        } else {
            // The JDK 7 wrapper takes the append flag as its second argument, so no separate
            // append wrapper is generated.
            wrapOpenMethod = createOpenWrapMethodJdk7(javaClass, cpg, false);
            cg.addMethod(wrapOpenMethod);
        }
        javaClass = cg.getJavaClass();
        // The ClassGen still carries the original pool. Replacing it with cpg's final pool lets
        // the indices used by the new instructions, field and methods resolve in the bytes
        // returned.
        javaClass.setConstantPool(cpg.getFinalConstantPool());
        return javaClass.getBytes();
    }

    // redirect the constructor's native open(String, boolean) call to wrapOpen
    private static Method patchFileOutputStreamConstructorJdk7(JavaClass javaClass,
                                                               ConstantPoolGen cpg,
                                                               Method constructor) {
        // The MethodGen shares cpg, so references added while patching land in the same pool as
        // the rest of the class.
        MethodGen mg = new MethodGen(constructor,
                javaClass.getClassName(),
                cpg);
        InstructionList il = mg.getInstructionList();

        // The handle array is taken once before editing, so the wrapper calls inserted below are
        // not themselves visited by the loop.
        InstructionHandle[] ih = il.getInstructionHandles();
        // wrapOpen has the same descriptor as the open call it replaces, so the receiver, name and
        // flag already on the operand stack are consumed unchanged.
        INVOKESPECIAL invokeWrapOpen = new INVOKESPECIAL(cpg.addMethodref("java/io/FileOutputStream",
                "wrapOpen",
                "(Ljava/lang/String;Z)V"));

        for (int j = 0; j < ih.length; j++) {
            // The instruction is rendered with its resolved constant-pool reference, so the
            // substring test can see the owner class, method name and descriptor of the invoked
            // method.
            String callNative = ih[j].getInstruction().toString(cpg.getFinalConstantPool());
            if (ih[j].getInstruction().getName().equalsIgnoreCase("INVOKESPECIAL") &&
                    callNative.indexOf("java/io/FileOutputStream/open(Ljava/lang/String;Z)V") >= 0) {
                // The new call goes in ahead of the old one, and the old one is then removed.
                // delete throws TargetLostException when a branch still targets the removed
                // handle; here the exception is only printed.
                il.insert(ih[j], invokeWrapOpen);
                try {
                    il.delete(ih[j]);
                } catch (TargetLostException e) {
                    e.printStackTrace();
                }
            }
        }
        // Inserting and deleting instructions can change the stack depth and the locals, so both
        // maxima are recomputed before the Method is built.
        mg.setMaxStack();
        mg.setMaxLocals();
        Method newMethod = mg.getMethod();
        // Disposal comes after getMethod has produced the final Method, releasing the list's
        // handles for BCEL to reuse.
        il.dispose();
        return newMethod;
    }

    // redirect the constructor's native open/openAppend calls to wrapOpen/wrapOpenAppend
    private static Method patchFileOutputStreamConstructor(JavaClass javaClass,
                                                           ConstantPoolGen cpg,
                                                           Method constructor) {
        MethodGen mg = new MethodGen(constructor,
                javaClass.getClassName(),
                cpg);
        InstructionList il = mg.getInstructionList();

        InstructionHandle[] ih = il.getInstructionHandles();
        // Both wrappers take only the file name, matching the single-argument open and openAppend
        // of this layout. The append choice is carried by which wrapper is called.
        INVOKESPECIAL invokeWrapOpen = new INVOKESPECIAL(cpg.addMethodref("java/io/FileOutputStream",
                "wrapOpen",
                "(Ljava/lang/String;)V"));
        INVOKESPECIAL invokeWrapOpenAppend = new INVOKESPECIAL(cpg.addMethodref("java/io/FileOutputStream",
                "wrapOpenAppend",
                "(Ljava/lang/String;)V"));

        for (int j = 0; j < ih.length; j++) {
            String callNative = ih[j].getInstruction().toString(cpg.getFinalConstantPool());
            if (ih[j].getInstruction().getName().equalsIgnoreCase("INVOKESPECIAL") &&
                    callNative.indexOf("java/io/FileOutputStream/openAppend(Ljava/lang/String;") >= 0) {
                il.insert(ih[j], invokeWrapOpenAppend);
                try {
                    il.delete(ih[j]);
                } catch (TargetLostException e) {
                    e.printStackTrace();
                }
            } else if (ih[j].getInstruction().getName().equalsIgnoreCase("INVOKESPECIAL") &&
                    callNative.indexOf("java/io/FileOutputStream/open(Ljava/lang/String;") >= 0) {
                il.insert(ih[j], invokeWrapOpen);
                try {
                    il.delete(ih[j]);
                } catch (TargetLostException e) {
                    e.printStackTrace();
                }
            }
        }

        mg.setMaxStack();
        mg.setMaxLocals();
        Method newMethod = mg.getMethod();
        il.dispose();
        return newMethod;
    }

    /**
     * 单个参数
     *
     * @param javaClass
     * @param cpg
     * @param constructor
     * @return
     */
    private static Method patchWriteJdk7(JavaClass javaClass,
                                         ConstantPoolGen cpg,
                                         Method constructor) {
        MethodGen mg = new MethodGen(constructor,
                javaClass.getClassName(),
                cpg);
        // lvg[1] is read below as the byte-array argument. This holds when the table's entries run
        // in slot order, with this first and then the parameters.
        LocalVariableGen[] lvg = mg.getLocalVariables();
        InstructionList il = mg.getInstructionList();
        System.out.println("patchWriteJdk7---11");
        // The two long timestamps each take two new slots after the method's existing locals. For
        // example, with max locals of 2, _stime takes slots 2–3 and _etime takes 4–5.
        int sTime = mg.addLocalVariable("_stime",
                Type.LONG,
                null,
                null).getIndex();
        int eTime = mg.addLocalVariable("_etime",
                Type.LONG,
                null,
                null).getIndex();

        //			call time trace method
        int refGWCall = cpg.addMethodref(Constants.loggerClassName,
                "traceFileWrite",
                "(Ljava/lang/String;[BJJ)V");
        int refTimeCall = cpg.addMethodref("java/lang/System",
                "currentTimeMillis",
                "()J");
        //		get the method start and end time

        InstructionHandle ihBefore = il.insert(new INVOKESTATIC(refTimeCall));
        // The start time is pushed at the very beginning of the body and stored right after, so it
        // is read before any original instruction runs.
        ihBefore = il.append(ihBefore, new LSTORE(sTime));
        // The end-of-call code is inserted before the method's last instruction, so it runs only
        // when control reaches that instruction. Each later append chains after the previous
        // handle, which keeps the sequence in the order written.
        ihBefore = il.insert(il.getEnd(),
                new INVOKESTATIC(refTimeCall));
        ihBefore = il.append(ihBefore, new LSTORE(eTime));
        ihBefore = il.append(ihBefore, InstructionConstants.ALOAD_0);
        ihBefore = il.append(ihBefore,
                new GETFIELD(cpg.addFieldref(javaClass.getClassName(),
                        CACHED_FILENAME_METHOD_NAME,
                        "Ljava/lang/String;")));

        ihBefore = il.append(ihBefore, new ALOAD(lvg[1].getIndex()));
        ihBefore = il.append(ihBefore, new LLOAD(sTime));
        ihBefore = il.append(ihBefore, new LLOAD(eTime));
        // At this call the stack holds the file name from the field, the byte array and two longs,
        // six slots in all, matching traceFileWrite(String, byte[], long, long).
        ihBefore = il.append(ihBefore, new INVOKESTATIC(refGWCall));
        mg.setMaxStack();
        mg.setMaxLocals();
        System.out.println("patchWriteJdk7---22");
        Method newMethod = mg.getMethod();
        il.dispose();
        return newMethod;
    }

    /**
     * 单个参数
     * @param javaClass
     * @param cpg
     * @param constructor
     * @return
     */
    private static Method patchWrite (JavaClass javaClass,
                                      ConstantPoolGen cpg,
                                      Method constructor) {
        // Builds the same timing code as patchWriteJdk7. The start time is taken at entry, and the
        // end time plus a traceFileWrite call with the file name, the array and both timestamps
        // are placed before the last instruction.
        MethodGen mg = new MethodGen(constructor,
                javaClass.getClassName(),
                cpg);
        LocalVariableGen[] lvg = mg.getLocalVariables();
        InstructionList il = mg.getInstructionList();
        int sTime = mg.addLocalVariable("_stime",
                Type.LONG,
                null,
                null).getIndex();
        int eTime = mg.addLocalVariable("_etime",
                Type.LONG,
                null,
                null).getIndex();

        //			call time trace method
        int refGWCall = cpg.addMethodref(Constants.loggerClassName,
                "traceFileWrite",
                "(Ljava/lang/String;[BJJ)V");
        int refTimeCall = cpg.addMethodref("java/lang/System",
                "currentTimeMillis",
                "()J");
        //		get the method start and end time

        InstructionHandle ihBefore = il.insert(new INVOKESTATIC(refTimeCall));
        ihBefore = il.append(ihBefore, new LSTORE(sTime));
        // As in the JDK 7 variant, getEnd is the insertion point, so the trace precedes the final
        // instruction rather than following it.
        ihBefore = il.insert(il.getEnd(),
                new INVOKESTATIC(refTimeCall));
        ihBefore = il.append(ihBefore, new LSTORE(eTime));
        ihBefore = il.append(ihBefore, InstructionConstants.ALOAD_0);
        ihBefore = il.append(ihBefore,
                new GETFIELD(cpg.addFieldref(javaClass.getClassName(),
                        CACHED_FILENAME_METHOD_NAME,
                        "Ljava/lang/String;")));

        // lvg[1] is again taken as the byte-array parameter, relying on the table's
        // this-then-parameters order.
        ihBefore = il.append(ihBefore, new ALOAD(lvg[1].getIndex()));
        ihBefore = il.append(ihBefore, new LLOAD(sTime));
        ihBefore = il.append(ihBefore, new LLOAD(eTime));
        ihBefore = il.append(ihBefore, new INVOKESTATIC(refGWCall));
        mg.setMaxStack();
        mg.setMaxLocals();
        Method newMethod = mg.getMethod();
        il.dispose();
        return newMethod;
    }


    /**
     * Instruments write(byte[], int, int) like patchWrite, except that the logger receives an int
     * instead of the array, through the traceFileWrite(String, int, long, long) overload.
     */
    private static Method patchOffsetWrite  (JavaClass javaClass,
                                             ConstantPoolGen cpg,
                                             Method constructor) {
        MethodGen mg = new MethodGen(constructor,
                javaClass.getClassName(),
                cpg);
        LocalVariableGen[] lvg = mg.getLocalVariables();
        InstructionList il = mg.getInstructionList();
        il.getInstructionHandles();
        // The arguments occupy slots 0 to 3, so the timestamps come after them and any other
        // locals. With max locals of 4, _stime is 4–5 and _etime is 6–7.
        int sTime = mg.addLocalVariable("_stime",
                Type.LONG,
                null,
                null).getIndex();
        int eTime = mg.addLocalVariable("_etime",
                Type.LONG,
                null,
                null).getIndex();

        //			call time trace method
        int refGWCall = cpg.addMethodref(Constants.loggerClassName,
                "traceFileWrite",
                "(Ljava/lang/String;IJJ)V");
        int refTimeCall = cpg.addMethodref("java/lang/System",
                "currentTimeMillis",
                "()J");
        //		get the method start and end time

        InstructionHandle ihBefore = il.insert(new INVOKESTATIC(refTimeCall));
        ihBefore = il.append(ihBefore, new LSTORE(sTime));
        ihBefore = il.insert(il.getEnd(), new INVOKESTATIC(refTimeCall));
        ihBefore = il.append(ihBefore, new LSTORE(eTime));
        ihBefore = il.append(ihBefore, InstructionConstants.ALOAD_0);
        ihBefore = il.append(ihBefore, new GETFIELD(cpg.addFieldref(javaClass.getClassName(),CACHED_FILENAME_METHOD_NAME,"Ljava/lang/String;")));
        // lvg[3] is the fourth table entry, which is the length argument when the entries run
        // this, array, offset, length. It is pushed as the int parameter of the trace call.
        ihBefore = il.append(ihBefore, new ILOAD(lvg[3].getIndex()));
        ihBefore = il.append(ihBefore, new LLOAD(sTime));
        ihBefore = il.append(ihBefore, new LLOAD(eTime));
        // The stack here holds String, int, long and long, 1 + 1 + 2 + 2 = 6 slots, which
        // setMaxStack has to account for.
        ihBefore = il.append(ihBefore, new INVOKESTATIC(refGWCall));
        mg.setMaxStack();
        mg.setMaxLocals();
        Method newMethod = mg.getMethod();
        il.dispose();
        return newMethod;
    }


    /**
     * Same instrumentation as patchOffsetWrite, used when the JDK 7 layout is selected.
     */
    private static Method patchOffsetWriteJdk7  (JavaClass javaClass,
                                                 ConstantPoolGen cpg,
                                                 Method constructor) {
        MethodGen mg = new MethodGen(constructor,
                javaClass.getClassName(),
                cpg);
        LocalVariableGen[] lvg = mg.getLocalVariables();
        InstructionList il = mg.getInstructionList();
        il.getInstructionHandles();
        System.out.println("patchOffsetWriteJdk7---11");
        int sTime = mg.addLocalVariable("_stime",
                Type.LONG,
                null,
                null).getIndex();
        int eTime = mg.addLocalVariable("_etime",
                Type.LONG,
                null,
                null).getIndex();

        //			call time trace method
        int refGWCall = cpg.addMethodref(Constants.loggerClassName,
                "traceFileWrite",
                "(Ljava/lang/String;IJJ)V");
        int refTimeCall = cpg.addMethodref("java/lang/System",
                "currentTimeMillis",
                "()J");
        //		get the method start and end time

        InstructionHandle ihBefore = il.insert(new INVOKESTATIC(refTimeCall));
        ihBefore = il.append(ihBefore, new LSTORE(sTime));
        ihBefore = il.insert(il.getEnd(), new INVOKESTATIC(refTimeCall));
        ihBefore = il.append(ihBefore, new LSTORE(eTime));
        ihBefore = il.append(ihBefore, InstructionConstants.ALOAD_0);
        ihBefore = il.append(ihBefore, new GETFIELD(cpg.addFieldref(javaClass.getClassName(),CACHED_FILENAME_METHOD_NAME,"Ljava/lang/String;")));
        ihBefore = il.append(ihBefore, new ILOAD(lvg[3].getIndex()));
        ihBefore = il.append(ihBefore, new LLOAD(sTime));
        ihBefore = il.append(ihBefore, new LLOAD(eTime));
        ihBefore = il.append(ihBefore, new INVOKESTATIC(refGWCall));
        mg.setMaxStack();
        mg.setMaxLocals();
        System.out.println("patchOffsetWriteJdk7---22");
        Method newMethod = mg.getMethod();
        il.dispose();
        return newMethod;
    }

    /**
     * Generates public void wrapOpen(String fileName, boolean isAppend) for the JDK 7 layout. Its
     * body stores fileName in the added field, calls the class's own open(String, boolean) through
     * INVOKESPECIAL, then passes fileName to traceFileWriteOpen, or to the read variants when
     * isRead is true.
     */
    private static  Method  createOpenWrapMethodJdk7(JavaClass javaClass,
                                                     ConstantPoolGen cpg,
                                                     boolean isRead ){
        InstructionList il = new InstructionList();
        // access flags 1 = public
        MethodGen mg = new MethodGen(org.apache.bcel.Constants.ACC_PUBLIC,
                Type.VOID,
                new Type[]{Type.STRING,
                        BasicType.BOOLEAN},
                new String[] { "fileName", "isAppend"},
                "wrapOpen",
                javaClass.getClassName(),
                il,
                cpg);
        // The generated body does not catch anything, so a FileNotFoundException from open
        // propagates to the constructor; the throws entry records that.
        mg.addException("java/io/FileNotFoundException");
        il.append(InstructionConstants.ALOAD_0);
        LocalVariableGen[] lvg = mg.getLocalVariables();
        il.append(new ALOAD(lvg[1].getIndex()));
        // The name is stored before open runs, so the field is set even when open throws. The open
        // trace after it only runs when open returns normally.
        il.append(new PUTFIELD(cpg.addFieldref(
                javaClass.getClassName(),
                CACHED_FILENAME_METHOD_NAME,
                "Ljava/lang/String;")));
        il.append(InstructionConstants.ALOAD_0);
        il.append(new ALOAD(lvg[1].getIndex()));
        il.append(new ALOAD(lvg[2].getIndex()));
        // isRead selects the owner class of the open reference; patchFileOutputStream passes false
        // here.
        if (!isRead) {
            int refOpen = cpg.addMethodref("java/io/FileOutputStream",
                    "open",
                    "(Ljava/lang/String;Z)V");
            il.append(new INVOKESPECIAL(refOpen));
        } else {
            int refOpen = cpg.addMethodref("java/io/FileInputStream",
                    "open",
                    "(Ljava/lang/String;Z)V");
            il.append(new INVOKESPECIAL(refOpen));
        }
        // fileName is loaded again because open consumed the earlier copies on the stack.
        il.append(new ALOAD(lvg[1].getIndex()));
        if (!isRead) {
            int trcCall = cpg.addMethodref(Constants.loggerClassName,
                    "traceFileWriteOpen",
                    "(Ljava/lang/String;)V");
            il.append(new INVOKESTATIC(trcCall));
        } else {
            int trcCall = cpg.addMethodref(Constants.loggerClassName,
                    "traceFileReadOpen",
                    "(Ljava/lang/String;)V");
            il.append(new INVOKESTATIC(trcCall));
        }
        il.append(new RETURN());
        mg.setMaxStack();
        mg.setMaxLocals();
        Method newMethod = mg.getMethod();
        il.dispose();
        return newMethod;

    }

    /**
     * Generates private void wrapOpen(String fileName) for the older layout: set the field, call
     * open(String) on this, then report the open. patchFileInputStream calls it with isRead true,
     * and patchFileOutputStream calls it with false.
     */
    private static  Method  createOpenWrapMethod(JavaClass javaClass,
                                                 ConstantPoolGen cpg,
                                                 boolean isRead ){
        InstructionList il = new InstructionList();
        // access flags 2 = private
        MethodGen mg = new MethodGen(org.apache.bcel.Constants.ACC_PRIVATE,
                Type.VOID,
                new Type[]{Type.STRING},
                new String[] { "fileName"},
                "wrapOpen",
                javaClass.getClassName(),
                il,
                cpg);
        il.append(InstructionConstants.ALOAD_0);
        LocalVariableGen[] lvg = mg.getLocalVariables();
        il.append(new ALOAD(lvg[1].getIndex()));
        il.append(new PUTFIELD(cpg.addFieldref(javaClass.getClassName(),
                CACHED_FILENAME_METHOD_NAME,
                "Ljava/lang/String;")));
        il.append(InstructionConstants.ALOAD_0);
        il.append(new ALOAD(lvg[1].getIndex()));
        if (!isRead) {
            int refOpen = cpg.addMethodref("java/io/FileOutputStream",
                    "open",
                    "(Ljava/lang/String;)V");
            il.append(new INVOKESPECIAL(refOpen));
        } else {
            int refOpen = cpg.addMethodref("java/io/FileInputStream",
                    "open",
                    "(Ljava/lang/String;)V");
            il.append(new INVOKESPECIAL(refOpen));
        }
        // The open call consumed the receiver and name, so the name is pushed once more as the
        // single argument of the trace call.
        il.append(new ALOAD(lvg[1].getIndex()));
        if (!isRead) {
            int trcCall = cpg.addMethodref(Constants.loggerClassName,
                    "traceFileWriteOpen",
                    "(Ljava/lang/String;)V");
            il.append(new INVOKESTATIC(trcCall));
        } else {
            int trcCall = cpg.addMethodref(Constants.loggerClassName,
                    "traceFileReadOpen",
                    "(Ljava/lang/String;)V");
            il.append(new INVOKESTATIC(trcCall));
        }
        il.append(new RETURN());
        mg.setMaxStack();
        mg.setMaxLocals();
        Method newMethod = mg.getMethod();
        il.dispose();
        return newMethod;
    }

    /**
     * Generates private void wrapOpenAppend(String fileName). It follows the same steps as
     * wrapOpen but calls openAppend, and it always reports through traceFileWriteOpen, since it is
     * built only for the output stream.
     */
    private static Method createOpenAppendWrap(JavaClass javaClass,
                                               ConstantPoolGen cpg) {
        InstructionList il = new InstructionList();
        // access flags 2 = private
        MethodGen mg = new MethodGen(org.apache.bcel.Constants.ACC_PRIVATE,
                Type.VOID,
                new Type[]{Type.STRING},
                new String[] { "fileName"},
                "wrapOpenAppend",
                javaClass.getClassName(),
                il,
                cpg);
        int refOpenAppend = cpg.addMethodref("java/io/FileOutputStream",
                "openAppend",
                "(Ljava/lang/String;)V");
        il.append(InstructionConstants.ALOAD_0);
        LocalVariableGen[] lvg = mg.getLocalVariables();
        il.append(new ALOAD(lvg[1].getIndex()));
        il.append(new PUTFIELD(cpg.addFieldref(javaClass.getClassName(),
                CACHED_FILENAME_METHOD_NAME,
                "Ljava/lang/String;")));
        il.append(InstructionConstants.ALOAD_0);
        il.append(new ALOAD(lvg[1].getIndex()));
        il.append(new INVOKESPECIAL(refOpenAppend));
        il.append(new ALOAD(lvg[1].getIndex()));
        int trcCall = cpg.addMethodref(Constants.loggerClassName,
                "traceFileWriteOpen",
                "(Ljava/lang/String;)V");
        il.append(new INVOKESTATIC(trcCall));
        il.append(new RETURN());
        mg.setMaxStack();
        mg.setMaxLocals();
        Method newMethod = mg.getMethod();
        il.dispose();
        return newMethod;
    }


    /**
     * Adds the private transient String field by copying the field array into one a slot longer
     * and putting the new field last. For example, a class with 5 fields ends up with 6, with the
     * new one at index 5. Its name and type entries go into cpg, so they resolve only after cpg's
     * final pool is installed.
     */
    private static void createNameField (JavaClass javaClass,
                                         ConstantPoolGen cpg) {
        // transient keeps the added field out of Java's default serialization of the stream
        // object.
        FieldGen fgName = new FieldGen(org.apache.bcel.Constants.ACC_PRIVATE | org.apache.bcel.Constants.ACC_TRANSIENT,
                Type.STRING,
                CACHED_FILENAME_METHOD_NAME,
                cpg);
        Field[] allField = javaClass.getFields();
        Field[] newField = new Field[allField.length+1];
        //	copy all old field
        for (int i=0; i<allField.length; i++) {
            newField[i] = allField[i];
        }
        //	add field
        newField[newField.length - 1] = fgName.getField();
        javaClass.setFields(newField);
    }

    /**
     * Inserts at the start of the given method a call to traceFileWriteClose, or
     * traceFileReadClose when isRead is true, passing the stored file name. Used for a bytecode
     * close and, when close is native, for finalize.
     */
    private static Method patchFileStreamClose (JavaClass javaClass,
                                                ConstantPoolGen cpg,
                                                Method constructor,
                                                final boolean isRead) {
        MethodGen mg = new MethodGen(constructor,
                javaClass.getClassName(),
                cpg);
        InstructionList il = mg.getInstructionList();
        // The three instructions are chained so they run as ALOAD_0, GETFIELD, INVOKESTATIC ahead
        // of the original first instruction. The trace therefore runs before the original body, on
        // every call.
        InstructionHandle ihBefore =
                il.insert(InstructionConstants.ALOAD_0);
        ihBefore = il.append(ihBefore, new GETFIELD(cpg.addFieldref(javaClass.getClassName(),CACHED_FILENAME_METHOD_NAME,"Ljava/lang/String;")));
        if (isRead) {
            il.append(ihBefore,
                    new INVOKESTATIC(cpg.addMethodref(Constants.loggerClassName,
                            "traceFileReadClose",
                            "(Ljava/lang/String;)V")));
        } else {
            il.append(ihBefore,
                    new INVOKESTATIC(cpg.addMethodref(Constants.loggerClassName,
                            "traceFileWriteClose",
                            "(Ljava/lang/String;)V")));
        }

        mg.setMaxStack();
        mg.setMaxLocals();
        Method newMethod = mg.getMethod();
        il.dispose();
        return newMethod;
    }


    /**
     * Instruments FileInputStream in the older layout only. It patches the (File) and (String)
     * constructors, every non-native read returning int, and close or finalize, then adds the
     * private wrapOpen(String) created with isRead true.
     */
    public static byte[] patchFileInputStream (JavaClass javaClass) {
        ConstantPoolGen cpg = new ConstantPoolGen(javaClass.getConstantPool());
        Method[] allMethod = javaClass.getMethods();
        Method wrapOpenMethod = null;
        // create a filename property
        createNameField(javaClass, cpg);

        // search methods to patch
        boolean nativeClose = false;
        Method finalize = null;
        for (int i = 0; i < allMethod.length; i++) {
            if ("<init>".equals(allMethod[i].getName())) {
                if (allMethod[i].getSignature().equals("(Ljava/io/File;)V")
                        || allMethod[i].getSignature().equals("(Ljava/lang/String;)V")) {
                    allMethod[i] = patchFIConstructor(javaClass, cpg, allMethod[i]);
                }
            } else if ("read".equals(allMethod[i].getName()) &&
                    !allMethod[i].isNative() &&
                    allMethod[i].getReturnType().getSignature().equals("I")) {
                // Any read overload qualifies whatever its arguments, as long as it is not native
                // and returns int, because patchSimpleRead stores and reports the int result.
                allMethod[i] = patchSimpleRead(javaClass, cpg, allMethod[i])
                ;
            } else if ("close".equals(allMethod[i].getName()) &&
                    allMethod[i].getSignature().equals("()V")) {
                if (allMethod[i].isNative()) {
                    nativeClose = true;
                } else {
                    allMethod[i] = patchFileStreamClose(javaClass, cpg,
                            allMethod[i], true);
                }
            } else if ("finalize".equals(allMethod[i].getName()) &&
                    allMethod[i].getSignature().equals("()V")) {
                finalize = allMethod[i];
            }
        }
        // update class definition
        ClassGen cg = new ClassGen(javaClass);

        // update finalize, if needed
        if (nativeClose && finalize != null) {
            // As with the output stream, finalize carries the close trace only when close itself
            // is native.
            Method newFinalize = patchFileStreamClose(javaClass, cpg,
                    finalize, true);
            cg.replaceMethod(finalize, newFinalize);
        }


        // There is no append wrapper and no JDK 7 branch for input; the rewritten constructors
        // call wrapOpen(String).
        wrapOpenMethod = createOpenWrapMethod(javaClass, cpg, true);
        cg.addMethod(wrapOpenMethod);

        javaClass = cg.getJavaClass();
        javaClass.setConstantPool(cpg.getFinalConstantPool());
        return javaClass.getBytes();
    }



    /**
     * Replaces each INVOKESPECIAL whose rendered text contains
     * FileInputStream/open(Ljava/lang/String; with a call to the generated wrapOpen(String),
     * inserting the new call first and then deleting the old one.
     */
    private static Method patchFIConstructor (JavaClass javaClass,
                                              ConstantPoolGen cpg,
                                              Method constructor) {
        MethodGen mg = new MethodGen(constructor,
                javaClass.getClassName(),
                cpg);
        InstructionList il = mg.getInstructionList();


        InstructionHandle[] ih = il.getInstructionHandles();
        INVOKESPECIAL invokeWrapOpen = new INVOKESPECIAL(cpg.addMethodref("java/io/FileInputStream",
                "wrapOpen",
                "(Ljava/lang/String;)V"));

        for (int j=0; j<ih.length; j++) {
            String callNative = ih[j].getInstruction().toString(cpg.getFinalConstantPool());
            if(ih[j].getInstruction().getName().equalsIgnoreCase("INVOKESPECIAL") &&
                    callNative.indexOf("java/io/FileInputStream/open(Ljava/lang/String;") >= 0) {
                il.insert(ih[j],invokeWrapOpen);
                try {
                    il.delete(ih[j]);
                } catch (TargetLostException e) {
                    e.printStackTrace();
                }
            }
        }
        mg.setMaxStack();
        mg.setMaxLocals();
        Method newMethod = mg.getMethod();
        il.dispose();
        return newMethod;

    }


    /**
     * Times an int-returning read method and reports the file name, the result and the start and
     * end times through traceFileRead(String, int, long, long) before each return instruction.
     */
    private static Method patchSimpleRead (JavaClass javaClass,
                                           ConstantPoolGen cpg,
                                           Method constructor) {
        MethodGen mg = new MethodGen(constructor,
                javaClass.getClassName(),
                cpg);
        InstructionList il = mg.getInstructionList();

        // insert time get
        LocalVariableGen lvgSTime = mg.addLocalVariable("_stime",
                Type.LONG,
                null,
                null);
        int sTime = lvgSTime.getIndex();
        LocalVariableGen lvgETime = mg.addLocalVariable("_etime",
                Type.LONG,
                null,
                null);
        int eTime = lvgETime.getIndex();
        // A third local holds the int result while the trace call uses the stack. For read(byte[])
        // with max locals of 2, _stime gets 2–3, _etime 4–5 and _returnVal 6.
        LocalVariableGen lvgReturn = mg.addLocalVariable("_returnVal",
                mg.getReturnType(),
                null,
                null);
        int returnIndex = lvgReturn.getIndex();
        int refTimeCall = cpg.addMethodref("java/lang/System",
                "currentTimeMillis",
                "()J");
        InstructionHandle ihBefore = il.insert(new INVOKESTATIC(refTimeCall));
        // The start time is stored at entry, before any original instruction, and is shared by
        // every return path patched below.
        ihBefore = il.append(ihBefore, new LSTORE(sTime));
        // find all return statements
        InstructionHandle[] ihAll = il.getInstructionHandles();
        // The handles are collected after the start-time code is in, so that code is not scanned.
        // The loop matches instructions whose name ends in "return", which for an int method is
        // ireturn.
        for (int i=0; i<ihAll.length; i++) {
            if (ihAll[i].getInstruction().getName().endsWith("return")) {
                // insert return time record
                INVOKESTATIC invokePerf =  new INVOKESTATIC(cpg.addMethodref(Constants.loggerClassName,
                        "traceFileRead",
                        "(Ljava/lang/String;IJJ)V"));
                // The result is saved first so the trace call can run on a clean stack. All three
                // inserts go before the same return handle, so they land in the order written. For
                // example, a read that returns 512 stores 512, logs 512 with both times, and
                // reloads 512 for ireturn.
                il.insert(ihAll[i], new ISTORE(returnIndex));
                InstructionList ilReplace = new InstructionList();
                ilReplace.append(new INVOKESTATIC(refTimeCall));
                ilReplace.append(new LSTORE(eTime));
                ilReplace.append(InstructionConstants.ALOAD_0);
                ilReplace.append(new GETFIELD(cpg.addFieldref(javaClass.getClassName(),CACHED_FILENAME_METHOD_NAME,"Ljava/lang/String;")));
                ilReplace.append(new ILOAD(returnIndex));
                ilReplace.append(new LLOAD(sTime));
                ilReplace.append(new LLOAD(eTime));
                ilReplace.append(invokePerf);
                il.insert(ihAll[i], ilReplace);
                // Reloading the saved result restores the single int the original return expects
                // on the stack.
                il.insert(ihAll[i], new ILOAD(returnIndex));
            }
        }

        // The inserted trace call needs six stack slots (String, int, long, long) and three new
        // locals, so both maxima are recomputed.
        mg.setMaxStack();
        mg.setMaxLocals();
        Method newMethod = mg.getMethod();
        il.dispose();
        return newMethod;
    }
}
