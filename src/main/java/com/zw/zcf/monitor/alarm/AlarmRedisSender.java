/*
 * Turns an AlarmInfo into a command carrying group, level, source, message and send time, then
 * appends the command's JSON to a Redis list through a plain or a sharded client.
 */
package com.zw.zcf.monitor.alarm;

import com.zw.zcf.command.Command;
import com.zw.zcf.dao.redis.IRedisDao;
import com.zw.zcf.dao.redis.IShardedRedisDao;
import com.zw.zcf.util.IpUtils;
import com.zw.zcf.util.LogUtils;
import com.zw.zcf.util.RandomUtils;

import org.apache.log4j.Logger;

/**
 * alarm 往redis中写
 */
public class AlarmRedisSender implements IAlarmSender {
	private static Logger logger = Logger.getLogger(AlarmRedisSender.class);
	private IRedisDao redis;
	private IShardedRedisDao shardedRedis;
	private String key;
	private String serverHostPort;
	
	public AlarmRedisSender(IRedisDao redis, String key, String serverSource) {
		this.redis = redis;
		this.key = key;
		this.serverHostPort = serverSource;
	}
	
    /**
     * Only one of redis and shardedRedis is set per constructor, and send writes to whichever is
     * non-null.
     */
    public AlarmRedisSender(IShardedRedisDao shardedRedis, String key, String serverSource) {
        this.shardedRedis = shardedRedis;
        this.key = key;
        this.serverHostPort = serverSource;
    }
	
	@Override
	public void send(AlarmInfo alarmInfo) {
		// Sends with the action "alarm" and the default group.
		send(alarmInfo,"alarm");
	}
	
	@Override
	public void send(AlarmInfo alarmInfo,String action,String alarmGroup) {
		if( alarmInfo != null ){
			// The message reads serverSource, "hostName : ", the local host name, then "title :
			// value"; the source holds the host name followed by serverSource.
			Command cmd = new Command(action);
			StringBuffer msg = new StringBuffer();
			StringBuffer source = new StringBuffer();
			msg.append(serverHostPort+" ");
			msg.append("hostName : ");
			msg.append(IpUtils.HOST_NAME+" ");
			msg.append(alarmInfo.getAlarmTitle()+" : ");
			msg.append(alarmInfo.getAlarmValue());
			source.append("hostName : ");
			source.append(IpUtils.HOST_NAME+" ");
			source.append(serverHostPort);
			cmd.setParam("_service", alarmGroup);
			cmd.setParam("_level", alarmInfo.getLevel());
			cmd.setParam("_source", source.toString());
			cmd.setParam("_msg", msg.toString());
			cmd.setParam("_timemsec", System.currentTimeMillis());
			
			try{
			    if(shardedRedis != null){
			        // A fresh random string is passed as the first argument on each send, while
			        // the list key stays the same for every alarm.
			        shardedRedis.rpush(RandomUtils.randomString(), key, cmd.toJSON());
			    }
			    if(redis != null){
			        redis.rpush(key, cmd.toJSON());
			    }
			}catch(Exception e){
				// Redis errors are logged and swallowed, so a failed alarm never reaches the
				// caller.
				LogUtils.error(logger, e, "RedisSender rpush error");
			}
		}else{
			LogUtils.error(logger, "alarmInfo is null");
		}
	}
	
	@Override
    public void send(AlarmInfo alarmInfo,String action) {
        // The default group is the text before the first colon of serverSource, so "api:8080"
        // gives "api"; with no colon the whole string is used.
        send(alarmInfo, action, serverHostPort.split(":")[0]);
    }
}
