/*
 * Installs an instrumentation transformer at JVM start or on attach, keeps the Instrumentation
 * handle in a static field and offers helpers over the JVM's loaded classes. premain and agentmain
 * both reach startup only once, and the other static methods dereference instrumentation, so
 * startup must have run first. The redefinition helpers select loaded classes either through the
 * LoadingClassSet registry or through config items, then pass each one to redefineClasses.
 * getInjectionClassCount and getLoadedClass read the shared LoadingClassSet singleton.
 */
package com.quavilix.j2ee.agent;

import com.quavilix.j2ee.agent.util.LoadingClassSet;
import com.dalrimex.j2ee.agent.bcel.entity.DynamicProfileConfigItem;
import com.dalrimex.j2ee.agent.bcel.entity.LoadClass;
import com.dalrimex.j2ee.agent.log.Console;
import com.dalrimex.j2ee.agent.log.Logger;
import com.dalrimex.j2ee.agent.util.ClassUtil;
import com.dalrimex.j2ee.agent.util.Util;

import java.lang.instrument.ClassDefinition;
import java.lang.instrument.Instrumentation;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class JavaAgent {

	/**
	 * Null until startup runs; once set it also acts as the guard that turns a later premain or
	 * agentmain call into a no-op.
	 */
	private static Instrumentation instrumentation;

	public static void premain(String options, Instrumentation instrum) {
		if (instrumentation!=null)
			return;
		startup(options,instrum);
	}

	public static void agentmain(String options, Instrumentation instrum)
			throws Exception {
		if (instrumentation!=null)
			return;
		startup(options,instrum);
	}

	private static void startup(String options, Instrumentation instrum) {
		intro();
		// Stored before the transformer is added, so the guard in premain and agentmain already
		// sees it set.
		instrumentation = instrum;
		
		instrumentation.addTransformer(new AgentTransformer());
	}

	private static void intro() {
		try {
			// Builds the resource path of this class, e.g. com.quavilix.j2ee.agent.JavaAgent
			// becomes com/quavilix/j2ee/agent/JavaAgent.class, used to report where the agent came
			// from.
			String nativeName = JavaAgent.class.getName()
					.replace('.', '/')+".class";
			ClassLoader cl = JavaAgent.class.getClassLoader();

			// getClassLoader returns null for a bootstrap-loaded class, so the resource is then
			// looked up through the system class loader; a missing resource prints as "null".
			if (cl == null) {

				Console.printf("loaded by system classloader ");

				Console
						.printf(cut(ClassLoader.getSystemClassLoader()
								.getResource(nativeName) + ""));
			} else {

				Console.printf("loaded by app classloader ");

				Console.printf(cut(cl.getResource(nativeName) + ""));
			}
		} catch (Throwable t) {
			Console.printf(Util.excpetionToStacktraceString(t));
		}
	}

	/**
	 * Drops everything from the first '!' on, so jar:file:/a/agent.jar!/x/Y.class prints as
	 * jar:file:/a/agent.jar; with no '!' or one at index 0 the string is returned whole.
	 */
	private static String cut(String s) {
		int x = s.indexOf('!');
		return x > 0 ? s.substring(0, x) : s;
	}

	public static Instrumentation getInstrumentation() {
		return instrumentation;
	}

	public static List getAllLoadedClassesWithInnerClass(String classPrefix) {

		Class[] classList = instrumentation.getAllLoadedClasses();
		Class[] innerClassList = null;
		Class clazz = null;
		Class innterClazz = null;
		ArrayList alClassList = new ArrayList();

		for (int i = 0; i < classList.length; i++) {
			clazz = classList[i];
			// Skips names without a dot and java.* classes; when classPrefix is null every other
			// class is kept.
			if (clazz.getName() == null
					|| clazz.getName().indexOf(".") == -1
					|| clazz.getName().startsWith("java.")) {
				continue;
			}

			if (classPrefix != null) {
				if (!clazz.getName().startsWith(classPrefix))
					continue;
			}
			alClassList.add(clazz);

			try {
				// Member classes are added after their outer class and filtered by the same
				// prefix, so a member class the JVM also lists by itself can appear twice;
				// resolution errors here are ignored and the outer class stays in the list.
				innerClassList = clazz.getDeclaredClasses();
				if (innerClassList.length > 0) {
					for (int j = 0; j < innerClassList.length; j++) {
						innterClazz = innerClassList[j];
						if (classPrefix != null) {
							if (!innterClazz.getName().startsWith(classPrefix))
								continue;
						}
						alClassList.add(innterClazz);
					}
				}
			} catch (NoClassDefFoundError ncdfe) {
				// we do nothing
			} catch (Exception e) {

			}
		}

		return alClassList;
	}

	/**
	 * Returns true even when ClassUtil yields no bytecode and nothing is redefined; false only
	 * when redefinition is unsupported or an exception is caught. Redefinition passes the bytes
	 * through the registered transformers again.
	 */
	public static boolean redefineClasses(Class clazz) {
		try {
			// 1.Test whether a JVM supports redefinition
			if (!instrumentation.isRedefineClassesSupported()) {
				return false;
			}

			// 2. load class bytecodes
			byte[] b = ClassUtil.getByteCode(clazz);

			if (b != null) {
				// 3. redefine
				instrumentation.redefineClasses(new ClassDefinition(clazz, b));

				Logger.info("Call redefineClasses(Class), className="
						+ clazz.getName() + ", sucess");
			}

			return true;

		} catch (Exception e) {
			Logger.warn("Call redefineClasses(Class), className="
					+ clazz.getName() + ", fail=" + e.getMessage() + ", clazz="
					+ clazz);

			return false;
		}

	}

	public static void retransformWebAppClasses() {

		Class[] loadedClasses = instrumentation.getAllLoadedClasses();
		Class loadedClass = null;
		LoadClass loadClass = null;
		String className = null;

		try {

			for (int j = 0; j < loadedClasses.length; j++) {

				loadedClass = loadedClasses[j];
				// Now check if the class name is in our map.

				className = loadedClass.getName();

				// Only classes already recorded in the registry and flagged as web-app classes are
				// redefined.
				loadClass = LoadingClassSet.getInstance().get(className);

				if (loadClass == null) {
					continue;
				}
				if (loadClass.isWebAppClass()) {
					redefineClasses(loadedClass);
				}
			}
		} catch (Throwable thr) {
			Logger.warn("retransformWebAppClasses()" + thr.getMessage());
		}

	}

	public static void retransformClasses(ArrayList alRedefineDynamicProfileConfigItem) {
		
		DynamicProfileConfigItem configItem = null;
	

		Class[] loadedClasses = instrumentation.getAllLoadedClasses();
		Class loadedClass = null;
		// Keyed by class name, so a class matched by several config items is redefined once;
		// same-named classes from different loaders collapse to the last one seen.
		HashMap hmRedefineClass = new HashMap();
		boolean isMatch = false;
		

		try {
			
			for (int i = 0; i < alRedefineDynamicProfileConfigItem.size(); i++) {
				
				configItem = (DynamicProfileConfigItem) alRedefineDynamicProfileConfigItem.get(i);
				
				for (int j = 0; j < loadedClasses.length; j++) {

					loadedClass = loadedClasses[j];
					
					isMatch = configItem.matchClass(loadedClass);
					
					if(isMatch) hmRedefineClass.put(loadedClass.getName(), loadedClass);
					
				}
			}
			
			
			Logger.info("Call retransformClasses(ArrayList) size=" + alRedefineDynamicProfileConfigItem.size() + 
					", distinct size=" + hmRedefineClass.size()+
					", isRedefineClassesSupported="+instrumentation.isRedefineClassesSupported());
						
			Iterator keys = hmRedefineClass.keySet().iterator();
			String key = null;
			
			
			while (keys.hasNext()) {
				
				key = (String) keys.next();
				loadedClass = (Class) hmRedefineClass.get(key);
				
				redefineClasses(loadedClass);
			}
			
			
			
		} catch (Throwable thr) {
			Logger.warn("retransformClasses(ArrayList alRedefineDynamicProfileConfigItem)" + thr.getMessage());
		}

	}
	
	/**
	 * Example: registry entries a.B (injected), a.C (not injected) and x.D (injected) with prefix
	 * "a." give a count of 1.
	 */
	public static int getInjectionClassCount(String classNamePrefix) {
		
		List clasList = LoadingClassSet.getInstance().toList();
		int cnt = 0;
		String className = null;
		
		int size = clasList.size();
		
		for (int i = 0; i < size; ++i) {
			
			LoadClass loadClass = (LoadClass) clasList.get(i);
			
			className = loadClass.getClassName();	
						
			if(className.startsWith(classNamePrefix)){
				
				if(loadClass.isInjection()){
					
					++cnt;
				}	
			}			
		}
		
		
		return cnt;
	}
	
	/**
	 * Returns the first registry entry with an equal name after updating its object size;
	 * otherwise builds a new entry that is not added to the registry. Sizes come from
	 * getObjectSize on the Class object clazz.
	 */
	public static LoadClass getLoadedClass(String className, Class clazz) {

		List clasList = LoadingClassSet.getInstance().toList();
		LoadClass loadClass = null;
		String ClassLoaderClassName = "boot";

		int size = clasList.size();

		for (int i = 0; i < size; ++i) {
			
			loadClass = (LoadClass) clasList.get(i);
			
			if (loadClass.getClassName().equals(className)) {
				
				loadClass.setObjSize(instrumentation.getObjectSize(clazz));
				
				return loadClass;
			}

		}

		// For a bootstrap-loaded clazz getClassLoader is null, the call throws, and the loader
		// name stays "boot".
		try {
			ClassLoaderClassName = clazz.getClassLoader().getClass().getCanonicalName();
		} catch (Exception e) {

		}

		loadClass = new LoadClass(className, ClassLoaderClassName);
		loadClass.setSize((int) instrumentation.getObjectSize(clazz));
		loadClass.setInstSize(loadClass.getSize());
		loadClass.setObjSize(instrumentation.getObjectSize(clazz));

		return loadClass;

	}
}
