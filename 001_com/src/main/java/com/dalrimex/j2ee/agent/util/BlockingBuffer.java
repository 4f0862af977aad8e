/*
 * Bounded FIFO buffer of objects built on an ArrayBlockingQueue: producers call put, and a
 * consumer either blocks in take or empties the queue at once with drain.
 */
package com.dalrimex.j2ee.agent.util;

import com.dalrimex.j2ee.agent.log.Logger;
import com.dalrimex.j2ee.queue.MessageBuffer;

import java.util.ArrayList;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

public class BlockingBuffer implements MessageBuffer {

	BlockingQueue queue = null;
	String name;
	
	public BlockingBuffer(String name, int length) {
		this.name	= name;
	    queue 		= new ArrayBlockingQueue(length);          
	}
	
	
	public void setName(String value) {
		this.name  = value;
	}
	public String getName() {
		return this.name;
	}
	
	public void clear() {
		this.queue.clear();
	}

	public void put(Object obj) {
		try {
			// Waits at most one second for space; if the queue is still full the object is
			// dropped, because the result of offer is not checked.
			this.queue.offer(obj, 1, TimeUnit.SECONDS);
		} catch (InterruptedException e) {
			Logger.error(Util.excpetionToStacktraceString(e));
		}
	}

	public Object take() throws InterruptedException, NoSuchElementException {
		return this.queue.take();
	}

	public int size() {
		return this.queue.size();
	}

	public boolean isEmpty() {
		return this.queue.isEmpty();
	}

	public List drain() {
		List ret = new ArrayList();
		Object obj;
		// Polls without blocking until the queue is empty and returns the objects in arrival
		// order.
		while ((obj = this.queue.poll()) != null){
			ret.add(obj);
		}
		return ret;
	}

}
