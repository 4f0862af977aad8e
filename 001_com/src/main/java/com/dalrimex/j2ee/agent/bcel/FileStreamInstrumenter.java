/*
 * Rewrites the bytecode of file output and input stream classes with BCEL so that opening,
 * writing, reading and closing a file are reported to static trace methods on the class named by
 * Constants.loggerClassName. Each instrument method adds a private transient _fileName field,
 * walks the class's methods and swaps in patched constructors, write or read methods and close,
 * then adds wrapOpen helpers and returns the class bytes. The patched constructors call wrapOpen
 * or wrapOpenAppend instead of open or openAppend; these helpers store the file name in _fileName,
 * call the stream's own open, then report the open, and the write, read and close patches later
 * read _fileName back. One ConstantPoolGen is shared by every helper for a given class, and its
 * final pool is installed on the new class before getBytes.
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

/**
 * Holds only static helpers; the one shared value is the name of the added field, used by every
 * generated and patched method.
 */
public class FileStreamInstrumenter {

	/**
	 * Every GETFIELD and PUTFIELD emitted here refers to the field by this name with descriptor
	 * Ljava/lang/String;, so they all agree with the field added by addFileNameField.
	 */
	private static String fileNameFieldName = "_fileName";

	/**
	 * isJDK7 selects the expected shape of the stream class: with it, constructors call
	 * open(String, boolean) and one public wrapOpen(String, boolean) is added; without it, they
	 * call open(String) or openAppend(String) and private wrapOpen and wrapOpenAppend are added.
	 */
	public static byte[] instrumentOutputStream(JavaClass origClass, boolean isJDK7) {
		// Every patch helper adds its method and field references to this one pool generator, so
		// the indexes stay consistent across the whole class.
		ConstantPoolGen cpg = new ConstantPoolGen(origClass.getConstantPool());
		Method[] methods = origClass.getMethods();

		Method openMethod = null;
		Method openAppendMethod = null;

		// The field is added before any method is patched and before the ClassGen is built, so the
		// field references created later name a field that exists.
		addFileNameField(origClass, cpg);

		boolean patchClose = false;
		Method finalizeMethod = null;

		// Each replacement is written back into the same slot of the methods array; constructors
		// with other signatures, native write methods and write methods with other signatures are
		// left unchanged.
		for (int i = 0; i < methods.length; i++) {
			if ("<init>".equals(methods[i].getName())) {
				if (methods[i].getSignature().equals("(Ljava/io/File;Z)V")
						|| methods[i].getSignature().equals("(Ljava/lang/String;Z)V")) {
					if (isJDK7)
						methods[i] = patchFileOutputConstructorWithAppend(origClass, cpg, methods[i]);

					else
						methods[i] = patchFileOutputConstructor(origClass, cpg, methods[i]);
				}

			} else if ("write".equals(methods[i].getName()) && !methods[i].isNative()) {
				// write(byte[]) and write(byte[], int, int) get separate patches because they
				// report a different second argument to traceFileWrite.
				if (methods[i].getSignature().equals("([B)V")) {
					if (isJDK7)
						methods[i] = patchWriteBytesJdk7(origClass, cpg, methods[i]);
					else
						methods[i] = patchWriteBytes(origClass, cpg, methods[i]);
				} else if (methods[i].getSignature().equals("([BII)V")) {
					if (isJDK7)
						methods[i] = patchWriteOffsetJdk7(origClass, cpg, methods[i]);
					else
						methods[i] = patchWriteOffset(origClass, cpg, methods[i]);
				}

			} else if ("close".equals(methods[i].getName()) && methods[i].getSignature().equals("()V")) {
				// A native close has no bytecode to edit, so the close report is put at the start
				// of finalize instead, if the class declares one; without finalize the close is
				// not reported.
				if (methods[i].isNative()) {
					patchClose = true;
				} else {
					methods[i] = patchClose(origClass, cpg, methods[i], false);
				}

			} else if ("finalize".equals(methods[i].getName()) && methods[i].getSignature().equals("()V")) {
				finalizeMethod = methods[i];

			}

		}

		// Built only after the loop; the finalize replacement and the new wrap methods are applied
		// through this ClassGen.
		ClassGen classGen = new ClassGen(origClass);

		if (patchClose && finalizeMethod != null) {
			Method newFinalizeMethod = patchClose(origClass, cpg, finalizeMethod, false);
			classGen.replaceMethod(finalizeMethod, newFinalizeMethod);

		}

		// The helpers added here match the references put into the constructors: wrapOpen(String)
		// and wrapOpenAppend(String) without isJDK7, wrapOpen(String, boolean) with it.
		if (!isJDK7) {
			classGen.addMethod(buildWrapOpen(origClass, cpg, false));
			classGen.addMethod(buildWrapOpenAppend(origClass, cpg));
		} else {
			classGen.addMethod(buildWrapOpenWithFlag(origClass, cpg, false));
		}
		JavaClass newClass = classGen.getJavaClass();
		// The pool is installed last, after every helper has added its entries; otherwise the new
		// references would point at indexes absent from the original pool.
		newClass.setConstantPool(cpg.getFinalConstantPool());

		return newClass.getBytes();
	}

