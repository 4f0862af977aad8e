/*
 * Puts the support jar, whose path comes from Config, onto class loaders in two ways.
 * addSupportJarToClassPath calls the protected URLClassLoader.addURL by reflection to append the
 * jar URL first to the given loader's parent and then to the loader itself. loadJarClasses instead
 * builds a new URLClassLoader over the jar and loads every class entry eagerly.
 * loadSupportJarDefault runs loadJarClasses with no parent.
 */
package com.dalrimex.diagnostics;

import com.dalrimex.j2ee.agent.config.Config;
import com.dalrimex.j2ee.agent.log.Logger;

import java.io.File;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Enumeration;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

public class SupportJarLoader {

	public static void addSupportJarToClassPath(ClassLoader classLoader) {
		String agentSupportJarFileName = Config.getAgentSupportJarFileName();
		File agentSupportJar = new File(agentSupportJarFileName);
		
		Method addURLMethod = null;
		try {
			// URLClassLoader.addURL(URL);
			Class[] paramClasses = new Class[1];
			paramClasses[0] = URL.class;
			addURLMethod = URLClassLoader.class.getDeclaredMethod("addURL",
					paramClasses);
			// addURL is protected, so make it accessible.
			addURLMethod.setAccessible(true);

			URL url = agentSupportJar.toURI().toURL();
			// addURL using the parent classloader.
			addURLMethod.invoke(classLoader.getParent(), new Object[] { url });
			Logger.info("addSupportJar[" + agentSupportJarFileName + "] to CLASSPATH : classLoader name=" + classLoader.getParent().getClass().getName(), true);
			
			// addURL using the given classloader.
			addURLMethod.invoke(classLoader, new Object[] { url });
			Logger.info("addSupportJar to CLASSPATH : classLoader name=" + classLoader.getClass().getName(), true);
		} catch (Exception e) {
			Logger.error("addSupportJarToClassPath msg=" + e.getMessage());
			return;
		}
		
		
	}
	
	public static void loadJarClasses(ClassLoader parentClassLoader) {
		File jarFile = new File(Config.getAgentSupportJarFileName());
		URL[] classLoaderUrls = new URL[1];
		URLClassLoader jarClassLoader = null;
		JarFile jarFile2 = null;
		try {
			classLoaderUrls[0] = jarFile.toURL();
			// With no parent the new loader delegates to the default system class loader.
			if (parentClassLoader == null) {
				jarClassLoader = URLClassLoader.newInstance(classLoaderUrls);
			}
			else {
				jarClassLoader = URLClassLoader.newInstance(classLoaderUrls, parentClassLoader);
			}
			jarFile2 = new JarFile(jarFile);
			Enumeration e = jarFile2.entries();
			JarEntry entry = null;
			
			while (e.hasMoreElements()) {
				entry = (JarEntry) e.nextElement();
				String entryName = entry.getName();
				System.out.println("element name=" + entryName);
				// Entries not ending in class, or starting with java, are skipped; for example
				// META-INF/MANIFEST.MF is skipped.
				if (!entryName.endsWith("class") || entryName.startsWith("java")) {
					continue;
				}
				// The entry path becomes a binary class name, so a/b/C.class loads as a.b.C; a
				// load failure jumps to the catch and ends the loop.
				jarClassLoader.loadClass(entryName.replace(".class", "").replace("/", "."));
				System.out.println("element loaded name=" + entryName);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (jarFile2 != null) {
				try {
					jarFile2.close();
				} catch (Exception ce) {
					ce.printStackTrace();
				}
			}
		}
	}
	public static void loadSupportJarDefault(String[] args) {
		SupportJarLoader.loadJarClasses(null);
	}
}
