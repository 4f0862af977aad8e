/*
 * Rewrites class bytes with Apache BCEL so that selected methods of a class record a per-instance
 * object. Classes are parsed into a JavaClass, either from a byte array or from an entry of the
 * agent library jar named in Config. patchLiveObject adds a private transient Object field.
 * Through patchLiveObjectConstructor and createLiveObjectGWCall, it inserts before each return a
 * check that fills that field from a static call while the field is still null. For type 100 it
 * first runs copyMethod, so the called method exists inside the patched class. The other helpers
 * add public no-arg constructors, rewrite access flags, test for a native method and format
 * argument lists.
 */
package com.dalrimex.j2ee.agent.bcel;

import com.dalrimex.j2ee.agent.bcel.entity.InstConstants;
import com.dalrimex.j2ee.agent.config.Config;
import com.dalrimex.j2ee.agent.log.Logger;

import java.io.ByteArrayInputStream;

import org.apache.bcel.Constants;
import org.apache.bcel.classfile.ClassParser;
import org.apache.bcel.classfile.Code;
import org.apache.bcel.classfile.Field;
import org.apache.bcel.classfile.JavaClass;
import org.apache.bcel.classfile.Method;
import org.apache.bcel.classfile.Utility;
import org.apache.bcel.generic.ALOAD;
import org.apache.bcel.generic.ClassGen;
import org.apache.bcel.generic.ConstantPoolGen;
import org.apache.bcel.generic.FieldGen;
import org.apache.bcel.generic.GETFIELD;
import org.apache.bcel.generic.IF_ACMPNE;
import org.apache.bcel.generic.INVOKESTATIC;
import org.apache.bcel.generic.InstructionConstants;
import org.apache.bcel.generic.InstructionHandle;
import org.apache.bcel.generic.InstructionList;
import org.apache.bcel.generic.LocalVariableGen;
import org.apache.bcel.generic.MethodGen;
import org.apache.bcel.generic.PUSH;
import org.apache.bcel.generic.PUTFIELD;
import org.apache.bcel.generic.Type;

public class InstUtil{

	/**
	 * Parses raw class-file bytes. Any Error or Exception from the parser is logged with the class
	 * name and a stack trace, and null is returned, so callers must check for null before
	 * patching.
	 */
	public static JavaClass createByteCodeToJavaClass(String className, byte[] byteStream){
		JavaClass javaClass = null;

		try{
			ByteArrayInputStream bis  = new ByteArrayInputStream(byteStream);
			ClassParser classParser = new ClassParser(bis, null);
			javaClass = classParser.parse();

		}catch(java.lang.Error e){
			Logger.error(e.getMessage()+ " ["+className+"]");
			e.printStackTrace();
		}catch(java.lang.Exception e){
			Logger.error(e.getMessage()+ " ["+className+"]");
			e.printStackTrace();
		}
		return javaClass;
	}

	/**
	 * Uses ClassParser's zip constructor, which reads the entry fileName inside the archive
	 * jarFileName. Only Exception is caught, so an Error propagates. A failure logs just the
	 * message and yields null.
	 */
	public static JavaClass createByteCodeToJavaClass(String jarFileName, String fileName){
		JavaClass javaClass = null;
		try{
			ClassParser classParser = new ClassParser(jarFileName, fileName);
			javaClass = classParser.parse();
		}catch(java.lang.Exception e){
			Logger.error(e.getMessage());
		}
		return javaClass;
	}


