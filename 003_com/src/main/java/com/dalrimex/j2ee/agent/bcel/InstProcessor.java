/*
 * Rewrites one method with BCEL so that it calls static hooks on entry, before each return and
 * when a throwable escapes. The constructor takes the method out of the ClassGen, wraps it in a
 * MethodGen and builds the signature strings passed to the hooks. patchMethod then edits the
 * instruction list, and bindMethod puts the method back and returns the class. The generated
 * fragments share locals made along the way: the begin hook's int result, the saved return value,
 * the caught throwable and a rejection flag. One instance serves one method, and patchMethod must
 * follow construction, since until then the method is absent from the class.
 */
package com.dalrimex.j2ee.agent.bcel;

import com.dalrimex.j2ee.agent.Constants;
import com.dalrimex.j2ee.agent.bcel.entity.InstConstants;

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

import static org.apache.bcel.Constants.T_ARRAY;
import static org.apache.bcel.Constants.T_BOOLEAN;
import static org.apache.bcel.Constants.T_BYTE;
import static org.apache.bcel.Constants.T_CHAR;
import static org.apache.bcel.Constants.T_DOUBLE;
import static org.apache.bcel.Constants.T_FLOAT;
import static org.apache.bcel.Constants.T_INT;
import static org.apache.bcel.Constants.T_LONG;
import static org.apache.bcel.Constants.T_OBJECT;
import static org.apache.bcel.Constants.T_SHORT;
import static org.apache.bcel.Constants.T_VOID;

public class InstProcessor {

	/**
	 * Class being rewritten; the method is removed from it in the constructor and re-added by
	 * bindMethod.
	 */
	private ClassGen cg;
	private ConstantPoolGen cpg;
	/**
	 * Working copy of the method; every fragment is appended or inserted into its instruction
	 * list, and new locals are added to it.
	 */
	private MethodGen mg;
	/**
	 * Kept unchanged so patchEntry can rebuild mg from it when wrapping fails.
	 */
	private Method originalMethod;

	/**
	 * Slot of quavilixReturnValue; assigned only for non-void methods, so it stays 0 for void
	 * ones, where save and restore yield NOP.
	 */
	private int returnIndex;
	private boolean isStatic;
	private String className;
	private String methodName;
	private Type returnType;

	/**
	 * Call kind compared against Constants values; it picks patchEntry2 or patchEntry, the begin
	 * hook and its extra arguments.
	 */
	private int type = -1;
	/**
	 * 1 when the descriptor's return type is V, else 0; pushed as the last int argument of the
	 * begin hook.
	 */
	private int isVoid = 0;

	/**
	 * Slot of quavilixCallDepth, holding the begin hook's int result that is later passed to the
	 * end and exception hooks; stays -1 on the patchEntry2 path, which never reads it.
	 */
	private int idxPushed = -1;
	/**
	 * 1-based position of the parameter passed to the begin hook.
	 */
	private int captureParameterPos = 1;
	/**
	 * Computed once in the constructor and pushed as string constants by each hook call.
	 */
	private String methodParamSignatureString, methodSignatureString, classMethodName;

	public InstProcessor(ClassGen cg, ConstantPoolGen cpg, JavaClass javaClass, Method m, int type,
			int captureParameterPos) {
		this.cg = cg;
		this.cpg = cpg;

		this.type = type;

		this.className = javaClass.getClassName();
		this.captureParameterPos = captureParameterPos;

		// Positions of zero or below are raised to 1, so the first parameter is captured.
		if (this.captureParameterPos <= 0) {
			this.captureParameterPos = 1;
		}

		// From here on the class lacks this method until bindMethod adds mg back.
		cg.removeMethod(m);
		this.originalMethod = m;
		this.mg = new MethodGen(m, javaClass.getClassName(), cpg);

		this.isStatic = mg.isStatic();
		this.methodName = mg.getName();

		methodParamSignatureString = InstUtil.makeParamSignatureString(m);
		// Needs mg, so it must follow its creation; e.g. a public static method returning
		// java.lang.String gives "public static String".
		methodSignatureString = makeSignatureString();

		// Both branches build "<class>.<method>", e.g. "com.x.Dao.find"; the instance branch takes
		// the class name from javaClass and the static branch from cg.
		if (!isStatic) {
			this.classMethodName = new StringBuilder(String.valueOf(className)).append(".").append(methodName)
					.toString();
		} else {
			this.classMethodName = new StringBuilder(String.valueOf(cg.getClassName())).append(".").append(methodName)
					.toString();
		}
		// Compares the descriptor form, so only a true void return sets the flag.
		if ("V".equals(mg.getReturnType().getSignature())) {
			this.isVoid = 1;
		}
	}

