/*
 * A Redis list queue for plain strings: encode and decode return their argument unchanged, so
 * values are stored as given.
 */
package com.zw.zcf.queue;

import com.zw.zcf.dao.redis.IRedisDao;

public class StringRedisQueue extends AbstractRedisQueue<String>{

	public StringRedisQueue(IRedisDao redisDao, String redisQueueKey) {
		super(redisDao, redisQueueKey);
	}
	
	@Override
	protected String encode(String t) {
		return t;
	}
	
	@Override
	protected String decode(String val) {
		return val;
	}

}
