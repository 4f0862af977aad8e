/*
 * Reads JVM and operating-system statistics through the platform management beans returned by
 * ManagementFactory, and either prints them to standard output or returns them to callers. The
 * print methods share one pattern: they list the public getter names declared on the bean's
 * runtime implementation class, found by reflection, and then print chosen values through the
 * standard interface. The map builders invoke those implementation getters by reflection and keep
 * only results whose names start with one of three key prefixes; the remaining getters each wrap a
 * single bean call. recordCpuTime stores CPU readings for the current thread into a TraceObject,
 * so its start and end calls must run on the thread being measured. Apart from the state the beans
 * keep, nothing persists between calls.
 */
package com.dalrimex.j2ee.agent.management;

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

/**
 * Has only static members; every method fetches its bean anew from ManagementFactory on each call,
 * so no reading is cached here.
 */
public class ManagementInfo {


	/**
	 * Each key serves twice: putMappedValue tests it as a method-name prefix and stores the result
	 * under it, so a getter named getTotalPhysicalMemorySize, for example, lands under
	 * getTotalPhysicalMemory.
	 */
	public static final String TOTAL_PHYSICAL_MEMORY_KEY = "getTotalPhysicalMemory";
	public static final String FREE_PHYSICAL_MEMORY_KEY = "getFreePhysicalMemory";
	public static final String GC_MODE_KEY = "getGCMode";

	public static void printJavaVersion(String[] args) {
		System.out.println("java.version=" + System.getProperty("java.version"));
		// Prints the same operating-system block as a direct call to printOperatingSystemInfo,
		// after the version line.
		printOperatingSystemInfo();
	}
	
	public static void printClassLoadingInfo() {
		ClassLoadingMXBean classLoadingMXBean = ManagementFactory.getClassLoadingMXBean();
		System.out.println("\nClassLoadingMXBean Informations");
		System.out.println("----------------------------------------------------------------------");
		// The names come from getDeclaredMethods of the implementation class rather than the
		// interface, so the list can include getters the interface lacks; only names are printed,
		// so a refused setAccessible changes nothing in this loop.
		for (java.lang.reflect.Method m : classLoadingMXBean.getClass().getDeclaredMethods()) {

			setAccessibleQuietly(m);
			if (m.getName().startsWith("get")) {
				if (Modifier.isPublic(m.getModifiers())) {
					System.out.println(m.getName());
				}
			}
		}

		System.out.println("----------------------------------------------------------------------");
		System.out.println("getTotalLoadedClassCount=" + classLoadingMXBean.getTotalLoadedClassCount());
		System.out.println("getLoadedClassCount=" + classLoadingMXBean.getLoadedClassCount());
		System.out.println("getUnloadedClassCount=" + classLoadingMXBean.getUnloadedClassCount());
		System.out.println("isVerbose=" + classLoadingMXBean.isVerbose());
	}
	

	public static void printCompilationInfo() {
		CompilationMXBean compilationMXBean = ManagementFactory.getCompilationMXBean();
		System.out.println("\nCompilationMXBean Informations");
		System.out.println("----------------------------------------------------------------------");
		for (java.lang.reflect.Method m : compilationMXBean.getClass().getDeclaredMethods()) {

			setAccessibleQuietly(m);
			if (m.getName().startsWith("get")) {
				if (Modifier.isPublic(m.getModifiers())) {
					System.out.println(m.getName());
				}
			}
		}
		System.out.println("----------------------------------------------------------------------");
		System.out.println("getName=" + compilationMXBean.getName());
		System.out.println("isCompilationTimeMonitoringSupported="
				+ compilationMXBean.isCompilationTimeMonitoringSupported());
		// getTotalCompilationTime throws UnsupportedOperationException when compilation time
		// monitoring is unsupported, which is why it is read only behind this check.
		if (compilationMXBean.isCompilationTimeMonitoringSupported()) {
			System.out.println("getTotalCompilationTime=" + compilationMXBean.getTotalCompilationTime());
		}
	}

