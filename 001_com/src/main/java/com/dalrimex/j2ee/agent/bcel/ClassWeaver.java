/*
 * Rewrites JDBC connection classes and other classes with BCEL so that a connection object can
 * record an agent object in an added field. parseClass and parseClassFromFile turn bytes or a jar
 * entry into a JavaClass, giving null on failure. addAgentMethod copies a named public method from
 * a class in the agent library jar into the target. For hook type 100, injectConnectionHook uses
 * it first, then adds the field and calls instrumentMethod, which places code from buildHookCode
 * before each return. One ConstantPoolGen is shared by the field, each rebuilt method and the hook
 * code, and it is written into the class only after all of them are built. Smaller helpers add or
 * open up constructors, look for a native method and format argument type names.
 */
package com.dalrimex.j2ee.agent.bcel;

import com.dalrimex.j2ee.agent.bcel.entity.ConnectionClassRegistry;
import com.dalrimex.j2ee.agent.config.Config;
import com.dalrimex.j2ee.agent.log.Logger;

import java.io.ByteArrayInputStream;

import com.dalrimex.j2ee.agent.Constants;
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

public class ClassWeaver {
	
	/**
	 * Gives null instead of throwing when the bytes cannot be parsed; Errors are caught as well as
	 * Exceptions, and both are logged with the class name appended.
	 */
	public static JavaClass parseClass(String fullname, byte[] data) 
	{
		JavaClass classObj=null;		
		try {
			ByteArrayInputStream bais = new ByteArrayInputStream(data);
			ClassParser classParser = new ClassParser(bais, null);
			classObj = classParser.parse();

		} catch (java.lang.Error err)  {
			Logger.error(err.getMessage()+" ["+fullname+"]");
			err.printStackTrace();
		}catch (Exception ex) {
			Logger.error(ex.getMessage()+" ["+fullname+"]");
			ex.printStackTrace();
		}

		return classObj;
	}

	/**
	 * Reads class entryName from the jar or zip at jarName; any failure is logged and gives null.
	 */
	public static JavaClass parseClassFromFile(String jarName, String entryName)  {
		JavaClass classObj=null;

		try	{
			classObj = new ClassParser(jarName, entryName).parse();
		} catch (Exception ex)	{
			 Logger.error(ex.getMessage());
		} 
		return classObj;
	} 
	
	/**
	 * Returns a copy of originalClass holding every public method named method from
	 * srcFullClassName, or null when that class cannot be loaded or copying throws; when nothing
	 * matches, a class is still returned, just with no added method.
	 */
	public static JavaClass addAgentMethod(final JavaClass originalClass, final String srcFullClassName, final String method)
	{
		ClassGen targetClassGen = new ClassGen(originalClass);
		ConstantPoolGen targetCpg = targetClassGen.getConstantPool();
		
		try 
		{
			//Loads the agent gateway class from the agent library jar
			JavaClass srcJavaClass =loadAgentLibClass(srcFullClassName);

			if (srcJavaClass == null)
				return null;

			ClassGen srcClassGen = new ClassGen(srcJavaClass);
			ConstantPoolGen srcCpg = srcClassGen.getConstantPool();

			Method srcMethod=null;
			// copy every public method with the given name into the target class
			Method[] methods=srcJavaClass.getMethods();
			for (int i=0; i<methods.length; i++)
			{
				srcMethod=methods[i];
				if (srcMethod==null)
					continue;				
				// Matches on name alone, so every public overload of that name is copied.
				if (srcMethod.getName().equals(method) && srcMethod.isPublic())
				{
					// The method is built against the source pool and then copied, which re-adds
					// its constant references to targetCpg; using it with source indexes would
					// point at the wrong entries of the target pool.
					MethodGen mg = new MethodGen(srcMethod, srcJavaClass.getClassName(), srcCpg);
					mg = mg.copy(targetClassGen.getClassName(), targetCpg);

					targetClassGen.addMethod(mg.getMethod());			
				}
			}
			targetClassGen.getJavaClass().setConstantPool(targetCpg.getFinalConstantPool());
			JavaClass newJc = targetClassGen.getJavaClass();
			targetClassGen.getConstantPool();
			return targetClassGen.getJavaClass();
		} catch (Exception ex) {
			Logger.error( "Add Agent GW Method fail : " + 
				 targetClassGen.getClassName() 
				+ ", srcClassName="+ srcFullClassName
				+ ",srcMethodName="+ method
				+ ","+ex.getMessage() ,true);
			return null;
		}
	}

