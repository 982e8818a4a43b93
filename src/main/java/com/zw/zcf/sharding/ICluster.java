/*
 * Contract for a sharded cluster: register node-change listeners, add a shard by its key range,
 * and resolve a hash key to its shard or to a node.
 */
package com.zw.zcf.sharding;

import com.zw.zcf.manager.hash.listener.INodeChangeListener;

import java.util.List;

public interface ICluster<T extends INode> {
	public void addNodeChangeListener(INodeChangeListener listener);

	public List<INodeChangeListener> getNodeChangeListeners();

	public boolean addShard(IShard<T> shard);

	public T getNode(String hashKey);

	public IShard<T> getShard(String hashKey);
}
