/*
 * Creates compressed command queues: each call builds a new queue on the shared IRedisDao, keyed
 * by the prefix followed by the name.
 */
package com.zw.zcf.command.queue;

import com.zw.zcf.command.Command;
import com.zw.zcf.dao.redis.IRedisDao;
import com.zw.zcf.queue.IQueue;
import com.zw.zcf.queue.factory.IQueueFactory;

public class CompressedCommandRedisQueueFactory implements IQueueFactory<Command> {

    private IRedisDao redisDao;
    private String keyPrefix;

    public CompressedCommandRedisQueueFactory(IRedisDao redisDao, String keyPrefix) {
        this.redisDao = redisDao;
        // A null prefix is treated as empty.
        this.keyPrefix = keyPrefix == null ? "" : keyPrefix;
    }

    @Override
    public IQueue<Command> create(String name) {
        return new CompressedCommandRedisQueue(redisDao, keyPrefix + name);
    }
}
