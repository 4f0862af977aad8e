/*
 * Base for JMX collectors: subclasses fill the shared string buffer in service(), then expose it
 * through toDelimeter() and toProtocol().
 */
package com.dalrimex.j2ee.agent.jmx;

public abstract class AbstractJMX {
	
	public static final String MethodOperationTotalMemory = "getTotalPhysicalMemory"; //totalmemory
	public static final String MethodOperationFreeMemory = "getFreePhysicalMemory"; //free memory
	
	protected StringBuffer strBuffer = new StringBuffer();
	
	public abstract void service();
	public abstract byte[] toProtocol();
	public abstract String toDelimeter();
	public abstract String toString();
	
	protected void clearBuffer(){
		int size = strBuffer.length();	
		if(size > 0){
			strBuffer.delete(0, size);
		}
	}
	
	/**
	 * Counts the characters of the delimited text plus a 4-byte prefix; for example, text "3,2,1"
	 * gives 5 + 4 = 9.
	 */
	public int sizeProtocol(){
		int byteLenToString = toDelimeter().length();
		int LEN = 0;
		LEN += byteLenToString; 
		LEN += 4; // toDelimeter size입력
		return LEN;
	}
}