	/**
	 * srcFullClass is used as given as the entry name inside the agent library jar named in
	 * Config.
	 */
	public static JavaClass loadAgentLibClass(String srcFullClass) {
		JavaClass liveClass=null;
		liveClass = parseClassFromFile(Config.agentLibJarFileName,srcFullClass);
		return liveClass;
	}

	/**
	 * Returns the first public method with a matching name, ignoring signature, so among overloads
	 * the earlier one in the class file wins; null for a null class or no match.
	 */
	public static Method findPublicMethod(JavaClass sourceClass, String method )
	{
		Method srcMethod=null;
		// if null, return null
		if (sourceClass==null)
			return null;

		Method[] methods=sourceClass.getMethods();

		for (int i=0; i<methods.length; i++)
		{
			srcMethod=methods[i];
			if (srcMethod==null)
				continue;
			 
			if (srcMethod.getName().equals(method) && srcMethod.isPublic())
			{
				return srcMethod;
			}
		}
		return null;

	}


	/**
	 * Connection instrumentation.
	 * set attach instance field
	 * @param jc original class to instrument.
	 * @param hookType class type.
	 * @return instrumented class.
	 */
	public static byte[] injectConnectionHook(JavaClass jc, int hookType)
	{
		//Oracle abstract connection class is left unchanged
		if (hookType==100 && (jc.isAbstract() && jc.getClassName().equals("oracle.jdbc.driver.OracleConnection"))){
			return jc.getBytes();
		}
		
		//add the agent gateway method if needed
		if (hookType==100){
			// For type 100 the hook later calls this copied gateway method on the class itself, so
			// when copying fails the class is returned unmodified rather than with a call to a
			// method it lacks.
			JavaClass topjc = addAgentMethod(jc,ConnectionClassRegistry.connectionAttachClass,ConnectionClassRegistry.createLiveObjectName);
			if (topjc!=null)
				jc=topjc;
			else
				return jc.getBytes();
		}

		// This pool collects the new field's entries and every reference the hooks add; it goes
		// back into jc only after all methods are rebuilt.
		ConstantPoolGen cp = new ConstantPoolGen(jc.getConstantPool());

		// Transient keeps the agent object out of the connection's Java serialized form.
		FieldGen field = new FieldGen(	Constants.ACC_PRIVATE | Constants.ACC_TRANSIENT, 
 		Type.OBJECT, ConnectionClassRegistry.attachFieldName, cp); 
		
		// creating new field
		Field[] fields = jc.getFields();
		// The old fields are copied into an array one longer, and the new field goes in the last
		// slot.
		Field[] newFields = new Field[fields.length + 1]; 
		
		for (int i = 0; i < fields.length; i++) 
		{
			newFields[i] = fields[i]; 
		}
		
		newFields[newFields.length - 1] = field.getField();
		jc.setFields(newFields); 
				
		String className= jc.getClassName();		
		
		// Entries written into this array replace jc's methods directly; no setMethods call
		// follows.
		Method[] methods = jc.getMethods();
		
		//inject hook code into constructors
		if (className.equals("com.tmax.tibero.jdbc.TbConnection"))
		{
			//tibero jdbc driver open connection method(openConnection)
			for (int i = 0; i < methods.length; i++) 
			{
				Method method = methods[i]; 
				// For this driver the hook goes into openConnection(ConnectionInfo) instead of
				// constructors; other overloads stay unchanged.
				if (method.getName().equals("openConnection") && 
						(method.getSignature().endsWith("(Lcom/tmax/tibero/jdbc/data/ConnectionInfo;)V"))){ 
					methods[i] =
						instrumentMethod(jc, cp, method,hookType); 		
				}
			}
			
		} else {
			for (int i = 0; i < methods.length; i++) 
			{
				Method method = methods[i]; 
				if (method.getName().equals("<init>") && 
						//inject into all constructors except OracleConnection(OraclePooledConnection pooledConnection) 
						!method.getSignature().equals("(Loracle/jdbc/pool/OraclePooledConnection;Loracle/jdbc/driver/OracleConnection;Z)V")){ 
					methods[i] =
						instrumentMethod(jc, cp, method,hookType); 		
				}
			}
		}
		
		// Must follow every instrumentMethod call, because buildHookCode adds field and method
		// references to cp; finalizing earlier would serialize indexes the pool lacks.
		jc.setConstantPool(cp.getFinalConstantPool());	
		return jc.getBytes();
	}
	
