/*
 * Re-parses a class file with Javassist and regenerates the StackMapTable of each declared method
 * when the class version is Java 6 or later, returning the rewritten bytes. The three-argument
 * form resolves referenced types through a Javassist Loader over the given parent and returns the
 * input unchanged when parent is null; the two-argument form uses only the system class path. On
 * caught Javassist or I/O errors both return the original buffer.
 */
package com.dalrimex.j2ee.agent.instrument2;

import com.dalrimex.javassist.CannotCompileException;
import com.dalrimex.javassist.ClassPool;
import com.dalrimex.javassist.CtBehavior;
import com.dalrimex.javassist.CtClass;
import com.dalrimex.javassist.Loader;
import com.dalrimex.javassist.LoaderClassPath;
import com.dalrimex.javassist.bytecode.BadBytecode;
import com.dalrimex.javassist.bytecode.ClassFile;

import java.io.IOException;

public class StackMapRebuilder {
	
	public static byte[] rebuildStackMaps(String className, byte[] classfileBuffer, ClassLoader parent)  {

		if(parent == null){
			return classfileBuffer;
		}
		
		ClassPool cp = new ClassPool(true);
		
		try{
			
			CtClass cc = cp.makeClass(new java.io.ByteArrayInputStream(classfileBuffer));			
			cp.appendClassPath(new LoaderClassPath(new Loader(parent, cp)));
			
			// getDeclaredMethods leaves out constructors and static initializers, so their stack
			// maps are not rebuilt.
			CtBehavior[] methods = cc.getDeclaredMethods();
		
			
			if (methods != null) {
				for (CtBehavior method : methods) {
					// Classes below major version 50 still go through toBytecode, but without
					// rebuilt maps.
					if (cc.getClassFile2().getMajorVersion() >= ClassFile.JAVA_6) {
						method.getMethodInfo2().rebuildStackMap(cc.getClassPool());
					}
				}
				return cc.toBytecode();
			}
			return null;
		}catch(IOException e){
			e.printStackTrace();
		}catch(RuntimeException e){
			e.printStackTrace();
		}catch(BadBytecode e){
			e.printStackTrace();
		}catch(CannotCompileException e){
			e.printStackTrace();
		}
		
		return classfileBuffer;                
	}
	
	public static byte[] rebuildStackMaps(String className, byte[] classfileBuffer)  {
		
	
		ClassPool cp = new ClassPool(true);
		
		try{
			
			CtClass cc = cp.makeClass(new java.io.ByteArrayInputStream(classfileBuffer));			
			
			CtBehavior[] methods = cc.getDeclaredMethods();
		
			
			if (methods != null) {
				for (CtBehavior method : methods) {
					if (cc.getClassFile2().getMajorVersion() >= ClassFile.JAVA_6) {
						method.getMethodInfo().rebuildStackMap(cc.getClassPool());
					}
				}
				return cc.toBytecode();
			}
			return null;
		}catch(IOException e){
			e.printStackTrace();
		}catch(RuntimeException e){
			e.printStackTrace();
		}catch(BadBytecode e){
			e.printStackTrace();
		}catch(CannotCompileException e){
			e.printStackTrace();
		}
		
		return classfileBuffer;                
	}

}
