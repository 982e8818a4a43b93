/*
 * Routes each keyed Redis call to one node of a RedisCluster picked by a separate hash key, then
 * calls that node's IRedisDao with the real key. The hash key only chooses the node and is not
 * passed on, so calls that must see the same data, such as a set followed by expire or get, need
 * the same hash key. Byte-array hash keys are turned into hex strings first, so both getRedisDao
 * overloads end in the same ring lookup. Subscribe is the one call that fans out to every node
 * instead of routing.
 */
package com.zw.zcf.dao.redis;

import com.zw.zcf.dao.redis.factory.RedisDaoFactory;
import com.zw.zcf.dispatcher.IExecutor;
import com.zw.zcf.manager.hash.HashAlgorithm;
import com.zw.zcf.manager.hash.listener.INodeChangeListener;
import com.zw.zcf.sharding.redis.RedisCluster;
import com.zw.zcf.util.ByteUtils;
import com.zw.zcf.util.HostPort;
import com.zw.zcf.util.LogUtils;
import com.zw.zcf.util.StringUtils;
import com.zw.zcf.util.ThreadUtils;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

import redis.clients.jedis.JedisPoolConfig;
import redis.clients.jedis.JedisPubSub;
import redis.clients.jedis.Pipeline;
import redis.clients.jedis.Tuple;

/**
 * 基于集群的一致性Hash数据访问层。
 *
 */
public class ShardedRedisDao implements IShardedRedisDao {

	private static Logger logger = Logger.getLogger(ShardedRedisDao.class);
	/**
	 * Holds the nodes and does the hash lookup; every routed call reads it, and no shown code
	 * reassigns it after construction.
	 */
	private RedisCluster cluster;
	
	/**
	 * Same as the next constructor with autoRehash set to false.
	 */
	public ShardedRedisDao(final List<HostPort> hostports, final List<HostPort> standbyHostports, final HashAlgorithm hashAlg) {
		this(hostports, standbyHostports, hashAlg, false);
	}
	
	public ShardedRedisDao(final List<HostPort> hostports, final List<HostPort> standbyHostports, final HashAlgorithm hashAlg, final boolean autoRehash) {
		// Falls back to the factory's default pool settings.
		this(hostports, standbyHostports, hashAlg, autoRehash, RedisDaoFactory.DEFAULT_POOL_CONFIG);
	}
	
	public ShardedRedisDao(final List<HostPort> hostports, final List<HostPort> standbyHostports, final HashAlgorithm hashAlg, final boolean autoRehash, final JedisPoolConfig config) {
		// Builds a private cluster from the primary and standby lists, then logs the resulting
		// nodes once.
		this.cluster = new RedisCluster(hostports, standbyHostports, hashAlg, autoRehash, config, null);
		LogUtils.info(logger, "SharedRedisDao initialized OK: {0}.", cluster.getNodes());
	}
	
	public ShardedRedisDao(final RedisCluster cluster) {
		// Keeps the given cluster by reference, so listeners and node changes are shared with
		// whoever else holds it; unlike the other constructors, nothing is logged.
		this.cluster = cluster;
	}
	
	@Override
	public void addNodeChangeListener(final INodeChangeListener listener) {
		// Registered on the cluster itself, so the listener hears the same node changes that
		// affect routing here.
		this.cluster.addNodeChangeListener(listener);
	}
	
	@Override
	public List<IRedisDao> getAllRedisDao() {
		// Subscribe depends on this list's order, since the first element is the node that blocks
		// the caller.
		return this.cluster.getNodes();
	}
	
	@Override
	public IRedisDao getRedisDao(final byte[] bytes) {
		// Hex-encoding lets binary keys reuse the string lookup and its blank check.
		String hashKey = ByteUtils.byte2hex(bytes);
		return this.getRedisDao(hashKey);
	}
	
	@Override
	public IRedisDao getRedisDao(final String hashKey) {
		// Rejects a blank hashKey before any lookup, so every routed method below fails with
		// IllegalArgumentException rather than reaching a node.
		if(StringUtils.isBlank(hashKey)) {
			throw new IllegalArgumentException("Parameter hashKey can not be blank!");
		}
		// The cluster maps the hash key to one node.
		return this.cluster.getNode(hashKey);
	}
	
	@Override
	public List<String> blpop(String hashKey, String key, int timeout) throws Exception {
		// Blocks the calling thread on the chosen node for up to timeout; only that node's list is
		// watched.
		return this.getRedisDao(hashKey).blpop(key, timeout);
	}
	
	@Override
	public Long del(String hashKey, String key) throws Exception {
		return this.getRedisDao(hashKey).del(key);
	}

