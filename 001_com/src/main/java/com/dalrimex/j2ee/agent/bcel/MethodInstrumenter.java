/*
 * Rewrites one method of a class being woven with BCEL so that it calls static logging hooks, then
 * puts the rebuilt method back into the class. The constructor removes the method from the
 * ClassGen and wraps it in a MethodGen; instrument() must then be called once, and finish()
 * re-adds the method and installs the final constant pool. For kind 102 only a bind-value call is
 * prepended. Every other kind runs wrapBody: each return value is saved around an exit call, an
 * entry call is prepended whose int result goes into a depth local, and the whole body is wrapped
 * in a Throwable handler that reports the exception. Each build* helper must push its operands in
 * exactly the order its matching add*MethodRef descriptor lists them.
 */
package com.dalrimex.j2ee.agent.bcel;

import com.dalrimex.j2ee.agent.Constants;
import com.dalrimex.j2ee.agent.bcel.entity.ConnectionClassRegistry;

import org.apache.bcel.classfile.JavaClass;
import org.apache.bcel.classfile.Method;
import org.apache.bcel.classfile.Utility;
import org.apache.bcel.generic.ALOAD;
import org.apache.bcel.generic.ASTORE;
import org.apache.bcel.generic.ATHROW;
import org.apache.bcel.generic.ClassGen;
import org.apache.bcel.generic.ClassGenException;
import org.apache.bcel.generic.CodeExceptionGen;
import org.apache.bcel.generic.ConstantPoolGen;
import org.apache.bcel.generic.DLOAD;
import org.apache.bcel.generic.DSTORE;
import org.apache.bcel.generic.FLOAD;
import org.apache.bcel.generic.FSTORE;
import org.apache.bcel.generic.GETFIELD;
import org.apache.bcel.generic.IF_ICMPEQ;
import org.apache.bcel.generic.ILOAD;
import org.apache.bcel.generic.INVOKESTATIC;
import org.apache.bcel.generic.ISTORE;
import org.apache.bcel.generic.Instruction;
import org.apache.bcel.generic.InstructionConstants;
import org.apache.bcel.generic.InstructionHandle;
import org.apache.bcel.generic.InstructionList;
import org.apache.bcel.generic.LLOAD;
import org.apache.bcel.generic.LSTORE;
import org.apache.bcel.generic.LocalVariableGen;
import org.apache.bcel.generic.MethodGen;
import org.apache.bcel.generic.NOP;
import org.apache.bcel.generic.ObjectType;
import org.apache.bcel.generic.PUSH;
import org.apache.bcel.generic.RETURN;
import org.apache.bcel.generic.ReturnInstruction;
import org.apache.bcel.generic.Type;

public class MethodInstrumenter {
	private ClassGen classGen;
	private ConstantPoolGen constantPool;
	private MethodGen methodGen;
	private Method originalMethod;
	/**
	 * Slot of the added return-value local; set only for non-void methods, where the store, load
	 * and push helpers actually read it.
	 */
	private int returnIndex;
	private boolean isStatic;

	private String className, methodName;
	private Type returnType;
	/**
	 * depthIndex receives the entry call's int result and stays -1 for kind 102, where nothing is
	 * stored; isVoid is pushed as an int flag, 1 for a void return.
	 */
	private int hookKind = -1, isVoid = 0, depthIndex = -1;
	/**
	 * 1-based number of the argument logged first; the constructor forces zero or negative values
	 * to 1.
	 */
	private int argOffset = 1;
	private String descriptor, modifiers, qualifiedName;
	
