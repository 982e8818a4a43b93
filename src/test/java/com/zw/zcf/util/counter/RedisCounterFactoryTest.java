package com.zw.zcf.util.counter;

import static org.junit.Assert.*;

import com.zw.zcf.dao.redis.IRedisDao;
import com.zw.zcf.dao.redis.factory.RedisDaoFactory;

import java.net.ServerSocket;
import java.text.SimpleDateFormat;
import java.util.*;

import org.junit.After;
import org.junit.Test;

import redis.clients.jedis.Jedis;

/**
 * Issue 5: RedisCounterFactory counters write what was counted into Redis.
 */
public class RedisCounterFactoryTest {

	private static final String P = "zcf:t5:cnt:";
	private final IRedisDao dao = RedisDaoFactory.getRedisDao("127.0.0.1", 6379, null);
	private final RedisCounterFactory factory = new RedisCounterFactory(dao);

	@After
	public void clean() {
		try (Jedis j = new Jedis("127.0.0.1", 6379)) {
			// Deletes every key under the prefix, including each period's suffix.
			j.keys(P + "*").forEach(j::del);
		}
	}

	/** Each interval adds the counts to name_period, or with a second attribute to its field there. */
	@Test
	public void persistsCounts() throws Exception {
		long t0 = System.currentTimeMillis();
		PersistCounter d = factory.createDaliyCounter(100L, P + "d");
		PersistCounter h = factory.createHourCounter(100L, P + "h", "f");
		PersistCounter m = factory.createMinuteCounter(100L, P + "m", "g");
		d.inc(2);
		h.inc();
		m.inc(4);
		// Keys are name_ plus the period formatted. h's count is in field f and m's in field g.
		await(dao, P + "d", null, "yyyyMMdd", t0, 2);
		await(dao, P + "h", "f", "yyyyMMddHH", t0, 1);
		await(dao, P + "m", "g", "yyyyMMddHHmm", t0, 4);
		d.inc(3);
		// The counts 2 and 3 add up to 5 in the same key, rather than replacing each other.
		await(dao, P + "d", null, "yyyyMMdd", t0, 5);
		// No names, more than two names, or null give no counter.
		assertNull(factory.createDailyCounter());
		assertNull(factory.createMinuteCounter(100L, "a", "b", "c"));
		assertNull(factory.createHourCounter((String[]) null));
	}

	/** Counts whose write failed while Redis was down are written once it answers. */
	@Test(timeout = 20000)
	public void keepsCountsThroughOutage() throws Exception {
		// The port is free once the socket closes, so the first writes fail.
		int port;
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		IRedisDao down = RedisDaoFactory.getRedisDao("127.0.0.1", port, null);
		long t0 = System.currentTimeMillis();
		PersistCounter c = new RedisCounterFactory(down).createDaliyCounter(50L, P + "o");
		c.inc(2);
		// Gives several 50 ms intervals the chance to fail against the closed port.
		Thread.sleep(300);
		// Needs redis-server on the PATH. Saving and the append-only file are off, so nothing is
		// left on disk.
		Process redis = new ProcessBuilder("redis-server", "--port", "" + port, "--bind", "127.0.0.1", "--save", "",
				"--appendonly", "no").redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
		try {
			c.inc(3);
			// 2 counted during the outage plus 3 after it gives 5.
			await(down, P + "o", null, "yyyyMMdd", t0, 5);
		} finally {
			redis.destroy();
		}
	}

	/** Polls the sum of the periods of t0 and of now, so a period turning over cannot hide a write. */
	private static void await(IRedisDao dao, String name, String field, String format, long t0, long want)
			throws Exception {
		// Starting sum at -1 makes the loop read at least once, even for want 0.
		long end = System.currentTimeMillis() + 10000, sum = -1;
		while (sum != want && System.currentTimeMillis() < end) {
			Thread.sleep(50);
			sum = 0;
			SimpleDateFormat f = new SimpleDateFormat(format);
			// The TreeSet drops the duplicate key when t0 and now fall in one period, so it is not
			// counted twice.
			for (String key : new TreeSet<>(List.of(name + "_" + f.format(t0), name + "_" + f.format(new Date())))) {
				try {
					String v = field == null ? dao.get(key) : dao.hget(key, field);
					sum += v == null ? 0 : Long.parseLong(v);
				} catch (Exception e) {
					sum = -1;
				}
			}
		}
		assertEquals(want, sum);
	}
}