	/**
	 * Replaces each INVOKESPECIAL of FileOutputStream.open(String, boolean) in a constructor with
	 * INVOKESPECIAL of wrapOpen(String, boolean); the operands already pushed for open stay on the
	 * stack, since both calls take this, a String and a boolean.
	 */
	private static Method patchFileOutputConstructorWithAppend(JavaClass origClass, ConstantPoolGen cpg, Method method) {
		MethodGen methodGen = new MethodGen(method, origClass.getClassName(), cpg);
		InstructionList il = methodGen.getInstructionList();
		InstructionHandle[] handles = il.getInstructionHandles();
		INVOKESPECIAL invokeSpecialNew = new INVOKESPECIAL(cpg.addMethodref("java/io/FileOutputStream", "wrapOpen",
				"(Ljava/lang/String;Z)V"));
		// The handles array is taken before editing, so instructions inserted during the loop are
		// not visited.
		for (int i = 0; i < handles.length; i++) {

			// The instruction is rendered as text against a pool built from cpg so the method
			// reference can be matched by class, name and descriptor; instructions other than
			// INVOKESPECIAL are skipped.
			String inst = handles[i].getInstruction().toString(cpg.getFinalConstantPool());
			boolean isInvokeSpecial = handles[i].getInstruction().getName().equalsIgnoreCase("INVOKESPECIAL");
			if (isInvokeSpecial) {
				if (inst.indexOf("java/io/FileOutputStream/open(Ljava/lang/String;Z)V") >= 0) {

					// Inserting the new call before the old one and then deleting the old one
					// keeps the operand order; delete throws TargetLostException when a branch or
					// handler still targets the removed handle, and here that is only printed.
					il.insert(handles[i], invokeSpecialNew);
					try {
						il.delete(handles[i]);
					} catch (TargetLostException e) {
						e.printStackTrace();
					}
				}
			}

		}
		// Stack and locals are recomputed from the edited list before the Method is built, and
		// dispose comes after getMethod so the handles are released only once the Method exists.
		methodGen.setMaxStack();

		methodGen.setMaxLocals();
		Method newMethod = methodGen.getMethod();

		il.dispose();

		return newMethod;
	}

	/**
	 * Form used without isJDK7: calls to openAppend(String) become wrapOpenAppend(String) and
	 * calls to open(String) become wrapOpen(String), each with the same argument layout as the
	 * call it replaces.
	 */
	private static Method patchFileOutputConstructor(JavaClass origClass, ConstantPoolGen cpg, Method method) {
		MethodGen methodGen = new MethodGen(method, origClass.getClassName(), cpg);
		InstructionList il = methodGen.getInstructionList();
		InstructionHandle[] handles = il.getInstructionHandles();
		INVOKESPECIAL invokeSpecialNew = new INVOKESPECIAL(cpg.addMethodref("java/io/FileOutputStream", "wrapOpen",
				"(Ljava/lang/String;)V"));
		INVOKESPECIAL invokeSpecialAppend = new INVOKESPECIAL(cpg.addMethodref("java/io/FileOutputStream",
				"wrapOpenAppend", "(Ljava/lang/String;)V"));
		for (int i = 0; i < handles.length; i++) {

			String inst = handles[i].getInstruction().toString(cpg.getFinalConstantPool());
			boolean isInvokeSpecial = handles[i].getInstruction().getName().equalsIgnoreCase("INVOKESPECIAL");
			if (isInvokeSpecial) {
				// The text for openAppend does not contain FileOutputStream/open(, so this test
				// and the next never match the same instruction.
				if (inst.indexOf("java/io/FileOutputStream/openAppend(Ljava/lang/String;") >= 0) {

					il.insert(handles[i], invokeSpecialAppend);
					try {
						il.delete(handles[i]);
					} catch (TargetLostException e) {
						e.printStackTrace();
					}
				} else if (inst.indexOf("java/io/FileOutputStream/open(Ljava/lang/String;") >= 0) {

					il.insert(handles[i], invokeSpecialNew);
					try {
						il.delete(handles[i]);
					} catch (TargetLostException e) {
						e.printStackTrace();
					}
				}
			}

		}
		methodGen.setMaxStack();

		methodGen.setMaxLocals();
		Method newMethod = methodGen.getMethod();

		il.dispose();

		return newMethod;
	}

