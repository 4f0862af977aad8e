/*
 * Bytecode helpers on top of AsmUtil for grouping hooked methods per class and testing method
 * names and access flags.
 */
package com.quavilix.j2ee.agent.util;

import com.quavilix.j2ee.agent.asm.util.AsmUtil;
import com.quavilix.j2ee.agent.asm.util.HookingSet;
import com.quavilix.org.objectweb.asm.Opcodes;

import java.util.Map;

public class AsmUtilV2  extends AsmUtil{

	public static void add(Map classSet, String klass, String method, boolean isClass) {
		klass = klass.replace('.', '/');
		// Keys use slash form, so "a.b.C" and "a/b/C" share one HookingSet; isClass counts only
		// when the set is first created.
		HookingSet mset = (HookingSet) classSet.get(klass);
		if (mset == null) {
			mset = new HookingSet(isClass);
			classSet.put(klass, mset);
		}
		mset.add(method);
	}
	
	public static boolean isConstructor(String name){
		// Matches instance constructors only; a static initializer is named <clinit> and does not
		// match.
		return name.startsWith("<init>");
	}
	
	public static boolean isPrivate(int access) {
		if ((access & Opcodes.ACC_PRIVATE) != 0){
			return true;
		}
		return false;
	}
	
	public static boolean isProtected(int access) {
		if ((access & Opcodes.ACC_PROTECTED) != 0){
			return true;
		}
		return false;
	}
}
