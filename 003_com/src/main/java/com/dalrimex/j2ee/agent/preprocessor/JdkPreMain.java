/*
 * Agent entry point and helper layer over the JVM Instrumentation handle. premain stores the
 * handle in a static field and registers a JdkPreProcessor, so each method here that uses inst
 * needs premain to have run first. The other methods list loaded classes, report object sizes,
 * look up records that BCELInst3 keeps in static collections, and redefine classes, one at a time
 * or in batches. Redefinition failures are logged and reported as false instead of being thrown.
 */
package com.dalrimex.j2ee.agent.preprocessor;

import com.dalrimex.j2ee.agent.bcel.BCELInst3;
import com.dalrimex.j2ee.agent.bcel.entity.DynamicProfileConfigItem;
import com.dalrimex.j2ee.agent.bcel.entity.LoadClass;
import com.dalrimex.j2ee.agent.log.Logger;

import java.lang.instrument.ClassDefinition;
import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.apache.bcel.classfile.JavaClass;
import org.apache.bcel.util.ClassLoaderRepository;

public class JdkPreMain {
	/**
	 * Null until premain runs.
	 */
	public static Instrumentation inst = null;

	/**
	 * The agent option string is ignored; a failure to register the transformer is printed and
	 * swallowed so JVM startup continues.
	 */
	public static void premain(String option, java.lang.instrument.Instrumentation instrumentation) {
		inst = instrumentation;

		try {
			inst.addTransformer(new JdkPreProcessor());
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
	public static Instrumentation getInst() {
		return inst;
	}
	/**
	 * Keeps classes whose names contain a dot and do not start with "java.", filtered by prefix
	 * (null keeps all), and adds their declared member classes that pass the same prefix test. If
	 * getDeclaredClasses throws NoClassDefFoundError, the outer class stays in the list but its
	 * member classes are left out.
	 */
	public static ArrayList getAllLoadedClassesWithInnerClass(String classPrefix) {
		Class[] classList = inst.getAllLoadedClasses();
		Class[] innerClassList = null;
		Class clazz = null; 
		Class innterClazz = null;
		ArrayList alClassList = new ArrayList();
		for(int i=0;i<classList.length; i++) {
			clazz = classList[i];
			if(clazz.getName() == null) continue;
			if(clazz.getName().indexOf(".") == -1) continue;
			if(clazz.getName().startsWith("java.") ) continue;
			if(classPrefix == null || clazz.getName().startsWith(classPrefix)) {
				alClassList.add(clazz);
				try {
					innerClassList = clazz.getDeclaredClasses();
					if(innerClassList.length > 0) {
						for(int j=0; j<innerClassList.length ; j++) {
							innterClazz = innerClassList[j];
							if(classPrefix == null || innterClazz.getName().startsWith(classPrefix)) {
								alClassList.add(innterClazz);
							}
						}
					}
				} catch(java.lang.NoClassDefFoundError noClass) {
				} catch(Exception except) {}
			}
		}
		return alClassList;
	}
	public static Class[] getAllLoadedClasses() {
		return inst.getAllLoadedClasses();
	}
	/**
	 * Instrumentation.getObjectSize gives an implementation-specific approximation of the object's
	 * own storage; when given a Class it measures that Class object, not the class file.
	 */
	public static long getLoadedClassSize(Object objectToSize) {
		return inst.getObjectSize(objectToSize);
	}
	/**
	 * Counts entries in BCELInst3.loadingClassList whose name starts with the prefix and that are
	 * flagged as injected; an empty list gives 0.
	 */
	public static int getInjectionClassCount(String classNamePrefix) {
		ArrayList alLoadClassList = BCELInst3.loadingClassList;
		LoadClass loadClass = null;
		String className = null;
		int cnt = 0;
		int size = alLoadClassList.size();
		if(size > 0) {
			for(int i=0; i<size; i++) {
				loadClass = (LoadClass)alLoadClassList.get(i);
				className = loadClass.getClassName();
				if(className.startsWith(classNamePrefix) && loadClass.isInjection()){
					cnt++;
				}
			}
			return cnt;
		}
		return cnt;
	}
	/**
	 * A linear scan by exact name returns the shared record with a refreshed objSize. On a miss a
	 * new, unrecorded LoadClass is built instead.
	 */
	public static LoadClass getLoadedClass(String className, Class clazz) {
		ArrayList alLoadClassList = BCELInst3.loadingClassList;
		LoadClass loadClass = null;
		String ClassLoaderClassName = "boot";
		int size = alLoadClassList.size();
		if(size > 0) {
			for(int i=0; i<size; i++) {
				loadClass = (LoadClass)alLoadClassList.get(i);
				
				if(loadClass.getClassName().equals(className)) {
					loadClass.setObjSize(getLoadedClassSize(clazz));
					return loadClass;
				}
			}
		}
		// If the class has no loader, getClassLoader returns null, the resulting exception is
		// swallowed and the name stays "boot".
		try {
			ClassLoaderClassName = clazz.getClassLoader().getClass().getCanonicalName();
		}catch(Exception e){
		}
		loadClass = new LoadClass(className, ClassLoaderClassName);

		// Size, instrumented size and object size are all set from the same getObjectSize value;
		// the first two are narrowed to int.
		loadClass.setSize((int)getLoadedClassSize(clazz));
		loadClass.setInstSize(loadClass.getSize());
		loadClass.setObjSize(getLoadedClassSize(clazz));
		
		return loadClass;
	}

	public static boolean removeTransformer(ClassFileTransformer transformer){
		return inst.removeTransformer(transformer); 	
	}
	public static void addTransformer(ClassFileTransformer transformer){
		inst.addTransformer(transformer); 	
	}
	
	/**
	 * Reports false before premain has set inst.
	 */
	public static boolean isRedefineClassesSupported(){
		if(inst != null) return inst.isRedefineClassesSupported();
		return false;
	}
	/**
	 * BCEL's ClassLoaderRepository rereads the class file through the class's own loader.
	 * Redefining with those bytes makes the JVM run the registered transformers again with the
	 * class object supplied, so JdkPreProcessor treats the call as a retransform and instruments
	 * the bytes afresh.
	 */
	public static boolean redefineClasses(Class clazz){
		JavaClass javaClazz = null;
		ClassLoaderRepository clr = null;
		try{
			if(!isRedefineClassesSupported()) return false;
			clr = new ClassLoaderRepository(clazz.getClassLoader());
			javaClazz = clr.loadClass(clazz);

			inst.redefineClasses(new ClassDefinition(clazz, javaClazz.getBytes()));
			Logger.info("Call redefineClasses(Class), className=" + clazz.getName()+", sucess" );
			return true;
		}catch(Exception e ){
			Logger.warn("Call redefineClasses(Class), className=" + clazz.getName()+", fail=" + e.getMessage()
				+", clazz="+clazz+", clr="+clr);
			return false;
		}
	}
	/**
	 * Any Throwable, including linkage or verification errors, is logged together with the name of
	 * each class in the batch and turned into false.
	 */
	public static boolean redefineClasses(ClassDefinition[] classDefinitions){
		try{
			if(!isRedefineClassesSupported()) return false;
			inst.redefineClasses(classDefinitions);
			return true;
		}catch(Throwable thr ){
			Logger.warn("redefineClasses(ClassDefinition[]) : "+thr.getMessage());
			ClassDefinition classDefinition = null;
			if(classDefinitions != null){
				for(int i=0; i<classDefinitions.length; i++){
					classDefinition = classDefinitions[i];
					Logger.warn(classDefinition.getDefinitionClass().getName() ); 
				}
				return false;
			}
			return false;
		}
	}
	/**
	 * Wraps one class and its bytes into a single-element batch.
	 */
	public static boolean redefineClasses(Class clazz, byte[] buff){
		try{
			if(!isRedefineClassesSupported()) return false;
			return 	redefineClasses(new ClassDefinition[]{new ClassDefinition(clazz, buff)});
		}catch(Throwable thr ){
			Logger.warn("redefine(Class clazz, byte[] buff)"+clazz.getName());
			return false;
		}
	}
	/**
	 * Redefines every loaded class whose name maps to a BCELInst3.hmLoadingClass record marked as
	 * a web-app class. An Error thrown from a single redefinition is not caught there, so it ends
	 * the whole loop.
	 */
	public static void retransformWebAppClasses(){

		Class[] loadedClasses = inst.getAllLoadedClasses();
		Class loadedClass = null;
		LoadClass loadClass = null;
		String className = null; 
		HashMap hmLoadingClass = BCELInst3.hmLoadingClass;
		try{
			for(int j=0; j<loadedClasses.length; j++){
				loadedClass = loadedClasses[j];
				
				className = loadedClass.getName();
				loadClass = (LoadClass)hmLoadingClass.get(className);
				if(loadClass == null ) continue;
				if(!loadClass.isWebAppClass()) continue;
				redefineClasses(loadedClass);
			}
		}catch(Throwable thr ){
			Logger.warn("retransformWebAppClasses()"+thr.getMessage() );
		}
	}
	/**
	 * Each config item is tested against every loaded class, and matches are collected in a map
	 * keyed by class name. If three items match the same class, the map holds one entry and that
	 * class is redefined once.
	 */
	public static void retransformClasses(ArrayList alRedefineDynamicProfileConfigItem){
		DynamicProfileConfigItem configItem = null;
		Class[] loadedClasses = inst.getAllLoadedClasses();
		Class loadedClass = null;
		HashMap hmRedefineClass = new HashMap();
		boolean isMatch = false;
		String key = null; 
		try{
			for(int i=0; i<alRedefineDynamicProfileConfigItem.size(); i++){
				configItem = (DynamicProfileConfigItem)alRedefineDynamicProfileConfigItem.get(i);
				for(int j=0; j<loadedClasses.length; j++){
					loadedClass = loadedClasses[j];
					isMatch = configItem.matchClass(loadedClass);
					if(isMatch) {
						hmRedefineClass.put(loadedClass.getName(), loadedClass);
					}
				}
			}
			Logger.info("Call retransformClasses(ArrayList) " 
					+"size="+ alRedefineDynamicProfileConfigItem.size()
					+", distinct size="+ hmRedefineClass.size()
					+", isRedefineClassesSupported="+isRedefineClassesSupported());
			Iterator keys = hmRedefineClass.keySet().iterator();
			while(keys.hasNext()) {
				key = (String)keys.next();
				loadedClass = (Class)hmRedefineClass.get(key);
				redefineClasses(loadedClass);
			}
		}catch(Throwable thr ){
			Logger.warn("retransformClasses(ArrayList alRedefineDynamicProfileConfigItem)"+thr.getMessage() );
		}
	}
}
