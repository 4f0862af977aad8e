/*
 * Rewrites a ClassLoader class so that class bytes pass through ClassLoaderPreProcessor before
 * they are defined. weave finds the five-argument defineClass and copies it as a new method,
 * preProcess, carrying the seven-argument defineClass0 descriptor. It replaces that copy's body
 * with a preprocessing call followed by defineClass0. It then rewires the original defineClass so
 * its defineClass0 call goes to preProcess instead. All edits share one ConstantPoolGen, whose
 * final pool is written back before the bytes are produced.
 */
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
import org.apache.bcel.generic.InstructionConstants;
import org.apache.bcel.generic.InstructionHandle;
import org.apache.bcel.generic.InstructionList;
import org.apache.bcel.generic.InstructionTargeter;
import org.apache.bcel.generic.LocalVariableGen;
import org.apache.bcel.generic.MethodGen;
import org.apache.bcel.generic.PUSH;
import org.apache.bcel.generic.TargetLostException;

public class ClassLoaderWeaver{
	private ConstantPoolGen cpGen;
	private JavaClass jClass;
	/**
	 * lookupUtf8 only finds existing entries, so this descriptor must already be in the class's
	 * constant pool. If it is absent, the process exits.
	 */
	public final static String defineClassSig = "(Ljava/lang/String;[BIILjava/security/ProtectionDomain;[Ljava/security/cert/Certificate;[B)Ljava/lang/Class;";
		
	public ClassLoaderWeaver( JavaClass jc ){
			this.jClass = jc;
			this.cpGen = new ConstantPoolGen( jc.getConstantPool() );
	}
	public byte[] weave(){
			Method[] methods = jClass.getMethods();
			Method mDefineClass = null;
			Method preProcessMethod = null;
			for( int i=0; i<methods.length; i++ ){
				if( "defineClass".equals( methods[i].getName() )
					&& methods[i].getSignature().equals(
					"(Ljava/lang/String;[BIILjava/security/ProtectionDomain;)Ljava/lang/Class;" )
				){
					mDefineClass = methods[i];
					// copy the method and rename its name and signature
					Method copied = methods[i].copy( cpGen.getConstantPool() );
					copied.setNameIndex( cpGen.addUtf8( "preProcess" ) );
					int addUtf = cpGen.lookupUtf8(defineClassSig);
					if(addUtf < 0){
						System.out.println("[ERROR] Can't make method..");
						System.exit(-1);
					}
					// With the defineClass0 descriptor, preProcess takes exactly the arguments
					// that defineClass pushes for defineClass0, so the two calls can be swapped
					// one for one.
					copied.setSignatureIndex(addUtf);
					preProcessMethod = buildPreProcessMethod( copied );
				}
			}
			// When no matching defineClass exists, the methods are left as they are and only the
			// constant pool is rewritten from cpGen.
			if( preProcessMethod!=null ){
				ClassGen cklassGen = new ClassGen(jClass);
				cklassGen.addMethod( preProcessMethod );
				cklassGen.replaceMethod(mDefineClass, rewireDefineClass0(mDefineClass));
				this.jClass = cklassGen.getJavaClass();
			}
			jClass.setConstantPool( cpGen.getFinalConstantPool() );
			return jClass.getBytes();
	}