	public MethodInstrumenter(ClassGen cg,
							  ConstantPoolGen acg,
							  JavaClass cls,
							  Method met,
							  int kind,
							  int offset)
	{
		this.classGen = cg;
		this.constantPool = acg;
		this.hookKind = kind;
		this.className = cls.getClassName();
		this.argOffset = offset;
		if (argOffset <= 0) argOffset = 1;

		// The method is only re-added by finish(), so instrument() must follow or the class loses
		// the method.
		cg.removeMethod(met);
		this.originalMethod = met;
		this.methodGen = new MethodGen(met, cls.getClassName(), acg);

		this.isStatic = methodGen.isStatic();
		this.methodName = methodGen.getName();
		this.descriptor = ClassWeaver.argumentTypeNames(met);
		// buildModifiers reads methodGen, so it must run after the MethodGen is built.
		this.modifiers = buildModifiers();

		if (! isStatic)
			qualifiedName = className + "." + methodName;
		else
			qualifiedName = cg.getClassName() + "." + methodName;

		// Uses the signature rather than returnType, which is only filled in later by
		// initReturnLocal during wrapBody.
		if ("V".equals(methodGen.getReturnType().getSignature()))
			isVoid = 1;
	}

	public JavaClass instrument() {
		try {
			// kind 102 only prepends the entry call; every other kind wraps the whole body
			if (hookKind == 102)
				insertEntryCall();
			else
				wrapBody();
		} catch (Exception e) {
			// The code still goes to finish(): on failure wrapBody has already rebuilt methodGen
			// from the original method, and kind 102 only changes the list in its final insert.
			e.printStackTrace();
		}
		return finish();
	}

	private JavaClass finish() {
		// Inserted code pushes extra operands and adds locals, so both limits must be recomputed
		// before bytecode is generated.
		methodGen.setMaxStack();
		methodGen.setMaxLocals();

		if (methodGen.getInstructionList().getByteCode() == null)
			throw new RuntimeException(
				"Assertion Failed : mg.getInstructionList().getByteCode() is null");

		// Positions are assigned by the getByteCode call above; any negative position aborts the
		// patch with an exception.
		int[] list = methodGen.getInstructionList().getInstructionPositions();
		for (int i=0; i<list.length; i++)
			if (list[i] < 0)
				throw new RuntimeException(
					"Assertion Failed ");

		try {
			classGen.addMethod(methodGen.getMethod());
		} catch (ClassGenException e) {
			throw new RuntimeException("Patch Error : "
				+ classGen.getClassName() + "." + methodName + "() : "
				+ e.getMessage());
		}

		// The hook references were added to the shared ConstantPoolGen, so its final pool must
		// replace the class's or the new invoke instructions would point at missing entries.
		classGen.getJavaClass().setConstantPool(
			constantPool.getFinalConstantPool());

		return classGen.getJavaClass();
	}

	private void insertEntryCall() throws Exception {
		methodGen.getInstructionList().insert(buildLogCall(hookKind));
	}