	/**
	 * Same rewrite as patchWriteBytes, with two progress lines printed to standard output.
	 */
	private static Method patchWriteBytesJdk7(JavaClass c, ConstantPoolGen cpg, Method m) {

		MethodGen methodGen = new MethodGen(m, c.getClassName(), cpg);
		LocalVariableGen[] lvgs = methodGen.getLocalVariables();
		InstructionList il = methodGen.getInstructionList();
		System.out.println("patchWriteJdk7---11");

		LocalVariableGen s = methodGen.addLocalVariable("_stime", Type.LONG, null, null);
		int st = s.getIndex();
		LocalVariableGen e = methodGen.addLocalVariable("_etime", Type.LONG, null, null);
		int et = e.getIndex();

		int invokeStatic = cpg
				.addMethodref(Constants.loggerClassName, "traceFileWrite", "(Ljava/lang/String;[BJJ)V");
		int systemCurrentTimeMillis = cpg.addMethodref("java/lang/System", "currentTimeMillis", "()J");

		il.append(il.insert(new INVOKESTATIC(systemCurrentTimeMillis)), new LSTORE(st));

		il.append(
				il.append(
						il.append(
								il.append(
										il.append(
												il.append(
														il.append(
																il.insert(il.getEnd(), new INVOKESTATIC(systemCurrentTimeMillis)),
																new LSTORE(et)),
														InstructionConstants.ALOAD_0),
												new GETFIELD(cpg.addFieldref(c.getClassName(),
														fileNameFieldName, "Ljava/lang/String;"))),
										new ALOAD(lvgs[1].getIndex())),
								new LLOAD(st)),
						new LLOAD(et)),
				new INVOKESTATIC(invokeStatic));

		methodGen.setMaxStack();
		methodGen.setMaxLocals();
		System.out.println("patchWriteJdk7---22");
		Method newMethod = methodGen.getMethod();
		il.dispose();

		return newMethod;

	}

	/**
	 * Times write(byte[]) and reports the file name, the array, the start time and the end time to
	 * traceFileWrite. The start time is stored at the very beginning; the end-time block is
	 * inserted before the method's last instruction, so it runs only when control reaches that
	 * instruction.
	 */
	private static Method patchWriteBytes(JavaClass c, ConstantPoolGen cpg, Method m) {

		MethodGen methodGen = new MethodGen(m, c.getClassName(), cpg);
		// lvgs comes from the method's local variable table; index 1 is the byte[] parameter
		// because slot 0 is this.
		LocalVariableGen[] lvgs = methodGen.getLocalVariables();
		InstructionList il = methodGen.getInstructionList();

		// New long locals take the next free slots, two each; for example, if write(byte[]) used
		// only this in slot 0 and the array in slot 1, _stime would be slot 2 and _etime slot 4.
		LocalVariableGen s = methodGen.addLocalVariable("_stime", Type.LONG, null, null);
		int st = s.getIndex();
		LocalVariableGen e = methodGen.addLocalVariable("_etime", Type.LONG, null, null);
		int et = e.getIndex();

		int invokeStatic = cpg
				.addMethodref(Constants.loggerClassName, "traceFileWrite", "(Ljava/lang/String;[BJJ)V");
		int systemCurrentTimeMillis = cpg.addMethodref("java/lang/System", "currentTimeMillis", "()J");

		// insert without a handle puts the clock call at the front of the method, and append
		// places the LSTORE right after it.
		il.append(il.insert(new INVOKESTATIC(systemCurrentTimeMillis)), new LSTORE(st));

		// Reading outward from il.insert, this emits before the last instruction:
		// currentTimeMillis, LSTORE _etime, ALOAD_0, GETFIELD _fileName, ALOAD of the array, LLOAD
		// _stime, LLOAD _etime and INVOKESTATIC traceFileWrite; each append returns the handle the
		// next one follows.
		il.append(
				il.append(
						il.append(
								il.append(
										il.append(
												il.append(
														il.append(
																il.insert(il.getEnd(), new INVOKESTATIC(systemCurrentTimeMillis)),
																new LSTORE(et)),
														InstructionConstants.ALOAD_0),
												new GETFIELD(cpg.addFieldref(c.getClassName(),
														fileNameFieldName, "Ljava/lang/String;"))),
										new ALOAD(lvgs[1].getIndex())),
								new LLOAD(st)),
						new LLOAD(et)),
				new INVOKESTATIC(invokeStatic));

		// At the trace call the stack holds a String, an array and two longs, six slots in all,
		// which setMaxStack takes into account.
		methodGen.setMaxStack();
		methodGen.setMaxLocals();
		Method newMethod = methodGen.getMethod();
		il.dispose();

		return newMethod;

	}

