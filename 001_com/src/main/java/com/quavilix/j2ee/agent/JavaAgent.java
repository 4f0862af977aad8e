/*
 * Entry point for the agent, whether it starts with the JVM or is attached later: both paths
 * install one AgentTransformer once and keep the Instrumentation. The static helpers use that
 * Instrumentation to list loaded classes, to redefine classes from their own class files so the
 * registered transformer runs on them again, and to size the records LoadingClassSet keeps. The
 * helpers that call instrumentation need premain or agentmain to have run first.
 */
package com.quavilix.j2ee.agent;

import com.quavilix.j2ee.agent.util.LoadingClassSet;
import com.quavilix.j2ee.agent.weave.HierarchyClassWriter;
import com.quavilix.org.objectweb.asm.ClassReader;
import com.quavilix.org.objectweb.asm.ClassWriter;
import com.dalrimex.j2ee.agent.bcel.entity.DynamicProfileConfig;
import com.dalrimex.j2ee.agent.bcel.entity.LoadClass;
import com.dalrimex.j2ee.agent.log.Console;
import com.dalrimex.j2ee.agent.log.Logger;
import com.dalrimex.j2ee.agent.util.Util;

import java.io.InputStream;
import java.lang.instrument.ClassDefinition;
import java.lang.instrument.Instrumentation;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class JavaAgent {
	/**
	 * Set once by install; once it is non-null, later premain or agentmain calls return early.
	 */
	private static Instrumentation instrumentation;

	public static void premain(String agentArgs, Instrumentation inst)
	{
		// only initialize once!
		if (instrumentation != null)
			return;

		install(agentArgs,inst);
	}

	public static void agentmain(String agentArgs, Instrumentation inst)
			throws Exception {

		// only initialize once!
		if (instrumentation != null)
			return;

		install(agentArgs,inst);
	}

	private static void install(String agentArgs, Instrumentation inst){
		logAgentLocation();
		instrumentation = inst;
		// Constructing AgentTransformer runs its static reload, which builds the transformer
		// chain, before registration. Registered without the retransform flag, it is invoked for
		// class loads and redefinitions.
		instrumentation.addTransformer(new AgentTransformer());

	}

	static Class cachedClass;
	/**
	 * Prints where the agent's class file came from. It builds JavaAgent's resource path, asks the
	 * defining loader for the URL (or the system loader when the defining loader is null), and
	 * prints the URL cut at the first '!', e.g. jar:file:/x/a.jar!/com/... becomes
	 * jar:file:/x/a.jar. Any failure is printed rather than thrown, so install goes on.
	 */
	private static void logAgentLocation(){
		try{
			
			// cachedClass is filled on first use, so the Class.forName lookup is skipped
			// afterwards.
			Class jaClass = cachedClass;
	        if (jaClass == null) {
	            String className = "com.quavilix.j2ee.agent.JavaAgent";
	            try {
	                jaClass = Class.forName(className);
	            }
	            catch(ClassNotFoundException e) {
	                throw new NoClassDefFoundError(e.getMessage());
	            }
	            cachedClass = jaClass;
	        }
	        // For example com/quavilix/j2ee/agent/JavaAgent.class.
	        String className = new StringBuffer().append(jaClass.getName().replace('.', '/')).append(".class").toString();
	        Class jaClass1 = cachedClass;
	        if (jaClass1 == null) {
	            String s1 = "com.quavilix.j2ee.agent.JavaAgent";
	            try {
	                jaClass1 = Class.forName(s1);
	            }
	            catch(ClassNotFoundException e) {
	                throw new NoClassDefFoundError(e.getMessage());
	            }
	            cachedClass = jaClass1;
	        }
	        ClassLoader classloader = jaClass1.getClassLoader();
	        if (classloader == null) {
	            Console.printf("loaded by system classloader ");
	            Console.printf(stripAfterBang(new StringBuffer().append(ClassLoader.getSystemClassLoader().getResource(className)).toString()));
	        }
	        else {
	            Console.printf("loaded by app classloader ");
	            Console.printf(stripAfterBang(new StringBuffer().append(classloader.getResource(className)).toString()));
	        }
		}catch(Throwable exp){
			Console.printf(Util.excpetionToStacktraceString(exp));
		}
	}

    private static String stripAfterBang(String s)
    {
        // A string with no '!', or with one only at index 0, is returned unchanged.
        int i = s.indexOf('!');
        if(i > 0)
            return s.substring(0, i);
        else
            return s;
    }

	public static Instrumentation getInstrumentation(){
		return instrumentation;
	}

    /**
     * Returns loaded classes whose names contain a dot and do not start with java., limited to the
     * prefix pkgFiltered when it is non-null. Each is followed by its declared member classes that
     * match the same prefix. A failure reading member classes skips only those members, because
     * the outer class is already added. Nothing removes duplicates, so a member class that also
     * passes the filter on its own can appear twice.
     */
    public static List getAllLoadedClassesWithInnerClass(String pkgFiltered){
        Class[] cs = instrumentation.getAllLoadedClasses();  	    
        Class c=null;
		Class[] innerClass=null;
	    Class innerClassN=null;
	    ArrayList al=new ArrayList();
	    for (int i=0;i<cs.length;i++){
				c=cs[i];
				// Skips names without a dot, such as default-package classes and primitive arrays
				// like [I, as well as every java.* class.
				if(c.getName()==null||c.getName().indexOf(".")==-1||c.getName().startsWith("java.")){continue;}
				if(pkgFiltered!=null && !c.getName().startsWith(pkgFiltered)){continue;}
				al.add(c);
				//get innerClass
				try{
					innerClass=c.getDeclaredClasses();
				}catch(NoClassDefFoundError  noclassexp){
					continue;
				}catch(Exception  exp){
					continue;
				}
				if(innerClass!=null&&innerClass.length>0){
					for(int j=0;j<innerClass.length;j++){
						innerClassN=innerClass[j];
						if(pkgFiltered==null || innerClassN.getName().startsWith(pkgFiltered)){
							al.add(innerClassN);
						}
					}
				}
		}
		return al;  
	} 
	

	/**
	 * Reads the class file through the class's loader, or through the system loader when that
	 * loader is null, copies it unchanged through HierarchyClassWriter and redefines the class
	 * with it. The JVM passes the new bytes to registered transformers, so AgentTransformer
	 * rewrites them with classBeingRedefined set. Returns false after logging when redefinition is
	 * unsupported or an Exception occurs; Errors are not caught.
	 */
	public static boolean redefineClasses(Class c){
		try{
			if (!instrumentation.isRedefineClassesSupported()) {
    			return false;
			}
			String resName = c.getName().replace('.', '/') + ".class";
			ClassLoader cl = c.getClassLoader();
			InputStream in = cl != null ? cl.getResourceAsStream(resName) : ClassLoader.getSystemResourceAsStream(resName);
			ClassReader ccr;
			try {
				ccr = new ClassReader(in);
			} finally {
				// The stream is closed whether or not parsing succeeds; by then ClassReader holds
				// all the bytes it read.
				if (in != null) in.close();
			}
	   		ClassWriter dcw=new HierarchyClassWriter(ClassWriter.COMPUTE_MAXS|ClassWriter.COMPUTE_FRAMES);
	   		ccr.accept(dcw,ClassReader.EXPAND_FRAMES);
	   		instrumentation.redefineClasses(new ClassDefinition[]  {
	   			new ClassDefinition(c,dcw.toByteArray())
	  		});   
			Logger.info(new StringBuffer().append("Call redefineClasses(Class), className=").append(c.getName()).append(", sucess").toString());
			return true;
		}catch(Exception exp){
			Logger.warn(new StringBuffer().append("Call redefineClasses(Class), className=").append(c.getName()).append(", fail=").append(exp.getMessage()).append(", clazz=").append(c).toString());
			return false;
		}
    }
   
   /**
    * Redefines every loaded class that LoadingClassSet holds a record for and marks as a web-app
    * class. Exceptions inside redefineClasses are caught there, but any Throwable reaching this
    * loop is logged and ends it, leaving later classes untouched.
    */
   public static void retransformWebAppClasses() {   	   
       Class[] cs = instrumentation.getAllLoadedClasses();   
       Class c=null;
       LoadClass lc=null;
       String iCn=null;
       try {   
           for (int i=0;i< cs.length;i++) {
               c=cs[i];
               iCn=c.getName();
               lc=LoadingClassSet.getInstance().get(iCn);
               if(lc!=null){   
               		if(lc.isWebAppClass()){
               			redefineClasses(c);         		   
    	   	    	}
    	    	}	      	
           }     
       } catch (Throwable t) {   
       	 Logger.warn(new StringBuffer().append("retransformWebAppClasses()").append(t.getMessage()).toString());   
       }  
   }
   
   /**
    * Collects every loaded class matched by any DynamicProfileConfig item, then redefines each
    * collected class. The map is keyed by class name, so a class matched by several items is
    * redefined once, and among same-named classes from different loaders only the last one matched
    * is kept.
    */
   public static void retransformClasses(ArrayList alRedefineDynamicProfileConfigItem) {   
    	Class[] cs = instrumentation.getAllLoadedClasses(); 
    	Class c=null;
    	DynamicProfileConfig dpConfig=null;
    	HashMap map=new HashMap();
       try{
          for(int j=0;j< alRedefineDynamicProfileConfigItem.size();j++){
              dpConfig=(DynamicProfileConfig)alRedefineDynamicProfileConfigItem.get(j);
              for (int i=0;i< cs.length;i++) { 
              	c=cs[i];
				if(dpConfig.matchesClass(c)){
					map.put(c.getName(),c);
				}
              } 
          }
		  Logger.info(new StringBuffer().append("Call retransformClasses(ArrayList) size=").append(alRedefineDynamicProfileConfigItem.size()).append(", distinct size=").append(map.size()).append(", isRedefineClassesSupported=").append(instrumentation.isRedefineClassesSupported()).toString());   
  			Iterator ite=map.keySet().iterator();
			String name=null;
			while(ite.hasNext()){
				name=(String)ite.next();
				redefineClasses((Class)map.get(name));
			}

       }catch(Throwable t){
			Logger.warn(new StringBuffer().append("retransformClasses(ArrayList alRedefineDynamicProfileConfigItem)").append(t.getMessage()).toString());   
       }   
   } 
   
	/**
	 * Counts recorded classes whose name starts with s and whose record is flagged as injected; an
	 * empty s counts over all records.
	 */
	public static int getInjectionClassCount(String s){
		List loadedClasses=LoadingClassSet.getInstance().toList();
		int injectionClassCount=0;
		int size=loadedClasses.size();
		LoadClass lc=null;
		for (int i = 0; i < size; i++) {
	        lc = (LoadClass) loadedClasses.get(i);
	        if (lc.getClassName().startsWith(s)) {
		        if(lc.isInjection()){
			        injectionClassCount++;
	            }
	        }
	   	 }
	   	 return injectionClassCount;
	}
	 
	/**
	 * Finds the record by exact name with a linear scan of LoadingClassSet's list, refreshing its
	 * object size from the Class object c. When there is none, it builds a new record that is not
	 * added to the set.
	 */
	public static LoadClass getLoadedClass(String clazz,Class c){
		List cs=LoadingClassSet.getInstance().toList();
		int size=cs.size();
		LoadClass lc=null;
		for (int i=0;i<size;i++){
			lc=(LoadClass)cs.get(i);
			if(lc.getClassName().equals(clazz)){
				lc.setObjSize(instrumentation.getObjectSize(c));//update obj size
				return lc;
			} 
		}
		String classLoader="boot";
		// A null loader makes getClass() throw a NullPointerException, which is caught and leaves
		// "boot".
		try{
			classLoader=c.getClassLoader().getClass().getCanonicalName();
		}catch(Exception  exp){

		}
		lc=new LoadClass(clazz,classLoader);
		// size, instSize and objSize all take getObjectSize of c; size and instSize hold the value
		// cast to int.
		lc.setSize((int)instrumentation.getObjectSize(c));
		lc.setInstSize(lc.getSize());
		lc.setObjSize(instrumentation.getObjectSize(c));
		return lc;
	}
}
