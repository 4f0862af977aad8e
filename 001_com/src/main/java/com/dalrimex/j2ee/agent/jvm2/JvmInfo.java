/*
 * Reads JVM and operating-system statistics from the java.lang.management platform beans, either
 * printing them to standard output or handing them to callers. Most print methods first list the
 * public getter names found by reflection on the bean's runtime class, then print chosen values.
 * The other static methods return single values, or maps that index collectors and memory pools by
 * name or keep three OS and memory metrics. recordCpuTime samples the current thread's CPU and
 * user time onto a TraceObject, once at start and once at end. The class has no fields apart from
 * three string constants, so each value is read from ManagementFactory at call time.
 */
package com.dalrimex.j2ee.agent.jvm2;

import com.dalrimex.j2ee.agent.entity.TraceObject;

import java.io.OutputStream;
import java.lang.management.ClassLoadingMXBean;
import java.lang.management.CompilationMXBean;
import java.lang.management.GarbageCollectorMXBean;
import java.lang.management.ManagementFactory;
import java.lang.management.MemoryMXBean;
import java.lang.management.MemoryPoolMXBean;
import java.lang.management.MemoryUsage;
import java.lang.management.OperatingSystemMXBean;
import java.lang.management.RuntimeMXBean;
import java.lang.management.ThreadInfo;
import java.lang.management.ThreadMXBean;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

public class JvmInfo {
	/**
	 * Prints the running Java version and then only the thread report. The other print methods are
	 * not reached from here.
	 */
	public static void main(String[] args) {
		System.out.println("java.version="+System.getProperty("java.version"));
		printThreadInfo();
	}
	
	public static void printClassLoadingInfo() {
		ClassLoadingMXBean cl= ManagementFactory.getClassLoadingMXBean();
		System.out.println("\nClassLoadingMXBean Informations");
		System.out.println("----------------------------------------------------------------------");
		// Reflection runs on getClass(), so it sees the platform implementation class rather than
		// the interface, and can list getters that exist only there. Only public methods whose
		// names start with "get" are printed, as bare names, and none of them is invoked.
		for(Method m:cl.getClass().getDeclaredMethods()){
			// setAccessible can fail with a RuntimeException on module-restricted JDKs. The
			// failure is swallowed so the listing goes on, and the method is only named, never
			// invoked.
			try{ m.setAccessible(true); }catch(RuntimeException e){ }
			if(m.getName().startsWith("get") && java.lang.reflect.Modifier.isPublic(m.getModifiers())){
				System.out.println(m.getName());
			}
		}
		
		System.out.println("----------------------------------------------------------------------");
		System.out.println("getTotalLoadedClassCount="+cl.getTotalLoadedClassCount());
		System.out.println("getLoadedClassCount="+cl.getLoadedClassCount());
		System.out.println("getUnloadedClassCount="+cl.getUnloadedClassCount());
		System.out.println("isVerbose="+cl.isVerbose());
	}

	public static void printCompilationInfo() {
		CompilationMXBean c= ManagementFactory.getCompilationMXBean();
		System.out.println("\nCompilationMXBean Informations");
		System.out.println("----------------------------------------------------------------------");
		for(Method m:c.getClass().getDeclaredMethods()){
			// Same reflective getter listing as in printClassLoadingInfo, here run on the
			// compilation bean's implementation class.
			try{ m.setAccessible(true); }catch(RuntimeException e){ }
			if(m.getName().startsWith("get") && java.lang.reflect.Modifier.isPublic(m.getModifiers())){
				System.out.println(m.getName());
			}
		}
		
		System.out.println("----------------------------------------------------------------------");
		System.out.println("getName="+c.getName());
		System.out.println("isCompilationTimeMonitoringSupported="+c.isCompilationTimeMonitoringSupported());
		// The total compilation time is read only when monitoring is supported, because the getter
		// throws UnsupportedOperationException otherwise.
		if(c.isCompilationTimeMonitoringSupported())
		System.out.println("getTotalCompilationTime="+c.getTotalCompilationTime());
		
	}
	
