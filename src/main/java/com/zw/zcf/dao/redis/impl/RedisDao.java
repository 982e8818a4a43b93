/*
 * Serves IRedisDao against one Redis server: every method borrows a Jedis connection from the pool
 * built in the constructor, runs one command or one pipeline on it, and gives the connection back
 * when try-with-resources closes it, even if the command throws. Apart from the pool no state is
 * kept between calls. Jedis exceptions pass straight to the caller, except in ping, which turns
 * every failure into false.
 */
package com.zw.zcf.dao.redis.impl;

import com.zw.zcf.command.Response;
import com.zw.zcf.command.executor.IPipelineExecutor;
import com.zw.zcf.dao.redis.IRedisDao;
import com.zw.zcf.dispatcher.IExecutor;
import com.zw.zcf.util.HostPort;

import java.util.List;
import java.util.Map;
import java.util.Set;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPool;
import redis.clients.jedis.JedisPoolConfig;
import redis.clients.jedis.JedisPubSub;
import redis.clients.jedis.Pipeline;
import redis.clients.jedis.Protocol;
import redis.clients.jedis.Tuple;
import redis.clients.util.Pool;

/**
 * IRedisDao on a JedisPool: each call borrows a connection and gives it back.
 */
public class RedisDao implements IRedisDao {

	/**
	 * Kept for getHostport and getHostPort; its text form also appears in toString.
	 */
	private HostPort hostport;
	private JedisPool jedisPool;

	/**
	 * A null password sends no AUTH.
	 */
	public RedisDao(HostPort hostport, JedisPoolConfig config, String password) {
		this.hostport = hostport;
		this.jedisPool = new JedisPool(config, hostport.getHost(), hostport.getPort(), Protocol.DEFAULT_TIMEOUT, password);
	}

	@Override
	public HostPort getHostport() {
		return hostport;
	}

	/**
	 * The text form of the same HostPort getHostport returns, the string RedisDaoFactory keys its
	 * dao map by.
	 */
	@Override
	public String getHostPort() {
		return hostport.toString();
	}

	@Override
	public Pool<Jedis> getJedisPool() {
		return jedisPool;
	}

	/**
	 * Whether the server answers PING.
	 */
	@Override
	public boolean ping() {
		// Borrowing sits inside the try, so an unreachable server or an exhausted pool also ends
		// in the catch and gives false instead of an exception.
		try (Jedis jedis = jedisPool.getResource()) {
			return "PONG".equals(jedis.ping());
		} catch (Exception e) {
			return false;
		}
	}

	@Override
	public void pipeline(IExecutor<Pipeline> executor) throws Exception {
		try (Jedis jedis = jedisPool.getResource()) {
			// Commands the executor queues are sent together at sync and their replies are dropped
			// here; if the executor throws, sync is skipped and the exception propagates after the
			// connection is returned.
			Pipeline pipeline = jedis.pipelined();
			executor.execute(pipeline);
			pipeline.sync();
		}
	}

	/**
	 * The executor may sync the pipeline itself to read replies into its Response; what it left
	 * pending is sent afterwards.
	 */
	@Override
	public Response pipeline(IPipelineExecutor<Pipeline> executor) throws Exception {
		try (Jedis jedis = jedisPool.getResource()) {
			Pipeline pipeline = jedis.pipelined();
			Response response = executor.execute(pipeline);
			// Sends what is still queued and reads its replies; the executor's Response is
			// returned only if this sync succeeds.
			pipeline.sync();
			return response;
		}
	}

	/**
	 * Blocks, holding a connection, until jedisPubSub unsubscribes.
	 */
	@Override
	public void subscribe(JedisPubSub jedisPubSub, String channel) throws Exception {
		try (Jedis jedis = jedisPool.getResource()) {
			// Only the one channel is subscribed, and the connection stays out of the pool for the
			// whole subscription.
			jedis.subscribe(jedisPubSub, channel);
		}
	}

	@Override
	public List<String> blpop(String key, int timeout) throws Exception {
		try (Jedis jedis = jedisPool.getResource()) {
			// The timeout is in seconds and 0 waits without limit; a reply lists the key and then
			// the popped value.
			return jedis.blpop(timeout, key);
		}
	}

	@Override
	public Long del(String key) throws Exception {
		try (Jedis jedis = jedisPool.getResource()) {
			return jedis.del(key);
		}
	}

	@Override
	public boolean exists(String key) throws Exception {
		try (Jedis jedis = jedisPool.getResource()) {
			return jedis.exists(key);
		}
	}

	@Override
	public Long expire(String key, int seconds) throws Exception {
		try (Jedis jedis = jedisPool.getResource()) {
			// Returns 1 when the expiry was set and 0 when the key does not exist.
			return jedis.expire(key, seconds);
		}
	}

