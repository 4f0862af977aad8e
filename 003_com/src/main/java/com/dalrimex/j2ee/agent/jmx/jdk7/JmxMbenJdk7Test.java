/*
 * Reads JVM and operating-system metrics from the java.lang.management platform MXBeans. The dump
 * methods print them to standard output, and the other methods return them as values or maps for
 * callers. Each method gets its MXBean from ManagementFactory on every call, so nothing is cached
 * between calls. The dump methods that list a bean's getters use reflection on the bean's runtime
 * class, then print fixed attributes through the interface. getCurrentThreadCpuTime writes start
 * or end CPU samples into a TraceObject, so one trace needs a start call before its end call, both
 * on the same thread.
 */
package com.dalrimex.j2ee.agent.jmx.jdk7;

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
import java.lang.reflect.Modifier;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

public class JmxMbenJdk7Test {

	/**
	 * These three strings are prefixes matched against reflected getter names by
	 * ForceMethodInsert, and they are also the map keys it stores under.
	 */
	public static final String MethodOperationTotalMemory = "getTotalPhysicalMemory";
	public static final String MethodOperationFreeMemory = "getFreePhysicalMemory";
	public static final String MethodJVMGcMode = "getGCMode";
	
    /**
     * Prints the running java.version and then runs only dumpThreadMXBean; the other dump methods
     * run only when called from elsewhere.
     */
    public static void main(String[] args) {

        System.out.println("java.version=" + System.getProperty("java.version"));
        dumpThreadMXBean();
        

        
    }
    
    public static void dumpClassLoadInfo(){
	ClassLoadingMXBean clmb = ManagementFactory.getClassLoadingMXBean();
	System.out.println("\nClassLoadingMXBean Informations");
	System.out.println("----------------------------------------------------------------------");
	// getDeclaredMethods lists the methods declared on the JVM's implementation class, not the
	// interface, so the printed names depend on the JVM and inherited methods are left out. The
	// filter keeps public names that start with "get", so is* methods such as isVerbose are not
	// listed.
	for (Method method : clmb.getClass().getDeclaredMethods()) {
	    // Only the method name is read, so the loop goes on and still prints the name when
	    // setAccessible throws.
	    try { method.setAccessible(true); } catch (RuntimeException e) { /* name is still listed */ }
	    if (method.getName().startsWith("get") && Modifier.isPublic(method.getModifiers())) {
		System.out.println(method.getName());
	    }
	}
	System.out.println("----------------------------------------------------------------------");
	System.out.println("getTotalLoadedClassCount="+clmb.getTotalLoadedClassCount());
	System.out.println("getLoadedClassCount="+clmb.getLoadedClassCount());
	System.out.println("getUnloadedClassCount="+clmb.getUnloadedClassCount());
	System.out.println("isVerbose="+clmb.isVerbose());
    }
    
    public static void dumpCompilationMXBean(){
	CompilationMXBean compMb = ManagementFactory.getCompilationMXBean();
	System.out.println("\nCompilationMXBean Informations");
	System.out.println("----------------------------------------------------------------------");
	for (Method method : compMb.getClass().getDeclaredMethods()) {
	    try { method.setAccessible(true); } catch (RuntimeException e) { /* name is still listed */ }
	    
	    if (method.getName().startsWith("get") && Modifier.isPublic(method.getModifiers())) {
		System.out.println(method.getName());
	    }
	}
	System.out.println("----------------------------------------------------------------------");
	System.out.println("getName="+compMb.getName());
	System.out.println("isCompilationTimeMonitoringSupported="+compMb.isCompilationTimeMonitoringSupported());
	// getTotalCompilationTime throws UnsupportedOperationException when compilation time
	// monitoring is unsupported, so it is read only behind this check.
	if (compMb.isCompilationTimeMonitoringSupported()) {
	    System.out.println("getTotalCompilationTime="+compMb.getTotalCompilationTime());
	}
    }
    
