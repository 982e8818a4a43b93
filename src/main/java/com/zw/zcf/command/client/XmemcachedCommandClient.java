/*
 * Sends commands through a memcached client wrapped in a timing proxy. sendCommandWithResponse
 * uses the command's JSON as the key of a get and parses the returned bytes as a Response.
 * sendHashCommand stores the command's JSON under a given key, and sendCommand uses a random key.
 * Only the hosts constructor records an owned manager, so destroyClient shuts down nothing for a
 * client built from a passed-in IMemcachedClient.
 */
package com.zw.zcf.command.client;

import com.zw.zcf.command.Command;
import com.zw.zcf.command.Response;
import com.zw.zcf.manager.memcached.IMemcachedClient;
import com.zw.zcf.manager.memcached.XmemcachedManager;
import com.zw.zcf.reflection.TimeLoggerProxy;
import com.zw.zcf.server.McfServer;
import com.zw.zcf.util.IpUtils;
import com.zw.zcf.util.JsonUtils;
import com.zw.zcf.util.LogUtils;
import com.zw.zcf.util.RandomUtils;
import com.zw.zcf.util.counter.McfCounterManager;

import java.io.IOException;

import org.apache.log4j.Logger;

public class XmemcachedCommandClient
		implements
			ICommandClient {

	private static Logger logger = Logger.getLogger(XmemcachedCommandClient.class);

	private static String SEND_CMD_RESPONSE_LOG = "SendCommandWithResponse, cmd: {0}";
	private static String SEND_CMD_HASH_LOG = "SendHashCommand, hashKey: {0}, cmd: {1}";

	/**
	 * Always the proxy from TimeLoggerProxy.bind, so every get, set and host lookup passes through
	 * the command timing and count counters.
	 */
	private IMemcachedClient memcachedClient;

	/**
	 * The manager this client built from hosts itself, shut down by destroyClient.
	 */
	private XmemcachedManager ownManager;

	public XmemcachedCommandClient(IMemcachedClient memcachedClient) {
		this.memcachedClient = (IMemcachedClient) new TimeLoggerProxy(10L, McfCounterManager.cmdcTimeCounter, McfCounterManager.cmdcCounter)
				.bind(memcachedClient, IMemcachedClient.class);
	}

	public XmemcachedCommandClient(String hosts, int poolsize) {
		this(new XmemcachedManager(hosts, poolsize), true);
	}

	/**
	 * this(manager) resolves to the IMemcachedClient constructor, so the manager itself is what
	 * gets wrapped; own only decides whether it is kept for shutdown.
	 */
	private XmemcachedCommandClient(XmemcachedManager manager, boolean own) {
		this(manager);
		if (own) {
			this.ownManager = manager;
		}
	}

	public Response sendCommandWithResponse(Command cmd) {
		LogUtils.debug(logger, SEND_CMD_RESPONSE_LOG, cmd);
		// The source is set before serializing, so the LAN IP and port become part of the lookup
		// key.
		cmd.setSource(IpUtils.IP_LAN + ":" + McfServer.getPort(0));
		String key = JsonUtils.toJSON(cmd);
		byte[] val = memcachedClient.get(key);
		// No value, on a miss or a failed get, gives no response.
		if (val == null) {
			return null;
		}
		// new String uses the platform default charset, matching getBytes in sendHashCommand.
		return JsonUtils.toT(new String(val), Response.class);
	}

	public boolean sendCommand(Command cmd) {
		String randomString = RandomUtils.randomString();
		return sendHashCommand(randomString, cmd);
	}

	public boolean sendHashCommand(String hashKey, Command cmd) {
		LogUtils.debug(logger, SEND_CMD_HASH_LOG, hashKey, cmd);
		cmd.setSource(IpUtils.IP_LAN + ":" + McfServer.getPort(0));
		return memcachedClient.set(hashKey, cmd.toJSON().getBytes());
	}

	public String getSessionHostByKey(String key) {
		return memcachedClient.getSessionHostByKey(key);
	}

	public void destroyClient() {
		if (ownManager != null) {
			try {
				// Shuts down the unwrapped manager's client; an IOException is logged, not
				// rethrown.
				ownManager.getMemcachedClient().shutdown();
			} catch (IOException e) {
				LogUtils.error(logger, e, "XmemcachedCommandClient destroy error!");
			}
		}
	}

	public IMemcachedClient getMemchachedClient() {
		return memcachedClient;
	}
	
	
}
