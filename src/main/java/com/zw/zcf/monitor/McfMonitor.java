/*
 * Publishes framework counters and per-dispatcher worker figures into the shared stats map.
 * Dispatchers register through the static addDispatcher and are shared by every instance. Each
 * dispatcher gets its own numbered keys, plus one queue size summed over all of them.
 * getStatTitles lists the same keys in column order, so dispatchers must be added before the
 * titles are read.
 */
package com.zw.zcf.monitor;

import com.zw.zcf.dispatcher.QueueWorkerDispatcher;
import com.zw.zcf.util.ListUtils;
import com.zw.zcf.util.LogUtils;
import com.zw.zcf.util.counter.McfCounterManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class McfMonitor implements IMonitor {
	public static final String CMD_COUNT = "cmd";
	public static final String CMD_TIME_LOGGER = "cmdtime";
	public static final String CMD_QUEUE_SIZE = "cmdq";
	public static final String CMD_ERROR_QUEUE_SIZE = "cmderrq";
	public static final String HANDLE_TIME_LOGGER = "htime";
	public static final String CMD_CLIENT_COUNT = "cmdc_p";
	public static final String CMD_CLIENT_TIME_LOGGER = "cmdc_t";
	public static final String DISPATCHER_WORKER = "work";
	public static final String DISPATCHER_WORKER_QUEUE = "workq";
	public static final String ERROR = "error";
	public static final String REDIS_TIME_LOGGER = "redis_t";
	public static final String REDIS_PROCESS_LOGGER = "redis_p";

	/**
	 * A dispatcher's position in this static list is its key suffix in both monitor and
	 * getStatTitles.
	 */
	private static final List<QueueWorkerDispatcher<?>> dispatchers = new ArrayList<QueueWorkerDispatcher<?>>();
	private long monitorIntervalTime;
	public McfMonitor() {
	}
	@Override
	public void monitor(Map<String, String> monitorStats) {
		// Most counters are stored as getCountChange values; the async error queue and the error
		// log counter use getCount.
		monitorStats.put(CMD_COUNT, McfCounterManager.cmdCounter.getCountChange() + "");
		monitorStats.put(CMD_TIME_LOGGER, McfCounterManager.cmdTimeCounter.getCountChange() + "");
		monitorStats.put(CMD_ERROR_QUEUE_SIZE, McfCounterManager.asyncCmdErrorQueueCounter.getCount() + "");
		monitorStats.put(ERROR, LogUtils.errorCounter.getCount() + "");
		monitorStats.put(HANDLE_TIME_LOGGER, McfCounterManager.handlerTimeCounter.getCountChange() + "");
		monitorStats.put(CMD_CLIENT_COUNT, McfCounterManager.cmdcCounter.getCountChange() + "");
		monitorStats.put(CMD_CLIENT_TIME_LOGGER, McfCounterManager.cmdcTimeCounter.getCountChange() + "");
		monitorStats.put(REDIS_TIME_LOGGER, McfCounterManager.redisTimeCounter.getCountChange() + "");
		monitorStats.put(REDIS_PROCESS_LOGGER, McfCounterManager.redisCounter.getCountChange() + "");

		int index = 0;
		long queueSize = 0;
		for (QueueWorkerDispatcher<?> dispatcher : dispatchers) {
			queueSize += dispatcher.getTotalQueueCount();
			// Values read "busy/total" and "workers with a queue/total". With two dispatchers the
			// keys are work0, workq0, work1 and workq1.
			monitorStats.put(DISPATCHER_WORKER + index, dispatcher.getWorkingWorkerCount() + "/" + dispatcher.getWorkerCount());
			monitorStats.put(DISPATCHER_WORKER_QUEUE + index, dispatcher.getHasQueueWorkerCount() + "/" + dispatcher.getWorkerCount());
			index++;
		}
		// The queue size is the total over every dispatcher, written once all are summed.
		if (index > 0) {
			monitorStats.put(CMD_QUEUE_SIZE, queueSize + "");
		}
	}

	/**
	 * cmdq is listed even when no dispatcher exists, and in that case monitor never writes it.
	 */
	@Override
	public List<String> getStatTitles() {
		List<String> titles = ListUtils.toList(
				CMD_COUNT,
				CMD_TIME_LOGGER,
				HANDLE_TIME_LOGGER,
				CMD_QUEUE_SIZE
				);
		// The dispatcher count is read at call time, so a dispatcher added after a MonitorManager
		// registered this monitor gets no title there.
		for (int i = 0; i < dispatchers.size(); i++) {
			titles.add(DISPATCHER_WORKER + i);
			titles.add(DISPATCHER_WORKER_QUEUE + i);
		}
		titles.addAll(ListUtils.toList(
				ERROR,
				CMD_CLIENT_COUNT,
				CMD_CLIENT_TIME_LOGGER,
				REDIS_PROCESS_LOGGER,
				REDIS_TIME_LOGGER
				));
		return titles;
	}

	@Override
	public long getMonitorInterval() {
		return monitorIntervalTime > 0 ? monitorIntervalTime : defaultIntervalTime;
	}
	public McfMonitor setMonitorInterval(long monitorInterval) {
		this.monitorIntervalTime = monitorInterval;
		return this;
	}

	public static void addDispatcher(QueueWorkerDispatcher<?> dispatcher) {
		dispatchers.add(dispatcher);
	}
}
