/*
 * Routes commands like RedisDispatchCommandClient, but drops and restores whole instances as the
 * sharded DAO reports node changes. The constructor registers itself as the DAO's node listener
 * and builds 100 queues per instance. It records each list in allRedisQueues under the DAO's
 * getHostPort() string together with its original position, while availableRedisQueues holds the
 * lists currently in use. sendCommand hashes only over the available lists, so after a change the
 * same command hash can land on a different instance. onAdd and onRemove update the available
 * lists, then pass the event to an optional outer listener.
 */
package com.zw.zcf.command.client;

import com.zw.zcf.command.Command;
import com.zw.zcf.command.Response;
import com.zw.zcf.command.queue.CommandRedisQueueFactory;
import com.zw.zcf.dao.redis.IRedisDao;
import com.zw.zcf.dao.redis.IShardedRedisDao;
import com.zw.zcf.dao.redis.ShardedRedisDao;
import com.zw.zcf.manager.hash.HashAlgorithm;
import com.zw.zcf.manager.hash.listener.INodeChangeListener;
import com.zw.zcf.queue.IQueue;
import com.zw.zcf.queue.factory.IQueueFactory;
import com.zw.zcf.reflection.TimeLoggerProxy;
import com.zw.zcf.util.HostPort;
import com.zw.zcf.util.IpUtils;
import com.zw.zcf.util.ListUtils;
import com.zw.zcf.util.LogUtils;
import com.zw.zcf.util.Pair;
import com.zw.zcf.util.counter.McfCounterManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.log4j.Logger;

/**
 * 默认分散dispatch Redis命令具有高可用的客户端：当有实例不可用时，请求会均匀的分散到可用实例上
 */
public class RedisDispatchCommandHAClient implements ICommandClient, INodeChangeListener {

    private static Logger logger = Logger.getLogger(RedisDispatchCommandHAClient.class);

    /** 连接的redis client */
    private IShardedRedisDao cmdqShardedRedisDao;

    /** key的数量 */
    private int cmdqKeyCount;

    /** 节点变化监听器 */
    private INodeChangeListener listener;

    /** 所有队列，key为HostPort，value左面是HostPort对应的队列，右面是该队列原始的位置 */
    private Map<String, Pair<List<IQueue<Command>>, Integer>> allRedisQueues =
            new HashMap<String, Pair<List<IQueue<Command>>, Integer>>();

    /** 可用的队列集合 */
    private List<List<IQueue<Command>>> availableRedisQueues = new CopyOnWriteArrayList<List<IQueue<Command>>>();

    public RedisDispatchCommandHAClient(HostPort hostport, String cmdqKeyPrefix) {
        this(ListUtils.toList(hostport), cmdqKeyPrefix);
    }

    public RedisDispatchCommandHAClient(List<HostPort> hostports, String cmdqKeyPrefix) {
        this(hostports, cmdqKeyPrefix, true);
    }

    public RedisDispatchCommandHAClient(List<HostPort> hostports, String cmdqKeyPrefix, boolean autoRehash) {
        this((IShardedRedisDao) new TimeLoggerProxy(
                15L,
                McfCounterManager.cmdcTimeCounter,
                McfCounterManager.cmdcCounter)
                .bind(new ShardedRedisDao(hostports, null, HashAlgorithm.MOD, autoRehash), IShardedRedisDao.class),
                cmdqKeyPrefix,
                100);
    }

    public RedisDispatchCommandHAClient(IShardedRedisDao cmdqRedisDao, String cmdqKeyPrefix) {
        this(cmdqRedisDao, cmdqKeyPrefix, 100);
    }

