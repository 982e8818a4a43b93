package com.zw.zcf.sharding;

/**
 * 集群节点
 */
public interface INode {
	/**
	 * 获取节点的host:port地址
	 */
	public String getHostPort();

	/**
	 * 判断节点是否健康
	 */
	public boolean ping();
}
