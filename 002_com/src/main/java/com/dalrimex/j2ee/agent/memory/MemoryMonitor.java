/*
 * Samples the JVM's memory pools and garbage collectors through the platform management beans and
 * writes them into a binary packet. collectMemoryStats rebuilds the shared memoryMap on each call.
 * It keys each valid pool by a name that is normalized on HotSpot, and lists its type, used bytes
 * and size plus the time and count of one matching collector. writeMemoryStats calls
 * collectMemoryStats and then writeRegion for a fixed set of region names chosen by vendor;
 * writeRegion turns cumulative collector time and count into changes, kept in static fields across
 * calls. update must run before writeMemoryStats, because it sets the vendor flags that pick the
 * region set and the name normalization. The static helpers build readable heap and non-heap
 * summaries without touching this state.
 */
package com.dalrimex.j2ee.agent.memory;

import com.dalrimex.j2ee.agent.config.Config;
import com.dalrimex.j2ee.agent.log.Logger;
import com.dalrimex.j2ee.agent.jmx.entity.HotSpotMemory;
import com.dalrimex.j2ee.agent.jmx.entity.IBMMemory;
import com.dalrimex.j2ee.agent.thread.CommonMonitorThread;
import com.dalrimex.j2ee.agent.util.NumberFormatUtil;
import com.dalrimex.j2ee.agent.util.Util;
import com.dalrimex.j2ee.common.util.CommonByteArrayOutput;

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

public class MemoryMonitor extends MonitorBase {

	/**
	 * Created at class load and handed out by getInstance; the constructor stays public, so other
	 * instances can exist, but all of them share the static last* values that writeRegion uses for
	 * deltas.
	 */
	private static final MemoryMonitor instance = new MemoryMonitor();

	/**
	 * Read from the memory bean on every collectMemoryStats call; writeMemoryStats sends it and
	 * toString prints it.
	 */
	protected int pendingFinalizationCount = 0;
	/**
	 * Number of distinct pool names from getPoolBeans, taken before invalid pools are skipped, so
	 * it can exceed the number of pool entries in memoryMap.
	 */
	protected int poolCount = 0;
	/**
	 * Cleared and refilled by every collectMemoryStats call and returned by reference, so a map a
	 * caller holds changes on the next call; writeRegion also rewrites lists inside it.
	 */
	Map memoryMap = new HashMap();
	private String osName = "UnKown";
	private boolean isWindows = false;
	private boolean isNotWindows = false;
	private String vendorName;
	/**
	 * isHotSpot and isIbm are set together by setVendorName and stay false until it runs; they
	 * decide pool-name normalization and which region set writeMemoryStats sends.
	 */
	private boolean isHotSpot = false;
	private boolean isIbm = false;
	private boolean initialized = false;

	/**
	 * Despite the Used and Committed names, each pair holds the collector time and count (list
	 * entries 4 and 5) that writeRegion last saw for one region; being static, they carry over
	 * across calls and instances.
	 */
	private static long lastHeapUsed = 0L;
	private static long lastHeapCommitted = 0L;
	private static long lastCopyUsed = 0L;
	private static long lastCopyCommitted = 0L;
	private static long lastOldUsed = 0L;
	private static long lastOldCommitted = 0L;
	private static long lastPermUsed = 0L;
	private static long lastPermCommitted = 0L;
	private static long lastEdenUsed = 0L;
	private static long lastEdenCommitted = 0L;
	private static long lastSurvivorUsed = 0L;
	private static long lastSurvivorCommitted = 0L;

	public MemoryMonitor() {
		super();
	}

	/**
	 * Returns the instance built when the class was loaded.
	 */
	public static MemoryMonitor getInstance() {
		if (instance == null)
			return new MemoryMonitor();

		return instance;
	}

	@Override
	public void update() {
		reset();
		setOsName(CommonMonitorThread.WasInfo.osName);
		setVendorName(CommonMonitorThread.JdkInfo.type);
	}