	@Override
	public Long ttl(String key) throws Exception {
		try (Jedis jedis = jedisPool.getResource()) {
			// Remaining seconds, or a negative number when the key has no expiry or is missing.
			return jedis.ttl(key);
		}
	}

	@Override
	public String get(String key) throws Exception {
		try (Jedis jedis = jedisPool.getResource()) {
			return jedis.get(key);
		}
	}

	@Override
	public Long hdel(String key, String fields) throws Exception {
		try (Jedis jedis = jedisPool.getResource()) {
			// Removes one field, returning 1 if it existed and 0 otherwise.
			return jedis.hdel(key, fields);
		}
	}

	@Override
	public String hget(String key, String field) throws Exception {
		try (Jedis jedis = jedisPool.getResource()) {
			return jedis.hget(key, field);
		}
	}

	@Override
	public Map<String, String> hgetAll(String key) throws Exception {
		try (Jedis jedis = jedisPool.getResource()) {
			return jedis.hgetAll(key);
		}
	}

	@Override
	public Long hinc(String key, String field, long val) throws Exception {
		try (Jedis jedis = jedisPool.getResource()) {
			// HINCRBY treats a missing field as 0, so the first call returns val; a non-integer
			// field value makes Redis answer with an error.
			return jedis.hincrBy(key, field, val);
		}
	}

	@Override
	public String hmset(String key, Map<String, String> map) throws Exception {
		try (Jedis jedis = jedisPool.getResource()) {
			// Writes every entry of map in one command and leaves the hash's other fields
			// untouched.
			return jedis.hmset(key, map);
		}
	}

	@Override
	public Long hset(String key, String field, String val) throws Exception {
		try (Jedis jedis = jedisPool.getResource()) {
			return jedis.hset(key, field, val);
		}
	}

	@Override
	public Long inc(String key, long val) throws Exception {
		try (Jedis jedis = jedisPool.getResource()) {
			// INCRBY treats a missing key as 0; a negative val decrements.
			return jedis.incrBy(key, val);
		}
	}

	@Override
	public byte[] lindex(byte[] key, int i) throws Exception {
		try (Jedis jedis = jedisPool.getResource()) {
			// A negative i counts from the tail, -1 being the last element; an index out of range
			// gives null.
			return jedis.lindex(key, i);
		}
	}

	@Override
	public String lindex(String key, int i) throws Exception {
		try (Jedis jedis = jedisPool.getResource()) {
			return jedis.lindex(key, i);
		}
	}

	@Override
	public long llen(byte[] key) throws Exception {
		try (Jedis jedis = jedisPool.getResource()) {
			return jedis.llen(key);
		}
	}

	@Override
	public long llen(String key) throws Exception {
		try (Jedis jedis = jedisPool.getResource()) {
			return jedis.llen(key);
		}
	}

	@Override
	public byte[] lpop(byte[] key) throws Exception {
		try (Jedis jedis = jedisPool.getResource()) {
			return jedis.lpop(key);
		}
	}

	@Override
	public String lpop(String key) throws Exception {
		try (Jedis jedis = jedisPool.getResource()) {
			return jedis.lpop(key);
		}
	}

	@Override
	public Long lpush(byte[] key, byte[] val) throws Exception {
		try (Jedis jedis = jedisPool.getResource()) {
			return jedis.lpush(key, val);
		}
	}

	@Override
	public Long lpush(String key, String val) throws Exception {
		try (Jedis jedis = jedisPool.getResource()) {
			return jedis.lpush(key, val);
		}
	}

	@Override
	public List<String> lrange(String key, int start, int end) throws Exception {
		try (Jedis jedis = jedisPool.getResource()) {
			// Both bounds are inclusive and may be negative, so 0 and -1 return the whole list.
			return jedis.lrange(key, start, end);
		}
	}

	@Override
	public Long publish(String channel, String message) throws Exception {
		try (Jedis jedis = jedisPool.getResource()) {
			return jedis.publish(channel, message);
		}
	}

	@Override
	public byte[] rpop(byte[] key) throws Exception {
		try (Jedis jedis = jedisPool.getResource()) {
			return jedis.rpop(key);
		}
	}

	@Override
	public String rpop(String key) throws Exception {
		try (Jedis jedis = jedisPool.getResource()) {
			return jedis.rpop(key);
		}
	}

	@Override
	public Long rpush(byte[] key, byte[] value) throws Exception {
		try (Jedis jedis = jedisPool.getResource()) {
			return jedis.rpush(key, value);
		}
	}

	@Override
	public Long rpush(String key, String value) throws Exception {
		try (Jedis jedis = jedisPool.getResource()) {
			return jedis.rpush(key, value);
		}
	}

	@Override
	public Long sadd(String key, String... vals) throws Exception {
		try (Jedis jedis = jedisPool.getResource()) {
			// Returns how many of vals were new to the set; members already present are not
			// counted.
			return jedis.sadd(key, vals);
		}
	}

