/*
 * Samples operating-system and process metrics from the platform management beans and keeps the
 * latest values in fields, then emits them as a comma-separated line, a length-prefixed byte
 * record, or a flag-led binary record. One instance is created when the class loads and is handed
 * out by getIntance. service must run before toDelimeter or toProtocol, because both read the
 * inherited strBuffer that service clears and refills. service gets its raw values from
 * ReflectMehtodCall, which calls getters found by name on the bean implementation classes and
 * returns the results keyed by method name.
 */
package com.dalrimex.j2ee.agent.jmx;

import com.dalrimex.j2ee.agent.config.Config;
import com.dalrimex.j2ee.agent.log.Logger;
import com.dalrimex.j2ee.agent.util.ConvUtil;
import com.dalrimex.j2ee.agent.util.NumberFormatUtil;
import com.dalrimex.j2ee.agent.util.Util;
import com.dalrimex.j2ee.common.util.CommonByteArrayOutput;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.management.ManagementFactory;
import java.lang.management.MemoryMXBean;
import java.lang.management.OperatingSystemMXBean;
import java.lang.management.RuntimeMXBean;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.Map;

public class OperationSystemJMX extends AbstractJMX {
	/**
	 * Created during class initialization, so the field initializers for pId and cpuCnt query the
	 * runtime once, at that moment, and are never refreshed.
	 */
	private static final OperationSystemJMX operJmx = new OperationSystemJMX(); 
	
	
	protected long pId = this.getInstancePid();
	protected int cpuCnt = this.getProcessorCounter();
	protected long booTup = 0;
	protected long upTime = 0;
	protected String cpuUtil = "0.0";
	protected String cpuUserUtil = "0.0";
	/**
	 * Memory and swap sizes hold byte counts after conversion by NumberFormatUtil.btyeTomb.
	 */
	protected float virtualMemorySize = 0.0f;
	protected float physicalMemorySize = 0.0f;
	protected float physicalMemoryFreeSize = 0.0f;
	protected float swapSapceSize = 0.0f;
	protected float swapSapceFreeSize = 0.0f; 
	protected float processsCpuLoad = 0.0f;
	protected float systemCpuLoad = 0.0f;
	protected float systemLoadAverage = 0.0f;
	protected long fileDescMax = 0L;
	protected long OpenfileDescCnt = 0L;
	/**
	 * Keys and values are identical; the map only serves as a set of getter names to look for.
	 */
	protected Map<String,String> targetMethod = null;
	
	private OperationSystemJMX(){
		// getTotalPhysicalMemory and getUsedPhysicalMemory are listed so service has a fallback
		// when the size getters are not found.
		targetMethod = new HashMap<String,String>();
		targetMethod.put("getCommittedVirtualMemorySize", "getCommittedVirtualMemorySize");
		targetMethod.put("getTotalPhysicalMemorySize", "getTotalPhysicalMemorySize");
		targetMethod.put("getTotalPhysicalMemory", "getTotalPhysicalMemory");
		targetMethod.put("getFreePhysicalMemorySize", "getFreePhysicalMemorySize");
		targetMethod.put("getUsedPhysicalMemory", "getUsedPhysicalMemory");
		targetMethod.put("getTotalSwapSpaceSize", "getTotalSwapSpaceSize");
		targetMethod.put("getFreeSwapSpaceSize", "getFreeSwapSpaceSize");
		targetMethod.put("getProcessCpuLoad", "getProcessCpuLoad");
		targetMethod.put("getSystemCpuLoad", "getSystemCpuLoad");
		targetMethod.put("getSystemLoadAverage", "getSystemLoadAverage");
		targetMethod.put("getMaxFileDescriptorCount", "getMaxFileDescriptorCount");
		targetMethod.put("getOpenFileDescriptorCount", "getOpenFileDescriptorCount");
	}
	
	public static OperationSystemJMX getIntance(){
	    // The null branch would build a new, unshared instance on each call; otherwise every
	    // caller shares the same fields and buffer.
	    if(operJmx == null){
	        return new OperationSystemJMX();
	    }else{
	        return operJmx;
	    }
	}
	
