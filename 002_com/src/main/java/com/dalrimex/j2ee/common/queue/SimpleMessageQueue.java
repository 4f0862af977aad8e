/*
 * Non-blocking first-in first-out queue: take returns null at once when empty, and drainAll
 * removes pending elements into a new list. put, take, clear and drainAll synchronize on the
 * private lock.
 */
package com.dalrimex.j2ee.common.queue;

import com.dalrimex.j2ee.agent.log.Logger;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.NoSuchElementException;

public class SimpleMessageQueue implements MessageQueue {
	
	private String name        = null;
	private final Object lock  = new Object();
	private LinkedList items  = new LinkedList();

	public SimpleMessageQueue() {}
	public SimpleMessageQueue(String queueName) {
		name = queueName;
	}
	
	public void clear() {
		synchronized(lock) { items.clear(); }
	}
	
	public Object take() throws InterruptedException, NoSuchElementException {
		Object data = null;
		synchronized(lock) {
			if (items.size() > 0) {
				data = items.removeFirst(); 
				// A null element put earlier is removed and then reported as
				// NoSuchElementException.
				if (data == null) throw new NoSuchElementException("[" + name + "]" + " data is null");
			}
		}
		return data;
	}

	public void put(Object jo) {
		synchronized(lock) {
			items.addLast(jo);
		}
	}
	
	public int size() {
		return items.size();
	}
	
	public boolean isEmpty() {
		if (items.size() == 0) return true;
		return false;
	}
	
	public String getName() { return name; }  
	public void setName(String name) { this.name = name; }

	public List drainAll() {
		List drained = new ArrayList();
		// The count is taken before the lock, so elements added meanwhile stay queued; if others
		// were taken meanwhile, the failed removals are logged and skipped.
		int s = size();
		synchronized(lock) {
			for (int i = 0; i < s; i++) {
				try {
					drained.add(items.removeFirst());
				} catch (NoSuchElementException e) {
					Logger.error(e.getMessage());
				}
		
			}
		}
		return drained;
	}

}
