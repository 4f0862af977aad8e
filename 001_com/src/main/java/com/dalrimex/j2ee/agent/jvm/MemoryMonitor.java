/*
 * Samples the JVM's memory pools and garbage collectors through the platform management beans. It
 * turns them into a length-prefixed binary record set and a matching text buffer. update() must
 * run first so the JVM and OS flags are set and the inherited buffer is reset. toBytes() then
 * calls collectPoolStats(), which builds one list per pool, and passes seven named pools, or
 * placeholders, to writePoolStats(), which writes each record and appends it to the buffer that
 * getText() returns. The static summary methods format heap and non-heap usage on their own,
 * without this state.
 */
package com.dalrimex.j2ee.agent.jvm;

import com.dalrimex.j2ee.agent.config.Config;
import com.dalrimex.j2ee.agent.jmx.entity.IBMMemory;
import com.dalrimex.j2ee.agent.jmx.entity.HotSpotMemory;
import com.dalrimex.j2ee.agent.log.Console;
import com.dalrimex.j2ee.agent.log.Logger;
import com.dalrimex.j2ee.agent.thread.CommonMonitorThread;
import com.dalrimex.j2ee.agent.util.ByteUtil;
import com.dalrimex.j2ee.agent.util.NumberFormatUtil;
import com.dalrimex.j2ee.agent.util.Util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.management.GarbageCollectorMXBean;
import java.lang.management.ManagementFactory;
import java.lang.management.MemoryPoolMXBean;
import java.lang.management.MemoryType;
import java.lang.management.MemoryUsage;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;

public class MemoryMonitor extends AbstractStats {

	/**
	 * Eagerly created singleton; getInstance() hands out this object, so every caller shares its
	 * map, flags and buffer.
	 */
	private final static MemoryMonitor instance = new MemoryMonitor();

	protected int pendingFinalizeCount = 0;
	protected int totalPools = 0;
	/**
	 * Maps each pool name, after renaming, to a list of type, used MB and max-or-committed MB.
	 * When a collector matched, the list also holds that collector's name, collection time and
	 * collection count. It is rebuilt by each collectPoolStats call and edited in place by
	 * writePoolStats.
	 */
	Map memoryMap = new HashMap();

	// os info
	private String osName = "UnKown";
	private boolean isWindows = false;
	private boolean isNotWindows = false;

	// jvm info
	private String jvmName;
	/**
	 * Set by setJvmName; these pick the pool renaming and the pool order in toBytes, while
	 * collector matching in collectPoolStats reads Config.isHotSpot and Config.isIBM instead.
	 */
	private boolean isHotSpot = false;
	private boolean isIbm = false;
	private boolean unusedFlag = false;

	/**
	 * Static, so they are shared across instances and calls. Each pair keeps the values at list
	 * indexes 4 and 5 from the last write, so every record carries the change since the previous
	 * toBytes; starting at 0 makes the first write send the full totals.
	 */
	private static long lastHeapUsed = 0;
	private static long lastHeapCommitted = 0;
	private static long lastCopyUsed = 0;
	private static long lastCopyCommitted = 0;
	private static long lastOldUsed = 0;
	private static long lastOldCommitted = 0;
	private static long lastPermUsed = 0;
	private static long lastPermCommitted = 0;
	private static long lastEdenUsed = 0;
	private static long lastEdenCommitted = 0;
	private static long lastSurvivorUsed = 0;
	private static long lastSurvivorCommitted = 0;

	public static MemoryMonitor getInstance() {
		if (instance == null)
			return new MemoryMonitor();
		return instance;
	}

	@Override
	public void update() {
		// Clears the previous cycle's text before new records are appended; the two setters must
		// run before toBytes because it branches on the flags they set.
		resetBuffer();
		setOsName(CommonMonitorThread.WasInfo.osName);
		setJvmName(CommonMonitorThread.JdkInfo.type);
	}

