/*
 * Caps BlockingBuffer's queue: with capacity 50, a put while 50 items wait leaves the queue
 * unchanged.
 */
package com.dalrimex.j2ee.queue;

public class BoundedBuffer extends BlockingBuffer
{
	/**
	 * Defaults to 50; a capacity of zero or less makes every put a no-op.
	 */
	private int capacity = 50;
	
	public BoundedBuffer()
	{
		super();
	}
	
	public BoundedBuffer(String name)
	{
		super(name);
	}
	
	public BoundedBuffer(String name, int capacity)
	{
		super(name);
		this.capacity = capacity;
	}

	public synchronized void put(Object o)
	{
		// Extra items are dropped silently instead of waiting for space.
		if(size() >= capacity) return;
		super.put(o);
	}
	
	public int getCapacity()
	{
		return capacity;
	}
	
	public void setCapacity(int capacity)
	{
		this.capacity = capacity;
	}
}