	public void service(){
		this.clearBuffer();
		// With tracing off, the metric fields are zeroed but the same 14-value line is still
		// built, so a reader that splits by position sees the same layout; pid and CPU count are
		// still reported.
		if(Config.wasjmxOSTrace == false){
			 cpuUtil = "0";
			 cpuUserUtil = "0";
			 virtualMemorySize = 0.0f;
			 physicalMemorySize = 0.0f;
			 physicalMemoryFreeSize = 0.0f;
			 swapSapceSize = 0.0f;
			 swapSapceFreeSize = 0.0f;
			 processsCpuLoad = 0.0f;
			 systemCpuLoad = 0.0f;
			 systemLoadAverage = 0.0f;
			 fileDescMax = 0L;
			 OpenfileDescCnt = 0L;
			strBuffer.append(pId).append(",");
			strBuffer.append(cpuCnt).append(",");
			strBuffer.append(cpuUtil).append(",");
			strBuffer.append(cpuUserUtil).append(",");
			strBuffer.append(virtualMemorySize).append(",");
			strBuffer.append(physicalMemorySize).append(",");
			strBuffer.append(physicalMemoryFreeSize).append(",");
			strBuffer.append(swapSapceSize).append(",");
			strBuffer.append(swapSapceFreeSize).append(",");
			strBuffer.append(processsCpuLoad).append(",");
			strBuffer.append(systemCpuLoad).append(",");
			strBuffer.append(systemLoadAverage).append(",");
			strBuffer.append(fileDescMax).append(",");
			strBuffer.append(OpenfileDescCnt);
			return;
		}
		// The map holds only getters that were found and returned without throwing; each block
		// below checks for its key, so a missing attribute keeps the value from the previous call.
		Map<String,Object> refValeMap = ReflectMehtodCall();
		//Attribute : CommittedVirtualMemorySize => Mb
		if(refValeMap.containsKey("getCommittedVirtualMemorySize")){
			// The casts assume the getter returned a Long; any other type throws
			// ClassCastException out of service.
			virtualMemorySize = (float)NumberFormatUtil.btyeTomb((Long)refValeMap.get("getCommittedVirtualMemorySize"));
		}
		
		//Attribute : TotalPhysicalMemorySize => Mb
		if(refValeMap.containsKey("getTotalPhysicalMemorySize")){
			physicalMemorySize =  (float)NumberFormatUtil.btyeTomb((Long)refValeMap.get("getTotalPhysicalMemorySize"));
		}else if(refValeMap.containsKey("getTotalPhysicalMemory")){
			physicalMemorySize =  (float)NumberFormatUtil.btyeTomb((Long)refValeMap.get("getTotalPhysicalMemory"));
		}
		//Attribute : FreePhysicalMemorySize => Mb
		if(refValeMap.containsKey("getFreePhysicalMemorySize")){
			physicalMemoryFreeSize =  (float)NumberFormatUtil.btyeTomb((Long)refValeMap.get("getFreePhysicalMemorySize"));
		}else if (refValeMap.containsKey("getTotalPhysicalMemory") && refValeMap.containsKey("getUsedPhysicalMemory")){
			// Free memory is derived as total minus used, e.g. a total of 8,589,934,592 bytes and
			// 6,442,450,944 used give 2,147,483,648 bytes before conversion.
			physicalMemoryFreeSize =  (float)NumberFormatUtil.btyeTomb((Long)refValeMap.get("getTotalPhysicalMemory")-(Long)refValeMap.get("getUsedPhysicalMemory"));
		}
		//Attribute : TotalSwapSpaceSize => Mb
		if(refValeMap.containsKey("getTotalSwapSpaceSize")){
			swapSapceSize = (float)NumberFormatUtil.btyeTomb((Long)refValeMap.get("getTotalSwapSpaceSize"));
		}
		
		//Attribute : FreeSwapSpaceSize => Mb
		if(refValeMap.containsKey("getFreeSwapSpaceSize")){
			swapSapceFreeSize = (float)NumberFormatUtil.btyeTomb((Long)refValeMap.get("getFreeSwapSpaceSize"));
		}
		
		//Attribute  : ProcessCpuLoad
		if(refValeMap.containsKey("getProcessCpuLoad")){
			// The load values are stored as fractions without scaling, so 0.25 stays 0.25 rather
			// than 25.
			processsCpuLoad = ((Double)refValeMap.get("getProcessCpuLoad")).floatValue();
		}
		
		//Attribute  : SystemCpuLoad
		if(refValeMap.containsKey("getSystemCpuLoad")){
			systemCpuLoad = ((Double)refValeMap.get("getSystemCpuLoad")).floatValue();
		}
		
		//Attribute : SystemLoadAverage
		if(refValeMap.containsKey("getSystemLoadAverage")){
			// The standard OperatingSystemMXBean returns a negative load average when it is
			// unavailable, and that value is passed through unchanged.
			systemLoadAverage = ((Double)refValeMap.get("getSystemLoadAverage")).floatValue();
		}
		
		//Attribute : MaxFileDescriptorCount
		if(refValeMap.containsKey("getMaxFileDescriptorCount")){
			fileDescMax = ((Long)refValeMap.get("getMaxFileDescriptorCount")).longValue();
		}
		//Attribute : OpenFileDescriptorCount
		if(refValeMap.containsKey("getOpenFileDescriptorCount")){
			OpenfileDescCnt = ((Long)refValeMap.get("getOpenFileDescriptorCount")).longValue();
		}
		
		// Field order here must match the disabled branch above.
		strBuffer.append(pId).append(",");
		strBuffer.append(cpuCnt).append(",");
		strBuffer.append(cpuUtil).append(",");
		strBuffer.append(cpuUserUtil).append(",");
		strBuffer.append(virtualMemorySize).append(",");
		strBuffer.append(physicalMemorySize).append(",");
		strBuffer.append(physicalMemoryFreeSize).append(",");
		strBuffer.append(swapSapceSize).append(",");
		strBuffer.append(swapSapceFreeSize).append(",");
		strBuffer.append(processsCpuLoad).append(",");
		strBuffer.append(systemCpuLoad).append(",");
		strBuffer.append(systemLoadAverage).append(",");
		strBuffer.append(fileDescMax).append(",");
		strBuffer.append(OpenfileDescCnt);
	}
	
