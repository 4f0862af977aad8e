package com.dalrimex.j2ee.agent.util;

import com.dalrimex.j2ee.agent.log.Logger;
import com.dalrimex.j2ee.util.queue.Queue;

import java.util.ArrayList;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * 전송할 데이터들을 담는 크기 제한 큐
 * 
 */
public class DataQueue15 implements Queue {
	
	BlockingQueue<Object> queue = null;
	String name;
	
	public DataQueue15(String name, int limitSize ) {
		this.name = name;
		// Capacity is fixed, and limitSize must be positive or the constructor throws
		// IllegalArgumentException. The queue rejects null elements.
		queue = new ArrayBlockingQueue<Object>(limitSize);
	}
	
	@Override
	public void setName(String name) {
		this.name = name;
	}
	
	@Override
	public String getName() {
		return this.name;
	}
	
	@Override
	public void clear() {	
		queue.clear();
	}
	
	/**
	 * 큐에 데이터를 넣는다. 큐가 가득 차 있으면 최대 1초간 대기하며, 그래도 자리가 없으면 데이터는 버려진다.
	 */
	@Override
	public void put( Object object ) {
		try {
			// The offer result is ignored, so an item that still does not fit after the one-second
			// wait is dropped.
			queue.offer(object, 1, TimeUnit.SECONDS);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			Logger.error(Util.excpetionToStacktraceString(e));
		}
	}
	
	/**
	 * 데이터 큐에서 전송할 데이터(Object)를 하나 가져온다. 큐가 비어있을 경우 새로운 원소가 들어올 때까지 대기한다.
	 * 
	 * @return 큐에서 꺼낸 데이터(Object)
	 * @throws InterruptedException
	 * @throws NoSuchElementException
	 */
	@Override
	public Object pop() throws InterruptedException, NoSuchElementException {
		// Blocks until an element is available.
		return queue.take();
	}
	
	@Override
	public int size() {
		return queue.size();
	}
	
	@Override
	public boolean empty() {
		return queue.isEmpty();
	}
	
	@Override
	public List<Object> getPopList() {
		List<Object> result = new ArrayList<Object>();

		// Takes items without waiting, until the queue looks empty. Items added meanwhile are
		// drained too.
		Object obj;
		while( (obj = queue.poll()) != null ) {
			result.add( obj );
		}
		return result;
	}
}
