/*
 * Creates a new bounded BlockingQueue on every call and ignores the name; a blockSize of zero or
 * less makes create throw.
 */
package com.zw.zcf.queue.factory;

import com.zw.zcf.queue.BlockingQueue;
import com.zw.zcf.queue.IQueue;

public class BlockingQueueFactory<T> implements IQueueFactory<T> {

	private int blockSize;

	public BlockingQueueFactory(int blockSize) {
		this.blockSize = blockSize;
	}
	
	@Override
	public IQueue<T> create(String name) {
		return new BlockingQueue<T>(blockSize);
	}

}
