package com.zw.zcf.util.counter;

import com.zw.zcf.util.Counter;
import com.zw.zcf.util.LogUtils;

import java.util.Timer;
import java.util.TimerTask;

import org.apache.log4j.Logger;

/**
 * A Counter whose counts since the last write are written through its dao every interval.
 */
public abstract class PersistCounter extends Counter {

	private static Logger logger = Logger.getLogger(PersistCounter.class);
	/**
	 * One daemon thread serves every instance. A slow write delays the others, and counts since
	 * the last write are lost at exit.
	 */
	private static final Timer TIMER = new Timer("PersistCounter", true);

	protected ICounterPersistDao persistDao;

	public PersistCounter(Long persistInterval, ICounterPersistDao persistDao) {
		this.persistDao = persistDao;
		// The first run comes one interval after construction, once subclass constructors have set
		// their fields.
		TIMER.schedule(new TimerTask() {
			// counts of failed writes, written with the next ones
			private long unwritten;

			@Override
			public void run() {
				long change = unwritten + getCountChange();
				// Nothing is written when the change is zero, including when incs and decs cancel.
				if (change == 0) {
					return;
				}
				try {
					persist(change);
					unwritten = 0;
				} catch (Exception e) {
					// change already holds the earlier unwritten counts, so failures accumulate
					// until a write succeeds.
					unwritten = change;
					LogUtils.error(logger, e, "PersistCounter persist error, change: {0}", change);
				}
			}
		}, persistInterval, persistInterval);
	}

	protected abstract void persist(long change) throws Exception;
}