	/**
	 * Same timing as patchWriteBytes for write(byte[], int, int), except that the int parameter at
	 * lvgs[3], the third argument, is reported through traceFileWrite(String, int, long, long);
	 * for write(b, 0, 512) the logged value is 512.
	 */
	private static Method patchWriteOffset(JavaClass c, ConstantPoolGen cpg, Method m) {

		MethodGen methodGen = new MethodGen(m, c.getClassName(), cpg);
		LocalVariableGen[] lvgs = methodGen.getLocalVariables();
		InstructionList il = methodGen.getInstructionList();
		InstructionHandle[] handles = il.getInstructionHandles();

		LocalVariableGen s = methodGen.addLocalVariable("_stime", Type.LONG, null, null);
		int st = s.getIndex();
		LocalVariableGen e = methodGen.addLocalVariable("_etime", Type.LONG, null, null);
		int et = e.getIndex();

		int invokeStatic = cpg
				.addMethodref(Constants.loggerClassName, "traceFileWrite", "(Ljava/lang/String;IJJ)V");
		int systemCurrentTimeMillis = cpg.addMethodref("java/lang/System", "currentTimeMillis", "()J");

		il.append(il.insert(new INVOKESTATIC(systemCurrentTimeMillis)), new LSTORE(st));

		il.append(
				il.append(
						il.append(
								il.append(
										il.append(
												il.append(
														il.append(
																il.insert(il.getEnd(), new INVOKESTATIC(systemCurrentTimeMillis)),
																new LSTORE(et)),
														InstructionConstants.ALOAD_0),
												new GETFIELD(cpg.addFieldref(c.getClassName(),
														fileNameFieldName, "Ljava/lang/String;"))),
										new ILOAD(lvgs[3].getIndex())),
								new LLOAD(st)),
						new LLOAD(et)),
				new INVOKESTATIC(invokeStatic));

		methodGen.setMaxStack();
		methodGen.setMaxLocals();
		Method newMethod = methodGen.getMethod();
		il.dispose();

		return newMethod;

	}

	/**
	 * Same rewrite as patchWriteOffset, with two progress lines printed to standard output.
	 */
	private static Method patchWriteOffsetJdk7(JavaClass c, ConstantPoolGen cpg, Method m) {

		MethodGen methodGen = new MethodGen(m, c.getClassName(), cpg);
		LocalVariableGen[] lvgs = methodGen.getLocalVariables();
		InstructionList il = methodGen.getInstructionList();
		InstructionHandle[] handles = il.getInstructionHandles();

		System.out.println("patchOffsetWriteJdk7---11");

		LocalVariableGen s = methodGen.addLocalVariable("_stime", Type.LONG, null, null);
		int st = s.getIndex();
		LocalVariableGen e = methodGen.addLocalVariable("_etime", Type.LONG, null, null);
		int et = e.getIndex();

		int invokeStatic = cpg
				.addMethodref(Constants.loggerClassName, "traceFileWrite", "(Ljava/lang/String;IJJ)V");
		int systemCurrentTimeMillis = cpg.addMethodref("java/lang/System", "currentTimeMillis", "()J");

		il.append(il.insert(new INVOKESTATIC(systemCurrentTimeMillis)), new LSTORE(st));

		il.append(
				il.append(
						il.append(
								il.append(
										il.append(
												il.append(
														il.append(
																il.insert(il.getEnd(), new INVOKESTATIC(systemCurrentTimeMillis)),
																new LSTORE(et)),
														InstructionConstants.ALOAD_0),
												new GETFIELD(cpg.addFieldref(c.getClassName(),
														fileNameFieldName, "Ljava/lang/String;"))),
										new ILOAD(lvgs[3].getIndex())),
								new LLOAD(st)),
						new LLOAD(et)),
				new INVOKESTATIC(invokeStatic));

		methodGen.setMaxStack();
		methodGen.setMaxLocals();
		System.out.println("patchOffsetWriteJdk7---22");
		Method newMethod = methodGen.getMethod();
		il.dispose();

		return newMethod;

	}