	@Override
	public Long ttl(String hashKey, String key) throws Exception {
		return this.getRedisDao(hashKey).ttl(key);
	}
	
	@Override
	public boolean exists(String hashKey, String key) throws Exception {
		return this.getRedisDao(hashKey).exists(key);
	}
	
	@Override
	public Long expire(String hashKey, String key, int seconds) throws Exception {
		// Must use the hashKey the key was written with, or the expiry is applied on another node.
		return this.getRedisDao(hashKey).expire(key, seconds);
	}
	
	@Override
	public String get(String hashKey, String key) throws Exception {
		return this.getRedisDao(hashKey).get(key);
	}

	@Override
	public Long hdel(String hashKey, String key, String fields) throws Exception {
		return this.getRedisDao(hashKey).hdel(key, fields);
	}

	@Override
	public String hget(String hashKey, String key, String field) throws Exception {
		return this.getRedisDao(hashKey).hget(key, field);
	}
	
	@Override
	public Map<String, String> hgetAll(String hashKey, String key) throws Exception {
		return this.getRedisDao(hashKey).hgetAll(key);
	}
	
	@Override
	public Long hinc(String hashKey, String key, String field, Long val) throws Exception {
		// The boxed val is unboxed into the node's long parameter, so a null val throws
		// NullPointerException before any command is sent.
		return this.getRedisDao(hashKey).hinc(key, field, val);
	}
	
	@Override
	public String hmset(String hashKey, String key, Map<String, String> map) throws Exception {
		return this.getRedisDao(hashKey).hmset(key, map);
	}
	
	@Override
	public Long hset(String hashKey, String key, String field, String val) throws Exception {
		return this.getRedisDao(hashKey).hset(key, field, val);
	}

	@Override
	public Long inc(String hashKey, String key, Long val) throws Exception {
		// Same unboxing as hinc: a null val fails with NullPointerException here.
		return this.getRedisDao(hashKey).inc(key, val);
	}
	
	@Override
	public byte[] lindex(String hashKey, byte[] key, int i) throws Exception {
		return this.getRedisDao(hashKey).lindex(key, i);
	}

	@Override
	public String lindex(String hashKey, String key, int i) throws Exception {
		return this.getRedisDao(hashKey).lindex(key, i);
	}
	
	@Override
	public long llen(String hashKey, byte[] key) throws Exception {
		return this.getRedisDao(hashKey).llen(key);
	}

	@Override
	public long llen(String hashKey, String key) throws Exception {
		return this.getRedisDao(hashKey).llen(key);
	}
	
	@Override
	public byte[] lpop(String hashKey, byte[] key) throws Exception {
		return this.getRedisDao(hashKey).lpop(key);
	}
	
	@Override
	public String lpop(String hashKey, String key) throws Exception {
		return this.getRedisDao(hashKey).lpop(key);
	}
	
	@Override
	public Long lpush(String hashKey, byte[] key, byte[] val) throws Exception {
		return this.getRedisDao(hashKey).lpush(key, val);
	}

	@Override
	public Long lpush(String hashKey, String key, String val) throws Exception {
		return this.getRedisDao(hashKey).lpush(key, val);
	}
	
	@Override
	public List<String> lrange(final String hashKey,final String key,final int start,final int end) throws Exception {
		return this.getRedisDao(hashKey).lrange(key, start, end);
	}
	
	@Override
	public void pipeline(String hashKey, IExecutor<Pipeline> executor) throws Exception {
		// Every command the executor queues goes to the single node chosen by hashKey, so keys in
		// one batch should share that hash key.
		this.getRedisDao(hashKey).pipeline(executor);
	}
	
	@Override
	public Long publish(String hashKey, String channel, String message) throws Exception {
		// Sent only to the chosen node, but subscribe listens on all nodes, so its subscribers
		// still receive it.
		return this.getRedisDao(hashKey).publish(channel, message);
	}
	
	@Override
	public byte[] rpop(String hashKey, byte[] key) throws Exception {
		return this.getRedisDao(hashKey).rpop(key);
	}
	
	@Override
	public String rpop(String hashKey, String key) throws Exception {
		return this.getRedisDao(hashKey).rpop(key);
	}
	
	@Override
	public Long rpush(String hashKey, byte[] key, byte[] val) throws Exception {
		return this.getRedisDao(hashKey).rpush(key, val);
	}

	@Override
	public Long rpush(String hashKey, String key, String val) throws Exception {
		return this.getRedisDao(hashKey).rpush(key, val);
	}

