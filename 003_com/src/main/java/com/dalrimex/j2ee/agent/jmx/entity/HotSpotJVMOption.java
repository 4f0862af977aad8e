/*
 * Maps each constant to the literal text of a HotSpot-style JVM command-line flag or an
 * environment variable name, and toString returns that text. Printing or concatenating a constant
 * therefore yields the flag text, not the constant name. Entries such as -Xloggc: end right before
 * where a value would go.
 */
package com.dalrimex.j2ee.agent.jmx.entity;

public enum HotSpotJVMOption {
	HeapDump("-XX:+HeapDump"),
	HeapDumpOnly("-XX:+HeapDumpOnly"),
	HeapDumpOnOutOfmemoryError("-XX:+HeapDumpOnOutOfMemoryError"),
	HeapDumpOnCtrBreak("-XX:+HeapDumpOnCtrlBreak"),
	UseSerialGC("-XX:+UseSerialGC"),
	UseParNewGC("-XX:+UseParNewGC"),
	UseParallelGC("-XX:+UseParallelGC"),
	UseParallelOldGC("-XX:+UseParallelOldGC"),
	UseConcMarkSweepGC("-XX:+UseConcMarkSweepGC"),
	IncGC("-Xincgc"),
	UseG1("-XX:+UseG1GC"),
	ParallelGCThreads("-XX:ParallelGCThreads"),
	GCConfig("-verbose:gc"),
	SunGcFilePath("-Xloggc:"),
	HpGcFilePath("-Xverbosegc:file"),
	HeapDumpPath("-XX:HeapDumpPath"),
	EnvJavaBinaryHeapDump("_JAVA_BINARY_HEAPDUMP"),
	EnvJavaHeapDump("_JAVA_HEAPDUMP"),
	EnvJavaHeapDumpOnly("_JAVA_HEAPDUMP_ONLY");
	
	private final String description;
	
	private HotSpotJVMOption(String s1) {
        description = s1;
    }
	
	private static final long serialVersionUID = 6772337162326171013L;
		
	public String toString() {
	    return description;
	}

}