	/**
	 * Builds a public wrapOpen(String, boolean) declaring FileNotFoundException: it stores the
	 * name in _fileName, calls the stream's own open(String, boolean) with both arguments, then
	 * passes the name to traceFileWriteOpen or traceFileReadOpen; isInputStream picks the stream
	 * class for the open call and the matching trace method.
	 */
	private static Method buildWrapOpenWithFlag(JavaClass origClass, ConstantPoolGen cpg, boolean isInputStream) {

		InstructionList il = new InstructionList();
		// access flags 1 = public
		MethodGen newOpenMethodGen = new MethodGen(org.apache.bcel.Constants.ACC_PUBLIC, Type.VOID,
				new Type[] { Type.STRING, BasicType.BOOLEAN }, new String[] { "fileName", "isAppend" }, "wrapOpen",
				origClass.getClassName(), il, cpg);
		newOpenMethodGen.addException("java/io/FileNotFoundException");

		// The field is written before open is called, so it holds the name even if open throws;
		// the open trace runs only after open returns normally.
		il.append(InstructionConstants.ALOAD_0); // ...,ref
		// Locals follow the parameter list given to the MethodGen: 0 is this, 1 is fileName, 2 is
		// isAppend.
		LocalVariableGen[] lvg = newOpenMethodGen.getLocalVariables();

		il.append(new ALOAD(lvg[1].getIndex())); // ..., ref,arg1
		il.append(new PUTFIELD(cpg.addFieldref(origClass.getClassName(), fileNameFieldName, "Ljava/lang/String;")));

		il.append(InstructionConstants.ALOAD_0); // ...,ref

		il.append(new ALOAD(lvg[1].getIndex())); // ..., ref,arg1
		il.append(new ALOAD(lvg[2].getIndex()));
		if (!isInputStream) {
			int superOpen = cpg.addMethodref("java/io/FileOutputStream", "open", "(Ljava/lang/String;Z)V");
			il.append(new INVOKESPECIAL(superOpen));
		} else {
			int superOpen = cpg.addMethodref("java/io/FileInputStream", "open", "(Ljava/lang/String;Z)V");
			il.append(new INVOKESPECIAL(superOpen));
		}
		// open has consumed the earlier operands, so only the name is pushed for the trace call.
		il.append(new ALOAD(lvg[1].getIndex())); // ...,arg1

		if (!isInputStream) {
			int logOpen = cpg.addMethodref(Constants.loggerClassName,
					"traceFileWriteOpen", "(Ljava/lang/String;)V");
			il.append(new INVOKESTATIC(logOpen));
		} else {
			int logOpen = cpg.addMethodref(Constants.loggerClassName,
					"traceFileReadOpen", "(Ljava/lang/String;)V");
			il.append(new INVOKESTATIC(logOpen));
		}
		il.append(new RETURN());

		newOpenMethodGen.setMaxStack();
		newOpenMethodGen.setMaxLocals();
		Method method = newOpenMethodGen.getMethod();
		il.dispose();

		return method;

	}

