/*
 * Contract for a memcached client: byte-array set and get by key, the host a key maps to, and
 * adding, removing and listing servers by host string.
 */
package com.zw.zcf.manager.memcached;

import java.util.Set;

public interface IMemcachedClient {
	
	public boolean set(String key, byte[] value);
	
	public byte[] get(String key);
	
	public String getSessionHostByKey(String key);
	
	public boolean addServer(String host);
	
	public boolean removeServer(String host);
	
	public Set<String> getAvailableServers();
	
	public Set<String> getAllServers();
}
