/*
 * Base for a shard that keeps its master nodes in order, its slaves in a separate list, and a
 * host:port lookup over both, tied to the ClusterContext it is built with. getNode and getNodes
 * from IShard are left to subclasses. addNode is the only mutator and is synchronized, while the
 * getters read fields without locking.
 */
package com.zw.zcf.sharding;

import com.zw.zcf.manager.hash.NodeHashLocator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class AbstractShard<T extends INode> implements IShard<T> {
	protected static final String DEFAULT_SHARD_NAME = "default";
	protected static final long DEFAULT_START = 0L;
	protected static final long DEFAULT_END = Long.MAX_VALUE;

	/**
	 * Every shard starts with the id "default" unless a subclass assigns another.
	 */
	protected String id = DEFAULT_SHARD_NAME;
	protected AddressingRange addressingRange;
	/**
	 * addressingRange and count are never assigned in this class, so they stay null and 0 unless a
	 * subclass sets them.
	 */
	protected int count;

	protected NodeHashLocator nodeLocator;
	protected ClusterContext<T> clusterContext;
	protected List<T> nodes = new ArrayList<T>();
	protected List<T> slaveNodes = new ArrayList<>();
	protected Map<String, T> nodeMap = new HashMap<String, T>();

	public AbstractShard(ClusterContext<T> clusterContext) {
		this.clusterContext = clusterContext;
	}

	public void addNode(T node) {
		// A null slave makes addNode record only the master.
		addNode(node, null);
	}

	/**
	 * The slave is stored in nodeMap under its own host:port, beside the master's entry, while
	 * nodes keeps the master.
	 */
	public synchronized void addNode(T node, T slaveNode) {
		nodes.add(node);
		// A second node with the same host:port replaces the earlier map entry, but both stay in
		// nodes.
		nodeMap.put(node.getHostPort(), node);
		
		if (slaveNode != null) {
			slaveNodes.add(slaveNode);
			nodeMap.put(slaveNode.getHostPort(), slaveNode);
		}
	}

	public ClusterContext<T> getClusterContext() {
		return clusterContext;
	}

	public int getCount() {
		return count;
	}

	public String getId() {
		return id;
	}

	@Override
	public AddressingRange getRange() {
		return addressingRange;
	}

	@Override
	public String toString() {
		return new StringBuilder().append("AbstractShard [id=").append(id).append(", addressingRange=")
				.append(addressingRange).append(", count=").append(count).append(", nodeLocator=").append(nodeLocator)
				.append("]").toString();
	}
}
