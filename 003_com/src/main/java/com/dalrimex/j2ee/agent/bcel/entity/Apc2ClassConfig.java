/*
 * Holds the Apc2MethodConfig entries of one class, keyed by method name; a second entry with the
 * same name replaces the first, and unknown names return null.
 */
package com.dalrimex.j2ee.agent.bcel.entity;

import java.util.HashMap;

public class Apc2ClassConfig {
	private HashMap hmMethodConfig = new HashMap();
	private String className = null;

	public Apc2ClassConfig(String className) {
		this.className = className;
	}

	public void addMethod(Apc2MethodConfig mc) {
		this.hmMethodConfig.put(mc.getMethodName(), mc);
	}

	public Apc2MethodConfig getMethodConfig(String methodName) {
		return (Apc2MethodConfig) this.hmMethodConfig.get(methodName);
	}

	public String getClassName() {
		return this.className;
	}
}
