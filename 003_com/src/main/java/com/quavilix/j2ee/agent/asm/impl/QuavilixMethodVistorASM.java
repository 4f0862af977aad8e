/*
 * Emits bytecode around an instrumented method so each call reports to the tracing gateway. The
 * calls must come in order: an enter method first, which marks startFinally and stores the int
 * from the begin call in a new local; onMethodEnd before each return, which reads that local back;
 * and onMethodTryCatch once after the body, which closes the range opened at startFinally.
 * LocalVariablesSorter supplies newLocal, so injected locals get slots apart from the method's
 * own.
 */
package com.quavilix.j2ee.agent.asm.impl;

import com.quavilix.j2ee.agent.ClassDesc;
import com.quavilix.j2ee.agent.util.AsmUtilV2;
import com.quavilix.org.objectweb.asm.Label;
import com.quavilix.org.objectweb.asm.MethodVisitor;
import com.quavilix.org.objectweb.asm.Opcodes;
import com.quavilix.org.objectweb.asm.Type;
import com.quavilix.org.objectweb.asm.commons.LocalVariablesSorter;

/**
 * Wraps a method body with tracing calls: a begin call on entry, an end call before each return,
 * and a catch-all handler that reports the throwable and rethrows it. Every call descriptor comes
 * from QuavilixSignature.
 */
public class QuavilixMethodVistorASM extends LocalVariablesSorter implements Opcodes
{
	/**
	 * Slot of the local holding the int returned by the begin call; pushMethodEnd reloads it as
	 * the end call's depth argument, so it only has meaning after an enter method ran.
	 */
	int quavilixCallDepth1;
	ClassDesc classDesc;
	/**
	 * Start of the range covered by the catch-all handler; the enter methods place it before their
	 * begin call, so that call lies inside the protected range too.
	 */
	Label startFinally=new Label();

	/**
	 * classDesc.access and classDesc.desc are used as the method's access flags and descriptor;
	 * LocalVariablesSorter uses them to find the first slot past this and the arguments.
	 */
	public QuavilixMethodVistorASM(MethodVisitor mv, ClassDesc classDesc) 
	{
		super(Opcodes.ASM5,classDesc.access, classDesc.desc, mv);
		this.classDesc=classDesc;
	}

	/**
	 * Return type parsed from the descriptor, e.g. "(I)J" gives the long type; onMethodEnd uses it
	 * to size the local that holds the return value.
	 */
	public Type getReternType() 
	{
		return Type.getReturnType(classDesc.desc);
	}

