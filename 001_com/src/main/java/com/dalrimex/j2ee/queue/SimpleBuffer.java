/*
 * Unbounded first-in, first-out queue whose take never waits: it returns null when empty, so
 * callers must check the result. put, take, clear and drain each hold a private lock, and drain
 * moves the items into a new ArrayList.
 */
package com.dalrimex.j2ee.queue;

import com.dalrimex.j2ee.agent.log.Logger;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.NoSuchElementException;

public class SimpleBuffer implements MessageBuffer
{
	private String name;	
	private final Object lock = new Object();
	private LinkedList items = new LinkedList();

	public SimpleBuffer()
	{
		super();
	}
	
	public SimpleBuffer(String name)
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
			if(items.size() > 0)
			{
				o = items.removeFirst();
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
		}
	}
	
	public int size()
	{ 
		return items.size(); 
	}
	
	public boolean isEmpty()
	{
		if(items.size()==0) return true;
		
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
		List list = new ArrayList();
		// The count is read before the lock is taken, so an item put between that read and the
		// loop stays for the next drain. Each removal has its own try, so an empty list logs an
		// error and the loop goes on.
		int size = size();
		synchronized(lock)
		{
			for(int i=0;i<size;i++)
			{
				try
				{
					list.add(items.removeFirst());
				}
				catch(NoSuchElementException e)
				{
					Logger.error(e.getMessage());
				}
			}
			return list;
		}
	}
}
