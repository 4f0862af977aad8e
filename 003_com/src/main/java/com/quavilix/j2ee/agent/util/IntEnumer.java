package com.quavilix.j2ee.agent.util;

/**
 * Like java.util.Enumeration, but yields primitive int values. Check hasMoreElements before
 * nextInt.
 */
public interface IntEnumer {
	/**
	 * Return true if there are more int values.
	 */
	public boolean hasMoreElements();
	/**
	 * Return next int.
	 */
	public int nextInt();
}
