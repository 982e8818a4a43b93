/*
 * Spreads commands over a fixed grid of Redis-backed queues. For each instance of the sharded DAO,
 * the constructor builds 100 queues named "0", "1" and so on under the given prefix. sendCommand
 * picks both the instance and the queue from the command's hashCode. The grid is built once and
 * not changed afterwards. getSessionHostByKey asks the sharded DAO directly and does not follow
 * that routing.
 */
package com.zw.zcf.command.client;

import com.zw.zcf.command.Command;
import com.zw.zcf.command.Response;
import com.zw.zcf.command.queue.CommandRedisQueueFactory;
import com.zw.zcf.dao.redis.IRedisDao;
import com.zw.zcf.dao.redis.IShardedRedisDao;
import com.zw.zcf.dao.redis.ShardedRedisDao;
import com.zw.zcf.manager.hash.HashAlgorithm;
import com.zw.zcf.queue.IQueue;
import com.zw.zcf.queue.factory.IQueueFactory;
import com.zw.zcf.reflection.TimeLoggerProxy;
import com.zw.zcf.util.HostPort;
import com.zw.zcf.util.IpUtils;
import com.zw.zcf.util.ListUtils;
import com.zw.zcf.util.counter.McfCounterManager;

import java.util.ArrayList;
import java.util.List;

/**
 * 默认分散dispatch Redis命令客户端.
 */
public class RedisDispatchCommandClient implements ICommandClient {

    private List<List<IQueue<Command>>> redisQueues = new ArrayList<List<IQueue<Command>>>();
    private IShardedRedisDao cmdqShardedRedisDao;
    private int cmdqKeyCount;

    public RedisDispatchCommandClient(HostPort hostport, String cmdqKeyPrefix) {
        this(ListUtils.toList(hostport), cmdqKeyPrefix);
    }

    public RedisDispatchCommandClient(IShardedRedisDao cmdqRedisDao, String cmdqKeyPrefix) {
        this(cmdqRedisDao, cmdqKeyPrefix, 100);
    }

    public RedisDispatchCommandClient(List<HostPort> hostports, String cmdqKeyPrefix) {
        // Hosts are sharded with the MOD algorithm and no standbys. All calls pass through the
        // timing proxy that feeds the command-client counters.
        this((IShardedRedisDao) new TimeLoggerProxy(
                15L,
                McfCounterManager.cmdcTimeCounter,
                McfCounterManager.cmdcCounter)
                .bind(new ShardedRedisDao(hostports, null, HashAlgorithm.MOD),
                        IShardedRedisDao.class),
                cmdqKeyPrefix,
                100);
    }

    private RedisDispatchCommandClient(IShardedRedisDao cmdqShardedRedisDao, String cmdqKeyPrefix,
                                       int cmdqKeyCount) {
        this.cmdqShardedRedisDao = cmdqShardedRedisDao;
        this.cmdqKeyCount = cmdqKeyCount;

        // redisQueues follows the order of getAllRedisDao, so position n in the grid holds the nth
        // DAO's queues.
        for (IRedisDao redisDao : cmdqShardedRedisDao.getAllRedisDao()) {
            IQueueFactory<Command> queueFactory = new CommandRedisQueueFactory(redisDao, cmdqKeyPrefix);
            List<IQueue<Command>> queues = new ArrayList<IQueue<Command>>();
            for (int i = 0; i < cmdqKeyCount; i++) {
                queues.add(queueFactory.create(i + ""));
            }
            this.redisQueues.add(queues);
        }
    }

    @Override
    public void destroyClient() {
    }

    public int getCmdqKeyCount() {
        return cmdqKeyCount;
    }

    public String getSessionHostByKey(String key) {
        return cmdqShardedRedisDao.getRedisDao(key).getHostport().toString();
    }

    @Override
    public boolean sendCommand(Command cmd) {
        // 设置请求来源
        cmd.setSource(IpUtils.IP_LAN);

        // The command hash picks both the instance and the queue inside it, so equal commands
        // always land on the same queue.
        int hashCode = cmd.hashCode();
        // Example: with 3 instances and hashCode 1234, 1234 % 3 = 1 picks the second instance, and
        // 1234 % 100 = 34 picks queue "34" there.
        int redisNum = hashCode % this.redisQueues.size();
        List<IQueue<Command>> queues = this.redisQueues.get(redisNum);
        int queueNum = hashCode % queues.size();
        IQueue<Command> queue = queues.get(queueNum);
        return queue.add(cmd);
    }

    @Override
    public Response sendCommandWithResponse(Command command) {
        throw new UnsupportedOperationException(
                "RedisDispatchCommandClient doesn't support sendCommandWithResponse.");
    }

    @Override
    public boolean sendHashCommand(String hashKey, Command command) {
        // The key is stored as the command's thread; the queue is then whatever cmd.hashCode()
        // yields with that field set.
        command.setThread(hashKey);
        return sendCommand(command);
    }

}
