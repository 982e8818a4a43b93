package com.zw.zcf.dao.redis;

import static java.util.Arrays.asList;
import static org.junit.Assert.*;

import com.zw.zcf.dao.redis.factory.RedisDaoFactory;
import com.zw.zcf.manager.hash.HashAlgorithm;
import com.zw.zcf.sharding.redis.RedisCluster;
import com.zw.zcf.sharding.redis.RedisShard;
import com.zw.zcf.util.HostPort;

import java.io.IOException;
import java.net.ServerSocket;
import java.util.*;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPubSub;

/**
 * Issue 5: ShardedRedisDao over 127.0.0.1:6379 and 6380, by hash list or by RedisCluster.
 */
public class ShardedRedisDaoTest {

	private static final String K = "zcf:t5:sh", FILE = "sharding-test.properties";
	private static final HostPort A = new HostPort("127.0.0.1", 6379), B = new HostPort("127.0.0.1", 6380);
	/**
	 * failsOverAndBack starts this redis-server; clean() stops it after each test.
	 */
	private Process redis;

	@After
	public void clean() {
		if (redis != null) {
			redis.destroy();
		}
		for (HostPort hp : asList(A, B)) {
			try (Jedis j = new Jedis(hp.getHost(), hp.getPort())) {
				// Assertions expect K absent on the node a key was not routed to, so it is removed
				// from both nodes.
				j.del(K);
			}
		}
	}

	/** Either algorithm sends a hash key to one node in every dao, spreads keys, and writes there. */
	@Test
	public void routesOverTwoNodes() throws Exception {
		for (HashAlgorithm alg : asList(HashAlgorithm.KETAMA_HASH, HashAlgorithm.MOD)) {
			ShardedRedisDao d = new ShardedRedisDao(asList(A, B), null, alg);
			Map<Long, String> r = routes(d);
			// A fresh dao over the same nodes and algorithm routes every hash key the same way.
			assertEquals(r, routes(new ShardedRedisDao(asList(A, B), null, alg)));
			// The 60 sampled hash keys reach both nodes.
			assertEquals(Set.of(A.toString(), B.toString()), new HashSet<>(r.values()));
			for (long hk = 0; hk < 2; hk++) {
				d.set("" + hk, K, alg.name());
				HostPort at = HostPort.parse(r.get(hk));
				assertEquals(alg.name(), get(at));
				assertNull(get(A.equals(at) ? B : A));
				d.del("" + hk, K);
			}
			// A blank hash key is refused.
			assertThrows(IllegalArgumentException.class, () -> d.get(" ", K));
		}
		ShardedRedisDao mod = new ShardedRedisDao(asList(B, A), null, HashAlgorithm.MOD);
		// MOD over [B, A]: 4 % 2 = 0 goes to B, 7 % 2 = 1 goes to A, and -3 goes like 3, to A.
		assertEquals(asList(B, A, A), asList(node(mod, 4), node(mod, 7), node(mod, -3)));
	}

