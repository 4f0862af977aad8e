/*
 * Instruments a socket-like class so that its stream getters and close methods pass the receiver
 * to a static delegator. patchSocketIO keeps the class and a ConstantPoolGen in static fields and
 * hands each matching concrete method to a helper. Each helper inserts, before every return, a
 * load of the receiver and a static call, adding its method ref to the shared pool. That pool is
 * finalised onto the class at the end, so one patchSocketIO call must finish before the next
 * starts.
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

public class SocketIOFetch{

	/**
	 * Class being patched. It is reset at the start of each patchSocketIO call, and the helpers
	 * read it for the owning class name.
	 */
	private static JavaClass javaClass = null; 
	/**
	 * Pool shared by all helpers during one patchSocketIO call.
	 */
	private static ConstantPoolGen cpg = null; 
	public static byte[] patchSocketIO(JavaClass inputClass){
		javaClass = inputClass;


		cpg = new ConstantPoolGen(javaClass.getConstantPool());

        Method[] allMethod = javaClass.getMethods();

		// getInputStream and getOutputStream match only the no-arg form with their exact return
		// type. Any close that is neither abstract nor native matches, whatever its signature.
		for(int i=0;i<allMethod.length;i++){
			if("getInputStream".equals(allMethod[i].getName()) &&
				allMethod[i].getSignature().equals("()Ljava/io/InputStream;") && !allMethod[i].isAbstract() && !allMethod[i].isNative()){
				allMethod[i] = inputStreamPatch(allMethod[i]);
			}else if("getOutputStream".equals(allMethod[i].getName()) && 
				allMethod[i].getSignature().equals("()Ljava/io/OutputStream;") && !allMethod[i].isAbstract() && !allMethod[i].isNative()){
				allMethod[i] = outputStreamPatch(allMethod[i]);
			}else if("close".equals(allMethod[i].getName()) && !allMethod[i].isAbstract() && !allMethod[i].isNative()){
				allMethod[i] = closePatch(allMethod[i]);
			}
		}
		ClassGen cg = new ClassGen(javaClass);
		javaClass = cg.getJavaClass();
		
		// Set last, after every helper has added its ref, so the written pool holds all inserted
		// constants.
		javaClass.setConstantPool(cpg.getFinalConstantPool());

		return javaClass.getBytes();
	}

	/**
	 * Before each return, pushes the receiver and calls the delegator's input-stream method. The
	 * original return value is still below the receiver on the stack, so the delegator's signature
	 * decides what the areturn hands back; it must leave exactly one InputStream there.
	 */
	private static Method inputStreamPatch(Method method){
		MethodGen mg = new MethodGen(method, javaClass.getClassName(), cpg);
		LocalVariableGen[] lvg = mg.getLocalVariables();
		InstructionList il = mg.getInstructionList();

		INVOKESTATIC invokeMethod = null;
		InstructionHandle[] ihAll = il.getInstructionHandles();
		for(int i=0;i<ihAll.length;i++){
			if(ihAll[i].getInstruction().getName().endsWith("return")){
				// The ref is added once per return. addMethodref returns the existing index for a
				// repeated entry, so the pool gets a single entry.
				invokeMethod = new INVOKESTATIC(cpg.addMethodref(Constants.socketDelegatorClassName, Constants.socketDelegatorGetInputStreamMethodName, Constants.socketDelegatorGetInputStreamMethodSig));
				InstructionList ilReplace = new InstructionList();
				ilReplace.append(new ALOAD(lvg[0].getIndex()));
				ilReplace.append(invokeMethod);
				InstructionHandle ihFirst = il.insert(ihAll[i], ilReplace);
				// Redirecting after inserting makes branches that aimed at the return land on the
				// pushed receiver, so they run the delegator call too.
				il.redirectBranches(ihAll[i], ihFirst);
			}
		}
		// One extra value is pushed, so the stack depth must be recomputed.
		mg.setMaxStack();
		mg.setMaxLocals();

		Method newMethod = mg.getMethod();
		il.dispose();
		return newMethod;
	}

	/**
	 * Works like inputStreamPatch but calls the delegator's output-stream method. Its signature
	 * must likewise leave one OutputStream for the return.
	 */
	private static Method outputStreamPatch(Method method){
		MethodGen mg = new MethodGen(method, javaClass.getClassName(), cpg);
		LocalVariableGen[] lvg = mg.getLocalVariables();

		InstructionList il = mg.getInstructionList();

		INVOKESTATIC invokeMethod = null;
		InstructionHandle[] ihAll = il.getInstructionHandles();
		for(int i=0;i<ihAll.length;i++){
			if(ihAll[i].getInstruction().getName().endsWith("return")){
				invokeMethod = new INVOKESTATIC(cpg.addMethodref(Constants.socketDelegatorClassName, Constants.socketDelegatorGetOutStreamMethodName, Constants.socketDelegatorGetOutputStreamMethodSig));
				InstructionList ilReplace = new InstructionList();
				ilReplace.append(new ALOAD(lvg[0].getIndex()));
				ilReplace.append(invokeMethod);
				InstructionHandle ihFirst = il.insert(ihAll[i], ilReplace);
				il.redirectBranches(ihAll[i], ihFirst);
			}
		}
		mg.setMaxStack();
		mg.setMaxLocals();
		Method newMethod = mg.getMethod();			
		il.dispose();
		return newMethod;

	}
	/**
	 * The call takes the receiver as an Object and returns void. It consumes only what it pushed,
	 * so whatever the return instruction expects stays as it was.
	 */
	private static Method closePatch(Method method){
		MethodGen mg = new MethodGen(method, javaClass.getClassName(), cpg);

		LocalVariableGen[] lvg = mg.getLocalVariables();
		InstructionList il = mg.getInstructionList();

		INVOKESTATIC invokeMethod = null;
		InstructionHandle[] ihAll = il.getInstructionHandles();
		for(int i=0;i<ihAll.length;i++){
			if(ihAll[i].getInstruction().getName().endsWith("return")){
				invokeMethod = new INVOKESTATIC(cpg.addMethodref(Constants.socketDelegatorClassName, "close", "(Ljava/lang/Object;)V"));
				InstructionList ilReplace = new InstructionList();
				ilReplace.append(new ALOAD(lvg[0].getIndex()));
				ilReplace.append(invokeMethod);
				InstructionHandle ihFirst = il.insert(ihAll[i], ilReplace);
				il.redirectBranches(ihAll[i], ihFirst);
			}
		}
		mg.setMaxStack();
		mg.setMaxLocals();
		Method newMethod = mg.getMethod();			
		il.dispose();
		return newMethod;
	}
}