    public static void dumpMemoryPoolMXBeans(){
	// The raw List needs the explicit cast to MemoryPoolMXBean inside the loop.
	List pools = ManagementFactory.getMemoryPoolMXBeans();
	System.out.println("\nMemoryPoolMXBeans Informations");
	System.out.println("----------------------------------------------------------------------");
	ListIterator i = pools.listIterator();
	while (i.hasNext()) {
	    MemoryPoolMXBean p = (MemoryPoolMXBean) i.next();
	    System.out.println("Memory type="+p.getType()+" Memory name="+p.getName()+" Memory usage="+p.getUsage());
	}
    }

    public static void dumpRuntimeMXBean(){
	RuntimeMXBean runtimeMxBean = ManagementFactory.getRuntimeMXBean();
	System.out.println("\nRuntimeMXBean Informations");
	System.out.println("----------------------------------------------------------------------");
        for (Method method : runtimeMxBean.getClass().getDeclaredMethods()) {
            try { method.setAccessible(true); } catch (RuntimeException e) { /* name is still listed */ }
            
            if (method.getName().startsWith("get") && Modifier.isPublic(method.getModifiers())) {
        	System.out.println(method.getName());
            }
        }
	System.out.println("----------------------------------------------------------------------");
	System.out.println("getName="+runtimeMxBean.getName());
	System.out.println("isBootClassPathSupported="+runtimeMxBean.isBootClassPathSupported());
	System.out.println("getBootClassPath="+runtimeMxBean.getBootClassPath());
	System.out.println("getClassPath="+runtimeMxBean.getClassPath());
	System.out.println("getLibraryPath="+runtimeMxBean.getLibraryPath());
	System.out.println("getManagementSpecVersion="+runtimeMxBean.getManagementSpecVersion());
	System.out.println("getSpecName="+runtimeMxBean.getSpecName());
	System.out.println("getSpecVendor="+runtimeMxBean.getSpecVendor());
	System.out.println("getSpecVersion="+runtimeMxBean.getSpecVersion());
	System.out.println("getStartTime="+runtimeMxBean.getStartTime());
	System.out.println("getUptime="+runtimeMxBean.getUptime());
	System.out.println("getVmName="+runtimeMxBean.getVmName());
	System.out.println("getVmVendor="+runtimeMxBean.getVmVendor());
	System.out.println("getVmVersion="+runtimeMxBean.getVmVersion());
	System.out.println("getInputArguments="+runtimeMxBean.getInputArguments());
    }
    
    public static void dumpOperatingSystemMXBean(){
	OperatingSystemMXBean osmb = ManagementFactory.getOperatingSystemMXBean();
	System.out.println("\nOperatingSystemMXBean");
	System.out.println("----------------------------------------------------------------------");
        for (Method method : osmb.getClass().getDeclaredMethods()) {
            try { method.setAccessible(true); } catch (RuntimeException e) { /* name is still listed */ }
            
            if (method.getName().startsWith("get") && Modifier.isPublic(method.getModifiers())) {
        	System.out.println(method.getName());
            }
        }

	System.out.println("----------------------------------------------------------------------");
	System.out.println("getName="+osmb.getName());
	System.out.println("getArch="+osmb.getArch());
	System.out.println("getAvailableProcessors="+osmb.getAvailableProcessors());
	System.out.println("getVersion="+osmb.getVersion());
    }

    public static void dumpGarbageCollectorMXBean(){
	List<GarbageCollectorMXBean> gcmbeans = ManagementFactory.getGarbageCollectorMXBeans();
	System.out.println("\nGarbageCollectorMXBean");
	System.out.println("----------------------------------------------------------------------");

        // Each collector prints its count and time; both are -1 when the JVM does not define them
        // for that collector.
        for (GarbageCollectorMXBean gcmbean : gcmbeans) {
            System.out.println("\nName: " + gcmbean.getName());
            System.out.println("Collection count: " + gcmbean.getCollectionCount());
            System.out.println("Collection time: " + gcmbean.getCollectionTime());
            System.out.println("Memory Pools: ");
            String[] memoryPoolNames = gcmbean.getMemoryPoolNames();
            for (int i = 0; i < memoryPoolNames.length; i++) {
        	System.out.println("\t" + memoryPoolNames[i]);
            }
        }


	
    }
    
