/*
 * Uses the same first-in, first-out scheme over a Redis list as the string queue, but values and
 * the key travel as bytes: subclasses encode T to a byte array and decode it back. The key is kept
 * as text for log messages and as bytes for every Redis call, so the two must change together.
 * Failures are logged and become null, false or 0.
 */
package com.zw.zcf.queue;

import com.zw.zcf.dao.redis.IRedisDao;
import com.zw.zcf.util.LogUtils;

import org.apache.log4j.Logger;

public abstract class BinaryRedisQueue<T> implements IQueue<T>{
	
	private static Logger logger = Logger.getLogger(BinaryRedisQueue.class);
	private IRedisDao redisDao;
	private String redisQueueKey;
	private byte[] redisQueueKeyBytes;
	
	public BinaryRedisQueue(IRedisDao redisDao, String redisQueueKey){
		this.redisDao = redisDao;
		this.redisQueueKey = redisQueueKey;
		// Uses the platform default charset. A null key here throws NullPointerException, while
		// the setter accepts null.
		this.redisQueueKeyBytes = redisQueueKey.getBytes();
	}
	
	protected abstract byte[] encode(T t);
	protected abstract T decode(byte[] bytes);
	
	@Override
	public T peek(){
		try {
			byte[] bytes = redisDao.lindex(redisQueueKeyBytes, 0);
			if(bytes == null) return null;
			return decode(bytes);
		} catch (Exception e) {
			LogUtils.error(logger, e, "BinaryRedisQueue.peek error, key: {0}", redisQueueKey);
			return null;
		}
	}
	
	@Override
	public T poll(){
		try {
			byte[] bytes = redisDao.lpop(redisQueueKeyBytes);
			if(bytes == null) return null;
			return decode(bytes);
		} catch (Exception e) {
			LogUtils.error(logger, e, "BinaryRedisQueue.poll error, key: {0}", redisQueueKey);
			return null;
		}
	}
	
	@Override
	public boolean add(T t){
		try {
			// rpush appends at the tail, and lpop and lindex 0 read the head, which gives
			// first-in, first-out order.
			redisDao.rpush(redisQueueKeyBytes, encode(t));
			return true;
		} catch (Exception e) {
			LogUtils.error(logger, e, "BinaryRedisQueue.add error, key: {0}", redisQueueKey);
			return false;
		}
	}
	
	@Override
	public int size(){
		try {
			return (int)redisDao.llen(redisQueueKeyBytes);
		} catch (Exception e) {
			LogUtils.error(logger, e, "BinaryRedisQueue.size error, key: {0}", redisQueueKey);
			return 0;
		}
	}

	public IRedisDao getRedisDao() {
        return redisDao;
    }

    public BinaryRedisQueue<T> setRedisDao(IRedisDao redisDao) {
        this.redisDao = redisDao;
        return this;
    }

    public String getRedisQueueKey() {
        return redisQueueKey;
    }

    public BinaryRedisQueue<T> setRedisQueueKey(String redisQueueKey) {
        this.redisQueueKey = redisQueueKey;
        // 队列操作使用字节形式的key, 需同步更新
        this.redisQueueKeyBytes = redisQueueKey == null ? null : redisQueueKey.getBytes();
        return this;
    }
}