	/**
	 * Returns whatever getters succeeded, keyed by method name; a failure in one getter only drops
	 * that key, and a failure outside the loops leaves the result partly filled.
	 */
	protected Map<String,Object> ReflectMehtodCall(){
		Map<String,Object> result = new HashMap<String,Object>();
		try{
		    OperatingSystemMXBean operatingSystemMXBean = ManagementFactory.getOperatingSystemMXBean();
			// getMethods also lists the getters the implementation class inherits, from its
			// superclass or as default methods of its interfaces.
			for(Method method : operatingSystemMXBean.getClass().getMethods()){
				String methodName = method.getName();
				String methodMatch = targetMethod.get(methodName);
				// Only zero-argument calls are made, so a listed name that took parameters would
				// throw on invoke and be silently skipped.
				if(methodMatch != null && methodMatch.equals(methodName) && !method.isVarArgs() && Modifier.isPublic(method.getModifiers())){
					try{
						Object value = invokeGetter(operatingSystemMXBean, method);
						result.put(method.getName(),value);
					}catch(Exception e){
						//no done anything
					}
				}
			}
			MemoryMXBean memoryMXBean = ManagementFactory.getMemoryMXBean();
			// getDeclaredMethods, unlike the loop above, sees only methods declared on the memory
			// bean's own class, not inherited ones.
			for(Method method : memoryMXBean.getClass().getDeclaredMethods()){
				String methodName = method.getName();
				String methodMatch = targetMethod.get(methodName);
				if(methodMatch != null && methodMatch.equals(methodName) && !method.isVarArgs() && Modifier.isPublic(method.getModifiers())){
					try{
						Object value = invokeGetter(memoryMXBean, method);
						result.put(method.getName(),value);
					}catch(Exception e){
						//no done anything
					}
				}
			}
		}catch(Exception e){
			Logger.warn(Util.excpetionToStacktraceString(e));
		}
		return result;
	}

	/**
	 * Calls a no-argument getter, first trying to make it accessible; if that is refused with a
	 * runtime exception, it calls the same-named method through each interface the bean's class
	 * directly implements and returns the first result that succeeds.
	 */
	private static Object invokeGetter(Object bean, Method method) throws Exception {
		try {
			// setAccessible lets the call go through when that class is not public.
			method.setAccessible(true);
		} catch (RuntimeException ex) {
			Class<?>[] types = bean.getClass().getInterfaces();
			for (int i = 0; i < types.length; i++) {
				try {
					// Failures here are ignored so the next interface can be tried.
					return types[i].getMethod(method.getName()).invoke(bean);
				} catch (Exception e) {
				}
			}
		}
		// Reached when setAccessible succeeded or when no interface call worked; any exception
		// from this call goes to the caller.
		return method.invoke(bean);
	}

