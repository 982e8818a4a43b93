package com.zw.zcf.dao.redis;

import com.zw.zcf.dispatcher.IExecutor;
import com.zw.zcf.manager.hash.listener.INodeChangeListener;

import java.util.List;
import java.util.Map;
import java.util.Set;

import redis.clients.jedis.JedisPubSub;
import redis.clients.jedis.Pipeline;
import redis.clients.jedis.Tuple;

/**
 * 基于集群的一致性Hash数据访问层，封装了获取一致性Hash通道代码，
 * 
 */
public interface IShardedRedisDao {
	
	/**
	 * 添加一个节点变化监听器。
	 * 
	 * @param listener 节点变化监听器。
	 */
	public void addNodeChangeListener(INodeChangeListener listener);
	
	/**
	 * Every node of the cluster; subscribe in ShardedRedisDao walks this list so that a publish
	 * routed to any node is heard.
	 */
	public List<IRedisDao> getAllRedisDao();
	
	/**
	 * 根据hashKey取得对应的RedisDao节点数据访问层。
	 * 
	 * @param hashKey 一致性Hash算法需要用到的key。
	 * @return 返回hashKey对应的Hash环节点的RedisDao服务器。
	 */
	public IRedisDao getRedisDao(final byte[] hashKey);
	
	/**
	 * hashKey only picks the node; the key argument of the other methods is the Redis key used on
	 * that node, so data stored under a key is reachable only through the same hashKey.
	 */
	public IRedisDao getRedisDao(final String hashKey);
	
	/**
	 * Holds a pooled connection of the chosen node for up to timeout seconds while waiting.
	 */
	public List<String> blpop(String hashKey, String key, int timeout) throws Exception;

	/**
	 * 删除指定的KEY-Value
	 * 
	 * @param key
	 * @return
	 */
	public Long del(String hashKey, String key) throws Exception;
	
	/**
	 * 返回给定 key 的剩余生存时间
	 * 
	 * @param key
	 * @return
	 */
	public Long ttl(String hashKey, String key) throws Exception;

	/**
	 * Checks only the node chosen by hashKey; a key written under a different hashKey may live on
	 * another node.
	 */
	public boolean exists(String hashKey, String key) throws Exception;
	
	/**
	 * 设置key的过期时间，以秒为单位
	 * 
	 * @param key
	 * @param seconds
	 * @return
	 */
	public Long expire(String hashKey, String key, int seconds) throws Exception;

	/**
	 * 获取key所对应的值
	 * 
	 * @param key
	 * @return
	 */
	public String get(String hashKey, String key) throws Exception;
	
	/**
	 * Delete field(s) in key's map
	 * 
	 * @param key
	 * @param fields
	 * @return
	 * @throws Exception
	 */
	public Long hdel(String hashKey, String key, String fields) throws Exception;

	/**
	 * Returns null when the field is absent on the chosen node.
	 */
	public String hget(String hashKey, String key, String field) throws Exception;

	public Map<String, String> hgetAll(String hashKey, String key) throws Exception;

	/**
	 * 某key对应的hashmap的某个field累加
	 * 
	 * @param key
	 * @param field
	 * @param val
	 * @return
	 * @throws Exception
	 */
	public Long hinc(String hashKey, String key, String field, Long val) throws Exception;

	/**
	 * Writes every map entry on one node in a single command.
	 */
	public String hmset(String hashKey, String key, Map<String, String> map) throws Exception;

	/**
	 * Reply is 1 for a new field and 0 for an overwrite.
	 */
	public Long hset(String hashKey, String key, String field, String val) throws Exception;

	/**
	 * 在指定key所对应的集合里面累加
	 * 
	 * @param key
	 * @param val
	 * @return
	 * @throws Exception
	 */
	public Long inc(String hashKey, String key, Long val) throws Exception;

	/**
	 * 获取链表指定下标的元素，如果下标越界，则返回null
	 * 
	 * @param key
	 * @param i
	 * @return
	 */
	public byte[] lindex(String hashKey, byte[] key, int i) throws Exception;