	public Map collectPoolStats() {
		if (!memoryMap.isEmpty())
			memoryMap.clear();

		pendingFinalizeCount = ManagementFactory.getMemoryMXBean().getObjectPendingFinalizationCount();

		// Both maps are keyed by bean name, so if two beans share a name only the last one is
		// kept.
		Map pools = memoryPoolBeans();
		Map gcs = gcBeans();

		Set poolNames = pools.keySet();
		Set gcNames = gcs.keySet();

		this.totalPools = poolNames.size();

		try {
			Iterator poolItr = poolNames.iterator();
			while (poolItr.hasNext()) { // iterator mempool
				String poolName = (String) poolItr.next();
				List memUsage = new ArrayList();
				MemoryPoolMXBean mxPool = (MemoryPoolMXBean) pools.get(poolName);
				// An invalid pool gets no entry at all, so a later lookup for its name finds
				// nothing.
				if (!mxPool.isValid())
					continue;

				MemoryUsage memory = mxPool.getUsage();
				memUsage.add(mxPool.getType().toString());
				
				try {
					// getUsage can return null when the pool has become invalid since the check
					// above, in which case 0 is stored.
					if(memory != null ) memUsage.add(NumberFormatUtil.btyeTomb(memory.getUsed())); else  memUsage.add(0);
				} catch (Exception e) {
					memUsage.add(0);
				}

				try {
					if(memory != null){
						long max = memory.getMax(), committed = memory.getCommitted();
						// An undefined max is reported as -1, so committed is used instead; for
						// example max -1 and committed 64 MB stores 64 MB.
						memUsage.add(NumberFormatUtil.btyeTomb((max > 0) ? max : committed));
					}else{
						memUsage.add(0);
					}
				} catch (Exception e) {
					memUsage.add(0);
				}

				// Renames pools to a common prefix, for example "G1 Eden Space" becomes "PS Eden
				// Space", "CMS Old Gen" and "Par Survivor Space" become "PS Old Gen" and "PS
				// Survivor Space", and any name containing "Tenured" becomes the OLD name.
				if (isHotSpot) { // normalize pool names to the PS naming
					if (poolName.toUpperCase().startsWith("G1")) {
						int idx = poolName.indexOf("G1");
						if (idx > -1)
							poolName = "PS" + poolName.substring(idx + 2);
					}
					if (poolName.toUpperCase().indexOf("CMS") > -1) {
						int idx = poolName.toUpperCase().indexOf("CMS");
						if (idx > -1)
							poolName = "PS" + poolName.substring(idx + 3);
					}
					if (poolName.toUpperCase().indexOf("PAR") > -1) {
						int idx = poolName.toUpperCase().indexOf("PAR");
						if (idx > -1)
							poolName = "PS" + poolName.substring(idx + 3);
					}
					if (poolName.toUpperCase().indexOf("TENURED") > -1) {
						poolName = HotSpotMemory.OLD.toString();
					}
					// Remaining names other than the code cache get the prefix with a space, so
					// "Metaspace" becomes "PS Metaspace".
					if (poolName.indexOf("Code Cache") == -1 && !poolName.toUpperCase().startsWith("PS")) {
						poolName = "PS " + poolName;
					}
				}

				Iterator gcItr = gcNames.iterator();
				while (gcItr.hasNext()) { // iterator gc
					String gcName = (String) gcItr.next();
					GarbageCollectorMXBean mxGc = (GarbageCollectorMXBean) gcs.get(gcName);

					if (!mxGc.isValid())
						continue;

					// The s1 flags test the collector's name and the s2 flags test the pool's
					// name; a collector is attached to a pool only when both sides agree on minor
					// or major.
					boolean s1major = false, s1minor = false, s2major = false, s2minor = false;
					if (Config.isHotSpot) { // hotspot gc name
						s1major = (gcName.indexOf(HotSpotMemory.MAJOR1.toString()) > -1
								|| gcName.indexOf(HotSpotMemory.MAJOR2.toString()) > -1
								|| gcName.indexOf(HotSpotMemory.MAJOR3.toString()) > -1
								|| gcName.indexOf(HotSpotMemory.MAJOR4.toString()) > -1
								|| gcName.indexOf(HotSpotMemory.MAJOR5.toString()) > -1
								|| gcName.indexOf(HotSpotMemory.MAJOR6.toString()) > -1);
						s1minor = (gcName.indexOf(HotSpotMemory.MINOR1.toString()) > -1
								|| gcName.indexOf(HotSpotMemory.MINOR2.toString()) > -1
								|| gcName.indexOf(HotSpotMemory.MINOR3.toString()) > -1
								|| gcName.indexOf(HotSpotMemory.MINOR4.toString()) > -1
								|| gcName.indexOf(HotSpotMemory.MINOR5.toString()) > -1
								|| gcName.indexOf(HotSpotMemory.MINOR6.toString()) > -1);
						s2major = (poolName.indexOf(HotSpotMemory.MAJOR1.toString()) > -1
								|| poolName.indexOf(HotSpotMemory.MAJOR2.toString()) > -1
								|| poolName.indexOf(HotSpotMemory.MAJOR3.toString()) > -1
								|| poolName.indexOf(HotSpotMemory.MAJOR4.toString()) > -1
								|| poolName.indexOf(HotSpotMemory.MAJOR5.toString()) > -1
								|| poolName.indexOf(HotSpotMemory.MAJOR6.toString()) > -1);
						s2minor = (poolName.indexOf(HotSpotMemory.MINOR1.toString()) > -1
								|| poolName.indexOf(HotSpotMemory.MINOR2.toString()) > -1
								|| poolName.indexOf(HotSpotMemory.MINOR3.toString()) > -1
								|| poolName.indexOf(HotSpotMemory.MINOR4.toString()) > -1
								|| poolName.indexOf(HotSpotMemory.MINOR5.toString()) > -1
								|| poolName.indexOf(HotSpotMemory.MINOR6.toString()) > -1);
					} else if (Config.isIBM) { // ibm gc name
						s1major = (gcName.indexOf(IBMMemory.MAJOR1.toString()) > -1
								|| gcName.indexOf(IBMMemory.MAJOR2.toString()) > -1
								|| gcName.indexOf(IBMMemory.MAJOR3.toString()) > -1
								|| gcName.indexOf(IBMMemory.HEAP.toString()) > -1);
						// On IBM only the collector side is tested for minor, so s2minor stays
						// false there.
						s1minor = gcName.indexOf(IBMMemory.MINOR1.toString()) > -1;
						s2major = (poolName.indexOf(IBMMemory.MAJOR1.toString()) > -1
								|| poolName.indexOf(IBMMemory.MAJOR2.toString()) > -1
								|| poolName.indexOf(IBMMemory.MAJOR3.toString()) > -1
								|| poolName.indexOf(IBMMemory.HEAP.toString()) > -1);
					}

					if (Config.isHotSpot) { // hotspot version
						if (s2minor && s1minor) {
							memUsage.add(gcName);
							Long v = new Long(mxGc.getCollectionTime());
							// Negative time or count is stored as 0, so the list holds a
							// non-negative long at indexes 4 and 5.
							memUsage.add(v > 0 ? v.longValue() : 0);

							v = new Long(mxGc.getCollectionCount());
							memUsage.add(v > 0 ? v.longValue() : 0);
						} else if (s2major && s1major) {
							memUsage.add(gcName);
							Long v = new Long(mxGc.getCollectionTime());
							memUsage.add(v > 0 ? v.longValue() : 0);

							v = new Long(mxGc.getCollectionCount());
							memUsage.add(v > 0 ? v.longValue() : 0);
						} else {
							continue;
						}
					} else if (Config.isIBM) { // IBM version
						if (s1minor) {
							// The first IBM minor collector creates a single COPY entry with zero
							// sizes and its own time and count; later pools skip it because the
							// key already exists.
							if (!this.memoryMap.containsKey(IBMMemory.COPY.toString())) {
								List copyList = new ArrayList();
								copyList.add(IBMMemory.COPY.toString());
								copyList.add(new Integer(0));
								copyList.add(new Integer(0));
								copyList.add(gcName);

								Long v = new Long(mxGc.getCollectionTime());
								copyList.add(v > 0 ? v.longValue() : 0);

								v = new Long(mxGc.getCollectionCount());
								copyList.add(v > 0 ? v.longValue() : 0);

								this.memoryMap.put(IBMMemory.COPY.toString(), copyList);
							}
							// a pool can still get the entries of a later major collector
							continue;
						} else {
							if (s2major && s1major) {
								memUsage.add(gcName);
								Long v = new Long(mxGc.getCollectionTime());
								memUsage.add(v > 0 ? v.longValue() : 0);

								v = new Long(mxGc.getCollectionCount());
								memUsage.add(v > 0 ? v.longValue() : 0);
							} else {
								continue;
							}
						}
					} else {
						continue;
					}
					// Only the first collector that matches is kept for a pool. Non-matching
					// collectors and the IBM minor collector skip this line via continue.
					break;
				} // gcItr end

				// If two pools normalize to the same name, the one iterated later overwrites the
				// earlier entry.
				this.memoryMap.put(poolName, memUsage);
			}
		} catch (Exception e) {
			Logger.error(Util.excpetionToStacktraceString(e));
		}

		return memoryMap;
	}

