/*
 * Describes one physical connection. poolKey is the decimal hashCode of url followed by userName,
 * so equal pairs share a key, and the key may be negative.
 */
package com.dalrimex.j2ee.agent.entity;

public class LivePhysicalConnectionObject {
	public String poolKey = null;
	public String url = null;
	public String userName = null;
	public boolean connClosed = false;
	public boolean jdbcLeakTrace = false;
	public Exception expStackTrace = null;

	public LivePhysicalConnectionObject(String url, String userName) {
		this.url = url;
		this.userName = userName;
		this.poolKey = Integer.toString((this.url + this.userName).hashCode());
	}

}
