/*
 * Binary Redis queue of Command objects. encode turns a command into JSON and then into bytes with
 * CompressUtils.zip, and decode reverses both steps with unzip and Command.parse. The two must
 * stay mirror images, or items written by one can't be read by the other.
 */
package com.zw.zcf.command.queue;

import com.zw.zcf.command.Command;
import com.zw.zcf.dao.redis.IRedisDao;
import com.zw.zcf.queue.BinaryRedisQueue;
import com.zw.zcf.util.CompressUtils;

public class CompressedCommandRedisQueue extends BinaryRedisQueue<Command> {

    public CompressedCommandRedisQueue(IRedisDao redisDao, String redisQueueKey) {
        super(redisDao, redisQueueKey);
    }

    @Override
    protected byte[] encode(Command cmd) {
        String json = cmd.toJSON();
        return CompressUtils.zip(json);
    }

    @Override
    protected Command decode(byte[] bytes) {
        String json = CompressUtils.unzip(bytes);
        return Command.parse(json);
    }
}
