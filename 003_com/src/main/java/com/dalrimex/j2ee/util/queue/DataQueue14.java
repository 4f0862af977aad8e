/*
 * FIFO queue whose pop() does not block: it returns null when the list is empty, so callers must
 * poll. getPopList() drains many items at once under the private monitor.
 */
package com.dalrimex.j2ee.util.queue;

import com.dalrimex.j2ee.agent.log.Logger;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.NoSuchElementException;

public class DataQueue14 
implements Queue{

	private String name;

	private final Object monitor = new Object();
	
	private LinkedList list = new LinkedList();
	
	public DataQueue14(){
		
	}
	
	public DataQueue14(String name){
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
			// 큐가 비어 있으면 기다리지 않고 null을 반환한다.
			if(list.size() > 0){
				o = list.removeFirst();
				// A stored null is thrown as a NoSuchElementException, which keeps a null return
				// meaning only an empty queue.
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
		}
	}
	public int size(){
		return list.size();
	}
	public boolean empty(){
		if(list.size() == 0){
			return true;
		}
		return false;
	}
	public String getName(){
		return name;
	}
	public void setName(String name){
		this.name = name;
	}
	/**
	 * Takes the count before locking, then removes that many items from the front. If another
	 * thread empties the list in between, each failed removal is logged and skipped, so the result
	 * can be shorter; a count of 3 with only 2 items left gives a list of 2.
	 */
	public List getPopList(){
		List r = new ArrayList();
		int readCnt = this.size();
		synchronized (monitor) {
			for(int i=0;i<readCnt;i++){
				try {
					r.add(list.removeFirst());
				} catch (NoSuchElementException e){
					Logger.error(e.getMessage());
				}
			}
			return r;
		}
	}
}
