package com.zw.zcf.handler;

import static org.junit.Assert.*;

import com.zw.zcf.command.Command;
import com.zw.zcf.command.executor.SimpleCommandExecutor;
import com.zw.zcf.monitor.ZMonitor;
import com.zw.zcf.queue.DefaultQueue;
import com.zw.zcf.server.QueueServer;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/**
 * MonitorHandler run as an action, its "m" param picking the method.
 */
public class MonitorHandlerTest {

	/**
	 * monitor answers ZMonitor's values; stop halts the added queue servers, so a queued command
	 * waits, until start runs them again; an unknown method fails the command.
	 */
	@Test
	public void monitorStopStart() throws Exception {
		CountDownLatch ran = new CountDownLatch(1);
		SimpleCommandExecutor exec = new SimpleCommandExecutor();
		exec.registerHandler("mon", new MonitorHandler());
		exec.registerHandler("t7", c -> { ran.countDown(); return true; });
		DefaultQueue<Command> queue = new DefaultQueue<>();
		QueueServer server = new QueueServer(1, exec, queue);
		server.start();
		// Only added servers are halted by stop and run again by start.
		MonitorHandler.addQueueServer(server);
		try {
			// monitor answers the very map ZMonitor holds.
			assertSame(ZMonitor.getValues(), exec.executeWithResponse(new Command("mon", "monitor")).getValues().get("result"));
			// An unknown method fails the command.
			assertFalse(exec.execute(new Command("mon", "t7none")));
			assertEquals(false, exec.executeWithResponse(new Command("mon", "stop")).getValues().get("result"));
			assertFalse(server.isRunning());
			// A stopped worker ends after its idle sleep, at most 1 s.
			Thread.sleep(1100);
			queue.add(new Command("t7"));
			// No worker runs, so the command stays queued.
			assertFalse(ran.await(1000, TimeUnit.MILLISECONDS));
			assertEquals(true, exec.executeWithResponse(new Command("mon", "start")).getValues().get("result"));
			// start runs the worker again, and the queued command executes.
			assertTrue(ran.await(3, TimeUnit.SECONDS));
		} finally {
			// Stopping in finally keeps the worker from outliving the test.
			server.stop();
		}
	}
}
