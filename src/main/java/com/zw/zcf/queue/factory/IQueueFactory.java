/*
 * Builds an IQueue for a given name; each implementation decides whether the name matters.
 */
package com.zw.zcf.queue.factory;

import com.zw.zcf.queue.IQueue;

public interface IQueueFactory<T> {

	IQueue<T> create(String name);
}
