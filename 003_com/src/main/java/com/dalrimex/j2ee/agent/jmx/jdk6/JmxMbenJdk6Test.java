/*
 * Reads JVM, thread, memory, class-loading and operating-system figures from the platform
 * management beans that ManagementFactory supplies. The dump methods print to standard output:
 * first the names of the public get methods that reflection finds on a bean's implementation
 * class, then labelled values. The other static methods return single values or maps to their
 * callers. Nothing is kept between calls, because each method fetches its bean again. The two
 * getForce methods invoke public get methods reflectively and pass each result to
 * ForceMethodInsert, which keeps only names matching the three constants. getCurrentThreadCpuTime
 * fills a TraceObject with start and end CPU times, so the start call must come before the end
 * call on the same thread.
 */
package com.dalrimex.j2ee.agent.jmx.jdk6;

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

public class JmxMbenJdk6Test {
	/**
	 * These three texts are both the prefixes that ForceMethodInsert matches and the keys it
	 * writes. A getter whose name merely starts with one of them is stored under the shorter
	 * constant, not under its own full name.
	 */
	final static public  String MethodOperationTotalMemory="getTotalPhysicalMemory";
	final static public  String MethodOperationFreeMemory="getFreePhysicalMemory";
	final static public  String MethodJVMGcMode="getGCMode";

	/**
	 * Only the Java version and the operating-system dump run here; the other dump methods run
	 * only when called directly.
	 */
	public static void main(String[] args) {

		System.out.println("java.version="+System.getProperty("java.version"));		
		dumpOperatingSystemMXBean();
	}
	
	public static void dumpClassLoadInfo()
	{
	    ClassLoadingMXBean clmb = ManagementFactory.getClassLoadingMXBean();
	    
	    System.out.println("\nClassLoadingMXBean Informations");
	    System.out.println("----------------------------------------------------------------------");
	    // getClass() gives the runtime implementation class, so getDeclaredMethods lists the
	    // methods that class itself declares. These may be more than the ClassLoadingMXBean
	    // interface names, and inherited ones are left out. Only public methods whose names start
	    // with get are printed, so is-methods such as isVerbose never appear in the list.
	    for(Method method : clmb.getClass().getDeclaredMethods()) {
	    	try { method.setAccessible(true); } catch (RuntimeException e) { /* name is still listed */ }
	    	if( !method.getName().startsWith("get") || !Modifier.isPublic(method.getModifiers())) {
	                continue;  
	        }
	    	System.out.println( method.getName() );
	    }
	    
	    System.out.println("----------------------------------------------------------------------");
	    
	    // The total counts every class loaded since start, which is the currently loaded count
	    // plus the unloaded count. For example, 5000 total with 200 unloaded means 4800 are loaded
	    // now.
	    System.out.println("getTotalLoadedClassCount="+clmb.getTotalLoadedClassCount());
	    System.out.println("getLoadedClassCount="+clmb.getLoadedClassCount());
	    System.out.println("getUnloadedClassCount="+clmb.getUnloadedClassCount());
	    System.out.println("isVerbose="+clmb.isVerbose());
	    
	}
    
    public static void dumpCompilationMXBean()
    {    
        CompilationMXBean compMb = ManagementFactory.getCompilationMXBean();
        
        System.out.println("\nCompilationMXBean Informations");
	    System.out.println("----------------------------------------------------------------------");
	    // This is the same reflective name listing as in dumpClassLoadInfo, here over the
	    // compilation bean's implementation class.
	    for(Method method : compMb.getClass().getDeclaredMethods()) {
	    	try { method.setAccessible(true); } catch (RuntimeException e) { /* name is still listed */ }
	    	if( !method.getName().startsWith("get") || !Modifier.isPublic(method.getModifiers())) {
	                continue;  
	        }
	    	System.out.println( method.getName() );
	    }
	    
	    System.out.println("----------------------------------------------------------------------");
	    
        System.out.println("getName="+compMb.getName());
        System.out.println("isCompilationTimeMonitoringSupported="+compMb.isCompilationTimeMonitoringSupported());
	    // getTotalCompilationTime throws UnsupportedOperationException when time monitoring is
	    // unsupported, so the value is read only after this check passes.
	    if(compMb.isCompilationTimeMonitoringSupported())
	     System.out.println("getTotalCompilationTime="+compMb.getTotalCompilationTime());
    }
    