	/**
	 * Private one-argument counterpart of buildWrapOpenWithFlag, used for input streams and for
	 * output streams without isJDK7: it sets _fileName, calls open(String) on the matching stream
	 * class, then reports the open.
	 */
	private static Method buildWrapOpen(JavaClass origClass, ConstantPoolGen cpg, boolean isInputStream) {

		InstructionList il = new InstructionList();
		// access flags 2 = private
		MethodGen newOpenMethodGen = new MethodGen(org.apache.bcel.Constants.ACC_PRIVATE, Type.VOID, new Type[] { Type.STRING },
				new String[] { "fileName" }, "wrapOpen", origClass.getClassName(), il, cpg);

		il.append(InstructionConstants.ALOAD_0); // ...,ref
		LocalVariableGen[] lvg = newOpenMethodGen.getLocalVariables();

		il.append(new ALOAD(lvg[1].getIndex())); // ..., ref,arg1
		il.append(new PUTFIELD(cpg.addFieldref(origClass.getClassName(), fileNameFieldName, "Ljava/lang/String;")));

		il.append(InstructionConstants.ALOAD_0); // ...,ref

		il.append(new ALOAD(lvg[1].getIndex())); // ..., ref,arg1

		if (!isInputStream) {
			int superOpen = cpg.addMethodref("java/io/FileOutputStream", "open", "(Ljava/lang/String;)V");
			il.append(new INVOKESPECIAL(superOpen));
		} else {
			int superOpen = cpg.addMethodref("java/io/FileInputStream", "open", "(Ljava/lang/String;)V");
			il.append(new INVOKESPECIAL(superOpen));
		}

		il.append(new ALOAD(lvg[1].getIndex())); // ...,arg1

		if (!isInputStream) {
			int logOpen = cpg.addMethodref(Constants.loggerClassName,
					"traceFileWriteOpen", "(Ljava/lang/String;)V");
			il.append(new INVOKESTATIC(logOpen));
		} else {
			int logOpen = cpg.addMethodref(Constants.loggerClassName,
					"traceFileReadOpen", "(Ljava/lang/String;)V");
			il.append(new INVOKESTATIC(logOpen));
		}
		il.append(new RETURN());

		newOpenMethodGen.setMaxStack();
		newOpenMethodGen.setMaxLocals();
		Method method = newOpenMethodGen.getMethod();
		il.dispose();

		return method;

	}

	/**
	 * Builds private wrapOpenAppend(String) for the output form without isJDK7; it matches
	 * buildWrapOpen except that it calls openAppend(String) and always reports through
	 * traceFileWriteOpen.
	 */
	private static Method buildWrapOpenAppend(JavaClass origClass, ConstantPoolGen cpg) {

		int superOpenAppend = cpg.addMethodref("java/io/FileOutputStream", "openAppend", "(Ljava/lang/String;)V");
		InstructionList il = new InstructionList();
		// access flags 2 = private
		MethodGen newOpenMethodGen = new MethodGen(org.apache.bcel.Constants.ACC_PRIVATE, Type.VOID, new Type[] { Type.STRING },
				new String[] { "fileName" }, "wrapOpenAppend", origClass.getClassName(), il, cpg);

		il.append(InstructionConstants.ALOAD_0); // ...,ref
		LocalVariableGen[] lvg = newOpenMethodGen.getLocalVariables();

		il.append(new ALOAD(lvg[1].getIndex())); // ..., ref,arg1
		il.append(new PUTFIELD(cpg.addFieldref(origClass.getClassName(), fileNameFieldName, "Ljava/lang/String;")));

		il.append(InstructionConstants.ALOAD_0); // ...,ref

		il.append(new ALOAD(lvg[1].getIndex())); // ..., ref,arg1
		il.append(new INVOKESPECIAL(superOpenAppend));

		il.append(new ALOAD(lvg[1].getIndex())); // ...,arg1
		int logOpen = cpg.addMethodref(Constants.loggerClassName,
				"traceFileWriteOpen", "(Ljava/lang/String;)V");
		il.append(new INVOKESTATIC(logOpen));

		il.append(new RETURN());

		newOpenMethodGen.setMaxStack();
		newOpenMethodGen.setMaxLocals();
		Method method = newOpenMethodGen.getMethod();
		il.dispose();

		return method;

	}

	/**
	 * Appends one private transient String field named by fileNameFieldName to origClass by
	 * copying the existing fields into an array one longer; no check for an existing field is
	 * made, so it runs once per class.
	 */
	private static void addFileNameField(JavaClass origClass, ConstantPoolGen cpg) {
		FieldGen fieldGen = new FieldGen(org.apache.bcel.Constants.ACC_PRIVATE | org.apache.bcel.Constants.ACC_TRANSIENT, Type.STRING,
				fileNameFieldName, cpg);
		Field[] origFields = origClass.getFields();

		Field[] fields = new Field[origFields.length + 1];
		for (int index = 0; index < origFields.length; index++) {
			fields[index] = origFields[index];
		}
		fields[fields.length - 1] = fieldGen.getField();
		origClass.setFields(fields);

	}