	protected Map memoryPoolBeans() {
		Map ret = new HashMap();
		List list = ManagementFactory.getMemoryPoolMXBeans();
		Iterator itr = list.iterator();
		while (itr.hasNext()) {
			MemoryPoolMXBean mbean = (MemoryPoolMXBean) itr.next();
			ret.put(mbean.getName(), mbean);
		}
		return ret;
	}

	protected Map gcBeans() {
		Map ret = new HashMap();
		List list = ManagementFactory.getGarbageCollectorMXBeans();
		Iterator itr = list.iterator();
		while (itr.hasNext()) {
			GarbageCollectorMXBean bean = (GarbageCollectorMXBean) itr.next();
			ret.put(bean.getName(), bean);
		}
		return ret;
	}

	@Override
	public byte[] toBytes() {
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		// With memory tracing off, two zero ints are written and no pool records follow.
		if (!Config.wasjmxMemoryTrace) {
			try {
				ByteUtil.writeInt(os, 0);
				ByteUtil.writeInt(os, 0);
			} catch (Exception ignore) {
			}
			return os.toByteArray();
		}
		try {
			ByteUtil.writeInt(os, pendingFinalizeCount);
			// Seven is the number of writePoolStats calls in each branch below, so adding or
			// removing a call means changing this count.
			ByteUtil.writeInt(os, 7);

			Map m = collectPoolStats();
			if (isHotSpot) {
				writePoolStats(m, HotSpotMemory.EDEN.toString(), os);
				writePoolStats(m, HotSpotMemory.SURVISOR.toString(), os);
				writePoolStats(m, HotSpotMemory.OLD.toString(), os);
				writePoolStats(m, HotSpotMemory.PERM.toString(), os);
				writePoolStats(m, HotSpotMemory.CACHE.toString(), os);
				// A null name writes a placeholder "UNKOWN" record, which keeps the record count
				// at seven.
				writePoolStats(m, null, os);
				writePoolStats(m, null, os);
			} else if (isIbm) {
				writePoolStats(m, IBMMemory.HEAP.toString(), os);
				// The COPY entry is written only when Config.isJDK78 is set; otherwise its slot
				// gets a placeholder.
				if (Config.isJDK78) {
					writePoolStats(m, IBMMemory.COPY.toString(), os);
				} else {
					writePoolStats(m, null, os);
				}

				writePoolStats(m, null, os);
				writePoolStats(m, IBMMemory.MISC.toString(), os);
				writePoolStats(m, IBMMemory.DATACACHE.toString(), os);
				writePoolStats(m, IBMMemory.CODECACHE.toString(), os);
				writePoolStats(m, IBMMemory.CLASS_STORRAGE.toString(), os);
			} else {
				writePoolStats(m, null, os);
				writePoolStats(m, null, os);
				writePoolStats(m, null, os);
				writePoolStats(m, null, os);
				writePoolStats(m, null, os);
				writePoolStats(m, null, os);
				writePoolStats(m, null, os);
			}
		} catch (Exception e) {
			Logger.info(Util.excpetionToStacktraceString(e));
		}
		return os.toByteArray();
	}