    private RedisDispatchCommandHAClient(IShardedRedisDao cmdqShardedRedisDao, String cmdqKeyPrefix, int cmdqKeyCount) {
        cmdqShardedRedisDao.addNodeChangeListener(this);
        this.cmdqShardedRedisDao = cmdqShardedRedisDao;
        this.cmdqKeyCount = cmdqKeyCount;

        List<IRedisDao> redisDaos = cmdqShardedRedisDao.getAllRedisDao();
        for (int index = 0; index < redisDaos.size(); ++index) {
            IRedisDao redisDao = redisDaos.get(index);
            List<IQueue<Command>> queues = new ArrayList<IQueue<Command>>();
            IQueueFactory<Command> queueFactory = new CommandRedisQueueFactory(redisDao, cmdqKeyPrefix);
            for (int i = 0; i < cmdqKeyCount; i++) {
                queues.add(queueFactory.create(i + ""));
            }

            //同时放入全部和可用的队列集合, 以HostPort为key记录队列及其原始位置
            Pair<List<IQueue<Command>>, Integer> pair = new Pair<List<IQueue<Command>>, Integer>(queues, index);
            // Node events are matched against these keys, so an event only has effect when its
            // string equals one DAO's getHostPort(). The index keeps that DAO's place in
            // getAllRedisDao, which onAdd uses to restore it.
            this.allRedisQueues.put(redisDao.getHostPort(), pair);
            this.availableRedisQueues.add(queues);
        }
        LogUtils.info(logger, "Initialize RedisDispatchCommandHAClient with {0} redis queue lists.",
                availableRedisQueues.size());
    }

    public void addNodeChangeListener(INodeChangeListener listener) {
        // Holds a single outer listener; a later call replaces the earlier one.
        this.listener = listener;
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

        int hashCode = cmd.hashCode();
        List<IQueue<Command>> queues = null;
        // Node callbacks can change the copy-on-write list while sends read it. Any failure in
        // picking a list, including an empty list, is logged and returns false instead of
        // throwing.
        try {
            if (this.availableRedisQueues.size() == 0) {
                throw new IllegalStateException("There are no available redis queues!");
            }
            //按hash从当前可用队列集合中选取
            int redisNum = hashCode % this.availableRedisQueues.size();
            // Example: with 3 available lists and hashCode 1234, 1234 % 3 = 1 picks the second
            // list. After one node is removed, 1234 % 2 = 0 picks the first.
            queues = this.availableRedisQueues.get(redisNum);
        } catch (Throwable t) {
            LogUtils.error(logger, "SendCommand error! Unavailable redis queue found in {0}, error message: {1}.",
                    this.cmdqShardedRedisDao, t.getMessage());
            return false;
        }

        // Outside the try.
        int queueNum = hashCode % queues.size();
        // The queue index inside the chosen list is hashCode % 100, so 1234 always gives queue
        // "34", whatever the node changes.
        IQueue<Command> queue = queues.get(queueNum);
        return queue.add(cmd);
    }

    @Override
    public Response sendCommandWithResponse(Command command) {
        throw new UnsupportedOperationException(
                "RedisDispatchCommandHAClient doesn't support sendCommandWithResponse.");
    }

    @Override
    public boolean sendHashCommand(String hashKey, Command command) {
        command.setThread(hashKey);
        return sendCommand(command);
    }

    @Override
    public void onAdd(String addedNode) {
        // Nodes not built at construction are ignored here, but are still passed on to the outer
        // listener.
        if (this.allRedisQueues.containsKey(addedNode)) {
            List<IQueue<Command>> targetQueues = this.allRedisQueues.get(addedNode).left;
            int index = this.allRedisQueues.get(addedNode).right;
            if (!this.availableRedisQueues.contains(targetQueues)) {
                // Re-inserts the list at its original position when the available list is long
                // enough, else appends it. Example: A, B, C start at 0, 1, 2. With B removed the
                // list is [A, C], and B returns at index 1 to give [A, B, C]. With A and B removed
                // it is [C]; B is appended as [C, B], then A goes in at 0, giving [A, C, B].
                if (index < this.availableRedisQueues.size()) {
                    this.availableRedisQueues.add(index, targetQueues);
                } else {
                    this.availableRedisQueues.add(targetQueues);
                }
                LogUtils.info(logger, "Redis queues for node: {0} recovered.", addedNode);
            }
        }

        if (this.listener != null) {
            this.listener.onAdd(addedNode);
        }
    }

    @Override
    public void onRemove(String removedNode) {
        // Unlike onAdd, an unknown node returns here before the outer listener is told.
        if (!this.allRedisQueues.containsKey(removedNode)) {
            return;
        }
        List<IQueue<Command>> targetQueues = this.allRedisQueues.get(removedNode).left;
        // The contains check makes a repeated removal a no-op. Removing shifts the later lists
        // down, which changes the instance sendCommand picks for many hashes.
        if (this.availableRedisQueues.contains(targetQueues)) {
            this.availableRedisQueues.remove(targetQueues);
            LogUtils.info(logger, "Redis queues for node: {0} removed.", removedNode);
        }

        if (this.listener != null) {
            this.listener.onRemove(removedNode);
        }
    }

}
