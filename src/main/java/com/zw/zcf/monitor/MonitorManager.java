/*
 * Runs each registered monitor on its own thread, all writing into one shared concurrent stats
 * map. A single output thread passes that map to every outputer and then checks alarm rules. The
 * tab-separated title line is built as monitors register, so registration and the alarm setters
 * come before start, which adds a log outputer using that line plus "time". A value above the
 * warning threshold sends only when it is seen again once intervalTimer is on time from the first
 * crossing. A value above the alarm threshold sends at once. Each send also needs timer to be on
 * time for that title.
 */
package com.zw.zcf.monitor;

import com.zw.zcf.monitor.alarm.AlarmInfo;
import com.zw.zcf.monitor.alarm.IAlarmSender;
import com.zw.zcf.monitor.outputer.IOutputer;
import com.zw.zcf.monitor.outputer.LogOutput;
import com.zw.zcf.util.IntervalTimer;
import com.zw.zcf.util.LogUtils;
import com.zw.zcf.util.ThreadUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.collections.MapUtils;
import org.apache.log4j.Logger;

public class MonitorManager {
	private static Logger logger = Logger.getLogger(MonitorManager.class);
	private String name;
	private String outputPath;
	private long outputInterval;
	private boolean isDailyModeLog;
	/**
	 * Written by every monitor thread and read by the output thread, which is why it is a
	 * concurrent map.
	 */
	private Map<String, String> monitorStats = new ConcurrentHashMap<String, String>();
	private List<IMonitor> monitors = new ArrayList<IMonitor>();
	private List<IOutputer> outputers = new ArrayList<IOutputer>();
	private StringBuffer titles = new StringBuffer();
	private List<IAlarmSender> alarmHandlers = new ArrayList<IAlarmSender>();
	private List<AlarmInfo> alarmInfos;
	
	/**
	 * timer gates every alarm send per title; intervalTimer measures a pending warning from its
	 * first crossing.
	 */
	private IntervalTimer<String> timer = new IntervalTimer<String>(5*60, true);
	private IntervalTimer<String> intervalTimer= new IntervalTimer<String>(60, true);
	/**
	 * Holds the pending-warning flag and first-crossing time per title. Only the output thread
	 * touches these, through checkAlarm and alarmSend.
	 */
	private Map<String, Boolean> prepareToSend = new HashMap<String, Boolean>();
	private Map<String, Long> prepareFirstTime = new HashMap<String, Long>();

	public MonitorManager(String name){
		this(name, "", false);
	}
	public MonitorManager(String name, boolean isDailyModeLog){
		this(name, "", isDailyModeLog);
	}
	public MonitorManager(String name, String outputPath){
		this(name, outputPath, false);
	}
	public MonitorManager(String name, String outputPath, boolean isDailyModeLog){
		this.name = name;
		this.outputPath = outputPath;
		this.outputInterval = 1000;
		this.isDailyModeLog = isDailyModeLog;
	}
	/**
	 * Titles are read once here. A monitor whose titles change later, such as McfMonitor gaining
	 * dispatchers, keeps its old columns in the log header.
	 */
	public void registerMonitor(IMonitor item){
		monitors.add(item);
		for (String title : item.getStatTitles()) {
			titles.append(title + "\t");
		}
	}
	
	public void registerOutput(IOutputer item){
		outputers.add(item);
	}
	public void clearOutputer() {
		outputers.clear();
	}
	/**
	 * Meant to run once: each call appends "time" again, adds another log outputer and starts new
	 * threads.
	 */
	public void start(){
		LogUtils.info(logger, "start monitoring stats, log file: {0}, titles: {1}", name+".log", titles.toString());
		titles.append("time");
		outputers.add(new LogOutput(LogUtils.createLogger(name, outputPath, false, isDailyModeLog),titles.toString()));
		for (final IMonitor monitor : monitors) {
			ThreadUtils.execute(new Runnable() {
				@Override
				public void run() {
					// Waits 2000 ms before the first sample.
					try{Thread.sleep(2000);}catch(InterruptedException e){}
					while(true){
						try{
							monitor.monitor(monitorStats);//monitor stats to monitorStats
							long interval = monitor.getMonitorInterval();
							// A non-positive interval falls back to the default of 1000 ms.
							interval = interval > 0 ? interval : IMonitor.defaultIntervalTime;
							Thread.sleep(interval);
						}catch (Exception e) {
							LogUtils.error(logger, e, "Monitor Item error! monitor: {0}", monitor.getClass().getName());
						}
					}
				}
			});
		}
		
		ThreadUtils.execute(new Runnable() {
			@Override
			public void run() {
				while(true){
					try{
						for (IOutputer outputer : outputers) {
							outputer.output(monitors,monitorStats);//output monitorStats
						}
						checkAlarm();
						// An exception, including a non-numeric stat value reaching parseLong, is
						// logged and the loop continues.
						Thread.sleep(outputInterval);
					}catch (Exception e) {
						LogUtils.error(logger, e, "Monitor output error!");
					}
				}
			}
			// For each title of each monitor, applies every AlarmInfo with that title to the
			// current value. That value is null until a monitor has written it.
			private void checkAlarm() {
				for (IMonitor monitor : monitors) {
					for (String title : monitor.getStatTitles()) {
						if (alarmInfos != null) {
							for(AlarmInfo alarmInfo : alarmInfos){
								if(title.equals(alarmInfo.getAlarmTitle())){
									checkMonitorWarning(alarmInfo, monitorStats.get(title));
								}
							}
						}
					}
				}
			}
		});
	}
	
