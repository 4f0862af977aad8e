/*
 * Rewrites a class so that its no-argument getInputStream and getOutputStream methods and its
 * concrete close methods call static methods of the socket delegator class named in Constants just
 * before each return. rewriteClass puts the class and a ConstantPoolGen copied from its pool in
 * static fields, and the three hook helpers read these while rebuilding a method. rewriteClass
 * then writes the rebuilt methods back through the getMethods array and serializes the class with
 * the pool that now holds the new method references.
 */
package com.dalrimex.j2ee.agent.bcel;

import com.dalrimex.j2ee.agent.Constants;

import org.apache.bcel.classfile.JavaClass;
import org.apache.bcel.classfile.Method;
import org.apache.bcel.generic.ALOAD;
import org.apache.bcel.generic.ClassGen;
import org.apache.bcel.generic.ConstantPoolGen;
import org.apache.bcel.generic.INVOKESTATIC;
import org.apache.bcel.generic.InstructionHandle;
import org.apache.bcel.generic.InstructionList;
import org.apache.bcel.generic.LocalVariableGen;
import org.apache.bcel.generic.MethodGen;

public class StreamHookInjector {
	/**
	 * Hold the class being rewritten and its growing pool for the length of one rewriteClass call;
	 * the helpers reach them only through these fields.
	 */
	private static JavaClass sourceClass = null;
	private static ConstantPoolGen constantPool = null;
	
	public static byte[] rewriteClass(final JavaClass jc)
	{
		sourceClass = jc;
		constantPool = new ConstantPoolGen(sourceClass.getConstantPool());
				
		Method[] methods = sourceClass.getMethods();
		
		for(int i=0; i < methods.length; i++)
		{
			// Stream getters are matched on name and exact signature, so only the no-argument
			// overloads returning java.io streams are hooked; close is matched on name alone.
			if("getInputStream".equals(methods[i].getName()) && methods[i].getSignature().equals("()Ljava/io/InputStream;"))
			{
				methods[i] = addInputStreamHook(methods[i]); 
			}
			else if("getOutputStream".equals(methods[i].getName()) && methods[i].getSignature().equals("()Ljava/io/OutputStream;"))
			{
				methods[i] = addOutputStreamHook(methods[i]);
			}			
			else if("close".equals(methods[i].getName()) && !methods[i].isAbstract() && !methods[i].isNative())
			{
				methods[i] = addCloseHook(methods[i]);
			}
		}
		
		// The rebuilt JavaClass takes the updated method array, and the finalized pool must be
		// taken after all helpers ran, since each one adds a method reference.
		sourceClass = new ClassGen(sourceClass).getJavaClass();		
		sourceClass.setConstantPool(constantPool.getFinalConstantPool());
		
		return sourceClass.getBytes();
	}
	
	private static Method addInputStreamHook(final Method method)
	{
		MethodGen mGen = new MethodGen(method, sourceClass.getClassName(), constantPool);
		LocalVariableGen[] localVars = mGen.getLocalVariables();
		InstructionList list = mGen.getInstructionList();

		final InstructionHandle[] handles = list.getInstructionHandles();

		for (int i = 0; i < handles.length; i++)
		{
			if (handles[i].getInstruction().getName().endsWith("return")) 
			{
				// The stream about to be returned stays on the operand stack beneath the pushed
				// local, so the delegator's descriptor decides whether it is passed in and what is
				// left for the return.
				INVOKESTATIC inst = new INVOKESTATIC(constantPool.addMethodref(Constants.socketDelegatorClassName, 
						Constants.socketDelegatorGetInputStreamMethodName, Constants.socketDelegatorGetInputStreamMethodSig));
				
				InstructionList pl = new InstructionList();
				// localVars[0] is the first local, normally this in an instance method.
				pl.append(new ALOAD(localVars[0].getIndex()));
				pl.append(inst);
				list.insert(handles[i], pl);
			} 
		}
		
		// Limits are recomputed because the hook pushes an extra value at each return.
		mGen.setMaxStack();
		mGen.setMaxLocals();
		Method newMethod = mGen.getMethod();
		list.dispose();

		return newMethod;
	}
	
	
	private static Method addOutputStreamHook(final Method method)
	{
		MethodGen mGen = new MethodGen(method, sourceClass.getClassName(), constantPool);
		LocalVariableGen[] localVars = mGen.getLocalVariables();
		InstructionList list = mGen.getInstructionList();

		final InstructionHandle[] handles = list.getInstructionHandles();

		for (int i = 0; i < handles.length; i++)
		{
			if (handles[i].getInstruction().getName().endsWith("return")) 
			{
				// Same pattern as the input hook, with the delegator's output stream method and
				// signature.
				INVOKESTATIC inst = new INVOKESTATIC(constantPool.addMethodref(Constants.socketDelegatorClassName, 
						Constants.socketDelegatorGetOutStreamMethodName,Constants.socketDelegatorGetOutputStreamMethodSig));
				
				InstructionList pl = new InstructionList();
				pl.append(new ALOAD(localVars[0].getIndex()));
				pl.append(inst);
				list.insert(handles[i], pl);
			} 
		}
		
		mGen.setMaxStack();
		mGen.setMaxLocals();
		Method newMethod = mGen.getMethod();
		list.dispose();

		return newMethod;
	}

	private static Method addCloseHook(final Method method)
	{
		MethodGen mGen = new MethodGen(method, sourceClass.getClassName(), constantPool);
		LocalVariableGen[] localVars = mGen.getLocalVariables();
		InstructionList list = mGen.getInstructionList();

		final InstructionHandle[] handles = list.getInstructionHandles();

		for (int i = 0; i < handles.length; i++)
		{
			if (handles[i].getInstruction().getName().endsWith("return")) 
			{
				// The close call takes only the pushed Object and returns nothing, so whatever a
				// non-void close was about to return stays on the stack for its return.
				INVOKESTATIC inst = new INVOKESTATIC(constantPool.addMethodref(Constants.socketDelegatorClassName, "close", "(Ljava/lang/Object;)V"));
				
				InstructionList pl = new InstructionList();
				pl.append(new ALOAD(localVars[0].getIndex()));
				pl.append(inst);
				list.insert(handles[i], pl);
			} 
		}
		
		mGen.setMaxStack();
		mGen.setMaxLocals();
		Method newMethod = mGen.getMethod();
		// The list is disposed only after getMethod has built the new Method from it.
		list.dispose();

		return newMethod;
	}

}
