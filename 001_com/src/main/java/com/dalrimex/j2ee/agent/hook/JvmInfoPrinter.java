/*
 * Prints java.lang.management data about the running JVM to standard output, one static method and
 * headed section per area: runtime, operating system, class loading, compilation, memory pools,
 * garbage collectors and threads. Most sections first list, by reflection, the public get-methods
 * declared on the bean's implementation class and then print selected values. printJvmInfo
 * combines the version property with the runtime and operating-system sections. recordCpuTime is
 * the one method that writes data instead of printing: it stores the current thread's CPU and user
 * times into a TraceObject at the start and end of a trace.
 */
package com.dalrimex.j2ee.agent.hook;

import com.dalrimex.j2ee.agent.config.Config;
import com.dalrimex.j2ee.agent.entity.TraceObject;

import java.lang.management.ClassLoadingMXBean;
import java.lang.management.CompilationMXBean;
import java.lang.management.GarbageCollectorMXBean;
import java.lang.management.ManagementFactory;
import java.lang.management.MemoryMXBean;
import java.lang.management.MemoryPoolMXBean;
import java.lang.management.OperatingSystemMXBean;
import java.lang.management.RuntimeMXBean;
import java.lang.management.ThreadInfo;
import java.lang.management.ThreadMXBean;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Arrays;
import java.util.List;
import java.util.ListIterator;

public class JvmInfoPrinter {
	/**
	 * The args parameter is not read. Output is the java.version property followed by the runtime
	 * and operating-system sections.
	 */
	public static void printJvmInfo(String[] args) { 
		System.out.println("java.version="+System.getProperty("java.version"));
		printRuntimeInfo();
		printOperatingSystemInfo();
	}
	
	public static void printClassLoadingInfo() { 
		ClassLoadingMXBean bean = ManagementFactory.getClassLoadingMXBean();
		System.out.println("\nClassLoadingMXBean Informations");
		System.out.println("----------------------------------------------------------------------");

		// getDeclaredMethods on the runtime class lists only methods that the implementation class
		// itself declares, in no set order. The printed name list can therefore differ between
		// JVMs and leave out inherited getters.
		Method[] methods = bean.getClass().getDeclaredMethods();
		for(Method m:methods){
			if(m.getName().startsWith("get") && Modifier.isPublic(m.getModifiers())){
				System.out.println(m.getName());
			}
		}
		System.out.println("----------------------------------------------------------------------");
		// The loaded count is the number of classes currently loaded, while the total also
		// includes classes since unloaded.
		System.out.println("getTotalLoadedClassCount="+bean.getTotalLoadedClassCount());
		System.out.println("getLoadedClassCount="+bean.getLoadedClassCount());
		System.out.println("getUnloadedClassCount="+bean.getUnloadedClassCount());
		System.out.println("isVerbose="+bean.isVerbose());
	}
	
	public static void printCompilationInfo() {		
		CompilationMXBean bean = ManagementFactory.getCompilationMXBean();
		System.out.println("\nCompilationMXBean Informations");
		System.out.println("----------------------------------------------------------------------");

		Method[] methods = bean.getClass().getDeclaredMethods();
		for(Method m:methods){
			if(m.getName().startsWith("get") && Modifier.isPublic(m.getModifiers())){
				System.out.println(m.getName());
			}
		}
		System.out.println("----------------------------------------------------------------------");
		System.out.println("getName="+bean.getName());
		System.out.println("isCompilationTimeMonitoringSupported="+bean.isCompilationTimeMonitoringSupported());
		// Total compilation time is queried only when monitoring is supported, since the bean
		// throws UnsupportedOperationException otherwise.
		if(bean.isCompilationTimeMonitoringSupported()){
			System.out.println("getTotalCompilationTime="+bean.getTotalCompilationTime());
		}		
	}	
	
