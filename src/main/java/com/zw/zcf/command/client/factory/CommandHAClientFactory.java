/*
 * Builds and caches one RedisDispatchCommandHAClient per host:port string and keeps a blacklist of
 * hosts that must not be used. A host whose ping or client creation fails is blacklisted and
 * handed to the NodeAliveChecker. Node events arrive through onAdd, which lifts a host from the
 * blacklist, and onRemove, which blacklists it. While a host is blacklisted every lookup returns
 * null at once, without a retry.
 */
package com.zw.zcf.command.client.factory;

import com.zw.zcf.command.client.ICommandClient;
import com.zw.zcf.command.client.RedisDispatchCommandHAClient;
import com.zw.zcf.manager.hash.NodeAliveChecker;
import com.zw.zcf.manager.hash.listener.INodeChangeListener;
import com.zw.zcf.util.HostPort;
import com.zw.zcf.util.ListUtils;
import com.zw.zcf.util.LogUtils;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.log4j.Logger;

public class CommandHAClientFactory
		implements
			ICommandClientFactory,
			INodeChangeListener {

	private static Logger logger = Logger.getLogger(CommandHAClientFactory.class);

	private static Lock lock = new ReentrantLock();

	private String redisKeyPrefix;
	private Set<String> blackList = new CopyOnWriteArraySet<String>();
	/**
	 * The checker is given this factory when it is built.
	 */
	private NodeAliveChecker nodeAliveChecker = new NodeAliveChecker(this);

	private Map<String, ICommandClient> commandClients = new ConcurrentHashMap<String, ICommandClient>();

	public CommandHAClientFactory(String redisKeyPrefix) {
		this.redisKeyPrefix = redisKeyPrefix;
	}

	public void initRedisDispatchClients(List<HostPort> hostports) {
		for (HostPort hostport : hostports) {
			getRedisDispatchClient(hostport);
		}
	}

	public ICommandClient getRedisDispatchClient(HostPort hostport) {
		return getRedisDispatchClient(hostport.toString());
	}

	public ICommandClient getRedisDispatchClient(String hostport) {
		// The blacklist is checked first, so a host removed by onRemove yields null even though
		// its client stays in commandClients.
		if (blackList.contains(hostport)) {
			return null;
		}
		// Parsing happens outside the try, so a malformed string throws to the caller instead of
		// being blacklisted.
		HostPort hostPort = HostPort.parse(hostport);
		if (!commandClients.containsKey(hostport)) {
			lock.lock();
			try {
				if (!commandClients.containsKey(hostport)) {
					hostPort.ping();
					RedisDispatchCommandHAClient commandClient = new RedisDispatchCommandHAClient(ListUtils.toList(hostPort), redisKeyPrefix, true);
					// Registers this factory so that node changes seen by the client reach onAdd
					// and onRemove.
					commandClient.addNodeChangeListener(this);
					commandClients.put(hostport, commandClient);
				}
			} catch (Exception e) {
				blackList.add(hostport);
				nodeAliveChecker.addNode(hostport);
				LogUtils.error(logger, e, "ICommandClient for reids node: {0} is unavailable.", hostport);
				return null;
			} finally {
				lock.unlock();
			}
		}
		// Read after the lock is released, so it returns the client made here or one made earlier
		// by another thread.
		return commandClients.get(hostport);
	}

	public void onAdd(String addedNode) {
		// remove returns true only if the host was listed, so only a real change is logged.
		if (blackList.remove(addedNode)) {
			LogUtils.info(logger, "Redis node: {0} added.", addedNode);
		}
	}

	public void onRemove(String removedNode) {
		if (blackList.add(removedNode)) {
			LogUtils.info(logger, "Redis node: {0} removed.", removedNode);
		}
	}

}
