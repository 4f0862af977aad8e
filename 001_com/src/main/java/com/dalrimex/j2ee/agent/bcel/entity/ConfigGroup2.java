/*
 * Holds method configurations under a group name, indexed by each entry's method name. Adding
 * another entry with the same method name replaces the earlier one.
 */
package com.dalrimex.j2ee.agent.bcel.entity;

import java.util.HashMap;

public class ConfigGroup2{
	private HashMap entries = new HashMap();
	private String name = null;
	public ConfigGroup2( String name ){
		this.name = name;
	}
	public void add( Apc2MethodConfig entry ){
		this.entries.put( entry.getMethodName(), entry );
	}
	public Apc2MethodConfig get( String methodName ){
		return (Apc2MethodConfig)entries.get( methodName );
	}
	public String getName(){
		return name;
	}
}
