/*
 * First-in first-out queue whose take blocks until an element exists, while put appends and wakes
 * one waiting taker. All list access is guarded by the private lock object.
 */
package com.dalrimex.j2ee.common.queue;

import java.util.LinkedList;
import java.util.List;
import java.util.NoSuchElementException;

public class BlockingMessageQueue implements MessageQueue {
	
	private String name        = null;
	private final Object lock  = new Object();
	private LinkedList items  = new LinkedList();

	public BlockingMessageQueue() {}
	public BlockingMessageQueue(String queueName) {
		name = queueName;
	}
	
	public void clear() {
		synchronized(lock) { items.clear(); }
	}
	public Object take() throws InterruptedException, NoSuchElementException {
		Object data = null;
		synchronized(lock) {
			while (items.isEmpty()) lock.wait();
			// After the wait the list is non-empty, so an element is always removed; a null
			// element is removed and then reported as NoSuchElementException.
			if (items.size() > 0) {
				data = items.removeFirst(); 
				if (data == null) throw new NoSuchElementException("[" + name + "]" + " data is null");
			}
		}
		return data;
	}

	public void put(Object jo) {
		synchronized(lock) {
			items.addLast(jo);
			// notify wakes a single waiter, matching the single element added.
			lock.notify(); 
		}
	}
	
	public int size() {
		synchronized(lock) { return items.size(); }
	}
	
	public boolean isEmpty() {
		return size() == 0;
	}
	
	public String getName() { return name; }  
	public void setName(String name) { this.name = name; }
	
	public List drainAll() {
		return null;
	}

}
