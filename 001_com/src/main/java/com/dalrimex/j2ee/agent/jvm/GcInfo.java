/*
 * Works out which garbage collectors, GC log location and heap-dump settings the running JVM uses,
 * from its launch arguments and environment variables, and publishes the result on
 * CommonMonitorThread.WasInfo as strings and Y/N flags. update() drives everything: the argument
 * scan fills gcPolicyMap and the field group for the vendor, then the vendor's environment reader
 * adds heap-dump flags, and only then are getGcModes and the flag getters read. Config.isHotSpot
 * and Config.isIBM pick the HotSpot or IBM field group in every step. gcPolicyMap is never
 * cleared, so a second update keeps entries from the first.
 */
package com.dalrimex.j2ee.agent.jvm;

import com.dalrimex.j2ee.agent.jmx.entity.HotSpotJVMOption;
import com.dalrimex.j2ee.agent.jmx.entity.IBMJVMOption;
import com.dalrimex.j2ee.agent.config.Config;
import com.dalrimex.j2ee.agent.log.Logger;
import com.dalrimex.j2ee.agent.thread.CommonMonitorThread;
import com.dalrimex.j2ee.agent.util.Util;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.management.ManagementFactory;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class GcInfo extends AbstractStats {
	/**
	 * Created during class initialisation, so getInstance hands out this shared object rather than
	 * building a new one.
	 */
	private static final GcInfo instance = new GcInfo();

	// IBM JVM
	private boolean ibmHeapDump1 = false;
	private boolean ibmHeapDump2 = false;
	private boolean ibmHeapDumpOutOfMemory = false;
	/**
	 * "Unknown" marks a value not found yet; setHotSpotHeapDumpOptions tests for this exact string
	 * before falling back to user.dir.
	 */
	private String ibmHeapDumpDir = "Unknown";
	private String ibmGcDir = "Unknown";
	private String ibmGcFilePath = "Unknown";

	// GC log flag (both JVMs) and HotSpot JVM
	private boolean gcLogEnabled = false;
	private boolean hotSpotHeapDump = false;
	private boolean hotSpotHeapDumpOnly = false;
	private boolean hotSpotHeapDumpOnOutOfMemory = false;
	private boolean hotSpotHeapDumpOnCtrBreak = false;
	private String hotSpotHeapDumpDir = "Unknown";
	private String hotSpotGcDir = "Unknown";
	private String hotSpotGcFilePath = "Unknown";

	/**
	 * For HotSpot the key is the option name and the value the display name, e.g. UseParallelGC
	 * maps to ParallelGC; for IBM each policy maps to itself. HashMap iteration order decides the
	 * order of names that getGcModes joins.
	 */
	private Map gcPolicyMap = new HashMap();

	private GcInfo() {
	}

	public static GcInfo getInstance() {
		if (instance == null)
			return new GcInfo();
		return instance;
	}

	/**
	 * The order of steps matters: arguments are parsed first so HeapDumpPath is known before the
	 * HotSpot env reader checks for "Unknown", and getGcModes runs before isHeapDumpOnOutOfMemory
	 * because it can clear hotSpotHeapDumpOnOutOfMemory.
	 */
	public void update() {
		logJvmInputArguments();
		logOsEnvironment();

		if (Config.isIBM)
			setIbmHeapDumpOptions();
		else
			setHotSpotHeapDumpOptions();

		Logger.info(toString());

		CommonMonitorThread.WasInfo.gcModes = getGcModes();

		// The directory is null when the GC file path has no directory part (e.g. a value of
		// gc.log, whose File.getParent is null); then neither isGcLog nor gcLogDir is written.
		if (getGcLogDir() != null) {
			CommonMonitorThread.WasInfo.isGcLog = this.gcLogEnabled ? "Y" : "N";
			CommonMonitorThread.WasInfo.gcLogDir = getGcLogDir();
		}

		CommonMonitorThread.WasInfo.isSingalHeapDump = isSingleHeapDump() ? "Y" : "N";
		CommonMonitorThread.WasInfo.isHeapDumpOnOutOfMemoy = isHeapDumpOnOutOfMemory() ? "Y" : "N";

		if (getHeapDumpDir() != null)
			CommonMonitorThread.WasInfo.heapDumpDir = getHeapDumpDir();
	}

	/**
	 * Reads only the flag for the current vendor; returns false when neither Config flag is set.
	 */
	private boolean isHeapDumpOnOutOfMemory() {
		if (Config.isHotSpot && this.hotSpotHeapDumpOnOutOfMemory) {
			return true;
		}

		if (Config.isIBM && this.ibmHeapDumpOutOfMemory) {
			return true;
		}

		return false;

	}

	/**
	 * HotSpot counts as on if any of its three dump flags is set, IBM if either of its two.
	 */
	private boolean isSingleHeapDump() {
		if ((Config.isHotSpot)
				&& ((this.hotSpotHeapDump) || (this.hotSpotHeapDumpOnly) || (this.hotSpotHeapDumpOnCtrBreak))) {
			return true;
		}

		if ((Config.isIBM) && ((this.ibmHeapDump1) || (this.ibmHeapDump2))) {
			return true;
		}

		return false;
	}

	/**
	 * Builds the collector label. With entries, IBM takes the value of the last key iterated, and
	 * HotSpot joins all values with '|', e.g. ParNewGC and ConcMarkSweepGC give
	 * "ParNewGC|ConcMarkSweepGC" in iteration order. With no entries it reports a default chosen
	 * from the JDK and CPU flags, and "NONE" when no branch applies.
	 */
	private String getGcModes() {
		String gcModes = "NONE";

		if (this.gcPolicyMap.size() > 0) {

			Set keyset = this.gcPolicyMap.keySet();
			int index = 0;

			int sizeOfMap = keyset.size();
			for (String key : (Set<String>) keyset) {

				// Side effect: a CMS entry clears hotSpotHeapDumpOnOutOfMemory, which update reads
				// after this call.
				if (key.equals("UseConcMarkSweepGC"))
					this.hotSpotHeapDumpOnOutOfMemory = false;

				if (Config.isIBM)
					gcModes = (String) this.gcPolicyMap.get(key);

				if (Config.isHotSpot) {
					// The upper bound holds for every index the loop reaches, so in effect a '|'
					// is placed before each value after the first.
					if ((index > 0) && (index <= sizeOfMap - 1)) {
						gcModes = new StringBuilder(String.valueOf(gcModes)).append("|").toString();
					}

					// At index 0 the initial "NONE" is dropped, so the label starts with the first
					// value.
					gcModes = new StringBuilder(index > 0 ? gcModes : "").append((String) this.gcPolicyMap.get(key))
							.toString();
				}
				index++;
			}

			return gcModes;

		} else if (this.gcPolicyMap.size() == 0) {
			// no GC option given: report the JVM's default collector
			if (Config.isIBM) {
				if (Config.isJDK78)
					gcModes = "gencon";
				else
					gcModes = "optthruput";
			}

			if (Config.isHotSpot) {
				if (Config.isJDK5678) {
					// Two or more CPUs give ParallelGC, e.g. 4 gives ParallelGC and 1 gives
					// SerialGC.
					if (SystemStats.getInstance().getCpuCount() >= 2)
						gcModes = "ParallelGC";
					else {
						gcModes = "SerialGC";
					}
				}
			}
		}

		return gcModes;
	}

	/**
	 * An environment variable counts only when it equals exactly "1". These checks only switch
	 * flags on, so flags already set from the arguments stay set.
	 */
	private void setHotSpotHeapDumpOptions() {
		try {
			String envEnableCrtBreak = System.getenv(HotSpotJVMOption.EnvJavaBinaryHeapDump.toString());
			String envHeapDump = System.getenv(HotSpotJVMOption.EnvJavaHeapDump.toString());
			String envHeapDumpOnly = System.getenv(HotSpotJVMOption.EnvJavaHeapDumpOnly.toString());

			if ((envEnableCrtBreak != null) && (envEnableCrtBreak.equals("1"))) {
				this.hotSpotHeapDumpOnCtrBreak = true;
			}

			if ((envHeapDump != null) && (envHeapDump.equals("1"))) {
				this.hotSpotHeapDump = true;
			}

			if ((envHeapDumpOnly != null) && (envHeapDumpOnly.equals("1"))) {
				this.hotSpotHeapDumpOnly = true;
			}

			// A ctrl-break dump with no HeapDumpPath argument gets user.dir as its directory, with
			// "Unknown" passed as the default.
			if ((this.hotSpotHeapDumpOnCtrBreak) && (this.hotSpotHeapDumpDir.equals("Unknown")))
				this.hotSpotHeapDumpDir = Util.getSystemProperties("user.dir", "Unknown");
		} catch (Exception e) {
			Logger.error(new StringBuilder("setHotSpotHeapDumpOption:").append(e.getMessage()).toString());
		}
	}

	/**
	 * Unlike the HotSpot reader, these values go through Boolean.parseBoolean and can set a flag
	 * to false: "TRUE" gives true, while "1" or "yes" give false. With no directory variable the
	 * dump directory becomes user.dir.
	 */
	private void setIbmHeapDumpOptions() {
		try {
			String key = null;
			String value = null;

			key = IBMJVMOption.EnvHeapDump1.toString();
			value = System.getenv(key);

			String envHeapDump2 = System.getenv(IBMJVMOption.EnvHeapDump2.toString());
			String envHeapDumpOutOfMemory = System.getenv(IBMJVMOption.EnvHeapDumpOutOfMemory.toString());
			String envHeapDumpDir = System.getenv(IBMJVMOption.EnvHeapDumpDir.toString());

			if (value != null) {
				this.ibmHeapDump1 = Boolean.parseBoolean(value.toLowerCase());
			}
			if (envHeapDump2 != null) {
				this.ibmHeapDump2 = Boolean.parseBoolean(envHeapDump2.toLowerCase());
			}
			if (envHeapDumpOutOfMemory != null) {
				// parseBoolean ignores case, so leaving out toLowerCase here gives the same
				// result.
				this.ibmHeapDumpOutOfMemory = Boolean.parseBoolean(envHeapDumpOutOfMemory);
			}
			if (envHeapDumpDir != null)
				this.ibmHeapDumpDir = envHeapDumpDir;
			else
				this.ibmHeapDumpDir = Util.getSystemProperties("user.dir", "Unknown");
		} catch (Exception e) {
			Logger.error(new StringBuilder("setIBMHeapDumpOption:").append(e.getMessage()).toString());
		}
	}

	/**
	 * Logs only the variable names, one per line as "[NAME]", not their values.
	 */
	private void logOsEnvironment() {

		Map envMap = getEnvironment();
		Iterator iterator = envMap.keySet().iterator();
		StringBuffer envBuf = new StringBuffer();

		while (iterator.hasNext()) {
			String key = (String) iterator.next();
			envBuf.append(new StringBuilder("[").append(key).append("]").toString())
					.append("\n");
		}

		Logger.info(">>> OS Environment Parameter ");
		Logger.info(envBuf.toString());
	}

	/**
	 * Each argument is matched by substring against every option of the current vendor, so one
	 * argument can set several entries. Path fields take the value from the last matching
	 * argument, while boolean flags latch once true.
	 */
	private void logJvmInputArguments() {

		List argList = getInputArguments2();
		Iterator iterator = argList.iterator();
		StringBuffer argBuf = new StringBuffer();

		while (iterator.hasNext()) {
			String option = (String) iterator.next();
			argBuf.append(option).append("\n");

			if (Config.isHotSpot) {
				if (containsOption(option, HotSpotJVMOption.UseSerialGC.toString())) {
					this.gcPolicyMap.put("UseSerialGC", "SerialGC");
				}

				if (containsOption(option, HotSpotJVMOption.UseParallelGC.toString())) {
					this.gcPolicyMap.put("UseParallelGC", "ParallelGC");
				}

				if (containsOption(option, HotSpotJVMOption.UseParNewGC.toString())) {
					this.gcPolicyMap.put("UseParNewGC", "ParNewGC");
				}

				if (containsOption(option, HotSpotJVMOption.UseParallelOldGC.toString())) {
					this.gcPolicyMap.put("UseParallelOldGC", "ParallelCompactingGC");
				}

				if (containsOption(option, HotSpotJVMOption.UseConcMarkSweepGC.toString())) {
					this.gcPolicyMap.put("UseConcMarkSweepGC", "ConcMarkSweepGC");
				}

				if (containsOption(option, HotSpotJVMOption.IncGC.toString())) {
					this.gcPolicyMap.put("IncGc", "IncrementGC");
				}

				if (containsOption(option, HotSpotJVMOption.UseG1.toString())) {
					this.gcPolicyMap.put("UseG1GC", "G1GC");
				}

				// Null means the argument does not contain the option; a matching argument with
				// neither ':' nor '=' also gives null.
				String heapDumpPath = extractOptionValue(option, HotSpotJVMOption.HeapDumpPath.toString());
				if (heapDumpPath != null)
					this.hotSpotHeapDumpDir = heapDumpPath;

				String sunGcFilePath = extractOptionValue(option, HotSpotJVMOption.SunGcFilePath.toString());
				if (sunGcFilePath != null) {
					// getParent can return null here, which update checks through getGcLogDir.
					this.hotSpotGcDir = new File(sunGcFilePath).getParent();
					this.hotSpotGcFilePath = sunGcFilePath;
				}

				// When both GC file path forms match, the one found later in the scan wins.
				String hpGcFilePath = extractOptionValue(option, HotSpotJVMOption.HpGcFilePath.toString());
				if (hpGcFilePath != null) {
					this.hotSpotGcDir = new File(hpGcFilePath).getParent();
					this.hotSpotGcFilePath = hpGcFilePath;
				}

				if (!this.gcLogEnabled) {
					this.gcLogEnabled = containsOption(option, HotSpotJVMOption.GCConfig.toString());
				}

				if (!this.hotSpotHeapDump)
					this.hotSpotHeapDump = containsOption(option, HotSpotJVMOption.HeapDump.toString());
				if (!this.hotSpotHeapDumpOnly) {
					this.hotSpotHeapDumpOnly = containsOption(option, HotSpotJVMOption.HeapDumpOnly.toString());
				}

				if (!this.hotSpotHeapDumpOnOutOfMemory) {
					this.hotSpotHeapDumpOnOutOfMemory = containsOption(option,
							HotSpotJVMOption.HeapDumpOnOutOfmemoryError.toString());
				}

				if (!this.hotSpotHeapDumpOnCtrBreak) {
					this.hotSpotHeapDumpOnCtrBreak = containsOption(option,
							HotSpotJVMOption.HeapDumpOnCtrBreak.toString());
				}
			}

			if (Config.isIBM) {
				// Using the policy as its own key keeps one entry per distinct policy.
				String policy = extractOptionValue(option, IBMJVMOption.GcPolicy.toString());
				if (policy != null)
					this.gcPolicyMap.put(policy, policy);

				String ibmGcFilePath = extractOptionValue(option, IBMJVMOption.GcFilePath.toString());
				if (ibmGcFilePath != null) {
					this.ibmGcDir = new File(ibmGcFilePath).getParent();
					this.ibmGcFilePath = ibmGcFilePath;

				}

				if (!this.gcLogEnabled) {
					this.gcLogEnabled = containsOption(option, IBMJVMOption.GCConfig.toString());
				}
			}

		}

		Logger.info(">>> JVM Input Parameters");
		Logger.info(argBuf.toString());
	}

	/**
	 * A substring test, so the target can appear anywhere in the argument, not only as a whole
	 * option.
	 */
	private boolean containsOption(String option, String target) {
		if (option.indexOf(target) > -1)
			return true;
		return false;
	}

	// returns the text after the first ':' or, if present, after the first '=' of a matching option
	private String extractOptionValue(String option, String target) {
		String value = null;

		if (option.indexOf(target) > -1) {
			int optionLength = option.length();
			int index = -1;

			// Both separators are checked and '=' wins: "a:b=c" first gives "b=c" from ':' and
			// then "c" from '='.
			index = option.indexOf(":");
			if (index > -1)
				value = option.substring(index + 1, optionLength);
			index = option.indexOf("=");
			if (index > -1) {
				// The substring starts at the '=' itself, which Util.replace then removes.
				value = Util.replace(option.substring(index, optionLength), "=", "");
			}
		}
		return value;
	}

	/**
	 * Returns the JVM launch options from the RuntimeMXBean; arguments to the main method are not
	 * included.
	 */
	public List getInputArguments2() {
		return ManagementFactory.getRuntimeMXBean().getInputArguments();
	}

	public Map getEnvironment() {
		return System.getenv();
	}

	public byte[] toBytes() {
		return null;
	}

	public String getText() {
		return this.buffer.toString();
	}

	/**
	 * Multi-line dump of all fields and each gcPolicyMap entry, logged by update.
	 */
	public String toString() {
		StringWriter out = new StringWriter();
		PrintWriter writer = new PrintWriter(out);
		writer.print("ibmHeapDump1 :");
		writer.println(this.ibmHeapDump1);
		writer.print("ibmHeapDump2 :");
		writer.println(this.ibmHeapDump2);
		writer.print("ibmHeapDumpOutofMemory :");
		writer.println(this.ibmHeapDumpOutOfMemory);
		writer.print("ibmHeapDumpDir :");
		writer.println(this.ibmHeapDumpDir);
		writer.print("ibmGcDir :");
		writer.println(this.ibmGcDir);
		writer.print("ibmGcFilePath :");
		writer.println(this.ibmGcFilePath);

		writer.print("hotSpotHeapDump :");
		writer.println(this.hotSpotHeapDump);
		writer.print("hotSpotHeapDumpOnly :");
		writer.println(this.hotSpotHeapDumpOnly);
		writer.print("hotSpotHeapDumpOnOutOfMemory :");
		writer.println(this.hotSpotHeapDumpOnOutOfMemory);
		writer.print("hotSpotHeapDumpOnCtrBreak :");
		writer.println(this.hotSpotHeapDumpOnCtrBreak);
		writer.print("hotSpotHeapDumpDir :");
		writer.println(this.hotSpotHeapDumpDir);
		writer.print("hotSpotGcDir :");
		writer.println(this.hotSpotGcDir);
		writer.print("hotSpotGcFilePath :");
		writer.println(this.hotSpotGcFilePath);

		for (String key : (Set<String>) this.gcPolicyMap.keySet()) {
			writer.print("gcPolicyMap[");
			writer.print(key);
			writer.print("] : ");
			writer.println((String) this.gcPolicyMap.get(key));
		}

		return out.toString();
	}

	/**
	 * Any setup other than HotSpot, including neither Config flag set, returns the IBM field.
	 */
	public String getHeapDumpDir() {
		if (Config.isHotSpot)
			return this.hotSpotHeapDumpDir;
		else
			return this.ibmHeapDumpDir;
	}

	public String getGcLogDir() {
		if (Config.isHotSpot)
			return this.hotSpotGcDir;
		else
			return this.ibmGcDir;
	}

	/**
	 * Returns the first argument that starts with the prefix, or "" if none does; later matches
	 * are skipped once one is found.
	 */
	public String findArgumentWithPrefix(String prefix) {
		List argList = getInputArguments2();
		boolean exists = false;
		String value = "";
		for (String arg : (List<String>) argList) {
			if (!exists) {
				exists = arg.startsWith(prefix);
				if (exists)
					value = arg;
			}
		}
		return value;
	}
}
