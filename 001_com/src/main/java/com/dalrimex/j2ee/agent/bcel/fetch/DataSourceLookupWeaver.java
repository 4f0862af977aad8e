/*
 * Rewrites the lookup method that takes a String and returns an Object. Each value it returns is
 * passed, together with the looked-up name, through DataSourceGW.wrapDataSource, and the method
 * returns that call's result instead. weave rebuilds the method with a shared ConstantPoolGen,
 * swaps it into a ClassGen and writes the final pool back before producing the bytes.
 */
package com.dalrimex.j2ee.agent.bcel.fetch;

import org.apache.bcel.classfile.JavaClass;
import org.apache.bcel.classfile.Method;
import org.apache.bcel.generic.ALOAD;
import org.apache.bcel.generic.ASTORE;
import org.apache.bcel.generic.ClassGen;
import org.apache.bcel.generic.ConstantPoolGen;
import org.apache.bcel.generic.INVOKESTATIC;
import org.apache.bcel.generic.Instruction;
import org.apache.bcel.generic.InstructionHandle;
import org.apache.bcel.generic.InstructionList;
import org.apache.bcel.generic.LocalVariableGen;
import org.apache.bcel.generic.MethodGen;

public class DataSourceLookupWeaver{
	private ClassGen classGen;
	private ConstantPoolGen cpGen;
	private JavaClass jClass;
		
	public DataSourceLookupWeaver( JavaClass jc ){
			this.jClass = jc;
			this.cpGen = new ConstantPoolGen( jc.getConstantPool() );
	}
	public byte[] weave(){
			Method[] methods = jClass.getMethods();
			Method mLookup = null;
			Method mNewLookup = null;
			for( int i=0; i<methods.length; i++ ){
				if( "lookup".equals( methods[i].getName() )
					&& methods[i].getSignature().equals(
					"(Ljava/lang/String;)Ljava/lang/Object;" )
				){
					mLookup = methods[i];
					mNewLookup = wrapLookupMethod( jClass, cpGen, methods[i] );
				}
			}
			classGen = new ClassGen(jClass);
			classGen.replaceMethod(mLookup, mNewLookup);
			jClass = classGen.getJavaClass();
			jClass.setConstantPool( cpGen.getFinalConstantPool() );
			return jClass.getBytes();
	}

	private static Method wrapLookupMethod( JavaClass javaClass, ConstantPoolGen cp, Method m ){
	    MethodGen mGen = new MethodGen( m, javaClass.getClassName(), cp );
	    InstructionList il = mGen.getInstructionList();

	    LocalVariableGen _returnVal = mGen.addLocalVariable(
			"_returnVal", mGen.getReturnType(), null, null);	
			Instruction inst;
    		InstructionHandle[] IHs = il.getInstructionHandles();
	    	// Before each return, wrap the looked-up object with DataSourceGW
	    	for ( int i = 0; i < IHs.length; i++) {
			inst = IHs[i].getInstruction();
			String methodName = inst.getName();

			if ( methodName.endsWith("return")) {
				// Before each return the code becomes: ASTORE to _returnVal, ALOAD _returnVal,
				// ALOAD 1, INVOKESTATIC, then the original return. Inserting both pieces before
				// the return keeps them in that order.
				InstructionHandle wrapStart = il.insert(IHs[i], new ASTORE(_returnVal.getIndex()));
				INVOKESTATIC invoke = new INVOKESTATIC(
					cp.addMethodref( 
						"com.dalrimex.j2ee.agent.gw.DataSourceGW",	
			        	    	"wrapDataSource",
		    		    		"(Ljava/lang/Object;Ljava/lang/String;)Ljava/lang/Object;"));
					
				    	InstructionList invokeIl = new InstructionList();
					invokeIl.append(new ALOAD(_returnVal.getIndex()));
					// Slot 1 is the first parameter of an instance method, here the name string
					// passed to lookup.
					invokeIl.append(new ALOAD(1));
					
					invokeIl.append(invoke);
					il.insert(IHs[i], invokeIl);
					// Branches that jumped to the return now land on the ASTORE, so every path is
					// wrapped.
					il.redirectBranches(IHs[i], wrapStart);
    		}
    	}
    	mGen.setMaxStack();
    	mGen.setMaxLocals();
    	Method nm = mGen.getMethod();
    	il.dispose();

    	return nm;
	}
}
