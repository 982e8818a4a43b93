package com.zw.zcf.command.executor;

import com.zw.zcf.command.Command;
import com.zw.zcf.command.Response;
import com.zw.zcf.command.chain.CommandHandlerChain;
import com.zw.zcf.filter.IFilter;
import com.zw.zcf.handler.IHandler;
import com.zw.zcf.util.counter.McfCounterManager;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * Runs a command in the calling thread: a filter that refuses drops it, the handler registered
 * for its action runs through the chain, and with none registered, the first regex handler whose
 * pattern matches the whole action runs instead.
 */
public class SimpleCommandExecutor implements ICommandExecutor {

	private CommandHandlerChain handlerChain = new CommandHandlerChain();
	/**
	 * Insertion order decides which pattern wins when several match one action.
	 */
	private Map<Pattern, IHandler<Command>> regexHandlers = new LinkedHashMap<Pattern, IHandler<Command>>();
	private List<IFilter<Command>> filters = new ArrayList<IFilter<Command>>();

	@Override
	public boolean execute(Command cmd) {
		long start = System.currentTimeMillis();
		try {
			for (IFilter<Command> filter : filters) {
				// Filters run in the order added; the first refusal skips the rest and every
				// handler, yet the command is still counted.
				if (!filter.filter(cmd)) {
					return false;
				}
			}
			// Patterns are tried only when no exact handler exists, and matches() needs the whole
			// action to fit.
			if (handlerChain.getHandler(cmd.getAction()) == null) {
				for (Map.Entry<Pattern, IHandler<Command>> entry : regexHandlers.entrySet()) {
					if (entry.getKey().matcher(cmd.getAction()).matches()) {
						return entry.getValue().handle(cmd);
					}
				}
			}
			return handlerChain.handle(cmd);
		} finally {
			// In finally, so refused and failing commands are counted and timed too.
			McfCounterManager.cmdCounter.inc();
			McfCounterManager.cmdTimeCounter.inc(System.currentTimeMillis() - start);
		}
	}

	/**
	 * The response that the handler set, or an empty one when none did.
	 */
	@Override
	public Response executeWithResponse(Command cmd) {
		execute(cmd);
		return cmd.getResponse() != null ? cmd.getResponse() : new Response();
	}

	@Override
	public ICommandExecutor registerHandler(String action, IHandler<Command> handler) {
		handlerChain.addHandler(action, handler);
		return this;
	}

	@Override
	public ICommandExecutor registerRegexHandler(String action, IHandler<Command> handler) {
		regexHandlers.put(Pattern.compile(action), handler);
		return this;
	}

	@Override
	public ICommandExecutor addFilter(IFilter<Command> filter) {
		filters.add(filter);
		return this;
	}
}