	// wrap the entire method body with try..catch block
	private void wrapBody() throws Exception {
		try {
			// step 1: add a local for the return value
			initReturnLocal();

			// step 2: add the "depth" local
			depthIndex = methodGen.addLocalVariable("quavilixCallDepth",
				Type.INT, null, null).getIndex();

			// step 3: detach exception handlers
			CodeExceptionGen[] handlers = detachExceptionHandlers();

			InstructionList il = methodGen.getInstructionList();

			// step 4: find return instructions
			InstructionHandle[] instructions = il.getInstructionHandles();
			for (int i = 0; i < instructions.length; i++) {
				InstructionHandle ih = instructions[i];
				if (!(ih.getInstruction() instanceof ReturnInstruction))
					continue;

				// E.g. for an int method's return, the value on the stack is stored by ISTORE,
				// loaded again as the exit call's last argument, then reloaded by ILOAD for the
				// IRETURN.
				InstructionList postReturn = new InstructionList();
				InstructionHandle ret = ih;

				// step 5: save return value
				postReturn.append(buildReturnStore());

				// step 6: emit the end-of-method logger call
				postReturn.append(buildExitCall(
					Constants.loggerlogEndMethodName));

				// step 7: restore return value
				postReturn.append(buildReturnLoad());

				// step 8: insert instructions
				il.redirectBranches(ret, postReturn.getStart());
				// Branches that targeted the return now target the saving store, so every path to
				// this return runs the exit call.
				il.insert(ret, postReturn);
			}

			// step 9: insert the entry logger call at the start of the method body
			il.insert(buildLogCall(hookKind));

			// step 10: reattach exception handlers
			reattachExceptionHandlers(handlers);

			// step 11: insert exception handling for Dalrimex's logging
			int ev_local = methodGen.addLocalVariable(
				"quavilix_exception_save", Type.THROWABLE, null, null)
				.getIndex();
			// The handler stores the caught Throwable; the instruction before this handle ends the
			// protected range.
			InstructionHandle catchIH = il.append(new ASTORE(ev_local));

			int ce_local = methodGen.addLocalVariable("quavilix_is_rejected",
				Type.INT, null, null).getIndex();
			// The catch call's int result is kept in ce_local; only the void branch below reads
			// it.
			il.append(buildCatchCall(Constants.loggerlogEndMethodName, ev_local, ce_local));

			// step 12: throw caught exception again; a void method returns
			// instead when the logger call signaled that it was rejected.
			if (returnType.getType() == 12) {

				// Builds ILOAD result, PUSH 1, IF_ICMPEQ to the NOP, ALOAD exception, ATHROW, NOP,
				// RETURN: a result of 1 makes the void method return normally, any other value
				// rethrows.
				InstructionList lo = new InstructionList();
				lo.append(new NOP());
				lo.append(new RETURN());

				InstructionList li = new InstructionList();
				li.append(new ILOAD(ce_local));
				li.append(new PUSH(constantPool, 1));
				li.append(new IF_ICMPEQ(lo.getStart()));
				li.append(new ALOAD(ev_local));
				li.append(new ATHROW());

				// li goes before the NOP, so the branch target is the NOP that now follows the
				// ATHROW.
				lo.insert(lo.getStart(), li);
				il.append(lo);

			} else {

				il.append(new ALOAD(ev_local));
				il.append(new ATHROW());
			}

			// step 13: add exception catch handler block.
			InstructionHandle tryStart = il.getStart();
			// Covers the original body plus every inserted entry and exit sequence, but not the
			// handler itself, so its rethrow is not caught again; added after the reattached
			// handlers, it is searched after them by the JVM.
			methodGen.addExceptionHandler(tryStart, catchIH.getPrev(), catchIH,
				new ObjectType("java.lang.Throwable"));

			// step 14: initialize depth variable
			il.append(il.insert(new PUSH(constantPool, -1)), new ISTORE(depthIndex));

		} catch (Exception e) {
			// Any failure discards every edit by rebuilding from the untouched Method; constant
			// pool entries added so far remain.
			e.printStackTrace();
			methodGen = new MethodGen(originalMethod, className, constantPool);
		}
	}

	// Removes all method exception handlers from method and extends the
	// region of the handlers to catch our code.
	// returns an array containing the removed exception handler specifications.
	//
	private CodeExceptionGen[] detachExceptionHandlers() {
		CodeExceptionGen[] handlers = methodGen.getExceptionHandlers();
		for (int i = 0; i < handlers.length; i++) {
			methodGen.removeExceptionHandler(handlers[i]);

			// End PCs are inclusive; moving each end one instruction forward lets reattach take
			// getPrev later, which then includes code inserted just before the boundary. A handler
			// ending on the last instruction has no next and aborts.
			InstructionHandle endPC = handlers[i].getEndPC().getNext();

			if (endPC == null)
				throw new RuntimeException(
					("Assertion Failed : instruction handle is null"));

			handlers[i].setEndPC(endPC);
		}
		return handlers;
	}

	private void reattachExceptionHandlers(CodeExceptionGen[] handlers) {
		for (int i = 0; i < handlers.length; i++) {
			// E.g. a range that ended just before a return now has its boundary on that return, so
			// getPrev yields the inserted reload and the saved store and exit call fall inside the
			// range.
			InstructionHandle endPC = handlers[i].getEndPC().getPrev();
			methodGen.addExceptionHandler(handlers[i].getStartPC(), endPC,
				handlers[i].getHandlerPC(), handlers[i].getCatchType());
		}
	}

