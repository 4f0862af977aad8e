/*
 * Keeps one class's JavaDaemonMethodConfig entries keyed by method name, so a later overload with
 * the same name replaces the earlier one and lookups return null for unknown names.
 */
package com.dalrimex.j2ee.agent.bcel.entity;

import java.util.HashMap;

public class JavaDaemonClassConfig {
	// Key : Method Name
	private HashMap hmMethodConfig=new HashMap();
	private String className=null;
	
	public JavaDaemonClassConfig(String className)
	{
		this.className=className;
	}

	
	public void addMethod(JavaDaemonMethodConfig mc) {
		hmMethodConfig.put(mc.getMethodName(), mc);
	}
	
	public JavaDaemonMethodConfig getMethodConfig(  String methodName ) {
		return (JavaDaemonMethodConfig)hmMethodConfig.get(methodName);
	}
	
	public String getClassName() {
		return className;
	}
	
	
}