	public int getRetern() 
	{
		return Type.getReturnType(classDesc.desc).getSort();
	}
	/**
	 * Begins a servlet trace: pushes this, eleType, slots 1 and 2 loaded as references, the three
	 * method strings and 1, matching HTTP._SIGNATURE, then keeps the int result in
	 * quavilixCallDepth1. It fits only instance methods whose first two parameters are objects.
	 */
	protected void onHttpServiceEntryMethodEnter(int eleType) 
	{
		mv.visitLabel(startFinally);
		mv.visitVarInsn(ALOAD, 0);
		mv.visitLdcInsn(eleType);
		mv.visitVarInsn(ALOAD, 1);
		mv.visitVarInsn(ALOAD, 2);
		mv.visitLdcInsn(classDesc.getMethodDeclar());
		mv.visitLdcInsn(classDesc.getMethodDesc());
		mv.visitLdcInsn(classDesc.getParameterDesc());
		mv.visitInsn(ICONST_1);
		mv.visitMethodInsn(INVOKESTATIC, QuavilixSignature.HTTP._CLASS_NAME, QuavilixSignature.HTTP._METHOD,QuavilixSignature.HTTP._SIGNATURE,false);
		quavilixCallDepth1=newLocal(Type.INT_TYPE);
		mv.visitVarInsn(ISTORE,quavilixCallDepth1);
	}
	
	
	/**
	 * Pushes the first argument, the three method strings and the constant 1, then calls the
	 * traceBegin overload whose third parameter matches that argument's type; the receiver and
	 * eleType must already be on the stack, as onMethodEnter arranges.
	 */
	private void pushMethodEnter()
	{
		Type [] args=Type.getArgumentTypes(classDesc.desc);
		// With no arguments a null is passed to the Object overload.
		if(args.length==0)
		{
			AsmUtilV2.pushNull(mv);
			mv.visitLdcInsn(classDesc.getMethodDeclar());
			mv.visitLdcInsn(classDesc.getMethodDesc());
			mv.visitLdcInsn(classDesc.getParameterDesc());
			mv.visitInsn(ICONST_1);
			mv.visitMethodInsn(INVOKESTATIC, QuavilixSignature.TRACE_START._CLASS_NAME, QuavilixSignature.TRACE_START._METHOD,QuavilixSignature.TRACE_START._SIGNATURE_OBJECT,false);
			return;
		}
		
		int type=args[0].getSort();
		// Slot 0 holds this in instance methods, so the first argument sits at 1 there and at 0 in
		// static ones; e.g. a static "(JI)V" loads slot 0 with LLOAD and calls the long overload.
		int index=AsmUtilV2.isStatic(classDesc.access)?0:1;
		switch(type)
		{
			case Type.SHORT:			
				mv.visitVarInsn(ILOAD, index);
				mv.visitLdcInsn(classDesc.getMethodDeclar());
				mv.visitLdcInsn(classDesc.getMethodDesc());
				mv.visitLdcInsn(classDesc.getParameterDesc());	
				mv.visitInsn(ICONST_1);
				mv.visitMethodInsn(INVOKESTATIC, QuavilixSignature.TRACE_START._CLASS_NAME, QuavilixSignature.TRACE_START._METHOD,QuavilixSignature.TRACE_START._SIGNATURE_SHORT,false);
			break;
			
			case Type.CHAR:			
				mv.visitVarInsn(ILOAD, index);
				mv.visitLdcInsn(classDesc.getMethodDeclar());
				mv.visitLdcInsn(classDesc.getMethodDesc());
				mv.visitLdcInsn(classDesc.getParameterDesc());	
				mv.visitInsn(ICONST_1);
				mv.visitMethodInsn(INVOKESTATIC, QuavilixSignature.TRACE_START._CLASS_NAME, QuavilixSignature.TRACE_START._METHOD,QuavilixSignature.TRACE_START._SIGNATURE_CHAR,false);
			break;
			
			case Type.BOOLEAN:			
				mv.visitVarInsn(ILOAD, index);
				mv.visitLdcInsn(classDesc.getMethodDeclar());
				mv.visitLdcInsn(classDesc.getMethodDesc());
				mv.visitLdcInsn(classDesc.getParameterDesc());	
				mv.visitInsn(ICONST_1);
				mv.visitMethodInsn(INVOKESTATIC, QuavilixSignature.TRACE_START._CLASS_NAME, QuavilixSignature.TRACE_START._METHOD,QuavilixSignature.TRACE_START._SIGNATURE_BOOLEAN,false);
			break;
			
			
			case Type.BYTE:			
				mv.visitVarInsn(ILOAD, index);
				mv.visitLdcInsn(classDesc.getMethodDeclar());
				mv.visitLdcInsn(classDesc.getMethodDesc());
				mv.visitLdcInsn(classDesc.getParameterDesc());	
				mv.visitInsn(ICONST_1);
				mv.visitMethodInsn(INVOKESTATIC, QuavilixSignature.TRACE_START._CLASS_NAME, QuavilixSignature.TRACE_START._METHOD,QuavilixSignature.TRACE_START._SIGNATURE_BYTE,false);
			break;
			
			
			case Type.INT:	
				mv.visitVarInsn(ILOAD, index);
				mv.visitLdcInsn(classDesc.getMethodDeclar());
				mv.visitLdcInsn(classDesc.getMethodDesc());
				mv.visitLdcInsn(classDesc.getParameterDesc());
				mv.visitInsn(ICONST_1);
				mv.visitMethodInsn(INVOKESTATIC, QuavilixSignature.TRACE_START._CLASS_NAME, QuavilixSignature.TRACE_START._METHOD,QuavilixSignature.TRACE_START._SIGNATURE_INT,false);
			break;
			
			case Type.FLOAT:		
				mv.visitVarInsn(FLOAD, index);
				mv.visitLdcInsn(classDesc.getMethodDeclar());
				mv.visitLdcInsn(classDesc.getMethodDesc());
				mv.visitLdcInsn(classDesc.getParameterDesc());
				mv.visitInsn(ICONST_1);
				mv.visitMethodInsn(INVOKESTATIC, QuavilixSignature.TRACE_START._CLASS_NAME, QuavilixSignature.TRACE_START._METHOD,QuavilixSignature.TRACE_START._SIGNATURE_FLOAT,false);
			break;
			
			case Type.LONG:				
				mv.visitVarInsn(LLOAD, index);
				mv.visitLdcInsn(classDesc.getMethodDeclar());
				mv.visitLdcInsn(classDesc.getMethodDesc());
				mv.visitLdcInsn(classDesc.getParameterDesc());
				mv.visitInsn(ICONST_1);
				mv.visitMethodInsn(INVOKESTATIC, QuavilixSignature.TRACE_START._CLASS_NAME, QuavilixSignature.TRACE_START._METHOD,QuavilixSignature.TRACE_START._SIGNATURE_LONG,false);
			break;
			
			
			case Type.DOUBLE:		
				mv.visitVarInsn(DLOAD, index);
				mv.visitLdcInsn(classDesc.getMethodDeclar());
				mv.visitLdcInsn(classDesc.getMethodDesc());
				mv.visitLdcInsn(classDesc.getParameterDesc());
				mv.visitInsn(ICONST_1);
				mv.visitMethodInsn(INVOKESTATIC, QuavilixSignature.TRACE_START._CLASS_NAME, QuavilixSignature.TRACE_START._METHOD,QuavilixSignature.TRACE_START._SIGNATURE_DOUBLE,false);
			break;
			

			default: 
				mv.visitVarInsn(ALOAD, index);
				mv.visitLdcInsn(classDesc.getMethodDeclar());
				mv.visitLdcInsn(classDesc.getMethodDesc());
				mv.visitLdcInsn(classDesc.getParameterDesc());
				mv.visitInsn(ICONST_1);
				mv.visitMethodInsn(INVOKESTATIC, QuavilixSignature.TRACE_START._CLASS_NAME, QuavilixSignature.TRACE_START._METHOD,QuavilixSignature.TRACE_START._SIGNATURE_OBJECT,false);
			break;
		}	
	}
	/**
	 * Pushes the receiver, or null for a static method, and eleType as the first two traceBegin
	 * arguments, then stores the returned int for the end calls.
	 */
	protected void onMethodEnter(int eleType) 
	{
		mv.visitLabel(startFinally);

		//----------------- PARAM  Push used filed
		if(AsmUtilV2.isStatic(classDesc .access))//static method
			AsmUtilV2.pushNull(mv);
		else 
			mv.visitVarInsn(ALOAD,0);
		mv.visitLdcInsn(eleType);
		//----------------- Push the Method Enter
		pushMethodEnter();
		quavilixCallDepth1=newLocal(Type.getType(Integer.class));
		mv.visitVarInsn(ISTORE,quavilixCallDepth1);
	}
	