	public static void printMemoryPoolInfo() { 
		List<MemoryPoolMXBean> pools = ManagementFactory.getMemoryPoolMXBeans();		
		
		System.out.println("\nMemoryPoolMXBeans Informations");
		System.out.println("----------------------------------------------------------------------");

		// Each pool's type is heap or non-heap, and its usage is printed through
		// MemoryUsage.toString.
		for (ListIterator<MemoryPoolMXBean> iter = pools.listIterator(); iter.hasNext();) {
			MemoryPoolMXBean element = iter.next();
			System.out.println("Memory type="+element.getType()+" Memory name="+element.getName()+" Memory usage="+element.getUsage());
		} 
	}

	public static void printRuntimeInfo() { 
		RuntimeMXBean bean = ManagementFactory.getRuntimeMXBean();
		System.out.println("\nRuntimeMXBean Informations");
		System.out.println("----------------------------------------------------------------------");

		Method[] methods = bean.getClass().getDeclaredMethods();
		for(Method m:methods){
			if(m.getName().startsWith("get") && Modifier.isPublic(m.getModifiers())){
				System.out.println(m.getName());
			}
		}
		System.out.println("----------------------------------------------------------------------");

		System.out.println("getName="+bean.getName());
		System.out.println("isBootClassPathSupported="+bean.isBootClassPathSupported());
		System.out.println("getBootClassPath="+bean.getBootClassPath());
		System.out.println("getClassPath="+bean.getClassPath());
		System.out.println("getLibraryPath="+bean.getLibraryPath());
		System.out.println("getManagementSpecVersion="+bean.getManagementSpecVersion());
		System.out.println("getSpecName="+bean.getSpecName());
		System.out.println("getSpecVendor="+bean.getSpecVendor());
		System.out.println("getSpecVersion="+bean.getSpecVersion());
		System.out.println("getStartTime="+bean.getStartTime());
		System.out.println("getUptime="+bean.getUptime());
		System.out.println("getVmName="+bean.getVmName());
		System.out.println("getVmVendor="+bean.getVmVendor());
		System.out.println("getVmVersion="+bean.getVmVersion());
		// getInputArguments lists the arguments passed to the JVM itself, not the program's main
		// arguments.
		System.out.println("getInputArguments="+bean.getInputArguments());
	}
	
	public static void printOperatingSystemInfo() { 
		OperatingSystemMXBean bean = ManagementFactory.getOperatingSystemMXBean();
		System.out.println("\nOperatingSystemMXBean");
		System.out.println("----------------------------------------------------------------------");

		Method[] methods = bean.getClass().getDeclaredMethods();
		for(Method m:methods){
			if(m.getName().startsWith("get") && Modifier.isPublic(m.getModifiers())){
				System.out.println(m.getName());
			}
		}
		System.out.println("----------------------------------------------------------------------");
		
		System.out.println("getName="+bean.getName());
		System.out.println("getArch="+bean.getArch());
		System.out.println("getAvailableProcessors="+bean.getAvailableProcessors());
		System.out.println("getVersion="+bean.getVersion());		
	}	

	public static void printGarbageCollectorInfo() { 		
		List<GarbageCollectorMXBean> gcinfos = ManagementFactory.getGarbageCollectorMXBeans();
		System.out.println("\nGarbageCollectorMXBean");
		System.out.println("----------------------------------------------------------------------");

		for (GarbageCollectorMXBean p : gcinfos)
		{
			System.out.println("\nName: " + p.getName());
			// getCollectionCount and getCollectionTime return -1 when the collector does not
			// define them, and that -1 is printed as is.
			System.out.println("Collection count: " + p.getCollectionCount());
			System.out.println("Collection time: " + p.getCollectionTime());
			System.out.println("Memory Pools: ");
			String gcPools[] = p.getMemoryPoolNames();
			for(int i= 0; i<gcPools.length; i++)
			{
				System.out.println("\t"+gcPools[i]);
			}
		}
	}
	
