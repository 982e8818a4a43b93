/*
 * An unbounded, non-blocking ConcurrentLinkedQueue whose inherited methods satisfy IQueue.
 */
package com.zw.zcf.queue;

import java.util.concurrent.ConcurrentLinkedQueue;

public class DefaultQueue<T> extends ConcurrentLinkedQueue<T> implements IQueue<T>{
	
	private static final long serialVersionUID = 1L;
	
}
