package com.zw.zcf.manager.hash;

import java.util.List;

/**
 * Hash算法定位
 *
 */
public interface IHashLocator {

	/**
	 * 根据Hash化后的Key，返回对应节点单元
	 */
	String getNodeByKey(String key);

	/**
	 * add a new node
	 */
	void addNode(String node);

	/**
	 * 移除某个结点
	 */
	void removeNode(String node);

	/**
	 * update with list of node
	 */
	void updateNodes(List<String> nodes);
}
