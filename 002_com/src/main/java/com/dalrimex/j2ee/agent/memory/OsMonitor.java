/*
 * Gathers operating-system and memory readings for the running JVM and exposes them both as a
 * comma-separated line and as a binary record. update calls readMXBeanValues, which reflectively
 * invokes only whitelisted public getters on the OS and memory MXBean implementation classes and
 * returns a map from method name to value. update then converts byte counts with
 * NumberFormatUtil.btyeTomb, stores the results in fields and rewrites the inherited buffer as
 * fourteen fields. toBytes and getContent read that buffer and writeTo reads the fields, so update
 * must run first for either to hold fresh values.
 */
package com.dalrimex.j2ee.agent.memory;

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
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.Map;

public class OsMonitor extends MonitorBase {

	
	private static final OsMonitor instance = new OsMonitor();
	

	/**
	 * Read once when the singleton is built; getPid shows how it is parsed.
	 */
	protected long pid = getPid();

	protected int cpuCount = getAvailableProcessors2();

	protected long sampleTime = 0L;

	protected long cachedTime = 0L;

	/**
	 * Kept as text and appended to the comma line as-is, but left out of writeTo; update assigns
	 * them only when tracing is off.
	 */
	protected String cpuUtil = "0.0";

	protected String cpuUserUtil = "0.0";

	protected float virtualMemorySize = 0.0F;

	protected float physicalMemorySize = 0.0F;

	protected float physicalMemoryFree = 0.0F;

	protected float swapSize = 0.0F;

	protected float swapFree = 0.0F;

	protected float processCpuLoad = 0.0F;

	protected float systemCpuLoad = 0.0F;

	protected float systemLoadAverage = 0.0F;

	protected long fileDescMax = 0L;

	protected long openFileDescCount = 0L;

	/**
	 * Whitelist of getter names, with each key mapped to the same string; readMXBeanValues needs
	 * both the lookup and the equality check to match before it invokes a method.
	 */
	protected Map allowedMethods = null;

	/** Creates new instance OsMonitor */
	private OsMonitor() {
		// A name that the running JVM's implementation class does not declare never matches, and
		// the field it feeds keeps its earlier value.
		allowedMethods = new HashMap();

		allowedMethods.put("getCommittedVirtualMemorySize", "getCommittedVirtualMemorySize");

		allowedMethods.put("getTotalPhysicalMemorySize", "getTotalPhysicalMemorySize");

		allowedMethods.put("getTotalPhysicalMemory", "getTotalPhysicalMemory");

		allowedMethods.put("getFreePhysicalMemorySize", "getFreePhysicalMemorySize");

		allowedMethods.put("getUsedPhysicalMemory", "getUsedPhysicalMemory");

		allowedMethods.put("getTotalSwapSpaceSize", "getTotalSwapSpaceSize");

		allowedMethods.put("getFreeSwapSpaceSize", "getFreeSwapSpaceSize");

		allowedMethods.put("getProcessCpuLoad", "getProcessCpuLoad");

		allowedMethods.put("getSystemCpuLoad", "getSystemCpuLoad");

		allowedMethods.put("getSystemLoadAverage", "getSystemLoadAverage");

		allowedMethods.put("getMaxFileDescriptorCount", "getMaxFileDescriptorCount");

		allowedMethods.put("getOpenFileDescriptorCount", "getOpenFileDescriptorCount");
	}

	public static OsMonitor getInstance() {
		if (instance == null) {
			return new OsMonitor();
		} else {
			return instance;
		}
	}