	public static void printMemoryPoolInfo() {

		List<MemoryPoolMXBean> memoryPoolsList = ManagementFactory.getMemoryPoolMXBeans();
		System.out.println("\nMemoryPoolMXBeans Informations");
		System.out.println("----------------------------------------------------------------------");

		// Prints one line per pool; the usage appears through MemoryUsage.toString, which shows
		// its init, used, committed and max values.
		ListIterator<MemoryPoolMXBean> iter = memoryPoolsList.listIterator();
		while (iter.hasNext()) {
			MemoryPoolMXBean memoryPoolMXBean = iter.next();
			System.out.println("Memory type=" + memoryPoolMXBean.getType() + " Memory name="
					+ memoryPoolMXBean.getName() + " Memory usage=" + memoryPoolMXBean.getUsage());
		}
	}

	public static void printRuntimeInfo() {

		RuntimeMXBean runtimeMXBean = ManagementFactory.getRuntimeMXBean();
		System.out.println("\nRuntimeMXBean Informations");
		System.out.println("----------------------------------------------------------------------");
		
		for (java.lang.reflect.Method m : runtimeMXBean.getClass().getDeclaredMethods()) {

			setAccessibleQuietly(m);
			if (m.getName().startsWith("get")) {
				if (Modifier.isPublic(m.getModifiers())) {
					System.out.println(m.getName());
				}
			}
		}

		System.out.println("----------------------------------------------------------------------");
		System.out.println("getName=" + runtimeMXBean.getName());
		System.out.println("isBootClassPathSupported=" + runtimeMXBean.isBootClassPathSupported());
		System.out.println("getBootClassPath=" + runtimeMXBean.getBootClassPath());
		System.out.println("getClassPath=" + runtimeMXBean.getClassPath());
		System.out.println("getLibraryPath=" + runtimeMXBean.getLibraryPath());
		System.out.println("getManagementSpecVersion=" + runtimeMXBean.getManagementSpecVersion());
		System.out.println("getSpecName=" + runtimeMXBean.getSpecName());
		System.out.println("getSpecVendor=" + runtimeMXBean.getSpecVendor());
		System.out.println("getSpecVersion=" + runtimeMXBean.getSpecVersion());
		// The start time is in milliseconds since the epoch, while the uptime is in milliseconds
		// since the JVM started.
		System.out.println("getStartTime=" + runtimeMXBean.getStartTime());
		System.out.println("getUptime=" + runtimeMXBean.getUptime());
		System.out.println("getVmName=" + runtimeMXBean.getVmName());
		System.out.println("getVmVendor=" + runtimeMXBean.getVmVendor());
		System.out.println("getVmVersion=" + runtimeMXBean.getVmVersion());
		System.out.println("getInputArguments=" + runtimeMXBean.getInputArguments());
	}

	public static void printOperatingSystemInfo() {

		OperatingSystemMXBean operatingSystemMXBean = ManagementFactory.getOperatingSystemMXBean();
		System.out.println("\nOperatingSystemMXBean");
		System.out.println("----------------------------------------------------------------------");
		for (java.lang.reflect.Method m : operatingSystemMXBean.getClass().getDeclaredMethods()) {

			setAccessibleQuietly(m);
			if (m.getName().startsWith("get")) {
				if (Modifier.isPublic(m.getModifiers())) {
					System.out.println(m.getName());
				}
			}
		}
		System.out.println("----------------------------------------------------------------------");
		System.out.println("getName=" + operatingSystemMXBean.getName());
		System.out.println("getArch=" + operatingSystemMXBean.getArch());
		System.out.println("getAvailableProcessors=" + operatingSystemMXBean.getAvailableProcessors());
		System.out.println("getVersion=" + operatingSystemMXBean.getVersion());
	}
	

	public static void printGarbageCollectorInfo() {
		List<GarbageCollectorMXBean> garbageCollectorMXBeansList = ManagementFactory.getGarbageCollectorMXBeans();

		System.out.println("\nGarbageCollectorMXBean");
		System.out.println("----------------------------------------------------------------------");
		
		for (GarbageCollectorMXBean bean : garbageCollectorMXBeansList) {
			System.out.println("\nName: " + bean.getName());
			System.out.println("Collection count: " + bean.getCollectionCount());
			System.out.println("Collection time: " + bean.getCollectionTime());
			System.out.println("Memory Pools: ");

			// Each collector lists the names of the pools it manages; its count and time read -1
			// when the collector does not report them.
			String[] memoryPoolNames = bean.getMemoryPoolNames();
			for (int i = 0; i < memoryPoolNames.length; i++) {
				System.out.println("\t" + memoryPoolNames[i]);
			}
		}
	}
	

