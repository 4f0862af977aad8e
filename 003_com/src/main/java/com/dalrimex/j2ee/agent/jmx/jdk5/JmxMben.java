/*
 * Prints management data about the running JVM to standard output, one dump method per platform
 * bean, and records per-thread CPU time on a trace object. Each dump method fetches its bean from
 * ManagementFactory, some first list the public get-prefixed method names declared on the bean's
 * implementation class, then selected values are printed; the dump methods share no state and need
 * no call order. getCurrentThreadCpuTime is the one method that writes somewhere other than
 * stdout: it fills start or end CPU times on a TraceObject, so a trace needs its start call before
 * its end call.
 */
package com.dalrimex.j2ee.agent.jmx.jdk5;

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
import java.util.List;
import java.util.ListIterator;

public class JmxMben {
	
	/**
	 * Only the runtime and operating-system dumps run from here; the class-loading, compilation,
	 * memory, collector and thread dumps must be called separately.
	 */
	public static void main(String[] args) {
		System.out.println("java.version=" + System.getProperty("java.version"));
		dumpRuntimeMXBean();
		dumpOperatingSystemMXBean();
	}
	
	/**
	 * Prints the class-loading counters; total loaded minus unloaded gives the currently loaded
	 * count, e.g. 5200 total and 200 unloaded gives 5000, but the three values come from separate
	 * calls, so classes loaded in between can make them disagree slightly.
	 */
	public static void dumpClassLoadInfo() {
		ClassLoadingMXBean clmb = ManagementFactory.getClassLoadingMXBean();
		System.out.println("\nClassLoadingMXBean Informations");
		System.out.println("----------------------------------------------------------------------");
		// public getX() 메서드 이름을 모두 출력한다.
	    for (Method method : clmb.getClass().getDeclaredMethods()) {
            // getDeclaredMethods looks at the concrete implementation class the platform returns,
            // so only methods declared on that class are listed, not inherited or interface-only
            // ones. setAccessible can throw a RuntimeException where the module system denies
            // access; catching it keeps the loop going, and the name test below needs no access.
            try { method.setAccessible(true); } catch (RuntimeException e) { /* name is still listed */ }
            // Both conditions must hold, so is-prefixed booleans such as isVerbose never appear in
            // this list.
            if (method.getName().startsWith("get")
                    && Modifier.isPublic(method.getModifiers())) {
                System.out.println(method.getName());
            }
        }
		 
		// 프라이머리 getX()를 가지고 놀아본다.
	    System.out.println("----------------------------------------------------------------------");
		// ClassLoading Informations
		System.out.println("getTotalLoadedClassCount=" +clmb.getTotalLoadedClassCount());
		System.out.println("getLoadedClassCount=" +clmb.getLoadedClassCount());
		System.out.println("getUnloadedClassCount=" +clmb.getUnloadedClassCount());
		// verbose mode
		System.out.println("isVerbose=" +clmb.isVerbose());
	}
	
	/**
	 * Prints the JIT compiler's name and, where the VM supports it, the accumulated compilation
	 * time in milliseconds.
	 */
	public static void dumpCompilationMXBean() {
		CompilationMXBean compMb = ManagementFactory.getCompilationMXBean();
	    System.out.println("\nCompilationMXBean Informations");
	    System.out.println("----------------------------------------------------------------------");
	    // public getX() 메서드 이름을 모두 출력한다.
		for (Method method : compMb.getClass().getDeclaredMethods()) {
	            try { method.setAccessible(true); } catch (RuntimeException e) { /* name is still listed */ }
	            if (method.getName().startsWith("get")
	                    && Modifier.isPublic(method.getModifiers())) {
	                System.out.println(method.getName());
	            }
	        }
	        // 프라이머리 getX()를 가지고 놀아본다.
	    System.out.println("----------------------------------------------------------------------");
	    
		// compile Informations
		System.out.println("getName=" + compMb.getName());
		System.out.println("isCompilationTimeMonitoringSupported=" + compMb.isCompilationTimeMonitoringSupported());
		// getTotalCompilationTime throws UnsupportedOperationException when time monitoring is
		// unsupported, so it is read only after this check reports true.
		if(compMb.isCompilationTimeMonitoringSupported()) 
			System.out.println("getTotalCompilationTime=" + compMb.getTotalCompilationTime());
	}
	