	public static void printThreadInfo() { 		
		ThreadMXBean bean = ManagementFactory.getThreadMXBean();
		System.out.println("\nThreadMXBean Informations");
		System.out.println("----------------------------------------------------------------------");
		
		Method[] methods = bean.getClass().getDeclaredMethods();
		for(Method m:methods){
			if(m.getName().startsWith("get") && Modifier.isPublic(m.getModifiers())){
				System.out.println(m.getName());
			}
		}
		System.out.println("----------------------------------------------------------------------");
		System.out.println("isCurrentThreadCpuTimeSupported="+bean.isCurrentThreadCpuTimeSupported());
		System.out.println("isThreadContentionMonitoringSupported="+bean.isThreadContentionMonitoringSupported());
		System.out.println("isThreadCpuTimeSupported="+bean.isThreadCpuTimeSupported());
		
		// The enabled flags are printed only when the matching feature is supported, since asking
		// whether an unsupported feature is enabled throws UnsupportedOperationException.
		if(bean.isThreadContentionMonitoringSupported())
			System.out.println("isThreadContentionMonitoringEnabled="+bean.isThreadContentionMonitoringEnabled());

		if(bean.isThreadCpuTimeSupported())
			System.out.println("isThreadCpuTimeEnabled="+bean.isThreadCpuTimeEnabled());

		// Both values are nanoseconds for the thread running this method, and user time leaves out
		// time spent in system mode. A value of -1 means CPU time measurement is disabled.
		System.out.println("\ngetCurrentThreadCpuTime="+bean.getCurrentThreadCpuTime());
		System.out.println("getCurrentThreadUserTime="+bean.getCurrentThreadUserTime());

		System.out.println("\ngetDaemonThreadCount="+bean.getDaemonThreadCount());
		System.out.println("getPeakThreadCount="+bean.getPeakThreadCount());
		System.out.println("getThreadCount="+bean.getThreadCount());
		System.out.println("getTotalStartedThreadCount="+bean.getTotalStartedThreadCount());

		System.out.println("\ngetDaemonThreadCount="+bean.getDaemonThreadCount());
		System.out.println("getPeakThreadCount="+bean.getPeakThreadCount());
		System.out.println("getThreadCount="+bean.getThreadCount());
		System.out.println("getTotalStartedThreadCount="+bean.getTotalStartedThreadCount());

		// findMonitorDeadlockedThreads returns null when no threads are deadlocked on object
		// monitors, which Arrays.toString prints as null.
		System.out.println("\nfindMonitorDeadlockedThreads="+Arrays.toString(bean.findMonitorDeadlockedThreads()));

		// Resetting the peak sets it to the current live thread count, so this call changes what
		// later readers of getPeakThreadCount see.
		bean.resetPeakThreadCount();

		long[] allThreadIds = bean.getAllThreadIds();

		// Details are printed for only the first id in the array. getThreadInfo without a depth
		// argument fills in no stack trace.
		ThreadInfo threadInfo = bean.getThreadInfo(allThreadIds[0]);
		
		System.out.println("\nThreadInfo");
		System.out.println("----------------------------------------------------------------------");

		System.out.println("getThreadId="+threadInfo.getThreadId());
		System.out.println("getThreadName="+threadInfo.getThreadName());
		System.out.println("getThreadState="+threadInfo.getThreadState());

		// Blocked and waited times are -1 unless thread contention monitoring is enabled, while
		// the counts are kept regardless.
		System.out.println("getBlockedCount="+threadInfo.getBlockedCount());
		System.out.println("getBlockedTime="+threadInfo.getBlockedTime());
		System.out.println("getLockName="+threadInfo.getLockName());
		System.out.println("getLockOwnerName="+threadInfo.getLockOwnerName());
		System.out.println("getLockOwnerId="+threadInfo.getLockOwnerId());

		System.out.println("getWaitedCount="+threadInfo.getWaitedCount());
		System.out.println("getWaitedTime="+threadInfo.getWaitedTime());
	}	
	
