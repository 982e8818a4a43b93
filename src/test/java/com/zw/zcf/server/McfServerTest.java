package com.zw.zcf.server;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.zw.zcf.command.Command;
import com.zw.zcf.command.McfConst;
import com.zw.zcf.command.Response;
import com.zw.zcf.command.client.XmemcachedCommandClient;
import com.zw.zcf.command.executor.SimpleCommandExecutor;
import com.zw.zcf.handler.IHandler;
import com.zw.zcf.manager.memcached.XmemcachedManager;
import com.zw.zcf.util.IpUtils;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;

/**
 * Jobs 3 and 4: the memcached-protocol command service, its client, and the memcached manager.
 */
public class McfServerTest {

	@Test
	public void commandsRoundTripThroughTheMemcachedProtocol() throws Exception {
		// A copy-on-write list is used because the handler appends on server threads while the
		// test reads the list.
		final List<Command> ran = new CopyOnWriteArrayList<Command>();
		SimpleCommandExecutor executor = new SimpleCommandExecutor();
		executor.registerHandler("mc", new IHandler<Command>() {
			@Override
			public boolean handle(Command cmd) {
				ran.add(cmd);
				cmd.setResponse(new Response().addValue("n", cmd.getStringParam("n")));
				// Returning false for "refuse" makes the send report false, yet the refused
				// command still counts among the runs.
				return !"refuse".equals(cmd.getStringParam("n"));
			}
		});
		int port = HttpCommandTest.freePort();
		McfServer server = new McfServer(port, executor);
		server.start();
		XmemcachedManager manager = new XmemcachedManager("127.0.0.1:" + port, 1);
		XmemcachedCommandClient client = new XmemcachedCommandClient(manager);
		try {
			assertTrue(client.sendCommand(new Command("mc").setParam("n", "1")));
			// The server stamps each command with a source param made of the LAN address and
			// McfServer.getPort(0).
			assertEquals(IpUtils.IP_LAN + ":" + McfServer.getPort(0), ran.get(0).getStringParam(McfConst.PARAM_CMD_SOURCE));
			assertTrue(client.sendHashCommand("key", new Command("mc").setParam("n", "2")));
			assertFalse("a handler's false answers NOT_STORED", client.sendHashCommand("key", new Command("mc").setParam("n", "refuse")));
			assertEquals("3", client.sendCommandWithResponse(new Command("mc").setParam("n", "3")).getValues().get("n"));
			assertEquals(4, ran.size());

			// Bytes that are not a command are refused and never reach the handler, so the next
			// command lands at index 4.
			assertFalse(manager.set("key", "not a command".getBytes()));
			assertTrue(client.sendCommand(new Command("mc").setParam("n", "5")));
			assertEquals("5", ran.get(4).getStringParam("n"));
			assertEquals("127.0.0.1:" + port, client.getSessionHostByKey("any"));
		} finally {
			manager.getMemcachedClient().shutdown();
			server.stop();
		}
		assertFalse(server.isRunning());
	}

	@Test
	public void managerStoresAndReadsBackOnMemcached() throws Exception {
		XmemcachedManager manager = new XmemcachedManager("127.0.0.1:11211", 1);
		try {
			// nanoTime keeps each run's key apart from keys that earlier runs left on the shared
			// memcached.
			String key = "zcf:t4:" + System.nanoTime();
			// The bytes include 0 and 255, so the round trip shows that raw bytes come back
			// unchanged.
			assertTrue(manager.set(key, new byte[]{0, 1, 2, (byte) 255}));
			assertArrayEquals(new byte[]{0, 1, 2, (byte) 255}, manager.get(key));
			assertEquals(null, manager.get(key + ":missing"));
			// a plain memcached holds no reply, so the command client gives no response
			assertEquals(null, new XmemcachedCommandClient(manager).sendCommandWithResponse(new Command("t4.none")));
			assertEquals("127.0.0.1:11211", manager.getSessionHostByKey(key));
			// With one configured server, the all-servers set and the available set are the same
			// single host.
			assertEquals(Collections.singleton("127.0.0.1:11211"), manager.getAllServers());
			assertEquals(Collections.singleton("127.0.0.1:11211"), manager.getAvailableServers());
		} finally {
			manager.getMemcachedClient().shutdown();
		}
	}
}