	/**
	 * Puts ALOAD_0, GETFIELD _fileName and INVOKESTATIC traceFileReadClose or traceFileWriteClose
	 * at the very start of the method, so the close is reported before the original body runs,
	 * whether or not that body then throws. If the stream was made through a constructor that was
	 * not patched, _fileName is still null and null is passed on.
	 */
	private static Method patchClose(JavaClass origClass, ConstantPoolGen cpg, Method method, boolean isInputStream) {
		MethodGen methodGen = new MethodGen(method, origClass.getClassName(), cpg);
		InstructionList il = methodGen.getInstructionList();

		// insert without a handle puts ALOAD_0 at the front; the later appends are anchored to
		// returned handles so they stay ahead of the original code.
		InstructionHandle first = il.insert(InstructionConstants.ALOAD_0); // ...,ref
		InstructionHandle last = il
				.append(first, new GETFIELD(cpg.addFieldref(origClass.getClassName(), fileNameFieldName, "Ljava/lang/String;"))); /*
																															 * ...,fileName
																															 */

		if (isInputStream) {
			int logOpenIndex = cpg
					.addMethodref(Constants.loggerClassName, "traceFileReadClose", "(Ljava/lang/String;)V");
			il.append(last, new INVOKESTATIC(logOpenIndex));
		} else {
			int logOpenIndex = cpg
					.addMethodref(Constants.loggerClassName, "traceFileWriteClose", "(Ljava/lang/String;)V");
			il.append(last, new INVOKESTATIC(logOpenIndex));
		}
		methodGen.setMaxStack();
		methodGen.setMaxLocals();
		Method newMethod = methodGen.getMethod();
		il.dispose();

		return newMethod;
	}

	/**
	 * Input counterpart of instrumentOutputStream with no isJDK7 switch: it patches the (File) and
	 * (String) constructors, every non-native read returning int, and close or finalize the same
	 * way, then adds a private wrapOpen(String) that calls FileInputStream.open(String).
	 */
	public static byte[] instrumentInputStream(JavaClass origClass) {
		ConstantPoolGen cpg = new ConstantPoolGen(origClass.getConstantPool());
		Method[] methods = origClass.getMethods();

		Method openMethod = null;

		addFileNameField(origClass, cpg);

		boolean patchClose = false;
		Method finalizeMethod = null;

		for (int i = 0; i < methods.length; i++) {
			if ("<init>".equals(methods[i].getName())) {
				if (methods[i].getSignature().equals("(Ljava/io/File;)V")
						|| methods[i].getSignature().equals("(Ljava/lang/String;)V")) {
					methods[i] = patchFileInputConstructor(origClass, cpg, methods[i]);
				}
			} else if ("read".equals(methods[i].getName()) && !methods[i].isNative()
					&& methods[i].getReturnType().getSignature().equals("I")) {
				methods[i] = patchRead(origClass, cpg, methods[i]);
			} else if ("close".equals(methods[i].getName()) && methods[i].getSignature().equals("()V")) {
				if (methods[i].isNative()) {
					patchClose = true;
				} else {
					methods[i] = patchClose(origClass, cpg, methods[i], true);
				}
			} else if ("finalize".equals(methods[i].getName()) && methods[i].getSignature().equals("()V")) {
				finalizeMethod = methods[i];
			}
		}

		ClassGen classGen = new ClassGen(origClass);

		// As for output streams, finalize is patched only when close is native and finalize is
		// declared.
		if (patchClose && finalizeMethod != null) {
			Method newFinalizeMethod = patchClose(origClass, cpg, finalizeMethod, true);
			classGen.replaceMethod(finalizeMethod, newFinalizeMethod);
		}

		// The one-argument wrapOpen matches the wrapOpen(String)V reference placed by
		// patchFileInputConstructor.
		classGen.addMethod(buildWrapOpen(origClass, cpg, true));

		JavaClass newClass = classGen.getJavaClass();
		newClass.setConstantPool(cpg.getFinalConstantPool());

		return newClass.getBytes();
	}

