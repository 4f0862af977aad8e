/*
 * Redirects one kind of method to DataSourceWrapper: any method named lookup that takes one String
 * and returns Object. All other methods, and methods dropped by the next visitor, pass through
 * unchanged.
 */
package com.quavilix.j2ee.agent.hook;

import com.quavilix.org.objectweb.asm.ClassVisitor;
import com.quavilix.org.objectweb.asm.MethodVisitor;
import com.quavilix.org.objectweb.asm.Opcodes;

public class LookupClassAdapter extends ClassVisitor implements Opcodes {

	public String className; 

	public LookupClassAdapter(ClassVisitor cv, String className)  {
		super(Opcodes.ASM5,cv);   
		this.className = className;
	}

	@Override
	public MethodVisitor visitMethod(int access, String name, String desc,
			String signature, String[] exceptions) {		
		MethodVisitor mv = super.visitMethod(access, name, desc, signature, exceptions);
		if(mv==null){
			return mv;
		}
		// Both the name and the full descriptor must match, so lookup overloads with other
		// parameters are left alone.
		if("lookup".equals(name) && "(Ljava/lang/String;)Ljava/lang/Object;".equals(desc)){
			return new DataSourceWrapper(access, desc, mv, className, name, desc);
		}else{
			return mv;
		}	
	}
}