	/** A subscription through the dao hears what is published on either node. */
	@Test(timeout = 20000)
	public void subscribesOnEveryNode() throws Exception {
		ShardedRedisDao d = new ShardedRedisDao(asList(A, B), null, HashAlgorithm.MOD);
		String ch = K + ":ch";
		Set<String> heard = ConcurrentHashMap.newKeySet();
		// never unsubscribed: one JedisPubSub over two connections cannot end both cleanly
		Thread t = new Thread(() -> {
			try {
				d.subscribe(new JedisPubSub() {
					@Override
					public void onMessage(String channel, String message) {
						heard.add(message);
					}
				}, ch);
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		});
		// The subscriber is never unsubscribed, so a daemon thread keeps it from holding the JVM
		// open.
		t.setDaemon(true);
		t.start();
		// Publishing repeats until both messages are heard, since either node's subscription may
		// not be set up yet. Under MOD, hash keys 0 and 1 reach different nodes.
		for (long end = System.currentTimeMillis() + 15000; heard.size() < 2; Thread.sleep(100)) {
			assertTrue("heard only " + heard, System.currentTimeMillis() < end);
			d.publish("0", ch, "0");
			d.publish("1", ch, "1");
		}
	}

	/** A shard whose range overlaps a registered one, or encloses it, is refused. */
	@Test
	public void overlappingShardIsRefused() {
		RedisCluster c = new RedisCluster(FILE, "none", null, null);
		assertTrue(c.addShard(shard(100, 200)));
		assertFalse(c.addShard(shard(150, 250)));
		assertFalse(c.addShard(shard(0, 300)));
		// Sharing only the boundary 200 with [100, 200] is accepted.
		assertTrue(c.addShard(shard(200, 300)));
	}

	private static RedisShard shard(long start, long end) {
		return new RedisShard("s", Map.of("start", start, "end", end), "true", null);
	}

	/**
	 * A primary that stops answering gives way to its standby, or with autoRehash and KETAMA only
	 * its own keys move; once it answers again it is used again.
	 */
	@Test(timeout = 60000)
	public void failsOverAndBack() throws Exception {
		int port;
		// Binding port 0 finds a free port, which is closed again before redis-server takes it.
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		HostPort p = new HostPort("127.0.0.1", port);
		startRedis(p);
		// p has B as its standby; A has none. Under MOD, hash key 2 goes to A and 3 to p.
		ShardedRedisDao sb = new ShardedRedisDao(asList(A, p), asList(null, B), HashAlgorithm.MOD);
		ShardedRedisDao rh = new ShardedRedisDao(asList(A, B, p), null, HashAlgorithm.KETAMA_HASH, true);
		Map<Long, String> before = routes(rh);
		assertTrue(before.containsValue(p.toString()));
		assertEquals(asList(A, p), asList(node(sb, 2), node(sb, 3)));
		redis.destroy();
		// Waiting for the process to exit ensures p no longer answers before polling starts.
		redis.waitFor();
		await(() -> B.equals(node(sb, 3)) && !routes(rh).containsValue(p.toString()));
		assertEquals(A, node(sb, 2));
		Map<Long, String> down = routes(rh);
		// Every hash key that was not on p keeps its node.
		before.forEach((hk, n) -> assertTrue(n.equals(p.toString()) || n.equals(down.get(hk))));
		sb.set("3", K, "standby");
		assertEquals("standby", get(B));
		startRedis(p);
		// Both daos go back to their first routing once p answers again.
		await(() -> p.equals(node(sb, 3)) && routes(rh).equals(before));
		sb.set("3", K, "back");
		assertEquals("back", get(p));
	}

	/**
	 * A RedisCluster from properties sends a hash key to the shard whose range holds its absolute
	 * value, else to the one holding 0; a count-2 shard spreads over consecutive ports.
	 */
	@Test
	public void clusterFromProperties() throws Exception {
		for (String lazyAll : asList("true", "false", null)) {
			ShardedRedisDao d = new ShardedRedisDao(new RedisCluster(FILE, "t5", null, lazyAll));
			// -102 is routed by its absolute value, 102.
			assertEquals(asList(B, B, A, B, B, A), asList(node(d, 0), node(d, 99), node(d, 100), node(d, 199),
					node(d, 200), node(d, -102)));
			d.set("100", K, "c");
			assertEquals("c", get(A));
			d.del("100", K);
			// The dao count is 3 whatever lazyAll is.
			assertEquals(3, d.getAllRedisDao().size());
		}
	}

	/**
	 * A shard is set up at construction unless lazyAll is "true" or, lazyAll being neither "true"
	 * nor "false", its own lazy flag is; a lazy one at its first use. Set-up fails on shard 0.
	 */
	@Test
	public void lazyShards() {
		RedisCluster c = new RedisCluster(FILE, "t5lazy", null, null);
		assertEquals(B.toString(), c.getNode("150").getHostPort());
		// t5lazy's shard for 5 fails only at first use, while 150 works.
		assertThrows(IllegalArgumentException.class, () -> c.getNode("5"));
		// With lazyAll "false" the same shard fails at construction.
		assertThrows(IllegalArgumentException.class, () -> new RedisCluster(FILE, "t5lazy", null, "false"));
		assertThrows(IllegalArgumentException.class, () -> new RedisCluster(FILE, "t5bad", null, null));
		RedisCluster lazy = new RedisCluster(FILE, "t5bad", null, "true");
		assertThrows(IllegalArgumentException.class, () -> lazy.getNode("5"));
	}

	private static HostPort node(ShardedRedisDao d, long hk) {
		return HostPort.parse(d.getRedisDao("" + hk).getHostPort());
	}

	private static Map<Long, String> routes(ShardedRedisDao d) {
		Map<Long, String> m = new HashMap<>();
		// 60 hash keys are enough to see both nodes and a failover.
		for (long hk = 0; hk < 60; hk++) {
			m.put(hk, d.getRedisDao("" + hk).getHostPort());
		}
		return m;
	}

	private static String get(HostPort hp) throws Exception {
		return RedisDaoFactory.getRedisDao(hp.getHost(), hp.getPort(), null).get(K);
	}

	private static void await(BooleanSupplier done) throws InterruptedException {
		long end = System.currentTimeMillis() + 15000;
		while (!done.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(100);
		}
	}

	private void startRedis(HostPort p) throws Exception {
		// With no persistence a restart comes up empty. Output is discarded so an unread pipe
		// cannot block the server.
		redis = new ProcessBuilder("redis-server", "--port", "" + p.getPort(), "--bind", "127.0.0.1", "--save", "",
				"--appendonly", "no").redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
		// Wait until the new server answers a ping.
		await(() -> {
			try {
				p.ping();
				return true;
			} catch (IOException e) {
				return false;
			}
		});
	}
}
