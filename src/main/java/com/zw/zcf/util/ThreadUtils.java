package com.zw.zcf.util;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ThreadUtils {

	/**
	 * Unbounded, since monitor loops run on it for the life of the process.
	 */
	private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool();

	/**
	 * Sleeps, keeping the interrupt flag when woken early.
	 */
	public static void sleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			// Restoring the flag lets the caller's loop see the interrupt and stop.
			Thread.currentThread().interrupt();
		}
	}

	public static void execute(Runnable task) {
		// Pool threads are not daemons, so running tasks keep the JVM alive.
		EXECUTOR.execute(task);
	}
}
