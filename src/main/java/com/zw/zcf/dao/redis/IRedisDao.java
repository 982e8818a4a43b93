package com.zw.zcf.dao.redis;

import com.zw.zcf.command.Response;
import com.zw.zcf.command.executor.IPipelineExecutor;
import com.zw.zcf.dispatcher.IExecutor;
import com.zw.zcf.sharding.INode;
import com.zw.zcf.util.HostPort;

import java.util.List;
import java.util.Map;
import java.util.Set;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPubSub;
import redis.clients.jedis.Pipeline;
import redis.clients.jedis.Tuple;
import redis.clients.util.Pool;

/**
 * Redis数据访问层
 *
 */
public interface IRedisDao extends INode {
	
	/**
	 * 获取该RedisDao对应的Redis服务器地址信息。
	 * 
	 * @return RedisDao对应的Redis服务器地址信息
	 */
	public HostPort getHostport();
	
	/**
	 * 获取JedisPool。
	 * 
	 * @return JedisPool
	 */
	public Pool<Jedis> getJedisPool();
	
	/**
	 * redis的阻塞左删除
	 * 
	 * @param key 
	 * @return
	 */
	public List<String> blpop(String key, int timeout) throws Exception;

	/**
	 * 删除指定的KEY-Value
	 * 
	 * @param key
	 * @return
	 */
	public Long del(String key) throws Exception;

	/**
	 * Returns whether the key is present on this node's Redis server.
	 */
	public boolean exists(String key) throws Exception;
	
	/**
	 * 设置key的过期时间，以秒为单位
	 * 
	 * @param key
	 * @param seconds
	 * @return
	 */
	public Long expire(String key, int seconds) throws Exception;
	
	/**
	 * 返回给定 key 的剩余生存时间
	 * 
	 * 1) 当 key 不存在时，返回 -2
	 * 2) 当 key 存在但没有设置剩余生存时间时，返回 -1
	 * 3) 否则，以秒为单位，返回 key 的剩余生存时间
	 * 
	 * @param key
	 * @return số thời gian còn sống(ttl) của key
	 */
	public Long ttl(String key) throws Exception;

	/**
	 * 获取key所对应的值
	 * 
	 * @param key
	 * @return
	 */
	public String get(String key) throws Exception;

	
	/**
	 * Takes one field name; Redis replies with the number of fields actually removed, 0 when none
	 * existed.
	 */
	public Long hdel(String key, String fields) throws Exception;

	/**
	 * Redis answers nil when the key or the field is missing.
	 */
	public String hget(String key, String field) throws Exception;

	public Map<String, String> hgetAll(String key) throws Exception;
	
	/**
	 * 某key对应的hashmap的某个field累加
	 * 
	 * @param key
	 * @param field
	 * @param val
	 * @return
	 * @throws Exception
	 */
	public Long hinc(String key, String field, long val) throws Exception;

	/**
	 * Redis replies OK; all fields in the map are written in one command.
	 */
	public String hmset(String key, Map<String, String> map) throws Exception;

	/**
	 * Redis replies 1 when the field is new and 0 when an existing field was overwritten.
	 */
	public Long hset(String key, String field, String val) throws Exception;
	
	/**
	 * 在指定key所对应的集合里面累加
	 * 
	 * @param key
	 * @param val
	 * @return
	 * @throws Exception
	 */
	public Long inc(String key, long val) throws Exception;

	/**
	 * 获取链表指定下标的元素，如果下标越界，则返回null
	 * 
	 * @param key
	 * @param i
	 * @return
	 */
	public byte[] lindex(byte[] key, int i) throws Exception;

	/**
	 * 获取链表指定下标的元素，如果下标越界，则返回null
	 * 
	 * @param key
	 * @param i
	 * @return
	 */
	public String lindex(String key, int i) throws Exception;
	
	/**
	 * 获取列表长度
	 * 
	 * @param key
	 * @return
	 * @throws Exception
	 */
	public long llen(byte[] key) throws Exception;

	/**
	 * 获取列表长度
	 * 
	 * @param key
	 * @return
	 * @throws Exception
	 */
	public long llen(String key) throws Exception;

	/**
	 * 从列表往左边(头)弹出一个元素
	 * 
	 * @param key
	 * @return
	 * @throws Exception
	 */
	public byte[] lpop(byte[] key) throws Exception;

	/**
	 * 从列表往左边(头)弹出一个元素
	 * 
	 * @param key
	 * @return
	 * @throws Exception
	 */
	public String lpop(String key) throws Exception;

	/**
	 * Redis replies with the list length after the push, so a push onto a missing key returns 1.
	 */
	public Long lpush(byte[] key, byte[] val) throws Exception;

	public Long lpush(String key, String val) throws Exception;

	/**
	 * start and end are both inclusive and may be negative to count from the tail; 0 and -1 cover
	 * the whole list.
	 */
	public List<String> lrange(String key, int start, int end) throws Exception;

	/**
	 * Runs the executor against a pipeline without handing back results; use the overload below
	 * when replies are needed.
	 */
	public void pipeline(IExecutor<Pipeline> executor) throws Exception;

	/**
	 * 管道Pipeline请求
	 * 
	 * @param executor
	 * @return
	 * @throws Exception
	 */
	public Response pipeline(IPipelineExecutor<Pipeline> executor) throws Exception;
	

	/**
	 * Redis replies with the number of clients that received the message on this server only.
	 */
	public Long publish(String channel, String message) throws Exception;

