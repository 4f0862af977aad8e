package com.dalrimex.j2ee.agent.bcel.fetch;

import org.apache.bcel.classfile.JavaClass;
import org.apache.bcel.classfile.Method;
import org.apache.bcel.generic.ALOAD;
import org.apache.bcel.generic.ASTORE;
import org.apache.bcel.generic.ClassGen;
import org.apache.bcel.generic.ConstantPoolGen;
import org.apache.bcel.generic.ILOAD;
import org.apache.bcel.generic.INVOKESPECIAL;
import org.apache.bcel.generic.INVOKESTATIC;
import org.apache.bcel.generic.ISTORE;
import org.apache.bcel.generic.Instruction;
import org.apache.bcel.generic.InstructionConstants;
import org.apache.bcel.generic.InstructionHandle;
import org.apache.bcel.generic.InstructionList;
import org.apache.bcel.generic.InstructionTargeter;
import org.apache.bcel.generic.LocalVariableGen;
import org.apache.bcel.generic.MethodGen;
import org.apache.bcel.generic.TargetLostException;

public class DefineClassRewriter {
	private ConstantPoolGen constantPoolGen;
	private JavaClass javaClass;
	/**
	 * Shared by defineClass, defineClass0 and preProcess: name, bytes, offset, length and
	 * ProtectionDomain, returning Class.
	 */
	public final static String DEFINE_CLASS_DESCRIPTOR = "(Ljava/lang/String;[BIILjava/security/ProtectionDomain;)Ljava/lang/Class;";
	public DefineClassRewriter(JavaClass javaClass){
		this.javaClass = javaClass;
		constantPoolGen = new ConstantPoolGen(javaClass.getConstantPool());
	}
	
	public byte[] transform(){
		Method[] methods = javaClass.getMethods();
		Method copiedMethod;
		Method newMethod = null;
		Method defineClass = null;

		for(int i = 0; i < methods.length; i++){
			// Only the exact five-argument overload is matched; other defineClass overloads stay
			// as they are.
			if("defineClass".equals(methods[i].getName()) && methods[i].getSignature().equals(DEFINE_CLASS_DESCRIPTOR)){
				defineClass = methods[i];
				// The copy keeps the original's local variable table, which createPreProcessBody
				// uses to find the argument slots.
				copiedMethod = methods[i].copy(constantPoolGen.getConstantPool());
				copiedMethod.setNameIndex(constantPoolGen.addUtf8("preProcess"));		
				newMethod = createPreProcessBody(copiedMethod);
			}
		}
	
		// With no matching method, the class is written back with only its constant pool replaced.
		if(newMethod != null){
			ClassGen classGen = new ClassGen(javaClass);
			classGen.addMethod(newMethod);
			classGen.replaceMethod(defineClass, redirectDefineClass(defineClass));			
			javaClass = classGen.getJavaClass();
		}
		// Must run after every addUtf8 and addMethodref call, or indices used by the new methods
		// would point past the written pool.
		javaClass.setConstantPool(constantPoolGen.getFinalConstantPool());
		return javaClass.getBytes();
	}

