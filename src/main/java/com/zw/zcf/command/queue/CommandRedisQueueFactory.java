/*
 * Creates JSON-encoded command queues on one shared IRedisDao; each queue's Redis key is the
 * configured prefix followed by the queue name.
 */
package com.zw.zcf.command.queue;

import com.zw.zcf.command.Command;
import com.zw.zcf.dao.redis.IRedisDao;
import com.zw.zcf.queue.IQueue;
import com.zw.zcf.queue.factory.IQueueFactory;

public class CommandRedisQueueFactory implements IQueueFactory<Command> {

    private IRedisDao redisDao;
    private String keyPrefix;

    public CommandRedisQueueFactory(IRedisDao redisDao, String keyPrefix) {
        this.redisDao = redisDao;
        // A null prefix becomes empty, so keys are the bare names and don't start with "null".
        this.keyPrefix = keyPrefix == null ? "" : keyPrefix;
    }

    @Override
    public IQueue<Command> create(String name) {
        // For example, prefix cmd: and name jobs give key cmd:jobs.
        return new CommandRedisQueue(redisDao, keyPrefix + name);
    }
}
