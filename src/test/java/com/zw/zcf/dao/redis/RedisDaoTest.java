package com.zw.zcf.dao.redis;

import static java.util.Arrays.asList;
import static org.junit.Assert.*;

import com.zw.zcf.command.Response;
import com.zw.zcf.command.executor.IPipelineExecutor;
import com.zw.zcf.dao.redis.factory.RedisDaoFactory;
import com.zw.zcf.dispatcher.IExecutor;
import com.zw.zcf.util.HostPort;
import com.zw.zcf.util.counter.McfCounterManager;

import java.util.*;
import java.util.concurrent.*;

import org.junit.After;
import org.junit.Test;

import redis.clients.jedis.*;
import redis.clients.jedis.exceptions.JedisDataException;

/**
 * Issue 5: the IRedisDao of RedisDaoFactory against the Redis on 127.0.0.1:6379.
 */
public class RedisDaoTest {

	/**
	 * The shared prefix lets clean find every key the tests made with a single pattern.
	 */
	private static final String P = "zcf:t5:dao:";
	/**
	 * The factory hands back the same dao for a host:port, as factoryCachesAndCounts checks, so
	 * every test instance shares one dao.
	 */
	private final IRedisDao dao = RedisDaoFactory.getRedisDao("127.0.0.1", 6379, null);

	@After
	public void clean() {
		try (Jedis j = new Jedis("127.0.0.1", 6379)) {
			// Looks up every key matching the prefix pattern and deletes each one with its own
			// call.
			j.keys(P + "*").forEach(j::del);
		}
	}

	/**
	 * One dao per host:port; each call through it, failed ones too, is counted (measured again if
	 * another thread's calls fell in between).
	 */
	@Test
	public void factoryCachesAndCounts() throws Exception {
		// The same host:port gives back the cached instance even with a different pool config and
		// a third argument of "x"; another port gives a different dao.
		assertSame(dao, RedisDaoFactory.getRedisDao(new HostPort("127.0.0.1", 6379), new JedisPoolConfig(), "x"));
		assertNotSame(dao, RedisDaoFactory.getRedisDao("127.0.0.1", 6380, null));
		dao.set(P + "s", "x");
		long calls = 0;
		// The counter is global, so calls from other threads can land between the two readings; up
		// to three tries are made, stopping at the first delta of exactly 2.
		for (int i = 0; i < 3 && calls != 2; i++) {
			long n = McfCounterManager.redisCounter.getCount();
			// hinc on a string key fails with a data error, yet the call is still counted.
			assertThrows(JedisDataException.class, () -> dao.hinc(P + "s", "f", 1));
			dao.exists(P + "s");
			calls = McfCounterManager.redisCounter.getCount() - n;
		}
		assertEquals(2, calls);
	}

	/** set only sets an absent key, with expiry also a ttl; inc, expire, exists, del. */
	@Test
	public void keys() throws Exception {
		String k = P + "k", e = P + "e";
		assertEquals("OK", dao.set(k, "a"));
		// A second set on an existing key returns null and leaves "a" in place.
		assertNull(dao.set(k, "b"));
		assertEquals("a", dao.get(k));
		// A ttl of -1 means the key has no expiry; -2, as below, means the key is absent.
		assertEquals(-1L, (long) dao.ttl(k));
		assertEquals("OK", dao.set(e, "v", 100));
		assertNull(dao.set(e, "w", 200));
		assertEquals("v", dao.get(e));
		assertTrue(dao.ttl(e) > 0 && dao.ttl(e) <= 100);
		assertEquals(1L, (long) dao.expire(k, 50));
		assertTrue(dao.ttl(k) > 0 && dao.ttl(k) <= 50);
		assertTrue(dao.exists(k));
		assertEquals(1L, (long) dao.del(k));
		assertFalse(dao.exists(k));
		assertEquals(-2L, (long) dao.ttl(k));
		// inc on an absent key starts from 0: 0 + 5 = 5, then 5 - 2 = 3.
		assertEquals(5L, (long) dao.inc(k, 5));
		assertEquals(3L, (long) dao.inc(k, -2));
	}

