/*
 * Java agent entry point that keeps the Instrumentation passed to premain in a static field and
 * exposes it to the rest of the agent. premain installs a JdkPreProcessor transformer. The
 * remaining helpers list loaded classes, look up or build LoadClass records from the shared
 * DynamicLoadClassRegistry structures, and redefine classes. Every helper except
 * isRedefineClassesSupported uses the field directly, so premain must have run first. The
 * redefinition helpers log a warning and return false on failure instead of throwing.
 */
package com.dalrimex.j2ee.agent.preprocessor;

import com.dalrimex.j2ee.agent.bcel.DynamicLoadClassRegistry;
import com.dalrimex.j2ee.agent.bcel.entity.DynamicProfileConfig;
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
	public static Instrumentation instrumentation = null;

	public JdkPreMain() {

	}

	/**
	 * An exception from addTransformer is printed and premain returns normally, so the application
	 * still starts without the transformer.
	 */
	public static void premain(String options, Instrumentation inst) {
		instrumentation = inst;
		try {
			instrumentation.addTransformer(new JdkPreProcessor());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public static Instrumentation getInst(){
		return instrumentation ;
	}
	
	/**
	 * Keeps loaded classes whose names contain a dot and do not start with "java.", optionally
	 * limited to a package prefix, and adds their declared nested classes that match the same
	 * prefix. Example: with filterPackage "com.app", com.app.A and its nested com.app.A$B are
	 * added, while org.x.C is skipped. Nested classes are not tested against the "java." prefix.
	 */
	public static ArrayList getAllLoadedClassesWithInnerClass(String filterPackage) {
		// 프로파일링 대상 클래스를 모두 add
		Class[] clazzes = instrumentation.getAllLoadedClasses();
		Class clazz = null;
		Class innerClazz = null;
		Class[] innerClazzes = null;
		ArrayList localAl = new ArrayList();

		for (int i = 0; i < clazzes.length; i++) {
			clazz = clazzes[i];
			
			if (clazz.getName() != null
			&& clazz.getName().indexOf(".") != -1
			&& clazz.getName().startsWith("java.") == false
			&& (filterPackage==null || clazz.getName().startsWith(filterPackage))){
				localAl.add(clazz);

				// inner class 처리
				try {
					// getDeclaredClasses can throw NoClassDefFoundError when a nested type cannot
					// be resolved; the error is swallowed, so the outer class remains in the list.
					innerClazzes = clazz.getDeclaredClasses();
					if (innerClazzes.length > 0) {
						for (int j = 0; j < innerClazzes.length; j++) {
							innerClazz = innerClazzes[j];
							if(filterPackage==null || innerClazz.getName().startsWith(filterPackage)==true){
								localAl.add(innerClazz);
							}
						}
					}
				} catch (NoClassDefFoundError e) {
				} catch (Exception e) {
				}
			}
		}
		return localAl;
	}

	public static Class[] getAllLoadedClasses() {
		return instrumentation.getAllLoadedClasses();
	}

	public static long getLoadedClassSize(Object  object) {
		return instrumentation.getObjectSize(object);
	}
	
	/**
	 * Counts registry entries whose name starts with packageName and whose injection flag is set;
	 * an empty registry yields 0.
	 */
	public static int getInjectionClassCount(String packageName) {
		ArrayList alLoadedClass = DynamicLoadClassRegistry.loadedClassList;
		LoadClass dc = null;
		int instrumentedCnt = 0;

		int size = alLoadedClass.size();
		if(size>0){
			for (int i = 0; i < size; i++) {		
				dc = (LoadClass) alLoadedClass.get(i);
				if (dc.getClassName().startsWith(packageName)==true && dc.isInjection()==true) {
					instrumentedCnt++;
				}
			}
			return instrumentedCnt;
		}else{
			return  instrumentedCnt;
		}
	}
	
	/**
	 * Returns the registry entry whose name matches, after refreshing its object size. Otherwise
	 * it builds a new LoadClass that is not added to the registry. All sizes come from
	 * getObjectSize on the Class object, which measures that object and not the class file.
	 */
	public static LoadClass getLoadedClass(String className, Class currentClass) {
		ArrayList alLoadedClass = DynamicLoadClassRegistry.loadedClassList;
		LoadClass loadClass = null;
		// This stays "boot" when the class has no loader: getClassLoader() then returns null, and
		// the resulting NullPointerException is caught below.
		String classLoaderStr = "boot";
		
		int size = alLoadedClass.size();
		if(size>0){
			for (int i = 0; i < size; i++) {
				loadClass = (LoadClass) alLoadedClass.get(i);
				if (loadClass.getClassName().equals(className)) {
					loadClass.setObjSize(JdkPreMain.getLoadedClassSize(currentClass));
					return loadClass;
				}
			}
		}
		try {
			classLoaderStr = currentClass.getClassLoader().getClass().getCanonicalName();
		}catch (Exception e) {}
		
		loadClass = new LoadClass(className, classLoaderStr);
		// getObjectSize returns a long, which is narrowed to int here.
		loadClass.setSize((int)JdkPreMain.getLoadedClassSize(currentClass));
		loadClass.setInstSize(loadClass.getSize());
		loadClass.setObjSize(JdkPreMain.getLoadedClassSize(currentClass));
		
		return loadClass;
	}

	public static boolean removeTransformer(ClassFileTransformer transformer) {
		return instrumentation.removeTransformer(transformer);
	}

	public static void addTransformer(ClassFileTransformer transformer) {
		instrumentation.addTransformer(transformer);
	}

	public static boolean isRedefineClassesSupported() {
		if(instrumentation!=null){
			return instrumentation.isRedefineClassesSupported();
		}else{
			return false;
		}
	}

	/**
	 * BCEL's ClassLoaderRepository reads the class file through the class's own loader, and those
	 * bytes are used to redefine the class. Because a transformer is registered, the redefinition
	 * passes back through it with a non-null class argument.
	 */
	public static boolean redefineClasses(Class clazz) {
		byte[] buff = null;
		ClassLoaderRepository clr = null;
		try {	
			if (isRedefineClassesSupported()== false)
				return false;			

			clr = new ClassLoaderRepository(clazz.getClassLoader());
			JavaClass c = clr.loadClass(clazz);
			instrumentation.redefineClasses(new ClassDefinition(clazz, c.getBytes()));
			Logger.info("Call redefineClasses(Class), className="+clazz.getName()+", sucess");
			return true;
		} catch (Exception e) {
			Logger.warn("Call redefineClasses(Class), className="+clazz.getName()+", fail="+e.getMessage()+", clazz="+clazz+", clr="+clr);
			return false;
		}
	}

	/**
	 * Throwable is caught so that errors from the JVM also yield false. The name of every class in
	 * the batch is logged to show which redefinition failed.
	 */
	public static boolean redefineClasses(ClassDefinition[] cd) {
		try {
			if (isRedefineClassesSupported()== false)
				return false;
			instrumentation.redefineClasses(cd);
			return true;
		} catch (Throwable e) {
			Logger.warn("redefineClasses(ClassDefinition[]) : "+ e.getMessage());
			if(cd!=null){
				for(int i =0; i<cd.length; i++){
					Logger.warn(cd[i].getDefinitionClass().getName());
				}
			}
			return false;
		}
	}
	
	/**
	 * Wraps a single definition and delegates, so both overloads share the same logging and
	 * support check.
	 */
	public static boolean redefineClasses(Class clazz, byte[] buff) {
		try {
			if (isRedefineClassesSupported()== false)
				return false;
			ClassDefinition[] cd = new ClassDefinition[1];
			cd[0] = new ClassDefinition(clazz, buff);
			return redefineClasses(cd);
		} catch (Throwable e) {
			Logger.warn("redefine(Class clazz, byte[] buff)"+clazz.getName());
			return false;
		}		
	}
	
	/**
	 * Redefines every loaded class whose name maps to a registry entry marked as a web-app class.
	 * A failure on one class is caught inside redefineClasses(Class) and does not stop the loop.
	 */
	public static void retransformWebAppClasses() {
		Class[] clazzes = instrumentation.getAllLoadedClasses();
		Class clazz = null;
		Class innerClazz = null;
		Class[] innerClazzes = null;
		// 프로파일링 대상 클래스를 모두 add
		try {
			LoadClass dc = null;
			HashMap loadedClassMap = DynamicLoadClassRegistry.loadedClassMap;
			for (int i = 0; i < clazzes.length; i++) {
				clazz = clazzes[i];
				// The lookup is by name only, so same-named classes from different loaders resolve
				// to the same entry.
				dc = (LoadClass)loadedClassMap.get(clazz.getName());
				if(dc !=null){
					if(dc.isWebAppClass()==true){
						redefineClasses(clazz);
					}
				}
			}
		} catch (Throwable e) {
			Logger.warn("retransformWebAppClasses()" + e.getMessage());
		}
	}
	
	/**
	 * Gathers the loaded classes that any config item matches, keyed by class name, so each name
	 * is redefined once. Example: two items that both match com.app.Svc give a distinct size of 1.
	 * When same-named classes come from different loaders, the one put last wins.
	 */
	public static void retransformClasses(ArrayList alRedefineDynamicProfileConfigItem) {
		Class clazz = null;
		Class[] clazzes = getAllLoadedClasses();
		DynamicProfileConfig dnc = null;
		HashMap distinctMap = new HashMap();
		int cnt =0;
		try {	
			for(int j = 0; j < alRedefineDynamicProfileConfigItem.size(); j++) {
				dnc = (DynamicProfileConfig)alRedefineDynamicProfileConfigItem.get(j);		

				// 프로파일링 대상 클래스를 모두 add
				for (int i = 0; i < clazzes.length; i++) {
					clazz = clazzes[i];
					if(dnc.matchesClass(clazz)){
						distinctMap.put(clazz.getName(), clazz);
					}
				}				
			}
			Logger.info("Call retransformClasses(ArrayList) size="+alRedefineDynamicProfileConfigItem.size()+", distinct size="+distinctMap.size()+", isRedefineClassesSupported="+ JdkPreMain.isRedefineClassesSupported() );
			for (Iterator iter = distinctMap.keySet().iterator(); iter.hasNext();) {
				String classNm = (String) iter.next();
				clazz = (Class)distinctMap.get(classNm);
				redefineClasses(clazz);			
			}
		} catch (Throwable e) {
			Logger.warn("retransformClasses(ArrayList alRedefineDynamicProfileConfigItem)" + e.getMessage());
		}
	}
}
