/*
 * Collects JVM memory-pool and garbage-collector figures through the platform MXBeans and writes
 * them as a fixed sequence of records into a CommonByteArrayOutput. service must run first: it
 * sets the HotSpot/IBM flags from the monitor thread's JDK info, and those flags decide how pool
 * names are normalized and which record set write emits. getMemoryMap builds a list per pool with
 * its type, used and max, plus the name, time and count of one matching collector. setResloveMap
 * turns those cumulative GC figures into deltas, using static previous-value fields shared by all
 * instances. The static methods give text summaries of heap and non-heap usage.
 */
package com.dalrimex.j2ee.agent.jmx;

import com.dalrimex.j2ee.agent.config.Config;
import com.dalrimex.j2ee.agent.jmx.entity.HotSpotMemory;
import com.dalrimex.j2ee.agent.jmx.entity.IBMMemory;
import com.dalrimex.j2ee.agent.log.Logger;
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
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;

public class MemoryJMX extends AbstractJMX {

	/**
	 * Created eagerly at class load and returned by getIntance.
	 */
	private static final MemoryJMX memoryJmx = new MemoryJMX();
	/**
	 * Pending-finalization count captured by each getMemoryMap call and written first in the
	 * memory block by write.
	 */
	protected int memoryPendingCnt = 0;
	/**
	 * Number of pools the platform reported on the last getMemoryMap call, counted before invalid
	 * pools are skipped, so it can exceed the number of pool entries in the map.
	 */
	protected int memoryTotal = 0;
	
	/**
	 * Rebuilt in place by each getMemoryMap call and returned by reference, so a caller holding it
	 * sees it cleared on the next call; setResloveMap also overwrites the GC time and count slots
	 * of its lists with deltas.
	 */
	Map<String, List<Object>> memoryMap = new HashMap<String, List<Object>>();
	private String osName = "UnKown";
	private boolean isWindow = false;
	private boolean isUnix = false;
	private String jdkType;
	/**
	 * Stays false, like isIBM, until setJdkType runs; while both are false, write emits only type
	 * code 3.
	 */
	private boolean isHotSpot = false;
	private boolean isIBM = false;
	private boolean isRun = false;

	// previous gc time/count per space, used to send deltas
	private static long preIbmMajorTime = 0;
	private static long preIbmMajorCnt = 0;
	private static long preIbmMinorTime = 0;
	private static long preIbmMinorCnt = 0;
	private static long preOldMajorTime = 0;
	private static long preOldMajorCnt = 0;
	private static long prePermMajorTime = 0;
	private static long prePermMajorCnt = 0;
	private static long preEdenMajorTime = 0;
	private static long preEdenMajorCnt = 0;
	private static long preSurMajorTime = 0;
	private static long preSurMajorCnt = 0;

	public static MemoryJMX getIntance() {
		if (memoryJmx == null)
			return new MemoryJMX();
		return memoryJmx;
	}

	@Override
	public void service() {
		// Sets both platform flag pairs from the monitor thread's static info; later getMemoryMap
		// and write calls depend on these flags.
		clearBuffer();
		setOsName(CommonMonitorThread.WasInfo.osName);
		setJdkType(CommonMonitorThread.JdkInfo.type);
	}

