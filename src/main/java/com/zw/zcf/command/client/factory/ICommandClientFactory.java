/*
 * Contract for getting a per-host command client, by HostPort or by its string form.
 */
package com.zw.zcf.command.client.factory;

import com.zw.zcf.command.client.ICommandClient;
import com.zw.zcf.util.HostPort;

public interface ICommandClientFactory {
	public ICommandClient getRedisDispatchClient(HostPort hostport);
	public ICommandClient getRedisDispatchClient(String hostport);
}
