/*
 * Prints the type, name and current usage of each JVM memory pool once a second for 100 rounds,
 * with a blank line between rounds.
 */
package com.dalrimex.diagnostics;

import java.lang.management.ManagementFactory;
import java.lang.management.MemoryPoolMXBean;
import java.util.List;
import java.util.ListIterator;

public class MemoryPoolMonitor {
	public static void printMemoryPools(String[] args) {
		
		List<MemoryPoolMXBean> memoryPools = ManagementFactory.getMemoryPoolMXBeans();
		for(int i = 0; i < 100; i++) {
			for (ListIterator<MemoryPoolMXBean> memoryPoolItr = memoryPools.listIterator(); memoryPoolItr.hasNext();) {
				MemoryPoolMXBean memoryPool = memoryPoolItr.next();
				System.out.println("Memory type=" + memoryPool.getType() + " Memory name=" + memoryPool.getName() + " Memory usage=" + memoryPool.getUsage());
			}
			
			try {
				// An interrupt during this sleep is swallowed, so all 100 rounds still run.
				Thread.sleep(1000L);
			} catch (InterruptedException e1) {
			}
			System.out.println();
		}
	}
}