	public Map<String, List<Object>> getMemoryMap() {
		if (!memoryMap.isEmpty())
			memoryMap.clear();

		// A count of objects awaiting finalization, read once per call, not a per-pool figure.
		memoryPendingCnt = ManagementFactory.getMemoryMXBean()
				.getObjectPendingFinalizationCount();
		
		Map<String, Object> memoryPool = getMemory(); 
		Map<String, Object> memoryGc = getGarbageCollector();

		Set<String> mkeys = memoryPool.keySet();
		Set<String> gkeys = memoryGc.keySet();
		memoryTotal = mkeys.size();

		try {
			for (String key : mkeys) {
				// Each list ends up as [type, used, max] or, when a collector matched, [type,
				// used, max, collectorName, time, count]; setResloveMap relies on time at index 4
				// and count at index 5.
				ArrayList<Object> values = new ArrayList<Object>();
				MemoryPoolMXBean Mo = (MemoryPoolMXBean)memoryPool.get(key); 
					if (!Mo.isValid()) {
						continue;
					}

					MemoryUsage memoryUsage = Mo.getUsage();

					values.add(Mo.getType().toString());
					try {
						if( memoryUsage != null ) {
							values.add(new Long(memoryUsage.getUsed()));
						}
						else {
							values.add(new Long(0));
						}
					} catch (Exception e) {
						values.add(new Long(0));
					}

					try {
						if( memoryUsage != null ) {
							long max = memoryUsage.getMax();
							long cSize = memoryUsage.getCommitted();
							// MemoryUsage reports an undefined max as -1, so any non-positive max
							// falls back to committed; for example, max -1 and committed 64 MB
							// gives 64 MB.
							values.add(new Long(max > 0 ? max : cSize));
						}
						else {
							values.add(new Long(0));
						}
					} catch (Exception e) {
						values.add(new Integer(0));
					}

						
					// Pool-name renaming uses the flag set by setJdkType, whereas the collector
					// matching below reads Config.isHotSpot and Config.isIBM instead.
					if (isHotSpot) {
						// map pool names of other HotSpot collectors onto the PS names
						if (key.toUpperCase().startsWith("G1")) {
							// For example, 'G1 Eden Space' becomes 'PS Eden Space'; the outer test
							// is case-insensitive but this search is not, so a lowercase prefix
							// leaves the key unchanged.
							int g1Pos = key.indexOf("G1"); 
							if( g1Pos > -1){
								key = "PS" + key.substring(g1Pos+2);
							}
						}

						// map pool names of other HotSpot collectors onto the PS names
						if (key.toUpperCase().indexOf("CMS") > -1) {
							// The case-insensitive position drops the collector prefix, so 'CMS
							// Old Gen' becomes 'PS Old Gen'.
							int c1Pos = key.toUpperCase().indexOf("CMS");
							if( c1Pos > -1){
								key = "PS" + key.substring(c1Pos+3);
							}
						}
						
						// map pool names of other HotSpot collectors onto the PS names
						if (key.toUpperCase().indexOf("PAR") > -1) {
							// For example, 'Par Survivor Space' becomes 'PS Survivor Space'; this
							// step runs on the key already rewritten by the G1 and CMS steps.
							int p1Pos = key.toUpperCase().indexOf("PAR");
							if( p1Pos > -1 ){
								key = "PS" + key.substring(p1Pos+3);
							}
						}
						
						
						// Any name containing TENURED, such as 'Tenured Gen', is replaced outright
						// by the OLD constant.
						if (key.toUpperCase().indexOf("TENURED") > -1) {
							key = HotSpotMemory.OLD.toString();
						}
						// Other names, such as 'Metaspace', get a 'PS ' prefix so they share the
						// PS naming, while names containing Code Cache keep their platform name.
						if (key.indexOf("Code Cache") == -1 && !key.toUpperCase().startsWith("PS"))
							key = "PS " + key;
					}

					// Walks the collectors in HashMap order and stops at the first one whose name
					// falls in the same major or minor group as the pool key; that collector's
					// name, time and count are appended. Non-matching collectors are skipped, and
					// so is every collector when neither Config flag is set.
					for (String ckey : gkeys) {
						GarbageCollectorMXBean gcMo = (GarbageCollectorMXBean) memoryGc.get(ckey);
						if (!gcMo.isValid())
							continue;
 
						if (Config.isHotSpot) {
							// Substring matches against the HotSpot constants classify the
							// collector as major or minor; the same constants are then searched in
							// the pool key.
							boolean isMajor = (ckey.indexOf(HotSpotMemory.MAJOR1.toString()) > -1 ||
									ckey.indexOf(HotSpotMemory.MAJOR2.toString()) > -1 ||
									ckey.indexOf(HotSpotMemory.MAJOR3.toString()) > -1 ||
									ckey.indexOf(HotSpotMemory.MAJOR4.toString()) > -1 ||
									ckey.indexOf(HotSpotMemory.MAJOR5.toString()) > -1 ||ckey.indexOf(HotSpotMemory.MAJOR6.toString()) > -1 );
							
							boolean isMinor = (ckey.indexOf(HotSpotMemory.MINOR1.toString()) > -1 ||
									ckey.indexOf(HotSpotMemory.MINOR2.toString()) > -1 ||
									ckey.indexOf(HotSpotMemory.MINOR3.toString()) > -1 ||
									ckey.indexOf(HotSpotMemory.MINOR4.toString()) > -1 ||
									ckey.indexOf(HotSpotMemory.MINOR5.toString()) > -1 ||ckey.indexOf(HotSpotMemory.MINOR6.toString()) > -1 );
							
							boolean isSpaceMajor = key.indexOf(HotSpotMemory.MAJOR1.toString()) > -1 ||
									key.indexOf(HotSpotMemory.MAJOR2.toString()) > -1 ||
									key.indexOf(HotSpotMemory.MAJOR3.toString()) > -1 ||
									key.indexOf(HotSpotMemory.MAJOR4.toString()) > -1 ||
									key.indexOf(HotSpotMemory.MAJOR5.toString()) > -1 ||
									key.indexOf(HotSpotMemory.MAJOR6.toString()) > -1;
							boolean isSpaceMinor = key.indexOf(HotSpotMemory.MINOR1.toString()) > -1 ||
									key.indexOf(HotSpotMemory.MINOR2.toString()) > -1 ||
									key.indexOf(HotSpotMemory.MINOR3.toString()) > -1 ||
									key.indexOf(HotSpotMemory.MINOR4.toString()) > -1 ||
									key.indexOf(HotSpotMemory.MINOR5.toString()) > -1 ||
									key.indexOf(HotSpotMemory.MINOR6.toString()) > -1;
							// Minor is tested first, so when both groups match, the minor pairing
							// wins.
							if( isSpaceMinor && isMinor) {
								values.add(ckey);
								long gcCnt = gcMo.getCollectionCount();
								long gcTime = gcMo.getCollectionTime();
								// MXBeans report -1 when time or count is undefined; any value not
								// above zero is stored as 0.
								values.add( new Long(gcTime > 0 ? new Long(gcTime) : 0));
								values.add(new Long(gcCnt > 0 ? new Long(gcCnt) : 0));
							}
							else if( isSpaceMajor && isMajor){
								values.add(ckey);
								long gcCnt = gcMo.getCollectionCount();
								long gcTime = gcMo.getCollectionTime();
								values.add( new Long(gcTime > 0 ? new Long(gcTime) : 0));
								values.add(new Long(gcCnt > 0 ? new Long(gcCnt) : 0));
							}
							else
								continue;
						} 
						else if (Config.isIBM) {
							boolean isMajor = (ckey.indexOf(IBMMemory.MAJOR1.toString())> -1 || 
											   ckey.indexOf(IBMMemory.MAJOR2.toString())> -1 ||
											   ckey.indexOf(IBMMemory.MAJOR3.toString())> -1 ||
											   ckey.indexOf(IBMMemory.HEAP.toString())> -1);
							boolean isMinor = ckey.indexOf(IBMMemory.MINOR1.toString())> -1;
							boolean isSpaceMajor = ( key.indexOf(IBMMemory.MAJOR1.toString())> -1 || 
									                 key.indexOf(IBMMemory.MAJOR2.toString())> -1 ||
									                 key.indexOf(IBMMemory.MAJOR3.toString())> -1  ||
										             key.indexOf(IBMMemory.HEAP.toString())> -1);
							// A minor collector never attaches to a pool. The first one met
							// creates a synthetic COPY entry with zero used and max and the
							// collector's figures at indexes 4 and 5, and later pools skip it
							// because the entry already exists.
							if( isMinor ) {
								if( !memoryMap.containsKey(IBMMemory.COPY.toString())) {
									ArrayList<Object> valueOther = new ArrayList<Object>();
									valueOther.add(IBMMemory.COPY.toString());
									valueOther.add(new Long(0));
									valueOther.add(new Long(0));
									valueOther.add(ckey);
									long gcCnt = gcMo.getCollectionCount();
									long gcTime = gcMo.getCollectionTime();
									valueOther.add( new Long(gcTime > 0 ? new Long(gcTime) : 0));
									valueOther.add(new Long(gcCnt > 0 ? new Long(gcCnt) : 0));
									memoryMap.put(IBMMemory.COPY.toString(), valueOther);
								}
								// a pool can still get the entries of a later major collector
								continue;
							}							
							else if( isSpaceMajor  && isMajor ){
								values.add(ckey);
								long gcCnt = gcMo.getCollectionCount();
								long gcTime = gcMo.getCollectionTime();
								values.add( new Long(gcTime > 0 ? new Long(gcTime) : 0));
								values.add(new Long(gcCnt > 0 ? new Long(gcCnt) : 0));
							}
							else
								continue;
						
					} else 
						continue;
					// Reached only after an append, which ends the search so each pool carries at
					// most one collector.
					break;
				}
				// Pools that share a key after renaming overwrite each other, and the later one in
				// iteration order wins.
				memoryMap.put(key, values);
			}

			} catch (Exception e) {
				// An exception stops the loop, and the partly filled map is returned.
				Logger.error(Util.excpetionToStacktraceString(e));
			}

		return memoryMap;
	}
	
