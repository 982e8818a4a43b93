package com.zw.zcf.sharding;

import java.util.List;

/**
 * Cluster由多个分片组成，每个分片可有多个节点
 */
public interface IShard<T extends INode> {
	/**
	 * 根据给定的hashKey获取所管理的节点
	 */
	public T getNode(String hashKey);

	/**
	 * 获取分片下所有节点
	 */
	public List<T> getNodes();

	/**
	 * 获取分片维护的key范围
	 */
	public AddressingRange getRange();
}
