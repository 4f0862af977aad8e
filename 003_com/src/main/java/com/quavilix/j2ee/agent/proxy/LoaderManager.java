/*
 * Builds class loaders over jar files packaged as resources beside the agent class, and caches one
 * per parent loader and jar name. Public getters pick a jar name, choosing the database jar by the
 * running Java version with a fallback for older versions, and pass it to createLoader.
 * createLoader checks the cache and otherwise reads the jar bytes through deployJarBytes. A failed
 * read leaves nothing cached, so a later call tries again.
 */
package com.quavilix.j2ee.agent.proxy;

import com.quavilix.j2ee.agent.io.IoUtils;
import com.quavilix.j2ee.agent.io.JarClassLoader;
import com.quavilix.j2ee.agent.asm.util.HashUtil;
import com.dalrimex.j2ee.agent.log.Logger;
import com.dalrimex.j2ee.agent.util.JavaChecker;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

public class LoaderManager {
	private static Map loaders = new HashMap();
	static Class agentClass = null;

	public static ClassLoader getQuavilixHttpLoader(final ClassLoader parent) {
		return createLoader(parent, "quavilix.http");
	}
	public static ClassLoader getDB2Loader(final ClassLoader parent) {
		if (JavaChecker.isJava16())
			return createLoader(parent, "quavilix_agent_support6");
		else if (JavaChecker.isJava17())
			return createLoader(parent, "quavilix_agent_support7");
		else if (JavaChecker.isJava18())
			return createLoader(parent, "quavilix_agent_support8");
		return createLoader(parent, "quavilix_agent_support345");
	}

	public static ClassLoader getHttpClient(final ClassLoader parent) {
		return createLoader(parent, "scouter.httpclient");
	}
	
	private synchronized static ClassLoader createLoader(ClassLoader parent,
			String classKey) {
		// A null parent contributes 0, so the key is then just the jar name's hash.
		Integer key = 0;
		if (parent != null)
			key = System.identityHashCode(parent);
		key = key ^ HashUtil.hash(classKey);
		ClassLoader loader = (ClassLoader) loaders.get(String.valueOf(key));
		if (loader == null) {
			try {
				byte[] bytes = deployJarBytes(classKey);
				if (bytes != null) {
					loader = new JarClassLoader(bytes, parent);
					loaders.put(String.valueOf(key), loader);
				}
			} catch (Throwable e) {
				Logger.error("Loading createLoader fail..");
			}
		}
		return loader;
	}

	private static byte[] deployJarBytes(String jarname) {
		try {
			// The agent class is looked up once and kept in agentClass for later jars.
			Class clazz = agentClass;
			if (clazz == null){
				try {
					clazz = Class.forName("com.quavilix.j2ee.agent.JavaAgent");
				} catch (ClassNotFoundException e) {
					// This Error is not caught by the Exception handler below, so it reaches
					// createLoader's Throwable handler, which logs it and returns null.
					throw new NoClassDefFoundError(e.getMessage());
				}
				agentClass = clazz;
			}
			InputStream is = clazz.getResourceAsStream("/" + jarname + ".jar");
			byte[] newBytes = IoUtils.readAllBytes(is);
			is.close();
			Logger.info(">> LoadJarBytes " + jarname + " bytes");
			return newBytes;
		} catch (Exception e) {
			Logger.error("fail to load jar bytes " +jarname);
			return null;
		}
	}
}
