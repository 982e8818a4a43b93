/*
 * Callbacks that report a host, given as a string, being added or removed.
 */
package com.zw.zcf.manager.hash.listener;

public interface INodeChangeListener {
	public void onAdd(String host);
	
	public void onRemove(String host);
}