	/**
	 * Replace calls to defineClass0 in ClassLoader with calls to preProcess
	 */
	public Method redirectDefineClass(Method source){
		MethodGen mGen = new MethodGen(source,javaClass.getClassName(),constantPoolGen);
		
		InstructionList root = mGen.getInstructionList();
		InstructionHandle[] handles = root.getInstructionHandles();
		String pattern = null;
		InstructionHandle current = null;
		// constant pool index of java.lang.ClassLoader.preProcess
		int secureClassLoaderIndex = constantPoolGen.addMethodref("java/lang/ClassLoader", "preProcess", DEFINE_CLASS_DESCRIPTOR);
		INVOKESPECIAL secureClassLoader = new INVOKESPECIAL(secureClassLoaderIndex);
		for(int i =0; i < handles.length; i++){
			current = handles[i];
			Instruction inst = handles[i].getInstruction();
			pattern = inst.toString(constantPoolGen.getFinalConstantPool());
			if(inst.getName().equalsIgnoreCase("INVOKESPECIAL")){
				// preProcess has the same descriptor as defineClass0, so the arguments already on
				// the stack are consumed unchanged.
				if(pattern.indexOf("java/lang/ClassLoader/defineClass0") >= 0){
					//replace call to defineClass0
					root.insert(current,secureClassLoader);
					try{
						root.delete(current);
					}
					catch(TargetLostException tle){
						tle.printStackTrace();
					}
				}
			}
		}
		mGen.setMaxStack();
		mGen.setMaxLocals();			
		Method method = mGen.getMethod();

		// cleanup
		root.dispose();
		return method;

	}
	
	
	/**
	 * Build the body of the preProcess method: pass the class bytes through
	 * ClassLoaderPreProcessor, then call defineClass0 with the result
	 */
	public Method createPreProcessBody(Method source){
		MethodGen mGen = new MethodGen(source,javaClass.getClassName(),constantPoolGen);
		// Assumes the local variable table lists this, name, b, off, len and pd in slots 0 to 5,
		// in that order; every load and store below depends on it.
		LocalVariableGen[] localVariables = mGen.getLocalVariables();
		InstructionList sub = new InstructionList();
		int index = 0;
		
		int doPreProcessIndex = constantPoolGen.addMethodref("com/dalrimex/j2ee/agent/preprocessor/ClassLoaderPreProcessor", 
				"preProcess", "(Ljava/lang/ClassLoader;Ljava/lang/String;[BII)[B");
		sub.append(new ALOAD(localVariables[0].getIndex()));
		sub.append(new ALOAD(localVariables[1].getIndex()));
		// refer to the b[] argument				
		sub.append(new ALOAD(localVariables[2].getIndex()));
		sub.append(new ILOAD(localVariables[3].getIndex()));
		sub.append(new ILOAD(localVariables[4].getIndex()));
		
		// call the preprocessor, resulting byte array on stack
		sub.append(new INVOKESTATIC(doPreProcessIndex));
		// replace b with returned byte array
		sub.append(new ASTORE(localVariables[2].getIndex()));
		
		// The rewritten array can differ in size, so len is recomputed from it while off is kept.
		// For example, 1000 bytes grown to 1200 gives len 1200 at the original off.
		index = constantPoolGen.addMethodref("com/dalrimex/j2ee/agent/preprocessor/ClassLoaderPreProcessor", 
				"getClassLen", "([B)I");					
		// index to defineClass0
		int  defineClassIndex = constantPoolGen.addMethodref("java/lang/ClassLoader", "defineClass0", DEFINE_CLASS_DESCRIPTOR);
		// get class length
		sub.append(new ALOAD(localVariables[2].getIndex()));
		// Call get class len, result on stack
		sub.append(new INVOKESTATIC(index));
		// store class len;
		sub.append(new ISTORE(localVariables[4].getIndex()));

		//	 defineClass0(name, b, off, len, pd);
		// reference to this	
		sub.append(new ALOAD(localVariables[0].getIndex()));
		// reference to name;
		sub.append(new ALOAD(localVariables[1].getIndex()));
		//reference to b
		sub.append(new ALOAD(localVariables[2].getIndex()));
		// reference to off
		sub.append(new ILOAD(localVariables[3].getIndex()));
		// reference to len
		sub.append(new ILOAD(localVariables[4].getIndex()));
		// reference to pd
		sub.append(new ALOAD(localVariables[5].getIndex()));

		// call defineClass0
		// consume all the args off the stack,  result on stack				
		sub.append(new INVOKESPECIAL(defineClassIndex));//defineClass0
		// got result back, return it
		sub.append(InstructionConstants.ARETURN);		
				
		// empty the body list
		InstructionList body = mGen.getInstructionList();
		InstructionHandle[] handles = body.getInstructionHandles();
		InstructionHandle current = null;
		for(int i =0; i < handles.length; i++){
			try{
				current = handles[i];
				body.delete(current);							
			}
			// something is still pointing at me
			catch(TargetLostException tle){
				// Branches and handler ranges still pointing at removed handles are cleared to
				// null, so nothing refers into the emptied body.
				InstructionHandle[] targets = tle.getTargets();
				for(int ii = 0; ii < targets.length; ii++){
					InstructionTargeter[] targeters = targets[ii].getTargeters();
					for(int iii = 0; iii < targeters.length; iii++){
						targeters[iii].updateTarget(targets[ii],null);
					}
				}
			}
		}
		// Removes line numbers and handlers that referred to the discarded instructions.
		mGen.removeLineNumbers();
		mGen.removeExceptionHandlers();
		
		InstructionList il = mGen.getInstructionList();
		// The list is empty here, so sub becomes the whole body.
		il.insert(sub);		
		mGen.setMaxStack();
		mGen.setMaxLocals();
		Method method = mGen.getMethod();

		// cleanup
		sub.dispose();

		return method;
	}
	
}