    public static void dumpThreadMXBean(){
	ThreadMXBean threadmbean = ManagementFactory.getThreadMXBean();
	System.out.println("\nThreadMXBean Informations");
	System.out.println("----------------------------------------------------------------------");
        for (Method method : threadmbean.getClass().getDeclaredMethods()) {
            try { method.setAccessible(true); } catch (RuntimeException e) { /* name is still listed */ }
            
            if (method.getName().startsWith("get") && Modifier.isPublic(method.getModifiers())) {
        	System.out.println(method.getName());
            }
        }
	System.out.println("----------------------------------------------------------------------");
	System.out.println("isCurrentThreadCpuTimeSupported="+threadmbean.isCurrentThreadCpuTimeSupported());
	System.out.println("isThreadContentionMonitoringSupported="+threadmbean.isThreadContentionMonitoringSupported());
	System.out.println("isThreadCpuTimeSupported="+threadmbean.isThreadCpuTimeSupported());
	// The enabled flags throw UnsupportedOperationException when the matching feature is
	// unsupported, so each is read only after its support check.
	if (threadmbean.isThreadContentionMonitoringSupported())
	    System.out.println("isThreadContentionMonitoringEnabled="+threadmbean.isThreadContentionMonitoringEnabled());
	if (threadmbean.isThreadCpuTimeSupported())
	    System.out.println("isThreadCpuTimeEnabled="+threadmbean.isThreadCpuTimeEnabled());

	// Both values are in nanoseconds for the calling thread, and they are -1 when CPU time
	// measurement is disabled.
	System.out.println("\ngetCurrentThreadCpuTime="+threadmbean.getCurrentThreadCpuTime());
	System.out.println("getCurrentThreadUserTime="+threadmbean.getCurrentThreadUserTime());

	System.out.println("\ngetDaemonThreadCount="+threadmbean.getDaemonThreadCount());
	System.out.println("getPeakThreadCount="+threadmbean.getPeakThreadCount());
	System.out.println("getThreadCount="+threadmbean.getThreadCount());
	System.out.println("getTotalStartedThreadCount="+threadmbean.getTotalStartedThreadCount());
	
	// Reads the same four counters a second time, so any difference from the block above shows a
	// change between the two reads.
	System.out.println("\ngetDaemonThreadCount="+threadmbean.getDaemonThreadCount());
	System.out.println("getPeakThreadCount="+threadmbean.getPeakThreadCount());
	System.out.println("getThreadCount="+threadmbean.getThreadCount());
	System.out.println("getTotalStartedThreadCount="+threadmbean.getTotalStartedThreadCount());

	// findMonitorDeadlockedThreads returns null when no thread is deadlocked, and Arrays.toString
	// then prints "null".
	System.out.println("\nfindMonitorDeadlockedThreads="+Arrays.toString(threadmbean.findMonitorDeadlockedThreads()));
	// The peak is reset only after it has been printed, and it becomes the current live count. The
	// reset is JVM-wide, so later getPeakThreadCnt calls see the reset value.
	threadmbean.resetPeakThreadCount();

	long[] threadIds = threadmbean.getAllThreadIds();
	// Takes the first id in the array, whose order is not specified. The one-argument
	// getThreadInfo returns no stack trace, and it returns null if that thread has ended by then.
	ThreadInfo ti = threadmbean.getThreadInfo(threadIds[0]);

	System.out.println("\nThreadInfo");
	System.out.println("----------------------------------------------------------------------");
	System.out.println("getThreadId="+ti.getThreadId());
	System.out.println("getThreadName="+ti.getThreadName());
	System.out.println("getThreadState="+ti.getThreadState());

	System.out.println("getBlockedCount="+ti.getBlockedCount());
	// The blocked and waited times are -1 unless thread contention monitoring is enabled; the
	// counts are always filled in.
	System.out.println("getBlockedTime="+ti.getBlockedTime());

	// The lock name and owner are null, and the owner id is -1, when the thread is not blocked or
	// waiting on a lock.
	System.out.println("getLockName="+ti.getLockName());
	System.out.println("getLockOwnerName="+ti.getLockOwnerName());
	System.out.println("getLockOwnerId="+ti.getLockOwnerId());

	System.out.println("getWaitedCount="+ti.getWaitedCount());
	System.out.println("getWaitedTime="+ti.getWaitedTime());

    }
    
