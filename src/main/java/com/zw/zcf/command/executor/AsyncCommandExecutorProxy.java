/*
 * Wraps another executor so that asynchronous commands run on queue workers. Sync commands run on
 * the calling thread; all others go to a QueueWorkerDispatcher keyed by hashCode. Responses,
 * handler registration and filters go straight to the delegate. The constructor builds the
 * dispatcher around the delegate, attaches the async queue and error counters, and registers it
 * with McfMonitor.
 */
package com.zw.zcf.command.executor;

import com.zw.zcf.command.Command;
import com.zw.zcf.command.Response;
import com.zw.zcf.dispatcher.QueueWorkerDispatcher;
import com.zw.zcf.filter.IFilter;
import com.zw.zcf.handler.IHandler;
import com.zw.zcf.monitor.McfMonitor;
import com.zw.zcf.queue.IQueue;
import com.zw.zcf.queue.factory.IQueueFactory;
import com.zw.zcf.util.counter.McfCounterManager;

public class AsyncCommandExecutorProxy implements ICommandExecutor {

	private ICommandExecutor delegateExecutor;
	private QueueWorkerDispatcher<Command> dispatcher;
	private IQueueFactory<Command> cmdQueueFactory;
	private IQueue<Command> commandQueue;
	private int executorThreadCount;

	public AsyncCommandExecutorProxy(ICommandExecutor executor, int executorThreadCount, IQueueFactory<Command> cmdQueueFactory) {
		// Defaults safe to true.
		this(executor, executorThreadCount, cmdQueueFactory, true);
	}

	public AsyncCommandExecutorProxy(ICommandExecutor executor, int executorThreadCount, IQueueFactory<Command> cmdQueueFactory, boolean safe) {
		this.delegateExecutor = executor;
		this.executorThreadCount = executorThreadCount;
		this.cmdQueueFactory = cmdQueueFactory;
		this.dispatcher = new QueueWorkerDispatcher<Command>(this.executorThreadCount, delegateExecutor, this.cmdQueueFactory, safe);
		this.dispatcher.setQueueCounter(McfCounterManager.asyncCmdQueueCounter);
		this.dispatcher.setErrorCounter(McfCounterManager.asyncCmdErrorQueueCounter);
		McfMonitor.addDispatcher(this.dispatcher);
	}

	public boolean execute(Command cmd) {
		if (cmd.isSync()) {
			return delegateExecutor.execute(cmd);
		} else {
			int hashCode = cmd.hashCode();
			// The command's hashCode is the dispatch key, so commands with equal hashes share a
			// key.
			return dispatcher.dispatch(hashCode, cmd);
		}
	}

	/**
	 * Always synchronous on the delegate, even for a command that is not marked sync.
	 */
	public Response executeWithResponse(Command cmd) {
		return delegateExecutor.executeWithResponse(cmd);
	}

	/**
	 * The return value is the delegate's, not this proxy, so chained calls continue on whatever
	 * the delegate returns.
	 */
	public ICommandExecutor registerHandler(String action, IHandler<Command> handler) {
		return delegateExecutor.registerHandler(action, handler);
	}

	public ICommandExecutor registerRegexHandler(String action, IHandler<Command> handler) {
		return delegateExecutor.registerRegexHandler(action, handler);
	}

	public ICommandExecutor addFilter(IFilter<Command> filter) {
		return delegateExecutor.addFilter(filter);
	}

	public IQueue<Command> getCommandQueue() {
		return commandQueue;
	}

	public void setCommandQueue(IQueue<Command> commandQueue) {
		this.commandQueue = commandQueue;
	}

	public QueueWorkerDispatcher<Command> getDispatcher() {
		return dispatcher;
	}

}
