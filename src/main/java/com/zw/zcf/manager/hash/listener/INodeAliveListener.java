/*
 * Callbacks that report a host, given as a string, becoming available or unavailable.
 */
package com.zw.zcf.manager.hash.listener;

public interface INodeAliveListener {
	public void onAvailable(String host);
	
	public void onUnavailable(String host);
}
