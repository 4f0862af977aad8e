/*
 * Instruments class bytes as they are loaded. preProcess parses the bytes with a Javassist pool
 * that can also see the defining loader's resources. For a non-interface class it wraps every
 * behavior named doSomething with a start and an end println and rebuilds that method's stack map.
 * It then writes the changed class file to the loading-class directory and calls
 * dumpLoadClassList, which appends a record to a log file. The log file name reuses timeStamp,
 * which is fixed when the class is initialized, so every record in one run goes to the same file.
 */
package com.dalrimex.j2ee.agent.javassist;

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

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.URL;
import java.security.ProtectionDomain;
import java.text.SimpleDateFormat;
import java.util.Date;

public class HotSwapper {

	/**
	 * Formats the log-file suffix; it is used only once, when timeStamp is initialized.
	 */
	private static SimpleDateFormat ldFormat = new SimpleDateFormat("yyyyMMdd_HHmmss");
	private static String timeStamp = ldFormat.format(new Date(System.currentTimeMillis()));
	
	/**
	 * Returns the rebuilt bytecode for every non-interface class, even if no method matched. It
	 * returns the input array for interfaces and after any caught IOException, RuntimeException,
	 * CannotCompileException or BadBytecode.
	 */
	public static byte[] preProcess(
			ClassLoader classLoader, 
			String className,
			Class classObj,
			ProtectionDomain protectionDomain,
			byte[] bytes) {

		// The true flag adds the system class path; the loader path appended next lets the pool
		// resolve types that are only visible to the class's own loader.
		ClassPool classpool = new ClassPool(true);
		classpool.appendClassPath(new LoaderClassPath(classLoader));
		try {
			CtClass cl = classpool.makeClass(new ByteArrayInputStream(bytes));
			if( !cl.isInterface()) {
				
				CtBehavior[] methods = cl.getDeclaredBehaviors();
				
				// Only prints the name; it does not limit which classes get instrumented.
				if(className.startsWith("sample")) {
					Console.printf(className);
				}
				
				// Matches by name alone, so each overload and any constructor named doSomething
				// are all wrapped, and each match writes and logs again.
				for(CtBehavior search:  methods ) {
					if(search.getName().equals("doSomething")){
						
			            StringBuffer command= new StringBuffer();			            
			            command.append("System.out.println(\"started method at \" + new java.util.Date()); \n");
			            search.insertBefore(command.toString());
			            
			            command= new StringBuffer();			            
			            command.append("System.out.println(\"End method at \" + new java.util.Date()); \n");
			            search.insertAfter(command.toString());
			            
			            // Inserted code changes the frames, so the StackMapTable is regenerated;
			            // without it the verifier can reject Java 6+ classes.
			            search.getMethodInfo().rebuildStackMap(cl.getClassPool());
			            
			            cl.debugWriteFile(Config.getLoadingClassDir());
			            dumpLoadClassList(className, classLoader, bytes);
					}
				}
				return cl.toBytecode();
			}
		} catch (IOException e) {
			e.printStackTrace();
		} catch( java.lang.RuntimeException e) {
			e.printStackTrace();
		} catch (CannotCompileException e) {
			e.printStackTrace();
		} catch ( BadBytecode e) {
			e.printStackTrace();
		}
		
		return bytes;
	}
	
	
	
    /**
     * Builds one pipe-separated line: time, injection flag, size, instrumented size, class name,
     * file path, loader class, package, generic signature, and nested class names each followed by
     * a comma. After that line it appends the printed class file and a blank line. The class is
     * looked up again by name through the caller's resources, so the dump reflects the class file
     * on the class path, not the bytes just instrumented. Exceptions and Errors are logged, not
     * rethrown.
     */
    private static void dumpLoadClassList(String className, ClassLoader caller,  byte[] byteStream) {

        FileOutputStream fo = null;
        String fileName = null;
        try {
            fileName = Config.loadingClassListDir + File.separator + Config.getAgentName() + "_"
                    + timeStamp + ".log";

            StringWriter writer = new StringWriter();
            PrintWriter buffer = new PrintWriter(writer);
            
            ClassPool classpool = new ClassPool(true);
            classpool.appendClassPath(new LoaderClassPath(caller));
            
            // The class name arrives with '/' separators and is converted to the dotted form the
            // pool expects.
            CtClass clazz = classpool.get(className.replace("/", "."));
            ClassFilePrinter.print(clazz.getClassFile2(), buffer);
            
            CtClass [] NestClass =  clazz.getNestedClasses();
            
            StringBuffer sbNestClass = new StringBuffer();
            if(NestClass != null ) {
		            for( CtClass nestClazz: NestClass) {
		            	sbNestClass.append(nestClazz.getName()).append(",");
		            }
            }
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd,HH:mm:ss");
            LoadClass loadClass = new LoadClass(className, caller.getClass().getName());
            // Both sizes are set to the incoming byte count.
            loadClass.setSize(byteStream.length);
            loadClass.setInstSize(byteStream.length);

            StringBuffer sb = new StringBuffer();
            String classFileName = loadClass.getFileName();
            // Falls back to resolving the .class resource through the caller when LoadClass holds
            // no file name.
            if( classFileName == null ) {
                classFileName = getLoadClassPath(loadClass.getClassName(), caller);
            }
            sb.append(dateFormat.format(new Date(loadClass.getLoadingTime())));
            sb.append("|");
            sb.append(loadClass.isInjection());
            sb.append("|");
            sb.append(loadClass.getSize());
            sb.append("|");
            sb.append(loadClass.getInstSize());
            sb.append("|");
            sb.append(loadClass.getClassName());
            sb.append("|");
            sb.append((classFileName == null) ? " " : classFileName);
            sb.append("|");
            sb.append(loadClass.getCallerClassName());
            sb.append("|");
            sb.append(clazz.getPackageName());
            sb.append("|");
            sb.append( clazz.getGenericSignature());
            sb.append("|");
            sb.append(sbNestClass.toString());
            sb.append("\n");
            sb.append(writer.toString());
            sb.append("\n");

            // Opens in append mode, so records from many classes accumulate in the run's log.
            fo = new FileOutputStream(fileName, true);
            fo.write(sb.toString().getBytes());
            fo.close();
        } catch (Exception e) {
            Logger.warn(e.getMessage());
        }catch (Error e) {
            Logger.error(e.getMessage());
        } finally {
            if (fo != null) {
                try {
                    fo.close();
                } catch (IOException e) {
                    Logger.warn(e.getMessage());
                }
            }
        }
    }
    
	private static void printf(Object inMsg) {
		System.out.println("\t"+ inMsg);
	}
	/**
	 * 로딩된 클래스 Path search
	 */
	public static String getLoadClassPath(String className, ClassLoader caller) {
	        
	        try {
	            String newClassName = "/" + className.replace('.', '/') + ".class";
	            URL classUrl = null;
	            classUrl = caller.getResource(newClassName.substring(1));
	            
	            if(classUrl == null ) return "not found";
	            return classUrl.getFile();
	        } catch (Exception e) {
	            return null;
	        }
	}
	
}
