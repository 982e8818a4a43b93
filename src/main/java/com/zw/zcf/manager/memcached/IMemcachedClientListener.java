/*
 * Callbacks that receive the client when it starts and when a server is added or removed.
 */
package com.zw.zcf.manager.memcached;

public interface IMemcachedClientListener {
	public void onStarted(IMemcachedClient mc);
	
	public void onAddServer(IMemcachedClient mc);
	
	public void onRemoveServer(IMemcachedClient mc);
}
