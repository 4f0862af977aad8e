/*
 * Base thread that pops items from its queue and passes each to execute() until shutdown() clears
 * the flag. Any exception from pop or execute is logged, and the loop goes on.
 */
package com.dalrimex.j2ee.util.queue;

import com.dalrimex.j2ee.agent.log.Logger;
import com.dalrimex.j2ee.agent.util.Util;
import com.dalrimex.j2ee.net.Processor;

import java.util.NoSuchElementException;

public abstract class QueueProcessor 
extends Thread 
implements Processor{
	private Queue queue;
	private volatile boolean isRunnable = true;

	public QueueProcessor(){
	}
	
	public QueueProcessor(Queue queue){
		this.queue = queue;
	}
	/**
	 * The flag is checked only between items, so with a blocking queue the thread stays in pop()
	 * after shutdown until an item arrives or the thread is interrupted.
	 */
	public void run(){
		while(isRunnable){
			try {
				Object object = queue.pop();
				execute(object);
				
			} catch (NoSuchElementException e) {
				Logger.warn(Util.excpetionToStacktraceString(e));
			} catch (InterruptedException e) {
				Logger.warn(Util.excpetionToStacktraceString(e));
			} catch (Throwable t){
				Logger.warn(t.getMessage());
			}
		}
	} 
	public void shutdown(){
		isRunnable = false;
	}
	public Queue getQueue() {
		return queue;
	}
	public void setQueue(Queue queue) {
		this.queue = queue;
	}
	public void put(Object obj){
		// Null items are dropped here, so the queue never receives null through this method.
		if(obj == null){
			return;
		}
		queue.put(obj);
	}
	public boolean isRunnable() {
		return isRunnable;
	}
	public void setRunnable(boolean isRunnable) {
		this.isRunnable = isRunnable;
	}
}