	public static void printMemoryPoolInfo() {
		List<MemoryPoolMXBean> m=ManagementFactory.getMemoryPoolMXBeans();
		
		System.out.println("\nMemoryPoolMXBeans Informations");
		System.out.println("----------------------------------------------------------------------");
		// Each pool's type (heap or non-heap), name and MemoryUsage are printed, the usage in its
		// toString form of init, used, committed and max.
		for(ListIterator<MemoryPoolMXBean> li=m.listIterator();li.hasNext();){
			MemoryPoolMXBean r=li.next();
			System.out.println("Memory type="+r.getType()+" Memory name="+r.getName()+" Memory usage="+r.getUsage());
		}	
	}
	
	public static void printRuntimeInfo() {
		RuntimeMXBean r=ManagementFactory.getRuntimeMXBean();
		
		System.out.println("\nRuntimeMXBean Informations");
		System.out.println("----------------------------------------------------------------------");
		for(Method m:r.getClass().getDeclaredMethods()){
			try{ m.setAccessible(true); }catch(RuntimeException e){ }
			if(m.getName().startsWith("get") && java.lang.reflect.Modifier.isPublic(m.getModifiers())){
				System.out.println(m.getName());
			}
		}
		
		
		System.out.println("----------------------------------------------------------------------");
		System.out.println("getName="+r.getName());
		System.out.println("isBootClassPathSupported="+r.isBootClassPathSupported());
		System.out.println("getBootClassPath="+r.getBootClassPath());
		System.out.println("getClassPath="+r.getClassPath());
		System.out.println("getLibraryPath="+r.getLibraryPath());
		System.out.println("getManagementSpecVersion="+r.getManagementSpecVersion());
		System.out.println("getSpecName="+r.getSpecName());
		System.out.println("getSpecVendor="+r.getSpecVendor());
		System.out.println("getSpecVersion="+r.getSpecVersion());
		// The start time is in milliseconds since the epoch, and the uptime is in milliseconds
		// since the JVM started.
		System.out.println("getStartTime="+r.getStartTime());
		System.out.println("getUptime="+r.getUptime());
		System.out.println("getVmName="+r.getVmName());
		System.out.println("getVmVendor="+r.getVmVendor());
		System.out.println("getVmVersion="+r.getVmVersion());
		System.out.println("getInputArguments="+r.getInputArguments());
	}

	
	public static void printOperatingSystemInfo() {
		OperatingSystemMXBean os=ManagementFactory.getOperatingSystemMXBean();

		System.out.println("\nOperatingSystemMXBean");
		System.out.println("----------------------------------------------------------------------");
		for(Method m:os.getClass().getDeclaredMethods()){
			try{ m.setAccessible(true); }catch(RuntimeException e){ }
			if(m.getName().startsWith("get") && java.lang.reflect.Modifier.isPublic(m.getModifiers())){
				System.out.println(m.getName());
			}
		}
		
		System.out.println("----------------------------------------------------------------------");
		System.out.println("getName="+os.getName());
		System.out.println("getArch="+os.getArch());
		System.out.println("getAvailableProcessors="+os.getAvailableProcessors());
		System.out.println("getVersion="+os.getVersion());
	}
	
	
	public static void printGarbageCollectorInfo() {
		List<GarbageCollectorMXBean> m=ManagementFactory.getGarbageCollectorMXBeans();

		System.out.println("\nGarbageCollectorMXBean");
		System.out.println("----------------------------------------------------------------------");
		for(GarbageCollectorMXBean b : m){
			System.out.println("\nName: "+b.getName());
			// Count and accumulated time are totals since JVM start, with the time in
			// milliseconds. Each is -1 when the collector does not define it.
			System.out.println("Collection count: "+b.getCollectionCount());
			System.out.println("Collection time: "+b.getCollectionTime());
			System.out.println("Memory Pools: ");
			String[] memoryPoolNames=b.getMemoryPoolNames();
			for(int i=0;i<memoryPoolNames.length;i++){
				System.out.println("\t"+memoryPoolNames[i]);
			}
			
        }
	}
	
	
	public static void printThreadInfo() {
		ThreadMXBean tm=ManagementFactory.getThreadMXBean();

		System.out.println("\nThreadMXBean Informations");
		System.out.println("----------------------------------------------------------------------");
		for(Method m:tm.getClass().getDeclaredMethods()){
			try{ m.setAccessible(true); }catch(RuntimeException e){ }
			if(m.getName().startsWith("get") && java.lang.reflect.Modifier.isPublic(m.getModifiers())){
				System.out.println(m.getName());
			}
		}
		
		
		System.out.println("----------------------------------------------------------------------");
		System.out.println("isCurrentThreadCpuTimeSupported="+tm.isCurrentThreadCpuTimeSupported());
		System.out.println("isThreadContentionMonitoringSupported="+tm.isThreadContentionMonitoringSupported());
		System.out.println("isThreadCpuTimeSupported="+tm.isThreadCpuTimeSupported());
		// Each enabled flag is read only after its matching support flag is true, because the
		// enabled getters throw UnsupportedOperationException on JVMs without support.
		if(tm.isThreadContentionMonitoringSupported())
		System.out.println("isThreadContentionMonitoringEnabled="+tm.isThreadContentionMonitoringEnabled());
		if(tm.isThreadCpuTimeSupported())
		System.out.println("isThreadCpuTimeEnabled="+tm.isThreadCpuTimeEnabled());
		
		// Both values are nanoseconds for the calling thread. Each is -1 when CPU time measurement
		// is disabled.
		System.out.println("\ngetCurrentThreadCpuTime="+tm.getCurrentThreadCpuTime());
		System.out.println("getCurrentThreadUserTime="+tm.getCurrentThreadUserTime());
		
		
		System.out.println("\ngetDaemonThreadCount="+tm.getDaemonThreadCount());
		System.out.println("getPeakThreadCount="+tm.getPeakThreadCount());
		System.out.println("getThreadCount="+tm.getThreadCount());
		System.out.println("getTotalStartedThreadCount="+tm.getTotalStartedThreadCount());
		
		System.out.println("\ngetDaemonThreadCount="+tm.getDaemonThreadCount());
		System.out.println("getPeakThreadCount="+tm.getPeakThreadCount());
		System.out.println("getThreadCount="+tm.getThreadCount());
		System.out.println("getTotalStartedThreadCount="+tm.getTotalStartedThreadCount());
		
		
		// This returns null when no thread is deadlocked on a monitor, and Arrays.toString prints
		// that as "null".
		System.out.println("\nfindMonitorDeadlockedThreads="+java.util.Arrays.toString(tm.findMonitorDeadlockedThreads()));
		// The reset sets the peak to the current live thread count, so later peak readings start
		// from this point.
		tm.resetPeakThreadCount();
		
		// Only the first id from getAllThreadIds is reported. This getThreadInfo overload carries
		// no stack trace and returns null if that thread is no longer alive.
		ThreadInfo ti=tm.getThreadInfo(tm.getAllThreadIds()[0]);
		System.out.println("\nThreadInfo");
		System.out.println("----------------------------------------------------------------------");
		System.out.println("getThreadId="+ti.getThreadId());
		System.out.println("getThreadName="+ti.getThreadName());
		System.out.println("getThreadState="+ti.getThreadState());
		System.out.println("getBlockedCount="+ti.getBlockedCount());
		// Blocked and waited times stay -1 unless thread contention monitoring is enabled, while
		// the counts are always kept.
		System.out.println("getBlockedTime="+ti.getBlockedTime());
		System.out.println("getLockName="+ti.getLockName());
		System.out.println("getLockOwnerName="+ti.getLockOwnerName());
		System.out.println("getLockOwnerId="+ti.getLockOwnerId());
		System.out.println("getWaitedCount="+ti.getWaitedCount());
		System.out.println("getWaitedTime="+ti.getWaitedTime());
		
		
		
	}
	
	
	public static void printMemoryAndThreadInfo() {
		// Any exception is printed and the method returns normally, so part of the report may
		// already be on standard output before the stack trace.
		try{
						
			System.out.println("\n"+"ClassLoadingMXBean Informations");
			System.out.println("----------------------------------------------------------------------");
			
	    	MemoryMXBean memBean = ManagementFactory.getMemoryMXBean();
	    	System.out.println("Heap Memory Usage: "+memBean.getHeapMemoryUsage());
	    	System.out.println("Non-Heap Memory Usage: "+memBean.getNonHeapMemoryUsage());
	    	
	    	List<GarbageCollectorMXBean> list = ManagementFactory.getGarbageCollectorMXBeans();
	        for (GarbageCollectorMXBean gcStats : list) {
	            System.out.println("\nName: "+gcStats.getName());
	            System.out.println("Collection count: "+gcStats.getCollectionCount());
	            System.out.println("Collection time: "+gcStats.getCollectionTime());
	            System.out.println("Memory Pools: ");
	            String[] memoryPoolNames=gcStats.getMemoryPoolNames();
	            for(int i=0;i<memoryPoolNames.length;i++){
	            	System.out.println("\t"+memoryPoolNames[i]);
	            }
	        }
	        
	        System.out.println("Memory Pools Info");
	    
	        List<MemoryPoolMXBean> memPools = ManagementFactory.getMemoryPoolMXBeans();
	        for (MemoryPoolMXBean memPool : memPools) {
	            System.out.println("\nName: "+memPool.getName());
	            System.out.println("Usage: "+memPool.getUsage());
	            // getCollectionUsage returns null for pools that do not support a collection usage
	            // threshold, and that prints as "null".
	            System.out.println("Collection Usage: "+memPool.getCollectionUsage());
	            System.out.println("Peak Usage: "+memPool.getPeakUsage());
	            System.out.println("Type: "+memPool.getType());
	            System.out.println("Memory Manager Names: ");
	            String[] memoryManagerNames = memPool.getMemoryManagerNames();
	            for(int i=0;i<memoryManagerNames.length;i++){
	            	System.out.println("\t"+memoryManagerNames[i]);
	            }
	            System.out.println("\n");
	            
	        }
	        
	    	
	    	
	    	
	    	ThreadMXBean thBean = ManagementFactory.getThreadMXBean();
	    	
	    	
	    	// These are nanosecond readings for the current thread, taken around the loop below so
	    	// the two samples can be compared.
	    	System.out.println("cpu time1 : "+thBean.getCurrentThreadCpuTime());
	    	System.out.println("thread user time1 : "+thBean.getCurrentThreadUserTime());
	    	// busy loop so the second CPU time sample differs from the first
	    	for(int i=0;i<100000000;i++){
	    	}
	    	
	    	System.out.println("cpu time2 : "+thBean.getCurrentThreadCpuTime());
	    	System.out.println("thread user time2 : "+thBean.getCurrentThreadUserTime());
	    	// The peak count covers the time since JVM start or since the last
	    	// resetPeakThreadCount.
	    	System.out.println("thread daemon count : "+thBean.getDaemonThreadCount());
	    	System.out.println("thread peak count : "+thBean.getPeakThreadCount());
	    	System.out.println("thread total count : "+thBean.getTotalStartedThreadCount());
	    	
	    	

		}catch(Exception e){
			e.printStackTrace();
		}
	}