	protected Map<String, Object> getMemory(){
		Map<String, Object> result = new HashMap<String, Object>();
		// Pools are keyed by name, so pools sharing a name would keep only the last one;
		// getGarbageCollector below keys collectors the same way.
		List<MemoryPoolMXBean>  list =  ManagementFactory.getMemoryPoolMXBeans();
		for (MemoryPoolMXBean memoryPoolMXBean : list) {
			result.put(memoryPoolMXBean.getName(), memoryPoolMXBean);
		}
		return result;
	}

	protected Map<String, Object> getGarbageCollector(){
		Map<String, Object> result = new HashMap<String, Object>();
		List<GarbageCollectorMXBean>  list =  ManagementFactory.getGarbageCollectorMXBeans();
		for (GarbageCollectorMXBean garbageCollectorMXBean : list) {
			result.put(garbageCollectorMXBean.getName(), garbageCollectorMXBean);
		}
		return result;
	}
	
	
	
	@Override
	public byte[] toProtocol() {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		return baos.toByteArray();
	}

	private void setResloveMap(Map<String, List<Object>> inResloveMap,
			String inSearch, CommonByteArrayOutput cbo) throws IOException {
		// Indexes of GC time and count in a list built by getMemoryMap.
		int majorTimePos = 4;
		int majorcntPos = 5;
		long curTime = 0;
		long curCnt = 0;
		long deltaCnt = 0;
		long deltaTime = 0;
		if (inSearch != null) {
			try {
				if (inResloveMap.containsKey(inSearch)) {
					List<Object> values = inResloveMap.get(inSearch);

					// A three-entry list, where no collector matched, is written unchanged.
					if (values.size() <= majorcntPos) {
						// no collector entries, so there is no delta to take
					} else if (IBMMemory.HEAP.toString().equals(inSearch)) {
						curTime = ((Long) values.get(majorTimePos)).longValue();
						curCnt = ((Long) values.get(majorcntPos)).longValue();
						// For example, a stored total of 1500 ms over 13 collections with previous
						// values 1200 and 10 becomes 300 and 3. The previous values are static and
						// start at 0, so the first call reports totals since JVM start.
						deltaTime = curTime - preIbmMajorTime;
						deltaCnt = curCnt - preIbmMajorCnt;
						// Writing the deltas back mutates the map entry, so toString afterwards
						// shows deltas rather than totals.
						values.set(majorTimePos, deltaTime);
						values.set(majorcntPos, deltaCnt);
						preIbmMajorTime = curTime;
						preIbmMajorCnt = curCnt;
					} else if (IBMMemory.COPY.toString().equals(inSearch)) {
						curTime = ((Long) values.get(majorTimePos)).longValue();
						curCnt = ((Long) values.get(majorcntPos)).longValue();
						deltaTime = curTime - preIbmMinorTime;
						deltaCnt = curCnt - preIbmMinorCnt;
						values.set(majorTimePos, deltaTime);
						values.set(majorcntPos, deltaCnt);
						preIbmMinorTime = curTime;
						preIbmMinorCnt = curCnt;
					} else if (HotSpotMemory.OLD.toString().equals(inSearch)) {
						curTime = ((Long) values.get(majorTimePos)).longValue();
						curCnt = ((Long) values.get(majorcntPos)).longValue();
						deltaTime = curTime - preOldMajorTime;
						deltaCnt = curCnt - preOldMajorCnt;
						values.set(majorTimePos, deltaTime);
						values.set(majorcntPos, deltaCnt);
						preOldMajorTime = curTime;
						preOldMajorCnt = curCnt;
					} else if (HotSpotMemory.PERM.toString().equals(inSearch)) {
						curTime = ((Long) values.get(majorTimePos)).longValue();
						curCnt = ((Long) values.get(majorcntPos)).longValue();
						deltaTime = curTime - prePermMajorTime;
						deltaCnt = curCnt - prePermMajorCnt;
						values.set(majorTimePos, deltaTime);
						values.set(majorcntPos, deltaCnt);
						prePermMajorTime = curTime;
						prePermMajorCnt = curCnt;
					} else if (HotSpotMemory.EDEN.toString().equals(inSearch)) {
						curTime = ((Long) values.get(majorTimePos)).longValue();
						curCnt = ((Long) values.get(majorcntPos)).longValue();
						deltaTime = curTime - preEdenMajorTime;
						deltaCnt = curCnt - preEdenMajorCnt;
						values.set(majorTimePos, deltaTime);
						values.set(majorcntPos, deltaCnt);
						preEdenMajorTime = curTime;
						preEdenMajorCnt = curCnt;
					} else if (HotSpotMemory.SURVISOR.toString().equals(inSearch)) {
						curTime = ((Long) values.get(majorTimePos)).longValue();
						curCnt = ((Long) values.get(majorcntPos)).longValue();
						deltaTime = curTime - preSurMajorTime;
						deltaCnt = curCnt - preSurMajorCnt;
						values.set(majorTimePos, deltaTime);
						values.set(majorcntPos, deltaCnt);
						preSurMajorTime = curTime;
						preSurMajorCnt = curCnt;
					}
					CommonByteArrayOutput r = new CommonByteArrayOutput();
				
					r.writeText(inSearch);
					// Only Long entries are written, so the type and collector-name strings are
					// dropped. A six-entry list yields used, max, delta time and delta count; a
					// three-entry list yields only used and max.
					for (Object value : values) {
						if (value instanceof Long)
							r.writeDecimal(((Long) value).longValue());
					}
					cbo.write(r, true);
				}
				else {
					// A name missing from the map still produces a record, the name followed by
					// four zeros, so the record count announced by write holds.
					CommonByteArrayOutput r = new CommonByteArrayOutput();
					r.writeText(inSearch);
					r.writeDecimal(0L);
					r.writeDecimal(0L);
					r.writeDecimal(0L);
					r.writeDecimal(0L);
					cbo.write(r, true);
				}

			} catch (Exception e) {
				Logger.error(Util.excpetionToStacktraceString(e));
			}
		}
	}

