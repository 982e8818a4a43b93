package com.zw.zcf.monitor;

import static org.junit.Assert.*;

import com.zw.zcf.command.Command;
import com.zw.zcf.command.executor.AsyncCommandExecutorProxy;
import com.zw.zcf.command.executor.SimpleCommandExecutor;
import com.zw.zcf.dao.redis.IRedisDao;
import com.zw.zcf.dao.redis.ShardedRedisDao;
import com.zw.zcf.dao.redis.factory.RedisDaoFactory;
import com.zw.zcf.manager.hash.HashAlgorithm;
import com.zw.zcf.monitor.alarm.AlarmInfo;
import com.zw.zcf.monitor.alarm.AlarmRedisSender;
import com.zw.zcf.queue.factory.DefaultQueueFactory;
import com.zw.zcf.util.HostPort;
import com.zw.zcf.util.ThreadUtils;
import com.zw.zcf.util.counter.McfCounterManager;

import java.io.File;
import java.nio.file.Files;
import java.util.*;
import java.util.function.Predicate;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * MonitorManager writing its stats file and raising alarms into Redis.
 */
public class MonitorManagerTest {
	private final IRedisDao redis = RedisDaoFactory.getRedisDao("127.0.0.1", 6379, null);

	/**
	 * Runs before and after each test, so files and lists left by an earlier run cannot count
	 * toward this run's rows or alarm list sizes.
	 */
	@Before
	@After
	public void clean() throws Exception {
		new File("t7stats.log").delete();
		new File("t7alarm.log").delete();
		redis.del("zcf:t7:alarm");
		redis.del("zcf:t7:alarms");
	}

	/**
	 * The value rows of name.log as title-to-value maps, read until done holds or 15 s pass.
	 */
	private List<Map<String, String>> rows(String name, Predicate<List<Map<String, String>>> done) throws Exception {
		File file = new File(name + ".log");
		List<Map<String, String>> rows = new ArrayList<>();
		// Rereads the whole file every 200 ms, so rows holds only the latest full read. A file not
		// yet written reads as empty. After 15 s the last read is returned even if done never
		// held.
		for (long end = System.currentTimeMillis() + 15000; !done.test(rows) && System.currentTimeMillis() < end; Thread.sleep(200)) {
			rows.clear();
			String[] titles = null;
			for (String line : file.exists() ? Files.readAllLines(file.toPath()) : List.<String>of()) {
				// A limit of -1 keeps trailing empty fields, so a row ending in empty values still
				// has as many fields as the titles.
				String[] v = line.split("\t", -1);
				// The first line with a tab gives the titles. Repeated title lines are skipped, as
				// is any line whose field count differs, such as one still being written.
				if (titles == null && v.length > 1) {
					titles = v;
				} else if (titles != null && v.length == titles.length && !Arrays.equals(v, titles)) {
					Map<String, String> row = new LinkedHashMap<>();
					for (int i = 0; i < titles.length; i++) {
						row.put(titles[i], v[i]);
					}
					rows.add(row);
				}
			}
		}
		return rows;
	}

	/**
	 * JVM and command stats reach the file under the titles: the command count moves as commands run
	 * through the async proxy into the executor, and the thread count is filled in.
	 */
	@Test
	public void writesJvmAndCommandStats() throws Exception {
		SimpleCommandExecutor exec = new SimpleCommandExecutor();
		exec.registerHandler("t7", c -> true);
		AsyncCommandExecutorProxy async = new AsyncCommandExecutorProxy(exec, 1, new DefaultQueueFactory<Command>());
		MonitorManager mm = new MonitorManager("t7stats");
		mm.registerMonitor(new JvmMonitor());
		mm.registerMonitor(new McfMonitor());
		// Leaves earlier tests' commands out; commands then keep coming, as another McfMonitor in
		// this JVM would share their counts.
		McfCounterManager.cmdCounter.getCountChange();
		mm.start();
		Thread feed = new Thread(() -> {
			while (!Thread.interrupted()) {
				async.execute(new Command("t7"));
				ThreadUtils.sleep(10);
			}
		});
		feed.start();
		// The "0" prefix reads an empty cmd field as 0 rather than throwing.
		Predicate<Map<String, String>> counted = m -> Long.parseLong("0" + m.get("cmd")) > 0;
		List<Map<String, String>> rows = rows("t7stats", r -> r.stream().filter(counted).count() >= 2);
		feed.interrupt();
		async.getDispatcher().stop();
		// Rows written before the first counted command are dropped.
		rows.removeIf(counted.negate());
		assertTrue("commands not counted", rows.size() >= 2);
		Map<String, String> row = rows.get(rows.size() - 1);
		String titles = String.join(",", row.keySet());
		// Only the first and last titles are checked in order; the titles between may vary.
		assertTrue(titles, titles.startsWith("maxmem,freemem,threads,cmd,cmdtime,htime,cmdq,work") && titles.endsWith(",redis_p,redis_t,time"));
		for (String t : new String[] { "maxmem", "freemem", "threads" }) {
			assertTrue(t + " in " + row, row.get(t).matches("\\d+"));
		}
	}

	/**
	 * A value over its alarm threshold sends one alarm through each dao kind; a value under it, or
	 * one only just over a warning threshold, sends none.
	 */
	@Test
	public void alarmsOnceOverThreshold() throws Exception {
		MonitorManager mm = new MonitorManager("t7alarm");
		mm.registerMonitor(new IMonitor() {
			public void monitor(Map<String, String> s) {
				s.put("t7hi", "100");
				s.put("t7lo", "10");
				s.put("t7warn", "30");
			}

			public List<String> getStatTitles() {
				return List.of("t7hi", "t7lo", "t7warn");
			}

			public long getMonitorInterval() {
				return 0;
			}
		});
		// t7hi's 100 is over 50, so it alarms. t7lo's 10 is under 50. t7warn's 30 is over 20 but
		// under 50; neither of these two should alarm.
		mm.setAlarmInfo(List.of(new AlarmInfo("t7hi", 50, AlarmInfo.LEVEL_WARNING), new AlarmInfo("t7lo", 50), new AlarmInfo("t7warn", 50, 20)));
		// Both daos point at the same Redis, so the plain dao can read both lists.
		ShardedRedisDao sharded = new ShardedRedisDao(List.of(new HostPort("127.0.0.1", 6379)), null, HashAlgorithm.KETAMA_HASH);
		mm.addAlarmHandlers(List.of(new AlarmRedisSender(redis, "zcf:t7:alarm", "t7src:1"), new AlarmRedisSender(sharded, "zcf:t7:alarms", "t7src:1")));
		mm.start();
		// Each row is followed by an alarm check.
		rows("t7alarm", r -> r.stream().filter(m -> m.get("t7hi").equals("100")).count() >= 4);
		// Four checks run over the threshold, yet each list holds one entry: the alarm is sent
		// once, not once per check.
		for (String key : new String[] { "zcf:t7:alarm", "zcf:t7:alarms" }) {
			List<String> sent = redis.lrange(key, 0, -1);
			assertEquals(key + sent, 1, sent.size());
			Command cmd = Command.parse(sent.get(0));
			Map<String, Object> p = cmd.getParams();
			assertEquals("alarm", cmd.getAction());
			assertEquals("WARNING", p.get("_level"));
			assertEquals("t7src", p.get("_service"));
			// The service is the source up to its colon: "t7src:1" gives "t7src".
			assertTrue(p.toString(), p.get("_msg").toString().endsWith("t7hi : 100") && p.get("_source").toString().endsWith("t7src:1"));
		}
	}
}
