/*
 * Checks how commands run through SimpleCommandExecutor, AsyncCommandExecutorProxy,
 * CommandHandlerChain and MultiCommandHandler. Recorder handlers note each action with the thread
 * that ran it and return a fixed result. The asserts on these records show which handlers ran, on
 * which thread, and what each call reported.
 */
package com.zw.zcf.command;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.zw.zcf.command.chain.CommandHandlerChain;
import com.zw.zcf.command.executor.AsyncCommandExecutorProxy;
import com.zw.zcf.command.executor.SimpleCommandExecutor;
import com.zw.zcf.command.handler.MultiCommandHandler;
import com.zw.zcf.filter.AbstractRegexFilter;
import com.zw.zcf.handler.IHandler;
import com.zw.zcf.queue.factory.DefaultQueueFactory;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/**
 * Jobs 8 and 9: async execution and the command handling rules.
 */
public class CommandHandlingTest {

	/** Records the commands it sees and answers with the given result. */
	static class Recorder implements IHandler<Command> {
		/**
		 * A CopyOnWriteArrayList is used because worker threads may add to it while the test
		 * thread reads it.
		 */
		final List<String> seen = new CopyOnWriteArrayList<String>();
		final boolean result;

		Recorder(boolean result) {
			this.result = result;
		}

		@Override
		public boolean handle(Command cmd) {
			// An entry such as "user.put@main" lets asserts check both the command and the thread,
			// and startsWith checks only the action.
			seen.add(cmd.getAction() + "@" + Thread.currentThread().getName());
			return result;
		}
	}

	@Test
	public void asyncCommandRunsOnAWorkerAndSyncOneAtOnce() throws Exception {
		// The latch lets the test wait up to 5 seconds for the worker thread instead of sleeping a
		// fixed time.
		final CountDownLatch ran = new CountDownLatch(1);
		final List<String> threads = new CopyOnWriteArrayList<String>();
		SimpleCommandExecutor executor = new SimpleCommandExecutor();
		executor.registerHandler("work", new IHandler<Command>() {
			@Override
			public boolean handle(Command cmd) {
				threads.add(Thread.currentThread().getName());
				ran.countDown();
				return true;
			}
		});
		AsyncCommandExecutorProxy proxy = new AsyncCommandExecutorProxy(executor, 2, new DefaultQueueFactory<Command>());
		try {
			assertTrue(proxy.execute(new Command("work")));
			assertTrue(ran.await(5, TimeUnit.SECONDS));
			// The first, async command ran on a thread other than the test's own.
			assertNotEquals(Thread.currentThread().getName(), threads.get(0));

			// A command marked sync() runs on the caller's thread, so the second record (index 1)
			// is the test thread.
			assertTrue(proxy.execute(new Command("work").sync()));
			assertEquals(Thread.currentThread().getName(), threads.get(1));
		} finally {
			// Stopping the dispatcher keeps its worker threads from outliving the test.
			proxy.getDispatcher().stop();
		}
	}

	@Test
	public void executorRunsHandlerRegexHandlerAndFilters() {
		SimpleCommandExecutor executor = new SimpleCommandExecutor();
		Recorder exact = new Recorder(true);
		Recorder regex = new Recorder(true);
		executor.registerHandler("user.get", exact);
		executor.registerRegexHandler("user\\..*", regex);
		// The filter is matched against the action. The test expects "blocked.user" to be refused
		// with false while the "user." actions pass.
		executor.addFilter(new AbstractRegexFilter<Command>("^blocked") {
			@Override
			protected boolean doFilter(Command cmd) {
				return false;
			}

			@Override
			protected String getFilterRegex(Command cmd) {
				return cmd.getAction();
			}
		});

		assertTrue(executor.execute(new Command("user.get")));
		assertTrue(executor.execute(new Command("user.put")));
		assertFalse(executor.execute(new Command("blocked.user")));
		// "user.get" reaches only the exact handler and not the regex one too, so each recorder
		// saw exactly one command.
		assertEquals(1, exact.seen.size());
		assertEquals(1, regex.seen.size());
		assertTrue(regex.seen.get(0).startsWith("user.put"));

		// no handler at all: nothing runs, and the answer is an empty response
		assertTrue(executor.executeWithResponse(new Command("other")).getValues().isEmpty());
	}

	@Test
	public void executeWithResponseReturnsWhatTheHandlerSet() {
		SimpleCommandExecutor executor = new SimpleCommandExecutor();
		executor.registerHandler("echo", new IHandler<Command>() {
			@Override
			public boolean handle(Command cmd) {
				// The handler sets the response on the command itself, and executeWithResponse
				// hands that object back.
				cmd.setResponse(new Response().addValue("echo", cmd.getStringParam("v")));
				return true;
			}
		});
		Response response = executor.executeWithResponse(new Command("echo").setParam("v", "hi"));
		assertEquals("hi", response.getValues().get("echo"));
		// A toJSON then parse round trip keeps the string params.
		assertEquals("hi", Command.parse(new Command("echo").setParam("v", "hi").toJSON()).getStringParam("v"));
	}

	@Test
	public void chainStopsOnFalsePreOrPostButOnlyAFailingMainReportsFalse() {
		Recorder main = new Recorder(true);
		Recorder post = new Recorder(true);
		CommandHandlerChain chain = new CommandHandlerChain();
		chain.addHandler("a", main);
		chain.addPostHandler(post);
		assertTrue(chain.handle(new Command("a")));
		assertEquals(1, main.seen.size());
		assertEquals(1, post.seen.size());

		// A pre handler answering false stops the chain before the main handler, yet handle still
		// reports true.
		chain.addPreHandler(new Recorder(false));
		assertTrue(chain.handle(new Command("a")));
		assertEquals("a false pre handler stops the chain", 1, main.seen.size());

		CommandHandlerChain failing = new CommandHandlerChain();
		Recorder failingPost = new Recorder(true);
		failing.addHandler("a", new Recorder(false));
		failing.addPostHandler(failingPost);
		// A main handler answering false makes handle report false and skips the post handlers.
		assertFalse(failing.handle(new Command("a")));
		assertTrue(failingPost.seen.isEmpty());

		CommandHandlerChain stoppingPost = new CommandHandlerChain();
		Recorder secondPost = new Recorder(true);
		stoppingPost.addPostHandler(new Recorder(false));
		stoppingPost.addPostHandler(secondPost);
		// A chain with no main handler for "a" still reports true. A false post handler skips the
		// later ones.
		assertTrue(stoppingPost.handle(new Command("a")));
		assertTrue(secondPost.seen.isEmpty());
	}

	public static class Calculator extends MultiCommandHandler {
		public void twice(Command cmd) {
			// With n = "21" this sets "r" to 42.
			cmd.setResponse(new Response().addValue("r", 2 * Integer.parseInt(cmd.getStringParam("n"))));
		}
	}

	@Test
	public void multiCommandHandlerRunsTheMethodNamedByM() {
		Calculator calculator = new Calculator();
		// The second constructor argument names the method to run, here twice.
		Command cmd = new Command("calc", "twice").setParam("n", "21");
		assertTrue(calculator.handle(cmd));
		assertEquals(42, cmd.getResponse().getValues().get("r"));
		// An unknown method name gives false, and so does the name "handle".
		assertFalse(calculator.handle(new Command("calc", "missing")));
		assertFalse(calculator.handle(new Command("calc", "handle")));
	}
}
