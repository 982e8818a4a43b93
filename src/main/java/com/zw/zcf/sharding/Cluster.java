/*
 * Routes numeric hash keys to shards that each cover a key range, then to a node inside that
 * shard. Shards are stored by their AddressingRange, and addShard rejects a range that meets any
 * stored one. The shard whose range contains 0 becomes the fallback for keys that match no range.
 */
package com.zw.zcf.sharding;

import com.zw.zcf.manager.hash.listener.INodeChangeListener;
import com.zw.zcf.sharding.redis.RedisCluster;
import com.zw.zcf.util.LogUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class Cluster<T extends INode> implements ICluster<T> {
	private static final Logger logger = Logger.getLogger(RedisCluster.class);

	protected ClusterContext<T> clusterContext;
	private Map<AddressingRange, IShard<T>> shards = new HashMap<AddressingRange, IShard<T>>();
	private IShard<T> defaultShard;

	public Cluster() {
		// The context is built in the constructor, so node-change listeners can be registered
		// before any shard is added.
		clusterContext = new ClusterContext<T>(this);
	}

	@Override
	public void addNodeChangeListener(INodeChangeListener listener) {
		clusterContext.addNodeChangeListener(listener);
		LogUtils.info(logger, "Register node change listener: {0} OK.", listener);
	}

	@Override
	public synchronized boolean addShard(IShard<T> shard) {
		AddressingRange addressingRange = shard.getRange();
		for (AddressingRange ar : shards.keySet()) {
			// Testing the new start and end - 1 against each stored range, and each stored start
			// against the new range, catches partial overlap from either side as well as nesting
			// either way.
			if (ar.contains(addressingRange.start) || ar.contains(addressingRange.end - 1)
					|| addressingRange.contains(ar.start)) {
				return false;
			}
		}
		shards.put(addressingRange, shard);

		if (addressingRange.contains(0)) {
			defaultShard = shard;
		}

		return true;
	}

	@Override
	public T getNode(String hashKey) {
		IShard<T> shard = getShard(hashKey);

		if (shard == null) {
			throw new IllegalArgumentException("No shard found for hashKey: " + hashKey);
		}

		return shard.getNode(hashKey);
	}

	@Override
	public List<INodeChangeListener> getNodeChangeListeners() {
		return clusterContext.getNodeChangeListeners();
	}

	public int getNodeCount() {
		int count = 0;
		for (IShard<T> shard : shards.values()) {
			count += shard.getNodes().size();
		}
		return count;
	}

	public List<T> getNodes() {
		List<T> list = new ArrayList<>();

		for (IShard<T> shard : shards.values()) {
			for (T node : shard.getNodes()) {
				if (node == null) {
					throw new NullPointerException("Null node found in cluster: " + this);
				}
				list.add(node);
			}
		}

		// The result is a read-only snapshot; shards added later do not appear in it.
		return Collections.unmodifiableList(list);
	}

	@Override
	public IShard<T> getShard(String hashKey) {
		// The key must be a decimal long or Long.valueOf throws NumberFormatException. "-42" maps
		// to 42, while Long.MIN_VALUE stays negative under Math.abs.
		long key = Math.abs(Long.valueOf(hashKey));

		// addShard keeps ranges apart, so the unordered HashMap scan cannot choose between two
		// shards.
		for (AddressingRange ar : shards.keySet()) {
			if (ar.contains(key)) {
				return shards.get(ar);
			}
		}

		// This is null when no added range contains 0, and getNode then throws
		// IllegalArgumentException.
		return defaultShard;
	}

	@Override
	public String toString() {
		return new StringBuilder().append("Cluster [shards=").append(shards).append(", clusterContext=")
				.append(clusterContext).append("]").toString();
	}
}
