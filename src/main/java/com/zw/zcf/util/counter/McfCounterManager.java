package com.zw.zcf.util.counter;

import com.zw.zcf.util.Counter;

/**
 * The framework's counters, read by McfMonitor.
 */
public class McfCounterManager {
	/** commands executed, and their time in ms */
	public static final Counter cmdCounter = new Counter();
	/**
	 * These are static, one per process. getCountChange keeps one read mark per counter, so two
	 * pollers would each see only part of a change.
	 */
	public static final Counter cmdTimeCounter = new Counter();
	/** commands waiting in the async queues, and the async errors */
	public static final Counter asyncCmdQueueCounter = new Counter();
	public static final Counter asyncCmdErrorQueueCounter = new Counter();
	/** time in ms spent in handlers */
	public static final Counter handlerTimeCounter = new Counter();
	/** calls of the command clients, and their time in ms */
	public static final Counter cmdcCounter = new Counter();
	/**
	 * Time counters are sums: 500 ms over 10 calls is a 50 ms mean.
	 */
	public static final Counter cmdcTimeCounter = new Counter();
	/** Redis calls, and their time in ms */
	public static final Counter redisCounter = new Counter();
	public static final Counter redisTimeCounter = new Counter();
	/** MongoDB calls, and their time in ms */
	public static final Counter mongoCounter = new Counter();
	public static final Counter mongoTimeCounter = new Counter();
}