	/**
	 * Pushes the six arguments shared by the normal-return traceEnd overloads: receiver or null,
	 * eleType, the three method strings and the stored depth; the caller adds the seventh.
	 */
	private void pushMethodEnd(int eleType)
	{
		if(AsmUtilV2.isStatic(classDesc.access)) //static method
			AsmUtilV2.pushNull(mv);
		else 
           mv.visitVarInsn(ALOAD,0);
		mv.visitLdcInsn(eleType);
		mv.visitLdcInsn(classDesc.getMethodDeclar());
		mv.visitLdcInsn(classDesc.getMethodDesc());
		mv.visitLdcInsn(classDesc.getParameterDesc());
		mv.visitVarInsn(ILOAD,quavilixCallDepth1);
	}
	/**
	 * Meant to run just before a return instruction, with the return value on top of the stack;
	 * retrunType is a Type sort such as getRetern() yields.
	 */
	protected void onMethodEnd(int eleType,int retrunType)
	{	
		if(retrunType==Type.VOID) // Retern void
		{
			pushMethodEnd(eleType);
			// A void method has no value to report, so an empty string fills the Object parameter
			// of the void descriptor.
			mv.visitLdcInsn("");
			mv.visitMethodInsn(INVOKESTATIC, QuavilixSignature.TRACE_NP_END._CLASS_NAME, QuavilixSignature.TRACE_NP_END.METHOD,QuavilixSignature.TRACE_NP_END._SIGNATURE_VOID,false);
		}
		else
		{
			// The value moves into a new local because the six pushed arguments would otherwise
			// sit above it; after the call it is loaded again so the return instruction still
			// finds it. For an int: ISTORE n, six arguments, ILOAD n, traceEnd(...II)V, ILOAD n.
			// Sizing the local by return type gives long and double their two slots.
			int index=newLocal(getReternType());
			switch(retrunType)
			{	
				case Type.BOOLEAN://BOOLEAN
					mv.visitVarInsn(ISTORE, index);
					pushMethodEnd(eleType);
					mv.visitVarInsn(ILOAD, index);
					mv.visitMethodInsn(INVOKESTATIC, QuavilixSignature.TRACE_NP_END._CLASS_NAME, QuavilixSignature.TRACE_NP_END.METHOD,QuavilixSignature.TRACE_NP_END._SIGNATURE_BOOLEAN,false);
					mv.visitVarInsn(ILOAD, index);
				break;
				case Type.CHAR://CHAR
					mv.visitVarInsn(ISTORE, index);
					pushMethodEnd(eleType);
					mv.visitVarInsn(ILOAD, index);
					mv.visitMethodInsn(INVOKESTATIC, QuavilixSignature.TRACE_NP_END._CLASS_NAME, QuavilixSignature.TRACE_NP_END.METHOD,QuavilixSignature.TRACE_NP_END._SIGNATURE_CHAR,false);
					mv.visitVarInsn(ILOAD, index);
				break;
				case Type.BYTE://BYTE
					mv.visitVarInsn(ISTORE, index);
					pushMethodEnd(eleType);
					mv.visitVarInsn(ILOAD, index);
					mv.visitMethodInsn(INVOKESTATIC, QuavilixSignature.TRACE_NP_END._CLASS_NAME, QuavilixSignature.TRACE_NP_END.METHOD,QuavilixSignature.TRACE_NP_END._SIGNATURE_BYTE,false);
					mv.visitVarInsn(ILOAD, index);
				break;
				case Type.SHORT://SHORT
					mv.visitVarInsn(ISTORE, index);
					pushMethodEnd(eleType);
					mv.visitVarInsn(ILOAD, index);
					mv.visitMethodInsn(INVOKESTATIC, QuavilixSignature.TRACE_NP_END._CLASS_NAME, QuavilixSignature.TRACE_NP_END.METHOD,QuavilixSignature.TRACE_NP_END._SIGNATURE_SHORT,false);
					mv.visitVarInsn(ILOAD, index);
				break;
				case Type.INT://INT
					mv.visitVarInsn(ISTORE, index);
					pushMethodEnd(eleType);
					mv.visitVarInsn(ILOAD, index);
					mv.visitMethodInsn(INVOKESTATIC, QuavilixSignature.TRACE_NP_END._CLASS_NAME, QuavilixSignature.TRACE_NP_END.METHOD,QuavilixSignature.TRACE_NP_END._SIGNATURE_INT,false);
					mv.visitVarInsn(ILOAD, index);
				break;
				case Type.FLOAT://FLOAT
					mv.visitVarInsn(FSTORE, index);
					pushMethodEnd(eleType);
					mv.visitVarInsn(FLOAD, index);
					mv.visitMethodInsn(INVOKESTATIC, QuavilixSignature.TRACE_NP_END._CLASS_NAME, QuavilixSignature.TRACE_NP_END.METHOD,QuavilixSignature.TRACE_NP_END._SIGNATURE_FLOAT,false);
					mv.visitVarInsn(FLOAD, index);
				break;
				case Type.LONG://LONG
					mv.visitVarInsn(LSTORE, index);
					pushMethodEnd(eleType);
					mv.visitVarInsn(LLOAD, index);
					mv.visitMethodInsn(INVOKESTATIC, QuavilixSignature.TRACE_NP_END._CLASS_NAME, QuavilixSignature.TRACE_NP_END.METHOD,QuavilixSignature.TRACE_NP_END._SIGNATURE_LONG,false);
					mv.visitVarInsn(LLOAD, index);
				break;
				
				case Type.DOUBLE://DOUBLE
					mv.visitVarInsn(DSTORE, index);
					pushMethodEnd(eleType);
					mv.visitVarInsn(DLOAD, index);
					mv.visitMethodInsn(INVOKESTATIC, QuavilixSignature.TRACE_NP_END._CLASS_NAME, QuavilixSignature.TRACE_NP_END.METHOD,QuavilixSignature.TRACE_NP_END._SIGNATURE_DOUBLUE,false);
					mv.visitVarInsn(DLOAD, index);
				break;
				
				// Objects and arrays share the reference store and the Object overload.
				default:
					mv.visitVarInsn(ASTORE, index);
					pushMethodEnd(eleType);
					mv.visitVarInsn(ALOAD, index);
					mv.visitMethodInsn(INVOKESTATIC, QuavilixSignature.TRACE_NP_END._CLASS_NAME, QuavilixSignature.TRACE_NP_END.METHOD,QuavilixSignature.TRACE_NP_END._SIGNATURE_OBJECT,false);
					mv.visitVarInsn(ALOAD, index);
				break;
		    }
		}
	}	
	/**
	 * Adds a catch-all handler whose range runs from startFinally up to the handler itself, so it
	 * must be emitted after the whole body; the handler reports the throwable through the
	 * Throwable-taking traceEnd and then rethrows it.
	 */
	protected void onMethodTryCatch(int   eleType)
	{	
		Label endFinally = new Label();
		// A null type makes the handler catch every throwable, as a finally block does.
		mv.visitTryCatchBlock(startFinally,endFinally,endFinally,null);
		mv.visitLabel(endFinally);
		// On handler entry the stack holds the caught throwable; a copy is saved in a local for
		// both the report and the rethrow.
		mv.visitInsn(DUP);
		int errIdx =newLocal(Type.getType(Throwable.class));
		mv.visitVarInsn(ASTORE, errIdx);
		if(AsmUtilV2.isStatic(classDesc.access)) //static method
			AsmUtilV2.pushNull(mv);
		else 
           mv.visitVarInsn(ALOAD,0);
		mv.visitLdcInsn(eleType);
		mv.visitLdcInsn(classDesc.getMethodDeclar());
		mv.visitLdcInsn(classDesc.getMethodDesc());
		mv.visitLdcInsn(classDesc.getParameterDesc());
		mv.visitVarInsn(ALOAD, errIdx);
		mv.visitInsn(ICONST_M1);
		mv.visitMethodInsn(INVOKESTATIC, QuavilixSignature.TRACE_EP_END._CLASS_NAME, QuavilixSignature.TRACE_EP_END.METHOD,QuavilixSignature.TRACE_EP_END._SIGNATURE,false);
		int quavilix_is_rejected = newLocal(Type.INT_TYPE);
		mv.visitVarInsn(ISTORE,quavilix_is_rejected);
		mv.visitVarInsn(ILOAD,quavilix_is_rejected);
		// Rethrows the same throwable, so callers see the original exception after it has been
		// reported.
		mv.visitVarInsn(ALOAD, errIdx);
		mv.visitInsn(ATHROW);
	}
}