	public static void printThreadInfo() {
		ThreadMXBean threadMXBean = ManagementFactory.getThreadMXBean();
		System.out.println("\nThreadMXBean Informations");
		System.out.println("----------------------------------------------------------------------");
		for (java.lang.reflect.Method m : threadMXBean.getClass().getDeclaredMethods()) {

			setAccessibleQuietly(m);
			if (m.getName().startsWith("get")) {
				if (Modifier.isPublic(m.getModifiers())) {
					System.out.println(m.getName());
				}
			}
		}
		System.out.println("----------------------------------------------------------------------");
		System.out.println("isCurrentThreadCpuTimeSupported=" + threadMXBean.isCurrentThreadCpuTimeSupported());
		System.out.println(
				"isThreadContentionMonitoringSupported=" + threadMXBean.isThreadContentionMonitoringSupported());
		System.out.println("isThreadCpuTimeSupported=" + threadMXBean.isThreadCpuTimeSupported());

		// The two "Enabled" queries throw UnsupportedOperationException on a JVM that lacks the
		// feature, so each one is read only after its matching "Supported" check.
		if (threadMXBean.isThreadContentionMonitoringSupported())
			System.out.println(
					"isThreadContentionMonitoringEnabled=" + threadMXBean.isThreadContentionMonitoringEnabled());

		if (threadMXBean.isThreadCpuTimeSupported())
			System.out.println("isThreadCpuTimeEnabled=" + threadMXBean.isThreadCpuTimeEnabled());

		// Both readings are in nanoseconds and cover only the calling thread; user time leaves out
		// time spent in system mode.
		System.out.println("\ngetCurrentThreadCpuTime=" + threadMXBean.getCurrentThreadCpuTime());
		System.out.println("getCurrentThreadUserTime=" + threadMXBean.getCurrentThreadUserTime());

		System.out.println("\ngetDaemonThreadCount=" + threadMXBean.getDaemonThreadCount());
		System.out.println("getPeakThreadCount=" + threadMXBean.getPeakThreadCount());
		System.out.println("getThreadCount=" + threadMXBean.getThreadCount());
		System.out.println("getTotalStartedThreadCount=" + threadMXBean.getTotalStartedThreadCount());

		System.out.println("\ngetDaemonThreadCount=" + threadMXBean.getDaemonThreadCount());
		System.out.println("getPeakThreadCount=" + threadMXBean.getPeakThreadCount());
		System.out.println("getThreadCount=" + threadMXBean.getThreadCount());
		System.out.println("getTotalStartedThreadCount=" + threadMXBean.getTotalStartedThreadCount());

		// findMonitorDeadlockedThreads returns null when no thread is deadlocked, and
		// Arrays.toString prints that as "null".
		System.out.println("\nfindMonitorDeadlockedThreads=" + Arrays.toString(threadMXBean.findMonitorDeadlockedThreads()));
		// Resets the JVM-wide peak to the current live-thread count, so later peak readings, here,
		// in printJvmStatistics or in getPeakThreadCount3, start from that value instead of the
		// earlier high.
		threadMXBean.resetPeakThreadCount();

		long[] threadIds = threadMXBean.getAllThreadIds();
		// Inspects only the first id in the array; getThreadInfo without a depth argument carries
		// no stack trace but still reports state, lock and counts.
		ThreadInfo threadInfo = threadMXBean.getThreadInfo(threadIds[0]);

		System.out.println("\nThreadInfo");
		System.out.println("----------------------------------------------------------------------");
		System.out.println("getThreadId=" + threadInfo.getThreadId());
		System.out.println("getThreadName=" + threadInfo.getThreadName());
		System.out.println("getThreadState=" + threadInfo.getThreadState());
		System.out.println("getBlockedCount=" + threadInfo.getBlockedCount());
		// Blocked and waited times read -1 unless thread contention monitoring is enabled.
		System.out.println("getBlockedTime=" + threadInfo.getBlockedTime());
		System.out.println("getLockName=" + threadInfo.getLockName());
		System.out.println("getLockOwnerName=" + threadInfo.getLockOwnerName());
		System.out.println("getLockOwnerId=" + threadInfo.getLockOwnerId());
		System.out.println("getWaitedCount=" + threadInfo.getWaitedCount());
		System.out.println("getWaitedTime=" + threadInfo.getWaitedTime());

	}
	

