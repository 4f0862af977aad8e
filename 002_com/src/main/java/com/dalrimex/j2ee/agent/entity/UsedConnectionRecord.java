/*
 * Describes one used connection by name and detail, with flags for reporting and leak detection.
 * Its hashCodeText key is the decimal String hash of name followed by detail, where a null part
 * appears as "null".
 */
package com.dalrimex.j2ee.agent.entity;

public class UsedConnectionRecord {
	public java.lang.String hashCodeText = null;
	public java.lang.String name = null;
	public java.lang.String detail = null;
	public boolean reported = false;
	public boolean leakDetected = false;
	public Exception exception = null;

	public UsedConnectionRecord(String name, String detail) {
		this.name = name;
		this.detail = detail;
		this.hashCodeText = Integer.toString(new StringBuilder().append(name).append(detail).toString().hashCode());
	}
}