	@Override
	public String toDelimeter() {
		// Returns the buffer inherited from AbstractJMX, which service clears; nothing in this
		// class appends to it.
		return strBuffer.toString();
	}

	@Override
	public String toString() {
		// Dumps the pending count, the pool total and each map entry as left by the last
		// getMemoryMap and setResloveMap calls.
		StringWriter writer = new StringWriter();
		PrintWriter buffer = new PrintWriter(writer);
		buffer.print("memoryPendingCnt :");
		buffer.println(memoryPendingCnt);
		buffer.print("memoryTotal :");
		buffer.println(memoryTotal);
		if (memoryMap != null) {
			Set<String> keys = memoryMap.keySet();
			int index = 0;
			for (String key : keys) {
				buffer.print("memoryMap[");
				buffer.print(key);
				buffer.print("] : ");
				buffer.println(memoryMap.get(key));
				index++;
			}
		} else {
			buffer.print("memoryMap = null");
		}
		return writer.toString();
	}

	public int getMemoryTotal() {
		return memoryTotal;
	}

	public void setJdkType(String inType) {
		this.jdkType = inType;
		// Any type not starting with IBM is treated as HotSpot.
		if (jdkType.startsWith("IBM")) {
			isHotSpot = false;
			isIBM = true;
		} else {
			isHotSpot = true;
			isIBM = false;
		}
	}