	/**
	 * Builds one list per valid pool: type, used, size, and, when a collector matches, collector
	 * name, time and count. Pools are visited in HashMap order, and for each pool the collectors
	 * are scanned until the first match.
	 */
	public Map collectMemoryStats() {

		// Emptying the map first drops pools that are gone since the last call, and lets the IBM
		// branch add its synthetic COPY entry again once per call.
		if (!memoryMap.isEmpty()) {
			memoryMap.clear();
		}

		pendingFinalizationCount = ManagementFactory.getMemoryMXBean()
				.getObjectPendingFinalizationCount();
		Map pools = getPoolBeans();
		Map collectors = getCollectorBeans();

		Set poolsKeys = pools.keySet();
		Set collectorsKeys = collectors.keySet();

		poolCount = poolsKeys.size();
		try {
			for (Iterator iter = poolsKeys.iterator(); iter.hasNext();) {
				List memoryDataList = new ArrayList();
				String gcPool = iter.next().toString();
				MemoryPoolMXBean poolBean = (MemoryPoolMXBean) pools
						.get(gcPool);
				// An invalid pool gets no entry at all, so if its region is requested writeRegion
				// sends zeros for it.
				if (!poolBean.isValid()) {
					continue;
				}

				MemoryUsage usage = poolBean.getUsage();
				memoryDataList.add(poolBean.getType().toString());

				// A null usage or a failing getter still adds 0, so used always sits at index 1.
				long memoryUsed = 0;
				try {
					if (usage != null) {
						memoryUsed = usage.getUsed();
						memoryDataList.add(memoryUsed);
					} else {
						memoryDataList.add(memoryUsed);
					}
				} catch (Exception exception) {
					memoryDataList.add(memoryUsed);
				}

				// The stored size is max when max is positive, otherwise committed: max -1 with
				// committed 64 MB stores 64 MB, while max 512 MB stores 512 MB whatever is
				// committed.
				long memoryCommitted = 0;
				try {
					if (usage != null) {
						long memoryMax = usage.getMax();
						memoryCommitted = usage.getCommitted();
						memoryCommitted = (memoryMax > 0) ? memoryMax
								: memoryCommitted;
						memoryDataList.add(memoryCommitted);
					} else {
						memoryDataList.add(memoryCommitted);
					}
				} catch (Exception exception) {
					memoryDataList.add(0);
				}

				// Rewrites HotSpot pool names to a PS form so one pool kind gets the same key
				// under different collectors: "G1 Eden Space" becomes "PS Eden Space", "CMS Old
				// Gen" becomes "PS Old Gen", and "Par Survivor Space" becomes "PS Survivor Space".
				if (isHotSpot) {
					int position = 0;
					if (gcPool.toUpperCase().startsWith("G1") == true) {
						position = gcPool.indexOf("G1");
						if (position > -1) {
							gcPool = "PS" + gcPool.substring(position + 2);
						}
					}

					if (gcPool.toUpperCase().indexOf("CMS") > -1) {
						position = gcPool.toUpperCase().indexOf("CMS");
						if (position > -1) {
							gcPool = "PS" + gcPool.substring(position + 3);
						}
					}

					if (gcPool.toUpperCase().indexOf("PAR") > -1) {
						position = gcPool.toUpperCase().indexOf("PAR");
						if (position > -1) {
							gcPool = "PS" + gcPool.substring(position + 3);
						}
					}

					// A name containing TENURED in any case is replaced whole by
					// HotSpotMemory.OLD's text; the next step still adds the "PS " prefix to that
					// text unless it already starts with PS.
					if (gcPool.toUpperCase().indexOf("TENURED") > -1) {
						gcPool = HotSpotMemory.OLD.toString();
					}

					// Any other name gets a "PS " prefix, so "Metaspace" becomes "PS Metaspace";
					// the Code Cache test is case-sensitive, while the PS test is not.
					if (gcPool.indexOf("Code Cache") == -1
							&& gcPool.toUpperCase().startsWith("PS") == false) {
						gcPool = "PS " + gcPool;
					}
				}

				// Collectors are scanned in HashMap order; the first one that passes the vendor
				// test below supplies entries 3 to 5, and the break ends the scan.
				for (Iterator niter = collectorsKeys.iterator(); niter
						.hasNext();) {
					String gcName = niter.next().toString();
					GarbageCollectorMXBean collectorBean = (GarbageCollectorMXBean) collectors
							.get(gcName);
					if (!collectorBean.isValid()) {
						continue;
					}
					// This branch follows Config.isHotSpot, not the instance flag that drove the
					// renaming above.
					if (Config.isHotSpot) {
						// A pool and a collector match when both names contain one of the MINOR
						// markers, or failing that both contain one of the MAJOR markers; the
						// minor pairing is tested first.
						boolean gcNameContainsMajor = gcName
								.indexOf(HotSpotMemory.MAJOR1
										.toString()) > -1
								|| gcName
										.indexOf(HotSpotMemory.MAJOR2
												.toString()) > -1
								|| gcName
										.indexOf(HotSpotMemory.MAJOR3
												.toString()) > -1
								|| gcName
										.indexOf(HotSpotMemory.MAJOR4
												.toString()) > -1
								|| gcName
										.indexOf(HotSpotMemory.MAJOR5
												.toString()) > -1
								|| gcName
										.indexOf(HotSpotMemory.MAJOR6
												.toString()) > -1;

						boolean gcNameContainsMinor = gcName
								.indexOf(HotSpotMemory.MINOR1
										.toString()) > -1
								|| gcName
										.indexOf(HotSpotMemory.MINOR2
												.toString()) > -1
								|| gcName
										.indexOf(HotSpotMemory.MINOR3
												.toString()) > -1
								|| gcName
										.indexOf(HotSpotMemory.MINOR4
												.toString()) > -1
								|| gcName
										.indexOf(HotSpotMemory.MINOR5
												.toString()) > -1
								|| gcName
										.indexOf(HotSpotMemory.MINOR6
												.toString()) > -1;

						boolean gcPoolContainsMajor = gcPool
								.indexOf(HotSpotMemory.MAJOR1
										.toString()) > -1
								|| gcPool
										.indexOf(HotSpotMemory.MAJOR2
												.toString()) > -1
								|| gcPool
										.indexOf(HotSpotMemory.MAJOR3
												.toString()) > -1
								|| gcPool
										.indexOf(HotSpotMemory.MAJOR4
												.toString()) > -1
								|| gcPool
										.indexOf(HotSpotMemory.MAJOR5
												.toString()) > -1
								|| gcPool
										.indexOf(HotSpotMemory.MAJOR6
												.toString()) > -1;

						boolean gcPoolContainsMinor = gcPool
								.indexOf(HotSpotMemory.MINOR1
										.toString()) > -1
								|| gcPool
										.indexOf(HotSpotMemory.MINOR2
												.toString()) > -1
								|| gcPool
										.indexOf(HotSpotMemory.MINOR3
												.toString()) > -1
								|| gcPool
										.indexOf(HotSpotMemory.MINOR4
												.toString()) > -1
								|| gcPool
										.indexOf(HotSpotMemory.MINOR5
												.toString()) > -1
								|| gcPool
										.indexOf(HotSpotMemory.MINOR6
												.toString()) > -1;

						if ((gcPoolContainsMinor == true)
								&& (gcNameContainsMinor == true)) {
							memoryDataList.add(gcName);

							// getCollectionTime and getCollectionCount return -1 when undefined,
							// so non-positive values are stored as 0; the same clamp is used in
							// every branch.
							long collectionCount = collectorBean
									.getCollectionCount();
							long collectionTime = collectorBean
									.getCollectionTime();
							memoryDataList
									.add((collectionTime > 0) ? new Long(
											collectionTime).longValue() : 0L);
							memoryDataList
									.add((collectionCount > 0) ? new Long(
											collectionCount).longValue() : 0L);
							break;
						} else if ((gcPoolContainsMajor == true)
								&& (gcNameContainsMajor == true)) {
							memoryDataList.add(gcName);

							long collectionCount = collectorBean
									.getCollectionCount();
							long collectionTime = collectorBean
									.getCollectionTime();
							memoryDataList
									.add((collectionTime > 0) ? new Long(
											collectionTime).longValue() : 0L);
							memoryDataList
									.add((collectionCount > 0) ? new Long(
											collectionCount).longValue() : 0L);

							break;
						}
					} else if (Config.isIBM) {
						// On IBM the MAJOR markers or HEAP are checked on both names, but a
						// collector counts as minor through the single MINOR1 marker.
						boolean gcPoolContainsMajor = gcPool
								.indexOf(IBMMemory.MAJOR1.toString()) > -1
								|| gcPool.indexOf(IBMMemory.MAJOR2
										.toString()) > -1
								|| gcPool.indexOf(IBMMemory.MAJOR3
										.toString()) > -1
								|| gcPool.indexOf(IBMMemory.HEAP
										.toString()) > -1;

						boolean gcNameContainsMinor = gcName
								.indexOf(IBMMemory.MINOR1.toString()) > -1;

						boolean gcNameContainsMajor = gcName
								.indexOf(IBMMemory.MAJOR1.toString()) > -1
								|| gcName.indexOf(IBMMemory.MAJOR2
										.toString()) > -1
								|| gcName.indexOf(IBMMemory.MAJOR3
										.toString()) > -1
								|| gcName.indexOf(IBMMemory.HEAP
										.toString()) > -1;

						// A minor collector does not attach to the pool. It creates a COPY entry
						// with zero used and size, laid out like a pool list so writeRegion can
						// take deltas at indices 4 and 5; the containsKey check keeps only the
						// first minor collector in each call.
						if (gcNameContainsMinor == true) {
							if (!memoryMap
									.containsKey(IBMMemory.COPY
											.toString())) {
								List synteticList = new ArrayList();
								synteticList.add(IBMMemory.COPY
										.toString());
								synteticList.add(new Long(0));
								synteticList.add(new Long(0));
								synteticList.add(gcName);
								long collectionCount = collectorBean
										.getCollectionCount();
								long collectionTime = collectorBean
										.getCollectionTime();
								synteticList
										.add((collectionTime > 0) ? new Long(
												collectionTime).longValue()
												: 0L);
								synteticList
										.add((collectionCount > 0) ? new Long(
												collectionCount).longValue()
												: 0L);

								memoryMap
										.put(IBMMemory.COPY.toString(),
												synteticList);
							}

							// The loop moves past a minor collector, so this pool can still get
							// the entries of a matching major collector.
							continue;
						} else if ((gcPoolContainsMajor == true)
								&& (gcNameContainsMajor == true)) {
							memoryDataList.add(gcName);

							long collectionCount = collectorBean
									.getCollectionCount();
							long collectionTime = collectorBean
									.getCollectionTime();
							memoryDataList
									.add((collectionTime > 0) ? new Long(
											collectionTime).longValue() : 0L);
							memoryDataList
									.add((collectionCount > 0) ? new Long(
											collectionCount).longValue() : 0L);

							break;
						}

					}

				}

				// A pool with no matching collector keeps only three entries, and two pools
				// normalized to the same name overwrite each other, so the later one in iteration
				// order wins.
				memoryMap.put(gcPool, memoryDataList);
			}
		} catch (Exception exception) {
			// One failure ends the whole pool loop; pools stored before it stay in the returned
			// map.
			Logger.error(Util.excpetionToStacktraceString(exception));
		}
		return memoryMap;
	}

