/*
 * Plain pair of long start and end times, both zero until set.
 */
package com.dalrimex.j2ee.agent.entity;

public class TimeRange {
    public long startTime = 0;
    public long endTime = 0;
}