	@Override
	public Long sadd(String hashKey, String key, String val) throws Exception {
		// One member per call, passed to the node as a one-element varargs.
		return this.getRedisDao(hashKey).sadd(key, val);
	}
	
	@Override
	public Long sunionstore(String hashKey, String key, String val) throws Exception {
		// val becomes the only source set, so the union copies one set into key; both sets are
		// read and written on the node that hashKey picks.
		return this.getRedisDao(hashKey).sunionstore(key, val);
	}

	@Override
	public Long scard(String hashKey, String key) throws Exception {
		return this.getRedisDao(hashKey).scard(key);
	}

	@Override
	public String spop(String hashKey, String key) throws Exception {
		return this.getRedisDao(hashKey).spop(key);
	}
	
	@Override
	public String set(String hashKey, String key,String val) throws Exception {
		return this.getRedisDao(hashKey).set(key, val);
	}
	
	@Override
	public String set(String hashKey, String key, String val, int expireSecond) throws Exception {
		// The expiry is set on the same node as the value, since both come from one call.
		return this.getRedisDao(hashKey).set(key, val, expireSecond);
	}

	@Override
	public boolean sismember(String hashKey, String key, String val) throws Exception {
		return this.getRedisDao(hashKey).sismember(key, val);
	}
	
	@Override
	public Set<String> smembers(String hashKey, String key) throws Exception {
		return this.getRedisDao(hashKey).smembers(key);
	}
	
	@Override
	public String srandmember(String hashKey, String key) throws Exception {
		return this.getRedisDao(hashKey).srandmember(key);
	}

	@Override
	public Long srem(String hashKey, String key, String val) throws Exception {
		return this.getRedisDao(hashKey).srem(key, val);
	}

	@Override
	public void subscribe(final JedisPubSub jedisPubSub, final String channel) throws Exception {
		// A Jedis subscribe blocks until unsubscribed, so every node but the first is subscribed on
		// a thread of its own, and the first one blocks the caller.
		List<IRedisDao> redisDaos = this.getAllRedisDao();
		// With three nodes, nodes 1 and 2 get threads and node 0 runs below; with one node this
		// range is empty and only the caller blocks. An empty node list makes this subList call
		// throw before anything is subscribed.
		for(final IRedisDao redisDao : redisDaos.subList(1, redisDaos.size())) {
			// The same jedisPubSub instance is used by every thread, so its callbacks may run on
			// several connections at once.
			ThreadUtils.execute(new Runnable() {
				@Override
				public void run() {
					try {
						redisDao.subscribe(jedisPubSub, channel);
					} catch (Exception e) {
						// A failure on a background node is only logged: the caller is not told
						// and that node stays unsubscribed.
						LogUtils.error(logger, e, "ShardedRedisDao subscribe error! channel: {0}, node: {1}", channel, redisDao.getHostport());
					}
				}
			});
		}
		// Runs last and blocks the caller; unlike the background nodes, an exception here reaches
		// the caller.
		redisDaos.get(0).subscribe(jedisPubSub, channel);
	}

	@Override
	public Long zadd(String hashKey, String key, double score, String member) throws Exception {
		return this.getRedisDao(hashKey).zadd(key, score, member);
	}

	@Override
	public Long zcount(String hashKey, String key,double min,double max) throws Exception {
		return this.getRedisDao(hashKey).zcount(key, min, max);
	}
	
	@Override
	public Long zcard(String hashKey, String key) throws Exception {
		return this.getRedisDao(hashKey).zcard(key);
	}
	
	@Override
	public Set<Tuple> zrangeByScore(String hashKey, String key,double min,double max) throws Exception {
		return this.getRedisDao(hashKey).zrangeByScore(key, min, max);
	}
	
	@Override
	public Set<Tuple> zrangeByScore(String hashKey, String key,double min,double max,int offset,int count) throws Exception {
		// offset and count page through the members whose scores fall between min and max on the
		// chosen node.
		return this.getRedisDao(hashKey).zrangeByScore(key, min, max, offset, count);
	}

	@Override
	public Long zremrangeByScore(String hashKey, String key,double start,double end) throws Exception {
		// start and end are score bounds, passed on as the node's min and max.
		return this.getRedisDao(hashKey).zremrangeByScore(key, start, end);
	}
	
	@Override
	public Double zscore(String hashKey, String key, String member) throws Exception {
		return this.getRedisDao(hashKey).zscore(key, member);
	}

	@Override
	public String toString() {
		final StringBuilder builder = new StringBuilder("ShardedRedisDao [");
		// The cluster's own toString supplies the node details.
		builder.append("cluster=").append(this.cluster).append("]");
		return builder.toString();
	}
	
}
