/*
 * Base for monitors that render one sample as text into a shared buffer: reset clears the buffer
 * and update then refills it.
 */
package com.dalrimex.j2ee.agent.memory;

public abstract class MonitorBase {

	public static final String TOTAL_PHYSICAL_MEMORY_KEY = "getTotalPhysicalMemory";
	
	public static final String FREE_PHYSICAL_MEMORY_KEY = " getFreePhysicalMemory";

	protected StringBuffer buffer = new StringBuffer();

	public abstract void update();

	public abstract byte[] toBytes();

	public abstract String getContent();
	
	@Override
	public abstract String toString();

	protected void reset() {
		int len = buffer.length();

		if (len > 0) {
			buffer.delete(0, len);
		}
	}

	/**
	 * Adds 4, the byte width of an int, to the content's character count.
	 */
	public int size() {
		return getContent().length()+4;
	}
}