	/**
	 * Prints the type, name and current usage of each memory pool, one line per pool.
	 */
	public static void dumpMemoryPoolMXBeans() {
		List pools = ManagementFactory.getMemoryPoolMXBeans();
		System.out.println("\nMemoryPoolMXBeans Informations");
		System.out.println("----------------------------------------------------------------------");
	    // The raw List is walked with a ListIterator and each element cast to MemoryPoolMXBean,
	    // the element type ManagementFactory declares for this list.
	    ListIterator i = pools.listIterator();
	    while (i.hasNext()) {
	      MemoryPoolMXBean p = (MemoryPoolMXBean) i.next();
	      
	          // getUsage returns null for a pool that is no longer valid, which prints as the text
	          // null; otherwise MemoryUsage's text shows init, used, committed and max.
	          System.out.println("Memory type=" + p.getType() + " Memory name=" + p.getName()
	              + " Memory usage=" + p.getUsage());
	    }
	}
	
	/**
	 * Prints the VM's identity, class and library paths, specification values, timing and launch
	 * arguments.
	 */
	public static void dumpRuntimeMXBean() {
		RuntimeMXBean runtimeMxBean = ManagementFactory.getRuntimeMXBean();
		System.out.println("\nRuntimeMXBean Informations");
		System.out.println("----------------------------------------------------------------------");
		// public getX() 메서드 이름을 모두 출력한다.
	    for (Method method : runtimeMxBean.getClass().getDeclaredMethods()) {
            try { method.setAccessible(true); } catch (RuntimeException e) { /* name is still listed */ }
            if (method.getName().startsWith("get")
                    && Modifier.isPublic(method.getModifiers())) {
                System.out.println(method.getName());
            }
        }
		// 프라이머리 getX()를 가지고 놀아본다.
	    System.out.println("----------------------------------------------------------------------");
		// Runtime Informations
		System.out.println("getName=" + runtimeMxBean.getName());
		// getBootClassPath throws UnsupportedOperationException when the line above reports false
		// (Java 9 on), so it is printed only where supported.
		System.out.println("isBootClassPathSupported=" + runtimeMxBean.isBootClassPathSupported());
		if(runtimeMxBean.isBootClassPathSupported())
			System.out.println("getBootClassPath=" + runtimeMxBean.getBootClassPath());
		System.out.println("getClassPath=" + runtimeMxBean.getClassPath());
		System.out.println("getLibraryPath=" + runtimeMxBean.getLibraryPath());
		System.out.println("getManagementSpecVersion=" +runtimeMxBean.getManagementSpecVersion());
		System.out.println("getSpecName=" + runtimeMxBean.getSpecName());
		System.out.println("getSpecVendor=" + runtimeMxBean.getSpecVendor());
		System.out.println("getSpecVersion=" + runtimeMxBean.getSpecVersion());
		// Start time is milliseconds since the epoch and uptime is milliseconds since that start,
		// so an uptime of 60000 means the VM has run for one minute.
		System.out.println("getStartTime=" +runtimeMxBean.getStartTime());
		System.out.println("getUptime=" + runtimeMxBean.getUptime());
		System.out.println("getVmName=" + runtimeMxBean.getVmName());
		System.out.println("getVmVendor=" + runtimeMxBean.getVmVendor());
		System.out.println("getVmVersion=" + runtimeMxBean.getVmVersion());
		// getInputArguments lists the arguments given to the VM itself, not those passed to main.
		System.out.println("getInputArguments=" + runtimeMxBean.getInputArguments());
	}
	
