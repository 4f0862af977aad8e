/*
 * Rewrites class bytecode at load time with Javassist: parses the incoming bytes in a pool over
 * the defining loader, and for each behavior named doSomething inserts console prints of start and
 * end times, rebuilds its stack map, dumps the class to Config.getLoadingClassDir() and appends a
 * record through writeLoadLog. Interfaces pass through unchanged, and caught Javassist or I/O
 * failures return the original bytes. startStamp is fixed at class initialization, so one run's
 * records share a log file.
 */
package com.dalrimex.j2ee.agent.instrument2;

import com.dalrimex.j2ee.agent.bcel.entity.LoadClass;
import com.dalrimex.j2ee.agent.config.Config;
import com.dalrimex.j2ee.agent.log.Console;
import com.dalrimex.j2ee.agent.log.Logger;
import com.dalrimex.javassist.CannotCompileException;
import com.dalrimex.javassist.ClassPool;
import com.dalrimex.javassist.CtBehavior;
import com.dalrimex.javassist.CtClass;
import com.dalrimex.javassist.LoaderClassPath;
import com.dalrimex.javassist.bytecode.BadBytecode;
import com.dalrimex.javassist.bytecode.ClassFilePrinter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.URL;
import java.security.ProtectionDomain;
import java.text.SimpleDateFormat;
import java.util.Date;

public class ClassLoadTransformer {
	
	private static SimpleDateFormat timeFormat = new SimpleDateFormat("yyyyMMdd_HHmmss");	
	private static String startStamp = timeFormat.format(new Date(System.currentTimeMillis()));
	
	public static byte[] transform(ClassLoader loader, String className
			, Class classBeingRedefined
			, ProtectionDomain protectionDomain
			, byte[] classfileBuffer) {
		
		
		// A fresh pool per call, with the system path (true) plus the loader's path, resolves
		// referenced classes without caching across transforms.
		ClassPool pool = new ClassPool(true);
		pool.appendClassPath(new LoaderClassPath(loader));
		
		
		try{
			CtClass cc = pool.makeClass(new java.io.ByteArrayInputStream(classfileBuffer));				
						
			if(cc.isInterface()){			
				return classfileBuffer;
			}
			
			CtBehavior[] methods = cc.getDeclaredBehaviors();
			
			// The "sample" prefix only echoes the name to the console; it does not gate the
			// instrumentation below.
			if(className.startsWith("sample")){
					
				Console.printf(className);			
			}
			
			for(CtBehavior method : methods){	
				// Matching is by name only, so every overload named doSomething is instrumented,
				// and the dump and log run once per match.
				if(method.getName().equals("doSomething") ){
					StringBuffer sb = new StringBuffer();
					sb.append("System.out.println(\"started method at \" + new java.util.Date()); \n");

					method.insertBefore(sb.toString());
					method.insertAfter("System.out.println(\"End method at \" + new java.util.Date()); \n");
					
					// insertBefore/insertAfter changed the code, so the StackMapTable frames must
					// be rebuilt to still match it for verification.
					method.getMethodInfo().rebuildStackMap(cc.getClassPool());
					
					cc.debugWriteFile(Config.getLoadingClassDir());
					
					writeLoadLog(className,loader,classfileBuffer);
				}
			}			
			
			// Regenerated bytes are returned even when no method matched.
			return cc.toBytecode();
		}catch(IOException e){
			e.printStackTrace();
		}catch(RuntimeException e){
			e.printStackTrace();
		}catch(CannotCompileException e){
			e.printStackTrace();
		}catch(BadBytecode e){
			e.printStackTrace();
		}
		
		return classfileBuffer;                
	}
	
private static void writeLoadLog(String className, ClassLoader loader,	byte[] classfileBuffer) {

		
		FileOutputStream fos = null;
		StringWriter sw = null;
		PrintWriter pw = null;
		
		try{

			// File is Config.loadingClassListDir/<agentName>_yyyyMMdd_HHmmss.log, opened below in
			// append mode so each record adds to it.
			String file = Config.loadingClassListDir+ File.separator+  Config.getAgentName()+"_"+startStamp + ".log";

			
			sw = new StringWriter();
			pw = new PrintWriter(sw);
			
			
			ClassPool pool = new ClassPool(true);
			pool.appendClassPath(new LoaderClassPath(loader));
			
			// Looks up the class by dotted name through the loader, so the dump comes from the
			// loader's copy rather than classfileBuffer; a lookup failure lands in the catch and
			// writes nothing.
			CtClass cc = pool.get(className.replace("/", "."));
			ClassFilePrinter.print(cc.getClassFile2(),pw);


			CtClass[] nestedClasses = cc.getNestedClasses();
			StringBuffer nested =  new StringBuffer();
			if(nestedClasses != null){
				for(CtClass nestedClass : nestedClasses){
					nested.append(nestedClass.getName()).append(",");		
				}			
			}
			
			SimpleDateFormat timeFormat = new SimpleDateFormat("yyyy-MM-dd,HH:mm:ss");
			LoadClass cl = new LoadClass(className, loader.getClass().getName());

			// Both sizes record the incoming buffer length, so the two columns are equal.
			cl.setSize(classfileBuffer.length);
			cl.setInstSize(classfileBuffer.length);
			
			StringBuffer formatData = new StringBuffer();
			String classFile = cl.getFileName();
			classFile = (classFile == null) ?resolveClassFile(cl.getClassName(), loader) : classFile;
			// A record is a pipe-separated line of load time, injection flag, sizes, class name,
			// file path (a space if null), caller, package, generic signature and comma-trailed
			// nested class names, followed by the class-file dump.
			formatData.append(timeFormat.format(new Date(cl.getLoadingTime()))).append("|");
			formatData.append(cl.isInjection()).append("|");
			formatData.append(cl.getSize()).append("|");
			formatData.append(cl.getInstSize()).append("|");
			formatData.append(cl.getClassName()).append("|");
			formatData.append((classFile==null) ? " " : classFile).append("|");
			formatData.append(cl.getCallerClassName()).append("|");
			formatData.append(cc.getPackageName()).append("|");
			formatData.append(cc.getGenericSignature()).append("|");
			formatData.append(nested.toString());
			
			
			formatData.append("\n");
			
			formatData.append(sw.toString());
			formatData.append("\n");
		

			fos = new FileOutputStream(file,true);
            fos.write(formatData.toString().getBytes());
            fos.close();		

		}catch(Exception e){
			Logger.warn(e.getMessage());
		}catch(Error e){
			Logger.error(e.getMessage());
		}
		
	}

	private static void printLine(Object msg){
		System.out.println("	"+msg);
	}	
	
	 /**
	  * Resolves through the given loader; returns "not found" when absent
	  * and null on an exception.
	  */
	 public static String resolveClassFile(String className, ClassLoader loader){
	        String classPath = null;
	        try {
	        	// Example: "a.b.C" becomes "/a/b/C.class"; the leading slash is cut before
	        	// getResource, since ClassLoader resource names take no leading slash.
	        	String classFile = "/" + className.replace('.', '/') + ".class";
			
	        	URL source = loader.getResource(classFile.substring(1));

	        	classPath = (source == null) ? "not found" : source.getFile();
	        }catch(Exception ex){
	        	classPath = null;
	        }
	        return classPath;
	    }	

}
