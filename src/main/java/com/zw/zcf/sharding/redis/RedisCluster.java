/*
 * Builds a Redis-backed cluster by creating RedisShard instances and registering them through
 * addShard: either a single shard from explicit host and standby lists, or one shard per matching
 * entry of a properties file. A rejected shard is only logged as a warning, and construction
 * carries on.
 */
package com.zw.zcf.sharding.redis;

import com.zw.zcf.dao.redis.IRedisDao;
import com.zw.zcf.manager.hash.HashAlgorithm;
import com.zw.zcf.sharding.Cluster;
import com.zw.zcf.util.HostPort;
import com.zw.zcf.util.LogUtils;
import com.zw.zcf.util.PropertiesManager;

import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

import redis.clients.jedis.JedisPoolConfig;

public class RedisCluster extends Cluster<IRedisDao> {

	private final static Logger logger = Logger.getLogger(RedisCluster.class);

	public RedisCluster(List<HostPort> hostports,
			List<HostPort> standbyHostports, HashAlgorithm hashAlgorithm, boolean autoRehash, JedisPoolConfig config, String password) {
		// Hands this cluster's clusterContext to the shard, so the shard's locator is bound to the
		// same context object.
		RedisShard shard = new RedisShard(hostports, standbyHostports, hashAlgorithm, autoRehash, config, this.clusterContext, password);
		if(!addShard(shard)) {
			LogUtils.warn(logger, "Add shard: {0} in cluster: {1} failed!", shard.getId(), "default");
		}
	}

	public RedisCluster(String propertyFile, String clusterName, HashAlgorithm hashAlgorithm, String lazyAll) {
		PropertiesManager propertyManager = new PropertiesManager(propertyFile);
		Map<String, Object> clusterConfig = propertyManager.getPropsByPrefix(clusterName);
		for(String shardName : clusterConfig.keySet()) {
			// Only keys of the form clusterName, underscore, then one or two digits become shards;
			// for cluster user, user_7 and user_42 match but user_100 and user_x do not.
			if(shardName != null && Pattern.matches(clusterName+"_[0-9]{1,2}", shardName)) {
				Map shardConfig = (Map)clusterConfig.get(shardName);
				RedisShard shard = new RedisShard(shardName, shardConfig, lazyAll, this.clusterContext);
				if(!addShard(shard)) {
					LogUtils.warn(logger, "Add shard: {0} in cluster: {1} failed!", shard.getId(), clusterName);
				}
			}
		}
	}
	
}
