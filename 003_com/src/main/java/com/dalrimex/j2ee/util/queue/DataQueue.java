/*
 * Unbounded FIFO queue guarded by a private monitor. pop() blocks on an empty list until put()
 * adds an item and notifies one waiter.
 */
package com.dalrimex.j2ee.util.queue;

import java.util.LinkedList;
import java.util.List;
import java.util.NoSuchElementException;

public class DataQueue 
implements Queue{

	private String name;

	private final Object monitor = new Object();
	
	private LinkedList list = new LinkedList();
	
	public DataQueue(){
		
	}
	
	public DataQueue(String name){
		this.name = name;
	}
	
	public void clear(){
		synchronized (monitor) {
			list.clear();
		}
	}
	public Object pop()
	throws InterruptedException, NoSuchElementException{
		Object o = null;
		synchronized (monitor) {
			// The loop rechecks the list after each wakeup, so pop() returns only once an item is
			// present; an interrupt ends the wait with InterruptedException.
			while(list.isEmpty()){
				monitor.wait();
			}
			if(list.size() > 0){
				o = list.removeFirst();
				// A null that was put is reported as a NoSuchElementException instead of being
				// returned.
				if(o == null){
					throw new NoSuchElementException("["+name+"] data is null");
				}
			}
		}
		return o;
	}
	public void put(Object o){
		synchronized (monitor) {
			list.addLast(o);
			monitor.notify();
		}
	}
	public int size(){
		synchronized (monitor) {
			return list.size();
		}
	}
	public boolean empty(){
		return size() == 0;
	}
	public String getName(){
		return name;
	}
	public void setName(String name){
		this.name = name;
	}
	/**
	 * This queue offers no bulk draining and returns null here.
	 */
	public List getPopList(){
		return null;
	}
}