	/**
	 * Prints OS name, architecture, processor count and version; the processor count is what is
	 * available to this VM at the moment of the call and can change between calls.
	 */
	public static void dumpOperatingSystemMXBean() {
		OperatingSystemMXBean osmb = ManagementFactory.getOperatingSystemMXBean();
		System.out.println("\nOperatingSystemMXBean");
		System.out.println("----------------------------------------------------------------------");
		// public getX() 메서드 이름을 모두 출력한다.
	    for (Method method : osmb.getClass().getDeclaredMethods()) {
            try { method.setAccessible(true); } catch (RuntimeException e) { /* name is still listed */ }
            if (method.getName().startsWith("get")
                    && Modifier.isPublic(method.getModifiers())) {
                System.out.println(method.getName());
            }
        }
		 
		// 프라이머리 getX()를 가지고 놀아본다.
	    System.out.println("----------------------------------------------------------------------");
		// OperatingSystem Informations
		System.out.println("getName=" + osmb.getName());
		System.out.println("getArch=" + osmb.getArch());
		System.out.println("getAvailableProcessors=" + osmb.getAvailableProcessors());
		System.out.println("getVersion=" + osmb.getVersion());
	}
	
	/**
	 * For each collector prints how many collections it ran and their accumulated time in
	 * milliseconds, then the names of the pools it manages; either counter reads -1 when the
	 * collector does not define it.
	 */
	public static void dumpGarbageCollectorMXBean() {
		List<GarbageCollectorMXBean> gcmbeans = ManagementFactory.getGarbageCollectorMXBeans();
	    System.out.println("\nGarbageCollectorMXBean");
		System.out.println("----------------------------------------------------------------------");
		for (GarbageCollectorMXBean gcmbean : gcmbeans) {
			System.out.println("\nName: " + gcmbean.getName());
			System.out.println("Collection count: " + gcmbean.getCollectionCount());
			System.out.println("Collection time: " + gcmbean.getCollectionTime());
			
			System.out.println("Memory Pools: ");
			// One pool can be managed by more than one collector, so the same pool name can appear
			// under several entries.
			String poolNames[] = gcmbean.getMemoryPoolNames();
			for (int i = 0; i < poolNames.length; i++) {
				System.out.println("\t" + poolNames[i]);
			}
		}	
	}
	
