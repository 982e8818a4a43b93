/*
 * Creates persist counters that write through a RedisCounterPersistDao wrapping one IRedisDao,
 * which every counter from the same factory shares. Each public method picks a persist type (0
 * daily, 1 hourly, 2 minute, per the method comments) and an interval. The interval defaults to
 * 1000 when not passed. Each method then delegates to create, which checks how many monitored
 * values were given.
 */
package com.zw.zcf.util.counter;

import com.zw.zcf.dao.redis.IRedisDao;
import com.zw.zcf.util.LogUtils;

import org.apache.log4j.Logger;

public class RedisCounterFactory {
	
	private static final Logger logger = Logger
			.getLogger(RedisCounterFactory.class);

	private RedisCounterPersistDao redisCounterPersistDao;

	public RedisCounterFactory(IRedisDao redisDao) {
		redisCounterPersistDao = new RedisCounterPersistDao(redisDao);
	}

	/**
	 * 
	 * @param persistValues
	 *            监控属性
	 * @return
	 * 
	 *         创建每天的计数器
	 */
	public PersistCounter createDailyCounter(String... persistValues) {
		// Same as createDaliyCounter with the interval fixed at 1000.
		return create(1000L, 0, persistValues);
	}
	
	/**
	 * 
	 * @param persistInterval
	 *            每次持久化的间隔
	 * @param persistValues
	 *            监控属性
	 * @return
	 * 
	 *         创建每天的计数器
	 */
	public PersistCounter createDaliyCounter(Long persistInterval, String... persistValues) {
		return create(persistInterval, 0, persistValues);
	}

	/**
	 * 
	 * @param persistValues
	 *            监控属性
	 * @return
	 * 
	 *         创建每小时的计数器
	 */
	public PersistCounter createHourCounter(String... persistValues) {
		return create(1000L, 1, persistValues);
	}

	/**
	 * 
	 * @param persistInterval
	 *            每次持久化的间隔
	 * @param persistValues
	 *            监控属性
	 * @return
	 * 
	 *         创建每小时的计数器
	 */
	public PersistCounter createHourCounter(Long persistInterval, String... persistValues) {
		return create(persistInterval, 1, persistValues);
	}

	/**
	 * 
	 * @param persistValues
	 *            监控属性
	 * @return
	 * 
	 *         创建每分钟的计数器
	 */
	public PersistCounter createMinuteCounter(String... persistValues) {
		return create(1000L, 2, persistValues);
	}

	/**
	 * 
	 * @param persistInterval
	 *            每次持久化的间隔
	 * @param persistValues
	 *            监控属性
	 * @return
	 * 
	 *         创建每分钟的计数器
	 */
	public PersistCounter createMinuteCounter(Long persistInterval, String... persistValues) {
		return create(persistInterval, 2, persistValues);
	}

	/**
	 * Every persist type builds a DailyPersistCounter; only persistType tells it which period to
	 * use.
	 */
	private PersistCounter create(Long persistInterval, int persistType,
			String... persistValues) {
		// Returns null instead of throwing. A null array logs an error and returns null. One value
		// is paired with an empty string as the second. Two values are used as given. Zero, or
		// three or more, values also log and return null. For example, createHourCounter("login")
		// builds a counter with values login and an empty string, and type 1.
		if (persistValues == null ) {
			LogUtils.error(logger, "PersistCounter create error : persistValues can't be null");
			return null;
		} else {
			if (persistValues.length == 1)
				return new DailyPersistCounter(persistInterval, persistValues[0],
						"", persistType, redisCounterPersistDao);
			else if (persistValues.length == 2)
				return new DailyPersistCounter(persistInterval, persistValues[0],
						persistValues[1], persistType, redisCounterPersistDao);
			else {
				LogUtils.error(logger, "PersistCounter create error : persistValues arguments error ");
				return null;
			}
		}
	}

}