	public void setOsName(String inOsName) {
		this.osName = inOsName;
		// Any OS name not starting with Windows sets the Unix flag.
		if (osName.startsWith("Windows")) {
			isWindow = true;
			isUnix = false;
		} else {
			isWindow = false;
			isUnix = true;
		}
	}

	/**
	 * Returns the current heap memory usage.
	 * 
	 * @return the current heap memory usage.
	 */
	public static MemoryUsage getHeapUsage() {
		return ManagementFactory.getMemoryMXBean().getHeapMemoryUsage();
	}

	/**
	 * Returns the current non-heap memory usage.
	 * 
	 * @return the current non-heap memory usage.
	 */
	public static MemoryUsage getNonHeapUsage() {
		return ManagementFactory.getMemoryMXBean().getNonHeapMemoryUsage();
	}

	/**
	 * Returns a text summary of heap and non-heap usage.
	 * 
	 * @return a text summary of heap and non-heap usage.
	 */
	public static String toStringMemorySummary() {
		StringBuffer sb = new StringBuffer();
		sb.append("\n\tHeap Summary Info : ").append(
				toStringMemoryUsage(getHeapUsage()));
		sb.append("\n\t").append("Non-Heap Summary Info : ").append(
				toStringMemoryUsage(getNonHeapUsage()));
		return sb.toString();
	}

