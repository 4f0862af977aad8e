/*
 * Re-encodes class bytes after regenerating the StackMapTable of each declared method (Javassist's
 * getDeclaredMethods excludes constructors). Regeneration happens only when the class file's major
 * version is Java 6 or newer; older classes are just re-serialized. On any caught failure the
 * input bytes are returned unchanged. instrumentRebuild resolves types through a Javassist Loader
 * over the caller, while getStackMapRebuild uses only the default pool.
 */
package com.dalrimex.j2ee.agent.javassist;

import com.dalrimex.javassist.CannotCompileException;
import com.dalrimex.javassist.ClassPool;
import com.dalrimex.javassist.CtBehavior;
import com.dalrimex.javassist.CtClass;
import com.dalrimex.javassist.Loader;
import com.dalrimex.javassist.LoaderClassPath;
import com.dalrimex.javassist.bytecode.BadBytecode;
import com.dalrimex.javassist.bytecode.ClassFile;

import java.io.ByteArrayInputStream;
import java.io.IOException;

public class JavaassitUtil {
	public static byte[] instrumentRebuild(String className,  byte[] byteStream, ClassLoader caller) {
		byte[] result = null;
		// Returns the input unchanged when there is no caller loader.
		if(caller == null ) return byteStream;
		
		ClassPool classpool = new ClassPool(true);
		
		try {
			CtClass cl = classpool.makeClass(new ByteArrayInputStream(byteStream));
            // The caller's path is appended after parsing but before the rebuild, which must
            // resolve the types referenced by the frames.
            classpool.appendClassPath(new LoaderClassPath(new Loader(caller,classpool)));
            
			/**
			 * StackMapRebuild
			 **/
			CtBehavior methods[]  = cl.getDeclaredMethods();
			if(methods != null ) {
				for(CtBehavior search: methods) {
					// The version is the same for every method, so all methods are rebuilt or none
					// are.
					if(cl.getClassFile2().getMajorVersion() >= ClassFile.JAVA_6 ) {
						// getMethodInfo2 reads the method info without marking the class as
						// modified.
						search.getMethodInfo2().rebuildStackMap(cl.getClassPool()); //JDK6 이상
					}
				}
				result = cl.toBytecode();	
			}			
		} catch (IOException e) {
			e.printStackTrace();
			result = byteStream;
		} catch( java.lang.RuntimeException e) {
			e.printStackTrace();
			result = byteStream;
		} catch ( BadBytecode e) {
			e.printStackTrace();
			result = byteStream;
		} catch (CannotCompileException e) {
			e.printStackTrace();
			result = byteStream;
		}
		return result;
	}
	
	public static byte[] getStackMapRebuild(String className,  byte[] byteStream) {
		byte[] result = null;
		ClassPool classpool = new ClassPool(true);
		
		try {
			CtClass cl = classpool.makeClass(new ByteArrayInputStream(byteStream));
			
			CtBehavior methods[]  = cl.getDeclaredMethods();
			if(methods != null ) {
				for(CtBehavior search: methods) {
					if(cl.getClassFile2().getMajorVersion() >= ClassFile.JAVA_6 ) {
						search.getMethodInfo().rebuildStackMap(cl.getClassPool()); //JDK6 이상
					}
				}
				result = cl.toBytecode();	
			}			
		} catch (IOException e) {
			e.printStackTrace();
			result = byteStream;
		} catch( java.lang.RuntimeException e) {
			e.printStackTrace();
			result = byteStream;
		} catch ( BadBytecode e) {
			e.printStackTrace();
			result = byteStream;
		}catch (CannotCompileException e) {
			e.printStackTrace();
			result = byteStream;
		}
		
		return result;
	}
	
	
}
