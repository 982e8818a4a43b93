/*
 * Adapts ICounterPersistDao to an IRedisDao, forwarding hash-field and plain key increments
 * unchanged and letting any exception from the DAO propagate to the caller.
 */
package com.zw.zcf.util.counter;

import com.zw.zcf.dao.redis.IRedisDao;

public class RedisCounterPersistDao implements ICounterPersistDao {

	private IRedisDao redisDao;

	public RedisCounterPersistDao(IRedisDao redisDao) {
		this.redisDao = redisDao;
	}

	@Override
	public void hinc(final String key, final String field, final Long value)
			throws Exception {
			redisDao.hinc(key, field, value);
	}

	@Override
	public void inc(final String key, final Long value) throws Exception {
			redisDao.inc(key, value);
	}

}
