package com.zw.zcf.util;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Thread-safe counter; getCountChange reports what was added since its previous call.
 */
public class Counter {

	private final AtomicLong count = new AtomicLong();
	private final AtomicLong lastRead = new AtomicLong();

	public long inc() {
		return count.incrementAndGet();
	}

	public long inc(long n) {
		return count.addAndGet(n);
	}

	public long dec() {
		return count.decrementAndGet();
	}

	public long getCount() {
		return count.get();
	}

	/**
	 * The change since the last call, so each reader interval sees only its own counts.
	 */
	public long getCountChange() {
		long current = count.get();
		// The result can be negative when dec outweighs inc. Counts added after the get are left
		// for the next call.
		return current - lastRead.getAndSet(current);
	}
}
