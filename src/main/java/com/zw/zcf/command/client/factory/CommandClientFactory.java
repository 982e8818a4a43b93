/*
 * Caches one RedisDispatchCommandClient per host:port string, created lazily with a check, lock
 * and recheck so that concurrent callers build at most one client per key. A host is pinged before
 * its client is built. Any failure is logged and null is returned, with nothing cached, so a later
 * call tries again.
 */
package com.zw.zcf.command.client.factory;

import com.zw.zcf.command.client.ICommandClient;
import com.zw.zcf.command.client.RedisDispatchCommandClient;
import com.zw.zcf.util.HostPort;
import com.zw.zcf.util.LogUtils;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.log4j.Logger;

public class CommandClientFactory
		implements
			ICommandClientFactory {
	private static Logger logger = Logger.getLogger(CommandClientFactory.class);
	/**
	 * Static, so creation is serialized across every factory instance, not just this one.
	 */
	private static Lock lock = new ReentrantLock();
	private Map<String, ICommandClient> cmdClientMap = new ConcurrentHashMap<String, ICommandClient>();
	private String redisKeyPrefix;

	public CommandClientFactory(String redisKeyPrefix) {
		this.redisKeyPrefix = redisKeyPrefix;
	}

	/**
	 * Warms the cache; a host that fails is logged and skipped.
	 */
	public void initRedisDispatchClients(List<HostPort> hostports) {
		for (HostPort hostport : hostports) {
			getRedisDispatchClient(hostport);
		}
	}

	public ICommandClient getRedisDispatchClient(HostPort hostport) {
		return getRedisDispatchClient(hostport.toString());
	}

	public ICommandClient getRedisDispatchClient(String hostport) {
		ICommandClient cmdClient = cmdClientMap.get(hostport);
		if (cmdClient == null) {
			lock.lock();
			try {
				// another thread may have created the client meanwhile
				cmdClient = cmdClientMap.get(hostport);
				if (cmdClient == null) {
					// If the ping throws, the catch runs, nothing is put and the method returns
					// null.
					HostPort.parse(hostport).ping();
					cmdClient = new RedisDispatchCommandClient(HostPort.parse(hostport), redisKeyPrefix);
					cmdClientMap.put(hostport, cmdClient);
				}
			} catch (Exception e) {
				LogUtils.error(logger, e, "getRedisDispatchClient error! hostport: {0}", hostport);
			} finally {
				lock.unlock();
			}
		}
		return cmdClient;
	}

}
