package com.zw.test;

import com.zw.zcf.command.Command;
import com.zw.zcf.dao.redis.factory.RedisDaoFactory;
import com.zw.zcf.handler.IHandler;
import com.zw.zcf.monitor.IMonitor;
import com.zw.zcf.monitor.JvmMonitor;
import com.zw.zcf.monitor.McfMonitor;
import com.zw.zcf.monitor.alarm.AlarmInfo;
import com.zw.zcf.plugin.IPlugin;
import com.zw.zcf.util.HostPort;
import com.zw.zcf.util.ListUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Example plugin for Bootstrap: GroupHandler under the action "group" and for the actions
 * "group.*", and the JVM and framework monitors.
 */
public class GroupPlugin implements IPlugin {

	/**
	 * The Redis server of the data source; -Dredis.hostport points it elsewhere.
	 */
	private static final String REDIS = System.getProperty("redis.hostport", "127.0.0.1:6379");

	/**
	 * A Redis dao with the "default" pool settings of redis.properties, and whether it answers.
	 */
	@Override
	public boolean initDataSource() {
		// The dao is built once per host:port and reused by every later getRedisDao for it; ping
		// turns any failure into false, so an unreachable server gives false rather than an
		// exception.
		return RedisDaoFactory.getRedisDao(HostPort.parse(REDIS), RedisDaoFactory.getPoolConfig(null), null).ping();
	}

	@Override
	public Map<String, IHandler<Command>> initHandlers() {
		Map<String, IHandler<Command>> handlers = new HashMap<String, IHandler<Command>>();
		handlers.put("group", new GroupHandler());
		return handlers;
	}

	@Override
	public Map<String, IHandler<Command>> initRegexHandlers() {
		Map<String, IHandler<Command>> handlers = new HashMap<String, IHandler<Command>>();
		// The escaped dot makes this match "group." plus any suffix, not "groupX"; it is tried
		// only when no exact handler exists, so plain "group" still goes to the handler above.
		handlers.put("group\\..*", new GroupHandler());
		return handlers;
	}

	@Override
	public List<IMonitor> initMonitors() {
		return ListUtils.<IMonitor>toList(new JvmMonitor(), new McfMonitor());
	}

	@Override
	public List<AlarmInfo> initAlarmInfos() {
		// No alarms: an empty list, not null.
		return new ArrayList<AlarmInfo>();
	}
}
