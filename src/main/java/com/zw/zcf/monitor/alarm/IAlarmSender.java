package com.zw.zcf.monitor.alarm;

/**
 * alarm 发送者
 */
public interface IAlarmSender {
	/**
	 * 发送告警
	 * 
	 * @param alarmInfo
	 */
	public void send(AlarmInfo alarmInfo);
	
	/**
	 * 发送告警
	 * 
	 * @param alarmInfo
	 * @param action
	 */
	public void send(AlarmInfo alarmInfo,String action);
	/**
	 * 发送告警
	 * 
	 * @param alarmInfo
	 * @param action
	 * @param alarmGroup
	 */
	public void send(AlarmInfo alarmInfo, String action, String alarmGroup);
}