	// inspects method return information and adds a local variable to hold
	// return values
	private void initReturnLocal() {
		this.returnType = methodGen.getReturnType();

		// Void methods get no local; returnIndex stays 0 and the helpers emit NOP or push ""
		// instead of reading it.
		if (this.returnType == Type.VOID)
			return;

		this.returnIndex = methodGen.addLocalVariable("quavilixReturnValue",
			this.returnType, null, null).getIndex();
	}

	private Instruction buildReturnStore() {
		// Cases 4, 5, 8, 9 and 10 share ISTORE, as the JVM stores every int-sized type the same
		// way; unlisted types, void included, get a NOP.
		switch (returnType.getType()) {
		case 4:
		case 5:
		case 8:
		case 9:
		case 10:
			return new ISTORE(returnIndex);
		case 6:
			return new FSTORE(returnIndex);
		case 7:
			return new DSTORE(returnIndex);
		case 11:
			return new LSTORE(returnIndex);
		case 13:
		case 14:
			return new ASTORE(returnIndex);
		}

		return new NOP();
	}

	private Instruction buildReturnLoad() {
		// Mirrors buildReturnStore so the reload uses the same slot and kind as the store.
		switch (returnType.getType()) {
		case 4:
		case 5:
		case 8:
		case 9:
		case 10:
			return new ILOAD(returnIndex);
		case 6:
			return new FLOAD(returnIndex);
		case 7:
			return new DLOAD(returnIndex);
		case 11:
			return new LLOAD(returnIndex);
		case 13:
		case 14:
			return new ALOAD(returnIndex);
		}

		return new NOP();
	}

	private String buildModifiers() {
		StringBuffer sb = new StringBuffer();

		// Anything neither public nor protected, including package-private, is reported as
		// private.
		if (methodGen.isPublic()) {
			sb.append("public ");
		} else if (methodGen.isProtected()) {
			sb.append("protected ");
		} else {
			sb.append("private ");
		}

		if (methodGen.isStatic()) {
			sb.append("static ");
		}

		if (methodGen.isSynchronized()) {
			sb.append("synchronized ");
		}

		String signature = Utility
			.signatureToString(methodGen.getReturnType().getSignature());
		// Keeps only the simple name, e.g. java.util.List becomes List, while int[] has no dot and
		// is kept whole.
		int index = signature.lastIndexOf(".");
		if (index > -1)
			signature = signature.substring(index + 1);

		sb.append(signature);

		return sb.toString();
	}

	private InstructionList buildLogCall(int kind) throws Exception {
		int index2 = -1, i;
		String arg0 = null, arg1 = null;
		LocalVariableGen[] locals = null;

		InstructionList il = new InstructionList();
		locals = methodGen.getLocalVariables();
		// locals[0] is the receiver of an instance method, so argument 1 sits in locals[1]; for a
		// static method it sits in locals[0]. Any argOffset other than 1 reads the same slot as 2.
		if (! isStatic) {
			il.append(new ALOAD(locals[0].getIndex()));
			if (argOffset == 1)
				index2 = locals[1].getIndex();
			else
				index2 = locals[2].getIndex();
		} else {
			if (argOffset == 1)
				index2 = locals[0].getIndex();
			else
				index2 = locals[1].getIndex();
			// Static methods have no receiver, so "" fills the Object parameter.
			il.append(new PUSH(constantPool, ""));
		}
		il.append(new PUSH(constantPool, kind));
		// arg0 is the descriptor the first logged value is passed as, and becomes part of the
		// target descriptor.
		arg0 = pushArgument(il, argOffset, index2);
		String className = null;
		String methodName = null;
		switch (kind) {
		case 1:
		case 2:
			// Cases 1 and 2 also pass argument 2 and call a hook on the woven class itself.
			arg1 = pushArgument(il, 2, locals[2].getIndex());
			className = this.className;
			methodName = Constants.loggerlogBeginServletMethodName;
			break;
		case 5:
		case 7:
			arg1 = "Ljava/lang/Object;";

			// Passes the attached field of the object in slot 0 as the extra Object argument.
			il.append(InstructionConstants.ALOAD_0);
			il.append(new GETFIELD(
				constantPool.addFieldref(
					this.className, ConnectionClassRegistry.attachFieldName,
					ConnectionClassRegistry.objectDescriptor)));
			className = this.className;
			methodName = ConnectionClassRegistry.closeConnectionMethod;
			break;
		case 12:
		case 13:
		case 14:
			break;
		case 102:
			arg1 = pushArgument(il, 2, locals[2].getIndex());
			className = Constants.loggerClassName;
			methodName = Constants.loggerSetPreparedStatementBindValue;
			break;
		default:
			className = Constants.loggerClassName;
			methodName = Constants.loggerlogBeginMethodName;
			break;
		}

		// Kind 102 passes only the qualified name; other kinds add modifiers, name, descriptor and
		// the void flag, in the order addLoggerMethodRef lists them.
		if (kind != 102) {
			il.append(new PUSH(constantPool, modifiers));
			il.append(new PUSH(constantPool, qualifiedName));
			il.append(new PUSH(constantPool, descriptor));
			il.append(new PUSH(constantPool, isVoid));
		} else
			il.append(new PUSH(constantPool, qualifiedName));

		i = addLoggerMethodRef(className, methodName, arg0, arg1);
		il.append(new INVOKESTATIC(i));

		// Only non-102 hooks return an int, kept as the depth that the exit and catch calls hand
		// back.
		if (kind != 102)
			il.append(new ISTORE(depthIndex));

		return il;
	}