	/**
	 * Prints thread-monitoring support flags, CPU times, thread counts, a monitor deadlock check
	 * and the ThreadInfo of one thread, and resets the peak thread count as a side effect.
	 */
	public static void dumpThreadMXBean() { //ThreadMXbean
		ThreadMXBean threadmbean = ManagementFactory.getThreadMXBean();
		System.out.println("\nThreadMXBean Informations");
		System.out.println("----------------------------------------------------------------------");
		// public getX() 메서드 이름을 모두 출력한다.
		    for (Method method : threadmbean.getClass().getDeclaredMethods()) {
	            try { method.setAccessible(true); } catch (RuntimeException e) { /* name is still listed */ }
	            if (method.getName().startsWith("get")
	                    && Modifier.isPublic(method.getModifiers())) {
	                System.out.println(method.getName());
	            }
	        }
		  
		// 프라이머리 getX()를 가지고 놀아본다.
		 System.out.println("----------------------------------------------------------------------");
		// Thread Informations
		System.out.println("isCurrentThreadCpuTimeSupported=" + threadmbean.isCurrentThreadCpuTimeSupported());
		System.out.println("isThreadContentionMonitoringSupported=" + threadmbean.isThreadContentionMonitoringSupported());
		System.out.println("isThreadCpuTimeSupported=" + threadmbean.isThreadCpuTimeSupported());
		// The enabled flags are read only where supported, because the enabled getters throw
		// UnsupportedOperationException otherwise.
		if(threadmbean.isThreadContentionMonitoringSupported())
		System.out.println("isThreadContentionMonitoringEnabled=" + threadmbean.isThreadContentionMonitoringEnabled());
		if(threadmbean.isThreadCpuTimeSupported())
		System.out.println("isThreadCpuTimeEnabled=" + threadmbean.isThreadCpuTimeEnabled());
		
		// Both values are nanoseconds for the calling thread, or -1 when CPU time measurement is
		// disabled; CPU time covers user plus system time.
		System.out.println("\ngetCurrentThreadCpuTime=" + threadmbean.getCurrentThreadCpuTime());
		System.out.println("getCurrentThreadUserTime=" + threadmbean.getCurrentThreadUserTime());
		
		System.out.println("\ngetDaemonThreadCount=" + threadmbean.getDaemonThreadCount());
		System.out.println("getPeakThreadCount=" + threadmbean.getPeakThreadCount());
		System.out.println("getThreadCount=" + threadmbean.getThreadCount());
		System.out.println("getTotalStartedThreadCount=" + threadmbean.getTotalStartedThreadCount());
		System.out.println("\ngetDaemonThreadCount=" + threadmbean.getDaemonThreadCount());
		System.out.println("getPeakThreadCount=" + threadmbean.getPeakThreadCount());
		System.out.println("getThreadCount=" + threadmbean.getThreadCount());
		System.out.println("getTotalStartedThreadCount=" + threadmbean.getTotalStartedThreadCount());
		
		// findMonitorDeadlockedThreads returns null when no thread is deadlocked on object
		// monitors, which prints as null.
		System.out.println("\nfindMonitorDeadlockedThreads=" + threadmbean.findMonitorDeadlockedThreads());
		
		// Resetting sets the peak to the current live thread count, so any later
		// getPeakThreadCount in this JVM, including from other code, reports peaks from this point
		// on.
		threadmbean.resetPeakThreadCount();
		
		long[] threadIds = threadmbean.getAllThreadIds();
		// Uses the first id from getAllThreadIds; getThreadInfo with only an id carries no stack
		// trace.
		ThreadInfo ti = threadmbean.getThreadInfo(threadIds[0]);
		
		System.out.println("\nThreadInfo");
		System.out.println("----------------------------------------------------------------------");
		System.out.println("getThreadId=" + ti.getThreadId());
		System.out.println("getThreadName=" + ti.getThreadName());
		System.out.println("getThreadState=" + ti.getThreadState());
		// Blocked and waited counts are always kept, while blocked and waited times read -1 unless
		// thread contention monitoring is enabled.
		System.out.println("getBlockedCount=" + ti.getBlockedCount());
		System.out.println("getBlockedTime=" + ti.getBlockedTime());
		// Lock name and owner describe what the thread is blocked or waiting on; the owner name is
		// null and the owner id -1 when no thread owns that lock.
		System.out.println("getLockName=" + ti.getLockName());
		System.out.println("getLockOwnerName=" + ti.getLockOwnerName());
		System.out.println("getLockOwnerId=" + ti.getLockOwnerId());
		System.out.println("getWaitedCount=" + ti.getWaitedCount());
		System.out.println("getWaitedTime=" + ti.getWaitedTime());
	
	}
	
