package com.zw.zcf.queue;

/**
 * 队列接口
 *
 * 
 */
public interface IQueue<T> {
	
	/**
	 * Retrieves, but does not remove, the head of this queue,<br>
	 * return <tt>null</tt> if this queue is empty.
	 * 
	 * @return the first element of this list
	 */
	T peek();

	/**
	 * Retrieves and removes the head of this queue,<br>
	 * or returns null if this queue is empty.
	 * 
	 * @return the first element of this list
	 */
	T poll();

	/**
	 * Appends the specified element to the end of this queue.
	 *
	 * @param e element to be appended to this list
	 * @return <tt>true</tt> (as specified by {@link Collection#add})
	 */
	boolean add(T e);
	
	/**
	 * Returns the number of elements in this queue.
	 *
	 * @return the number of elements in this queue
	 */
	public int size();

}