	// pushes argument number num (1-based) and returns the descriptor it is passed as
	private String pushArgument(InstructionList il, int num, int index) {
		String ret = null;

		Type args[] = methodGen.getArgumentTypes();
		// A missing argument is replaced by "" typed as Object so the descriptor still lines up.
		if (args == null || args.length < num) {
			ret = "Ljava/lang/Object;";
			il.append(new PUSH(constantPool, ""));
			return ret;
		}

		// Narrow int types load with ILOAD but keep their own descriptor letter, so the hook
		// receives the declared type; types not listed are replaced by "".
		switch (args[num - 1].getType()) {
		case 4:
			ret = "Z";
			il.append(new ILOAD(index));
			break;
		case 5:
			ret = "C";
			il.append(new ILOAD(index));
			break;
		case 6:
			ret = "F";
			il.append(new FLOAD(index));
			break;
		case 7:
			ret = "D";
			il.append(new DLOAD(index));
			break;
		case 8:
			ret = "B";
			il.append(new ILOAD(index));
			break;
		case 9:
			ret = "S";
			il.append(new ILOAD(index));
			break;
		case 10:
			ret = "I";
			il.append(new ILOAD(index));
			break;
		case 11:
			ret = "J";
			il.append(new LLOAD(index));
			break;
		case 14:
			ret = "Ljava/lang/Object;";
			il.append(new ALOAD(index));
			break;

		default:
			ret = "Ljava/lang/Object;";
			il.append(new PUSH(constantPool, ""));
			break;
		}
		return ret;

	}

	private InstructionList buildExitCall(String logMethod) {
		int index = -1;

		InstructionList il = new InstructionList();
		if (! isStatic) {
			LocalVariableGen[] locals = methodGen.getLocalVariables();
			il.append(new ALOAD(locals[0].getIndex()));
		} else {
			il.append(new PUSH(constantPool, ""));
		}
		il.append(new PUSH(constantPool, hookKind));
		il.append(new PUSH(constantPool, modifiers));
		il.append(new PUSH(constantPool, qualifiedName));
		il.append(new PUSH(constantPool, descriptor));
		il.append(new ILOAD(depthIndex));
		pushReturnValue(il);

		index = addExitMethodRef(Constants.loggerClassName, logMethod);
		il.append(new INVOKESTATIC(index));
		return il;
	}