	/**
	 * Copies every public method named srcMethodName, whatever its signature, from the agent-jar
	 * class srcClassName into javaClass, and returns the rebuilt class. Returns null when the
	 * source class can't be read or any step throws. If nothing matches, the class comes back
	 * without added methods.
	 */
	public static JavaClass copyMethod(JavaClass javaClass, String srcClassName, String srcMethodName){
		// Built before the try so that the catch block can name the target class in its message.
		ClassGen cg = new ClassGen(javaClass);
		ConstantPoolGen cpg = cg.getConstantPool();

		try{
			JavaClass agentGwClass = getAgentGwProcessServletClass(srcClassName);
			if(agentGwClass == null) return null;
			ClassGen cgAgent = new ClassGen(agentGwClass);
			ConstantPoolGen cpAgent = cgAgent.getConstantPool();
			Method method = null;
			Method[] allGwMethods = agentGwClass.getMethods();
			for(int i=0;i<allGwMethods.length;i++){
				method = allGwMethods[i];
				if(method!=null && method.getName().equals(srcMethodName) && method.isPublic()){
					MethodGen agentGWmethodGen = new MethodGen(method, agentGwClass.getClassName(), cpAgent);
					// copy re-adds every constant the method uses into cpg and makes the target
					// class the owner, so the copied code no longer indexes the agent class's
					// pool.
					agentGWmethodGen = agentGWmethodGen.copy(cg.getClassName(), cpg);
					// Attributes BCEL does not read (StackMapTable) still index the agent class's pool.
					agentGWmethodGen.removeCodeAttributes();
					cg.addMethod(agentGWmethodGen.getMethod());
				}
			}

			
			// The pool grown by the copies must be finalised onto the class, or the copied code
			// would point past the end of the old pool.
			cg.getJavaClass().setConstantPool(cpg.getFinalConstantPool());
			javaClass = cg.getJavaClass();
			cpg = cg.getConstantPool();
			return cg.getJavaClass();
		}catch(Exception e){
			String msg = "Add Agent GW Method fail : "+ cg.getClassName()+", srcClassName="+srcClassName+",srcMethodName="+srcMethodName+","+e.getMessage();
			Logger.error(msg, true);
			return null;
		}
	}

	public static JavaClass getAgentGwProcessServletClass(String className){
		return createByteCodeToJavaClass(Config.agentLibJarFileName, className);
	}

	/**
	 * Returns the first public method with that name in declaration order, ignoring the signature.
	 * Returns null for a null class or when nothing matches; later overloads are never returned.
	 */
	public static Method getAgentGwProcessServletMethod(JavaClass dalrimexAgentGwClass, String callMethodName){
		Method method = null;
		if(dalrimexAgentGwClass == null) return null;

		Method[] allMethods = dalrimexAgentGwClass.getMethods();
		for(int i=0;i<allMethods.length;i++){
			method = allMethods[i];
			if(method!=null && method.getName().equals(callMethodName) && method.isPublic()){
				return method; 
			}
		}
		return null;
	}

	/**
	 * Adds the object field and initialises it at every return of the selected methods. For type
	 * 100, the attach method is first copied into this class, because the injected call targets
	 * it. If that copy fails, the class is returned unpatched.
	 */
	public static byte[] patchLiveObject(JavaClass javaClass, int type){
		if(type == 100){
			// An abstract OracleConnection gets neither the copied method nor the new field.
			if(javaClass.isAbstract() && javaClass.getClassName().equals("oracle.jdbc.driver.OracleConnection")){
				return javaClass.getBytes();
			}
			JavaClass newJavaClass = 
			copyMethod(javaClass, 
				InstConstants.ATTACH_LIVE_PHYSICAL_CONNECTION_CLASS, 
                InstConstants.ATTACH_LIVE_PHYSICAL_CONNECTION_CALL_METHID);
			if(newJavaClass == null) return javaClass.getBytes();
			javaClass = newJavaClass;
		}

		// This one pool collects every constant added below: the field name, the field refs and
		// the method refs. It is finalised onto the class only after all methods are patched.
		ConstantPoolGen cpg = new ConstantPoolGen(javaClass.getConstantPool());
		FieldGen fgEmbeded = new FieldGen(Constants.ACC_PRIVATE | Constants.ACC_TRANSIENT, Type.OBJECT, InstConstants.LIVE_OBJECT_FIELD_NAME, cpg);
		Field[] allField = javaClass.getFields();
		// The fields array is rebuilt one slot larger with the new field last. For example, a
		// class with 3 fields ends with 4, and the live-object field sits at index 3.
		Field[] newField = new Field[allField.length + 1];
		
		for(int i=0;i<allField.length;i++){
			newField[i] = allField[i];
		}
		newField[newField.length-1] = fgEmbeded.getField();
		javaClass.setFields(newField);

		String className = javaClass.getClassName();

		Method[] allMethod = javaClass.getMethods();
		// For this driver class only openConnection(ConnectionInfo) is instrumented, not its
		// constructors. Every other class has each <init> patched except the one with the excluded
		// signature.
		if(className.equals("com.tmax.tibero.jdbc.TbConnection")){
			for(int i=0;i<allMethod.length;i++){
				Method constructor = allMethod[i];
				if(constructor.getName().equals("openConnection") && 
					constructor.getSignature().endsWith("(Lcom/tmax/tibero/jdbc/data/ConnectionInfo;)V")){
							allMethod[i] = patchLiveObjectConstructor(javaClass, cpg, constructor,  type);
				}
			}			
		}else{
			for(int i=0;i<allMethod.length;i++){
				Method constructor = allMethod[i];
				if(constructor.getName().equals("<init>") && 
					!constructor.getSignature().equals("(Loracle/jdbc/pool/OraclePooledConnection;Loracle/jdbc/driver/OracleConnection;Z)V")){
							allMethod[i] = patchLiveObjectConstructor(javaClass, cpg, constructor,  type);
				}
			}			
		}
		javaClass.setConstantPool(cpg.getFinalConstantPool());
		return javaClass.getBytes();
	}