	/**
	 * Keys pool beans by name, so a repeated name keeps the last bean listed.
	 */
	protected Map getPoolBeans() {
		Map poolMap = new HashMap();
		List poolBeans = ManagementFactory.getMemoryPoolMXBeans();

		for (Iterator iterator = poolBeans.iterator(); iterator.hasNext();) {
			MemoryPoolMXBean bean = (MemoryPoolMXBean) iterator.next();
			poolMap.put(bean.getName(), bean);
		}
		return poolMap;
	}

	/**
	 * Same shape as getPoolBeans, for the collector beans that collectMemoryStats matches against
	 * pools.
	 */
	protected Map getCollectorBeans() {
		Map cInfoMap = new HashMap();
		List collectorBeans = ManagementFactory.getGarbageCollectorMXBeans();

		for (Iterator iterator = collectorBeans.iterator(); iterator.hasNext();) {
			GarbageCollectorMXBean bean = (GarbageCollectorMXBean) iterator
					.next();
			cInfoMap.put(bean.getName(), bean);
		}
		return cInfoMap;
	}

	@Override
	public byte[] toBytes() {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		return baos.toByteArray();
	}

	/**
	 * Writes one region as a packet: its name, then every Long in its list. For the six regions in
	 * the chain below, time and count are first replaced in place by their change since the
	 * previous writeRegion call for that region.
	 */
	private void writeRegion(Map memoryMap, String regionName,
			CommonByteArrayOutput packetWriter) throws IOException {

		long heapUsed = 0L;
		long heapCommitted = 0L;
		long copyUsed = 0L;
		long copyCommitted = 0L;
		long oldUsed = 0L;
		long oldCommitted = 0L;
		long permUsed = 0L;
		long permCommitted = 0L;
		long edenUsed = 0L;
		long edenCommitted = 0L;
		long survivorUsed = 0L;
		long survivorCommitted = 0L;
		// A fully matched list reads type, used, size, collector name, time, count, so these
		// positions point at time and count, and the *Used and *Committed locals receive those
		// values, not memory sizes.
		int usedPosition = 4;
		int committedPosition = 5;

		try {

			if (regionName != null) {
				if (memoryMap.containsKey(regionName)) {
					List memoryDataList = (List) memoryMap.get(regionName);
					// entries 4 and 5 hold the collector's cumulative time and
					// count; they are replaced by the change since the last call
					if (memoryDataList.size() <= committedPosition) {
						// no collector entries, so there is no delta to take
					} else if (IBMMemory.HEAP.toString().equals(regionName)) {
						// Example: HEAP time 1200 and count 15, with 1000 and 12 saved before,
						// become 200 and 3, and 1200 and 15 are saved for the next call; on the
						// first call 0 is subtracted, so the cumulative values go out.
						heapUsed = ((Long) memoryDataList.get(usedPosition))
								.longValue();
						heapCommitted = ((Long) memoryDataList
								.get(committedPosition)).longValue();
						long heapUsedPercent = heapUsed - lastHeapUsed;
						long heapCommittedPercent = heapCommitted
								- lastHeapCommitted;
						memoryDataList.set(usedPosition, heapUsedPercent);
						memoryDataList.set(committedPosition,
								heapCommittedPercent);
						lastHeapUsed = heapUsed;
						lastHeapCommitted = heapCommitted;
					} else if (IBMMemory.COPY.toString().equals(
							regionName)) {
						// COPY is the synthetic entry built in the IBM branch and follows the same
						// steps.
						copyUsed = ((Long) memoryDataList.get(usedPosition))
								.longValue();
						copyCommitted = ((Long) memoryDataList
								.get(committedPosition)).longValue();
						long copyUsedPercent = copyUsed - lastCopyUsed;
						long copyCommittedPercent = copyCommitted
								- lastCopyCommitted;
						memoryDataList.set(usedPosition, copyUsedPercent);
						memoryDataList.set(committedPosition,
								copyCommittedPercent);
						lastCopyUsed = copyUsed;
						lastCopyCommitted = copyCommitted;
					} else if (HotSpotMemory.OLD.toString().equals(
							regionName)) {
						// OLD, PERM, EDEN and SURVISOR repeat the same steps with their own static
						// pair; regions outside this chain, such as CACHE or MISC, are sent with
						// cumulative values.
						oldUsed = ((Long) memoryDataList.get(usedPosition))
								.longValue();
						oldCommitted = ((Long) memoryDataList
								.get(committedPosition)).longValue();
						long oldUsedPercent = oldUsed - lastOldUsed;
						long oldCommittedPercent = oldCommitted
								- lastOldCommitted;
						memoryDataList.set(usedPosition, oldUsedPercent);
						memoryDataList.set(committedPosition,
								oldCommittedPercent);
						lastOldUsed = oldUsed;
						lastOldCommitted = oldCommitted;
					} else if (HotSpotMemory.PERM.toString().equals(
							regionName)) {
						permUsed = ((Long) memoryDataList.get(usedPosition))
								.longValue();
						permCommitted = ((Long) memoryDataList
								.get(committedPosition)).longValue();
						long permUsedPercent = permUsed - lastPermUsed;
						long permCommittedPercent = permCommitted
								- lastPermCommitted;
						memoryDataList.set(usedPosition, permUsedPercent);
						memoryDataList.set(committedPosition,
								permCommittedPercent);
						lastPermUsed = permUsed;
						lastPermCommitted = permCommitted;
					} else if (HotSpotMemory.EDEN.toString().equals(
							regionName)) {
						edenUsed = ((Long) memoryDataList.get(usedPosition))
								.longValue();
						edenCommitted = ((Long) memoryDataList
								.get(committedPosition)).longValue();
						long edenUsedPercent = edenUsed - lastEdenUsed;
						long edenCommittedPercent = edenCommitted
								- lastEdenCommitted;
						memoryDataList.set(usedPosition, edenUsedPercent);
						memoryDataList.set(committedPosition,
								edenCommittedPercent);
						lastEdenUsed = edenUsed;
						lastEdenCommitted = edenCommitted;
					} else if (HotSpotMemory.SURVISOR.toString()
							.equals(regionName)) {
						survivorUsed = ((Long) memoryDataList
								.get(usedPosition)).longValue();
						survivorCommitted = ((Long) memoryDataList
								.get(committedPosition)).longValue();
						long survivorUsedPercent = survivorUsed
								- lastSurvivorUsed;
						long survivorCommittedPercent = survivorCommitted
								- lastSurvivorCommitted;
						memoryDataList.set(usedPosition, survivorUsedPercent);
						memoryDataList.set(committedPosition,
								survivorCommittedPercent);
						lastSurvivorUsed = survivorUsed;
						lastSurvivorCommitted = survivorCommitted;
					}

					// Only Long entries are written, so the type and collector-name strings are
					// skipped: a full list sends used, size, time and count, and a list with no
					// collector sends only used and size.
					CommonByteArrayOutput packet = new CommonByteArrayOutput();
					// memory area name
					packet.writeText(regionName);
					for (Iterator iterator = memoryDataList.iterator(); iterator
							.hasNext();) {
						Object memoryObject = iterator.next();
						if (memoryObject instanceof Long) {
							Long longObj = ((Long) memoryObject)
									.longValue();
							packet.writeDecimal(longObj.longValue());
						}
					}
					packetWriter.write(packet, true);
				} else {
					// A region absent from the map is sent as its name followed by four zeros.
					CommonByteArrayOutput packet = new CommonByteArrayOutput();
					packet.writeText(regionName);
					packet.writeDecimal(0L);
					packet.writeDecimal(0L);
					packet.writeDecimal(0L);
					packet.writeDecimal(0L);
					packetWriter.write(packet, true);
				}
			}

		} catch (Exception exception) {
			// A failure before the final write logs the stack trace and sends nothing for this
			// region; the following regions are still attempted by writeMemoryStats.
			Logger.error(Util.excpetionToStacktraceString(exception));
		}
	}

