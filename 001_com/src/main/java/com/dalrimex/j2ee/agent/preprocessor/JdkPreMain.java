/*
 * Agent entry point and static facade over the Instrumentation handle that premain stores. premain
 * registers JdkPreProcessor, and every later class definition or redefinition passes through it.
 * The remaining methods list loaded classes, read entries from ClassInstrumenter's shared
 * loadClassList and loadClassMap, and redefine or retransform classes so that the transformer runs
 * on them again. Methods other than isRedefineClassesSupported use the handle directly, so premain
 * must have run first.
 */
package com.dalrimex.j2ee.agent.preprocessor;

import com.dalrimex.j2ee.agent.bcel.ClassInstrumenter;
import com.dalrimex.j2ee.agent.bcel.entity.DynamicProfileConfig;
import com.dalrimex.j2ee.agent.bcel.entity.LoadClass;
import com.dalrimex.j2ee.agent.instrument.ClassRetransformer;
import com.dalrimex.j2ee.agent.log.Logger;

import java.lang.instrument.ClassDefinition;
import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

import org.apache.bcel.classfile.JavaClass;
import org.apache.bcel.util.ClassLoaderRepository;

public class JdkPreMain {
	public static Instrumentation instrumentation = null;

	/**
	 * Called by the JVM before main when this class is the agent entry; a failure to register the
	 * transformer is only printed, and the stored handle stays set.
	 */
	public static void premain(String agentArgs, Instrumentation inst) {
		instrumentation = inst;
		try {
			instrumentation.addTransformer(new JdkPreProcessor());
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public static Instrumentation getInst() {
		return instrumentation;
	}

	public static ArrayList getAllLoadedClassesWithInnerClass(
			String packageName) {
		Class[] loadedClasses = instrumentation.getAllLoadedClasses();
		Class clazz = null;
		Class[] inner_classes = null;
		Class inner_class = null;
		ArrayList arr = new ArrayList();
		for (int i = 0; i < loadedClasses.length; i++) {
			clazz = loadedClasses[i];
			// Skips names with no dot (default-package classes and primitive arrays) and all
			// java.* classes.
			if (clazz.getName() == null || clazz.getName().indexOf(".") == -1
					|| clazz.getName().startsWith("java.")) {
				continue;
			}

			if (packageName != null
					&& clazz.getName().startsWith(packageName) == false) {
				continue;
			}

			// The outer class is added before its nested classes are read, so it stays in the list
			// even when getDeclaredClasses fails with a linkage error, which is swallowed.
			arr.add(clazz);
			try {
				inner_classes = clazz.getDeclaredClasses();
				if (inner_classes.length > 0) {
					for (int j = 0; j < inner_classes.length; j++) {
						inner_class = inner_classes[j];
						// With a null packageName every nested class is kept; otherwise each one
						// must match the prefix on its own.
						if (packageName != null
								&& inner_class.getName()
										.startsWith(packageName) == false) {
							continue;
						}
						arr.add(inner_class);
					}
				}
			} catch (NoClassDefFoundError e) {
			} catch (Exception e) {
			}
		}
		return arr;
	}

	public static Class[] getAllLoadedClasses() {
		return instrumentation.getAllLoadedClasses();
	}

	public static long getLoadedClassSize(Object o) {
		return instrumentation.getObjectSize(o);
	}

	/**
	 * Counts entries in the shared instrumentation list whose name starts with packageName and
	 * which are marked as injected; an empty list gives 0.
	 */
	public static int getInjectionClassCount(String packageName) {
		ArrayList al_load_classes = ClassInstrumenter.loadClassList;
		LoadClass loadClass = null;
		String className = null;
		int result = 0;
		int size = al_load_classes.size();

		if (size <= 0) {
			return result;
		}

		for (int i = 0; i < size; i++) {
			loadClass = (LoadClass) al_load_classes.get(i);
			className = loadClass.getClassName();
			if (className.startsWith(packageName)) {
				if (loadClass.isInjection()) {
					result++;
				}
			}
		}

		return result;
	}

	/**
	 * Returns the shared list entry with this exact name, refreshing its object size in place; if
	 * there is none, it builds a new entry that is not added to the list.
	 */
	public static LoadClass getLoadedClass(String className, Class clazz) {
		ArrayList al_load_classes = ClassInstrumenter.loadClassList;
		LoadClass loadClass = null;
		String classLoaderName = "boot";
		int size = al_load_classes.size();

		if (size > 0) {
			for (int i = 0; i < size; i++) {
				loadClass = (LoadClass) al_load_classes.get(i);
				if (loadClass.getClassName().equals(className)) {
					loadClass.setObjSize(getLoadedClassSize(clazz));
					return loadClass;
				}
			}
		}

		// Bootstrap classes have a null loader, so the call throws; the exception is swallowed and
		// the name stays "boot".
		try {
			classLoaderName = clazz.getClassLoader().getClass()
					.getCanonicalName();
		} catch (Exception ex) {

		}

		loadClass = new LoadClass(className, classLoaderName);
		// Both size fields take the object size of the Class instance, cast to int.
		loadClass.setSize((int) getLoadedClassSize(clazz));
		loadClass.setInstSize(loadClass.getSize());
		loadClass.setObjSize(getLoadedClassSize(clazz));

		return loadClass;
	}

	public static boolean removeTransformer(ClassFileTransformer transformer) {
		return instrumentation.removeTransformer(transformer);
	}

	public static void addTransformer(ClassFileTransformer transformer) {
		instrumentation.addTransformer(transformer);
	}

	public static boolean isRedefineClassesSupported() {
		if (instrumentation != null) {
			return instrumentation.isRedefineClassesSupported();
		} else {
			return false;
		}
	}

	/**
	 * Reloads the class's current bytes through its own loader with BCEL and redefines the class
	 * with them; the registered transformer sees the redefinition, so the class is instrumented
	 * again. It returns false if redefinition is unsupported or any step throws.
	 */
	public static boolean redefineClasses(Class clazz) {
		byte[] buff_class = null;
		ClassLoaderRepository clr = null;
		try {
			if (!isRedefineClassesSupported()) {
				return false;
			}

			clr = new ClassLoaderRepository(clazz.getClassLoader());

			JavaClass jc = (JavaClass) clr.loadClass(clazz);
			buff_class = jc.getBytes();
			instrumentation.redefineClasses(new ClassDefinition(clazz,
					buff_class));
			Logger.info("Call redefineClasses(Class), className="
					+ clazz.getName() + ", sucess");
			return true;
		} catch (Exception ex) {
			Logger.warn("Call redefineClasses(Class), className="
					+ clazz.getName() + ", fail=" + ex.getMessage()
					+ ", clazz=" + clazz + ", clr=" + clr);
			return false;
		}
	}

	/**
	 * Any Throwable, including one from a null array, is logged with each class name and turned
	 * into false.
	 */
	public static boolean redefineClasses(ClassDefinition[] cds) {
		try {
			if (!isRedefineClassesSupported()) {
				return false;
			}
			instrumentation.redefineClasses(cds);
			return true;
		} catch (Throwable e) {
			Logger.warn("redefineClasses(ClassDefinition[]) : "
					+ e.getMessage());
			if (cds == null) {
				return false;
			}
			for (int i = 0; i < cds.length; i++) {
				Logger.warn(cds[i].getDefinitionClass().getName());
			}
			return false;
		}
	}

	public static boolean redefineClasses(Class clazz, byte[] buff) {
		try {
			if (!isRedefineClassesSupported()) {
				return false;
			}

			ClassDefinition[] cds = { new ClassDefinition(clazz, buff) };

			return redefineClasses(cds);
		} catch (Throwable e) {
			Logger.warn("redefine(Class clazz, byte[] buff)" + clazz.getName());
			return false;
		}
	}

	/**
	 * Gated on redefinition support, not retransformation support, before it delegates to
	 * ClassRetransformer.
	 */
	public static boolean retransformClasses(Class clazz) {
		try {
			if (!isRedefineClassesSupported()) {
				return false;
			}
			return ClassRetransformer.retransformClass(clazz, instrumentation);
		} catch (Throwable e) {
			Logger.warn("retransformClasses(Class clazz)" + clazz.getName());
			return false;
		}
	}

	public static boolean retransformClasses(Class[] clazzs) {
		try {
			if (!isRedefineClassesSupported()) {
				return false;
			}
			return ClassRetransformer.retransformClasses(clazzs,
					instrumentation);
		} catch (Throwable e) {
			Logger.warn("retransformClasses(Class[] clazzs)" + clazzs.toString());
			return false;
		}
	}

	/**
	 * Redefines every loaded class that has a map entry marked as a web-app class.
	 * redefineClasses(Class) catches only Exception, so an Error ends the loop and leaves the
	 * remaining classes unprocessed.
	 */
	public static void retransformWebAppClasses() {
		Class[] loadedClasses = instrumentation.getAllLoadedClasses();
		Class clazz = null;
		LoadClass loadClass = null;
		HashMap<String, LoadClass> loadClassMap = ClassInstrumenter.loadClassMap;

		try {
			for (int i = 0; i < loadedClasses.length; i++) {
				clazz = loadedClasses[i];
				loadClass = (LoadClass) loadClassMap.get(clazz.getName());
				if (loadClass != null && loadClass.isWebAppClass()) {
					redefineClasses(clazz);
				}
			}
		} catch (Throwable e) {
			Logger.warn("retransformWebAppClasses()" + e.getMessage());
		}
	}

	public static void retransformClasses(ArrayList alRedefineDynamicProfileConfigItem) {
		Class clazz = null;
		Class[] loadedClasses = null;
		HashMap hmRedefineClasses = null;
		DynamicProfileConfig dynamicProfileConfig = null;
		Set set = null;
		Iterator it_loadedClassName = null;
		String loadedClassName = null;

		try {
			// 클래스명 기준으로 중복을 제거하여 클래스당 한 번만 재정의한다.
			loadedClasses = instrumentation.getAllLoadedClasses();
			hmRedefineClasses = new HashMap<String, Class>();
			for (int i = 0; i < alRedefineDynamicProfileConfigItem.size(); i++) {
				dynamicProfileConfig = (DynamicProfileConfig) alRedefineDynamicProfileConfigItem
						.get(i);
				for (int j = 0; j < loadedClasses.length; j++) {
					clazz = loadedClasses[j];
					// Every config is tested against every loaded class, so the cost is configs
					// times loaded classes. If two loaders define the same name, the last class
					// put wins.
					if (dynamicProfileConfig.matchesClass(clazz) == false) {
						continue;
					}
					hmRedefineClasses.put(clazz.getName(), clazz);
				}
			}

			Logger.info("Call retransformClasses(ArrayList) size="
					+ alRedefineDynamicProfileConfigItem.size()
					+ ", distinct size=" + hmRedefineClasses.size()
					+ ", isRedefineClassesSupported=" + isRedefineClassesSupported());

			set = hmRedefineClasses.keySet();
			it_loadedClassName = set.iterator();
			while (it_loadedClassName.hasNext()) {
				loadedClassName = (String) it_loadedClassName.next();
				clazz = (Class) hmRedefineClasses.get(loadedClassName);
				// Each distinct class is redefined on its own, so one failure does not stop the
				// others.
				redefineClasses(clazz);
			}
		} catch (Throwable e) {
			Logger.warn("retransformClasses(ArrayList alRedefineDynamicProfileConfigItem)"
					+ e.getMessage());
		}
	}
}
