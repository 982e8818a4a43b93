/*
 * Holds one shard's Redis DAOs and a NodeHashLocator that maps a hash key to the host-port string
 * of the node serving it. The explicit-host constructor wires master and optional standby DAOs at
 * once. The config-map constructor may defer setUp until the first getNode or getNodes call. The
 * inited flag and the lock guard that deferred setup so it runs at most once across threads.
 */
package com.zw.zcf.sharding.redis;

import com.zw.zcf.dao.redis.IRedisDao;
import com.zw.zcf.dao.redis.factory.RedisDaoFactory;
import com.zw.zcf.manager.hash.HashAlgorithm;
import com.zw.zcf.manager.hash.NodeHashLocator;
import com.zw.zcf.sharding.AbstractShard;
import com.zw.zcf.sharding.AddressingRange;
import com.zw.zcf.sharding.ClusterContext;
import com.zw.zcf.sharding.Constants;
import com.zw.zcf.util.HostPort;
import com.zw.zcf.util.LogUtils;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.commons.collections.MapUtils;
import org.apache.log4j.Logger;

import redis.clients.jedis.JedisPoolConfig;

public class RedisShard extends AbstractShard<IRedisDao> {

	private static Logger logger = Logger.getLogger(RedisShard.class);
	
	private Map shardConfig = null;
	/**
	 * Volatile so the unlocked first check in initShard sees a true value written by another
	 * thread.
	 */
	private volatile boolean inited = false;
	private final Lock lock = new ReentrantLock(false);
	private String password;

	public RedisShard(List<HostPort> hostports, List<HostPort> standbyHostports,
			HashAlgorithm hashAlg, boolean autoRehash, JedisPoolConfig config, ClusterContext<IRedisDao> clusterContext, String password) {
		super(clusterContext);
		// Explicit hosts get the default addressing range rather than one read from config.
		this.addressingRange = new AddressingRange(DEFAULT_START, DEFAULT_END);
		this.count = hostports.size();
		for (int i=0; i<hostports.size(); i++) {
			HostPort hostport = hostports.get(i);
			IRedisDao redisDao = RedisDaoFactory.getRedisDao(hostport.getHost(), hostport.getPort(), password);
			// A null standby list, or a null entry at index i, gives a node without a slave;
			// otherwise the standby at the same index is paired with master i.
			if(standbyHostports == null || standbyHostports.get(i)==null) {
				addNode(redisDao);
			} else {
				hostport = standbyHostports.get(i);
				IRedisDao slaveRedisDao = RedisDaoFactory.getRedisDao(hostport.getHost(), hostport.getPort(), password);
				addNode(redisDao, slaveRedisDao);
			}
		}
		this.nodeLocator = new NodeHashLocator(HostPort.toString(hostports), HostPort.toString(standbyHostports), hashAlg, autoRehash);
		this.nodeLocator.setClusterContext(clusterContext);
		// Marked ready here, so initShard never calls setUp on this path, which has no
		// shardConfig.
		this.inited = true;
		this.password = password;
	}

	public RedisShard(String shardName, Map shardConfig, String lazyAll, ClusterContext<IRedisDao> clusterContext) {
		super(clusterContext);
		this.id = shardName;
		this.shardConfig = shardConfig;
		long start = MapUtils.getLongValue(shardConfig, Constants.KEY_START);
		long end = MapUtils.getLongValue(shardConfig, Constants.KEY_END);
		this.addressingRange = new AddressingRange(start, end);
		this.count = MapUtils.getIntValue(shardConfig, Constants.KEY_COUNT);
		String lazy = MapUtils.getString(shardConfig, Constants.KEY_LAZY);
		// lazyAll overrides the shard's own lazy entry: equal to VALUE_TRUE it defers every shard,
		// equal to VALUE_FALSE it forces eager setup, and any other value lets the shard's lazy
		// entry decide.
		if(Constants.VALUE_TRUE.equals(lazyAll) || (!Constants.VALUE_FALSE.equals(lazyAll) && Constants.VALUE_TRUE.equals(lazy))) {
			LogUtils.info(logger, "Lazy to initialize redis shard : "+this.id);
		} else {
			initShard();
		}
	}
	
	@Override
	public IRedisDao getNode(String hashKey) {
		initShard();
		// initShard must run first because on the lazy path nodeLocator is only created in setUp.
		String hostPort = nodeLocator.getNodeByKey(hashKey);
		return nodeMap.get(hostPort);
	}
	
	@Override
	public List<IRedisDao> getNodes() {
		initShard();
		return this.nodes;
	}
	
	private void initShard() {
		// Double-checked: the second test under the lock stops a thread that was waiting from
		// running setUp again.
		if(!inited) {
			lock.lock();
			try {
				if(!inited) {
					setUp();
					// Set only after setUp returns; if setUp throws, inited stays false and the
					// next call retries.
					inited = true;
				}
			} finally {
				lock.unlock();
			}
		}
	}

	private void setUp() {
		LogUtils.info(logger, "Set up redis shard: "+this.id);
		String domainTemplate = MapUtils.getString(shardConfig, Constants.KEY_HOST);
		int startPort = MapUtils.getIntValue(shardConfig, Constants.KEY_PORT);
		String config = MapUtils.getString(shardConfig, Constants.KEY_CONFIG);
		// A missing hash algorithm falls back to MOD, and a missing autoRehash falls back to
		// false.
		String hashAlgorithm = MapUtils.getString(shardConfig, Constants.KEY_HASH_ALG, HashAlgorithm.MOD.name());
		boolean autoRehash = MapUtils.getBooleanValue(shardConfig, Constants.KEY_AUTO_REHASH, false);
		JedisPoolConfig poolConfig = RedisDaoFactory.getPoolConfig(config);
		// Passes the host template, start port and configured count to HostPort.parseTemplate;
		// each returned entry becomes a master node with no standby.
		List<HostPort> hostports = HostPort.parseTemplate(domainTemplate, startPort, getCount());
		for (HostPort hostport : hostports) {
			IRedisDao redisDao = RedisDaoFactory.getRedisDao(hostport, poolConfig, password);
			addNode(redisDao);
		}
		// This path has no standby hosts, so the locator gets an empty standby list.
		this.nodeLocator = new NodeHashLocator(HostPort.toString(hostports), Collections.emptyList(), HashAlgorithm.valueOf(hashAlgorithm), autoRehash);
		this.nodeLocator.setClusterContext(clusterContext);
	}
	
	@Override
	public String toString() {
		return "RedisShard [id=" + id + ", nodes=" + nodes + ", slaveNodes="
				+ slaveNodes + "]";
	}

}
