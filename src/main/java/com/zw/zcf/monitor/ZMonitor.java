/*
 * Collects named counters and summed durations from any thread and, about once a minute, turns
 * them into a snapshot of per-name counts, average durations and JVM memory and thread figures.
 * Callers add to per-name accumulators through the record methods. A daemon timer ticks every
 * second. On a tick in the first ten seconds of a minute, at least 50 seconds after the last
 * report, it drains every accumulator, builds a new map and publishes it for getValues. When the
 * config file turns pushing on, each report's snapshot is also sent as a JSON command to a Redis
 * list.
 */
package com.zw.zcf.monitor;

import com.zw.zcf.command.Command;
import com.zw.zcf.dao.redis.factory.RedisDaoFactory;

import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.configuration.PropertiesConfiguration;

public class ZMonitor {
	
	/**
	 * Maps each name to its live accumulator; entries are created on first use and never removed,
	 * so a name once recorded is drained at every report but left out of the snapshot while its
	 * net count is zero.
	 */
	private static Map<String, MonitorItem> items = new ConcurrentHashMap<String, MonitorItem>();
	/**
	 * Holds the last published snapshot; the timer thread replaces the whole reference with an
	 * unmodifiable map, and volatile lets threads calling getValues see the new map.
	 */
	private static volatile Map<String, Long> currentItems = new HashMap<String, Long>();
	// 监控服务端配置
	private static String  monitorQueueHost;
	private static int  monitorQueuePort;
	private static String  monitorQueuePassword ;
	private static String monitorQueueSource;
	private static String monitorQueueService;
	private static String monitorQueueKey;
	private static boolean monitorQueueFlag;
	
	
	public static final String MAX_MEMORY = "maxmem";
	public static final String FREE_MEMORY = "freemem";
	public static final String THREAD_COUNTS = "threads";

	/**
	 * Is a daemon, so it does not keep the JVM alive; it runs MonitorTask on its own single
	 * thread.
	 */
	private static Timer timer;
	
	public static void start(){
		
		// Config is loaded before the timer is created so the very first tick already sees the
		// push flag and queue settings.
		loadMonitorQueueConfig();
		
		timer = new Timer("ZMonitor",true);
		// The first tick runs at once; because lastUpdate starts at 0, the first tick whose second
		// is 10 or less produces a report.
		timer.schedule(new MonitorTask(), 0, 1000);
	}
	
	/**
	 * Any failure, including a missing file or a bad port, is printed and turns the push off.
	 */
	private static void loadMonitorQueueConfig(){
		try {
			PropertiesConfiguration configuration = new PropertiesConfiguration("monitor.properties");
			// 是否推送监控服务器
			monitorQueueFlag = configuration.getBoolean("monitorQueueFlag",false);
			System.out.println("loadMonitorQueueConfig monitorQueueFlag!" + monitorQueueFlag);
			if (!monitorQueueFlag) {
				return;
			}
			
			// 监控队列地址端口
			monitorQueueHost = configuration.getString("monitorQueueHost");
			monitorQueuePort = configuration.getInt("monitorQueuePort");
			monitorQueuePassword = configuration.getString("monitorQueuePassword");
			monitorQueueKey = configuration.getString("monitorQueueKey");
			
			monitorQueueService = configuration.getString("monitorQueueService");
			monitorQueueSource = configuration.getString("monitorQueueSource");
		} catch (Exception e) {
			monitorQueueFlag = false;
			System.out.println("loadMonitorQueueConfig error! " + e);
		}
		
	}
	
	public static void recordOne(String name, long timeSpan){
		recordMany(name, 1, timeSpan);
	}
	
	public static void recordOne(String name) {
		recordMany(name, 1, 0);
	}
	
	public static void decrRecord(String name) {
		recordMany(name, -1, 0);
	}
	
	/**
	 * A new name's item is put only if absent, so two threads recording it at once share one item.
	 */
	public static void recordMany(String name, long count, long timeSpan){
		MonitorItem item = items.get(name);
		if( item == null ){
			items.putIfAbsent(name, new MonitorItem());
			item = items.get(name);
		}
		// Negative counts, as from decrRecord, subtract from the total; timeSpan is summed, and
		// the report divides that sum by the net count.
		item.add(count, timeSpan);
	}
	
	public static Map<String,Long> getValues(){
		return currentItems;
	}
	
	private static class MonitorItem{
		
		private long count;
		private long time;
		
		
		public synchronized void add(long count,long time){
			this.count += count;
			this.time += time;
		}
		
