/*
 * Unbounded first-in, first-out queue for threads: put appends and wakes one waiter, and take
 * waits until an item exists, then removes the oldest. Every list access holds the same private
 * lock.
 */
package com.dalrimex.j2ee.queue;

import java.util.LinkedList;
import java.util.List;
import java.util.NoSuchElementException;

public class BlockingBuffer implements MessageBuffer
{
	private String name;
	private final Object lock = new Object();
	private LinkedList items = new LinkedList();	

	public BlockingBuffer()
	{
		super();
	}
	
	public BlockingBuffer(String name)
	{
		super();
		this.name = name;
	}
	
	public void clear()
	{
		synchronized(lock)
		{
			items.clear();				
		}
	}
	public Object take() throws InterruptedException,NoSuchElementException
	{
		Object o = null;
		synchronized(lock)
		{
			// waits until a put leaves an item in the list
			while(items.isEmpty())
			{
				lock.wait();
			}
		
			if(items.size() > 0)
			{
				o = items.removeFirst();
				// put accepts null, but taking a null item throws NoSuchElementException with the
				// name in brackets, such as "[q1] data is null"; the item is already removed, so
				// the next take moves on.
				if(o==null)
				{
					throw new NoSuchElementException(new StringBuffer().append("[").append(name).append("] data is null").toString());	
				}
			}
		}
		return o;
	}
	public void put(Object o)
	{
		synchronized(lock)
		{
			items.addLast(o);
			lock.notify();		
		}
	}
	
	public int size()
	{ 
		synchronized(lock)
		{
			return items.size(); 
		}
	}
	
	public boolean isEmpty()
	{
		synchronized(lock)
		{
			if(items.size()==0) return true;
		}
		
		return false;
	}		

	public String getName()
	{
		return name;
	}
	
	public void setName(String name)
	{
		this.name = name;
	}
	
	public List drain()
	{
		return null;
	}
}