	private void writePoolStats(Map map, String poolName, ByteArrayOutputStream os) throws IOException {
		StringBuffer sb = new StringBuffer();
		// Indexes 4 and 5 are where collectPoolStats stores the collector's time and count, so
		// these are the values turned into deltas.
		int usedIndex = 4, committedIndex = 5;
		long heapUsed = 0, heapCommitted = 0, curHeapUsed = 0, curHeapCommitted = 0;
		if (poolName != null) {
			try {
				// An absent pool leaves sb empty, so a zero length is written and nothing is added
				// to the buffer.
				if (map.containsKey(poolName)) {
					List l = (List) map.get(poolName);
					if (IBMMemory.HEAP.toString().equals(poolName)) {
						heapUsed = ((Long) l.get(usedIndex)).longValue();
						heapCommitted = ((Long) l.get(committedIndex)).longValue();
						// For example, a stored value of 1500 with 1200 from the previous call
						// writes 300 and remembers 1500.
						curHeapUsed = heapUsed - lastHeapUsed;
						curHeapCommitted = heapCommitted - lastHeapCommitted;
						// These set calls change the list held in memoryMap, so toString
						// afterwards shows the deltas rather than the totals.
						l.set(usedIndex, curHeapUsed);
						l.set(committedIndex, curHeapCommitted);
						lastHeapUsed = heapUsed;
						lastHeapCommitted = heapCommitted;
					} else if (IBMMemory.COPY.toString().equals(poolName)) {
						heapUsed = ((Long) l.get(usedIndex)).longValue();
						heapCommitted = ((Long) l.get(committedIndex)).longValue();
						curHeapUsed = heapUsed - lastCopyUsed;
						curHeapCommitted = heapCommitted - lastCopyCommitted;
						l.set(usedIndex, curHeapUsed);
						l.set(committedIndex, curHeapCommitted);
						lastCopyUsed = heapUsed;
						lastCopyCommitted = heapCommitted;
					} else if (HotSpotMemory.OLD.toString().equals(poolName)) {
						heapUsed = ((Long) l.get(usedIndex)).longValue();
						heapCommitted = ((Long) l.get(committedIndex)).longValue();
						curHeapUsed = heapUsed - lastOldUsed;
						curHeapCommitted = heapCommitted - lastOldCommitted;
						l.set(usedIndex, curHeapUsed);
						l.set(committedIndex, curHeapCommitted);
						lastOldUsed = heapUsed;
						lastOldCommitted = heapCommitted;
					} else if (HotSpotMemory.PERM.toString().equals(poolName)) {
						heapUsed = ((Long) l.get(usedIndex)).longValue();
						heapCommitted = ((Long) l.get(committedIndex)).longValue();
						curHeapUsed = heapUsed - lastPermUsed;
						curHeapCommitted = heapCommitted - lastPermCommitted;
						l.set(usedIndex, curHeapUsed);
						l.set(committedIndex, curHeapCommitted);
						lastPermUsed = heapUsed;
						lastPermCommitted = heapCommitted;
					} else if (HotSpotMemory.EDEN.toString().equals(poolName)) {
						heapUsed = ((Long) l.get(usedIndex)).longValue();
						heapCommitted = ((Long) l.get(committedIndex)).longValue();
						curHeapUsed = heapUsed - lastEdenUsed;
						curHeapCommitted = heapCommitted - lastEdenCommitted;
						l.set(usedIndex, curHeapUsed);
						l.set(committedIndex, curHeapCommitted);
						lastEdenUsed = heapUsed;
						lastEdenCommitted = heapCommitted;
					} else if (HotSpotMemory.SURVISOR.toString().equals(poolName)) {
						heapUsed = ((Long) l.get(usedIndex)).longValue();
						heapCommitted = ((Long) l.get(committedIndex)).longValue();
						curHeapUsed = heapUsed - lastSurvivorUsed;
						curHeapCommitted = heapCommitted - lastSurvivorCommitted;
						l.set(usedIndex, curHeapUsed);
						l.set(committedIndex, curHeapCommitted);
						lastSurvivorUsed = heapUsed;
						lastSurvivorCommitted = heapCommitted;
					}

					// The record is the pool name followed by each list element, comma-separated,
					// e.g. name,type,used,max,collector,time,count.
					sb.append(poolName);
					Iterator lit = l.iterator();
					while (lit.hasNext()) {
						sb.append(",").append(lit.next());
					}
					this.buffer.append(sb.toString()).append("\n");

					if (Console.isDebug()) {
						Logger.debug(sb.toString());
					}
				}
			} catch (Exception e) {
				// A list with only three entries, where no collector matched, throws on get(4) and
				// lands here. The fallback record is written to the stream but not to the buffer,
				// and the stored previous values are left unchanged.
				Logger.error(Util.excpetionToStacktraceString(e));
				sb.append(poolName + ",0,0,0,0,0,0");
			}
		} else {
			sb.append("UNKOWN,0,0,0,0,0,0");
		}
		// The length prefix is the character count of the record, followed by the record's bytes
		// passed to writePadded with that length.
		int len = sb.length();
		ByteUtil.writeInt(os, len);
		ByteUtil.writePadded(os, sb.toString().getBytes(), len);
	}

