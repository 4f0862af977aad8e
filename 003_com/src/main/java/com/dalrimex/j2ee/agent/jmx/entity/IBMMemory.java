/*
 * Maps each constant to the text of an IBM JVM memory area or collector name, and toString returns
 * it; MarkSweep and Copy also occur inside other constants' texts.
 */
package com.dalrimex.j2ee.agent.jmx.entity;

public enum IBMMemory {
	HEAP("Java heap"),
	COPY("MarkCopy"),
	MISC("miscellaneous non-heap storage"),
	DATACACHE("JIT data cache"),
	CODECACHE("JIT code cache"),
	MAJOR1("MarkSweepCompact"),
	MAJOR2("J9"),
	MAJOR3("MarkSweep"),
	MINOR1("Copy"),
	CLASS_STORRAGE("class storage");
	
	private final String description;
	
	private IBMMemory(String s1) {
        description = s1;
    }
	
	private static final long serialVersionUID = 6772337162326171013L;
		
	public String toString() {
	    return description;
	}
	
}
