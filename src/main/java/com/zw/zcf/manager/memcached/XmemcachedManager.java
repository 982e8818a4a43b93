/*
 * Wraps an xmemcached client that stores and returns raw byte arrays. The client is built from a
 * space-separated host list, with Ketama consistent hashing as an option. Callers use set and get.
 * When set fails with a timeout or memcached error, retry pings the servers; if every ping fails
 * and restartTimer allows it, the client is rebuilt from the hosts getAllServers reports,
 * replacing the shared builder and mc fields under the instance lock. get, addServer and
 * removeServer catch their errors and report them as null or false.
 */
package com.zw.zcf.manager.memcached;

import com.google.code.yanf4j.core.Session;
import com.google.code.yanf4j.core.impl.StandardSocketOption;
import com.google.code.yanf4j.util.SystemUtils;
import com.zw.zcf.util.IntervalTimer;
import com.zw.zcf.util.LogUtils;

import java.net.InetSocketAddress;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.TimeoutException;

import net.rubyeye.xmemcached.MemcachedClient;
import net.rubyeye.xmemcached.MemcachedClientBuilder;
import net.rubyeye.xmemcached.MemcachedSessionLocator;
import net.rubyeye.xmemcached.XMemcachedClientBuilder;
import net.rubyeye.xmemcached.exception.MemcachedException;
import net.rubyeye.xmemcached.impl.KetamaMemcachedSessionLocator;
import net.rubyeye.xmemcached.impl.ReconnectRequest;
import net.rubyeye.xmemcached.transcoders.CachedData;
import net.rubyeye.xmemcached.transcoders.Transcoder;
import net.rubyeye.xmemcached.utils.AddrUtil;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class XmemcachedManager implements IMemcachedClient {
	private static Logger logger = Logger.getLogger(XmemcachedManager.class);
	static class DefaultTranscoder implements Transcoder<byte[]> {
		/**
		 * Wraps the bytes unchanged with flag 0 and cas -1, so no serialisation is applied on the
		 * way in.
		 */
		@Override
		public CachedData encode(byte[] data) {
			return new CachedData(0, data, Integer.MAX_VALUE, -1L);
		}

		@Override
		public byte[] decode(CachedData cachedData) {
			return cachedData.getData();
		}

		/**
		 * The option setters do nothing and the matching getters always return false, because
		 * encode and decode ignore these options.
		 */
		public void setPrimitiveAsString(boolean primitiveAsString) {
		}

		public void setPackZeros(boolean packZeros) {
			
		}

		public void setCompressionThreshold(int compressionThreshold) {
		}

		public boolean isPrimitiveAsString() {
			return false;
		}

		public boolean isPackZeros() {
			return false;
		}
	}
	/**
	 * One stateless transcoder instance is shared by every manager and by every rebuilt client.
	 */
	static Transcoder<byte[]> transcoder = new DefaultTranscoder();
	/**
	 * Volatile because restartMemcachedClient replaces both fields while other threads keep
	 * calling through them without taking the lock.
	 */
	private volatile MemcachedClientBuilder builder = null;
	private volatile MemcachedClient mc = null;
	private boolean useKetamaConsistentHash;
	private int poolsize;
	/**
	 * Operation timeout in milliseconds given to the client; a set that exceeds it goes through
	 * retry.
	 */
	private long opTimeout = 3000;
	/**
	 * With 5, retry sends at most 4 pings before it gives up and restarts the client.
	 */
	private int maxRetryCount = 5;
	/**
	 * Consulted with the key "restartMemcachedClient"; a restart proceeds only when isOnTime
	 * returns true.
	 */
	private IntervalTimer<String> restartTimer = new IntervalTimer<String>(120);
	/**
	 * Uses Ketama consistent hashing by default.
	 */
	public XmemcachedManager(String hosts, int poolsize){
		this(hosts, true, poolsize);
	}
	
	public XmemcachedManager(String hosts, boolean useKetamaConsistentHash, int poolsize){
		this.useKetamaConsistentHash = useKetamaConsistentHash;
		this.poolsize = poolsize;
		initMemcachedClient(hosts, useKetamaConsistentHash, poolsize);
	}
	
	/**
	 * Creates a new builder and client and publishes both. Any failure becomes a RuntimeException,
	 * so a bad host list makes the constructor throw.
	 */
	private synchronized void initMemcachedClient(String hosts, boolean useKetamaConsistentHash, int poolsize) {
		try {
			// hosts is a whitespace-separated list such as "a:11211 b:11211", the same form
			// restartMemcachedClient rebuilds from getAllServers.
			builder = new XMemcachedClientBuilder(AddrUtil.getAddresses(hosts));
			if (useKetamaConsistentHash) {
				builder.setSessionLocator(new KetamaMemcachedSessionLocator(true));
			}
			// raw bytes with flag 0, so get returns the bytes that set stored
			builder.setTranscoder(transcoder);
			builder.setSocketOption(StandardSocketOption.SO_RCVBUF, 32 * 1024);
			builder.setSocketOption(StandardSocketOption.SO_SNDBUF, 16 * 1024);
			builder.setConnectionPoolSize(poolsize);
			mc = builder.build();
			// Failure mode off, dead-session healing every 1000 ms and the op timeout are applied
			// again on each rebuild, because they are set on the client and not on the builder.
			mc.setFailureMode(false);
			mc.setHealSessionInterval(1000L);
			mc.setOpTimeout(opTimeout);
			LogUtils.info(logger, "initMemcachedClient initialized successfully! hosts: {0}", hosts);
		} catch (Exception e) {
			e.printStackTrace();
			throw new RuntimeException("XmemcachedManager initializing error!");
		}
	}
	
	/**
	 * Synchronized together with initMemcachedClient, so concurrent failing calls cannot rebuild
	 * at the same time. When restartTimer is not on time, the call only logs.
	 */
	private synchronized void restartMemcachedClient() throws Exception {
		if (!restartTimer.isOnTime("restartMemcachedClient")) {
			LogUtils.error(logger, "shutting down MemcachedClient not on time, ignore.");
			return;
		}
		LogUtils.error(logger, "shutting down MemcachedClient and restart it");
		// The host list is taken from the old client before shutdown. That way, servers that are
		// down but queued for reconnect are kept in the rebuilt client.
		String hosts = StringUtils.join(getAllServers(), " ");
		mc.shutdown();
		initMemcachedClient(hosts, useKetamaConsistentHash, poolsize);
	}

	/**
	 * Returns true only when the server accepted the value. On a timeout or memcached error it
	 * returns false after retry has run, and the value is not sent again.
	 */
	@Override
	public boolean set(String key, byte[] value) {
		boolean result = false;
		try {
			result = mc.set(key, 0, value);
		} catch (TimeoutException e) {
			retry();
		} catch (MemcachedException e) {
			retry();
		} catch (Exception e) {
			LogUtils.error(logger, e, "Xmemcached set error! key: {0}", key);
		}
		return result;
	}
	/**
	 * Pings with getVersions until one succeeds, and a success leaves retryCount below
	 * maxRetryCount, so there is no restart. Example with 5: pings at counts 1 to 4 all fail,
	 * count 5 breaks out, and the client is restarted.
	 */
	private void retry() {
		int retryCount = 0;
		while (true) {
			retryCount++;
			if (retryCount >= maxRetryCount) {
				break;
			}
			try {
				LogUtils.error(logger, "XmemcachedManager Exception thrown, send ping, retryCount: {0}/{1}", retryCount, maxRetryCount);
				mc.getVersions();
				break;
			} catch (TimeoutException e) {
			} catch (MemcachedException e) {
			} catch (Exception e) {
				LogUtils.error(logger, e, "XmemcachedManager send ping Error!");
			}
		}
		if (retryCount >= maxRetryCount) {
			try {
				restartMemcachedClient();
			} catch (Exception e) {
				LogUtils.error(logger, e, "restartMemcachedClient error!");
			}
		}
	}
	/**
	 * Any error is logged and returned as null, so callers cannot tell an error from a missing
	 * key.
	 */
	@Override
	public byte[] get(String key) {
		try {
			return mc.get(key);
		} catch (Exception e) {
			LogUtils.error(logger, e, "Xmemcached get error! key: {0}", key);
			return null;
		}
	}

	/**
	 * Errors are logged and reported as false rather than thrown.
	 */
	@Override
	public boolean addServer(String host) {
		try {
			mc.addServer(host);
			return true;
		} catch (Exception e) {
			LogUtils.error(logger, e, "Xmemcached add server error!");
			return false;
		}
	}

	@Override
	public boolean removeServer(String host) {
		try {
			mc.removeServer(host);
			return true;
		} catch (Exception e) {
			LogUtils.error(logger, e, "Xmemcached remove server error!");
			return false;
		}
	}

	/**
	 * Lists only the servers the client currently considers reachable, as numeric IP:port.
	 */
	@Override
	public Set<String> getAvailableServers() {
		Set<String> servers = new HashSet<String>();
		for (InetSocketAddress server : mc.getAvaliableServers()) {
			servers.add(server.getAddress().getHostAddress() + ":" + server.getPort());
		}
		return servers;
	}

	/**
	 * Combines connected sessions with queued reconnect requests, so a server whose connection was
	 * lost still appears. The set removes duplicates.
	 */
	@Override
	public Set<String> getAllServers() {
		Set<String> servers = new HashSet<String>();
		for (Session session : mc.getConnector().getSessionSet()) {
			InetSocketAddress addr = session.getRemoteSocketAddress();
			servers.add(SystemUtils.getRawAddress(addr) + ":" + addr.getPort());
		}
		Iterator<ReconnectRequest> it = mc.getReconnectRequestQueue().iterator();
		while (it.hasNext()) {
			ReconnectRequest request = it.next();
			InetSocketAddress addr = request.getInetSocketAddressWrapper().getInetSocketAddress();
			servers.add(SystemUtils.getRawAddress(addr) + ":" + addr.getPort());
		}
		return servers;
	}

	/**
	 * Asks the builder's session locator, which is Ketama when enabled, which session owns the
	 * key, and returns that session's raw address and port.
	 */
	@Override
	public String getSessionHostByKey(String key) {
		MemcachedSessionLocator locator = getMemcachedClientBuilder().getSessionLocator();
		InetSocketAddress addr = locator.getSessionByKey(key).getRemoteSocketAddress();
		return SystemUtils.getRawAddress(addr) + ":" + addr.getPort();
	}
	
	public MemcachedClient getMemcachedClient() {
		return mc;
	}
	
	public MemcachedClientBuilder getMemcachedClientBuilder() {
		return builder;
	}
}