	/**
	 * instrument constructor. this method returns instrumented method.
	 * find return instruction and insert code before return.
	 * @param jc class.
	 * @param cp constant pool.
	 * @param method connection constructor.
	 * @param hookType hook class type.
	 * @return instrumented connection constructor.
	 */
	private static Method instrumentMethod(JavaClass jc, ConstantPoolGen cp, Method method,int hookType) {
		Code code=method.getCode();
		// Methods without bytecode are returned unchanged.
		if (method.isNative() || method.isAbstract() || code == null) {
			return method; 
		}
		
		MethodGen mg = new MethodGen(method, jc.getClassName(), cp); 
		InstructionList il = mg.getInstructionList(); 
		InstructionHandle ih[] = il.getInstructionHandles();

		LocalVariableGen[] lvg = mg.getLocalVariables();

		for (int j = 0; j < ih.length; j++)
		{
			// Matches any instruction whose name ends in return (return, areturn, ireturn and the
			// rest), so a method with several exits gets one hook copy before each.
			if (ih[j].getInstruction().getName().endsWith("return")) 
			{
				// lvg[0] is the first local variable, which in an instance method is normally
				// this; its slot is pushed as the last argument of the hook call.
				InstructionList pl = buildHookCode(	jc.getClassName(), ih[j], lvg[0].getIndex(), cp ,hookType); 
				// Branches that targeted the return now land on the hook start, so every path runs
				// it. This must precede insert: afterwards the hook's own IF_ACMPNE, which also
				// targets this return, would be redirected to the hook start and loop.
				il.redirectBranches(ih[j], pl.getStart());
				il.insert(ih[j], pl);
			} 
		} 
		
		// Limits are recomputed since the hook pushes four values before its call.
		mg.setMaxStack(); 
		mg.setMaxLocals(); 
		Method newMethod = mg.getMethod(); 
		// The list is disposed only after getMethod has turned it into the new Method.
		il.dispose(); 

		return newMethod;
	}
	
	/**
	 * Builds code equal to "if this.field == null then this.field = static call(hookType,
	 * className, local at index)", so the field is filled once per object. For example, a
	 * constructor that delegates with this(...) runs the inner constructor's hook first, which
	 * fills the field, so the outer hook finds it non-null and jumps straight to its return.
	 */
	private static InstructionList buildHookCode(String className, InstructionHandle ih, int index, ConstantPoolGen cp,int hookType)
	{		
		int methodRef;
		InstructionList pl = new InstructionList();
		
		pl.append(InstructionConstants.ALOAD_0); 

		pl.append(new GETFIELD(cp.addFieldref(className, ConnectionClassRegistry.attachFieldName, ConnectionClassRegistry.objectDescriptor))); 
		pl.append(InstructionConstants.ACONST_NULL); 
		// A non-null field means the work is done: jump to the original return handle ih.
		pl.append(new IF_ACMPNE(ih));

		// This reference stays beneath the arguments as the PUTFIELD target for the call's result.
		pl.append(InstructionConstants.ALOAD_0); 
		pl.append(new PUSH(cp, hookType));
		pl.append(new PUSH(cp, className));
		pl.append(new ALOAD(index)); 
		
		// Type 100 calls the gateway method that addAgentMethod copied into this class; other
		// types call the tracer class named in ConnectionClassRegistry.
		if (hookType==100) {//Instance
			methodRef = cp.addMethodref( className, ConnectionClassRegistry.createLiveObjectName,
					ConnectionClassRegistry.liveObjectDescriptor);		
		} else {
			methodRef = cp.addMethodref( ConnectionClassRegistry.liveTracerClass, ConnectionClassRegistry.createLiveObjectMethod,
					ConnectionClassRegistry.createLiveObjectDescriptor);//create live object
		}

		pl.append(new INVOKESTATIC(methodRef)); 
		pl.append(new PUTFIELD(cp.addFieldref(className, ConnectionClassRegistry.attachFieldName, ConnectionClassRegistry.objectDescriptor))); 

		return pl; 
	}
	