	@Override
	public String getContent() {
		return buffer.toString();
	}

	@Override
	public String toString() {

		StringWriter writer = new StringWriter();
		PrintWriter printWriter = new PrintWriter(writer);

		printWriter.print("memoryPendingCnt :");
		printWriter.println(pendingFinalizationCount);
		printWriter.print("memoryTotal :");
		printWriter.println(poolCount);

		if (memoryMap != null) {
			Set set = memoryMap.keySet();
			int mapCount = 0;

			for (Iterator iterator = set.iterator(); iterator.hasNext(); mapCount++) {
				Object key = iterator.next();
				printWriter.print("memoryMap[");
				printWriter.print(key);
				printWriter.print("] : ");
				printWriter.println(memoryMap.get(key));
			}
		} else {
			printWriter.print("memoryMap = null");
		}

		return writer.toString();
	}

	public int getPoolCount() {
		return poolCount;
	}

	/**
	 * Any vendor name not starting with IBM is treated as HotSpot; a null name throws
	 * NullPointerException from startsWith.
	 */
	public void setVendorName(String vendorName) {
		this.vendorName = vendorName;
		if (this.vendorName.startsWith("IBM")) {
			isHotSpot = false;
			isIbm = true;
		} else {
			isHotSpot = true;
			isIbm = false;
		}
	}