	@Override
	public void update() {
		super.reset();

		// With tracing off the fields are zeroed but the same fourteen-column layout is still
		// written, e.g. "4321,8,0,0,0.0,0.0,0.0,0.0,0.0,0.0,0.0,0.0,0,0", so readers always see a
		// fixed column count.
		if (!Config.wasjmxOSTrace) {

			cpuUtil = "0";

			cpuUserUtil = "0";

			virtualMemorySize = 0;

			physicalMemorySize = 0;

			physicalMemoryFree = 0;

			swapSize = 0;

			swapFree = 0;

			processCpuLoad = 0;

			systemCpuLoad = 0;

			systemLoadAverage = 0;

			fileDescMax = 0;

			openFileDescCount = 0;

			buffer.append(this.pid).append(",");

			buffer.append(this.cpuCount).append(",");

			buffer.append(this.cpuUtil).append(",");

			buffer.append(this.cpuUserUtil).append(",");

			buffer.append(this.virtualMemorySize).append(",");

			buffer.append(this.physicalMemorySize).append(",");

			buffer.append(this.physicalMemoryFree).append(",");

			buffer.append(this.swapSize).append(",");

			buffer.append(this.swapFree).append(",");

			buffer.append(this.processCpuLoad).append(",");

			buffer.append(this.systemCpuLoad).append(",");

			buffer.append(this.systemLoadAverage).append(",");

			buffer.append(this.fileDescMax).append(",");

			buffer.append(this.openFileDescCount); // 마지막

			return;
		}

		Map map = readMXBeanValues();

		// Each reading is applied only when its key is present, and a missing key leaves the field
		// at its value from an earlier update. Values must be a boxed Long or Double as cast here;
		// any other type throws ClassCastException out of update and leaves the buffer empty.
		if (map.containsKey("getCommittedVirtualMemorySize")) {
			virtualMemorySize = (float) NumberFormatUtil.btyeTomb(((Long) map.get("getCommittedVirtualMemorySize")).longValue());
		}

		// Prefers getTotalPhysicalMemorySize and falls back to the TOTAL_PHYSICAL_MEMORY_KEY name
		// when only that getter was read.
		if (map.containsKey("getTotalPhysicalMemorySize")) {
			physicalMemorySize = (float) NumberFormatUtil.btyeTomb(((Long) map.get("getTotalPhysicalMemorySize")).longValue());

		} else if (map.containsKey(TOTAL_PHYSICAL_MEMORY_KEY)) {
			physicalMemorySize = (float) NumberFormatUtil.btyeTomb(((Long) map.get(TOTAL_PHYSICAL_MEMORY_KEY)).longValue());
		}

		// Without a free-size getter, free memory is derived in bytes before conversion, e.g.
		// total 8,000,000,000 minus used 3,000,000,000 passes 5,000,000,000 to btyeTomb.
		if (map.containsKey("getFreePhysicalMemorySize")) {
			physicalMemoryFree = (float) NumberFormatUtil.btyeTomb(((Long) map.get("getFreePhysicalMemorySize")).longValue());

		} else if (map.containsKey(TOTAL_PHYSICAL_MEMORY_KEY) && map.containsKey("getUsedPhysicalMemory")) {
			physicalMemoryFree = (float) NumberFormatUtil.btyeTomb(((Long) map.get("getTotalPhysicalMemory")).longValue()
					- ((Long) map.get("getUsedPhysicalMemory")).longValue());
		}

		if (map.containsKey("getTotalSwapSpaceSize")) {
			swapSize = (float) NumberFormatUtil.btyeTomb(((Long) map.get("getTotalSwapSpaceSize")).longValue());
		}

		if (map.containsKey("getFreeSwapSpaceSize")) {
			swapFree = (float) NumberFormatUtil.btyeTomb(((Long) map.get("getFreeSwapSpaceSize")).longValue());
		}

		if (map.containsKey("getProcessCpuLoad")) {
			processCpuLoad = ((Double) map.get("getProcessCpuLoad")).floatValue();
		}

		if (map.containsKey("getSystemCpuLoad")) {
			systemCpuLoad = ((Double) map.get("getSystemCpuLoad")).floatValue();
		}

		if (map.containsKey("getSystemLoadAverage")) {
			systemLoadAverage = ((Double) map.get("getSystemLoadAverage")).floatValue();
		}

		if (map.containsKey("getMaxFileDescriptorCount")) {
			fileDescMax = ((Long) map.get("getMaxFileDescriptorCount"));
		}

		if (map.containsKey("getOpenFileDescriptorCount")) {
			openFileDescCount = ((Long) map.get("getOpenFileDescriptorCount"));
		}

		buffer.append(this.pid).append(",");

		buffer.append(this.cpuCount).append(",");

		buffer.append(this.cpuUtil).append(",");

		buffer.append(this.cpuUserUtil).append(",");

		buffer.append(this.virtualMemorySize).append(",");

		buffer.append(this.physicalMemorySize).append(",");

		buffer.append(this.physicalMemoryFree).append(",");

		buffer.append(this.swapSize).append(",");

		buffer.append(this.swapFree).append(",");

		buffer.append(this.processCpuLoad).append(",");

		buffer.append(this.systemCpuLoad).append(",");

		buffer.append(this.systemLoadAverage).append(",");

		buffer.append(this.fileDescMax).append(",");

		buffer.append(this.openFileDescCount); // 마지막

	}
	