	/**
	 * Prints heap and non-heap usage, then every collector and memory pool, then samples the
	 * current thread's CPU and user time before and after a counting loop. Any exception is
	 * printed and ends the output early.
	 */
	public static void printDiagnostics() {
		try {
			System.out.println("\nClassLoadingMXBean Informations");
			System.out.println("----------------------------------------------------------------------");			
			MemoryMXBean memoryMXBean = ManagementFactory.getMemoryMXBean();
			
			System.out.println("Heap Memory Usage: " + memoryMXBean.getHeapMemoryUsage());
			System.out.println("Non-Heap Memory Usage: " + memoryMXBean.getNonHeapMemoryUsage());  
    
			List<GarbageCollectorMXBean> list = ManagementFactory.getGarbageCollectorMXBeans();
			for (GarbageCollectorMXBean p : list)
			{
				System.out.println("\nName: " + p.getName());
				System.out.println("Collection count: " + p.getCollectionCount());
				System.out.println("Collection time: " + p.getCollectionTime());
				System.out.println("Memory Pools: ");
				String gcPools[] = p.getMemoryPoolNames();
				for(int i= 0; i<gcPools.length; i++)
				{
					System.out.println("\t"+gcPools[i]);
				}
			}             
    
			System.out.println("Memory Pools Info");              
			List<MemoryPoolMXBean> p1 = ManagementFactory.getMemoryPoolMXBeans();
			for (MemoryPoolMXBean p : p1)
			{
				System.out.println("\nName: " + p.getName());
				System.out.println("Usage: " + p.getUsage());
				// getCollectionUsage returns null for pools that do not support it, and that
				// prints as null.
				System.out.println("Collection Usage: " + p.getCollectionUsage());
				System.out.println("Peak Usage: " + p.getPeakUsage());
				System.out.println("Type: " + p.getType());
				System.out.println("Memory Manager Names: ");
				String memManagerNames[] = p.getMemoryManagerNames();
				for(int i= 0; i<memManagerNames.length; i++)
				{
					System.out.println("\t"+memManagerNames[i]);
				}
				System.out.println("\n");
			}                

			ThreadMXBean t = ManagementFactory.getThreadMXBean();            
			System.out.println("cpu time1 : "+t.getCurrentThreadCpuTime());
			System.out.println("thread user time1 : "+t.getCurrentThreadUserTime());
			// This empty counting loop only burns CPU on the current thread, so the second pair of
			// readings exceeds the first by the time it took.
			for (int i = 0; i < 100000000;) i++;
			System.out.println("cpu time2 : "+t.getCurrentThreadCpuTime());
			System.out.println("thread user time2 : "+t.getCurrentThreadUserTime());
			System.out.println("thread daemon count : "+t.getDaemonThreadCount());
			System.out.println("thread peak count : "+t.getPeakThreadCount());
			System.out.println("thread total count : "+t.getTotalStartedThreadCount());          
		} catch (Exception e) {
			e.printStackTrace();
		}
	}   
	
    /**
     * Runs only when the trace CPU time flag is on and the JVM supports and has enabled
     * current-thread CPU timing; otherwise nothing is recorded. A start call stores the current
     * CPU and user nanoseconds directly in the trace fields, and an end call passes them to the
     * trace's setters. Any Exception is printed and not rethrown to the caller.
     */
    public static void recordCpuTime(TraceObject trace, boolean isStart) {
		if(!Config.traceCalcCpuTimeEnable) return;    	
      	try {
      		ThreadMXBean bean = ManagementFactory.getThreadMXBean();
      		// isThreadCpuTimeEnabled is checked as well, because with measurement disabled the
      		// current-thread times come back as -1.
      		if(bean.isCurrentThreadCpuTimeSupported() &&  bean.isThreadCpuTimeEnabled()) {
      			if(isStart) {
      				trace.sCpuTime = bean.getCurrentThreadCpuTime(); 
      				trace.sCpuUserTime = bean.getCurrentThreadUserTime();
      			}else {
      				trace.setEndCpuTime(bean.getCurrentThreadCpuTime());
      				trace.setEndCpuUserTime(bean.getCurrentThreadUserTime());
      			}
      		}
		} catch (Exception e) {
			e.printStackTrace();
		}
    }	
}