    public static void dumpMemoryInfo(){
        try {
            System.out.println("\nClassLoadingMXBean Informations");
            System.out.println("----------------------------------------------------------------------");
            MemoryMXBean memorymbean = ManagementFactory.getMemoryMXBean();
            System.out.println("Heap Memory Usage: " + memorymbean.getHeapMemoryUsage());
            System.out.println("Non-Heap Memory Usage: " + memorymbean.getNonHeapMemoryUsage());

            List<GarbageCollectorMXBean> gcmbeans = ManagementFactory.getGarbageCollectorMXBeans();
            for (GarbageCollectorMXBean gcmbean : gcmbeans) {
                System.out.println("\nName: " + gcmbean.getName());
                System.out.println("Collection count: " + gcmbean.getCollectionCount());
                System.out.println("Collection time: " + gcmbean.getCollectionTime());
                System.out.println("Memory Pools: ");
                String[] memoryPoolNames = gcmbean.getMemoryPoolNames();
                for (int i = 0; i < memoryPoolNames.length; i++) {
                    System.out.println("\t" + memoryPoolNames[i]);
                }

            }

            
            System.out.println("Memory Pools Info");
            List<MemoryPoolMXBean> mempoolsmbeans = ManagementFactory.getMemoryPoolMXBeans();
            for (MemoryPoolMXBean mempoolmbean : mempoolsmbeans) {
                System.out.println("\nName: " + mempoolmbean.getName());
                System.out.println("Usage: " + mempoolmbean.getUsage());
                // getCollectionUsage returns null for pools that do not support collection usage.
                System.out.println("Collection Usage: " + mempoolmbean.getCollectionUsage());
                System.out.println("Peak Usage: " + mempoolmbean.getPeakUsage());
                System.out.println("Type: " + mempoolmbean.getType());
                System.out.println("Memory Manager Names: ");

                String[] memManagerNames = mempoolmbean.getMemoryManagerNames();
                for (int i = 0; i < memManagerNames.length; i++) {
                    System.out.println("\t" + memManagerNames[i]);
                }
                System.out.println("\n");
            }
            
            ThreadMXBean threadmbean = ManagementFactory.getThreadMXBean();
            
            // The CPU and user time samples taken before and after the loop are in nanoseconds, so
            // subtracting them gives the loop's cost on this thread.
            System.out.println("cpu time1 : " + threadmbean.getCurrentThreadCpuTime());
            System.out.println("thread user time1 : " + threadmbean.getCurrentThreadUserTime());
            // busy loop between the two CPU time samples
            for(int i = 0; i < 100000000; i++){
            	
            }
            System.out.println("cpu time2 : " + threadmbean.getCurrentThreadCpuTime());
            System.out.println("thread user time2 : " + threadmbean.getCurrentThreadUserTime());
            
            System.out.println("thread daemon count : " + threadmbean.getDaemonThreadCount());
            System.out.println("thread peak count : " + threadmbean.getPeakThreadCount());
            System.out.println("thread total count : " + threadmbean.getTotalStartedThreadCount());
            

        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
	/**
	 * Samples the calling thread's CPU and user time in nanoseconds. When isStart is true, it
	 * assigns them to the TraceObject's sCpuTime and sCpuUserTime fields; when false, it passes
	 * them to the end setters. Nothing is written when measurement is unsupported or disabled, so
	 * the fields keep whatever they held before. Any exception, including one from a null to, is
	 * printed and not rethrown.
	 */
	public static void getCurrentThreadCpuTime(TraceObject to, boolean isStart) {
		try {
			ThreadMXBean tmb = ManagementFactory.getThreadMXBean();
			// Short-circuit evaluation reads the enabled flag only after current-thread CPU time
			// is known to be supported.
			if(tmb.isCurrentThreadCpuTimeSupported() && tmb.isThreadCpuTimeEnabled()) {
				if( isStart ) {
					to.sCpuTime = tmb.getCurrentThreadCpuTime();//ns
					to.sCpuUserTime = tmb.getCurrentThreadUserTime();//ns
				} else {
					to.setEndCpuTime(tmb.getCurrentThreadCpuTime());//ns
					to.setEndCpuUserTime(tmb.getCurrentThreadUserTime());//ns
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Reads the pid from the "pid@host" runtime name; for example, "1234@host" gives 1234. Returns
	 * 0 when '@' is absent or at index 0. A non-numeric prefix makes Long.parseLong throw
	 * NumberFormatException to the caller.
	 */
	public static long getInstancePid() {
		long result = (long) 0;
		RuntimeMXBean runtimeMxBean = ManagementFactory.getRuntimeMXBean();
		String Names = runtimeMxBean.getName();
		int HostPOS = Names.indexOf('@');
		if (HostPOS > 0) {
			result = Long.parseLong(Names.substring(0, HostPOS));
		}
		return result;
	}
	public static String getOsVersion() {
		return ManagementFactory.getOperatingSystemMXBean().getVersion();
	}

	public static String getOsName() {
		return ManagementFactory.getOperatingSystemMXBean().getName();
	}

	public static String getArch() {
		return ManagementFactory.getOperatingSystemMXBean().getArch();
	}
	
	/**
	 * getStartTime is in milliseconds since the epoch, while getUptime is milliseconds elapsed
	 * since the JVM started.
	 */
	public static long getInstanceBoot() {
		return ManagementFactory.getRuntimeMXBean().getStartTime();
	}
	public static long getInstanceUpTime() {
		return ManagementFactory.getRuntimeMXBean().getUptime();
	}
	
	/**
	 * Invokes each public get* method declared on the OS bean's implementation class with no
	 * arguments. Each result goes through ForceMethodInsert, so the map holds at most three keys,
	 * and which ones appear depends on the implementation class. For example, a declared
	 * getTotalPhysicalMemorySize has its value stored under the key "getTotalPhysicalMemory".
	 */
	public static Map<String, Object> getForceOperatingInfo() {
		Map<String, Object> result = new HashMap<String, Object>();
		OperatingSystemMXBean operatingSystemMXBean = ManagementFactory.getOperatingSystemMXBean();
		for (Method method : operatingSystemMXBean.getClass().getDeclaredMethods()) {
			// This call is outside the try, so a failure here propagates to the caller instead of
			// being printed.
			method.setAccessible(true);
			if (method.getName().startsWith("get") && Modifier.isPublic(method.getModifiers())) {
				try {
					// Invoking with no arguments throws for a getter that takes parameters. That
					// exception is printed, and the loop moves on to the next method.
					ForceMethodInsert(method.getName(), method.invoke(operatingSystemMXBean),result);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		
		return result;		
	}
	
	
	/**
	 * Matches on prefix and stores under the constant, not the full method name. If two methods
	 * share a prefix, the later one overwrites the earlier, and getDeclaredMethods returns methods
	 * in no fixed order. Names that match none of the three prefixes are dropped.
	 */
	private static void ForceMethodInsert(String inName, Object inValue, Map<String, Object> outValue) {
		
		if( inName.startsWith(MethodOperationTotalMemory)) {
			outValue.put(MethodOperationTotalMemory, inValue);
		} else if ( inName.startsWith(MethodOperationFreeMemory)) {
			outValue.put(MethodOperationFreeMemory, inValue);
		} else if ( inName.startsWith(MethodJVMGcMode)) {
			outValue.put(MethodJVMGcMode, inValue);
		}
		
	}
	
/**
 * Maps each collector name to its MXBean object itself, not to copied counts, so values are read
 * when the caller queries the bean. If two collectors share a name, the later one replaces the
 * earlier.
 */
public static Map<String, Object> getGarbageCollector() {
		int index = 0;
		int nindex = 0;
		Map<String, Object> result = new HashMap<String, Object>();
		List<GarbageCollectorMXBean> list = ManagementFactory.getGarbageCollectorMXBeans();
		 for (GarbageCollectorMXBean garbageCollectorMXBean : list) {
			 result.put(garbageCollectorMXBean.getName(),(Object)garbageCollectorMXBean);
		 }
		return result;		
	}

/**
 * Builds the same name-to-bean map for memory pools; a pool name seen twice keeps only the last
 * bean.
 */
public static Map<String, Object> getMemory() {
	int index = 0;
	Map<String, Object> result = new HashMap<String, Object>();
	List<MemoryPoolMXBean> list = ManagementFactory.getMemoryPoolMXBeans();
	 for (MemoryPoolMXBean to : list) {
		 result.put(to.getName(),(Object)to);
	 }
	return result;		
}	

/**
 * Uses the same reflective scan on the MemoryMXBean implementation, so entries appear only if that
 * class declares getters with one of the three prefixes.
 */
public static Map<String, Object> getForceMemoryInfo() {
	Map<String, Object> result = new HashMap<String, Object>();
	MemoryMXBean memoryMXBean = ManagementFactory.getMemoryMXBean();
	for (Method method : memoryMXBean.getClass().getDeclaredMethods()) {
		method.setAccessible(true);
		if (method.getName().startsWith("get") && Modifier.isPublic(method.getModifiers())) {
			try {
				ForceMethodInsert(method.getName(), method.invoke(memoryMXBean),result);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	return result;		
}

/**
 * getDaemonThreadCount returns an int, which is widened to long here.
 */
public static long getDamonThreadCnt() {
	return ManagementFactory.getThreadMXBean().getDaemonThreadCount();
}
public static int getPeakThreadCnt() {
	return ManagementFactory.getThreadMXBean().getPeakThreadCount();
}
public static int getLiveThreadCnt() {
	return ManagementFactory.getThreadMXBean().getThreadCount();
}
public static long getTotalThreadCnt() {
	return ManagementFactory.getThreadMXBean().getTotalStartedThreadCount();
}
public static void getGarbageCollector(OutputStream outByteArray  ) {
	int index = 0;
	int nindex = 0;
 }

/**
 * Returns current non-heap usage (init, used, committed and max in bytes), not the heap figures.
 */
public static MemoryUsage getNonMemorySummary() {
	return ManagementFactory.getMemoryMXBean().getNonHeapMemoryUsage();
}
public static String getVendor() {
	return ManagementFactory.getRuntimeMXBean().getVmVendor();
}
 

/**
 * Classifies the VM by vendor prefix. For example, "Oracle Corporation" gives "Oracle", and any
 * vendor that matches none of the three prefixes gives "IBM".
 */
public static String getVMType() {
	String Name = getVendor();
	String result = "";
	// The "Sun " and "Hewlett-Packard " prefixes include a trailing space, so the vendor string
	// must contain that space to match.
	if( Name.startsWith("Sun ") || Name.startsWith("Hewlett-Packard ") || Name.startsWith("Oracle")) {
		result = "Oracle";
	} else {
		result = "IBM";
	}
	return result;
}
	
/**
 * Both counts are totals since the JVM started, not the number of classes loaded now.
 */
public static long getClassTotalLoad() {
	return ManagementFactory.getClassLoadingMXBean().getTotalLoadedClassCount();
}
public static long getClassTotalUnLoad() {		
	return ManagementFactory.getClassLoadingMXBean().getUnloadedClassCount();
}
/**
 * Returns the text after '@' in the runtime name; for example, "1234@host" gives "host". Returns
 * null when '@' is absent or at index 0.
 */
public static String getHostName() {
	String result = null;
	RuntimeMXBean runtimeMxBean = ManagementFactory.getRuntimeMXBean();
	String Names = runtimeMxBean.getName();
	int HostPOS = Names.indexOf('@');
	if(HostPOS > 0) {
		result = Names.substring(HostPOS+1,Names.length());
	}
	return result;
}
/**
 * Returns the processors available to the JVM at call time; this number can change while the JVM
 * runs.
 */
public static int getCpuCounter() {
	return ManagementFactory.getOperatingSystemMXBean().getAvailableProcessors();
}

}