	/**
	 * 删除表尾元素
	 * 
	 * @param key
	 * @return
	 * @throws Exception
	 */
	public byte[] rpop(byte[] key) throws Exception;
	
	/**
	 * 删除表尾元素
	 * 
	 * @param key
	 * @return
	 * @throws Exception
	 */
	public String rpop(String key) throws Exception;

	/**
	 * Like lpush, the reply is the list length after appending.
	 */
	public Long rpush(byte[] key, byte[] value) throws Exception;

	public Long rpush(String key, String value) throws Exception;

	/**
	 * 向集合key添加元素vals
	 * 
	 * @param key
	 * @param vals
	 * @return
	 * @throws Exception
	 */
	public Long sadd(String key, String... vals) throws Exception;

	/**
	 * 将给定集合之间的并集存储在指定的集合中，并返回并集元素个数
	 * 
	 * @param key
	 * @param vals
	 * @return
	 * @throws Exception
	 */
	public Long sunionstore(String key, String... vals) throws Exception;
	
	/**
	 * 返回集合key的基数
	 * 
	 * @param key
	 * @return
	 * @throws Exception
	 */
	public Long scard(String key) throws Exception;

	/**
	 * 移除并返回集合key中的一个随机元素
	 * 
	 * @param key
	 * @return
	 * @throws Exception
	 */
	public String spop(String key) throws Exception;

	/**
	 * 设置添加的key是新的key，如果key不存在，则value给设置成功且返回ok，反之不做任何操作返回nil
	 * 
	 * @param key
	 * @param value
	 * @return
	 * @throws Exception
	 */
	public String set(String key, String value) throws Exception;

	/**
	 * 设置添加的key是新的key，如果key不存在，则value给设置成功且返回ok，反之不做任何操作返回nil
	 * 
	 * @param key
	 * @param value
	 * @param expireSecond 以秒为单位的过期时间
	 * @return
	 * @throws Exception
	 */
	public String set(String key, String value, int expireSecond) throws Exception;

	/**
	 * 判断val是否表示key的一个成员
	 * 
	 * @param key
	 * @param value
	 * @return
	 * @throws Exception
	 */
	public boolean sismember(String key, String value) throws Exception;

	/**
	 * 返回集合key的所有元素
	 * 
	 * @param key
	 * @return
	 * @throws Exception
	 */ 
	public Set<String> smembers(String key) throws Exception;

	/**
	 * 返回集合key的一个随机元素
	 * 
	 * @param key
	 * @return
	 * @throws Exception
	 */
	public String srandmember(String key) throws Exception;

	/**
	 * 移除集合key中的元素val
	 * 
	 * @param key
	 * @param value
	 * @return
	 * @throws Exception
	 */
	public Long srem(String key, String value) throws Exception;
	
	/**
	 * Remove the specified member from the sorted set value stored at key.
	 * 
	 * @param key
	 * @param member
	 * @return
	 * @throws Exception
	 */
	public Long zrem(String key, String member) throws Exception;

	/**
	 * In Jedis this call blocks the calling thread until the JedisPubSub is unsubscribed.
	 */
	public void subscribe(JedisPubSub jedisPubSub, String channel) throws Exception;

	/**
	 * Redis replies 1 for a new member and 0 when only the score of an existing member changed.
	 */
	public Long zadd(String key, double score, String member) throws Exception;

	public Long zcard(String key) throws Exception;

	/**
	 * min and max are inclusive unless the server is told otherwise.
	 */
	public Long zcount(String key, double min, double max) throws Exception;
	
	/**
	 * Increment the score of the specified member in the specified sorted set.
	 * @param key
	 * @param increment
	 * @param member
	 * @return
	 */
	public Double zincrby(String key, double increment, String member);
	
	/**
	 * Return a range of members with scores in a sorted set, by score
	 * @param key
	 * @param max
	 * @param min
	 * @param offset
	 * @param count
	 * @return
	 */
	public Set<Tuple> zrevrangeByScoreWithScores(String key, double max, double min, int offset, int count);

	/**
	 * Gets all the elements in the sorted set at key with a rank between 
	 * start and stop.
	 * 
	 * @param key
	 * @param start
	 * @param end
	 * @return
	 * @throws Exception
	 */
	public Set<String> zrangeByOffset(String key, int start, int end) throws Exception;

	/**
	 * Gets all the elements in the sorted set at key with a score between min and max
	 * @param key
	 * @param min
	 * @param max
	 * @return
	 * @throws Exception
	 */
	public Set<Tuple> zrangeByScore(String key, double min, double max) throws Exception;

	/**
	 * Limits the elements returned from the sorted set at key 
	 * with a score between min and max with the sepcified offset and count
	 * @param key
	 * @param min
	 * @param max
	 * @param offset
	 * @param count
	 * @return
	 * @throws Exception
	 */
	public Set<Tuple> zrangeByScore(String key, double min, double max, int offset, int count) throws Exception;

	/**
	 * Remove all the elements in the sorted set at key with a score between min and max 
	 * @param key
	 * @param min
	 * @param max
	 * @return
	 * @throws Exception
	 */
	public Long zremrangeByScore(String key, double min, double max) throws Exception;

	/**
	 * Redis answers nil when the key or member is missing, so callers must check for a null Double
	 * before unboxing.
	 */
	public Double zscore(String key, String member) throws Exception;
	
}