	/**
	 * 获取链表指定下标的元素，如果下标越界，则返回null
	 * 
	 * @param key
	 * @param i
	 * @return
	 */
	public String lindex(String hashKey, String key, int i) throws Exception;
	
	/**
	 * 获取列表长度
	 * 
	 * @param key
	 * @return
	 * @throws Exception
	 */
	public long llen(String hashKey, byte[] key) throws Exception;

	/**
	 * 获取列表长度
	 * 
	 * @param key
	 * @return
	 * @throws Exception
	 */
	public long llen(String hashKey, String key) throws Exception;

	/**
	 * 从列表往左边(头)弹出一个元素
	 * 
	 * @param key
	 * @return
	 * @throws Exception
	 */
	public byte[] lpop(String hashKey, byte[] key) throws Exception;

	/**
	 * 从列表往左边(头)弹出一个元素
	 * 
	 * @param key
	 * @return
	 * @throws Exception
	 */
	public String lpop(String hashKey, String key) throws Exception;

	/**
	 * 想列表key的左边(头)压入一个元素val
	 * 
	 * @param key
	 * @param val
	 * @return
	 * @throws Exception
	 */
	public Long lpush(String hashKey, byte[] key, byte[] val) throws Exception;

	/**
	 * 想列表key的左边(头)压入一个元素val
	 * 
	 * @param key
	 * @param val
	 * @return
	 * @throws Exception
	 */
	public Long lpush(String hashKey, String key, String val) throws Exception;
	
	/**
	 * 获取指定列表里下标start到下标end之间的所有元素
	 * 
	 * @param hashKey
	 * @param key
	 * @param start
	 * @param end
	 * @return
	 * @throws Exception
	 */
	public List<String> lrange(String hashKey, String key, int start, int end) throws Exception;

	/**
	 * Every command queued by the executor goes to the node chosen by hashKey, so all keys it
	 * touches must be routed by that same hashKey.
	 */
	public void pipeline(String hashKey, IExecutor<Pipeline> executor) throws Exception;
	
	/**
	 * Reaches only subscribers on the node chosen by hashKey; subscribe listens on all nodes, so
	 * any hashKey works for a shared channel.
	 */
	public Long publish(String hashKey, String channel, String message) throws Exception;
	
	/**
	 * 删除(左表头，右表尾)表尾元素
	 * 
	 * @param key
	 * @return
	 * @throws Exception
	 */
	public byte[] rpop(String hashKey, byte[] key) throws Exception;
	
	/**
	 * 删除(左表头，右表尾)表尾元素
	 * 
	 * @param key
	 * @return
	 * @throws Exception
	 */
	public String rpop(String hashKey, String key) throws Exception;
	
	/**
	 * 想列表key的右边(尾)压入一个元素val
	 * 
	 * @param key
	 * @param val
	 * @return
	 * @throws Exception
	 */
	public Long rpush(String hashKey, byte[] key, byte[] val) throws Exception;

	/**
	 * 想列表key的右边(尾)压入一个元素val
	 * 
	 * @param key
	 * @param val
	 * @return
	 * @throws Exception
	 */
	public Long rpush(String hashKey, String key, String val) throws Exception;
	
	/**
	 * 将给定集合之间的并集存储在指定的集合中，并返回并集元素个数
	 * 
	 * @param hashKey
	 * @param key
	 * @param val
	 * @return
	 * @throws Exception
	 */
	public Long sunionstore(String hashKey, String key, String val) throws Exception;

	/**
	 * 向集合key添加元素vals
	 * 
	 * @param hashKey
	 * @param key
	 * @param val
	 * @return
	 * @throws Exception
	 */
	public Long sadd(String hashKey, String key, String val) throws Exception;

	/**
	 * 返回集合key的基数，即SMEMBERS key的长度
	 * 
	 * @param hashKey
	 * @param key
	 * @return
	 * @throws Exception
	 */
	public Long scard(String hashKey, String key) throws Exception;