	/**
	 * Only the Windows prefix is tested, and the two flags always hold opposite values; a null
	 * name throws as in setVendorName.
	 */
	public void setOsName(String osName) {
		this.osName = osName;
		if (this.osName.startsWith("Windows")) {
			isWindows = true;
			isNotWindows = false;
		} else {
			isWindows = false;
			isNotWindows = true;
		}
	}

	public static MemoryUsage getHeapUsage() {
		return ManagementFactory.getMemoryMXBean().getHeapMemoryUsage();
	}

	public static MemoryUsage getNonHeapUsage() {
		return ManagementFactory.getMemoryMXBean().getNonHeapMemoryUsage();
	}

	/**
	 * Reads fresh heap and non-heap totals on each call.
	 */
	public static String getMemorySummary() {
		StringBuffer buf = new StringBuffer();
		buf.append("\n\tHeap Summary Info : ").append(
				formatUsage(getHeapUsage()));
		buf.append("\n\t").append("Non-Heap Summary Info : ").append(
				formatUsage(getNonHeapUsage()));
		return buf.toString();
	}

	public static String formatUsage(MemoryUsage u) {
		StringBuffer buf = new StringBuffer();

		// m is read from getMax and i from getCommitted, so Allocated prints the committed size, and
		// m falls back to it when max is undefined. For example, used 256 MB with max 1024 MB reports
		// 25% used.
		long m = u.getMax();
		long c = u.getUsed();
		long i = u.getCommitted();

		// Clamping runs before the fallback, so an undefined max with a negative committed value
		// gives m = 0, which prints 0 MB totals and takes the 0% branch.
		c = c > 0 ? c : 0;
		i = i > 0 ? i : 0;
		m = m > 0 ? m : i;

		buf.append(NumberFormatUtil.formatDecimal(NumberFormatUtil.btyeTomb(m))).append("MB");
		buf.append(",  ");

		// When m is 0 the percentage is printed as 0 instead of dividing by zero.
		if (c > 0 && m > 0) {
			buf.append(NumberFormatUtil.formatDecimal(c / (double) m * 100)).append(
					"% Used");

		} else {
			buf.append("0% Used");
		}

		buf.append("\t[");
		buf.append("  Used ").append(
				NumberFormatUtil.formatDecimal(NumberFormatUtil.btyeTomb(c))).append("MB");
		buf.append(", Allocated ").append(
				NumberFormatUtil.formatDecimal(NumberFormatUtil.btyeTomb(i))).append("MB");
		buf.append(", Total ").append(
				NumberFormatUtil.formatDecimal(NumberFormatUtil.btyeTomb(m))).append("MB");
		buf.append(" ]");
		return buf.toString();
	}

