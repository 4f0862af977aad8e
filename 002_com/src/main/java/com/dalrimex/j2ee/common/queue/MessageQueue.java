/*
 * Common contract of the queues: a name, put and take of elements, size checks, clearing, and
 * draining pending elements into a list.
 */
package com.dalrimex.j2ee.common.queue;

import java.util.List;
import java.util.NoSuchElementException;

public interface MessageQueue {
	
	public void setName(String name);
	public String getName();
	public void clear();
	public void put(Object jo);
	public Object take() throws InterruptedException, NoSuchElementException ;
	public int size();
	public boolean isEmpty();
	public List drainAll();
	
}