	/**
	 * Each INVOKESPECIAL whose text names java/lang/ClassLoader/defineClass0 is replaced by an
	 * INVOKESPECIAL of preProcess. The operands already on the stack are reused as they are, so
	 * defineClass returns whatever preProcess returns.
	 */
	public Method rewireDefineClass0( Method m ){
	    	MethodGen mGen = new MethodGen( m, jClass.getClassName(), cpGen );
	    	InstructionList il = mGen.getInstructionList();
		InstructionHandle[] IHs = il.getInstructionHandles();

	    	INVOKESPECIAL newMi = new INVOKESPECIAL( cpGen.addMethodref(
				"java/lang/ClassLoader",
				"preProcess",
				"(Ljava/lang/String;[BIILjava/security/ProtectionDomain;[Ljava/security/cert/Certificate;[B)Ljava/lang/Class;" ) );
    		for( int i=0; i< IHs.length; i++ ){
			InstructionHandle ih = IHs[i];
			// The text form of the instruction includes the called class and method, which is what
			// the substring test matches.
			String methodInfo = ih.getInstruction().toString(cpGen.getFinalConstantPool() );
			if(	ih.getInstruction().getName().equalsIgnoreCase(
				"INVOKESPECIAL") && methodInfo.indexOf("java/lang/ClassLoader/defineClass0")>=0	
			){
			    il.insert(ih, newMi);
				try{
				    il.delete(ih);
				}catch( TargetLostException tle ){
				    tle.printStackTrace();
				}
			}
    		}
    		mGen.setMaxStack();
    		mGen.setMaxLocals();
   		Method nm = mGen.getMethod();
    		il.dispose();
   		return nm;
	}
	/**
	 * Discards the copied body and emits a new sequence. It calls
	 * ClassLoaderPreProcessor.preProcess with this, the name, the bytes, the offset and the
	 * length, and stores the result in the bytes slot. It sets the offset to 0 and the length to
	 * getClassLen of the new bytes. It then calls defineClass0 with locals 0 to 7 and returns that
	 * result. Locals are read by position in the local variable table, so the table must hold at
	 * least eight entries in slot order.
	 */
	public Method buildPreProcessMethod( Method m ){
			MethodGen mGen = new MethodGen( m, jClass.getClassName(), cpGen );

			int CON_preprocess = cpGen.addMethodref(
				"com/dalrimex/j2ee/agent/preprocessor/ClassLoaderPreProcessor",
				"preProcess",
				"(Ljava/lang/ClassLoader;Ljava/lang/String;[BII)[B" );
			
			InstructionList newInsList = new InstructionList();
			LocalVariableGen[] locals = mGen.getLocalVariables();
			
			newInsList.append( new ALOAD( locals[0].getIndex() ) );
			newInsList.append( new ALOAD( locals[1].getIndex() ) );
			newInsList.append( new ALOAD( locals[2].getIndex() ) );
			newInsList.append( new ILOAD( locals[3].getIndex() ) );
			newInsList.append( new ILOAD( locals[4].getIndex() ) );
			newInsList.append( new INVOKESTATIC( CON_preprocess) );
			newInsList.append( new ASTORE( locals[2].getIndex() ) );			
			// The old offset and length described the original array, so they are replaced before
			// defineClass0 reads the returned one.
			newInsList.append( new PUSH( cpGen, 0 ) );			
			newInsList.append( new ISTORE( locals[3].getIndex() ) );

			int CON_getClassLen = cpGen.addMethodref(
				"com/dalrimex/j2ee/agent/preprocessor/ClassLoaderPreProcessor",
				"getClassLen",
				"([B)I" );
			
			int CON_defineClass0 = cpGen.addMethodref(
				"java/lang/ClassLoader",
				"defineClass0",
				"(Ljava/lang/String;[BIILjava/security/ProtectionDomain;[Ljava/security/cert/Certificate;[B)Ljava/lang/Class;" );

			newInsList.append( new ALOAD( locals[2].getIndex() ) );			
			newInsList.append( new INVOKESTATIC( CON_getClassLen) );			
			newInsList.append( new ISTORE( locals[4].getIndex() ) );			

			newInsList.append( new ALOAD( locals[0].getIndex() ) );
			newInsList.append( new ALOAD( locals[1].getIndex() ) );
			newInsList.append( new ALOAD( locals[2].getIndex() ) );
			newInsList.append( new ILOAD( locals[3].getIndex() ) );
			newInsList.append( new ILOAD( locals[4].getIndex() ) );
			newInsList.append( new ALOAD( locals[5].getIndex() ) );
			newInsList.append( new ILOAD( locals[6].getIndex() ) );
			newInsList.append( new ALOAD( locals[7].getIndex() ) );
			
			newInsList.append( new INVOKESPECIAL( CON_defineClass0 ) );
			newInsList.append( InstructionConstants.ARETURN );

			InstructionList il = mGen.getInstructionList();
			InstructionHandle[] IHs = il.getInstructionHandles();

			// drop the original body before inserting the new one
			for (int ih_idx=0; ih_idx< IHs.length; ih_idx++) {
				try {
					il.delete(IHs[ih_idx]);
				} catch (TargetLostException e) {
					InstructionHandle[] targets = e.getTargets();
					for (int i = 0; i < targets.length; i++) {
						InstructionTargeter[] targeters = targets[i].getTargeters();

						for (int j = 0; j < targeters.length; j++) {
							targeters[j].updateTarget(targets[i],
								null);
						}
					}
				}
			}
			// Line numbers and exception handlers referred to the deleted code, so both are
			// dropped before the new body goes in.
			mGen.removeLineNumbers();
			mGen.removeExceptionHandlers();
			// The list is empty at this point, so the inserted sequence becomes the whole method
			// body.
			mGen.getInstructionList().insert( newInsList );
			mGen.setMaxStack();
			mGen.setMaxLocals();
			Method newMethod = mGen.getMethod();
			newInsList.dispose();
			return newMethod;
	}
}
