/*
 * Node known only by host and port. getHostPort returns HostPort's string form, and ping reports
 * true unless HostPort.ping throws, turning any exception into false.
 */
package com.zw.zcf.sharding;

import com.zw.zcf.util.HostPort;

public class PingNode implements INode {
	private HostPort hostPort;

	public PingNode(HostPort hostport) {
		this.hostPort = hostport;
	}

	public PingNode(String host, int port) {
		this.hostPort = new HostPort(host, port);
	}

	@Override
	public String getHostPort() {
		return hostPort.toString();
	}

	@Override
	public boolean ping() {
		try {
			hostPort.ping();
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	@Override
	public String toString() {
		return new StringBuilder().append("PingNode [hostPort=").append(hostPort).append("]").toString();
	}
}
