/*
 * Extends the generic executor with a response-returning execute, exact and regex handler
 * registration by action, and filters; the registration methods return an executor for chaining.
 */
package com.zw.zcf.command.executor;

import com.zw.zcf.command.Command;
import com.zw.zcf.command.Response;
import com.zw.zcf.dispatcher.IExecutor;
import com.zw.zcf.filter.IFilter;
import com.zw.zcf.handler.IHandler;

public interface ICommandExecutor extends IExecutor<Command> {

	public Response executeWithResponse(Command cmd);

	public ICommandExecutor registerHandler(String action, IHandler<Command> handler);

	public ICommandExecutor registerRegexHandler(String action, IHandler<Command> handler);

	public ICommandExecutor addFilter(IFilter<Command> filter);

}
