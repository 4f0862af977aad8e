/*
 * Records each loaded class by name with its loader, load count, byte sizes and an injection flag,
 * for later listing. update runs as a class loads and skips names containing any
 * Config.loadingClassIgnorePattens entry. set runs afterwards with the transformed bytes and marks
 * injection by comparing their length with the recorded size.
 */
package com.quavilix.j2ee.agent.util;

import com.dalrimex.j2ee.agent.bcel.entity.LoadClass;
import com.dalrimex.j2ee.agent.config.Config;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Keeps one load record per class name, shared through getInstance. The class loading
 * threads call it at once, so each method holds the lock.
 */
public class LoadingClassSet {
	private Map loadingClassMap = new HashMap();
	
	private static LoadingClassSet instance = null;
	
	private LoadingClassSet(){
		
	}
	
	public static synchronized LoadingClassSet getInstance(){
		if(instance == null){
			instance = new LoadingClassSet();
		}
		return instance;
	}
	
	public synchronized void put(String key, LoadClass value){
		// Keeps the first record for a name; demo, by contrast, replaces any existing one.
		if(!loadingClassMap.containsKey(key))
			loadingClassMap.put(key,value);
	}
	
	public synchronized void update(String className, String classLoader, boolean isInject, byte[] classBytes){
		if(Config.loadingClassIgnorePattens != null){
			for (int i = 0; i < Config.loadingClassIgnorePattens.size(); i++) {
				String chk = Config.loadingClassIgnorePattens.get(i);
				if(className.indexOf(chk)>-1){
					return;
				}
			}			
		}
		LoadClass update = (LoadClass) loadingClassMap.get(className);
		if(update==null){
			update = new LoadClass(className, classLoader);
			loadingClassMap.put(className, update);			
		}
		// Size and instSize both take the incoming length, 0 for null, so a later set compares
		// against the bytes from the latest update.
		update.loadingCount++;
		update.setInjection(isInject);
		update.setSize(classBytes!=null?classBytes.length:0);
		update.setInstSize(classBytes!=null?classBytes.length:0);
	}
	
	public synchronized void set(String key, boolean isInject, byte[] classBytes){
		LoadClass set = (LoadClass) loadingClassMap.get(key);
		if(set!=null){			
			// With 1200 bytes recorded and 1500 passed here, injection becomes true and instSize
			// 1500; null bytes clear the flag and set instSize to 0; unknown names are ignored.
			set.setInjection(classBytes!=null?classBytes.length > set.getSize():false);
			set.setInstSize(classBytes!=null?classBytes.length:0);
		}
	}
	
	public synchronized List toList(){
		// Returns a copy, so callers can iterate without holding the lock.
		return new ArrayList(loadingClassMap.values());
	}
	
	public synchronized boolean isAPC(String className){
		LoadClass apc = (LoadClass) loadingClassMap.get(className);
		return apc!=null?apc.isWebAppClass():false;
	}

	public synchronized LoadClass get(String className) {
		return (LoadClass) loadingClassMap.get(className);
	}
	
	public synchronized void demo(LoadClass loadClass) {
		loadingClassMap.put(loadClass.getClassName(), loadClass);
	}
}