	@Override
	public String getText() {
		return buffer.toString();
	}

	@Override
	public String toString() {
		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw);
		pw.print("memoryPendingCnt :");
		pw.println(pendingFinalizeCount);
		pw.print("memoryTotal :");
		pw.println(totalPools);

		// Lists whatever the last collectPoolStats left, including any deltas written into it by
		// writePoolStats.
		if (memoryMap != null) {
			Set set = memoryMap.keySet();
			Iterator itr = set.iterator();
			int idx = 0;
			while (itr.hasNext()) {
				String key = (String) itr.next();
				pw.print("memoryMap[");
				pw.print(key);
				pw.print("] : ");
				pw.println(memoryMap.get(key));
				idx++;
			}
		} else {
			pw.print("memoryMap = null");
		}
		return sw.toString();
	}

	public int getTotalPools() {
		return totalPools;
	}

	// JVM ==========================================================
	public void setJvmName(String name) {
		jvmName = name;
		// Any name not starting with "IBM" is treated as HotSpot; a null name throws
		// NullPointerException.
		if (jvmName.startsWith("IBM")) {
			isHotSpot = false;
			isIbm = true;
		} else {
			isHotSpot = true;
			isIbm = false;
		}
	}

	// OS ===========================================================
	public void setOsName(String name) {
		osName = name;
		// Any name not starting with "Windows" sets the non-Windows flag; a null name throws
		// NullPointerException.
		if (osName.startsWith("Windows")) {
			isWindows = true;
			isNotWindows = false;
		} else {
			isWindows = false;
			isNotWindows = true;
		}
	}

	public static MemoryUsage heapUsage() {
		return ManagementFactory.getMemoryMXBean().getHeapMemoryUsage();
	}

	public static MemoryUsage nonHeapUsage() {
		return ManagementFactory.getMemoryMXBean().getNonHeapMemoryUsage();
	}

	public static String summary() {
		StringBuffer sb = new StringBuffer();

		sb.append("\n\tHeap Summary Info : ").append(formatUsage(heapUsage()));
		sb.append("\n\t").append("Non-Heap Summary Info : ").append(formatUsage(nonHeapUsage()));
		return sb.toString();
	}

	public static String formatUsage(MemoryUsage memoryUsage) {
		StringBuffer sb = new StringBuffer();

		long max = memoryUsage.getMax(), used = memoryUsage.getUsed(), committed = memoryUsage.getCommitted();
		// Negative used or committed counts as 0, and a max that is zero or undefined falls back
		// to committed, so the percentage never divides by a non-positive max.
		used = (used > 0 ? used : 0);
		committed = (committed > 0 ? committed : 0);
		max = (max > 0 ? max : committed);
		// formatting
		sb.append(NumberFormatUtil.formatDecimal(NumberFormatUtil.btyeTomb(max))).append("MB");
		sb.append(",  ");
		// Example: max undefined, committed 256 MB and used 64 MB gives max 256 MB and 25% used.
		if (used > 0 && max > 0) {
			sb.append(NumberFormatUtil.formatDecimal((((double) used / (double) max) * 100D))).append("% Used");
		} else {
			sb.append("0% Used");
		}
		sb.append("\t[");
		sb.append("  Used ").append(NumberFormatUtil.formatDecimal(NumberFormatUtil.btyeTomb(used))).append("MB");
		sb.append(", Allocated ").append(NumberFormatUtil.formatDecimal(NumberFormatUtil.btyeTomb(committed))).append("MB");
		sb.append(", Total ").append(NumberFormatUtil.formatDecimal(NumberFormatUtil.btyeTomb(max))).append("MB");
		sb.append(" ]");

		return sb.toString();
	}

	public static String detailedSummary() {
		StringBuffer sb = new StringBuffer();
		// If any step throws, for example a pool whose usage is null, the text built so far is
		// returned.
		try {
			sb.append("\nHeap Summary Info : ").append(formatUsage(heapUsage()));

			List list = ManagementFactory.getMemoryPoolMXBeans();
			ListIterator itr = list.listIterator();
			while (itr.hasNext()) {
				MemoryPoolMXBean pool = (MemoryPoolMXBean) itr.next();
				if (pool.getType() == MemoryType.HEAP) {
					String poolName = pool.getName();
					MemoryUsage memoryUsage = pool.getUsage();
					sb.append("\n\t").append(poolName).append("\t:").append(formatUsage(memoryUsage));
				}
			}

			sb.append("\n").append("Non-Heap Summary Info : ").append(formatUsage(nonHeapUsage()));

			// Second pass over the same bean list, this time keeping only non-heap pools.
			itr = list.listIterator();
			while (itr.hasNext()) {
				MemoryPoolMXBean pool = (MemoryPoolMXBean) itr.next();
				if (pool.getType() == MemoryType.NON_HEAP) {
					String poolName = pool.getName();
					MemoryUsage memoryUsage = pool.getUsage();
					sb.append("\n\t").append(poolName).append("\t:").append(formatUsage(memoryUsage));
				}
			}

		} catch (Exception ignore) {
		}
		return sb.toString();
	}

}
