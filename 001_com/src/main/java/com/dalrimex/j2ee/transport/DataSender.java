/*
 * Contract for components that accept an object to send through put().
 */
package com.dalrimex.j2ee.transport;

public interface DataSender {
	public void put(Object req);
}