    public static void dumpMemoryPoolMXBeans()
    {
          List pools = ManagementFactory.getMemoryPoolMXBeans();
          
          System.out.println("\nMemoryPoolMXBeans Informations");
          System.out.println("----------------------------------------------------------------------");
         
          // The list is raw, so each element is cast; getMemoryPoolMXBeans yields only
          // MemoryPoolMXBean objects, so the cast holds. getUsage prints as init, used, committed
          // and max figures, and is null once a pool is no longer valid.
          for(ListIterator i = pools.listIterator(); i.hasNext();) {
            MemoryPoolMXBean p = (MemoryPoolMXBean)i.next();
            System.out.println("Memory type="+p.getType()+
            " Memory name="+p.getName()+
            " Memory usage="+p.getUsage() );
          }
    }
    
    public static void dumpRuntimeMXBean()
    {
        RuntimeMXBean runtimeMxBean = ManagementFactory.getRuntimeMXBean();
        System.out.println("\nRuntimeMXBean Informations");
	    System.out.println("----------------------------------------------------------------------");
	    // This is the same reflective name listing as in dumpClassLoadInfo, here over the runtime
	    // bean's implementation class.
	    for(Method method : runtimeMxBean.getClass().getDeclaredMethods()) {
	    	try { method.setAccessible(true); } catch (RuntimeException e) { /* name is still listed */ }
	    	if( !method.getName().startsWith("get") || !Modifier.isPublic(method.getModifiers())) {
	                continue;  
	        }
	    	System.out.println( method.getName() );
	    }
	    
	    System.out.println("----------------------------------------------------------------------");
	    
        /* Get name representing the running Java virtual machine.  */
        System.out.println("getName="+ runtimeMxBean.getName());
        /* Returns true if the Java virtual machine supports the boot class path mechanism;false otherwise.  */
        System.out.println("isBootClassPathSupported="+ runtimeMxBean.isBootClassPathSupported());
        /* Returns the boot class path that is used by the bootstrap class loader to search for class files.  */
        System.out.println("getBootClassPath="+ runtimeMxBean.getBootClassPath());
        /* Returns the Java class path that is used by the system class loader to search for class files.  */
        System.out.println("getClassPath="+ runtimeMxBean.getClassPath());
        /* Returns the LIBRARY path.  */
        System.out.println("getLibraryPath="+ runtimeMxBean.getLibraryPath());
        /* Gets the version of the specification for the management interface implemented by the running Java virtual machine.  */
        System.out.println("getManagementSpecVersion="+ runtimeMxBean.getManagementSpecVersion());
        /* Returns the Java virtual machine specification name. */
        System.out.println("getSpecName="+ runtimeMxBean.getSpecName());
        /* Returns the Java virtual machine specification vendor.  */
        System.out.println("getSpecVendor="+ runtimeMxBean.getSpecVendor());
        /* Returns the Java virtual machine specification version.  */
        System.out.println("getSpecVersion="+ runtimeMxBean.getSpecVersion());
        /* Returns the start time of the Java virtual machine in milliseconds.  */ //<- 서버의 BOOTING이 아니다.
        System.out.println("getStartTime="+ runtimeMxBean.getStartTime());
        /* Returns the uptime of the Java virtual machine in milliseconds.  */ 
        System.out.println("getUptime="+ runtimeMxBean.getUptime());
        /* Returns the Java virtual machine implementation name.  */
        System.out.println("getVmName="+ runtimeMxBean.getVmName());
        /* Returns the Java virtual machine implementation vendor.  */
        System.out.println("getVmVendor="+ runtimeMxBean.getVmVendor());
        /* Returns the Java virtual machine implementation version.  */
        System.out.println("getVmVersion="+ runtimeMxBean.getVmVersion());
        /* Returns the input arguments passed to the Java virtual machine which does not include the arguments to the main method.  */
        System.out.println("getInputArguments="+ runtimeMxBean.getInputArguments());
    }
    
    public static void dumpOperatingSystemMXBean()
    {
        OperatingSystemMXBean osmb = ManagementFactory.getOperatingSystemMXBean();
        
        System.out.println("\nOperatingSystemMXBean");
	    System.out.println("----------------------------------------------------------------------");
	    // This is the same reflective name listing as in dumpClassLoadInfo, here over the
	    // operating-system bean's implementation class.
	    for(Method method : osmb.getClass().getDeclaredMethods()) {
	    	try { method.setAccessible(true); } catch (RuntimeException e) { /* name is still listed */ }
	    	if( !method.getName().startsWith("get")  || !Modifier.isPublic(method.getModifiers())) {
	                continue;  
	        }
	    	System.out.println( method.getName() );
	    }
	    
	    System.out.println("----------------------------------------------------------------------");
        
        System.out.println("getName="+osmb.getName());
        System.out.println("getArch="+osmb.getArch());
        /* Returns the number of processors available to the Java virtual machine.  */
        System.out.println("getAvailableProcessors="+osmb.getAvailableProcessors());
        System.out.println("getVersion="+osmb.getVersion());
        
    }
    
