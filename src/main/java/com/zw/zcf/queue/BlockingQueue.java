/*
 * Wraps a bounded LinkedBlockingQueue, so poll waits for an element and add waits for free space;
 * the no-argument constructor sets the bound to Integer.MAX_VALUE.
 */
package com.zw.zcf.queue;

import java.util.concurrent.LinkedBlockingQueue;

/**
 * 阻塞队列
 *
 *
 */
public class BlockingQueue<T> implements IQueue<T> {
	private LinkedBlockingQueue<T> queue;

	public BlockingQueue(){
		this(Integer.MAX_VALUE);
	}
	
	public BlockingQueue(int size){
		queue = new LinkedBlockingQueue<T>(size);
	}
	
	@Override
	public T peek() {
		return queue.peek();
	}

	@Override
	public T poll() {
		try {
			return queue.take(); // 阻塞队列等待直到取出数据
		} catch (InterruptedException e) {
			// An interrupt during the wait yields null.
			return null;
		}
	}

	@Override
	public boolean add(T t){
		try {
			queue.put(t);
		} catch (InterruptedException e) {
			return false;
		}
		return true;
	}

	@Override
	public int size() {
		return queue.size();
	}

}