	/**
	 * Returns whatever could be read. A getter that throws is skipped silently so the other values
	 * still land in the map, and a failure outside the per-method try is logged and the partial
	 * map is returned.
	 */
	protected Map readMXBeanValues() {
		Map map = new HashMap();
		Method[] methods;
		try {
			OperatingSystemMXBean mBean = ManagementFactory.getOperatingSystemMXBean();
			
			// Scans the declared methods of the runtime implementation class rather than the
			// interface, so getters beyond OperatingSystemMXBean can be reached.
			methods = mBean.getClass().getDeclaredMethods();
			for (int i = 0, cnt = methods.length; i < cnt; i++) {
				Method method = methods[i];
				String methodname = method.getName();
				String allowed = (String) allowedMethods.get(methodname);
				// Parameter count is not checked; a whitelisted method that takes arguments fails
				// in invokeGetter's no-argument call and is dropped by the empty catch.
				if (allowed != null && allowed.equals(methodname) && !method.isVarArgs() && Modifier.isPublic(method.getModifiers())) {
					try {
						Object value = invokeGetter(mBean, method);
						map.put(method.getName(), value);
					} catch (Exception ex) {
					}
				}
			}
			
			// Applies the same filter to the memory MXBean's class; results go into the one map
			// keyed by method name, so a later match overwrites an earlier one with the same name.
			MemoryMXBean memMBean = ManagementFactory.getMemoryMXBean();
			methods = memMBean.getClass().getDeclaredMethods();
			for (int i = 0, cnt = methods.length; i < cnt; i++) {
				Method method = methods[i];
				String methodname = method.getName();
				String allowed = (String) allowedMethods.get(methodname);
				if (allowed != null && allowed.equals(methodname) && !method.isVarArgs() && Modifier.isPublic(method.getModifiers())) {
					try {
						Object value = invokeGetter(memMBean, method);
						map.put(method.getName(), value);
					} catch (Exception ex) {
					}
				}
			}
			return map;
		} catch (Exception ex) {
			Logger.warn(Util.excpetionToStacktraceString(ex));
			return map;
		}
	}

	/**
	 * setAccessible can throw a RuntimeException when the implementation class is not open to this
	 * code. The fallback then calls the same-named no-argument method through each interface the
	 * bean's class implements directly and returns the first result that succeeds. If none
	 * succeeds, control reaches method.invoke, and its exception goes to the caller.
	 */
	private static Object invokeGetter(Object bean, Method method) throws Exception {
		try {
			method.setAccessible(true);
		} catch (RuntimeException ex) {
			Class[] types = bean.getClass().getInterfaces();
			for (int i = 0; i < types.length; i++) {
				try {
					return types[i].getMethod(method.getName()).invoke(bean);
				} catch (Exception e) {
				}
			}
		}
		return method.invoke(bean);
	}

