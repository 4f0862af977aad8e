/*
 * Base for statistics collectors: each subclass refills the shared buffer in update, and getText,
 * toBytes and toString then report that sample.
 */
package com.dalrimex.j2ee.agent.jvm;

public abstract class AbstractStats {
	
	public static final String physicalMemoryMethodName = "getTotalPhysicalMemory";
	public static final String freePhysicalMemoryMethodName = " getFreePhysicalMemory";
	
	protected StringBuffer buffer = new StringBuffer();
	
	public abstract void update();
	
	public abstract byte[] toBytes();
	
	public abstract String getText();
	
	@Override
	public abstract String toString();
	
	protected void resetBuffer(){
		int len = this.buffer.length();
		if(len > 0) this.buffer.delete(0, len);
	}

	/**
	 * Character count of getText plus four, e.g. text "1,2,3" gives 9.
	 */
	public int getEncodedLength() {
		String str = getText();
		int len = str.length();
		return len + 4;
	}
}