	/**
	 * Ensures a public no-arg constructor, then sets each constructor's flags to exactly public,
	 * dropping any other flag it had.
	 */
	public static byte[] makeConstructorsPublic(JavaClass jc) 
	{
		ClassGen cg = new ClassGen(jc);
		if (cg.containsMethod("<init>", "()V") == null)
			cg.addEmptyConstructor(Constants.ACC_PUBLIC);
		jc = cg.getJavaClass();
		
		ConstantPoolGen cp = new ConstantPoolGen(jc.getConstantPool());
		Method[] methods = jc.getMethods();
		Method method;
		for(int i=0; i<methods.length; i++)
		{
			method = methods[i];
			if(method.getName().equals("<init>"))
			{
				// The Method objects from getMethods are changed in place, which is how the new
				// flags reach jc.
				method.setAccessFlags(Constants.ACC_PUBLIC);
			}
			// Only flags equal to ACC_ABSTRACT alone match: 0x0400 becomes 0x0401, while a
			// protected abstract method (0x0404) is left as it is.
			if(method.getAccessFlags() == Constants.ACC_ABSTRACT)
			{
				//make package-private abstract methods public
				method.setAccessFlags(Constants.ACC_ABSTRACT|Constants.ACC_PUBLIC);
			}
		}

		jc.setConstantPool(cp.getFinalConstantPool());  
		return jc.getBytes(); 
	}
	
	/**
	 * Adds a public no-arg constructor when none exists; if that throws, the bytes of whatever jc
	 * held at that point are returned instead of failing.
	 */
	public static byte[] addDefaultConstructor(JavaClass jc) {
		try {
			ClassGen cg = new ClassGen(jc);
			if (cg.containsMethod("<init>", "()V") == null)
				cg.addEmptyConstructor(Constants.ACC_PUBLIC);
			jc = cg.getJavaClass();
			jc.setConstantPool(new ConstantPoolGen(jc.getConstantPool()).getFinalConstantPool());
		} catch (Exception ex) {
			return jc.getBytes();
		} 
		return jc.getBytes();
	}
		
	/**
	 * Returns false only when the class declares a native method named getCallerClassLoader, with
	 * any signature; true otherwise, including when inspection throws.
	 */
	public static boolean lacksCallerClassLoader(JavaClass jc) {
		try {
			ClassGen cg = new ClassGen(jc);
			jc=cg.getJavaClass(); 
			Method[] methods = jc.getMethods();
			
			for (int i = 0; i < methods.length; i++){
				if (methods[i].getName()!=null && methods[i].isNative() && methods[i].getName().equals("getCallerClassLoader")) {
					return false;
				} 
			}	
		} catch (Exception ex) {
			return true;
		} 
		return true;
	}
	
	/**
	 * Always returns false; its only effect is printing the name, synchronized flag and signature
	 * of each isRunningFinalize method to standard output.
	 */
	public static boolean inspectFinalize(JavaClass jc) {
		try {
			ClassGen cg = new ClassGen(jc);
			cg.addEmptyConstructor(Constants.ACC_PUBLIC);
			jc = cg.getJavaClass();

			Method[] methods = jc.getMethods();
			Field[] fields = jc.getFields();
			Method method;
			for(int i=0; i<methods.length; i++)
			{
				method = methods[i];
				if(method.getName().equals("isRunningFinalize"))
				{
					System.out.println("method name="+method.getName() + ",isSynchronized=" + method.isSynchronized()+ ", Signature"+method.getSignature());
				}
			}
		} catch (Exception ex) {
			return false;
		} 
		return false;
	}
	
	/**
	 * For (Ljava/lang/String;I[Ljava/util/Map;) the strings java.lang.String, int and
	 * java.util.Map[] are cut after their last dot, giving (String,int,Map[]); no parameters give
	 * ().
	 */
	public static String argumentTypeNames(Method methodGen) {
		StringBuffer names=new StringBuffer();
		int i=0;
		Type oldTypes[]=methodGen.getArgumentTypes(); 
		names.append("(");
		for (i=0; i<oldTypes.length; i++) {			
			String sigStr = Utility.signatureToString(oldTypes[i].getSignature());
			int dotPos = sigStr.lastIndexOf("."); 
			if (dotPos > -1) {
				sigStr=sigStr.substring(dotPos + 1);
			}
			names.append(sigStr);
			if (i<oldTypes.length-1) {
				names.append(",");
			}
		}		
		names.append(")");
		return names.toString();
	}
}