	/**
	 * Parses the digits before '@' in the runtime MXBean name, e.g. "4321@host" gives 4321. With
	 * no '@', or with '@' at index 0, the result is 0, and a non-numeric prefix throws
	 * NumberFormatException.
	 */
	public long getPid() {
		long pid = 0;
		String ormBean = java.lang.management.ManagementFactory.getRuntimeMXBean().getName();
		int id = ormBean.indexOf('@');
		if (id > 0) {
			pid = Long.parseLong(ormBean.substring(0, id));
		}
		return pid;
	}

	public String getOsVersion() {
		return java.lang.management.ManagementFactory.getOperatingSystemMXBean().getVersion();
	}

	public String getOsName() {
		return java.lang.management.ManagementFactory.getOperatingSystemMXBean().getName();
	}

	public String getArch2() {
		return java.lang.management.ManagementFactory.getOperatingSystemMXBean().getArch();
	}

	public long getStartTime2() {
		return java.lang.management.ManagementFactory.getRuntimeMXBean().getStartTime();
	}

	public long getUptime2() {
		return java.lang.management.ManagementFactory.getRuntimeMXBean().getUptime();
	}

	public int getAvailableProcessors2() {
		return java.lang.management.ManagementFactory.getOperatingSystemMXBean().getAvailableProcessors();
	}

	@Override
	public String toString() {
		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw);
		pw.print("Pid :");
		pw.println(pid);

		pw.print("cpuCnt :");
		pw.println(cpuCount);

		pw.print("cpuUtil :");
		pw.println(cpuUtil);

		pw.print("cpuUserUtil :");
		pw.println(cpuUserUtil);

		pw.print("virtualMemorySize :");
		pw.println(virtualMemorySize);

		pw.print("physicalMemorySize :");
		pw.println(physicalMemorySize);

		pw.print("physicalMemoryFreeSize :");
		pw.println(physicalMemoryFree);

		pw.print("swapSapceSize :");
		pw.println(swapSize);

		pw.print("swapSapceFreeSize :");
		pw.println(swapFree);

		pw.print("processsCpuLoad :");
		pw.println(processCpuLoad);

		pw.print("systemCpuLoad :");
		pw.println(systemCpuLoad);

		pw.print("systemLoadAverage :");
		pw.println(systemLoadAverage);

		pw.print("fileDescMax :");
		pw.println(fileDescMax);

		pw.print("OpenfileDescCnt :");
		pw.println(openFileDescCount);
		return sw.toString();
	}

	@Override
	public byte[] toBytes() {
		// Writes a length prefix holding the content's character count, then the content bytes.
		// The line is ASCII, so under an ASCII-compatible default charset the count equals the
		// byte length. On an exception the trace is printed and any bytes already written are
		// returned.
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		try {
			int size = getContent().length();
			// length
			ConvUtil.writeIntToBytes(baos, size);
			// content
			ConvUtil.writeWithNull(baos, this.getContent().getBytes(), size);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return baos.toByteArray();
	}

	@Override
	public String getContent() {
		return buffer.toString();
	}

	public int getCpuCount() {
		return cpuCount;
	}

	/**
	 * Widens the float set by the last update; the value is what btyeTomb produced, not a byte
	 * count.
	 */
	public double getPhysicalMemorySize() {
		return (double) physicalMemorySize;
	}

	public void writeTo(CommonByteArrayOutput pw) throws IOException {
		// After the flag come pid and cpuCount as decimals, then eight floats from
		// virtualMemorySize through systemLoadAverage, then the two descriptor counts as decimals;
		// a reader must read them in this order.
		pw.writeBoolean(Config.wasjmxOSTrace);
		if (Config.wasjmxOSTrace) {
			pw.writeDecimal(pid).writeDecimal((long) cpuCount).writeFloat(virtualMemorySize).writeFloat(physicalMemorySize).writeFloat(physicalMemoryFree).writeFloat(swapSize).writeFloat(swapFree)
					.writeFloat(processCpuLoad).writeFloat(systemCpuLoad).writeFloat(systemLoadAverage).writeDecimal(fileDescMax).writeDecimal(openFileDescCount);
		}
	}

}
