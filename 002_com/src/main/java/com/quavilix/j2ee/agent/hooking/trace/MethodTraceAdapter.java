/*
 * Base adapter that injects calls to static hook methods named by HookDescriptors around a method
 * body. Subclasses emit a begin call from visitCode (insertTraceBegin or traceEnter), traceExit
 * before each return instruction and traceCatch from visitMaxs. The begin call leaves an int in
 * tracerLocal that the exit calls read, so it has to be emitted first. newLocal from
 * LocalVariablesSorter supplies slots past the method's own locals, while injected instructions go
 * straight to mv and skip the sorter's remapping.
 */
package com.quavilix.j2ee.agent.hooking.trace;

import com.quavilix.j2ee.agent.ClassDesc;
import com.quavilix.j2ee.agent.util.AsmUtilV2;
import com.quavilix.org.objectweb.asm.Label;
import com.quavilix.org.objectweb.asm.MethodVisitor;
import com.quavilix.org.objectweb.asm.Opcodes;
import com.quavilix.org.objectweb.asm.Type;
import com.quavilix.org.objectweb.asm.commons.LocalVariablesSorter;

public class MethodTraceAdapter extends LocalVariablesSorter implements
		Opcodes {
	/**
	 * Must already hold the target method's access flags and descriptor when the constructor runs,
	 * because the superclass reads them to find where new locals start.
	 */
	ClassDesc classDesc;
	/**
	 * Slot holding the int returned by the begin call; pushTraceArgs loads it, so every exit path
	 * relies on the begin code having run first.
	 */
	int tracerLocal;
	Label startLabel = new Label();

	public MethodTraceAdapter(MethodVisitor mv, ClassDesc classDesc) {
		// For an instance method with descriptor (Ljava/lang/String;J)V, this is slot 0, the
		// String slot 1 and the long slots 2-3, so the first newLocal returns 4.
		super(Opcodes.ASM5, classDesc.access, classDesc.desc, mv);
		this.classDesc = classDesc;
	}

	public Type getReturnType() {
		return Type.getReturnType(classDesc.desc);
	}

	/**
	 * Gives the Type sort of the return type, for example Type.BOOLEAN for (I)Z or Type.VOID for
	 * ()V; traceExit switches on this value.
	 */
	public int getReturnSort() {
		return Type.getReturnType(classDesc.desc).getSort();
	}

	/**
	 * Emits traceBeginServlet with this, the type, the references in slots 1 and 2, the three
	 * method strings and 1, then stores the returned int. It needs an instance method whose first
	 * two parameters are references.
	 */
	protected void insertTraceBegin(int type) {
		mv.visitLabel(startLabel);
		mv.visitVarInsn(ALOAD, 0);
		mv.visitLdcInsn(type); // type
		mv.visitVarInsn(ALOAD, 1); // request
		mv.visitVarInsn(ALOAD, 2); // response
		mv.visitLdcInsn(classDesc.getMethodDeclar());
		mv.visitLdcInsn(classDesc.getMethodDesc());
		mv.visitLdcInsn(classDesc.getParameterDesc());
		mv.visitInsn(ICONST_1);
		mv.visitMethodInsn(INVOKESTATIC, HookDescriptors.ServletTraceDescriptors.owner,
				"traceBeginServlet",
				"(Ljava/lang/Object;ILjava/lang/Object;Ljava/lang/Object;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;I)I",false);
		tracerLocal = newLocal(Type.INT_TYPE);
		mv.visitVarInsn(ISTORE, tracerLocal);
	}

	/**
	 * Expects the receiver (or null) and the type number already on the stack, as traceEnter
	 * leaves them. It adds only the first argument, the three strings and 1, then calls the
	 * traceBegin overload whose third parameter matches that argument, which leaves its int result
	 * on the stack.
	 */
	private void pushArgsAndTraceBegin() {
		Type[] argumentTypes = Type.getArgumentTypes(classDesc.desc);
		// With no arguments, null takes the third position and the Object overload is used.
		if (argumentTypes.length == 0) {

			AsmUtilV2.pushNull(mv);
			mv.visitLdcInsn(classDesc.getMethodDeclar());
			mv.visitLdcInsn(classDesc.getMethodDesc());
			mv.visitLdcInsn(classDesc.getParameterDesc());
			mv.visitInsn(ICONST_1);
			mv.visitMethodInsn(INVOKESTATIC, HookDescriptors.TraceBeginDescriptors.owner,
					"traceBegin", "(Ljava/lang/Object;ILjava/lang/Object;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;I)I", false);
			return;
		}
		// The first argument's sort picks both the load opcode and the overload; for example a
		// static method (JI)V gives offset 0, sort LONG, LLOAD 0 and the overload taking J.
		int type = argumentTypes[0].getSort();
		// the first argument sits in slot 0 for static methods, after "this" otherwise
		int offset = AsmUtilV2.isStatic(classDesc.access) ? 0 : 1;
		switch (type) {
		default:
			mv.visitVarInsn(ALOAD, offset); // arg0(0)
			mv.visitLdcInsn(classDesc.getMethodDeclar());
			mv.visitLdcInsn(classDesc.getMethodDesc());
			mv.visitLdcInsn(classDesc.getParameterDesc());
			mv.visitInsn(ICONST_1);
			mv.visitMethodInsn(INVOKESTATIC, HookDescriptors.TraceBeginDescriptors.owner,
					"traceBegin", "(Ljava/lang/Object;ILjava/lang/Object;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;I)I",false);
			break;
		// boolean, byte, char, short and int all sit in an int slot, so each uses ILOAD, but
		// separate overloads let the hook receive the declared type.
		case Type.BOOLEAN:
			mv.visitVarInsn(ILOAD, offset); // arg0(0)
			mv.visitLdcInsn(classDesc.getMethodDeclar());
			mv.visitLdcInsn(classDesc.getMethodDesc());
			mv.visitLdcInsn(classDesc.getParameterDesc());
			mv.visitInsn(ICONST_1);
			mv.visitMethodInsn(INVOKESTATIC, HookDescriptors.TraceBeginDescriptors.owner,
					"traceBegin",
					"(Ljava/lang/Object;IZLjava/lang/String;Ljava/lang/String;Ljava/lang/String;I)I",false);
			break;
		case Type.BYTE:
			mv.visitVarInsn(ILOAD, offset); // arg0(0)
			mv.visitLdcInsn(classDesc.getMethodDeclar());
			mv.visitLdcInsn(classDesc.getMethodDesc());
			mv.visitLdcInsn(classDesc.getParameterDesc());
			mv.visitInsn(ICONST_1);
			mv.visitMethodInsn(INVOKESTATIC, HookDescriptors.TraceBeginDescriptors.owner,
					"traceBegin", "(Ljava/lang/Object;IBLjava/lang/String;Ljava/lang/String;Ljava/lang/String;I)I",false);
			break;
		case Type.CHAR:
			mv.visitVarInsn(ILOAD, offset); // arg0(0)
			mv.visitLdcInsn(classDesc.getMethodDeclar());
			mv.visitLdcInsn(classDesc.getMethodDesc());
			mv.visitLdcInsn(classDesc.getParameterDesc());
			mv.visitInsn(ICONST_1);
			mv.visitMethodInsn(INVOKESTATIC, HookDescriptors.TraceBeginDescriptors.owner,
					"traceBegin", "(Ljava/lang/Object;ICLjava/lang/String;Ljava/lang/String;Ljava/lang/String;I)I",false);
			break;
		case Type.SHORT:
			mv.visitVarInsn(ILOAD, offset); // arg0(0)
			mv.visitLdcInsn(classDesc.getMethodDeclar());
			mv.visitLdcInsn(classDesc.getMethodDesc());
			mv.visitLdcInsn(classDesc.getParameterDesc());
			mv.visitInsn(ICONST_1);
			mv.visitMethodInsn(INVOKESTATIC, HookDescriptors.TraceBeginDescriptors.owner,
					"traceBegin", "(Ljava/lang/Object;ISLjava/lang/String;Ljava/lang/String;Ljava/lang/String;I)I",false);
			break;
		case Type.INT:
			mv.visitVarInsn(ILOAD, offset); // arg0(0)
			mv.visitLdcInsn(classDesc.getMethodDeclar());
			mv.visitLdcInsn(classDesc.getMethodDesc());
			mv.visitLdcInsn(classDesc.getParameterDesc());
			mv.visitInsn(ICONST_1);
			mv.visitMethodInsn(INVOKESTATIC, HookDescriptors.TraceBeginDescriptors.owner,
					"traceBegin", "(Ljava/lang/Object;IILjava/lang/String;Ljava/lang/String;Ljava/lang/String;I)I", false);
			break;
		case Type.FLOAT:
			mv.visitVarInsn(FLOAD, offset); // arg0(0)
			mv.visitLdcInsn(classDesc.getMethodDeclar());
			mv.visitLdcInsn(classDesc.getMethodDesc());
			mv.visitLdcInsn(classDesc.getParameterDesc());
			mv.visitInsn(ICONST_1);
			mv.visitMethodInsn(INVOKESTATIC, HookDescriptors.TraceBeginDescriptors.owner,
					"traceBegin", "(Ljava/lang/Object;IFLjava/lang/String;Ljava/lang/String;Ljava/lang/String;I)I",false);
			break;
		case Type.LONG:
			mv.visitVarInsn(LLOAD, offset); // arg0(0)
			mv.visitLdcInsn(classDesc.getMethodDeclar());
			mv.visitLdcInsn(classDesc.getMethodDesc());
			mv.visitLdcInsn(classDesc.getParameterDesc());
			mv.visitInsn(ICONST_1);
			mv.visitMethodInsn(INVOKESTATIC, HookDescriptors.TraceBeginDescriptors.owner,
					"traceBegin", "(Ljava/lang/Object;IJLjava/lang/String;Ljava/lang/String;Ljava/lang/String;I)I",false);
			break;
		case Type.DOUBLE:
			mv.visitVarInsn(DLOAD, offset); // arg0(0)
			mv.visitLdcInsn(classDesc.getMethodDeclar());
			mv.visitLdcInsn(classDesc.getMethodDesc());
			mv.visitLdcInsn(classDesc.getParameterDesc());
			mv.visitInsn(ICONST_1);
			mv.visitMethodInsn(INVOKESTATIC, HookDescriptors.TraceBeginDescriptors.owner,
					"traceBegin",
					"(Ljava/lang/Object;IDLjava/lang/String;Ljava/lang/String;Ljava/lang/String;I)I",false);
			break;
		}

	}

	/**
	 * Entry sequence used by the profile adapters: marks startLabel, pushes the receiver or null
	 * and the type number, lets pushArgsAndTraceBegin finish the call, then stores the returned
	 * int in a fresh local.
	 */
	protected void traceEnter(int profileType) {

		mv.visitLabel(startLabel);

		// A static method has no this in slot 0, so null takes its place.
		if (AsmUtilV2.isStatic(classDesc.access)) {
			AsmUtilV2.pushNull(mv);
		} else {
			mv.visitVarInsn(ALOAD, 0);
		}
		mv.visitLdcInsn(profileType);

		pushArgsAndTraceBegin();

		tracerLocal = newLocal(Type.getType(Integer.class));
		mv.visitVarInsn(ISTORE, tracerLocal);
	}

	/**
	 * Pushes the leading arguments shared by the exit calls: receiver or null, type, the three
	 * strings and the int saved at entry.
	 */
	private void pushTraceArgs(int profileType) {
		if (AsmUtilV2.isStatic(classDesc.access)) {
			AsmUtilV2.pushNull(mv);
		} else {
			mv.visitVarInsn(ALOAD, 0);
		}
		mv.visitLdcInsn(profileType);
		mv.visitLdcInsn(classDesc.getMethodDeclar());
		mv.visitLdcInsn(classDesc.getMethodDesc());
		mv.visitLdcInsn(classDesc.getParameterDesc());
		mv.visitVarInsn(ILOAD, tracerLocal);
	}

	/**
	 * Called just before a return instruction, with any return value on top of the stack. A void
	 * method reports an empty string as its value. Otherwise the value is saved, reported through
	 * the traceEnd overload for its sort and pushed back, so that the return still finds it:
	 * returning long 5 gives LSTORE t, prefix, LLOAD t, traceEnd(...J)V, LLOAD t, and then LRETURN
	 * returns 5.
	 */
	protected void traceExit(int profileType, int resultType) {

		if (resultType == Type.VOID) {
			pushTraceArgs(profileType);
			mv.visitLdcInsn("");
			mv.visitMethodInsn(INVOKESTATIC, HookDescriptors.ValueTraceDescriptors.owner,
					"traceEnd", "(Ljava/lang/Object;ILjava/lang/String;Ljava/lang/String;Ljava/lang/String;ILjava/lang/Object;)V",false);
		} else {
			// keep the return value in a local so it can be reported and pushed back
			int tResult = newLocal(getReturnType());
			switch (resultType) {

			default:
				mv.visitVarInsn(ASTORE, tResult);
				pushTraceArgs(profileType);
				mv.visitVarInsn(ALOAD, tResult);
				mv.visitMethodInsn(INVOKESTATIC, HookDescriptors.ValueTraceDescriptors.owner,
						"traceEnd", "(Ljava/lang/Object;ILjava/lang/String;Ljava/lang/String;Ljava/lang/String;ILjava/lang/Object;)V",false);

				mv.visitVarInsn(ALOAD, tResult);
				break;
			// The int-like sorts share ISTORE and ILOAD but call distinct overloads, as at entry.
			case Type.BOOLEAN:
				mv.visitVarInsn(ISTORE, tResult);
				pushTraceArgs(profileType);
				mv.visitVarInsn(ILOAD, tResult);
				mv.visitMethodInsn(INVOKESTATIC, HookDescriptors.ValueTraceDescriptors.owner,
						"traceEnd",
						"(Ljava/lang/Object;ILjava/lang/String;Ljava/lang/String;Ljava/lang/String;IZ)V",false);

				mv.visitVarInsn(ILOAD, tResult);
				break;
			case Type.BYTE:
				mv.visitVarInsn(ISTORE, tResult);
				pushTraceArgs(profileType);
				mv.visitVarInsn(ILOAD, tResult);
				mv.visitMethodInsn(INVOKESTATIC, HookDescriptors.ValueTraceDescriptors.owner,
						"traceEnd", "(Ljava/lang/Object;ILjava/lang/String;Ljava/lang/String;Ljava/lang/String;IB)V",false);

				mv.visitVarInsn(ILOAD, tResult);
				break;
			case Type.CHAR:
				mv.visitVarInsn(ISTORE, tResult);
				pushTraceArgs(profileType);
				mv.visitVarInsn(ILOAD, tResult);
				mv.visitMethodInsn(INVOKESTATIC, HookDescriptors.ValueTraceDescriptors.owner,
						"traceEnd", "(Ljava/lang/Object;ILjava/lang/String;Ljava/lang/String;Ljava/lang/String;IC)V",false);

				mv.visitVarInsn(ILOAD, tResult);
				break;
			case Type.SHORT:
				mv.visitVarInsn(ISTORE, tResult);
				pushTraceArgs(profileType);
				mv.visitVarInsn(ILOAD, tResult);
				mv.visitMethodInsn(INVOKESTATIC, HookDescriptors.ValueTraceDescriptors.owner,
						"traceEnd", "(Ljava/lang/Object;ILjava/lang/String;Ljava/lang/String;Ljava/lang/String;IS)V",false);

				mv.visitVarInsn(ILOAD, tResult);
				break;
			case Type.INT:
				mv.visitVarInsn(ISTORE, tResult);
				pushTraceArgs(profileType);
				mv.visitVarInsn(ILOAD, tResult);
				mv.visitMethodInsn(INVOKESTATIC, HookDescriptors.ValueTraceDescriptors.owner,
						"traceEnd", "(Ljava/lang/Object;ILjava/lang/String;Ljava/lang/String;Ljava/lang/String;II)V",false);
				mv.visitVarInsn(ILOAD, tResult);
				break;
			case Type.FLOAT:
				mv.visitVarInsn(FSTORE, tResult);
				pushTraceArgs(profileType);
				mv.visitVarInsn(FLOAD, tResult);
				mv.visitMethodInsn(INVOKESTATIC, HookDescriptors.ValueTraceDescriptors.owner,
						"traceEnd", "(Ljava/lang/Object;ILjava/lang/String;Ljava/lang/String;Ljava/lang/String;IF)V",false);

				mv.visitVarInsn(FLOAD, tResult);
				break;
			case Type.LONG:
				mv.visitVarInsn(LSTORE, tResult);
				pushTraceArgs(profileType);
				mv.visitVarInsn(LLOAD, tResult);
				mv.visitMethodInsn(INVOKESTATIC, HookDescriptors.ValueTraceDescriptors.owner,
						"traceEnd", "(Ljava/lang/Object;ILjava/lang/String;Ljava/lang/String;Ljava/lang/String;IJ)V",false);

				mv.visitVarInsn(LLOAD, tResult);
				break;
			case Type.DOUBLE:
				mv.visitVarInsn(DSTORE, tResult);
				pushTraceArgs(profileType);
				mv.visitVarInsn(DLOAD, tResult);
				mv.visitMethodInsn(INVOKESTATIC, HookDescriptors.ValueTraceDescriptors.owner,
						"traceEnd", "(Ljava/lang/Object;ILjava/lang/String;Ljava/lang/String;Ljava/lang/String;ID)V",false);

				mv.visitVarInsn(DLOAD, tResult);
				break;
			}

		}
	}

	/**
	 * Appends a catch-all handler at the end of the method, so it has to be called after all body
	 * code, as visitMaxs is. The handler reports the exception to traceEnd together with the
	 * receiver or null, the type, the three strings and -1, stores the returned int and rethrows
	 * the same exception object.
	 */
	protected void traceCatch(int profileType) {
		Label l1 = new Label();
		// A null type catches any Throwable; the range runs from startLabel, placed before the
		// begin call, up to l1 where the handler begins, so it covers the body and the injected
		// exit calls.
		mv.visitTryCatchBlock(startLabel, l1, l1, null);
		mv.visitLabel(l1);

		// On handler entry the JVM pushes the caught exception; DUP keeps one copy on the stack
		// while the other goes into ex.
		mv.visitInsn(DUP);
		int ex = newLocal(Type.getType(Throwable.class));
		mv.visitVarInsn(ASTORE, ex);// Throwable ex

		if (AsmUtilV2.isStatic(classDesc.access)) {
			AsmUtilV2.pushNull(mv);
		} else {
			mv.visitVarInsn(ALOAD, 0);
		}
		mv.visitLdcInsn(profileType);
		mv.visitLdcInsn(classDesc.getMethodDeclar());
		mv.visitLdcInsn(classDesc.getMethodDesc());
		mv.visitLdcInsn(classDesc.getParameterDesc());
		mv.visitVarInsn(ALOAD, ex);

		mv.visitInsn(ICONST_M1);
		mv.visitMethodInsn(INVOKESTATIC, HookDescriptors.TraceEndDescriptors.owner,
				"traceEnd", "(Ljava/lang/Object;ILjava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/Throwable;I)I",false);

		int nTraceID = newLocal(Type.INT_TYPE);
		mv.visitVarInsn(ISTORE, nTraceID);
		mv.visitVarInsn(ILOAD, nTraceID);
		mv.visitVarInsn(ALOAD, ex);
		mv.visitInsn(ATHROW);
	}
}
