package com.zw.zcf.util;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.UnknownHostException;
import java.util.Collections;

public class IpUtils {

	public static final String HOST_NAME = hostName();
	/**
	 * The first site-local IPv4 address of this host, else the address its name resolves to.
	 */
	public static final String IP_LAN = lanIp();

	private static String hostName() {
		try {
			return InetAddress.getLocalHost().getHostName();
		} catch (UnknownHostException e) {
			return "localhost";
		}
	}

	private static String lanIp() {
		try {
			// With several site-local addresses (10.x, 172.16–31.x, 192.168.x), the one returned
			// depends on the order the platform lists interfaces in.
			for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
				for (InetAddress addr : Collections.list(ni.getInetAddresses())) {
					if (addr instanceof Inet4Address && addr.isSiteLocalAddress()) {
						return addr.getHostAddress();
					}
				}
			}
			return InetAddress.getLocalHost().getHostAddress();
		} catch (Exception e) {
			return "127.0.0.1";
		}
	}
}
