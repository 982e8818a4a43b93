/*
 * Fills in the boot template for Redis: each ServerConfig yields a CommandRedisQueue on the bean's
 * Redis key and a QueueServer with the bean's thread count and executor.
 */
package com.zw.zcf.server;

import com.zw.zcf.command.Command;
import com.zw.zcf.command.queue.CommandRedisQueue;
import com.zw.zcf.dao.redis.IRedisDao;
import com.zw.zcf.queue.IQueue;

import org.apache.log4j.Logger;

/**
 * 分布式分区redis队列启动服务基类
 * 
 */
public abstract class AbstractRedisQueueServers extends AbstractBootQueueServers<IRedisDao, ServerConfig> {

	/**
	 * Hides the inherited logger field for code in this class.
	 */
	protected Logger logger = Logger.getLogger(AbstractRedisQueueServers.class);

	@Override
	protected IQueue<Command> buildQueue(IRedisDao queueDao, ServerConfig bean) {
		return new CommandRedisQueue(queueDao, bean.getRedisKey());
	}
	
	@Override
	protected IServer buildServer(ServerConfig bean, IQueue<Command> queue) {
		return new QueueServer(bean.getThreadNum(), bean.getExecutor(), queue);
	}

}
