/*
 * Mutable int counter starting at zero; setCount and increment are unsynchronized, so concurrent
 * callers need outside locking.
 */
package com.dalrimex.j2ee.agent.entity;

public class Counter {
    private int count = 0;

    public Counter() {
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public void increment() {
        count++;
    }
}
