/*
 * Drives command queues with worker threads. Each constructor gathers a list of queues from one
 * queue, a list, one Redis DAO or every shard of a sharded DAO. start launches threadCount
 * QueueWorkers per queue, each given the shared executor and its queue, and stop asks every
 * recorded worker to stop.
 */
package com.zw.zcf.server;

import com.zw.zcf.command.Command;
import com.zw.zcf.command.executor.ICommandExecutor;
import com.zw.zcf.command.queue.CommandRedisQueue;
import com.zw.zcf.dao.redis.IRedisDao;
import com.zw.zcf.dao.redis.IShardedRedisDao;
import com.zw.zcf.dispatcher.QueueWorker;
import com.zw.zcf.queue.IQueue;
import com.zw.zcf.util.ListUtils;
import com.zw.zcf.util.LogUtils;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * 队列服务
 *
 * 
 */
public class QueueServer implements IServer {

	private static Logger logger = Logger.getLogger(QueueServer.class);

	private String name;
	private boolean running;
	private List<QueueWorker<Command>> workers;

	private int threadCount; // 每个队列的线程数
	private ICommandExecutor executor;
	private List<IQueue<Command>> cmdQueues;

	{
		// The initializer runs before any constructor body, so the Redis constructors overwrite
		// the default name.
		workers = new ArrayList<>();
		name = "default";
	}

	public QueueServer(int threadCount, ICommandExecutor executor, IQueue<Command> cmdQueue) {
		init(threadCount, executor, ListUtils.toList(cmdQueue));
	}
	
	public QueueServer(int threadCount, ICommandExecutor executor, List<IQueue<Command>> cmdQueues) {
		init(threadCount, executor, cmdQueues);
	}
	
	public QueueServer(int threadCount, ICommandExecutor executor, IRedisDao redisDao,
			String cmdQueueKey) {
		name = redisDao.getHostport().toString();
		IQueue<Command> cmdQueue = new CommandRedisQueue(redisDao, cmdQueueKey);
		init(threadCount, executor, ListUtils.toList(cmdQueue));
	}
	
	public QueueServer(int threadCount, ICommandExecutor executor, IShardedRedisDao shardedRedisDao,
			String cmdQueueKey) {
		name = "";
		List<IQueue<Command>> queues = new ArrayList<>();
		for(IRedisDao redisDao : shardedRedisDao.getAllRedisDao()){
			// Joins each shard's host and port with a trailing space; every shard gets its own
			// queue on the same key.
			name += (redisDao.getHostport().toString() + " ");
			queues.add( new CommandRedisQueue(redisDao, cmdQueueKey) );
		}
		init(threadCount, executor, queues);
	}
	
	private void init(int threadCount, ICommandExecutor executor, List<IQueue<Command>> cmdQueues) {
		this.threadCount = threadCount;
		this.executor = executor;
		this.cmdQueues = cmdQueues;
	}

	@Override
	public void start() {
		LogUtils.info(logger, "start RedisQueueServer: [{0}]", name);
		for(IQueue<Command> cmdQueue : cmdQueues){
			// The worker count is the number of queues times threadCount, so 3 shards with 4
			// threads give 12. A threadCount of 0 starts no workers but still marks the server
			// running.
			for (int i = 0; i < this.threadCount; i++) {
				QueueWorker<Command> fetchCommandWorker = new QueueWorker<Command>(executor, cmdQueue, false);
				fetchCommandWorker.start();
				workers.add(fetchCommandWorker);
			}
		}
		running = true;
		LogUtils.info(logger, "successfully start RedisQueueServer: [{0}]", name);
	}

	@Override
	public void stop() {
		LogUtils.info(logger, "stop RedisQueueServer: [{0}]", name);
		// workers is never cleared, so after a restart this loop also calls stop on the earlier
		// workers.
		for (QueueWorker<Command> worker : workers) {
			worker.stop();
		}
		running = false;
	}

	@Override
	public boolean isRunning() {
		return running;
	}

}