	public static void printJvmStatistics() {

		try {
			System.out.println("\nClassLoadingMXBean Informations");
			System.out.println("----------------------------------------------------------------------");
			MemoryMXBean memoryMXBean = ManagementFactory.getMemoryMXBean();
			System.out.println("Heap Memory Usage: " + memoryMXBean.getHeapMemoryUsage());
			System.out.println("Non-Heap Memory Usage: " + memoryMXBean.getNonHeapMemoryUsage());

			List<GarbageCollectorMXBean> garbageCollectorMXBeansList = ManagementFactory.getGarbageCollectorMXBeans();
			for (GarbageCollectorMXBean bean : garbageCollectorMXBeansList) {
				System.out.println("\nName: " + bean.getName());
				System.out.println("Collection count: " + bean.getCollectionCount());
				System.out.println("Collection time: " + bean.getCollectionTime());
				System.out.println("Memory Pools: ");

				String[] usedPools = bean.getMemoryPoolNames();
				for (int i = 0; i < usedPools.length; i++) {
					System.out.println("\t" + usedPools[i]);
				}
			}

			System.out.println("Memory Pools Info");
			List<MemoryPoolMXBean> memoryPoolsList = ManagementFactory.getMemoryPoolMXBeans();
			for (MemoryPoolMXBean bean : memoryPoolsList) {
				System.out.println("\nName: " + bean.getName());
				System.out.println("Usage: " + bean.getUsage());
				// getCollectionUsage returns null for a pool that does not support it, and string
				// concatenation prints that as "null".
				System.out.println("Collection Usage: " + bean.getCollectionUsage());
				System.out.println("Peak Usage: " + bean.getPeakUsage());
				System.out.println("Type: " + bean.getType());
				System.out.println("Memory Manager Names: ");

				String[] managerNames = bean.getMemoryManagerNames();
				for (int i = 0; i < managerNames.length; i++) {
					System.out.println("\t" + managerNames[i]);
				}
				System.out.println("\n");
			}

			ThreadMXBean threadMXBean = ManagementFactory.getThreadMXBean();
			System.out.println("cpu time1 : " + threadMXBean.getCurrentThreadCpuTime());
			System.out.println("thread user time1 : " + threadMXBean.getCurrentThreadUserTime());
			// busy loop so that the second CPU time reading differs from the first
			for (int i = 0; i < 100000000; i++) {}

			System.out.println("cpu time2 : " + threadMXBean.getCurrentThreadCpuTime());
			System.out.println("thread user time2 : " + threadMXBean.getCurrentThreadUserTime());

			System.out.println("thread daemon count : " + threadMXBean.getDaemonThreadCount());
			System.out.println("thread peak count : " + threadMXBean.getPeakThreadCount());
			System.out.println("thread total count : " + threadMXBean.getTotalStartedThreadCount());
		}
		catch(Exception e){e.printStackTrace();}
	}
	