	/**
	 * Prints heap and non-heap usage, each collector with its pools, each pool with its usage
	 * figures and managers, then reads the current thread's CPU time around a busy loop and prints
	 * thread counts; any exception is printed and the method returns normally.
	 */
	public static void dumpMemoryInfo() {
		try {
			System.out.println("\nClassLoadingMXBean Informations");
			System.out.println("----------------------------------------------------------------------");
			MemoryMXBean memorymbean = ManagementFactory.getMemoryMXBean();
			System.out.println("Heap Memory Usage: "
					+ memorymbean.getHeapMemoryUsage());
			System.out.println("Non-Heap Memory Usage: "
					+ memorymbean.getNonHeapMemoryUsage());
	
			List<GarbageCollectorMXBean> gcmbeans = ManagementFactory
					.getGarbageCollectorMXBeans();
			for (GarbageCollectorMXBean gcmbean : gcmbeans) {
				System.out.println("\nName: " + gcmbean.getName());
				System.out.println("Collection count: " + gcmbean.getCollectionCount());
				System.out.println("Collection time: " + gcmbean.getCollectionTime());
	
				System.out.println("Memory Pools: ");
				String poolNames[] = gcmbean.getMemoryPoolNames();
				for (int i = 0; i < poolNames.length; i++) {
					System.out.println("\t" + poolNames[i]);
				}
			}
			System.out.println("Memory Pools Info");
			List<MemoryPoolMXBean> mempoolsmbeans = ManagementFactory.getMemoryPoolMXBeans();
			
			for(MemoryPoolMXBean mempoolmbean : mempoolsmbeans) {
				System.out.println("\nName: " + mempoolmbean.getName());
				System.out.println("Usage: " + mempoolmbean.getUsage());
				// getCollectionUsage is null for pools without collection usage support and
				// otherwise shows usage right after the last collection; peak usage is the highest
				// since start or the last reset.
				System.out.println("Collection Usage: "+ mempoolmbean.getCollectionUsage());
				System.out.println("Peak Usage: " + mempoolmbean.getPeakUsage());
				System.out.println("Type: " + mempoolmbean.getType());
				System.out.println("Memory Manager Names: ");
				// For a pool this array names the managers that manage it, the reverse of the
				// collector-to-pool listing printed above.
				String poolNames[] = mempoolmbean.getMemoryManagerNames();
				for (int i = 0; i < poolNames.length; i++) {
					System.out.println("\t" + poolNames[i]);
				}
				System.out.println("\n");
			}
			ThreadMXBean threadmbean = ManagementFactory.getThreadMXBean();
			
			// These nanosecond readings are taken before the loop below and again after it;
			// subtracting the first from the second gives the time spent, e.g. 120,000,000 minus
			// 20,000,000 is 100 ms.
			System.out.println("cpu time1 : " + threadmbean.getCurrentThreadCpuTime());
			System.out.println("thread user time1 : " + threadmbean.getCurrentThreadUserTime());
			
			// 측정용 busy loop
			for(int ii=0; ii<100000000; ii++) {}
			
			System.out.println("cpu time2 : " + threadmbean.getCurrentThreadCpuTime());
			System.out.println("thread user time2 : " + threadmbean.getCurrentThreadUserTime());
			
			System.out.println("thread daemon count : " + threadmbean.getDaemonThreadCount());
			System.out.println("thread peak count : " + threadmbean.getPeakThreadCount());
			// The total counts every thread started since the VM began, including ones that have
			// already ended, unlike the live count.
			System.out.println("thread total count : " + threadmbean.getTotalStartedThreadCount());
		
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Records the current thread's CPU and user time on the given trace object: with isStart true
	 * it stores start values in the object's fields, with false it passes end values to its
	 * setters. Both calls must run on the thread doing the traced work, since the readings belong
	 * to whichever thread calls this.
	 */
	public static void getCurrentThreadCpuTime(TraceObject to, boolean isStart) {
		// With the config switch off nothing is read or written, and the trace object keeps
		// whatever values it had.
		if (!Config.traceCalcCpuTimeEnable)
			return;
		try {
			ThreadMXBean tmb = ManagementFactory.getThreadMXBean();
			
			// Both checks must pass: support alone is not enough, because measurement can be
			// switched off, and the getters would then return -1 and store it.
			if (tmb.isCurrentThreadCpuTimeSupported() && tmb.isThreadCpuTimeEnabled()) {
				if (isStart) {
					to.sCpuTime = tmb.getCurrentThreadCpuTime();
					to.sCpuUserTime = tmb.getCurrentThreadUserTime();					
				}
				else {
					to.setEndCpuTime( tmb.getCurrentThreadCpuTime() );
					to.setEndCpuUserTime( tmb.getCurrentThreadUserTime() );
				}
			}
		}
		catch (Exception e) {
			// The exception is printed and swallowed, so a failure here does not reach the caller
			// of the trace.
			e.printStackTrace();
		}	
	}
}
