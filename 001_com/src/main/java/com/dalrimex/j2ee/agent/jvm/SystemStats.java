/*
 * Samples process and operating-system metrics into one 14-field comma-separated line: pid, CPU
 * count, overall and user CPU usage from CpuUsageThread, then memory, swap, CPU load, load average
 * and file-descriptor values. The pid and CPU count are read once when the instance is built,
 * while update clears the inherited buffer and rebuilds the rest. Memory, load and descriptor
 * values come from collectMethodValues, which reflects over the OperatingSystemMXBean and
 * MemoryMXBean implementation classes and calls only whitelisted public getters. update must run
 * before getText, toBytes or toString show a fresh sample.
 */
package com.dalrimex.j2ee.agent.jvm;

import com.dalrimex.j2ee.agent.config.Config;
import com.dalrimex.j2ee.agent.hook.CpuUsageThread;
import com.dalrimex.j2ee.agent.log.Logger;
import com.dalrimex.j2ee.agent.util.ByteUtil;
import com.dalrimex.j2ee.agent.util.NumberFormatUtil;
import com.dalrimex.j2ee.agent.util.Util;

import java.io.ByteArrayOutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.management.ManagementFactory;
import java.lang.management.MemoryMXBean;
import java.lang.management.OperatingSystemMXBean;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.Map;

public class SystemStats extends AbstractStats {

	private final static SystemStats INSTANCE = new SystemStats();

	/**
	 * Set by field initializers when the instance is built; update reads pid and cpuCount but
	 * never refreshes them.
	 */
	protected long pid = this.getPid();
	protected int cpuCount = this.getAvailableProcessors4();
	protected long lastTimestamp = 0l;
	protected long lastCpuTime = 0l;
	
	protected String cpuUtil = "0.0";
	protected String cpuUserUtil = "0.0";
	//virtual memory
	protected double virtualMemorySize = 0.0d;
	//physical memory
	protected double physicalMemorySize = 0.0d;
	protected double physicalMemoryFreeSize = 0.0d;
	//swap
	protected double swapSpaceSize = 0.0d;
	protected double swapSpaceFreeSize = 0.0d;
	//cpu
	protected String processCpuLoad = "-1";
	protected String systemCpuLoad = "-1";
	protected String systemLoadAverage = "-1";
	//file limits
	protected long maxFileDescriptorCount = 0l;
	protected long openFileDescriptorCount = 0l;

	/**
	 * Maps each allowed getter name to itself; collectMethodValues invokes a reflected method only
	 * when the lookup by its name returns that same name.
	 */
	protected Map whitelistedMethods = null;

	private SystemStats(){
		super();

		this.whitelistedMethods = new HashMap();
		whitelistedMethods.put("getCommittedVirtualMemorySize", "getCommittedVirtualMemorySize");
		whitelistedMethods.put("getTotalPhysicalMemorySize", "getTotalPhysicalMemorySize");
		// The alternate total-memory name from the base class, which update uses when
		// getTotalPhysicalMemorySize was not collected.
		whitelistedMethods.put(physicalMemoryMethodName, physicalMemoryMethodName);
		whitelistedMethods.put("getFreePhysicalMemorySize", "getFreePhysicalMemorySize");	
		whitelistedMethods.put("getUsedPhysicalMemory", "getUsedPhysicalMemory");
		whitelistedMethods.put("getTotalSwapSpaceSize", "getTotalSwapSpaceSize");
		whitelistedMethods.put("getFreeSwapSpaceSize", "getFreeSwapSpaceSize");
		
		whitelistedMethods.put("getProcessCpuLoad", "getProcessCpuLoad");
		whitelistedMethods.put("getSystemCpuLoad", "getSystemCpuLoad");
		whitelistedMethods.put("getSystemLoadAverage", "getSystemLoadAverage");
		whitelistedMethods.put("getMaxFileDescriptorCount", "getMaxFileDescriptorCount");
		whitelistedMethods.put("getOpenFileDescriptorCount", "getOpenFileDescriptorCount");
	}
	
	public static SystemStats getInstance(){
		if(INSTANCE == null){
			return new SystemStats();
		}
		return INSTANCE;
	}

