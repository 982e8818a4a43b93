/*
 * Shared state between a Cluster and its shards: a back-reference to the cluster and a listener
 * list. The list is created on first access, so getNodeChangeListeners never returns null, and add
 * writes into the live list.
 */
package com.zw.zcf.sharding;

import com.zw.zcf.manager.hash.listener.INodeChangeListener;

import java.util.ArrayList;
import java.util.List;

public class ClusterContext<T extends INode> {
	private Cluster<T> cluster;
	private List<INodeChangeListener> nodeChangeListeners;

	public ClusterContext(Cluster<T> cluster) {
		this.cluster = cluster;
	}

	public void addNodeChangeListener(INodeChangeListener listener) {
		getNodeChangeListeners().add(listener);
	}

	public Cluster<T> getCluster() {
		return cluster;
	}

	public List<INodeChangeListener> getNodeChangeListeners() {
		if (nodeChangeListeners == null) {
			nodeChangeListeners = new ArrayList<INodeChangeListener>();
		}
		return nodeChangeListeners;
	}
}
