/*
 * Blocking queue that silently drops any element put while it already holds limit or more; with
 * the default limit of 50, the 51st pending element is discarded.
 */
package com.dalrimex.j2ee.common.queue;

public class BoundedMessageQueue extends BlockingMessageQueue {
	private int limit = 50;

	public BoundedMessageQueue() {
		super();
	}
	public BoundedMessageQueue(String _name) {
		super(_name);
	}
	public BoundedMessageQueue(String _name, int _limit) {
		super(_name);
		limit = _limit;
	}
	@Override
	public synchronized void put(Object obj) {
		if(size() >= limit){
			return;
		}
		super.put(obj);
	}
	
	public int getLimit() { return limit; }
	public void setLimit(int limit) { this.limit = limit; }

}
