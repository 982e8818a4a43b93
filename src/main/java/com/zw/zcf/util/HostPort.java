package com.zw.zcf.util;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

/**
 * A host and port, written "host:port".
 */
public class HostPort {

	private static final int PING_TIMEOUT = 1000;

	private String host;
	private int port;

	public HostPort(String host, int port) {
		this.host = host;
		this.port = port;
	}

	public static HostPort parse(String hostport) {
		// The last colon splits, so "::1:80" gives host "::1" and port 80. A string with no colon
		// throws StringIndexOutOfBoundsException.
		int index = hostport.lastIndexOf(':');
		return new HostPort(hostport.substring(0, index), Integer.parseInt(hostport.substring(index + 1)));
	}

	/**
	 * The "host:port" strings of the list, leaving out null entries; null stays null.
	 */
	public static List<String> toString(List<HostPort> hostports) {
		if (hostports == null) {
			return null;
		}
		List<String> list = new ArrayList<String>();
		for (HostPort hostport : hostports) {
			if (hostport != null) {
				list.add(hostport.toString());
			}
		}
		return list;
	}

	/**
	 * count nodes: the i-th has the template formatted with i as its host (a template without
	 * "{0}" is one host) and startPort + i as its port.
	 */
	public static List<HostPort> parseTemplate(String template, int startPort, int count) {
		List<HostPort> list = new ArrayList<HostPort>();
		for (int i = 0; i < count; i++) {
			// The template "node{0}" with startPort 7000 and count 3 gives node0:7000, node1:7001
			// and node2:7002.
			list.add(new HostPort(StringUtils.format(template, i), startPort + i));
		}
		return list;
	}

	/**
	 * Throws when nothing accepts a connection on this host and port.
	 */
	public void ping() throws IOException {
		try (Socket socket = new Socket()) {
			// Connect waits at most one second. The socket is closed at once, since only
			// reachability is checked.
			socket.connect(new InetSocketAddress(host, port), PING_TIMEOUT);
		}
	}

	public String getHost() {
		return host;
	}

	public int getPort() {
		return port;
	}

	@Override
	public String toString() {
		return host + ":" + port;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (!(o instanceof HostPort)) return false;
		HostPort that = (HostPort) o;
		return port == that.port && host.equals(that.host);
	}

	@Override
	public int hashCode() {
		return 31 * host.hashCode() + port;
	}
}
