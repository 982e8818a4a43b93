/*
 * Samples the heap limit, the reclaimable free memory and the live thread count into the shared
 * stats map under fixed keys. The sampling interval falls back to the default when it is unset.
 */
package com.zw.zcf.monitor;

import com.zw.zcf.util.ListUtils;

import java.util.List;
import java.util.Map;

public class JvmMonitor implements IMonitor {
	public static final String MAX_MEMORY = "maxmem";
	public static final String FREE_MEMORY = "freemem";
	public static final String THREAD_COUNTS = "threads";
	private long monitorIntervalTime;
	public JvmMonitor() {
	}
	@Override
	public void monitor(Map<String, String> monitorStats) {
		final long maxMemory = Runtime.getRuntime().maxMemory();
		final long allocatedMemory = Runtime.getRuntime().totalMemory();
		final long allocatedFreeMemory = Runtime.getRuntime().freeMemory();
		// Counts both the heap not yet allocated and the free part of the allocated heap. Example:
		// max 1024 MB, total 256 MB and free 56 MB give 768 + 56 = 824 MB, stored in bytes.
		long totalFreeMemory = (maxMemory - allocatedMemory) + allocatedFreeMemory;

		ThreadGroup currentGroup = Thread.currentThread().getThreadGroup();
		// Climbs to the root thread group, so activeCount estimates threads across the whole JVM
		// and not just this thread's group.
		while (currentGroup.getParent() != null) {
			currentGroup = currentGroup.getParent();
		}
		int threadCount = currentGroup.activeCount();

		monitorStats.put(MAX_MEMORY, maxMemory + "");
		monitorStats.put(FREE_MEMORY, totalFreeMemory + "");
		monitorStats.put(THREAD_COUNTS, threadCount + "");
	}

	@Override
	public List<String> getStatTitles() {
		return ListUtils.toList(MAX_MEMORY, FREE_MEMORY, THREAD_COUNTS);
	}

	/**
	 * Zero or a negative value falls back to defaultIntervalTime.
	 */
	@Override
	public long getMonitorInterval() {
		return monitorIntervalTime > 0 ? monitorIntervalTime : defaultIntervalTime;
	}
	public JvmMonitor setMonitorInterval(long monitorInterval) {
		this.monitorIntervalTime = monitorInterval;
		return this;
	}
}