	@Override
	public void update(){
		this.resetBuffer();

		// With OS tracing off, every sampled value is zeroed but pid and cpuCount are still
		// written, so the line keeps its 14 fields, e.g. 4321,8,0,0,0.0,0.0,0.0,0.0,0.0,0,0,0,0,0.
		if(!Config.wasjmxOSTrace){
			this.cpuUtil = "0";
			this.cpuUserUtil = "0";
			//virtual memory
			this.virtualMemorySize = 0.0d;
			//physical memory
			this.physicalMemorySize = 0.0d;
			this.physicalMemoryFreeSize = 0.0d;
			//swap
			this.swapSpaceSize = 0.0d;
			this.swapSpaceFreeSize = 0.0d;
			//cpu
			this.processCpuLoad = "0";
			this.systemCpuLoad = "0";
			this.systemLoadAverage = "0";
			//file limits
			this.maxFileDescriptorCount = 0l;
			this.openFileDescriptorCount = 0l;

			buffer.append(this.pid).append(",");
			buffer.append(this.cpuCount).append(",");
			buffer.append(this.cpuUtil).append(",");
			buffer.append(this.cpuUserUtil).append(",");
			buffer.append(this.virtualMemorySize).append(",");
			buffer.append(this.physicalMemorySize).append(",");
			buffer.append(this.physicalMemoryFreeSize).append(",");
			buffer.append(this.swapSpaceSize).append(",");
			buffer.append(this.swapSpaceFreeSize).append(",");
			buffer.append(this.processCpuLoad).append(",");
			buffer.append(this.systemCpuLoad).append(",");
			buffer.append(this.systemLoadAverage).append(",");

			buffer.append(this.maxFileDescriptorCount).append(",");
			buffer.append(this.openFileDescriptorCount);
			return;
		}

		// Keys are getter names and values are the boxed results; the casts below expect Long for
		// sizes and counts and Double for loads, matching the platform getters' primitive return
		// types.
		Map memberVariables = this.collectMethodValues();
        //virtual memory
		if(memberVariables.containsKey("getCommittedVirtualMemorySize")) {
			// Each size passes through NumberFormatUtil.btyeTomb before it is stored; a missing
			// key leaves the field as it was.
			this.virtualMemorySize = NumberFormatUtil.btyeTomb((Long)memberVariables.get("getCommittedVirtualMemorySize"));
		}

		//physical memory
		if(memberVariables.containsKey("getTotalPhysicalMemorySize")) {
			this.physicalMemorySize = NumberFormatUtil.btyeTomb((Long)memberVariables.get("getTotalPhysicalMemorySize"));
		}else if(memberVariables.containsKey(physicalMemoryMethodName)) {
			this.physicalMemorySize = NumberFormatUtil.btyeTomb((Long)memberVariables.get(physicalMemoryMethodName));
		}

		// Free memory is read directly when possible; otherwise it is derived as total minus used
		// from the alternate getters, e.g. 16000000000 minus 12000000000 bytes gives 4000000000
		// before conversion.
		if(memberVariables.containsKey("getFreePhysicalMemorySize")) {
			this.physicalMemoryFreeSize = NumberFormatUtil.btyeTomb((Long)memberVariables.get("getFreePhysicalMemorySize"));
		}else if(memberVariables.containsKey(physicalMemoryMethodName) && memberVariables.containsKey("getUsedPhysicalMemory")) {
			this.physicalMemoryFreeSize = NumberFormatUtil.btyeTomb((Long)memberVariables.get(physicalMemoryMethodName) - (Long)memberVariables.get("getUsedPhysicalMemory"));
		}

		//swap
		if(memberVariables.containsKey("getTotalSwapSpaceSize")) {
			this.swapSpaceSize = NumberFormatUtil.btyeTomb((Long)memberVariables.get("getTotalSwapSpaceSize"));
		}
		if(memberVariables.containsKey("getFreeSwapSpaceSize")) {
			this.swapSpaceFreeSize = NumberFormatUtil.btyeTomb((Long)memberVariables.get("getFreeSwapSpaceSize"));
		}

		//cpu
		if(memberVariables.containsKey("getProcessCpuLoad")) {
			this.processCpuLoad = NumberFormatUtil.formatDecimal((Double)memberVariables.get("getProcessCpuLoad"));
		}
		if(memberVariables.containsKey("getSystemCpuLoad")) {
			this.systemCpuLoad = NumberFormatUtil.formatDecimal((Double)memberVariables.get("getSystemCpuLoad"));
		}
		if(memberVariables.containsKey("getSystemLoadAverage")) {
			this.systemLoadAverage = NumberFormatUtil.formatDecimal((Double)memberVariables.get("getSystemLoadAverage"));
		}

		//file limits
		if(memberVariables.containsKey("getMaxFileDescriptorCount")) {
			this.maxFileDescriptorCount = (Long)memberVariables.get("getMaxFileDescriptorCount");
		}
		if(memberVariables.containsKey("getOpenFileDescriptorCount")) {
			this.openFileDescriptorCount = (Long)memberVariables.get("getOpenFileDescriptorCount");
		}
		
		// CPU usage comes from CpuUsageThread rather than the beans, so it is refreshed even when
		// collectMethodValues returned an empty map.
		this.cpuUtil = NumberFormatUtil.formatDecimal(CpuUsageThread.getCpuUsage());
		this.cpuUserUtil = NumberFormatUtil.formatDecimal(CpuUsageThread.getUserCpuUsage());
		
		//update string buffer
		buffer.append(this.pid).append(",");
		buffer.append(this.cpuCount).append(",");
		buffer.append(this.cpuUtil).append(",");
		buffer.append(this.cpuUserUtil).append(",");
		buffer.append(this.virtualMemorySize).append(",");
		buffer.append(this.physicalMemorySize).append(",");
		buffer.append(this.physicalMemoryFreeSize).append(",");
		buffer.append(this.swapSpaceSize).append(",");
		buffer.append(this.swapSpaceFreeSize).append(",");
		buffer.append(this.processCpuLoad).append(",");
		buffer.append(this.systemCpuLoad).append(",");
		buffer.append(this.systemLoadAverage).append(",");

		buffer.append(this.maxFileDescriptorCount).append(",");
		buffer.append(this.openFileDescriptorCount);
	}