	/**
	 * Formats the given memory usage in MB.
	 * 
	 * @return the formatted memory usage.
	 */
	public static String toStringMemoryUsage(MemoryUsage inMemory) {
		StringBuffer sb = new StringBuffer();

		long max = inMemory.getMax();
		long used = inMemory.getUsed();
		long commited = inMemory.getCommitted();

		// Negative figures, such as the -1 of an undefined max, are clamped to 0, and a missing
		// max falls back to committed; for example, used 256 MB of max 1024 MB prints 25% Used.
		long logicalUsed = used > 0 ? used : 0;
		long logicalCommited = commited > 0 ? commited : 0;
		long logicalMax = max > 0 ? max : logicalCommited;

		sb.append(
				NumberFormatUtil.formatDecimal(NumberFormatUtil
						.btyeTomb(logicalMax))).append("MB");
		sb.append(",  ");
		// The percentage is computed only when both values are positive, which avoids dividing by
		// zero.
		if( logicalUsed > 0 && logicalMax > 0){
			sb.append(
					NumberFormatUtil.formatDecimal((((double) logicalUsed) / logicalMax) * 100)).append("% Used");
		}
		else{
			sb.append(
					0 ).append("% Used");
		}
		sb.append("\t[");
		sb.append("  Used ")
				.append(NumberFormatUtil.formatDecimal(NumberFormatUtil
						.btyeTomb(logicalUsed))).append("MB");
		sb.append(", Allocated ").append(
				NumberFormatUtil
						.formatDecimal(NumberFormatUtil
								.btyeTomb(logicalCommited))).append("MB");
		sb.append(", Total ").append(
				NumberFormatUtil.formatDecimal(NumberFormatUtil
						.btyeTomb(logicalMax))).append("MB");
		sb.append(" ]");
		return sb.toString();
	}

