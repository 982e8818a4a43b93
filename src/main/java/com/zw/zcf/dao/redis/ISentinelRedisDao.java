/*
 * Narrows IRedisDao for sentinel-backed nodes, redeclaring getJedisPool with a raw Pool return
 * type.
 */
package com.zw.zcf.dao.redis;

import redis.clients.util.Pool;

public interface ISentinelRedisDao extends IRedisDao {
	
	/**
	 * 获取JedisPool。
	 * 
	 * @return JedisPool
	 */
	public Pool getJedisPool();
}
