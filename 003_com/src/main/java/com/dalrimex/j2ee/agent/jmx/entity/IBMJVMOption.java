/*
 * Maps each constant to the literal text of an IBM JVM option or environment variable name, and
 * toString returns it; option texts ending in a colon stop before their value.
 */
package com.dalrimex.j2ee.agent.jmx.entity;

public enum IBMJVMOption {
	GcPolicy("-Xgcpolicy:"),
	GcThreadNum("-Xgcthreads:"),
	GcFilePath("-Xverbosegclog:"),
	GCConfig("-verbose:gc"),
	EnvHeapDump1("IBM_HEAP_DUMP"),
	EnvHeapDump2("IBM_HEAPDUMP"),
	EnvHeapDumpOutOfMemory("IBM_HEAPDUMP_OUTOFMEMORY"),
	EnvJavaCoreOutOfMemory("IBM_JAVACORE_OUTOFMEMORY"),
	EnvHeapDumpDir("IBM_HEAPDUMPDIR"),
	EnvJavaCoreDir("IBM_JAVACOREDIR");
	
	private final String description;
	
	private IBMJVMOption(String s1) {
        description = s1;
    }
	
	private static final long serialVersionUID = 6772337162326171013L;
		
	public String toString() {
	    return description;
	}
}