	/**
	 * Inserts the live-object block before every return instruction of one method and returns the
	 * rebuilt Method. Native, abstract or code-less methods come back unchanged. The index of the
	 * first local variable is passed on as the receiver slot for the injected call.
	 */
	private static Method patchLiveObjectConstructor(JavaClass javaClass, ConstantPoolGen cpg, Method constructor, int type){
		Code code = constructor.getCode();
		if(constructor.isNative() || constructor.isAbstract() || code == null) return constructor;

		MethodGen mg = new MethodGen(constructor, javaClass.getClassName(), cpg);
		InstructionList il = mg.getInstructionList();
		InstructionHandle[] ihAll = il.getInstructionHandles();

		LocalVariableGen[] lvg = mg.getLocalVariables();

		// ihAll is a snapshot taken before any insertion, so the loop visits only the method's own
		// returns.
		for(int i=0;i<ihAll.length;i++){
			//return 출력 에 대해서만 instrument 한다.
			if(ihAll[i].getInstruction().getName().endsWith("return")){
				InstructionList ilGWCall = createLiveObjectGWCall(javaClass.getClassName(), ihAll[i], lvg[0].getIndex(), cpg, type);
				// Branches that targeted the return are moved to the block's start, so paths that
				// jump straight to the return also run the check.
				il.redirectBranches(ihAll[i], ilGWCall.getStart());
				il.insert(ihAll[i], ilGWCall);
			}
		}
		
		// The block pushes four values before its call, so stack depth and locals are recomputed.
		mg.setMaxStack();
		mg.setMaxLocals();
		Method newMethod = mg.getMethod();
		// dispose comes after getMethod, which has already encoded the instructions.
		il.dispose();
		return newMethod;
	}

	/**
	 * Builds the block. If this.field is not null, it jumps to the original return. Otherwise it
	 * pushes this, type, the class name and the receiver slot, calls a static method and stores
	 * the result. For PUTFIELD to be valid, the call must take the last three values and return
	 * one object, leaving [this, result].
	 */
	private static InstructionList createLiveObjectGWCall(String className, InstructionHandle old, int refThis, ConstantPoolGen cpg, int type){
		int refGWCall = 0;
		InstructionList il = new InstructionList();
		//체크하고 new GWCall
		il.append(InstructionConstants.ALOAD_0);
		il.append(new GETFIELD(cpg.addFieldref(className,InstConstants.LIVE_OBJECT_FIELD_NAME, InstConstants.LIVE_OBJECT_FIELD_SIG)));
		il.append(InstructionConstants.ACONST_NULL);
		// A field that is already set is never overwritten; control goes straight to the original
		// return.
		il.append(new IF_ACMPNE(old));
		//new GWCall
		il.append(InstructionConstants.ALOAD_0);	
		il.append(new PUSH(cpg, type));
		il.append(new PUSH(cpg, className));	
		il.append(new ALOAD(refThis));
		
		// Type 100 calls the method that copyMethod placed in this class, so className is the
		// owner. Other types call the shared create method of the live-object call class.
		if(type == 100 ){
			refGWCall = cpg.addMethodref(className, InstConstants.ATTACH_LIVE_PHYSICAL_CONNECTION_CALL_METHID, InstConstants.ATTACH_LIVE_PHYSICAL_CONNECTION_CALL_METHID_SIG);
		}else{
			refGWCall = cpg.addMethodref(InstConstants.LIVE_OBJECT_CALL_CLASS, InstConstants.LIVE_OBJECT_CALL_CREATE_METHOD, InstConstants.LIVE_OBJECT_CALL_CREATE_SIG);
		}
		il.append(new INVOKESTATIC(refGWCall));

		il.append(new PUTFIELD(cpg.addFieldref(className, InstConstants.LIVE_OBJECT_FIELD_NAME, InstConstants.LIVE_OBJECT_FIELD_SIG)));
		return il;

	}
	/**
	 * Makes sure a public ()V constructor exists, then rewrites the access flags of constructors
	 * and of some abstract methods.
	 */
	public static byte[] patchOracleDriverMethod(JavaClass javaClass){

		ClassGen cg = new ClassGen(javaClass);
		if(cg.containsMethod("<init>", "()V") == null) cg.addEmptyConstructor(Constants.ACC_PUBLIC);
		
		javaClass = cg.getJavaClass();

		ConstantPoolGen cpg = new ConstantPoolGen(javaClass.getConstantPool());


		Method[] allMethod = javaClass.getMethods();
		Method constructor = null;
		for(int i=0;i<allMethod.length;i++){
			constructor = allMethod[i];
			if(constructor.getName().equals("<init>")){
				// Flags are replaced, not ORed, so a private or protected constructor becomes
				// plain public and any other flags it had are dropped.
				constructor.setAccessFlags(Constants.ACC_PUBLIC);
			}
			// Matches only when the flags equal ACC_ABSTRACT alone, i.e. package-private abstract.
			// A protected abstract method (0x0404) is left unchanged.
			if(constructor.getAccessFlags() == Constants.ACC_ABSTRACT){
				constructor.setAccessFlags(Constants.ACC_PUBLIC|Constants.ACC_ABSTRACT);
			}
		}
		javaClass.setConstantPool(cpg.getFinalConstantPool());
		return javaClass.getBytes();
	}

	
	/**
	 * Adds a public no-arg constructor when no ()V constructor exists. If an exception occurs, it
	 * returns the bytes of javaClass as last assigned.
	 */
	public static byte[] addEmptyConstructor(JavaClass javaClass){
		try{
			ClassGen cg = new ClassGen(javaClass);
			if(cg.containsMethod("<init>", "()V") == null) cg.addEmptyConstructor(Constants.ACC_PUBLIC);
			javaClass = cg.getJavaClass();

			ConstantPoolGen cpg = new ConstantPoolGen(javaClass.getConstantPool());
			javaClass.setConstantPool(cpg.getFinalConstantPool());

		}catch(Exception e){

			return javaClass.getBytes();
		}
		return javaClass.getBytes();

	}

