/*
 * Listens on Redis pub/sub for command messages and runs them. Each channel is subscribed on each
 * Redis DAO, and every message is parsed into a Command, tagged with its channel, synced and
 * passed to the shared executor. start spreads the subscriptions over background threads and
 * blocks on the last one, and stop always throws.
 */
package com.zw.zcf.server;

import com.zw.zcf.command.Command;
import com.zw.zcf.command.executor.ICommandExecutor;
import com.zw.zcf.dao.redis.IRedisDao;
import com.zw.zcf.dao.redis.IShardedRedisDao;
import com.zw.zcf.util.ListUtils;
import com.zw.zcf.util.LogUtils;
import com.zw.zcf.util.ThreadUtils;

import java.util.Arrays;
import java.util.Collection;

import org.apache.log4j.Logger;

import redis.clients.jedis.JedisPubSub;

public class RedisSubServer implements IServer {
	private static Logger logger = Logger.getLogger(RedisSubServer.class);

	private boolean isRunning;
	private Collection<IRedisDao> allRedisDao;
	private String[] channels;
	private ICommandExecutor executor;

	/**
	 * A single DAO becomes a one-element list, so each channel gets exactly one subscription.
	 */
	public RedisSubServer(ICommandExecutor executor, IRedisDao redisDao, String... channel) {
		this(executor, ListUtils.toList(redisDao), channel);
	}

	/**
	 * Each channel is subscribed once on every DAO the sharded source returns.
	 */
	public RedisSubServer(ICommandExecutor executor, IShardedRedisDao shardedRedisDao, String... channel) {
		this(executor, shardedRedisDao.getAllRedisDao(), channel);
	}

	private RedisSubServer(ICommandExecutor executor, Collection<IRedisDao> allRedisDao, String... channel) {
		this.allRedisDao = allRedisDao;
		this.channels = channel;
		this.executor = executor;
	}

	@Override
	public void start() {
		LogUtils.info(logger, "start RedisSubscribeServer, channel: {0}", Arrays.toString(channels));

		try {
			// A subscribe blocks until unsubscribed, so every pair but the last is subscribed on a
			// thread of its own, and the last one blocks here.
			int left = allRedisDao.size() * channels.length;
			for (final IRedisDao redisDao : allRedisDao) {
				for (final String channel : channels) {
					// left is decremented before the test. With 2 DAOs and 3 channels it starts at
					// 6, so the first five pairs go to threads and the sixth, the last channel of
					// the last DAO, subscribes here. With no DAOs or no channels, nothing is
					// subscribed and start returns at once.
					if (--left == 0) {
						redisDao.subscribe(new CommandSubscriber(), channel);
						continue;
					}
					ThreadUtils.execute(new Runnable() {
						@Override
						public void run() {
							try {
								redisDao.subscribe(new CommandSubscriber(), channel);
							} catch (Exception e) {
								// Failures in a background subscription are only logged; start has
								// already moved on and never sees them.
								LogUtils.error(logger, e, "RedisSubscribeServer subscribe error, channel: {0}", channel);
							}
						}
					});
				}
			}
		} catch (Exception e) {
			LogUtils.error(logger, e, "RedisSubscribeServer start error");
			throw new RuntimeException("RedisSubscribeServer start error, channel: " + Arrays.toString(channels));
		}
		// Reached only once the blocking subscribe returns without throwing, so isRunning reads
		// false while start is still listening.
		isRunning = true;
		LogUtils.info(logger, "successfully start RedisSubscribeServer, channel: {0}", Arrays.toString(channels));
	}

	class CommandSubscriber extends JedisPubSub {
		@Override
		public void onMessage(String channel, String json) {
			// Parse, sync and execute failures are caught per message, so no exception leaves this
			// callback.
			try {
				Command cmd = Command.parse(json);
				cmd.setParam("channel", channel);
				cmd.sync();
				executor.execute(cmd);
			} catch (Exception e) {
				LogUtils.error(logger, e, "Command execute error! {0}: {1}", channel, json);
			}
		}

		@Override
		public void onPMessage(String pattern, String channel, String message) {
		}

		@Override
		public void onSubscribe(String channel, int subscribedChannels) {
		}

		@Override
		public void onUnsubscribe(String channel, int subscribedChannels) {
		}

		@Override
		public void onPSubscribe(String pattern, int subscribedChannels) {
		}

		@Override
		public void onPUnsubscribe(String pattern, int subscribedChannels) {
		}
	}

	@Override
	public void stop() {
		// The flag is cleared before the throw, so isRunning reports false although no
		// subscription is ended.
		isRunning = false;
		throw new UnsupportedOperationException("RedisSubscribeServer doesn't support stop");
	}

	@Override
	public boolean isRunning() {
		return isRunning;
	}
}