	/**
	 * Replaces INVOKESPECIAL of FileInputStream.open in a constructor with INVOKESPECIAL of
	 * wrapOpen(String)V; the text match stops after the String parameter, so the descriptor's
	 * remainder is not checked.
	 */
	private static Method patchFileInputConstructor(JavaClass origClass, ConstantPoolGen cpg, Method method) {
		MethodGen methodGen = new MethodGen(method, origClass.getClassName(), cpg);
		InstructionList il = methodGen.getInstructionList();
		InstructionHandle[] handles = il.getInstructionHandles();
		INVOKESPECIAL invokeSpecial = new INVOKESPECIAL(cpg.addMethodref("java/io/FileInputStream", "wrapOpen",
				"(Ljava/lang/String;)V"));
		for (int i = 0; i < handles.length; i++) {

			String inst = handles[i].getInstruction().toString(cpg.getFinalConstantPool());
			boolean isInvokeSpecial = handles[i].getInstruction().getName().equalsIgnoreCase("INVOKESPECIAL");
			if (isInvokeSpecial && inst.indexOf("java/io/FileInputStream/open(Ljava/lang/String;") >= 0) {
				il.insert(handles[i], invokeSpecial);
				try {
					il.delete(handles[i]);
				} catch (TargetLostException e) {
					e.printStackTrace();
				}

			}
		}
		methodGen.setMaxStack();

		methodGen.setMaxLocals();
		Method newMethod = methodGen.getMethod();

		il.dispose();
		return newMethod;
	}

	/**
	 * Stores the start time at entry, and before every instruction whose name ends in return
	 * inserts code that saves the returned int, reports it with the file name and both times to
	 * traceFileRead, and reloads it.
	 */
	private static Method patchRead(JavaClass origClass, ConstantPoolGen cpg, Method method) {

		MethodGen methodGen = new MethodGen(method, origClass.getClassName(), cpg);
		InstructionList il = methodGen.getInstructionList();

		LocalVariableGen s = methodGen.addLocalVariable("_stime", Type.LONG, null, null);
		int st = s.getIndex();
		LocalVariableGen e = methodGen.addLocalVariable("_etime", Type.LONG, null, null);
		int et = e.getIndex();
		// _returnVal is typed from the method's return type, which instrumentInputStream limits to
		// int, matching the ISTORE and ILOAD used below.
		LocalVariableGen r = methodGen.addLocalVariable("_returnVal", methodGen.getReturnType(), null, null);
		int rt = r.getIndex();

		int systemCurrentTimeMillis = cpg.addMethodref("java/lang/System", "currentTimeMillis", "()J");

		il.append(il.insert(new INVOKESTATIC(systemCurrentTimeMillis)), new LSTORE(st));

		// Handles are taken after the entry code is inserted; those new instructions are in the
		// array, but none has a name ending in return.
		InstructionHandle handles[] = il.getInstructionHandles();

		for (int i = 0; i < handles.length; i++) {
			String name = handles[i].getInstruction().getName();
			if (name.endsWith("return")) {
				INVOKESTATIC invokeStatic = new INVOKESTATIC(cpg.addMethodref(Constants.loggerClassName,
						"traceFileRead", "(Ljava/lang/String;IJJ)V"));

				// Each insert before handles[i] lands just ahead of the return and after the
				// previous insert, giving ISTORE, the trace block, then ILOAD; the store clears
				// the value from the stack and the reload restores it, so if read returns 65,
				// traceFileRead receives 65 and the caller still gets 65.
				il.insert(handles[i], new ISTORE(rt));

				InstructionList toIns = new InstructionList();

				toIns.append(new INVOKESTATIC(systemCurrentTimeMillis));

				toIns.append(new LSTORE(et));

				toIns.append(InstructionConstants.ALOAD_0);
				toIns.append(new GETFIELD(cpg.addFieldref(origClass.getClassName(), fileNameFieldName,
						"Ljava/lang/String;")));
				toIns.append(new ILOAD(rt));
				toIns.append(new LLOAD(st));
				toIns.append(new LLOAD(et));
				toIns.append(invokeStatic);

				il.insert(handles[i], toIns);
				il.insert(handles[i], new ILOAD(rt)); // ..,_returnVal
			}
		}
		// At the trace call the stack holds a String, an int and two longs, six slots, which
		// setMaxStack takes into account.
		methodGen.setMaxStack();
		methodGen.setMaxLocals();
		Method newMethod = methodGen.getMethod();

		il.dispose();

		return newMethod;

	}

}
