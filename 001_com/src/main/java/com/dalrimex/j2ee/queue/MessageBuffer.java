/*
 * Contract for named first-in, first-out buffers shared between threads, with a bulk drain; each
 * implementation decides whether take waits.
 */
package com.dalrimex.j2ee.queue;

import java.util.List;
import java.util.NoSuchElementException;

public interface MessageBuffer
{
	public void setName(String name);
 	public String getName();
	public void clear();
	public void put(Object o);
	public Object take() throws InterruptedException,NoSuchElementException;
	public int size();
	public boolean isEmpty();
	public List drain();
}