    public static void dumpGarbageCollectorMXBean()
    {
        List<GarbageCollectorMXBean> gcmbeans =
        ManagementFactory.getGarbageCollectorMXBeans();
        
        System.out.println("\nGarbageCollectorMXBean");
	    System.out.println("----------------------------------------------------------------------");
        // Collection count and time are cumulative since JVM start, with time in milliseconds.
        // Either one is -1 when the collector does not report it. The pool names link each
        // collector to the pools that the memory-pool dumps print.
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
    
    public static void dumpThreadMXBean()
    {
        ThreadMXBean threadmbean = ManagementFactory.getThreadMXBean();
        
        System.out.println("\nThreadMXBean Informations");
	    System.out.println("----------------------------------------------------------------------");
	    // This is the same reflective name listing as in dumpClassLoadInfo, here over the thread
	    // bean's implementation class.
	    for(Method method : threadmbean.getClass().getDeclaredMethods()) {
	    	try { method.setAccessible(true); } catch (RuntimeException e) { /* name is still listed */ }
	    	if( !method.getName().startsWith("get") || !Modifier.isPublic(method.getModifiers())) {
	                continue;  
	        }
	    	System.out.println( method.getName() );
	    }
	    
	    System.out.println("----------------------------------------------------------------------");
        
        /* Returns true if the Java virtual machine supports CPU time measurement for the current thread.  */
        System.out.println("isCurrentThreadCpuTimeSupported="+threadmbean.isCurrentThreadCpuTimeSupported());
        /* Tests if thread contention monitoring is supported.  */
        System.out.println("isThreadContentionMonitoringSupported="+threadmbean.isThreadContentionMonitoringSupported());
        /* Tests if CPU time measurement for any thread is supported. */
        System.out.println("isThreadCpuTimeSupported="+threadmbean.isThreadCpuTimeSupported());
        /* Tests if thread contention monitoring is enabled.  */
        if(threadmbean.isThreadContentionMonitoringSupported())
         System.out.println("isThreadContentionMonitoringEnabled="+threadmbean.isThreadContentionMonitoringEnabled());
        /* Tests if thread CPU time measurement is enabled.  */
        if(threadmbean.isThreadCpuTimeSupported())
         System.out.println("isThreadCpuTimeEnabled="+threadmbean.isThreadCpuTimeEnabled());
         
        // Both values are in nanoseconds for the calling thread and are -1 while CPU time
        // measurement is disabled. User time is the user-mode share of the CPU time.
        System.out.println("\ngetCurrentThreadCpuTime="+threadmbean.getCurrentThreadCpuTime());  
        System.out.println("getCurrentThreadUserTime="+threadmbean.getCurrentThreadUserTime());
        
        System.out.println("\ngetDaemonThreadCount="+threadmbean.getDaemonThreadCount());
        System.out.println("getPeakThreadCount="+threadmbean.getPeakThreadCount());
        System.out.println("getThreadCount="+threadmbean.getThreadCount());
        System.out.println("getTotalStartedThreadCount="+threadmbean.getTotalStartedThreadCount());

        
        
        System.out.println("\ngetDaemonThreadCount="+threadmbean.getDaemonThreadCount());
        System.out.println("getPeakThreadCount="+threadmbean.getPeakThreadCount());
        System.out.println("getThreadCount="+threadmbean.getThreadCount());
        System.out.println("getTotalStartedThreadCount="+threadmbean.getTotalStartedThreadCount());
        // The call returns null when no thread is deadlocked on monitors, and Arrays.toString
        // prints that as "null". Otherwise the deadlocked thread ids are printed.
        System.out.println("\nfindMonitorDeadlockedThreads="+Arrays.toString(threadmbean.findMonitorDeadlockedThreads()));

        /* Resets the peak thread count to the current number of live threads.  */
        threadmbean.resetPeakThreadCount();
        
        // getAllThreadIds lists live threads, and entry 0 is just the first in the returned order.
        // getThreadInfo with only an id returns a snapshot taken without a stack trace.
        long[] threadIds=threadmbean.getAllThreadIds();
        ThreadInfo ti=threadmbean.getThreadInfo(threadIds[0]);
        System.out.println("\nThreadInfo");
	    System.out.println("----------------------------------------------------------------------");
        System.out.println("getThreadId="+ti.getThreadId());
        System.out.println("getThreadName="+ti.getThreadName());
        System.out.println("getThreadState="+ti.getThreadState());
        System.out.println("getBlockedCount="+ti.getBlockedCount());
        // Blocked and waited times are -1 unless thread contention monitoring is enabled, while
        // the blocked and waited counts are kept regardless.
        System.out.println("getBlockedTime="+ti.getBlockedTime());
        // When the thread is not blocked or waiting on a lock, the lock name and owner name are
        // null and the owner id is -1.
        System.out.println("getLockName="+ti.getLockName());
        System.out.println("getLockOwnerName="+ti.getLockOwnerName());
        System.out.println("getLockOwnerId="+ti.getLockOwnerId());
        System.out.println("getWaitedCount="+ti.getWaitedCount());
        System.out.println("getWaitedTime="+ti.getWaitedTime());
    }
    
    public static void dumpMemoryInfo()
    {
	try {

      System.out.println("\nClassLoadingMXBean Informations");
	    System.out.println("----------------------------------------------------------------------");
      
      MemoryMXBean memorymbean =
      ManagementFactory.getMemoryMXBean();

      // Heap and non-heap usage are MemoryUsage snapshots printed as init, used, committed and max
      // bytes, where max is -1 when undefined.
      System.out.println("Heap Memory Usage: "
      + memorymbean.getHeapMemoryUsage());

      System.out.println("Non-Heap Memory Usage: "
      + memorymbean.getNonHeapMemoryUsage());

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
          // Collection usage is the pool's usage after the most recent collection the JVM
          // reported. It is null for pools that do not support it.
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


      ThreadMXBean threadmbean =
      ManagementFactory.getThreadMXBean();
		
      // Times are in nanoseconds for this thread, and the gap between the first and second
      // readings is roughly the CPU spent in the empty loop. For example, readings of 1000000000
      // and 1350000000 mean about 0.35 seconds.
      System.out.println("cpu time1 : " + threadmbean.getCurrentThreadCpuTime());
      System.out.println("thread user time1 : " + threadmbean.getCurrentThreadUserTime());

      // busy loop to consume CPU time between the two measurements
      for (int i=0; i <100000000; i++) {}

      System.out.println("cpu time2 : " + threadmbean.getCurrentThreadCpuTime());
      System.out.println("thread user time2 : " + threadmbean.getCurrentThreadUserTime());
      System.out.println("thread daemon count : " + threadmbean.getDaemonThreadCount());
      System.out.println("thread peak count : " + threadmbean.getPeakThreadCount());
      System.out.println("thread total count : " + threadmbean.getTotalStartedThreadCount());

    } catch (Exception e) {
        // An exception from any bean, such as UnsupportedOperationException from the CPU time
        // calls, is printed here and ends the dump early instead of reaching the caller.
        e.printStackTrace();
    }
	}

	/**
	 * Both checks must pass before reading, because getCurrentThreadCpuTime throws when
	 * unsupported and returns -1 when disabled; if either check fails, to is left unchanged. A
	 * start call writes the sCpuTime and sCpuUserTime fields directly, while an end call goes
	 * through the setters. Both calls read the calling thread, so the pair must run on one thread
	 * for their difference to mean anything. Exceptions are printed, not thrown.
	 */
	public static void  getCurrentThreadCpuTime(TraceObject to,boolean isStart) {
		try
		{
		ThreadMXBean tmb =ManagementFactory.getThreadMXBean();
		if(tmb.isCurrentThreadCpuTimeSupported() && tmb.isThreadCpuTimeEnabled()) {
			if(isStart) {
				to.sCpuTime=tmb.getCurrentThreadCpuTime();
				to.sCpuUserTime=tmb.getCurrentThreadUserTime();
			} 
			else {
				to.setEndCpuTime(tmb.getCurrentThreadCpuTime());
				to.setEndCpuUserTime(tmb.getCurrentThreadUserTime());
			}
		  }
		} 
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Parses the pid from a runtime name like "12345@myhost", giving 12345. Returns 0 when there
	 * is no '@' or it sits at index 0. A non-numeric prefix throws NumberFormatException.
	 */
	public static long getInstancePid()
	{
		long result =0;
		RuntimeMXBean runtimeMxBean = ManagementFactory.getRuntimeMXBean();
        String pidNames=runtimeMxBean.getName();
        
        // runtime name has the form "pid@host"
        int  pidPOS=pidNames.indexOf((int)'@');
        if(pidPOS > 0) result =Long.parseLong(pidNames.substring(0,pidPOS));
         
        return(result);
	}

	public static String getOsVersion()
	{
		return(ManagementFactory.getOperatingSystemMXBean().getVersion());
	}

	public static String getOsName()
	{
		return(ManagementFactory.getOperatingSystemMXBean().getName());
	}
	public static String getArch()
	{
		return(ManagementFactory.getOperatingSystemMXBean().getArch());
	}

	/**
	 * The start time is in milliseconds since the epoch, and uptime is milliseconds elapsed since
	 * that start, so start plus uptime approximates the current time.
	 */
	public static long getInstanceBoot()
	{
		return(ManagementFactory.getRuntimeMXBean().getStartTime());
	}
	public static long getInstanceUpTime()
	{
		return(ManagementFactory.getRuntimeMXBean().getUptime());
	}
	
	
	/**
	 * Each public get method declared on the operating-system bean's implementation class is
	 * invoked with no arguments. Its result is kept only when ForceMethodInsert matches the name,
	 * so the map holds at most three entries. A getter that needs arguments or fails makes invoke
	 * throw; the exception is printed and the loop goes on, which can leave the map partial or
	 * empty.
	 */
	public static Map<String,Object> getForceOperatingInfo()
	{
		Map<String,Object>result= new HashMap<String, Object>();
		OperatingSystemMXBean operatingSystemMXBean=ManagementFactory.getOperatingSystemMXBean();

        for(Method method : operatingSystemMXBean.getClass().getDeclaredMethods()) 
        {
        	method.setAccessible(true);
		    	if( !method.getName().startsWith("get") || !Modifier.isPublic(method.getModifiers())) 
		    		{
		                continue;  
		        }
		    
		    try {
				// invoke boxes primitive results, so a long getter returning 8589934592 is stored
				// as a Long under the matching constant.
				ForceMethodInsert (method.getName(),method.invoke(operatingSystemMXBean),result);
			} catch (Exception e) {
				e.printStackTrace();
			} 
        }
		
		return(result);
	}
	
	/**
	 * Prefixes are tried in the order total memory, free memory, then GC mode. The value is stored
	 * under the constant rather than under inName, and names matching none are dropped. If two
	 * getters share a prefix, the one invoked later overwrites the earlier, and getDeclaredMethods
	 * gives no fixed order.
	 */
	private static void ForceMethodInsert(String inName,Object inValue,Map<String,Object> outValue)
	{
		if(inName.startsWith(MethodOperationTotalMemory)) {
			outValue.put(MethodOperationTotalMemory, inValue);
		}
		else if(inName.startsWith(MethodOperationFreeMemory)) {
			outValue.put(MethodOperationFreeMemory, inValue);
		}
		else if(inName.startsWith(MethodJVMGcMode)) {
			outValue.put(MethodJVMGcMode, inValue);
		}
	}
	
	/**
	 * Keys are collector names and values are the live GarbageCollectorMXBean objects. Reading
	 * counts from them later gives current figures, not the figures at this call, and a repeated
	 * name keeps the last bean.
	 */
	public static Map<String,Object> getGarbageCollector()
	{
		int index=0,nindex=0;
		Map<String,Object> result= new HashMap<String,Object>();
		List<GarbageCollectorMXBean>list=	ManagementFactory.getGarbageCollectorMXBeans();
		
		
		for (GarbageCollectorMXBean garbageCollectorMXBean:list)
		{
				result.put(garbageCollectorMXBean.getName(),garbageCollectorMXBean);
		}
		
		
		return(result);
	}
	
	/**
	 * This has the same shape as getGarbageCollector but for memory pools: each pool name maps to
	 * its live MemoryPoolMXBean.
	 */
	public static Map<String,Object> getMemory()
	{
		int index=0;
		Map<String,Object> result= new HashMap<String,Object>();
		
		List<MemoryPoolMXBean>list=	ManagementFactory.getMemoryPoolMXBeans();
		
		for (MemoryPoolMXBean memoryPoolMXBean:list)
		{
				result.put(memoryPoolMXBean.getName(),memoryPoolMXBean);
		}		
		return(result);
	}
	
	/**
	 * This is the same reflective scan as getForceOperatingInfo, but over the memory bean.
	 * ForceMethodInsert still filters by the same three prefixes, so only memory-bean getters
	 * whose names start with them enter the map.
	 */
	public static Map<String,Object> getForceMemoryInfo()
	{
		Map<String,Object>result= new HashMap<String, Object>();
		MemoryMXBean  memoryMXBean=ManagementFactory.getMemoryMXBean();

        for(Method method : memoryMXBean.getClass().getDeclaredMethods()) 
        {
        	method.setAccessible(true);
		    	if( !method.getName().startsWith("get") || !Modifier.isPublic(method.getModifiers())) 
		    		{
		                continue;  
		        }
		    
		    try {
				ForceMethodInsert(method.getName(),method.invoke(memoryMXBean),result);
			} catch (Exception e) {
				e.printStackTrace();
			} 
        }
		
		return(result);		
	}


	public static long getDamonThreadCnt()
	{
		return(ManagementFactory.getThreadMXBean().getDaemonThreadCount());
	}
	
	public static int getLiveThreadCnt()
	{
		return(ManagementFactory.getThreadMXBean().getThreadCount());
	}
	
	/**
	 * Total started counts every thread created since JVM start, so it is at least the live count.
	 * For example, 40 live threads after 300 were created gives 300 here and 40 from
	 * getLiveThreadCnt.
	 */
	public static long getTotalThreadCnt()
	{
		return(ManagementFactory.getThreadMXBean().getTotalStartedThreadCount());
	}

	public static void getGarbageCollector(OutputStream outByteArray)
	{
		int index=0,nindex=0;
	}
	
	/**
	 * This covers memory the JVM manages outside the heap; its max field is -1 when undefined.
	 */
	public static MemoryUsage getNonMemorySummary()
	{
		return(ManagementFactory.getMemoryMXBean().getNonHeapMemoryUsage());
	}
	
	public static String getVendor()
	{
		return(ManagementFactory.getRuntimeMXBean().getVmVendor());
		
	}
	
	
	 /**
	  * The vendor string is classified by prefix. A vendor starting with any of the three listed
	  * prefixes gives the first label, and any other vendor falls to the second label. The first
	  * two prefixes require a trailing space while the third does not.
	  */
	 public static String getVMType()
	 {
		 String Name=getVendor();
		 String result="";
		 	
		 if(Name.startsWith("Sun ") ||
		    Name.startsWith("Hewlett-Packard ") ||
		    Name.startsWith("Oracle")
		    ) {

		    	 result="Oracle";
		   }
		   else {
			     result="IBM";
		   }
		   return(result);
	 }
	 
	 /**
	  * The total is cumulative since start and includes classes later unloaded, which
	  * getClassTotalUnLoad counts.
	  */
	 public static long getClassTotalLoad()
	 {
		 return( ManagementFactory.getClassLoadingMXBean().getTotalLoadedClassCount());
	 }
	 public static long getClassTotalUnLoad()
	 {
		 return( ManagementFactory.getClassLoadingMXBean().getUnloadedClassCount());
	 }
	 
	 /**
	  * The result is the text after the first '@' of the runtime name, so "12345@myhost" gives
	  * "myhost". With no '@', or with '@' as the first character, it returns null, whereas
	  * getInstancePid returns 0 for the same input.
	  */
	 public static String getHostName()
	 {
		 String  result=null;
		 RuntimeMXBean  runtimeMxBean = ManagementFactory.getRuntimeMXBean();
	     String Names=runtimeMxBean.getName();
	        
	     int  HostPOS=Names.indexOf((int)'@');
	       if(HostPOS > 0) result =Names.substring(HostPOS+1, Names.length());
		 return(result);
	 }
	 
	 
	 /**
	  * This is the number of processors available to the JVM at the moment of the call, and it can
	  * change while the JVM runs.
	  */
	 public static int getCpuCounter()
	 {
		 return( ManagementFactory.getOperatingSystemMXBean().getAvailableProcessors());
	 }
	 
	 /**
	  * The peak counts since JVM start, or since the last resetPeakThreadCount, which
	  * dumpThreadMXBean calls.
	  */
	 public static int getPeakThreadCnt()
	    {
	    	return(ManagementFactory.getThreadMXBean().getPeakThreadCount());
	    }

}
