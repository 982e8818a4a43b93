/*
 * Implements IQueue as a first-in, first-out queue over one Redis list: add pushes an encoded
 * value onto the tail, and poll and peek read the head. Subclasses supply the encode/decode pair
 * between T and the stored string. Every Redis or codec failure is logged and turned into null,
 * false or 0, so callers cannot tell an error from an empty queue.
 */
package com.zw.zcf.queue;

import com.zw.zcf.dao.redis.IRedisDao;
import com.zw.zcf.util.LogUtils;

import org.apache.log4j.Logger;

public abstract class AbstractRedisQueue<T> implements IQueue<T>{
	
	private static Logger logger = Logger.getLogger(StringRedisQueue.class);
	private IRedisDao redisDao;
	private String redisQueueKey;
	
	public AbstractRedisQueue(IRedisDao redisDao, String redisQueueKey){
		this.redisDao = redisDao;
		this.redisQueueKey = redisQueueKey;
	}
	
	protected abstract String encode(T t);
	protected abstract T decode(String val);
	
	@Override
	public T peek(){
		try {
			// Index 0 is the head, the same end poll removes from, so peek returns what the next
			// poll would.
			String val = redisDao.lindex(redisQueueKey, 0);
			if(val == null) return null;
			return decode(val);
		} catch (Exception e) {
			LogUtils.error(logger, e, "AbstractRedisQueue.peek error, key: {0}", redisQueueKey);
			return null;
		}
	}
	
	@Override
	public T poll(){
		try {
			String val = redisDao.lpop(redisQueueKey);
			if(val == null) return null;
			return decode(val);
		} catch (Exception e) {
			LogUtils.error(logger, e, "AbstractRedisQueue.poll error, key: {0}", redisQueueKey);
			return null;
		}
	}
	
	@Override
	public boolean add(T t){
		try {
			redisDao.rpush(redisQueueKey, encode(t));
			return true;
		} catch (Exception e) {
			LogUtils.error(logger, e, "AbstractRedisQueue.add error, key: {0}", redisQueueKey);
			return false;
		}
	}
	
	@Override
	public int size(){
		try {
			// Redis reports the length as a long; the int cast keeps only its low 32 bits.
			return (int) redisDao.llen(redisQueueKey);
		} catch (Exception e) {
			LogUtils.error(logger, e, "AbstractRedisQueue.size error, key: {0}", redisQueueKey);
			return 0;
		}
	}

	public IRedisDao getRedisDao() {
        return redisDao;
    }

    public AbstractRedisQueue<T> setRedisDao(IRedisDao redisDao) {
        this.redisDao = redisDao;
        return this;
    }

    public String getRedisQueueKey() {
        return redisQueueKey;
    }

    public AbstractRedisQueue<T> setRedisQueueKey(String redisQueueKey) {
        this.redisQueueKey = redisQueueKey;
        return this;
    }
}
