/*
 * Wraps Instrumentation.retransformClasses for a single class or an array of classes. When the JVM
 * reports a class as unmodifiable, the wrappers log a warning and return false, and otherwise they
 * return true. Other exceptions, such as UnsupportedOperationException when retransformation is
 * not supported, pass through to the caller.
 */
package com.dalrimex.j2ee.agent.instrument;

import com.dalrimex.j2ee.agent.log.Logger;

import java.lang.instrument.Instrumentation;
import java.lang.instrument.UnmodifiableClassException;

public class ClassRetransformer {
	static boolean enabled = false;

	public ClassRetransformer() {
		super();
	}
	
	public static boolean retransformClass(Class target, Instrumentation inst) {
		try{
			inst.retransformClasses(target);
			return true;
		}catch(UnmodifiableClassException e){
			Logger.warn(new StringBuilder().append("retransformClasses : ").append(target.getName()).append(" : ").append(e.getMessage()).toString());
			return false;
		}
	}
	
	/**
	 * All the classes go in one call, so a single unmodifiable class fails the whole batch. The
	 * log shows the array's default toString, not the class names.
	 */
	public static boolean retransformClasses(Class[] target, Instrumentation inst) {
		try{
			inst.retransformClasses(target);
		}catch(UnmodifiableClassException e){
			Logger.warn(new StringBuilder().append("retransformClasses : ").append(target.toString()).append(" : ").append(e.getMessage()).toString());
			return false;
		}
		return true;
	}
	
	public static void init() {
	}
}
