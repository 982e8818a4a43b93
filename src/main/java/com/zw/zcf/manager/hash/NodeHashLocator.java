/*
 * Routes keys to nodes through a primary locator, either ketama or modulo, while a
 * NodeAliveChecker reports node health back through onAvailable and onUnavailable. Nodes reported
 * down go on a blacklist. A key whose primary node is blacklisted is sent to the standby locator
 * when one was configured. Without a standby and with autoRehash on, the node is instead removed
 * from or re-added to the primary locator, and the cluster context's change listeners are told.
 */
package com.zw.zcf.manager.hash;

import com.zw.zcf.manager.hash.listener.INodeAliveListener;
import com.zw.zcf.manager.hash.listener.INodeChangeListener;
import com.zw.zcf.sharding.ClusterContext;
import com.zw.zcf.util.LogUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import org.apache.log4j.Logger;

public class NodeHashLocator implements IHashLocator, INodeAliveListener {

	private static Logger logger = Logger.getLogger(NodeHashLocator.class);

	private IHashLocator hashLocator;
	private IHashLocator standbyHashLocator;
	private ClusterContext<?> clusterContext;
	private HashAlgorithm hashAlg;
	private boolean autoRehash = false;
	private NodeAliveChecker nodeAliveChecker;
	/**
	 * Ping threads write this set while every lookup reads it, hence a copy-on-write set.
	 */
	private final Set<String> blackList = new CopyOnWriteArraySet<String>();

	public NodeHashLocator(Collection<String> nodes,
			Collection<String> standByNodes) {
		this(nodes, standByNodes, HashAlgorithm.MOD);
	}

	public NodeHashLocator(Collection<String> nodes,
			Collection<String> standByNodes, HashAlgorithm hashAlg) {
		this(nodes, standByNodes, hashAlg, false);
	}

	public NodeHashLocator(Collection<String> nodes,
			Collection<String> standByNodes, HashAlgorithm hashAlg,
			boolean autoRehash) {
		// standByNodes may be null or empty, which leaves the standby locator null; nodes may not
		// be null.
		if (nodes == null)
			throw new NullPointerException("nodes");

		this.hashAlg = hashAlg;
		this.autoRehash = autoRehash;

		switch (this.hashAlg) {
		case KETAMA_HASH:
			this.hashLocator = new KetamaHashLocator(new ArrayList<String>(
					nodes));
			if (standByNodes != null && standByNodes.size() > 0)
				this.standbyHashLocator = new KetamaHashLocator(
						new ArrayList<String>(standByNodes));
			break;

		case MOD:
			this.hashLocator = new ModLocator(new ArrayList<String>(nodes));
			if (standByNodes != null && standByNodes.size() > 0)
				this.standbyHashLocator = new ModLocator(new ArrayList<String>(
						standByNodes));
			break;

		// CRC32_HASH and NATIVE_HASH have no locator here.
		default:
			throw new IllegalArgumentException("Unsupported Hash Algorithm: " + hashAlg);
		}

		LogUtils.info(logger, "NodeHashLocator initialized OK: {0}.", this);

		// Created last so that health callbacks, which can arrive from ping threads about a second
		// later, find both locators set. This instance is passed as the INodeAliveListener.
		this.nodeAliveChecker = new NodeAliveChecker(nodes, this);
	}

	@Override
	public String getNodeByKey(String hashKey) {
		String node = this.hashLocator.getNodeByKey(hashKey);

		// With no standby, a blacklisted node is returned as is; only autoRehash, by removing the
		// node from the primary locator, moves its keys elsewhere.
		if (this.blackList.contains(node) && this.standbyHashLocator != null)
			node = this.standbyHashLocator.getNodeByKey(hashKey);

		return node;
	}

	@Override
	public void addNode(String node) {
		this.hashLocator.addNode(node);

		if (this.clusterContext != null) {
			for (INodeChangeListener listener : this.clusterContext
					.getNodeChangeListeners())
				listener.onAdd(node);
		}
	}

	@Override
	public void removeNode(String node) {
		this.hashLocator.removeNode(node);

		if (this.clusterContext != null) {
			for (INodeChangeListener listener : this.clusterContext
					.getNodeChangeListeners()) {
				listener.onRemove(node);
			}
		}
	}

	@Override
	public void updateNodes(List<String> nodes) {
		this.hashLocator.updateNodes(nodes);

		// The old checker is stopped before a new one watches the new list; the standby locator
		// and the blacklist are left unchanged.
		this.nodeAliveChecker.shutdown();
		this.nodeAliveChecker = new NodeAliveChecker(nodes, this);
	}

	@Override
	public void onAvailable(String node) {
		LogUtils.info(logger, "NodeAliveListener Notify - Available host: {0}.",
				node);

		this.blackList.remove(node);
		// Rehashing is skipped whenever a standby exists, because lookups already reroute
		// blacklisted nodes there.
		if (this.autoRehash && this.standbyHashLocator == null)
			this.addNode(node);
	}

	@Override
	public void onUnavailable(String node) {
		LogUtils.info(logger,
				"NodeAliveListener Notify - Unavailable host: {0}.", node);

		this.blackList.add(node);
		if (this.autoRehash && this.standbyHashLocator == null)
			this.removeNode(node);
	}

	public NodeHashLocator setAutoRehash(boolean autoRehash) {
		this.autoRehash = autoRehash;
		return this;
	}

	public void setClusterContext(ClusterContext<?> clusterContext) {
		this.clusterContext = clusterContext;
	}

	public void stop() {
		this.nodeAliveChecker.shutdown();
	}

	@Override
	public String toString() {
		return "NodeHashLocator [hashLocator=" + hashLocator
				+ ", standbyHashLocator=" + standbyHashLocator
				+ ", autoRehash=" + autoRehash + ", hashAlg=" + hashAlg + "]";
	}

}
