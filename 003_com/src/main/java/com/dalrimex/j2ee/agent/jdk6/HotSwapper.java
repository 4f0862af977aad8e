package com.dalrimex.j2ee.agent.jdk6;

import com.dalrimex.j2ee.agent.log.Logger;

import java.lang.instrument.Instrumentation;
import java.lang.instrument.UnmodifiableClassException;

/**
 * Thin wrappers over Instrumentation.retransformClasses that return true on success. On
 * UnmodifiableClassException they log a warning and return false; other exceptions still
 * propagate.
 */
public class HotSwapper {

	static boolean instSet = false;
	
	public static void hotSwap() {
		
	}
	
	public static boolean retransformClasses(Class clazz, Instrumentation inst)
	{
		try {
			inst.retransformClasses(clazz);
			return true;
		} catch (UnmodifiableClassException e) {
			Logger.warn("retransformClasses : " + clazz.getName() +" : "+e.getMessage()); 
			return false;
		}	
	}
	
	public static boolean retransformClasses(Class[] clazzs, Instrumentation inst)
	{
		try {
			inst.retransformClasses(clazzs);
			return true;
		} catch (UnmodifiableClassException e) {
			Logger.warn("retransformClasses : " + clazzs.toString() +" : "+e.getMessage()); 
			return false;
		}
	}
}
