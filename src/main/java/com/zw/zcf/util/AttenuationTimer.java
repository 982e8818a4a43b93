package com.zw.zcf.util;

import java.util.HashMap;
import java.util.Map;

/**
 * A throttle whose gaps grow: per key it is on time at once, then after 1 second, 2, 4, 8 and so
 * on, until reset.
 */
public class AttenuationTimer<K> {

	private static final long FIRST_GAP = 1000L;

	/**
	 * Per key: the next time it is on time, and the gap that led to it.
	 */
	private final Map<K, long[]> states = new HashMap<K, long[]>();

	public synchronized boolean isOnTime(K key) {
		long now = System.currentTimeMillis();
		long[] state = states.get(key);
		if (state != null && now < state[0]) {
			return false;
		}
		// Each gap doubles the previous one: 1000, 2000, 4000 ms. A false answer leaves the state
		// as it was.
		long gap = state == null ? FIRST_GAP : state[1] * 2;
		states.put(key, new long[]{now + gap, gap});
		return true;
	}

	public synchronized void reset(K key) {
		states.remove(key);
	}
}
