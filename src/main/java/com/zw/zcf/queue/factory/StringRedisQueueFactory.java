/*
 * Creates string queues on one Redis DAO, each keyed by the prefix followed by the queue name.
 */
package com.zw.zcf.queue.factory;

import com.zw.zcf.dao.redis.IRedisDao;
import com.zw.zcf.queue.IQueue;
import com.zw.zcf.queue.StringRedisQueue;

public class StringRedisQueueFactory implements IQueueFactory<String>{

	private IRedisDao redisDao;
	private String keyPrefix;

	public StringRedisQueueFactory(IRedisDao redisDao, String keyPrefix) {
		this.redisDao = redisDao;
		// A null prefix becomes empty, so the key is the name alone; with prefix "q:",
		// create("orders") uses the key "q:orders".
		this.keyPrefix = (keyPrefix == null ? ""  : keyPrefix);
	}
	
	@Override
	public IQueue<String> create(String name) {
		return new StringRedisQueue(redisDao, keyPrefix + name);
	}
}
