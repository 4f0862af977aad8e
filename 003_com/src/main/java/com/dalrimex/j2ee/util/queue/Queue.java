/*
 * Contract for a named queue that passes objects between threads; pop may be interrupted or may
 * report a missing element.
 */
package com.dalrimex.j2ee.util.queue;

import java.util.List;
import java.util.NoSuchElementException;

public interface Queue {
	public void setName(String name);
	public String getName();
	public void clear();
	public void put(Object o);
	public Object pop()
	throws InterruptedException, NoSuchElementException;
	public int size();
	public boolean empty();
	public List getPopList();
}
