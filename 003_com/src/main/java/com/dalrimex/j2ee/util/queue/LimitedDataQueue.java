package com.dalrimex.j2ee.util.queue;

/**
 * 큐가 무한정으로 쌓이지 않도록 제한합니다.
 *
 */
public class LimitedDataQueue 
extends DataQueue{
	
	/**
	 * Used by the constructors that take no limit.
	 */
	private int limit = 50;
	
	public LimitedDataQueue(){
	}
	
	public LimitedDataQueue(String name){
		super(name);
	}
	
	/**
	 * @param name 큐의 이름
	 * @param limit 최대저장할 객체의 갯수.
	 */
	public LimitedDataQueue(String name, int limit){
		super(name);
		this.limit = limit;
	}
	public synchronized void put(Object o){
		// A full queue drops the new item and keeps the old ones, without any error.
		if(size() >= limit){
			return;
		}
		super.put(o);
	}
	public int getLimit() {
		return limit;
	}
	public void setLimit(int limit) {
		this.limit = limit;
	}
	
}