	/** Pushes answer the new length; pops, lindex (null out of range), llen, lrange, blpop; byte[] forms. */
	@Test
	public void lists() throws Exception {
		String k = P + "l";
		assertEquals(1L, (long) dao.lpush(k, "b"));
		assertEquals(2L, (long) dao.lpush(k, "a"));
		assertEquals(3L, (long) dao.rpush(k, "c"));
		assertEquals(asList("a", "b", "c"), dao.lrange(k, 0, -1));
		// The end index 5 lies past the last element and is clipped, so indexes -2..5 of [a, b, c]
		// give b and c.
		assertEquals(asList("b", "c"), dao.lrange(k, -2, 5));
		assertEquals("c", dao.lindex(k, -1));
		// Index 3 is out of range for a three-element list, so the result is null.
		assertNull(dao.lindex(k, 3));
		assertEquals(3, dao.llen(k));
		assertEquals("a", dao.lpop(k));
		assertEquals("c", dao.rpop(k));
		// blpop returns the key paired with the popped value; "b" was the last element, so the
		// rpop after it finds the list empty.
		assertEquals(asList(k, "b"), dao.blpop(k, 1));
		assertNull(dao.rpop(k));
		byte[] b = (P + "b").getBytes();
		// rpush of {1} followed by lpush of {0} leaves [{0}, {1}].
		assertEquals(1L, (long) dao.rpush(b, new byte[] {1}));
		assertEquals(2L, (long) dao.lpush(b, new byte[] {0}));
		assertArrayEquals(new byte[] {1}, dao.lindex(b, 1));
		assertNull(dao.lindex(b, 2));
		assertEquals(2, dao.llen(b));
		assertArrayEquals(new byte[] {0}, dao.lpop(b));
		assertArrayEquals(new byte[] {1}, dao.rpop(b));
		assertNull(dao.lpop(b));
	}

	/** hset tells new from overwritten fields, hget gives null when missing, hdel counts removals. */
	@Test
	public void hashes() throws Exception {
		String k = P + "h";
		assertNull(dao.hget(k, "a"));
		assertEquals(1L, (long) dao.hset(k, "a", "1"));
		assertEquals(0L, (long) dao.hset(k, "a", "2"));
		// The field holds "2" after the overwrite, and 2 + 3 = 5.
		assertEquals(5L, (long) dao.hinc(k, "a", 3));
		// Map.of is immutable, so it is copied into a HashMap, letting "a" be added before the
		// compare with hgetAll.
		Map<String, String> m = new HashMap<>(Map.of("b", "x", "c", "y"));
		assertEquals("OK", dao.hmset(k, m));
		m.put("a", "5");
		assertEquals(m, dao.hgetAll(k));
		assertEquals("y", dao.hget(k, "c"));
		assertEquals(1L, (long) dao.hdel(k, "b"));
		assertEquals(0L, (long) dao.hdel(k, "b"));
	}

	/** Set members, union store, random and popped members. */
	@Test
	public void sets() throws Exception {
		String k = P + "s", o = P + "o", u = P + "u";
		// sadd counts only members that were newly added.
		assertEquals(2L, (long) dao.sadd(k, "a", "b"));
		assertEquals(0L, (long) dao.sadd(k, "a"));
		dao.sadd(o, "c");
		assertTrue(dao.sismember(k, "a"));
		assertFalse(dao.sismember(k, "c"));
		assertEquals(2L, (long) dao.scard(k));
		assertTrue(Set.of("a", "b").contains(dao.srandmember(k)));
		// The union of {a, b} and {c} is stored under u and has three members.
		assertEquals(3L, (long) dao.sunionstore(u, k, o));
		assertEquals(Set.of("a", "b", "c"), dao.smembers(u));
		assertEquals(1L, (long) dao.srem(u, "a"));
		assertEquals(0L, (long) dao.srem(u, "a"));
		String popped = dao.spop(u);
		// spop picks a random member, so the two popped values are compared as a set.
		assertEquals(Set.of("b", "c"), new HashSet<>(asList(popped, dao.spop(u))));
		assertNull(dao.spop(u));
	}