	/**
	 * Returns false only when the class declares a native method named getCallerClassLoader.
	 * Otherwise it returns true, including when any exception occurs.
	 */
	public static boolean isJdk7DriverManager(JavaClass javaClass){
		try{
			ClassGen cg = new ClassGen(javaClass);

			
			javaClass = cg.getJavaClass();
			Method[] allMethod = javaClass.getMethods();

			for(int i=0;i<allMethod.length;i++){
				Method method = allMethod[i];
				if(method.getName() != null){
					if(method.isNative() && method.getName().equals("getCallerClassLoader")) return false;
				}
			}
		}catch(Exception e){
			return true;
		}
		return true;
	}

	/**
	 * Returns false on both paths. The loop only prints the name, synchronized flag and signature
	 * of each method named isRunningFinalize to standard output.
	 */
	public static boolean isJdk7(JavaClass javaClass){
		try{
			ClassGen cg = new ClassGen(javaClass);
			cg.addEmptyConstructor(Constants.ACC_PUBLIC);
			
			javaClass = cg.getJavaClass();
			Method[] allMethod = javaClass.getMethods();

			Field[] allField = javaClass.getFields();
			for(int i=0;i<allMethod.length;i++){
				Method method = allMethod[i];
				if(method.getName().equals("isRunningFinalize")){
					System.out.println("method name="+method.getName()+",isSynchronized="+method.isSynchronized()+", Signature"+method.getSignature());
				}
			}


		}catch(Exception e){
			return false;
		}
		return false;
	}

	/**
	 * Formats the argument types as a parenthesised, comma-separated list of names cut after the
	 * last dot. For example, (Ljava/lang/String;I[Ljava/lang/Object;) gives (String,int,Object[]),
	 * and a method without arguments gives ().
	 */
	public static String makeParamSignatureString(Method method){
        StringBuffer sbParam = new StringBuffer();
		int idx=0;
        Type[] argType = method.getArgumentTypes();
        sbParam.append("(");
        for (int i = 0; i < argType.length; i++) {
			String tmp = Utility.signatureToString(argType[i].getSignature());
			idx = tmp.lastIndexOf(".");
			if(idx>-1) tmp = tmp.substring(idx+1);
            sbParam.append(tmp);
            if(i<argType.length-1) sbParam.append(",");
        }
        sbParam.append(")");

		return sbParam.toString();
	}
	
}
