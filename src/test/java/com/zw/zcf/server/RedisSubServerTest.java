package com.zw.zcf.server;

import static org.junit.Assert.*;

import com.zw.zcf.command.Command;
import com.zw.zcf.command.executor.SimpleCommandExecutor;
import com.zw.zcf.dao.redis.IRedisDao;
import com.zw.zcf.dao.redis.factory.RedisDaoFactory;
import com.zw.zcf.dao.redis.impl.RedisDao;
import com.zw.zcf.util.HostPort;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

import redis.clients.jedis.JedisPoolConfig;

/**
 * Job 7: a command published on a channel runs. The subscription cannot be stopped, so it holds a
 * connection of its own pool on a daemon thread.
 */
public class RedisSubServerTest {

	/**
	 * A fresh channel per instance keeps other runs' messages out.
	 */
	final String channel = "zcf:t6:ch:" + System.nanoTime();
	final String json = new Command("t6.sub").toJSON();
	final BlockingQueue<Command> ran = new LinkedBlockingQueue<>();
	final IRedisDao pub = RedisDaoFactory.getRedisDao("127.0.0.1", 6379, null);

	@Test
	public void publishedCommandRunsWithItsChannel() throws Exception {
		// The command that ran carries the channel it arrived on.
		assertEquals(channel, subscribed().getStringParam("channel"));
	}

	@Test
	public void messageThatIsNoCommandIsSkippedAndSubscriptionGoesOn() throws Exception {
		subscribed();
		pub.publish(channel, "not json");
		pub.publish(channel, json);
		assertNotNull(ran.poll(5, TimeUnit.SECONDS));
	}

	/** Starts the server on two channels and publishes on the second until a command has run. */
	Command subscribed() throws Exception {
		SimpleCommandExecutor exec = new SimpleCommandExecutor();
		exec.registerHandler("t6.sub", ran::add);
		IRedisDao dao = new RedisDao(new HostPort("127.0.0.1", 6379), new JedisPoolConfig(), null);
		// start blocks and cannot be stopped; a daemon thread lets the JVM exit anyway.
		Thread thread = new Thread(() -> new RedisSubServer(exec, dao, channel + ":first", channel).start());
		thread.setDaemon(true);
		thread.start();
		Command cmd = null;
		// Redis drops a message published before the subscription is active, so publishing repeats
		// until a command runs, up to 5 s.
		for (long end = System.currentTimeMillis() + 5000; cmd == null && System.currentTimeMillis() < end;) {
			pub.publish(channel, json);
			cmd = ran.poll(100, TimeUnit.MILLISECONDS);
		}
		assertNotNull("command did not run", cmd);
		return cmd;
	}
}
