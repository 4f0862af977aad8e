/*
 * Builds and caches in-memory class loaders for helper jars bundled as resources beside the agent
 * class. Each getter maps to a jar name. loadCachedLoader keys its cache by parent loader and jar,
 * reads the jar bytes through loadJarBytes and wraps them in a JarClassLoader, so repeated
 * requests for the same pair share one loader.
 */
package com.quavilix.j2ee.agent.proxy;

import com.quavilix.j2ee.agent.io.Crc32;
import com.quavilix.j2ee.agent.io.FileUtil2;
import com.quavilix.j2ee.agent.io.JarClassLoader;
import com.dalrimex.j2ee.agent.log.Logger;
import com.dalrimex.j2ee.agent.util.JavaVersion;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

public class LoaderManager {
	/**
	 * maintain the loaded loaders as a cache
	 */
	private static Map loadedLoaders = new HashMap();

	static  Class jarAgentClass ;

	public static ClassLoader getQuavilixHttpLoader(ClassLoader parent) {
		return loadCachedLoader(parent, "quavilix.http");
	}

	public static ClassLoader getDB2Loader(ClassLoader parent) {
		// The checks run in order, so any version other than 1.6, 1.7 or 1.8 falls through to the
		// last jar.
		if(JavaVersion.isVersion16()){
			return loadCachedLoader(parent, "quavilix_agent_support6");
		}else if(JavaVersion.isVersion17()){
			return loadCachedLoader(parent, "quavilix_agent_support7");
		}else if(JavaVersion.isVersion18()){
			return loadCachedLoader(parent, "quavilix_agent_support8");
		}else{
			return loadCachedLoader(parent, "quavilix_agent_support345");
		}
	}

	public static ClassLoader getHttpClient(ClassLoader parent) {
		return loadCachedLoader(parent, "scouter.httpclient");
	}

	private synchronized static ClassLoader loadCachedLoader(ClassLoader parent, String jar) {
		// A null parent contributes 0 and still gets a key; two different pairs that XOR to the
		// same value would share one loader.
		int key = (parent == null ? 0 : System.identityHashCode(parent)) ^ Crc32.crcOfString(jar);
		ClassLoader loader = (ClassLoader) loadedLoaders.get(String.valueOf(key));
		// After a failed load nothing is cached, so the next call retries and may again return
		// null.
		if (loader == null) {
			try {
				byte[] jarBytes = loadJarBytes(jar);
				if (jarBytes != null) {
					loader = new JarClassLoader(jarBytes, parent);
					loadedLoaders.put(String.valueOf(key), loader);
				}
			} catch (Throwable e) {
				Logger.error("Loading createLoader fail..");
			}
		}
		return loader;
	}

	private static byte[] loadJarBytes(String name) {
		try {
			// The agent class is looked up once and kept in jarAgentClass; a
			// ClassNotFoundException becomes NoClassDefFoundError, which the catch of Exception
			// below does not stop, so it reaches loadCachedLoader's Throwable handler.
			Class  agentClass = jarAgentClass ;
			if(agentClass == null) {
				try {
					agentClass = (Class) Class.forName("com.quavilix.j2ee.agent.JavaAgent");
				} catch (ClassNotFoundException e) {
					throw new NoClassDefFoundError(e.getMessage());
				}
				jarAgentClass = agentClass;
			}
			// The leading slash makes the lookup absolute from the agent jar root, e.g.
			// "quavilix.http" gives "/quavilix.http.jar".
			InputStream input = agentClass.getResourceAsStream("/" + name + ".jar");
			byte[] jarBytes = FileUtil2.readAllBytes(input);
			input.close();
			Logger.info(">> LoadJarBytes " + name + " bytes");
			return jarBytes;
		} catch (Exception e) {
			Logger.error("fail to load jar bytes " + name);
		}
		return null;
	}
}