	/**
	 * Type 102 gets only the begin call; every other type is fully wrapped. Exceptions while
	 * patching are printed, and the method is still re-added; a failed wrap re-adds the original.
	 */
	public JavaClass patchMethod() {

		// patchEntry handles its own failures by restoring the original method; patchEntry2 builds
		// the begin code before inserting it, so a failure in callBegin leaves the body untouched.
		try {
			if (this.type == Constants.TYPE_SET_OPERATION) {
				patchEntry2();
			} else {
				patchEntry();
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		// Runs even after a caught exception, so the method goes back into the class in whatever
		// state mg holds.
		return bindMethod();
	}

	private JavaClass bindMethod() {

		// Needed because the patch added instructions, stack use and locals, so the limits read
		// from the original method no longer fit.
		this.mg.setMaxStack();
		this.mg.setMaxLocals();

		// Building the byte code lays out the instruction offsets, which the loop below then
		// checks are all non-negative.
		if (this.mg.getInstructionList().getByteCode() == null) {
			throw new RuntimeException("Assertion Failed : mg.getInstructionList().getByteCode() is null");
		}
		int[] ips = this.mg.getInstructionList().getInstructionPositions();

		for (int i = 0; i < ips.length; i++) {
			if (ips[i] < 0) {
				throw new RuntimeException("Assertion Failed ");
			}
		}

		try {
			// A ClassGenException here is rethrown with the class and method name, so the caller
			// sees which patch failed.
			this.cg.addMethod(this.mg.getMethod());
		} catch (ClassGenException cge) {
			throw new RuntimeException("Patch Error : " + this.cg.getClassName() + "." + this.methodName + "() : "
					+ cge.getMessage());
		}

		this.cg.getJavaClass().setConstantPool(this.cpg.getFinalConstantPool());

		return this.cg.getJavaClass();

	}

	/**
	 * Only inserts the begin call at the start of the method.
	 */
	private void patchEntry2() throws Exception {
		// The begin call for this type returns void and its result is not stored, so nothing is
		// left on the stack, and no locals, returns or handlers change.
		InstructionList instructionlist = this.mg.getInstructionList();

		instructionlist.insert(callBegin(this.type));
	}

	/**
	 * Wraps the method with begin/end calls and a catch-all handler that reports the exception.
	 */
	private void patchEntry() throws Exception {
		try {
			// Must come first: it sets returnType, which the return fragments, the void check
			// below and methodEndRef all read.
			defineLocalForReturnValue();

			LocalVariableGen lvg = this.mg.addLocalVariable("quavilixCallDepth", Type.INT, null, null);

			this.idxPushed = lvg.getIndex();
			// Handlers are detached before any insertion so appendHandlers can re-attach them with
			// ends that take in code inserted in front of a return; they are also re-added ahead
			// of the catch-all added below, so the method's own handlers are matched first.
			CodeExceptionGen[] code_exception_tables = liftHandlers();
			InstructionList instructionlist = this.mg.getInstructionList();
			// Handles are captured before the loop, so fragments inserted inside it are not
			// visited again.
			InstructionHandle[] ihs = instructionlist.getInstructionHandles();

			for (int i = 0; i < ihs.length; i++) {
				InstructionHandle ih = ihs[i];
				Instruction inst = ih.getInstruction();

				// Each return becomes: store the value in quavilixReturnValue, call the end hook,
				// load the value back, then the original return; for a void method the store and
				// load are NOPs.
				if (inst instanceof ReturnInstruction) {

					InstructionList ilReplace = new InstructionList();

					ilReplace.append(saveReturnValueFromStack());
					ilReplace.append(callEnd(Constants.loggerlogEndMethodName));
					ilReplace.append(restoreReturnValueToStack());

					// Jumps that targeted the return now enter the fragment, so no path can skip
					// the end hook.
					instructionlist.redirectBranches(ih, ilReplace.getStart());
					instructionlist.insert(ih, ilReplace);
				}
			}

			// Inserted after the return loop, so the begin code sits at the very start and is not
			// scanned.
			instructionlist.insert(callBegin(this.type));
			appendHandlers(code_exception_tables);

			int j = this.mg
					.addLocalVariable("quavilix_exception_save", Type.THROWABLE, null, null).getIndex();
			// Handler code is appended past the last original instruction; it stores the caught
			// throwable, and its handle marks where the guarded range stops.
			InstructionHandle ihExcAstore = instructionlist.append(new ASTORE(j));

			int idxRejected = 0;

			LocalVariableGen lvgReject = this.mg.addLocalVariable("quavilix_is_rejected", Type.INT, null, null);
			idxRejected = lvgReject.getIndex();

			// Passes quavilixCallDepth too, so the exception hook sees the begin result of the
			// same call.
			instructionlist.append(callExceptionEnd(Constants.loggerlogEndMethodName, j, idxRejected));

			// void method: a rejected call returns normally instead of rethrowing
			if (this.returnType.getType() == T_VOID) {

				// Builds ILOAD flag, PUSH 1, IF_ICMPEQ to the NOP, ALOAD throwable, ATHROW, NOP,
				// RETURN; a flag of 1 jumps to the return, and any other value rethrows the saved
				// throwable.
				InstructionList ilNotThrow = new InstructionList();

				ilNotThrow.append(new NOP());
				ilNotThrow.append(new RETURN());

				InstructionList ilThrow = new InstructionList();

				ilThrow.append(new ILOAD(idxRejected));
				ilThrow.append(new PUSH(cpg, 1));
				ilThrow.append(new IF_ICMPEQ(ilNotThrow.getStart()));
				ilThrow.append(new ALOAD(j));
				ilThrow.append(new ATHROW());

				// Moves the compare-and-throw code in front of the NOP, which stays the jump
				// target of IF_ICMPEQ.
				ilNotThrow.insert(ilNotThrow.getStart(), ilThrow);

				instructionlist.append(ilNotThrow);
			} else {
				// A method with a return value has no value to give back here, so this branch
				// always rethrows.
				instructionlist.append(new ALOAD(j));
				instructionlist.append(new ATHROW());
			}

			InstructionHandle startHandle = instructionlist.getStart();
			// Guards from the first begin instruction up to the one before the ASTORE, so the body
			// and the begin and end hooks are covered while the handler code is not and cannot
			// catch its own exceptions.
			this.mg.addExceptionHandler(startHandle, ihExcAstore.getPrev(), ihExcAstore, new ObjectType(
					"java.lang.Throwable"));

			// initialise the call depth local to -1 before the begin call
			InstructionHandle ihBefore = null;
			// Placed before startHandle, outside the guarded range. The handler reads
			// quavilixCallDepth, so the local must be assigned before anything can throw.
			ihBefore = instructionlist.insert(new PUSH(cpg, -1));
			// If the begin hook itself throws, nothing has been stored yet, so the exception hook
			// receives this -1.
			ihBefore = instructionlist.append(ihBefore, new ISTORE(this.idxPushed));

		} catch (Exception e) {
			// Any failure above drops the partial edits by rebuilding mg from the untouched
			// method; constants already added to cpg stay in the pool.
			e.printStackTrace();
			this.mg = new MethodGen(this.originalMethod, this.className, this.cpg);
		}

	}

	/**
	 * Removes the existing exception handlers and moves each end one instruction forward.
	 */
	private CodeExceptionGen[] liftHandlers() {

		CodeExceptionGen[] code_exception_tables = this.mg.getExceptionHandlers();

		for (int i = 0; i < code_exception_tables.length; i++) {

			this.mg.removeExceptionHandler(code_exception_tables[i]);

			// BCEL handler ends are inclusive; each end moves to the following instruction, e.g. a
			// range ending just before an ireturn now ends at the ireturn.
			InstructionHandle ih = code_exception_tables[i].getEndPC();
			ih = ih.getNext();

			// A handler ending on the last instruction has no following one; the exception aborts
			// patchEntry, which then restores the original method.
			if (ih == null) {
				throw new RuntimeException("Assertion Failed : instruction handle is null");
			}
			code_exception_tables[i].setEndPC(ih);
		}

		return code_exception_tables;
	}

	/**
	 * Re-adds the handlers removed by liftHandlers.
	 */
	private void appendHandlers(CodeExceptionGen[] code_exception_tables) {

		for (int i = 0; i < code_exception_tables.length; i++) {
			CodeExceptionGen code_exception_table = code_exception_tables[i];

			// Turns the moved end back into an inclusive one: if code was inserted before that
			// instruction, getPrev finds the last inserted instruction, so a range moved to end at
			// an ireturn now ends at the reload of the return value.
			InstructionHandle instructionhandle = code_exception_table.getEndPC().getPrev();

			this.mg.addExceptionHandler(code_exception_table.getStartPC(), instructionhandle, code_exception_table
					.getHandlerPC(), code_exception_table.getCatchType());

		}
	}

	/**
	 * Adds a local of the method's own return type to hold the value around the end hook; void
	 * needs none.
	 */
	private void defineLocalForReturnValue() {

		this.returnType = this.mg.getReturnType();

		if (this.returnType == Type.VOID) {
			return;
		}
		this.returnIndex = this.mg.addLocalVariable("quavilixReturnValue", this.returnType, null, null)
				.getIndex();
	}

	private Instruction saveReturnValueFromStack() {
		// boolean, char, byte and short sit on the operand stack as int, so all five use ISTORE; a
		// void return leaves nothing to store, hence the NOP.
		switch (this.returnType.getType()) {
		case T_BOOLEAN:
		case T_CHAR:
		case T_BYTE:
		case T_SHORT:
		case T_INT:
			return new ISTORE(this.returnIndex);

		case T_FLOAT:
			return new FSTORE(this.returnIndex);

		case T_DOUBLE:
			return new DSTORE(this.returnIndex);

		case T_LONG:
			return new LSTORE(this.returnIndex);

		case T_ARRAY:
		case T_OBJECT:
			return new ASTORE(this.returnIndex);
		}
		return new NOP();
	}

	private Instruction restoreReturnValueToStack() {
		// Mirrors saveReturnValueFromStack case for case, so the value pushed back has the type
		// the original return expects.
		switch (this.returnType.getType()) {
		case T_BOOLEAN:
		case T_CHAR:
		case T_BYTE:
		case T_SHORT:
		case T_INT:
			return new ILOAD(this.returnIndex);

		case T_FLOAT:
			return new FLOAD(this.returnIndex);

		case T_DOUBLE:
			return new DLOAD(this.returnIndex);

		case T_LONG:
			return new LLOAD(this.returnIndex);

		case T_ARRAY:
		case T_OBJECT:
			return new ALOAD(this.returnIndex);
		}
		return new NOP();
	}

	/**
	 * Gives only the modifiers and the simple return type name, with no method name or parameters.
	 */
	private String makeSignatureString() {
		StringBuffer sig = new StringBuffer();

		// public
		if (this.mg.isPublic()) {
			sig.append("public ");
		} else if (this.mg.isProtected()) {
			sig.append("protected ");
		} else {
			sig.append("private ");
		}

		// static
		if (this.mg.isStatic()) {
			sig.append("static ");
		}

		// synchronized
		if (this.mg.isSynchronized()) {
			sig.append("synchronized ");
		}

		// return type
		String tmp = Utility.signatureToString(this.mg.getReturnType().getSignature());
		// signatureToString turns "[Ljava/lang/String;" into "java.lang.String[]", and cutting
		// after the last dot leaves "String[]"; primitives such as "int" have no dot and stay
		// whole.
		int idx = tmp.lastIndexOf(".");
		if (idx > -1) {
			tmp = tmp.substring(idx + 1);
		}

		sig.append(tmp);

		return sig.toString();
	}

	/**
	 * Pushes this (or "" when static), type, the captured parameter and type-specific extras, then
	 * the shared strings, and calls the begin hook. Every push must match the descriptor from
	 * methodBeginRef. Except for 102, the int result is kept in quavilixCallDepth.
	 */
	private InstructionList callBegin(int type) throws Exception {

		String paramSignature1 = null;
		String paramSignature2 = null;
		String gwClasss = null;
		String gwMethod = null;
		int idxParam1;
		int idxParam2 = -1;

		InstructionList instructionlist = new InstructionList();
		// Sorted by slot, so for an instance method entry 0 is this and entry n is the n-th
		// parameter.
		LocalVariableGen[] lvg = this.mg.getLocalVariables();

		// arguments: this (or "" for static), call type, captured parameter, ...
		if (!isStatic) {

			// Loads this; a static method pushes "" instead, so the first argument is always
			// present.
			instructionlist.append(new ALOAD(lvg[0].getIndex()));

			// E.g. for instance foo(String a, int b) at position 2, entry 2 is b at slot 2; for
			// static bar(long x, String y), entry 1 is y at slot 2, since the long takes slots 0
			// and 1.
			idxParam1 = lvg[captureParameterPos].getIndex();
		} else {
			idxParam1 = lvg[captureParameterPos - 1].getIndex();
			instructionlist.append(new PUSH(cpg, ""));
		}

		instructionlist.append(new PUSH(cpg, type));
		paramSignature1 = addParamInstruction(instructionlist, captureParameterPos, idxParam1);

		switch (type) {
		case Constants.TYPE_SERVLET:
		case Constants.TYPE_JSP: {

			// Servlet and JSP calls also pass the second parameter and call a hook named in
			// Constants on the instrumented class itself, which must declare it with the matching
			// descriptor.
			idxParam2 = lvg[2].getIndex();
			paramSignature2 = addParamInstruction(instructionlist, 2, idxParam2);

			gwClasss = className;
			gwMethod = Constants.loggerlogBeginServletMethodName;

			break;
		}

		case Constants.TYPE_JPCONN:
		case Constants.TYPE_JPCLOSE: {
			paramSignature2 = "Ljava/lang/Object;";

			// Loads this and reads its live-object field, which must exist on this class; the
			// value is passed typed as Object.
			instructionlist.append(InstructionConstants.ALOAD_0);
			instructionlist.append(new GETFIELD(cpg.addFieldref(this.className,
					InstConstants.LIVE_OBJECT_FIELD_NAME, InstConstants.LIVE_OBJECT_FIELD_SIG)));

			gwClasss = className;
			gwMethod = InstConstants.ATTACH_LIVE_PHYSICAL_CONNECTION_CLOSE_BEGIN_CALL_METHOD;

			break;
		}

		// SQL kinds and the default call the logger class with no second argument, so
		// paramSignature2 stays null.
		case Constants.TYPE_JSSQL:
		case Constants.TYPE_JPSQL:
		case Constants.TYPE_JCSQL: {
			gwClasss = Constants.loggerClassName;
			gwMethod = Constants.loggerlogBeginMethodName;

			break;
		}

		case Constants.TYPE_SET_OPERATION: {

			idxParam2 = lvg[2].getIndex();
			paramSignature2 = addParamInstruction(instructionlist, 2, idxParam2);

			gwClasss = Constants.loggerClassName;
			gwMethod = Constants.loggerSetPreparedStatementBindValue;

			break;
		}

		default: {

			gwClasss = Constants.loggerClassName;
			gwMethod = Constants.loggerlogBeginMethodName;

			break;
		}
		}// switch (type)

		// Adds the three strings and isVoid to match the (String, String, String, int) tail of the
		// begin descriptor; the set operation passes only the class and method name.
		if (type != Constants.TYPE_SET_OPERATION) {

			// push methodsignature
			instructionlist.append(new PUSH(cpg, methodSignatureString));

			// push classmethodname
			instructionlist.append(new PUSH(cpg, classMethodName));

			// push paramsignaturestring
			instructionlist.append(new PUSH(cpg, methodParamSignatureString));

			// push methodisvoid(int value)
			instructionlist.append(new PUSH(cpg, isVoid));

		} else {
			// push classmethodname
			instructionlist.append(new PUSH(cpg, classMethodName));
		}

		// register static method invoke instruction
		instructionlist.append(new INVOKESTATIC(methodBeginRef(gwClasss, gwMethod, paramSignature1, paramSignature2)));

		// Stores the begin hook's int result in quavilixCallDepth; the set-operation hook returns
		// void, so there is nothing to store.
		if (type != Constants.TYPE_SET_OPERATION) {
			instructionlist.append(new ISTORE(this.idxPushed));
		}
		return instructionlist;
	}

	/**
	 * Loads the parameter at the given position and returns its signature; pushes "" when it is absent or not
	 * supported.
	 */
	private String addParamInstruction(InstructionList instructionlist, int pos, int paramIdx) {
		String paramSignature = new String();

		Type[] typeParams = mg.getArgumentTypes();

		// pos is 1-based; a method with fewer parameters gets "" typed as Object, e.g. position 2
		// on a one-argument method.
		if (typeParams == null || typeParams.length < pos) {
			paramSignature = "Ljava/lang/Object;";

			// add blank
			instructionlist.append(new PUSH(cpg, ""));
		} else {
			Type typeParam = typeParams[pos - 1];
			// Primitives keep their own descriptor letter, so the hook needs an overload for each;
			// arrays fall to the default and are replaced by "" rather than passed.
			switch (typeParam.getType()) {
			case T_BOOLEAN:

				paramSignature = "Z";
				instructionlist.append(new ILOAD(paramIdx));
				break;

			case T_CHAR:

				paramSignature = "C";
				instructionlist.append(new ILOAD(paramIdx));
				break;

			case T_FLOAT:

				paramSignature = "F";
				instructionlist.append(new FLOAD(paramIdx));
				break;

			case T_DOUBLE:

				paramSignature = "D";
				instructionlist.append(new DLOAD(paramIdx));
				break;

			case T_BYTE:

				paramSignature = "B";
				instructionlist.append(new ILOAD(paramIdx));
				break;

			case T_SHORT:

				paramSignature = "S";
				instructionlist.append(new ILOAD(paramIdx));
				break;

			case T_INT:

				paramSignature = "I";
				instructionlist.append(new ILOAD(paramIdx));
				break;

			case T_LONG:

				paramSignature = "J";
				instructionlist.append(new LLOAD(paramIdx));
				break;

			case T_OBJECT:

				paramSignature = "Ljava/lang/Object;";
				instructionlist.append(new ALOAD(paramIdx));
				break;

			default:

				paramSignature = "Ljava/lang/Object;";

				// add blank
				instructionlist.append(new PUSH(cpg, ""));
				break;
			}
		}

		return paramSignature;
	}

	/**
	 * Pushes the arguments in the order methodEndRef describes: this or "", type, the three
	 * strings, quavilixCallDepth and the return value, then calls the logger's void end hook,
	 * leaving the stack as before.
	 */
	private InstructionList callEnd(String gwMethodName) {
		InstructionList il = new InstructionList();

		// parameter[1]:This
		if (!isStatic) {

			LocalVariableGen[] lvg = mg.getLocalVariables();
			il.append(new ALOAD(lvg[0].getIndex()));

		} else {
			il.append(new PUSH(cpg, ""));
		}

		// parameter[2]:Type
		il.append(new PUSH(cpg, type));

		// parameter[3]:methodSignatureString
		il.append(new PUSH(cpg, methodSignatureString));

		// parameter[4]:classMethodName
		il.append(new PUSH(cpg, classMethodName));

		// parameter[5]:methodParamSignatureString
		il.append(new PUSH(cpg, methodParamSignatureString));

		// PUSHED_ID
		il.append(new ILOAD(this.idxPushed));

		// add return value
		appendReturnValue(il);

		// static method call
		il.append(new INVOKESTATIC(methodEndRef(Constants.loggerClassName, gwMethodName)));

		return il;
	}

	/**
	 * Reads the value saved by saveReturnValueFromStack just before, not the stack; void and array
	 * returns push "" instead, matching the Object slot methodEndRef uses for them.
	 */
	private void appendReturnValue(InstructionList il) {

		if ("V".equals(this.mg.getReturnType().getSignature())) {
			il.append(new PUSH(cpg, ""));
		} else {

			switch (this.returnType.getType()) {
			case T_BOOLEAN:
			case T_CHAR:
			case T_BYTE:
			case T_SHORT:
			case T_INT:

				il.append(new ILOAD(this.returnIndex));
				break;

			case T_FLOAT:

				il.append(new FLOAD(this.returnIndex));
				break;

			case T_DOUBLE:

				il.append(new DLOAD(this.returnIndex));
				break;

			case T_LONG:

				il.append(new LLOAD(this.returnIndex));
				break;

			case T_OBJECT:

				il.append(new ALOAD(this.returnIndex));
				break;

			default:

				il.append(new PUSH(cpg, ""));
				break;
			}

		}
	}

	/**
	 * Like callEnd, but passes the caught throwable before quavilixCallDepth and keeps the hook's
	 * int result; the list is appended right after the handler's ASTORE.
	 */
	private InstructionList callExceptionEnd(String gwMethod, int idxThrowable, int idxRejected) {

		InstructionList il = new InstructionList();

		// parameter[1]:This
		if (!isStatic) {

			LocalVariableGen[] lvg = mg.getLocalVariables();
			il.append(new ALOAD(lvg[0].getIndex()));

		} else {
			il.append(new PUSH(cpg, ""));
		}

		// parameter[2]:Type
		il.append(new PUSH(cpg, type));

		// parameter[3]:methodSignatureString
		il.append(new PUSH(cpg, methodSignatureString));

		// parameter[4]:classMethodName
		il.append(new PUSH(cpg, classMethodName));

		// parameter[5]:methodParamSignatureString
		il.append(new PUSH(cpg, methodParamSignatureString));

		// parameter[6]:Throwable
		il.append(new ALOAD(idxThrowable));

		int idxGW = 0;
		// Fixed descriptor; the int result lands in quavilix_is_rejected, and 1 lets a void method
		// return normally.
		String sig = "(" + "Ljava/lang/Object;" + Type.INT.getSignature() + "Ljava/lang/String;"
				+ "Ljava/lang/String;" + "Ljava/lang/String;" + "Ljava/lang/Throwable;" + "I" + ")I";
		idxGW = cpg.addMethodref(Constants.loggerClassName, gwMethod, sig);

		// PUSHED_ID
		il.append(new ILOAD(this.idxPushed));

		// static method call
		il.append(new INVOKESTATIC(idxGW));

		il.append(new ISTORE(idxRejected));

		return il;
	}

	/**
	 * Builds the descriptor from the same pieces callBegin pushed; e.g. a servlet call with two
	 * Object parameters gives
	 * (Ljava/lang/Object;ILjava/lang/Object;Ljava/lang/Object;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;I)I.
	 */
	private int methodBeginRef(String gwClasss, String gwMethod, String paramSignature1, String paramSignature2)
			throws Exception {

		int idxGW = 0;

		StringBuffer sbSignature = new StringBuffer();

		//
		// gwMethod : (Object, int, <paramSignature1>, [<paramSignature2>], String, String, String, int)int
		// type 102 : (Object, int, <paramSignature1>, [<paramSignature2>], String)void
		//
		sbSignature.append("(");

		// This
		sbSignature.append("Ljava/lang/Object;");

		// CallType
		sbSignature.append(Type.INT.getSignature());

		// Argument
		sbSignature.append(paramSignature1);

		if (paramSignature2 != null) {
			sbSignature.append(paramSignature2);
		}

		// Reads the field type, which equals the argument callBegin received in both of its calls.
		if (type != Constants.TYPE_SET_OPERATION) {
			sbSignature.append("Ljava/lang/String;");
			sbSignature.append("Ljava/lang/String;");
			sbSignature.append("Ljava/lang/String;");
			sbSignature.append("I)I");
		} else {
			sbSignature.append("Ljava/lang/String;");
			sbSignature.append(")V");
		}

		// addMethodref reuses an equal existing entry, so repeated calls to the same hook share
		// one constant.
		idxGW = cpg.addMethodref(gwClasss, gwMethod, sbSignature.toString());

		return idxGW;
	}

	/**
	 * The last parameter follows the return type: an int method gives
	 * (Ljava/lang/Object;ILjava/lang/String;Ljava/lang/String;Ljava/lang/String;II)V, while void,
	 * object and array returns all use Ljava/lang/Object;.
	 */
	private int methodEndRef(String gwClass, String gwMethod) {

		int idxGW = 0;

		StringBuffer sbSignature = new StringBuffer();

		sbSignature.append("(");
		sbSignature.append("Ljava/lang/Object;"); // This
		sbSignature.append(Type.INT.getSignature());// CallType
		sbSignature.append("Ljava/lang/String;"); // Signature
		sbSignature.append("Ljava/lang/String;"); // ClassMethodName
		sbSignature.append("Ljava/lang/String;"); // ParamSignature
		sbSignature.append("I"); // PushedId

		// return value
		switch (this.returnType.getType()) {
		case T_BOOLEAN:
			sbSignature.append("Z");
			break;

		case T_CHAR:
			sbSignature.append("C");
			break;

		case T_FLOAT:
			sbSignature.append("F");
			break;

		case T_DOUBLE:
			sbSignature.append("D");
			break;

		case T_BYTE:
			sbSignature.append("B");
			break;

		case T_SHORT:
			sbSignature.append("S");
			break;

		case T_INT:
			sbSignature.append("I");
			break;

		case T_LONG:
			sbSignature.append("J");
			break;

		default:
			sbSignature.append("Ljava/lang/Object;");
			break;

		}
		sbSignature.append(")V");

		idxGW = cpg.addMethodref(gwClass, gwMethod, sbSignature.toString());

		return idxGW;
	}

}
