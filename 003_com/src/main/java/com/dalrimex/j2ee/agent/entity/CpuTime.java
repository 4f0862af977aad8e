/*
 * Plain holder for two CPU time readings, both starting at zero.
 */
package com.dalrimex.j2ee.agent.entity;

public class CpuTime {
	public long cpuTime = 0;
	public long cpuUserTime = 0;

}
