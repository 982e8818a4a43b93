/*
 * A template that starts one queue server for each pair of queue data source and parameter bean.
 * Subclasses supply the data sources, the beans and how to build each queue and server, while
 * start runs the hooks and the loop in a fixed order. Each server is started as soon as it is
 * built and is kept in queueServers.
 */
package com.zw.zcf.server;

import com.zw.zcf.command.Command;
import com.zw.zcf.queue.IQueue;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * 分布式分区队列启动服务基类
 * 
 */
public abstract class AbstractBootQueueServers<D, T> {

	protected Logger logger = Logger
			.getLogger(AbstractBootQueueServers.class);

	protected List<IServer> queueServers = new ArrayList<>();

	/**
	 * 开始启动服务
	 * 
	 */
	public void start() {
		individualStart();
		before();

		// Beans are fetched again for each data source, so two sources and three beans give six
		// queues and six started servers.
		for (D queueDao : getQueueDaos()) {
			List<T> beanlist = getServerParamBeans();
			for (T bean : beanlist) {
				IQueue<Command> queue = buildQueue(queueDao, bean);
				IServer queueServer = buildServer(bean, queue);
				// An exception from start ends the loop, so after and individualAfter do not run.
				queueServer.start();
				queueServers.add(queueServer);
			}
		}

		after();
		individualAfter();
	}

	/**
	 * 创建队列实例
	 * 
	 * @param queueDao
	 * @return
	 */
	protected abstract IQueue<Command> buildQueue(D queueDao, T bean);


	/**
	 * 构建队列服务端实例
	 * 
	 * @param bean
	 * @param queue
	 * @return
	 */
	protected abstract IServer buildServer(T bean, IQueue<Command> queue);

	/**
	 * 获取队列数据源dao
	 * 
	 * @return
	 */
	protected abstract List<D> getQueueDaos();


	/**
	 * 在风格性启动前, 执行的方法
	 */
	protected abstract void before();

	/**
	 * 个性化的启动后, 执行的方法
	 */
	protected abstract void after();

	/**
	 * 获取服务名称
	 * 
	 * @return
	 */
	protected abstract String getServerName();


	protected abstract List<T> getServerParamBeans();

	/**
	 * 个性化启动启动前执行的方法
	 */
	protected void individualStart() {
	}

	/**
	 * 个性化启动后执行的方法
	 */
	protected void individualAfter() {
	}

}