	/**
	 * 移除并返回集合key中的一个随机元素
	 * 
	 * @param key
	 * @return
	 * @throws Exception
	 */
	public String spop(String hashKey, String key) throws Exception;

	/**
	 * 设置添加的key是新的key，如果key不存在，则value给设置成功且返回ok，反之不做任何操作返回nil
	 * 
	 * @param key
	 * @param value
	 * @return
	 * @throws Exception
	 */
	public String set(String hashKey, String key, String value) throws Exception;

	/**
	 * 设置添加的key是新的key，如果key不存在，则value给设置成功且返回ok，反之不做任何操作返回nil
	 * 
	 * @param key
	 * @param value
	 * @param expireSecond 以秒为单位的过期时间
	 * @return
	 * @throws Exception
	 */
	public String set(String hashKey, String key, String value, int expireSecond) throws Exception;

	/**
	 * 判断val是否表示key的一个成员
	 * 
	 * @param key
	 * @param value
	 * @return
	 * @throws Exception
	 */
	public boolean sismember(String hashKey, String key, String value) throws Exception;

	/**
	 * 返回集合key的所有元素
	 * 
	 * @param key
	 * @return
	 * @throws Exception
	 */ 
	public Set<String> smembers(String hashKey, String key) throws Exception;
	
	/**
	 * 返回集合key的一个随机元素
	 * 
	 * @param key
	 * @return
	 * @throws Exception
	 */
	public String srandmember(String hashKey, String key) throws Exception;

	/**
	 * 移除集合key中的元素val
	 * 
	 * @param key
	 * @param value
	 * @return
	 * @throws Exception
	 */
	public Long srem(String hashKey, String key, String value) throws Exception;
	
	/**
	 * Takes no hashKey: the channel is subscribed on every node returned by getAllRedisDao.
	 */
	public void subscribe(JedisPubSub jedisPubSub, String channel) throws Exception;

	/**
	 * Reply is 1 for a new member and 0 when an existing member only got a new score.
	 */
	public Long zadd(String hashKey, String key, double score, String member) throws Exception;

	/**
	 * 返回有序集key中，score值在min和max之间(默认包括score值等于min或max)的成员的元素个数
	 * 
	 * @param hashKey
	 * @param key
	 * @param min
	 * @param max
	 * @return
	 * @throws Exception
	 */
	public Long zcount(String hashKey, String key, double min, double max) throws Exception;

	/**
	 * 获取有序集合的元素数目
	 * 
	 * @param hashKey
	 * @param key
	 * @return
	 * @throws Exception
	 */
	public Long zcard(String hashKey, String key) throws Exception;

	/**
	 * 获取有序集key中,score值在min和max之间(默认包括score值等于min或max)的成员
	 * 
	 * @param hashKey
	 * @param key
	 * @param min
	 * @param max
	 * @return
	 * @throws Exception
	 */
	public Set<Tuple> zrangeByScore(String hashKey, String key, double min, double max) throws Exception;

	/**
	 * 获取有序集key中,score值在min和max之间(默认包括score值等于min或max)的成员
	 * 
	 * @param hashKey
	 * @param key
	 * @param min
	 * @param max
	 * @param offset 查询偏移量
	 * @param count 查询数量
	 * @return
	 * @throws Exception
	 */
	public Set<Tuple> zrangeByScore(String hashKey, String key, double min, double max, int offset, int count) throws Exception;

	/**
	 * 删除有序集合中所有指定区间分数内的成员
	 * 
	 * @param hashKey
	 * @param key
	 * @param start
	 * @param end
	 * @return
	 * @throws Exception
	 */
	public Long zremrangeByScore(String hashKey, String key, double start, double end) throws Exception;

	/**
	 * 获取有序集key中成员member的分数值
	 * 
	 * @param hashKey
	 * @param key
	 * @param member
	 * @return
	 * @throws Exception
	 */
	public Double zscore(String hashKey, String key, String member) throws Exception;
}
