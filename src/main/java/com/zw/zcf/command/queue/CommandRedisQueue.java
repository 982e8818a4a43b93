/*
 * Redis-backed queue of Command objects that stores each command as its JSON text, leaving queue
 * operations to the superclass under the given key.
 */
package com.zw.zcf.command.queue;

import com.zw.zcf.command.Command;
import com.zw.zcf.dao.redis.IRedisDao;
import com.zw.zcf.queue.AbstractRedisQueue;

public class CommandRedisQueue extends AbstractRedisQueue<Command> {

    public CommandRedisQueue(IRedisDao redisDao, String redisQueueKey) {
        super(redisDao, redisQueueKey);
    }

    @Override
    protected String encode(Command cmd) {
        return cmd.toJSON();
    }

    @Override
    protected Command decode(String json) {
        // This must invert encode, so that a queued command survives toJSON followed by parse.
        return Command.parse(json);
    }
}