	/**
	 * Returns a map from whitelisted getter name to result; a getter that throws is left out
	 * silently, and any other exception is logged, with whatever was gathered so far returned.
	 */
	@SuppressWarnings("unchecked")
	protected Map collectMethodValues(){
		Map memberVariables = new HashMap();
		try{
			OperatingSystemMXBean bean = ManagementFactory.getOperatingSystemMXBean();
			// getDeclaredMethods sees only methods declared on the implementation class itself,
			// including extended getters beyond the standard interface when that class declares
			// them, but none that it inherits.
			Method[] validGetMethodNames = bean.getClass().getDeclaredMethods();
			for(Method m : validGetMethodNames)
			{
				//only whitelisted public non-varargs methods are invoked
				String methodName = m.getName();
				String validMethodName = (String)this.whitelistedMethods.get(methodName);
				// Besides the whitelist match, varargs and non-public methods are excluded;
				// invokeGetter passes no arguments, so a whitelisted name that needed any would
				// throw and be skipped.
				if (validMethodName != null && validMethodName.equals(methodName)
				   && !m.isVarArgs() && Modifier.isPublic(m.getModifiers())) {
					try{
						Object obj = invokeGetter(bean, m);
						memberVariables.put(m.getName(), obj);
					}catch(Exception e){
					}
				}
			}

			// The same filter runs over the MemoryMXBean implementation; a name collected from
			// both beans keeps this second bean's value because it is put later.
			MemoryMXBean memoryBean = ManagementFactory.getMemoryMXBean();

			Method[] memoryMethods = memoryBean.getClass().getDeclaredMethods();
			for(Method m : memoryMethods)
			{
				//only whitelisted public non-varargs methods are invoked
				String methodName = m.getName();
				String validMethodName = (String)this.whitelistedMethods.get(methodName);
				if (validMethodName != null && validMethodName.equals(methodName)
				   && !m.isVarArgs() && Modifier.isPublic(m.getModifiers())) {
					try{
						Object obj = invokeGetter(memoryBean, m);
						memberVariables.put(m.getName(), obj);
					}catch(Exception e){
					}
				}
			}
		}catch(Exception e1){
			Logger.warn(Util.excpetionToStacktraceString(e1));
		}
		return memberVariables;
	}