  // JVM Statics연산  
	public static void recordCpuTime(TraceObject traceObject,boolean isStart){

		// Failures are printed rather than thrown, so the traced caller keeps running and
		// traceObject keeps whatever values it already had.
		try{
			ThreadMXBean tm=ManagementFactory.getThreadMXBean();
			
			// The support check comes first so that isThreadCpuTimeEnabled, which throws when CPU
			// time is unsupported, is reached only on JVMs that support it. If either check fails,
			// traceObject is left untouched.
			if(tm.isCurrentThreadCpuTimeSupported() && tm.isThreadCpuTimeEnabled())
			{
				if(isStart)
				{
					// Start samples go straight into the fields, while end samples go through
					// setters. All of them are per-thread nanoseconds, so the start and end calls
					// must run on the same thread for their difference to mean anything.
					traceObject.sCpuTime=tm.getCurrentThreadCpuTime();
					traceObject.sCpuUserTime=tm.getCurrentThreadUserTime();

				}
				else{
					traceObject.setEndCpuTime(tm.getCurrentThreadCpuTime());
					traceObject.setEndCpuUserTime(tm.getCurrentThreadUserTime());
				}
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	// the runtime name has the form pid@host
	public static long getProcessId(){
		String strPID = ManagementFactory.getRuntimeMXBean().getName();
        long longPID = 0;
        int indexOfAtChar = strPID.indexOf('@');

        if(indexOfAtChar > 0)
        {
        	// For "12345@build01" this yields 12345. It stays 0 unless '@' sits at index 1 or
        	// later, and a non-numeric prefix throws NumberFormatException.
        	longPID = Long.parseLong(strPID.substring(0, indexOfAtChar));
        }

        return longPID;
	}
	
	public static String getOsVersion(){
		return ManagementFactory.getOperatingSystemMXBean().getVersion();
	}
	public static String getOsName(){
		return ManagementFactory.getOperatingSystemMXBean().getName();
	}
	public static String getOsArch(){
		return ManagementFactory.getOperatingSystemMXBean().getArch();
	}
	public static long getStartTime2(){
		return ManagementFactory.getRuntimeMXBean().getStartTime();
	}
	public static long getUptime2(){
		return ManagementFactory.getRuntimeMXBean().getUptime();
	}
	/**
	 * These are getter-name prefixes matched by putMetric, and they are also the keys of the maps
	 * it fills.
	 */
	public static final String TOTAL_PHYSICAL_MEMORY="getTotalPhysicalMemory";
	public static final String FREE_PHYSICAL_MEMORY="getFreePhysicalMemory";
	public static final String GC_MODE="getGCMode";
	/**
	 * Every public "get" method on the OS bean's implementation class is invoked with no
	 * arguments. putMetric keeps only the three prefixes above, so the map holds at most three
	 * entries and is empty when none of those getters exists. An invocation that fails, such as a
	 * getter that needs arguments, is printed and skipped.
	 */
	public static Map getOsMetrics(){
		Map<String,Object> map=new HashMap<String,Object>();
		OperatingSystemMXBean os=ManagementFactory.getOperatingSystemMXBean();
		for(Method m:os.getClass().getDeclaredMethods()){
			try{ m.setAccessible(true); }catch(RuntimeException e){ }
			if(m.getName().startsWith("get") && java.lang.reflect.Modifier.isPublic(m.getModifiers())){
				try{
					putMetric(m.getName(),m.invoke(os),map);		
				}catch(Exception e){
					e.printStackTrace();
				}
			}
		}		
		return map;
	}
		
	/**
	 * Matching uses startsWith, so a longer name is stored under the bare prefix. For example,
	 * "getTotalPhysicalMemorySize" is stored under "getTotalPhysicalMemory". If two getters match
	 * one prefix, the one iterated last wins, and getDeclaredMethods gives no fixed order.
	 */
	private static void putMetric(String key,Object value,Map map){
		if(key.startsWith(TOTAL_PHYSICAL_MEMORY))
			map.put(TOTAL_PHYSICAL_MEMORY,value);
		else if(key.startsWith(FREE_PHYSICAL_MEMORY))
			map.put(FREE_PHYSICAL_MEMORY,value);
		else if(key.startsWith(GC_MODE))
			map.put(GC_MODE,value);
	}
	
	/**
	 * Keys are collector names and values are the live beans, so counts read from them later
	 * reflect the time of reading. If two collectors share a name, the later one replaces the
	 * earlier.
	 */
	public static Map getGarbageCollectorMap(){
		
		int minorGc=0;
		int fullGc=0;
		Map<String,GarbageCollectorMXBean> map = new HashMap<String,GarbageCollectorMXBean>();
		List<GarbageCollectorMXBean> list = ManagementFactory.getGarbageCollectorMXBeans();
        for (GarbageCollectorMXBean gcStats : list) {
            map.put(gcStats.getName(),gcStats);
        }

        return map;
	}
		
	/**
	 * Keys are pool names mapped to live beans, so usage read later is current at that time. A
	 * duplicate name keeps the later pool.
	 */
	public static Map getMemoryPoolMap(){
		int minorGc=0;
		Map<String,MemoryPoolMXBean> map = new HashMap<String,MemoryPoolMXBean>();
		List<MemoryPoolMXBean> list = ManagementFactory.getMemoryPoolMXBeans();
        for (MemoryPoolMXBean rec : list) {
            map.put(rec.getName(),rec);
        }

        return map;
	}
	
	/**
	 * This runs the same reflective scan as getOsMetrics, but over the memory bean's
	 * implementation class. Only getters matching one of the three prefixes end up in the map.
	 */
	public static Map getMemoryMetrics(){
		Map<String,Object> map=new HashMap<String,Object>();
		MemoryMXBean mem=ManagementFactory.getMemoryMXBean();
		for(Method m:mem.getClass().getDeclaredMethods()){
			try{ m.setAccessible(true); }catch(RuntimeException e){ }
			if(m.getName().startsWith("get") && java.lang.reflect.Modifier.isPublic(m.getModifiers())){
				try{
					putMetric(m.getName(),m.invoke(mem),map);
				}catch(Exception e){
					e.printStackTrace();
				}
			}
		}			
		return map;
	}
	public static long getDaemonThreadCount2(){
		return ManagementFactory.getThreadMXBean().getDaemonThreadCount();
	}
	public static int getThreadCount2(){
		return ManagementFactory.getThreadMXBean().getThreadCount();
	}
	public static long getTotalStartedThreadCount2(){
		return ManagementFactory.getThreadMXBean().getTotalStartedThreadCount();
	}
	
	public static void writeInfo(OutputStream out){
		int minorGC=0;
		int fullGC=0;
	}
	
	/**
	 * This returns the non-heap MemoryUsage snapshot taken at the moment of the call.
	 */
	public static MemoryUsage getNonHeapMemoryUsage2(){
		return ManagementFactory.getMemoryMXBean().getNonHeapMemoryUsage();
	}
	
	public static String getVmVendor2(){
		return ManagementFactory.getRuntimeMXBean().getVmVendor();
	}
	/**
	 * A vendor string that begins with any of the three listed prefixes maps to the first label.
	 * Every other vendor, recognised or not, maps to the second label.
	 */
	public static String getJvmVendor(){
		String vendor=getVmVendor2();
		String jvm="";
		if(vendor.startsWith("Sun ")||vendor.startsWith("Hewlett-Packard ")||vendor.startsWith("Oracle"))
			jvm="Oracle";
		else
			jvm="IBM";
		return jvm;		
	}
	/**
	 * Both class counts are cumulative since JVM start.
	 */
	public static long getTotalLoadedClassCount2(){
		return ManagementFactory.getClassLoadingMXBean().getTotalLoadedClassCount();
	}
	public static long getUnloadedClassCount2(){
		return ManagementFactory.getClassLoadingMXBean().getUnloadedClassCount();
	}
	public static String getHostName(){
		// For "12345@build01" this returns "build01". It returns null unless '@' sits at index 1
		// or later.
		String strPID = ManagementFactory.getRuntimeMXBean().getName();
		String HostName = null;
        int indexOfAtChar = strPID.indexOf('@');
        if(indexOfAtChar > 0)
        {
          HostName = strPID.substring(indexOfAtChar+1, strPID.length());
        }
    	return HostName;  
	}
	public static int getAvailableProcessors2(){
		return ManagementFactory.getOperatingSystemMXBean().getAvailableProcessors();
	}
	public static int getPeakThreadCount2(){
		return ManagementFactory.getThreadMXBean().getPeakThreadCount();
	}

}
