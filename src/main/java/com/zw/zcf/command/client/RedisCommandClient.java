/*
 * Enqueues commands in Redis instead of calling servers. Each command is stamped with this host's
 * LAN address and port, serialized to JSON and pushed with rpush onto the list named cmdqKeyMain,
 * with the hash key passed to the sharded DAO. Unkeyed sends use a random integer as that key. No
 * reply comes back, so sendCommandWithResponse always throws.
 */
package com.zw.zcf.command.client;

import com.zw.zcf.command.Command;
import com.zw.zcf.command.McfConst;
import com.zw.zcf.command.Response;
import com.zw.zcf.dao.redis.IShardedRedisDao;
import com.zw.zcf.dao.redis.ShardedRedisDao;
import com.zw.zcf.manager.hash.HashAlgorithm;
import com.zw.zcf.reflection.TimeLoggerProxy;
import com.zw.zcf.server.McfServer;
import com.zw.zcf.util.HostPort;
import com.zw.zcf.util.IpUtils;
import com.zw.zcf.util.LogUtils;
import com.zw.zcf.util.RandomUtils;
import com.zw.zcf.util.StringUtils;
import com.zw.zcf.util.counter.McfCounterManager;

import java.util.List;

import org.apache.log4j.Logger;

/**
 * Redis命令客户端.
 */
@Deprecated
public class RedisCommandClient implements ICommandClient {

    private static Logger logger = Logger.getLogger(RedisCommandClient.class);

    private static String SEND_CMD_HASH_LOG = "SendHashCommand, hashKey: {0}, cmd: {1}";

    private IShardedRedisDao cmdqShardedRedisDao;
    private String cmdqKeyMain;

    {
        // The initializer runs before either constructor body, so every instance starts on the key
        // built from "default" and "main"; setRedisMainKey replaces the first part.
        this.cmdqKeyMain = StringUtils.format(McfConst.CMDQ_KEY_TEMPLATE, "default", "main");
    }

    public RedisCommandClient(List<HostPort> hostports) {
        this(hostports, null);
    }

    public RedisCommandClient(List<HostPort> hostports, List<HostPort> standByHostports) {
        // All DAO calls go through a TimeLoggerProxy bound to IShardedRedisDao, which is given the
        // command-client time and call counters. The shards use Ketama hashing plus the optional
        // standby hosts.
        this.cmdqShardedRedisDao = (IShardedRedisDao) new TimeLoggerProxy(
                15L,
                McfCounterManager.cmdcTimeCounter,
                McfCounterManager.cmdcCounter)
                .bind(new ShardedRedisDao(hostports, standByHostports, HashAlgorithm.KETAMA_HASH),
                        IShardedRedisDao.class);
    }

    @Override
    public boolean sendCommand(Command cmd) {
        String randomNumString = RandomUtils.randomInt() + "";
        return sendHashCommand(randomNumString, cmd);
    }

    @Override
    public boolean sendHashCommand(String hashKey, Command cmd) {
        LogUtils.debug(logger, SEND_CMD_HASH_LOG, hashKey, cmd);
        cmd.setSource(IpUtils.IP_LAN + ":" + McfServer.getPort(0));
        try {
            // Any exception from the push is logged and turned into false; true means only that
            // rpush returned.
            cmdqShardedRedisDao.rpush(hashKey, this.cmdqKeyMain, cmd.toJSON());
        } catch (Exception e) {
            LogUtils.error(logger, e, "CommandRedisClient sendHashCommand error");
            return false;
        }
        return true;
    }

    public String getSessionHostByKey(String key) {
        return cmdqShardedRedisDao.getRedisDao(key).getHostport().toString();
    }

    @Override
    @Deprecated
    public Response sendCommandWithResponse(Command command) {
        throw new UnsupportedOperationException(
                "RedisCommandClient doesn't support sendCommandWithResponse.");
    }

    public RedisCommandClient setRedisMainKey(String redisMainKey) {
        this.cmdqKeyMain = StringUtils.format(McfConst.CMDQ_KEY_TEMPLATE,
                redisMainKey, "main");
        return this;
    }

    @Override
    public void destroyClient() {
    }

}