	/**
	 * Makes two passes over the same pool list, printing heap pools under the heap total and then
	 * non-heap pools under the non-heap total. Any exception is swallowed, and the text built so
	 * far is returned.
	 */
	public static String getPoolSummary() {
		StringBuffer buf = new StringBuffer();
		try {
			buf.append("\nHeap Summary Info : ").append(
					formatUsage(getHeapUsage()));
			List pools = ManagementFactory.getMemoryPoolMXBeans();
			ListIterator li = pools.listIterator();
			MemoryPoolMXBean pool;
			while (li.hasNext()) {
				pool = (MemoryPoolMXBean) li.next();
				if (pool.getType() == MemoryType.HEAP) {
					String name = pool.getName();
					MemoryUsage u = pool.getUsage();
					buf.append("\n\t").append(name).append("\t:").append(
							formatUsage(u));
				}
			}

			buf.append("\n").append("Non-Heap Summary Info : ").append(
					formatUsage(getNonHeapUsage()));
			li = pools.listIterator();
			while (li.hasNext()) {
				pool = (MemoryPoolMXBean) li.next();
				if (pool.getType() == MemoryType.NON_HEAP) {
					String name = pool.getName();
					MemoryUsage u = pool.getUsage();
					buf.append("\n\t").append(name).append("\t:").append(
							formatUsage(u));
				}
			}
		} catch (Exception ignore) {
		}
		return buf.toString();
	}