	@Override
	public Long sunionstore(String key, String... vals) throws Exception {
		try (Jedis jedis = jedisPool.getResource()) {
			// key is the destination: the union of the sets named in vals replaces whatever key
			// held, and the result's size is returned.
			return jedis.sunionstore(key, vals);
		}
	}

	@Override
	public Long scard(String key) throws Exception {
		try (Jedis jedis = jedisPool.getResource()) {
			return jedis.scard(key);
		}
	}

	@Override
	public String spop(String key) throws Exception {
		try (Jedis jedis = jedisPool.getResource()) {
			// Removes and returns a random member, unlike srandmember, which leaves the set
			// unchanged; null when the set is empty.
			return jedis.spop(key);
		}
	}

	@Override
	public String set(String key, String value) throws Exception {
		try (Jedis jedis = jedisPool.getResource()) {
			// NX writes only when key does not exist; if it exists nothing changes and the reply
			// is null instead of OK, so the call works as a test-and-set.
			return jedis.set(key, value, "NX");
		}
	}

	@Override
	public String set(String key, String value, int expireSecond) throws Exception {
		try (Jedis jedis = jedisPool.getResource()) {
			// Same NX rule, and on success the key expires after expireSecond seconds; both happen
			// in one command, so no written key lacks its expiry.
			return jedis.set(key, value, "NX", "EX", expireSecond);
		}
	}

	@Override
	public boolean sismember(String key, String value) throws Exception {
		try (Jedis jedis = jedisPool.getResource()) {
			return jedis.sismember(key, value);
		}
	}

	@Override
	public Set<String> smembers(String key) throws Exception {
		try (Jedis jedis = jedisPool.getResource()) {
			return jedis.smembers(key);
		}
	}

	@Override
	public String srandmember(String key) throws Exception {
		try (Jedis jedis = jedisPool.getResource()) {
			return jedis.srandmember(key);
		}
	}

	@Override
	public Long srem(String key, String value) throws Exception {
		try (Jedis jedis = jedisPool.getResource()) {
			return jedis.srem(key, value);
		}
	}

	@Override
	public Long zrem(String key, String member) throws Exception {
		try (Jedis jedis = jedisPool.getResource()) {
			return jedis.zrem(key, member);
		}
	}

	@Override
	public Long zadd(String key, double score, String member) throws Exception {
		try (Jedis jedis = jedisPool.getResource()) {
			// Adds member or moves it to the new score; returns 1 only when member was new.
			return jedis.zadd(key, score, member);
		}
	}

	@Override
	public Long zcard(String key) throws Exception {
		try (Jedis jedis = jedisPool.getResource()) {
			return jedis.zcard(key);
		}
	}

	@Override
	public Long zcount(String key, double min, double max) throws Exception {
		try (Jedis jedis = jedisPool.getResource()) {
			return jedis.zcount(key, min, max);
		}
	}

	@Override
	public Double zincrby(String key, double increment, String member) {
		try (Jedis jedis = jedisPool.getResource()) {
			// A missing member starts from 0; this method declares no checked exception, so Jedis
			// errors reach the caller unchecked.
			return jedis.zincrby(key, increment, member);
		}
	}

	@Override
	public Set<Tuple> zrevrangeByScoreWithScores(String key, double max, double min, int offset, int count) {
		try (Jedis jedis = jedisPool.getResource()) {
			// Highest scores first, so max comes before min; offset and count page through the
			// matches.
			return jedis.zrevrangeByScoreWithScores(key, max, min, offset, count);
		}
	}

	@Override
	public Set<String> zrangeByOffset(String key, int start, int end) throws Exception {
		try (Jedis jedis = jedisPool.getResource()) {
			// start and end are ranks in ascending score order, both inclusive, with -1 the last
			// member.
			return jedis.zrange(key, start, end);
		}
	}

	@Override
	public Set<Tuple> zrangeByScore(String key, double min, double max) throws Exception {
		try (Jedis jedis = jedisPool.getResource()) {
			return jedis.zrangeByScoreWithScores(key, min, max);
		}
	}

	@Override
	public Set<Tuple> zrangeByScore(String key, double min, double max, int offset, int count) throws Exception {
		try (Jedis jedis = jedisPool.getResource()) {
			return jedis.zrangeByScoreWithScores(key, min, max, offset, count);
		}
	}

	@Override
	public Long zremrangeByScore(String key, double min, double max) throws Exception {
		try (Jedis jedis = jedisPool.getResource()) {
			return jedis.zremrangeByScore(key, min, max);
		}
	}

	@Override
	public Double zscore(String key, String member) throws Exception {
		try (Jedis jedis = jedisPool.getResource()) {
			// null when the key or the member is missing.
			return jedis.zscore(key, member);
		}
	}

	@Override
	public String toString() {
		return "RedisDao [" + hostport + "]";
	}
}