	public void setOutputPath(String outputPath) {
		this.outputPath = outputPath;
	}
	
	/**
	 * Example: with warning 100 and alarm 500, a value of 150 marks the title pending. A later 150
	 * sends once intervalTimer is on time, and 600 sends straight away.
	 */
	private void checkMonitorWarning(AlarmInfo alarmInfo, String value){
		String title = alarmInfo.getAlarmTitle();
		long alarmThreshold = alarmInfo.getAlarmThreshold();
		long warningThreshold = alarmInfo.getWarningThreshold();
		String level = alarmInfo.getLevel();
		
		// With warningThreshold -1, or with no value yet, only the alarm threshold applies, and a
		// null value never alarms.
		if(warningThreshold == -1 || value == null){
			if(value != null && Long.parseLong(value) > alarmThreshold){
				alarmSend(title, value, alarmThreshold, warningThreshold, level);
			}
			return;
		}
		
		// A pending warning is dropped when the value falls back below the warning threshold while
		// intervalTimer is not yet on time. For example, with warning 100, the values 150 and then
		// 80 clear the pending state.
		if(Long.parseLong(value) < warningThreshold && MapUtils.getBoolean(prepareToSend, title, false)){
			if(!intervalTimer.isOnTime(title, prepareFirstTime.get(title))){
				prepareToSend.put(title, false);
				return;
			}
		}

		// The first value above warning marks the title pending and records the time. A later
		// value above warning sends once intervalTimer is on time from that recorded time.
		if(Long.parseLong(value) > warningThreshold){
			if(!MapUtils.getBoolean(prepareToSend, title, false)){
				prepareToSend.put(title, true);
				prepareFirstTime.put(title, System.currentTimeMillis());
			} else {
				if(intervalTimer.isOnTime(title, prepareFirstTime.get(title))){
					alarmSend(title, value, alarmThreshold, warningThreshold, level);
				}
			}
		}
		// One check can reach alarmSend twice, through the warning path and here; timer decides
		// whether each call is sent.
		if(Long.parseLong(value) > alarmThreshold){
			alarmSend(title, value, alarmThreshold, warningThreshold, level);
		}
	}
	
	/**
	 * Acts only when timer is on time for the title. It clears the pending flag and hands the
	 * alarm to every handler on a pool thread, away from the output loop.
	 */
	private void alarmSend(String title, String value, long alarmThreshold, long warningThreshold, String level){
		if(timer.isOnTime(title)){
			prepareToSend.put(title, false);
			final AlarmInfo alarm = new AlarmInfo(title, value, alarmThreshold, warningThreshold, level);
			ThreadUtils.execute(new Runnable() {
				@Override
				public void run() {
					for (IAlarmSender alarmHandler : alarmHandlers) {
						alarmHandler.send(alarm);
					}
				}
			});
		}
	}
	
	/**
	 * Replaces the handler list rather than adding to it.
	 */
	public void addAlarmHandlers(List<IAlarmSender> alarmHandlers) {
		this.alarmHandlers = alarmHandlers;
	}
	
	public void setAlarmInfo(List<AlarmInfo> alarmInfos) {
		this.alarmInfos = alarmInfos;
	}
	/**
	 * Clamps the value to at least 1000 ms; for example, 500 becomes 1000.
	 */
	public void setOutputInterval(long outputInterval) {
		this.outputInterval = outputInterval >= 1000 ? outputInterval : 1000;
	}
}