	/**
	 * Packet layout: the trace flag, then, only when it is set, the pending-finalization count and
	 * a vendor code. For HotSpot or IBM a number follows that equals the regions written after it
	 * (five or six). Other vendors get code 3 and nothing more; the vendor choice comes from the
	 * flags set by update.
	 */
	public void writeMemoryStats(CommonByteArrayOutput packetWriter) throws IOException {

		packetWriter.writeBoolean(Config.wasjmxMemoryTrace);
		if (Config.wasjmxMemoryTrace) {
			// The local shadows the field but holds the same map object, which writeRegion
			// rewrites in place.
			Map memoryMap = collectMemoryStats();
			packetWriter.writeDecimal((long) pendingFinalizationCount);
			if (isHotSpot) {
				packetWriter.writeDecimal(1L);
				packetWriter.writeDecimal(5L);
				writeRegion(memoryMap, HotSpotMemory.EDEN.toString(),
						packetWriter);
				writeRegion(memoryMap, HotSpotMemory.SURVISOR.toString(),
						packetWriter);
				writeRegion(memoryMap, HotSpotMemory.OLD.toString(),
						packetWriter);
				writeRegion(memoryMap, HotSpotMemory.PERM.toString(),
						packetWriter);
				writeRegion(memoryMap, HotSpotMemory.CACHE.toString(),
						packetWriter);
			} else if (isIbm) {
				packetWriter.writeDecimal(2L);
				packetWriter.writeDecimal(6L);
				writeRegion(memoryMap, IBMMemory.HEAP.toString(),
						packetWriter);
				writeRegion(memoryMap, IBMMemory.COPY.toString(),
						packetWriter);
				writeRegion(memoryMap, IBMMemory.MISC.toString(),
						packetWriter);
				writeRegion(memoryMap, IBMMemory.DATACACHE.toString(),
						packetWriter);
				writeRegion(memoryMap, IBMMemory.CODECACHE.toString(),
						packetWriter);
				writeRegion(memoryMap,
						IBMMemory.CLASS_STORRAGE.toString(),
						packetWriter);
			} else {
				packetWriter.writeDecimal(3L);
			}
		}
	}

}
