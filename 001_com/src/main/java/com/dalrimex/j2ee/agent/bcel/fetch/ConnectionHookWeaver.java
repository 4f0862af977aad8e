/*
 * Rewrites JDBC connection factory methods so every Connection they return first passes through
 * HookGW.getConnection. instrument matches three cases: getConnection with a URL, Properties and
 * ClassLoader; connect with a URL and Properties; and, only for
 * org.apache.commons.dbcp.PoolingDataSource, the no-argument getConnection. Each match is rebuilt
 * by hookConnectionMethod and swapped into a ClassGen, with all edits sharing one ConstantPoolGen.
 */
package com.dalrimex.j2ee.agent.bcel.fetch;

import org.apache.bcel.classfile.JavaClass;
import org.apache.bcel.classfile.Method;
import org.apache.bcel.generic.ALOAD;
import org.apache.bcel.generic.ASTORE;
import org.apache.bcel.generic.ClassGen;
import org.apache.bcel.generic.ConstantPoolGen;
import org.apache.bcel.generic.INVOKESTATIC;
import org.apache.bcel.generic.InstructionHandle;
import org.apache.bcel.generic.InstructionList;
import org.apache.bcel.generic.LocalVariableGen;
import org.apache.bcel.generic.MethodGen;

public class ConnectionHookWeaver {
	private JavaClass originalClass;
	private String className = null;
	private static String connectionSigWithClassLoader 
	= "(Ljava/lang/String;Ljava/util/Properties;Ljava/lang/ClassLoader;)Ljava/sql/Connection;";
	private static String connectionSigWithProps 
		= "(Ljava/lang/String;Ljava/util/Properties;)Ljava/sql/Connection;";
	private static String connectionSigNoArgs 
		= "()Ljava/sql/Connection;";

    public ConnectionHookWeaver( String className, JavaClass originalClass ){
        this.originalClass = originalClass;
        this.className = className;
    }
	public byte[] instrument(){
	    ClassGen cklassGen = new ClassGen(originalClass);
		ConstantPoolGen cpGen = new ConstantPoolGen( originalClass.getConstantPool() );

		Method[] methods = originalClass.getMethods();
		for( int i=0; i<methods.length; i++ ){
			Method m = methods[i];
			if( (m.getName().equals("getConnection") 
					&& m.getSignature().equals(connectionSigWithClassLoader))
				|| (m.getName().equals("connect") 
					&& m.getSignature().equals(connectionSigWithProps))
					|| (m.getName().equals("getConnection") 
							&& m.getSignature().equals(connectionSigNoArgs) && className.equals("org.apache.commons.dbcp.PoolingDataSource"))) {
				// The class name passed on is the parsed class's own, and it decides which wrapper
				// form is used below.
				Method mgw = hookConnectionMethod(m, originalClass.getClassName(), cpGen);
				cklassGen.replaceMethod(m, mgw);
                // Reassigning keeps the replaced methods in the bytes returned; the loop still
                // walks the original methods array.
                this.originalClass = cklassGen.getJavaClass();
			}
		}
		
		// The final pool carries the HookGW method references added while hooking.
		originalClass.setConstantPool( cpGen.getFinalConstantPool() );
		return originalClass.getBytes();

	}

	private Method hookConnectionMethod( Method m, String className, ConstantPoolGen cp ){
        MethodGen mGen = new MethodGen( m, className, cp );
        InstructionList il = mGen.getInstructionList();
        InstructionHandle[] IHs = il.getInstructionHandles();
        LocalVariableGen[] vars = mGen.getLocalVariables();
        // A fresh local holds the return value, so it can be reloaded after the other argument has
        // been pushed.
        LocalVariableGen _returnVal = mGen.addLocalVariable(
				"_returnVal", mGen.getReturnType(), null, null);
        // Before each return, pass the returned connection through HookGW
        for ( int i = 0; i < IHs.length; i++) {
			// Every instruction whose name ends in return is wrapped. All three matched
			// descriptors return a Connection, so in these methods that means each areturn.
			if (IHs[i].getInstruction().getName().endsWith("return")) {
				INVOKESTATIC instWrapModel = null;
				InstructionList wrapModelIL = null;
				// For PoolingDataSource only the connection is passed. Other classes also pass
				// their first argument, such as the URL of connect.
				if(className.equals("org.apache.commons.dbcp.PoolingDataSource")){
					instWrapModel = new INVOKESTATIC(
							cp.addMethodref(
									"com/dalrimex/j2ee/agent/gw/HookGW",
									"getConnection",
									"(Ljava/sql/Connection;)Ljava/sql/Connection;"));
					wrapModelIL = new InstructionList();
					wrapModelIL.append(new ASTORE(_returnVal.getIndex()));
					wrapModelIL.append(new ALOAD(_returnVal.getIndex()));
					wrapModelIL.append(instWrapModel);
					
					InstructionHandle wrapStart = il.insert(IHs[i], wrapModelIL);
					// Branches that targeted the return now land on the wrapper code, so no path
					// returns an unwrapped connection.
					il.redirectBranches(IHs[i], wrapStart);
				}else{
					instWrapModel = new INVOKESTATIC(
							cp.addMethodref(
									"com/dalrimex/j2ee/agent/gw/HookGW",
									"getConnection",
									"(Ljava/lang/String;Ljava/sql/Connection;)Ljava/sql/Connection;"));
					wrapModelIL = new InstructionList();
					wrapModelIL.append(new ASTORE(_returnVal.getIndex()));
					// The first parameter sits at vars[0] in a static method and at vars[1], after
					// this, otherwise. For example, connect(String url, Properties p) is an
					// instance method, so url is loaded.
					wrapModelIL.append(new ALOAD(mGen.isStatic() ? vars[0].getIndex():vars[1].getIndex()));
					wrapModelIL.append(new ALOAD(_returnVal.getIndex()));
					wrapModelIL.append(instWrapModel);
					
					InstructionHandle wrapStart = il.insert(IHs[i], wrapModelIL);
					il.redirectBranches(IHs[i], wrapStart);
				}
			}
		}

        mGen.setMaxStack();
        mGen.setMaxLocals();
        Method nm = mGen.getMethod();
        il.dispose();

        return nm;
    }

}