	/**
	 * If setAccessible is refused with a runtime exception, the getter is looked up by name on
	 * each interface the bean class directly implements, and the first call that succeeds is
	 * returned. Otherwise, or when every interface fails, the method is invoked directly and any
	 * exception goes to the caller.
	 */
	private static Object invokeGetter(Object bean, Method m) throws Exception {
		try {
			m.setAccessible(true);
		} catch (RuntimeException ex) {
			// the implementation class is not opened: call the getter through its public interface
			Class[] types = bean.getClass().getInterfaces();
			for (int i = 0; i < types.length; i++) {
				try {
					return types[i].getMethod(m.getName()).invoke(bean);
				} catch (Exception e) {
				}
			}
		}
		return m.invoke(bean);
	}

	/**
	 * get current process id
	 * 
	 * @return pid long
	 */
	public long getPid()
	{
		// A runtime name such as "4321@server" gives 4321; with no '@', or '@' at index 0, the
		// result is 0, and a non-numeric prefix makes Long.parseLong throw NumberFormatException.
		String name = ManagementFactory.getRuntimeMXBean().getName();
		int pidIndex = name.indexOf('@');
		long pid=0;
		if(pidIndex>0){
			pid = Long.parseLong(name.substring(0,pidIndex));
		}
		return pid;
	}
	
	/**
	 * get Operating system version
	 * 
	 * @return osVersion String
	 */
	public String getOsVersion(){
		return ManagementFactory.getOperatingSystemMXBean().getVersion();
	}

	/**
	 * get Operating system name
	 * 
	 * @return osName String
	 */
	public String getOsName(){
		return ManagementFactory.getOperatingSystemMXBean().getName();
	}
	
	/**
	 * get Operating system architecture
	 * 
	 * @return osArchitecture String
	 */
	public String getOsArch(){
		return ManagementFactory.getOperatingSystemMXBean().getArch();
	}
	
	/**
	 * gets jvm start (loading) time
	 * 
	 * @return started long
	 */
	public long getStartTime4(){
		return ManagementFactory.getRuntimeMXBean().getStartTime();
	}
	
	/**
	 * gets jvm uptime
	 * 
	 * @return uptime long
	 */
	public long getUptime4(){
		return ManagementFactory.getRuntimeMXBean().getUptime();
	}

	/**
	 * gets cpu counts
	 * 
	 * @return cpuCnt int
	 */
	public int getAvailableProcessors4(){
		return ManagementFactory.getOperatingSystemMXBean().getAvailableProcessors();
	}

	/**
	 * Prints the cached fields from the last update, one per line, without sampling again.
	 */
	@Override
	public String toString(){
		StringWriter out = new StringWriter();
		PrintWriter writer = new PrintWriter(out);

		writer.print("Pid :");
		writer.println(this.pid);
		writer.print("cpuCnt :");
		writer.println(this.cpuCount);
		writer.print("cpuUtil :");
		writer.println(this.cpuUtil);
		writer.print("cpuUserUtil :");
		writer.println(this.cpuUserUtil);
		writer.print("virtualMemorySize :");
		writer.println(this.virtualMemorySize);
		writer.print("physicalMemorySize :");
		writer.println(this.physicalMemorySize);
		writer.print("physicalMemoryFreeSize :");
		writer.println(this.physicalMemoryFreeSize);
		writer.print("swapSapceSize :");
		writer.println(this.swapSpaceSize);
		writer.print("swapSapceFreeSize :");
		writer.println(this.swapSpaceFreeSize);
		writer.print("processsCpuLoad :");
		writer.println(this.processCpuLoad);
		writer.print("systemCpuLoad :");
		writer.println(this.systemCpuLoad);
		writer.print("systemLoadAverage :");
		writer.println(this.systemLoadAverage);
		writer.print("fileDescMax :");
		writer.println(this.maxFileDescriptorCount);
		writer.print("OpenfileDescCnt :");
		writer.println(this.openFileDescriptorCount);

		return out.toString();
	}
	
	@Override
	public byte[] toBytes(){
		int len = 0;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try	{
			// The prefix counts chars of the text, while writePadded receives default-charset
			// bytes, so the two counts agree only when each character encodes to one byte.
			len = this.getText().length();
			ByteUtil.writeInt(out, len);
			ByteUtil.writePadded(out, this.getText().getBytes(), len);
		}catch (Exception e) {
			e.printStackTrace();
		}
		return out.toByteArray();
	}

	@Override
	public String getText(){
		return buffer.toString();
	}

	public int getCpuCount(){
		return this.cpuCount;
	}
	public double getPhysicalMemorySize(){
		return this.physicalMemorySize;
	}
}