	private void pushReturnValue(InstructionList il) {
		// Checks the signature; a void method pushes "", which addExitMethodRef types as Object.
		if (!"V".equals(methodGen.getReturnType().getSignature())) {
			switch (returnType.getType()) {
			case 4:
			case 5:
			case 8:
			case 9:
			case 10:
				il.append(new ILOAD(returnIndex));
				break;
			case 6:
				il.append(new FLOAD(returnIndex));
				break;
			case 7:
				il.append(new DLOAD(returnIndex));
				break;
			case 11:
				il.append(new LLOAD(returnIndex));
				break;
			case 14:
				il.append(new ALOAD(returnIndex));
				break;
			default:
				il.append(new PUSH(constantPool, ""));
				break;
			}
		} else {
			il.append(new PUSH(constantPool, ""));
		}
	}

	private InstructionList buildCatchCall(String catchMethod, int index,
			int outIndex) {
		int rej = 0;
		InstructionList il = new InstructionList();
		if (! isStatic) {
			LocalVariableGen[] locals = methodGen.getLocalVariables();
			il.append(new ALOAD(locals[0].getIndex()));
		} else {
			il.append(new PUSH(constantPool, ""));
		}
		il.append(new PUSH(constantPool, hookKind));
		il.append(new PUSH(constantPool, modifiers));
		il.append(new PUSH(constantPool, qualifiedName));
		il.append(new PUSH(constantPool, descriptor));
		il.append(new ALOAD(index));

		// The descriptor lists the exception before the int depth, the same order as the ALOAD
		// above and the ILOAD below.
		rej = constantPool.addMethodref(Constants.loggerClassName, catchMethod,
			"(Ljava/lang/Object;ILjava/lang/String;Ljava/lang/String;"
				+ "Ljava/lang/String;Ljava/lang/Throwable;I)I");

		il.append(new ILOAD(depthIndex));
		il.append(new INVOKESTATIC(rej));
		il.append(new ISTORE(outIndex));
		return il;
	}

	private int addLoggerMethodRef(String className, String method, String type,
			String type1) {
		StringBuffer sb = new StringBuffer();
		sb.append("(");
		sb.append("Ljava/lang/Object;");
		// E.g. an instance method logging an int first argument yields
		// (Ljava/lang/Object;IILjava/lang/String;Ljava/lang/String;Ljava/lang/String;I)I.
		sb.append(Type.INT.getSignature());
		sb.append(type);
		if (type1 != null)
			sb.append(type1);

		// Decided by hookKind; buildLogCall is always passed hookKind, so this agrees with the
		// operands it pushed.
		if (hookKind != 102) {
			sb.append("Ljava/lang/String;");
			sb.append("Ljava/lang/String;");
			sb.append("Ljava/lang/String;");
			sb.append("I)I");
		} else {
			sb.append("Ljava/lang/String;");
			sb.append(")V");
		}

		int i = constantPool.addMethodref(className, method, sb.toString());
		return i;
	}

	private int addExitMethodRef(String className, String method) {
		StringBuffer sb = new StringBuffer();
		sb.append("(");
		sb.append("Ljava/lang/Object;");
		sb.append(Type.INT.getSignature());
		sb.append("Ljava/lang/String;");
		sb.append("Ljava/lang/String;");
		sb.append("Ljava/lang/String;");
		sb.append("I");
		// Must agree with pushReturnValue: int-sized types keep their letter and everything else
		// is Object, e.g. a long return gives
		// (Ljava/lang/Object;ILjava/lang/String;Ljava/lang/String;Ljava/lang/String;IJ)V.
		switch (returnType.getType()) {
		case 4:
			sb.append("Z");
			break;
		case 5:
			sb.append("C");
			break;
		case 6:
			sb.append("F");
			break;
		case 7:
			sb.append("D");
			break;
		case 8:
			sb.append("B");
			break;
		case 9:
			sb.append("S");
			break;
		case 10:
			sb.append("I");
			break;
		case 11:
			sb.append("J");
			break;

		default:
			sb.append("Ljava/lang/Object;");
			break;
		}

		sb.append(")V");

		int i = constantPool.addMethodref(className, method, sb.toString());
		return i;
	}

}