		/**
		 * Copies and zeroes both fields under the same lock as add, so a concurrent add lands
		 * wholly in this report or the next, never split between them.
		 */
		public synchronized MonitorItem dumpAndClearItem(){
			MonitorItem item = new MonitorItem();
			item.count = this.count;
			item.time = this.time;
			
			this.count = 0;
			this.time = 0;
			
			return item;
		}
		
	}
	/**
	 * Only MonitorTask reads and writes this, and the single Timer thread runs it, so it needs no
	 * lock.
	 */
	private static long lastUpdate = 0;
	
	private static class MonitorTask extends TimerTask{
		
		@Override
		public void run() {
			
			try{
				// 距上次统计超过50秒，且处于每分钟前10秒内才执行
				long current = System.currentTimeMillis();
				if( current - lastUpdate < 50*1000 )
					return;
				
				Calendar cal = Calendar.getInstance();
				cal.setTimeInMillis(current);
				// Example: a report at 12:00:03 sets lastUpdate; ticks until 12:00:53 fail the
				// 50-second check, ticks from 12:00:53 to 12:00:59 fail this seconds check, so the
				// next report runs at 12:01:00.
				if( cal.get(Calendar.SECOND) > 10 )
					return;
				
				lastUpdate = current;
				
				Map<String,Long> ret = new HashMap<String, Long>();
				
				for(Map.Entry<String, MonitorItem> entry:items.entrySet()){
					String name = entry.getKey();
					MonitorItem item = entry.getValue().dumpAndClearItem();
					long count = item.count;
					long time = item.time;
					// Skipping a zero net count also keeps the division below from dividing by
					// zero.
					if( count == 0 )
						continue;
					ret.put(makeName(name+"_Count"), count);
					// Integer average per call: count 4 with time 1000 gives 250.
					ret.put(makeName(name+"_Time"), time / count);
				}
				
				monitorJvm(ret);
				// The whole map is swapped in one assignment, so readers see either the old or the
				// new snapshot, never a half-built one.
				currentItems = Collections.unmodifiableMap(ret);
			}catch(Exception e){
			}
			
			// The checks above return early, so this runs only once a report has run (or failed),
			// not every second.
			if (monitorQueueFlag) {
				// 输出到监控队列中
				try {
					Command command = new Command("fetch", "javaLogProcess");
					// If this report threw before publishing, this is still the previous snapshot.
					command.setParam("content", currentItems);
					command.setParam("service", monitorQueueService);
					command.setParam("source", monitorQueueSource);
					command.setSource(monitorQueueSource);
					System.out.println(command);
					// Each push adds to the head of the list named by monitorQueueKey; a failed
					// push is only printed, and the next report tries again.
					RedisDaoFactory.getRedisDao(monitorQueueHost, monitorQueuePort, monitorQueuePassword).lpush(monitorQueueKey,command.toJSON());
				} catch (Exception e) {
					System.out.println("push monitor server error!");
				}
			}
		}
		
		private String makeName(String name){
			// Replaces spaces only: "db query" plus "_Count" becomes "db_query_Count"; other
			// characters pass through.
			return name.replaceAll(" ", "_");
		}
	}
	
	private static Map<String, Object> getCountValue(Object value) {
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("count", value);
		return map;
	}
	
	/**
	 * Adds three JVM figures to the report map under the public key constants.
	 */
	private static void monitorJvm(Map<String,Long> monitor) {
		// java虚拟机可使用的最大内存
		long maxMemory = Runtime.getRuntime().maxMemory();
		// java虚拟机当前已分配的内存
		long allocatedMemory = Runtime.getRuntime().totalMemory();
		// 已分配内存中的空闲部分
		long allocatedFreeMemory = Runtime.getRuntime().freeMemory();
		// 最大可用内存：未分配的内存加上已分配内存中的空闲部分
		long totalFreeMemory = (maxMemory - allocatedMemory) + allocatedFreeMemory;
		// 当前线程组
		ThreadGroup currentGroup = Thread.currentThread().getThreadGroup();
		// 向上遍历，获取根线程组
		while (currentGroup.getParent() != null)
			currentGroup = currentGroup.getParent();
		// 当前线程数量。
		int threadCount = currentGroup.activeCount();
		
		// The thread count is the root thread group's active-count estimate, found by walking up
		// from the timer thread's group.
		monitor.put(THREAD_COUNTS, (long) threadCount);
		monitor.put(MAX_MEMORY, maxMemory );
		// Free memory counts heap not yet claimed plus the free part of what is claimed: with max
		// 1024 MB, 256 MB claimed and 56 MB of that free, this is 824 MB.
		monitor.put(FREE_MEMORY, totalFreeMemory);
		
	}
	
}
