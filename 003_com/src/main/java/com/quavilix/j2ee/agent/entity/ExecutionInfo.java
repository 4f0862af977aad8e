/*
 * Holds one call's receiver, int type and access name, method name, signature, return-type code
 * and arguments; only params is non-final, and it keeps the caller's array reference, not a copy.
 */
package com.quavilix.j2ee.agent.entity;

public class ExecutionInfo{
	public final int type;
	public final String accessName;
	public final Object thisObject;
	public final String methodname;
	public final String signature;
	public final int returnType;
	public Object[] params;
	public ExecutionInfo(Object thisObject, int type, String accessName, String methodname, String signature, int returnType, Object[] params) {
		this.thisObject = thisObject;
		this.type = type;
		this.accessName = accessName;
		this.methodname = methodname;
		this.signature = signature;
		this.params = params;
		this.returnType = returnType;
	}
}