	/**
	 * With start true the readings go straight into sCpuTime and sCpuUserTime; with start false
	 * they go through the end-time setters. Readings are nanoseconds for the current thread, so a
	 * start/end pair made on different threads would mix two threads' clocks.
	 */
	public static void recordCpuTime(TraceObject traceObject, boolean start) {
		
		try {
			ThreadMXBean threadMXBean = ManagementFactory.getThreadMXBean();
			
			// If either check fails nothing is written, and the TraceObject keeps whatever CPU
			// values it already held.
			if (threadMXBean.isCurrentThreadCpuTimeSupported() && threadMXBean.isThreadCpuTimeEnabled()) {
				if(start) {
					traceObject.sCpuTime = threadMXBean.getCurrentThreadCpuTime();
					traceObject.sCpuUserTime = threadMXBean.getCurrentThreadUserTime();
				}
				else {
					traceObject.setEndCpuTime(threadMXBean.getCurrentThreadCpuTime());
					traceObject.setEndCpuUserTime(threadMXBean.getCurrentThreadUserTime());
				}
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}
	

	/**
	 * Parses the runtime name, which commonly takes the form pid@host: "12345@host" yields 12345.
	 * It returns 0 when there is no '@' or the '@' comes first, and a non-numeric prefix makes
	 * Long.parseLong throw NumberFormatException to the caller.
	 */
	public static long getProcessId() {
		
		long pid = 0;
		String jvmName = ManagementFactory.getRuntimeMXBean().getName();
		int index = jvmName.indexOf('@');
	
		if (index > 0) {
			pid = Long.parseLong(jvmName
					.substring(0, index));
		}
		return pid;
		
	}
	

	public static String getOsVersion() {
		return ManagementFactory.getOperatingSystemMXBean().getVersion();
	}
	

	public static String getOsName() {
		return ManagementFactory.getOperatingSystemMXBean().getName();
	}
	

	public static String getOsArch() {
		return ManagementFactory.getOperatingSystemMXBean().getArch();
	}
	

	/**
	 * This and the other getters suffixed 3 query their bean afresh on each call, so two calls can
	 * return different values.
	 */
	public static long getStartTime3() {
		RuntimeMXBean runtimeMXBean = ManagementFactory.getRuntimeMXBean();
		return runtimeMXBean.getStartTime();
	}
	

	public static long getUptime3() {
		RuntimeMXBean runtimeMXBean = ManagementFactory.getRuntimeMXBean();
		return runtimeMXBean.getUptime();
	}
	

	public static Map getOperatingSystemMap() {
		// The map is raw: its keys are the three key constants and its values are the boxed
		// results of invoke.
		HashMap map = new HashMap();
		OperatingSystemMXBean operatingSystemMXBean = ManagementFactory.getOperatingSystemMXBean();
		
		for (java.lang.reflect.Method m : operatingSystemMXBean.getClass().getDeclaredMethods()) {

			setAccessibleQuietly(m);
			if (m.getName().startsWith("get")) {
				if (Modifier.isPublic(m.getModifiers())) {
					try {
						// invoke passes no arguments, so a getter that takes parameters throws
						// IllegalArgumentException; that, or an IllegalAccessException after a
						// refused setAccessible, is printed and only that getter is skipped.
						putMappedValue(m.getName(), m.invoke(operatingSystemMXBean), map);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}
		return map;
	}
	

	/**
	 * The tests run in order and a name that matches none of them is dropped; when two getters
	 * share a prefix the later one overwrites the earlier, and getDeclaredMethods returns methods
	 * in no particular order.
	 */
	private static void putMappedValue(String name, Object value, Map map) {
		
		if (name.startsWith(TOTAL_PHYSICAL_MEMORY_KEY)) {
			map.put(TOTAL_PHYSICAL_MEMORY_KEY, value);
		} else if(name.startsWith(FREE_PHYSICAL_MEMORY_KEY)) {
			map.put(FREE_PHYSICAL_MEMORY_KEY, value);
		} else if(name.startsWith(GC_MODE_KEY)) {
			map.put(GC_MODE_KEY, value);
		}
	}

	/**
	 * From Java 9 on, setAccessible can throw InaccessibleObjectException, a RuntimeException, for
	 * JDK internal classes; catching it lets each loop go on with the method's original access.
	 */
	private static void setAccessibleQuietly(Method m) {
		try {
			m.setAccessible(true);
		} catch (RuntimeException e) {
			// access stays as it was
		}
	}
	

	public static Map getGarbageCollectorMap() {
		
		int count=0;
		int time=0;
		Map map = new HashMap();
		
		List<GarbageCollectorMXBean> garbageCollectorMXBeansList = ManagementFactory.getGarbageCollectorMXBeans();
		
		for (GarbageCollectorMXBean bean : garbageCollectorMXBeansList) {
			// Keys are collector names and values are the live beans, so figures read from the map
			// are current when read, not when the map was built; a repeated name keeps the last
			// bean.
			map.put(bean.getName(), bean);
		}
		
		return map;
	}
	

	public static Map getMemoryPoolMap() {
		
		int count=0;
		Map map = new HashMap();
		List<MemoryPoolMXBean> memoryPoolsList = ManagementFactory.getMemoryPoolMXBeans();

		for (MemoryPoolMXBean bean : memoryPoolsList) {
			// Same keying as getGarbageCollectorMap: pool name to live pool bean, with the last
			// bean kept for a repeated name.
			map.put(bean.getName(), bean);
		}

		return map;
	}
	

	public static Map getMemoryMap() {
		
		HashMap map = new HashMap();
		MemoryMXBean memoryMXBean = ManagementFactory.getMemoryMXBean();

		// Runs the same reflective scan as getOperatingSystemMap over the memory bean; only
		// getters whose names match the three key prefixes reach the map, so it stays empty when
		// none match.
		for (java.lang.reflect.Method m : memoryMXBean.getClass().getDeclaredMethods()) {

			setAccessibleQuietly(m);
			if (m.getName().startsWith("get")) {
				if (Modifier.isPublic(m.getModifiers())) {
					try {
						putMappedValue(m.getName(), m.invoke(memoryMXBean), map);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}
		return map;
	}
	

	public static long getDaemonThreadCount3() {
		ThreadMXBean threadMXBean = ManagementFactory.getThreadMXBean();
		return threadMXBean.getDaemonThreadCount();
	}
	

	public static int getThreadCount3() {
		ThreadMXBean threadMXBean = ManagementFactory.getThreadMXBean();
		return threadMXBean.getThreadCount();
	}
	

	public static long getTotalStartedThreadCount3() {
		ThreadMXBean threadMXBean = ManagementFactory.getThreadMXBean();
		return threadMXBean.getTotalStartedThreadCount();
	}
	

	public static void initStream(OutputStream os) {
		
		int count = 0;
		int size = 0;
		
	}
	

	/**
	 * Returns a snapshot taken at the call; its max value reads -1 when no maximum is defined.
	 */
	public static MemoryUsage getNonHeapMemoryUsage3() {
		
		MemoryMXBean memoryMXBean = ManagementFactory.getMemoryMXBean();
		return memoryMXBean.getNonHeapMemoryUsage();
	}
	

	public static String getJvmVendor() {
		RuntimeMXBean vm = ManagementFactory.getRuntimeMXBean();
		return vm.getVmVendor();
	}
	

	public static String getVendorName() {
		
		String version = getJvmVendor();
		String vendorName;

		// Only a vendor string starting with one of these three prefixes gives the first literal;
		// any other vendor string gives the second. Two of the prefixes include a trailing space,
		// so a vendor string that is just the bare word without it falls through to the second
		// literal.
		if (version.startsWith("Sun ") || version.startsWith("Hewlett-Packard ") || version.startsWith("Oracle")) {
			vendorName = "Oracle";
		} else {
			vendorName = "IBM";
		}
		return vendorName;
	}
	

	public static long getTotalLoadedClassCount3() {
		ClassLoadingMXBean classLoadingMXBean = ManagementFactory.getClassLoadingMXBean();
		return classLoadingMXBean.getTotalLoadedClassCount();
	}
	

	public static long getUnloadedClassCount3() {
		ClassLoadingMXBean classLoadingMXBean = ManagementFactory.getClassLoadingMXBean();
		return classLoadingMXBean.getUnloadedClassCount();
	}
	

	/**
	 * Returns the text after '@' in the runtime name, so "12345@host" gives "host". It returns
	 * null when no '@' is found past index 0.
	 */
	public static String getHostName() {

		String hostName = null;
		String jvmName = ManagementFactory.getRuntimeMXBean().getName();
		int index = jvmName.indexOf('@');

		if (index > 0) {
			hostName = jvmName.substring(index + 1, jvmName.length());
		}
		return hostName;
	}
	

	public static int getAvailableProcessors3() {
		OperatingSystemMXBean operatingSystemMXBean = ManagementFactory.getOperatingSystemMXBean();
		// The processor count can change while the JVM runs, so this reads it again on each call.
		return operatingSystemMXBean.getAvailableProcessors();
	}
	

	public static int getPeakThreadCount3() {
		ThreadMXBean threadMXBean = ManagementFactory.getThreadMXBean();
		// Reflects any reset made by printThreadInfo, which lowers the peak to the thread count at
		// that moment.
		return threadMXBean.getPeakThreadCount();
	}


}
