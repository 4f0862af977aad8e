/*
 * Declares a single callback that receives one object to process.
 */
package com.dalrimex.j2ee.net;

public interface Processor {
	public void execute(final Object object);
}
