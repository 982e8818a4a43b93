/*
 * Returns a new unbounded DefaultQueue on each call; the name is ignored.
 */
package com.zw.zcf.queue.factory;

import com.zw.zcf.queue.DefaultQueue;
import com.zw.zcf.queue.IQueue;

public class DefaultQueueFactory<T> implements IQueueFactory<T>{

	@Override
	public IQueue<T> create(String name) {
		return new DefaultQueue<T>();
	}
}