	/** Sorted sets: zadd new vs rescored, inclusive counts, ranges by rank and by score in order. */
	@Test
	public void sortedSets() throws Exception {
		String k = P + "z";
		assertEquals(1L, (long) dao.zadd(k, 1, "a"));
		// Adding an existing member returns 0 and rescores "a" to 2.
		assertEquals(0L, (long) dao.zadd(k, 2, "a"));
		dao.zadd(k, 3, "b");
		dao.zadd(k, 5, "c");
		assertEquals(2.0, dao.zscore(k, "a"), 0);
		assertNull(dao.zscore(k, "x"));
		assertEquals(3L, (long) dao.zcard(k));
		// Both bounds are inclusive: "a" at 2 and "b" at 3 both count.
		assertEquals(2L, (long) dao.zcount(k, 2, 3));
		assertEquals(4.0, dao.zincrby(k, 1, "b"), 0);
		assertEquals(asList("a", "b"), new ArrayList<>(dao.zrangeByOffset(k, 0, 1)));
		assertEquals(asList(new Tuple("a", 2.0), new Tuple("b", 4.0)), new ArrayList<>(dao.zrangeByScore(k, 2, 4)));
		// Within scores 0..9 the order is a (2), b (4), c (5); offset 1 with count 1 gives "b".
		assertEquals(asList(new Tuple("b", 4.0)), new ArrayList<>(dao.zrangeByScore(k, 0, 9, 1, 1)));
		// Reverse order from 9 down to 0, with offset 0 and count 2, gives c (5) then b (4).
		assertEquals(asList(new Tuple("c", 5.0), new Tuple("b", 4.0)),
				new ArrayList<>(dao.zrevrangeByScoreWithScores(k, 9, 0, 0, 2)));
		assertEquals(1L, (long) dao.zrem(k, "c"));
		// Only "a", at score 2, falls within 0..3, because "b" is at 4 and "c" was removed.
		assertEquals(1L, (long) dao.zremrangeByScore(k, 0, 3));
		assertEquals(asList("b"), new ArrayList<>(dao.zrangeByOffset(k, 0, -1)));
	}

	/** Both pipelines send what was queued; the IPipelineExecutor form hands back its Response. */
	@Test
	public void pipelines() throws Exception {
		String k = P + "p";
		// The cast selects the IExecutor overload; both queued incr calls are sent, leaving "2".
		dao.pipeline((IExecutor<Pipeline>) p -> {
			p.incr(k);
			p.incr(k);
			return true;
		});
		assertEquals("2", dao.get(k));
		// n.get() can be read only after sync; the second incr is queued after that and still
		// sent, so the key ends at 4 while n reads 3.
		Response r = dao.pipeline((IPipelineExecutor<Pipeline>) p -> {
			var n = p.incr(k);
			p.sync();
			p.incr(k);
			return new Response().addValue("n", n.get());
		});
		assertEquals(3L, r.getValues().get("n"));
		assertEquals("4", dao.get(k));
	}

	/** subscribe blocks its thread until unsubscribed; publish reaches the subscriber. */
	@Test(timeout = 10000)
	public void pubSub() throws Exception {
		String ch = P + "ch";
		// The latch waits until the subscription is active, because a message published before
		// then would not be received.
		CountDownLatch on = new CountDownLatch(1);
		BlockingQueue<String> got = new LinkedBlockingQueue<>();
		JedisPubSub ps = new JedisPubSub() {
			@Override
			public void onSubscribe(String c, int n) {
				on.countDown();
			}

			@Override
			public void onMessage(String c, String m) {
				got.add(m);
			}
		};
		Thread t = new Thread(() -> {
			try {
				dao.subscribe(ps, ch);
			} catch (Exception e) {
				// An exception is put into the queue, so the final isEmpty check catches a failed
				// subscribe.
				got.add(e.toString());
			}
		});
		t.start();
		assertTrue(on.await(5, TimeUnit.SECONDS));
		// publish returns the number of subscribers that received the message, here 1.
		assertEquals(1L, (long) dao.publish(ch, "hi"));
		assertEquals("hi", got.poll(5, TimeUnit.SECONDS));
		// The thread is still blocked inside subscribe after receiving the message.
		assertTrue(t.isAlive());
		ps.unsubscribe();
		t.join(5000);
		assertFalse(t.isAlive());
		assertTrue(got.isEmpty());
	}
}
