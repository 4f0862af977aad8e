/*
 * Helpers for instrumentation setup: they register method names in a per-class filter map and test
 * method names and access flags.
 */
package com.quavilix.j2ee.agent.util;

import com.quavilix.j2ee.agent.io.AsmHelper;
import com.quavilix.j2ee.agent.io.MemberFilter;

import java.util.Map;

public class AsmUtilV2 extends AsmHelper {
	public static void add(Map classMethodFilterMap, String className, String methodName, boolean plusOnly) {
		// Keys use slash form, e.g. "a.b.C" becomes "a/b/C", so lookups must use the same form;
		// plusOnly takes effect only when a class's filter is first created.
		className = className.replace('.', '/');
		MemberFilter c = (MemberFilter) classMethodFilterMap.get(className);
		if (c == null) {
			c = new MemberFilter(plusOnly);
			classMethodFilterMap.put(className, c);
		}
		c.addMember(methodName);
	}

	public static boolean isConstructor(String methodName){
		return methodName.startsWith("<init>");
	}
	
	public static boolean isPrivate(int flag) {
		// 2 is the private access flag
		if ((flag & 2) != 0) {
			return true;
		}
		return false;
	}

	public static boolean isProtected(int flag) {
		// 4 is the protected access flag
		if ((flag & 4) != 0) {
			return true;
		}
		return false;
	}

}
