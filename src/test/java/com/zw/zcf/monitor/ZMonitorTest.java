package com.zw.zcf.monitor;

import static org.junit.Assert.*;

import com.zw.zcf.command.Command;
import com.zw.zcf.dao.redis.IRedisDao;
import com.zw.zcf.dao.redis.factory.RedisDaoFactory;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;
import java.util.Timer;

import org.junit.Test;

/**
 * ZMonitor's minute report, pushed to the Redis list that the test monitor.properties names.
 */
public class ZMonitorTest {

	/**
	 * Counts recorded before the report show as name_Count and mean name_Time (spaces made
	 * underscores) with the JVM figures, here and in the pushed command; a name whose counts
	 * cancel out is left out.
	 */
	@Test(timeout = 80000)
	public void reportsAndPushesCounts() throws Exception {
		IRedisDao redis = RedisDaoFactory.getRedisDao("127.0.0.1", 6379, null);
		redis.del("zcf:t7:zmon");
		// Four records taking 100 in all, plus one of 20, give count 5 and mean time 120 / 5 = 24.
		ZMonitor.recordMany("t7 z", 4, 100);
		ZMonitor.recordOne("t7 z", 20);
		// One increment and one decrement cancel, so t7gone must not be reported.
		ZMonitor.recordOne("t7gone");
		ZMonitor.decrRecord("t7gone");
		ZMonitor.start();
		try {
			// No deadline here; the 80 s test timeout bounds both loops.
			while (!ZMonitor.getValues().containsKey("t7_z_Count")) {
				Thread.sleep(200);
			}
			Map<String, Long> v = ZMonitor.getValues();
			assertEquals(v.toString(), List.of(5L, 24L), List.of(v.get("t7_z_Count"), v.get("t7_z_Time")));
			assertFalse(v.containsKey("t7gone_Count"));
			assertTrue(v.toString(), v.get("threads") > 0 && v.get("freemem") > 0 && v.get("maxmem") >= v.get("freemem"));
			Map<?, ?> content = Map.of();
			Command cmd = null;
			while (!content.containsKey("t7_z_Count")) {
				Thread.sleep(200);
				// Reads only the head of the list, and passes over reports that lack t7_z_Count.
				List<String> pushed = redis.lrange("zcf:t7:zmon", 0, 0);
				cmd = pushed.isEmpty() ? null : Command.parse(pushed.get(0));
				content = cmd == null ? Map.of() : (Map<?, ?>) cmd.getParams().get("content");
			}
			assertEquals("fetch", cmd.getAction());
			assertEquals("javaLogProcess", cmd.getStringParam("m"));
			assertEquals("t7svc", cmd.getStringParam("service"));
			assertEquals("t7src", cmd.getStringParam("source"));
			assertEquals(content.toString(), "5,24", content.get("t7_z_Count") + "," + content.get("t7_z_Time"));
		} finally {
			cancelTimer();
			// Timer.cancel does not stop a report already running, so its push may land after the
			// cancel. The pause lets it finish before the list is deleted.
			Thread.sleep(300);
			redis.del("zcf:t7:zmon");
		}
	}

	/**
	 * ZMonitor has no stop; its last started timer would report and push every second for the rest
	 * of the run.
	 */
	public static void cancelTimer() throws Exception {
		Field timer = ZMonitor.class.getDeclaredField("timer");
		timer.setAccessible(true);
		((Timer) timer.get(null)).cancel();
	}
}