	/**
	 * Returns a text report of heap and non-heap usage per memory pool.
	 * 
	 * @return a text report of memory usage per memory pool.
	 */
	public static String toStringMemory() {

		StringBuffer sb = new StringBuffer();
		try {
			sb.append("\nHeap Summary Info : ").append(
					toStringMemoryUsage(getHeapUsage()));
			// HEAP
			List<MemoryPoolMXBean> pools = ManagementFactory
					.getMemoryPoolMXBeans();
			// Two passes over the same pool list print heap pools under the heap summary and
			// non-heap pools under the non-heap summary.
			ListIterator<MemoryPoolMXBean> i = pools.listIterator();

			while (i.hasNext()) {
				MemoryPoolMXBean p = i.next();
				if (p.getType() == MemoryType.HEAP) {
					String Name = p.getName();
					MemoryUsage Usage = p.getUsage();
					sb.append("\n\t").append(Name).append("\t:").append(
							toStringMemoryUsage(Usage));
				}
			}
			sb.append("\n").append("Non-Heap Summary Info : ").append(
					toStringMemoryUsage(getNonHeapUsage()));
			ListIterator<MemoryPoolMXBean> i1 = pools.listIterator();
			while (i1.hasNext()) {
				MemoryPoolMXBean p = i1.next();
				if (p.getType() == MemoryType.NON_HEAP) {
					String Name = p.getName();
					MemoryUsage Usage = p.getUsage();
					sb.append("\n\t").append(Name).append("\t:").append(
							toStringMemoryUsage(Usage));
				}
			}
		} catch (Exception e) {
		}
		// If any step throws, the text built up to that point is returned.
		return sb.toString();
	}

	public void write(CommonByteArrayOutput cbo) throws IOException {
		// The trace flag is written even when false, so a reader must check it before expecting
		// more fields.
		cbo.writeBoolean(Config.wasjmxMemoryTrace);
		if( Config.wasjmxMemoryTrace ){
			Map<String, List<Object>> result = getMemoryMap();
			cbo.writeDecimal(memoryPendingCnt);
			// After the pending count come a JVM type code (1 HotSpot, 2 IBM) and the number of
			// records that follow. That number equals the setResloveMap calls below, five for
			// HotSpot and six for IBM, and the records come in this fixed name order, not map
			// order.
			if (isHotSpot) {
				cbo.writeDecimal(1L);
				cbo.writeDecimal(5L);
				setResloveMap(result, HotSpotMemory.EDEN.toString(), cbo);
				setResloveMap(result, HotSpotMemory.SURVISOR.toString(), cbo);
				setResloveMap(result, HotSpotMemory.OLD.toString(), cbo);
				setResloveMap(result, HotSpotMemory.PERM.toString(), cbo);
				setResloveMap(result, HotSpotMemory.CACHE.toString(), cbo);
			} else if (isIBM) {
				cbo.writeDecimal(2L);
				cbo.writeDecimal(6L);
				setResloveMap(result, IBMMemory.HEAP.toString(), cbo);
				setResloveMap(result, IBMMemory.COPY.toString(), cbo);
				setResloveMap(result, IBMMemory.MISC.toString(), cbo);
				setResloveMap(result, IBMMemory.DATACACHE.toString(), cbo);
				setResloveMap(result, IBMMemory.CODECACHE.toString(), cbo);
				setResloveMap(result, IBMMemory.CLASS_STORRAGE.toString(), cbo);
			} else {
				// Code 3 is followed by no count and no records.
				cbo.writeDecimal(3L);
			}
		}
	}
}
