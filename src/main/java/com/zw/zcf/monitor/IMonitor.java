/*
 * Contract for a stats source that writes values into a shared map, names its stat keys and gives
 * its sampling interval; the default interval is 1000.
 */
package com.zw.zcf.monitor;

import java.util.List;
import java.util.Map;

public interface IMonitor {
	static final long defaultIntervalTime = 1000L;

	public void monitor(Map<String, String> monitor);

	public List<String> getStatTitles();

	public long getMonitorInterval();
}