	public long getInstancePid(){
		long result = 0;
		RuntimeMXBean runtimeMxBean = ManagementFactory.getRuntimeMXBean();
        String pidNames = runtimeMxBean.getName();
        // For a name such as "12345@host", indexOf gives 5 and the prefix parses to 12345; a name
        // without '@', or starting with it, leaves 0, and a non-numeric prefix throws
        // NumberFormatException.
        int pidPOS = pidNames.indexOf('@');
        if(pidPOS > 0){
            result = Long.parseLong(pidNames.substring(0, pidPOS));
        }		
		return result;
	}
	public String getOsVersion(){
		 return ManagementFactory.getOperatingSystemMXBean().getVersion();
	}
	public String getOsName(){
		 return ManagementFactory.getOperatingSystemMXBean().getName(); 
	}
	public String getArch(){
		return ManagementFactory.getOperatingSystemMXBean().getArch();
	}
	
	public long getInstanceBoot(){
		// Milliseconds since the epoch at JVM start; getInstanceUpTime gives milliseconds elapsed
		// since then.
		return ManagementFactory.getRuntimeMXBean().getStartTime();
	}
	public long getInstanceUpTime(){
		return ManagementFactory.getRuntimeMXBean().getUptime();
	}
	public int getProcessorCounter(){
		return ManagementFactory.getOperatingSystemMXBean().getAvailableProcessors();
	}	
	public String toString(){
		StringWriter writer = new StringWriter();
		PrintWriter buffer = new PrintWriter(writer);
		buffer.print("Pid :");buffer.println(pId);
		buffer.print("cpuCnt :");buffer.println(cpuCnt);
		buffer.print("cpuUtil :");buffer.println(cpuUtil);
		buffer.print("cpuUserUtil :");buffer.println(cpuUserUtil);
		buffer.print("virtualMemorySize :");buffer.println(virtualMemorySize);
		buffer.print("physicalMemorySize :");buffer.println(physicalMemorySize);
		buffer.print("physicalMemoryFreeSize :");buffer.println(physicalMemoryFreeSize);
		buffer.print("swapSapceSize :");buffer.println(swapSapceSize);
		buffer.print("swapSapceFreeSize :");buffer.println(swapSapceFreeSize);
		buffer.print("processsCpuLoad :");buffer.println(processsCpuLoad);
		buffer.print("systemCpuLoad :");buffer.println(systemCpuLoad);
		buffer.print("systemLoadAverage :");buffer.println(systemLoadAverage);
		buffer.print("fileDescMax :");buffer.println(fileDescMax);
		buffer.print("OpenfileDescCnt :");buffer.println(OpenfileDescCnt);
		return writer.toString();
	}
	/**
	 * Writes the text length through ConvUtil.writeIntToBytes and then the text bytes. The line
	 * holds only ASCII digits, signs, letters, dots and commas, so the character count used as len
	 * equals the byte count. On an exception the trace is printed and whatever was written so far
	 * is returned.
	 */
	public byte[] toProtocol() {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		int len = 0;
		try{
			len = toDelimeter().length();
			ConvUtil.writeIntToBytes(baos , len);
			ConvUtil.writeWithNull(baos ,toDelimeter().getBytes(),len);
		}catch(Exception e){
			e.printStackTrace();
		}
		return baos.toByteArray();
	}

	@Override
	public String toDelimeter() {
		// Reflects the buffer as left by the most recent service call.
		return strBuffer.toString();
	}
	
	public int getCpuCnt(){
		return cpuCnt;
	}
	
	/**
	 * Widens the stored float to double.
	 */
	public double getphysicalMemorySize(){
		return physicalMemorySize;
	}
	
	public void write(CommonByteArrayOutput cbo) throws IOException{
		// The flag comes first so a reader knows whether the payload follows; when false, nothing
		// else is written. Unlike the text line, this record omits cpuUtil and cpuUserUtil and has
		// 12 values.
		cbo.writeBoolean(Config.wasjmxOSTrace);
		if(Config.wasjmxOSTrace){
			cbo.writeDecimal(pId)
		    .writeDecimal(cpuCnt)
		    .writeFloat(virtualMemorySize)
		    .writeFloat(physicalMemorySize)
		    .writeFloat(physicalMemoryFreeSize)
		    .writeFloat(swapSapceSize)
		    .writeFloat(swapSapceFreeSize)
		    .writeFloat(processsCpuLoad)
		    .writeFloat(systemCpuLoad)
		    .writeFloat(systemLoadAverage)
		    .writeDecimal(fileDescMax)
		    .writeDecimal(OpenfileDescCnt);
		}
	}
}
