package com.zw.zcf.util;

import java.util.HashMap;
import java.util.Map;

/**
 * Tells, per key, whether an interval of the given seconds has passed.
 */
public class IntervalTimer<K> {

	private final long intervalMillis;
	/**
	 * When set, the first call for a key is on time; otherwise its interval counts from the
	 * creation of the timer.
	 */
	private final boolean onTimeAtFirst;
	private final long createTime = System.currentTimeMillis();
	private final Map<K, Long> lastTimes = new HashMap<K, Long>();

	public IntervalTimer(long seconds) {
		this(seconds, false);
	}

	public IntervalTimer(long seconds, boolean onTimeAtFirst) {
		// Seconds become milliseconds: 60 gives 60000.
		this.intervalMillis = seconds * 1000;
		this.onTimeAtFirst = onTimeAtFirst;
	}

	/**
	 * True at most once per interval for a key; a true answer starts the key's next interval.
	 */
	public synchronized boolean isOnTime(K key) {
		Long last = lastTimes.get(key);
		// With onTimeAtFirst false, a new key counts from createTime. On a 60 s timer, any first
		// call made 60 s after creation is on time.
		if ((last == null && onTimeAtFirst) || isOnTime(key, last == null ? createTime : last)) {
			lastTimes.put(key, System.currentTimeMillis());
			return true;
		}
		return false;
	}

	/**
	 * True when the interval has passed since the given time in milliseconds.
	 */
	public boolean isOnTime(K key, long since) {
		// This form keeps no state and ignores key.
		return System.currentTimeMillis() - since >= intervalMillis;
	}
}
